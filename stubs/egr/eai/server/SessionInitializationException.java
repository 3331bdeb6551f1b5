// Stand-in for the host server (not the real one): setting up a new session failed.
package egr.eai.server;

public class SessionInitializationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SessionInitializationException(final String message)
    {
        super(message);
    }

    public SessionInitializationException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
