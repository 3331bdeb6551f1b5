// Stand-in for the host server (not the real one): no further session may be opened.
package egr.eai.server;

public class SessionLimitException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SessionLimitException(final String message)
    {
        super(message);
    }
}
