package egr.asotils.http.exception;

/**
 * Base for errors that carry an HTTP status and an optional message for the client.
 */
public abstract class BaseException extends Exception {
	/**
	 * Only the String constructor sets this to true, so a wrapped Throwable's text stays out of
	 * responses.
	 */
	private final boolean messageIsPublic;

	public BaseException() {
		messageIsPublic = false;
	}

	public BaseException(String message) {
		super(message);
		messageIsPublic = true;
	}

	public BaseException(Throwable t) {
		super(t);
		messageIsPublic = false;
	}

	/**
	 * Returns the message to send to the user as the error message.
	 * Only returns a non-null value if the message for the exception has
	 * been declared public.
	 * 
	 * @return The public message or null if it has not been declared public.
	 */
	public String getResponseMessage() {
		if (!this.messageIsPublic)
			return null;

		return getMessage();
	}

	public abstract int getStatusCode();
}
