// Stand-in for the host server (not the real one): the levels of log messages.
package egr.eai.fw;

public enum LogLevel
{
    Debug, Info, Warning, Error
}
