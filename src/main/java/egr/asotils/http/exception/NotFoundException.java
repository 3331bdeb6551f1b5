/*
 * Signals an HTTP 404 response; with only the implicit constructor it never carries a public
 * message.
 */
package egr.asotils.http.exception;

public class NotFoundException extends BaseException {
   
    /**
     * (non-Javadoc)
     * @see egr.asotils.http.exception.BaseException#getStatusCode()
     */
    @Override
    public int getStatusCode() {
        return 404;
    }
}
