/*
 * Signals an HTTP 500 response; getResponseMessage is overridden to return null, so neither a
 * given string nor a wrapped cause is ever exposed to the client, unlike the base rule for string
 * messages.
 */
package egr.asotils.http.exception;

public class InternalServerErrorException extends BaseException {

	public InternalServerErrorException(String m) {
		super(m);
	}

	public InternalServerErrorException(Throwable t) {
		super(t);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see egr.asotils.http.exception.BaseException#getResponseMessage()
	 */
	@Override
	public String getResponseMessage() {
		return null;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see egr.asotils.http.exception.BaseException#getStatusCode()
	 */
	@Override
	public int getStatusCode() {
		return 500;
	}
}
