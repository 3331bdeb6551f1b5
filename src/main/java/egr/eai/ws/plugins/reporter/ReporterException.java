/*
 * Checked exception for reporter failures that carries a message and its cause.
 */
package egr.eai.ws.plugins.reporter;

@SuppressWarnings("serial")
public class ReporterException extends Exception
{
	public ReporterException( String message,  Throwable cause)
	{
		super( message,  cause);
	}
}
