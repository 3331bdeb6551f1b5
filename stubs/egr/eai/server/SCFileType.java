// Stand-in for the host server (not the real one): the kinds of files kept in a session's cache.
package egr.eai.server;

public enum SCFileType
{
    FileCache
}
