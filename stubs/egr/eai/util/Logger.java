// Stand-in for the host server (not the real one): the application's log, written to standard error.
package egr.eai.util;

import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.LogFacility;
import egr.eai.fw.LogLevel;

import java.io.PrintStream;
import java.time.LocalTime;
import java.util.IllegalFormatException;

public final class Logger implements ILogger
{
    private final LogFacility facility;

    private Logger(final LogFacility facility)
    {
        this.facility = facility;
    }

    public static ILogger get(final IApplication app, final LogFacility facility)
    {
        return new Logger(facility);
    }

    @Override
    public void debug(final Throwable ex) { write(LogLevel.Debug, ex, false, null); }

    @Override
    public void debug(final Throwable ex, final String format, final Object... args) { write(LogLevel.Debug, ex, false, format, args); }

    @Override
    public void info(final String format, final Object... args) { write(LogLevel.Info, null, false, format, args); }

    @Override
    public void info(final Throwable ex, final String format, final Object... args) { write(LogLevel.Info, ex, false, format, args); }

    @Override
    public void warn(final String format, final Object... args) { write(LogLevel.Warning, null, false, format, args); }

    @Override
    public void warn(final Throwable ex, final String format, final Object... args) { write(LogLevel.Warning, ex, false, format, args); }

    @Override
    public void err(final Throwable ex, final String format, final Object... args) { write(LogLevel.Error, ex, false, format, args); }

    @Override
    public void errp(final Throwable ex, final String format, final Object... args) { write(LogLevel.Error, ex, true, format, args); }

    private void write(final LogLevel level, final Throwable ex, final boolean stackTrace, final String format, final Object... args)
    {
        final StringBuilder line = new StringBuilder()
            .append(LocalTime.now()).append(' ').append(level).append(' ').append(facility).append(": ");
        if (format != null)
            line.append(format(format, args));
        for (Throwable cause = ex; cause != null; cause = cause.getCause())
            line.append(cause == ex ? " [" : " <- ").append(cause).append(cause.getCause() == null ? "]" : "");
        final PrintStream err = System.err;
        synchronized (err) {
            err.println(line);
            if (stackTrace && ex != null)
                ex.printStackTrace(err);
        }
    }

    private static String format(final String format, final Object... args)
    {
        try {
            return String.format(format, args);
        } catch (IllegalFormatException ex) {
            return format;
        }
    }
}
