/*
 * Signals an HTTP 403 response; a message given to the String constructor is marked public, and
 * the no-argument form sends none.
 */
package egr.asotils.http.exception;

public class ForbiddenException extends BaseException {

	public ForbiddenException() { };

    public ForbiddenException(String message) { super(message); }
    
    /**
     * (non-Javadoc)
     * @see egr.asotils.http.exception.BaseException#getStatusCode()
     */
    @Override
    public int getStatusCode() {
        return 403;
    }

}
