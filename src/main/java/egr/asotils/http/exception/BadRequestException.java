/*
 * Signals an HTTP 400 response; through the base class, only the String constructor marks the
 * message as public for the client.
 */
package egr.asotils.http.exception;

public class BadRequestException extends BaseException {

	public BadRequestException() { }

	public BadRequestException(Throwable t) { super(t); }

	public BadRequestException(String message) { super(message); }

    /**
     * (non-Javadoc)
     * @see egr.asotils.http.exception.BaseException#getStatusCode()
     */
    @Override
    public int getStatusCode() {
        return 400;
    }
}
