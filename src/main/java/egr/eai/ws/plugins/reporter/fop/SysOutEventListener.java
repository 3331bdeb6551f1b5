/*
 * Routes FOP rendering events to the plugin log or the suppressed-error handler, according to
 * severity and the debug flags. Errors and fatal errors are always reported. Info, warnings and
 * other events are handled only when debug is on, and font warnings are further gated by
 * debugFonts.
 */
package egr.eai.ws.plugins.reporter.fop;

import egr.eai.ws.plugins.ReporterPlugin;
import egr.eai.ws.plugins.commons.exports.SuppressedErrorHandler;

import org.apache.fop.events.Event;
import org.apache.fop.events.EventFormatter;
import org.apache.fop.events.EventListener;
import org.apache.fop.events.model.EventSeverity;

public class SysOutEventListener implements EventListener {

    private final boolean debug;
    private final boolean debugFonts;
    private final SuppressedErrorHandler errHandler;

    public SysOutEventListener(boolean debug, boolean debugFonts, SuppressedErrorHandler errHandler) {
        this.debug = debug;
        this.debugFonts = debugFonts;
        this.errHandler = errHandler;
    }

    @Override
    public void processEvent(Event event) {
        String msg = EventFormatter.format(event);
        // Checked on the formatted text before the [FOP] prefix is added, so a font message is one
        // whose text starts with Font.
        final boolean isFontMessage = msg != null && msg.startsWith("Font");

        msg = "[FOP] " + msg;
        final EventSeverity severity = event.getSeverity();
        // Takes the first Throwable among the event parameters, in the map's iteration order, or
        // null when none is present.
        final Throwable ex = event.getParams() == null ? null : event.getParams().values().stream().filter(obj -> obj instanceof Throwable).map(obj -> (Throwable) obj).findFirst().orElse(null);
        if (debug && severity == EventSeverity.INFO) {
            ReporterPlugin.LOG.info(ex, msg);
        } else if (debug && severity == EventSeverity.WARN) {
            if (isFontMessage && !debugFonts) {
                // Returning here also skips the stack trace dump below.
                return;
            }
            errHandler.warn("fop-warning", "fop", ex, msg);
        } else if (severity == EventSeverity.ERROR) {
            errHandler.err("fop-error", "fop", ex, msg);
        } else if (severity == EventSeverity.FATAL) {
            errHandler.err("fop-fatal-error", "fop", ex, msg);
        } else if (debug) {
            ReporterPlugin.LOG.debug(ex, msg);
        }

        if (debug && ex != null && ex.getStackTrace() != null) {
            final StackTraceElement[] traces = ex.getStackTrace();
            for (StackTraceElement trace : traces) {
                ReporterPlugin.LOG.debug(trace.toString());
            }
        }
    }
}
