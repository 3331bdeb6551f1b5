/*
 * Checked exception for export failures; each constructor only forwards an optional message and
 * cause to Exception.
 */
package egr.eai.ws.plugins.commons.exceptions;

public class ExportException extends Exception {
    public ExportException() {
        super();
    }
    
    public ExportException(String msg) {
        super(msg);
    }
    
    public ExportException(Throwable ex) {
        super(ex);
    }
    
    public ExportException(String msg, Throwable ex) {
        super(msg, ex);
    }
}
