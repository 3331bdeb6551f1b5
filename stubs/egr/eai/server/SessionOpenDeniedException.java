// Stand-in for the host server (not the real one): opening a session was denied.
package egr.eai.server;

public class SessionOpenDeniedException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SessionOpenDeniedException(final String message)
    {
        super(message);
    }
}
