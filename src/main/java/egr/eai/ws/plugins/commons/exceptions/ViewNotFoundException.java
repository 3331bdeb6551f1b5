/*
 * Checked exception with an optional message and cause; its constructors forward to Exception and
 * it keeps no state of its own.
 */
package egr.eai.ws.plugins.commons.exceptions;

public class ViewNotFoundException extends Exception {
    public ViewNotFoundException() {
        super();
    }
    
    public ViewNotFoundException(String msg) {
        super(msg);
    }
    
    public ViewNotFoundException(Throwable ex) {
        super(ex);
    }
    
    public ViewNotFoundException(String msg, Throwable ex) {
        super(msg, ex);
    }
}
