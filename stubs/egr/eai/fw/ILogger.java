// Stand-in for the host server (not the real one): writes log messages; formats are printf-style, ex may be null.
package egr.eai.fw;

public interface ILogger
{
    void debug(Throwable ex);

    void debug(Throwable ex, String format, Object... args);

    void info(String format, Object... args);

    void info(Throwable ex, String format, Object... args);

    void warn(String format, Object... args);

    void warn(Throwable ex, String format, Object... args);

    void err(Throwable ex, String format, Object... args);

    /** An error written with the stack trace of ex. */
    void errp(Throwable ex, String format, Object... args);
}
