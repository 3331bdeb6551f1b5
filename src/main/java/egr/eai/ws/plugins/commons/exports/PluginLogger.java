/*
 * Wraps an optional ILogger, prepending a fixed prefix to every message and routing the
 * level-specific methods through log. Calls do nothing until a logger is set by the constructor or
 * setLogger.
 */
package egr.eai.ws.plugins.commons.exports;

import egr.eai.fw.ILogger;
import egr.eai.fw.LogLevel;

import org.apache.commons.lang3.StringUtils;

public class PluginLogger {
    private ILogger logger;
    private String prefix;

    /**
     * Leaves logger null, so every call is a no-op until setLogger is called.
     */
    public PluginLogger() {
        
    }
    
    public PluginLogger(ILogger logger, String prefix) {
        this.logger = logger;
        this.prefix = prefix;
    }

    public void setLogger(ILogger logger) {
        this.logger = logger;
    }
    
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
    
    public void info(String msg, Object... args) {
        info(null, msg, args);
    }

    public void info(Throwable ex, String msg, Object... args) {
        log(LogLevel.Info, ex, msg, args);
    }
    
    public void debug(Throwable ex) {
        // Uses the exception's own message as the log text.
        debug(ex, ex.getMessage());
    }

    public void debug(String msg, Object... args) {
        debug(null, msg, args);
    }

    public void debug(Throwable ex, String msg, Object... args) {
        log(LogLevel.Debug, ex, msg, args);
    }

    public void warn(String msg, Object... args) {
        warn(null, msg, args);
    }

    public void warn(Throwable ex, String msg, Object... args) {
        log(LogLevel.Warning, ex, msg, args);
    }

    public void err(String msg, Object... args) {
        err(null, msg, args);
    }

    public void err(Throwable ex, String msg, Object... args) {
        log(LogLevel.Error, ex, msg, args);
    }
    
    public void log(LogLevel level, Throwable ex, String msg, Object... args) {
        // A missing logger drops the message silently instead of failing.
        if (logger == null) {
            return;
        }
                
        // The prefix is joined to the format string before the arguments are applied.
        msg = withPrefix(msg);

        switch (level) {
            case Info:
                logger.info(ex, msg, args);
                break;
            case Warning:
                logger.warn(ex, msg, args);
                break;
            case Error:
                logger.err(ex, msg, args);
                break;
            // Debug and any other level not listed above go to the debug output.
            default:
                logger.debug(ex, msg, args);
                break;
        }
    }

    /**
     * Joins without a separator: prefix "[exp] " and "done" give "[exp] done"; a blank message
     * gives the prefix alone, and a blank prefix leaves the message unchanged.
     */
    private String withPrefix(String msg) {
        if (StringUtils.isBlank(prefix)) {
            return msg;
        }

        if (StringUtils.isBlank(msg)) {
            return prefix;
        }

        return prefix + msg;
    }

}
