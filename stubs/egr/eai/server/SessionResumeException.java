// Stand-in for the host server (not the real one): resuming a session failed.
package egr.eai.server;

public class SessionResumeException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SessionResumeException(final String message)
    {
        super(message);
    }
}
