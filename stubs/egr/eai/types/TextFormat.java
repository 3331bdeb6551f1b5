// Stand-in for the host server (not the real one): text formats.
package egr.eai.types;

public enum TextFormat
{
    Plain, IML, HTML, JSON
}
