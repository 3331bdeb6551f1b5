// Stand-in for the host server (not the real one): registering a session's data failed.
package egr.eai.dsr;

public class DataRegistrationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DataRegistrationException(final String message)
    {
        super(message);
    }
}
