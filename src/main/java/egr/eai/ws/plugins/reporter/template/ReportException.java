/*
 * Checked exception for report and template failures; each constructor hands its message and cause
 * unchanged to Exception.
 */
package egr.eai.ws.plugins.reporter.template;

public class ReportException extends Exception {

    public ReportException() {

    }

    public ReportException(String msg) {
        super(msg);
    }

    public ReportException(Throwable ex) {
        super(ex);
    }

    public ReportException(String msg, Throwable ex) {
        super(msg, ex);
    }

}
