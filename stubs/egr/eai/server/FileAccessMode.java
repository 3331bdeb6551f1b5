// Stand-in for the host server (not the real one): how a file is to be accessed.
package egr.eai.server;

public enum FileAccessMode
{
    READ
}
