// Stand-in for the host server (not the real one): no session has the given id.
package egr.eai.server;

public class UnknownSessionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public UnknownSessionException(final String message)
    {
        super(message);
    }
}
