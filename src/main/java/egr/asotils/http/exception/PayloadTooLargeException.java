/*
 * Signals an HTTP 413 response; a message given to the String constructor is public to the client.
 */
package egr.asotils.http.exception;

public class PayloadTooLargeException extends BaseException {
    public PayloadTooLargeException() { }

    public PayloadTooLargeException(String message) { super(message); }

    @Override
    public int getStatusCode() { return 413; }
}
