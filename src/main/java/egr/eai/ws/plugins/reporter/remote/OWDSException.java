/*
 * Carries an HTTP-style status code alongside the usual message and cause, so callers of the
 * remote template code can tell a remote error status from a local failure reported as 500.
 */
package egr.eai.ws.plugins.reporter.remote;

public class OWDSException extends Exception
{

	private final int responseCode;

	public OWDSException(int responseCode, Throwable cause)
	{
		super(cause);

		this.responseCode = responseCode;
	}

	public OWDSException(int responseCode, String message, Throwable cause)
	{
		super(message, cause);
		this.responseCode = responseCode;
	}

	public OWDSException(int responseCode)
	{
		super();
		this.responseCode = responseCode;
	}

	public OWDSException(int responseCode, String message)
	{
		super(message);
		this.responseCode = responseCode;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

}
