// Stand-in for the host server (not the real one): a session's startup file can't be used.
package egr.eai.fw;

public class StartupFileException extends Exception
{
    private static final long serialVersionUID = 1L;

    public StartupFileException(final String message)
    {
        super(message);
    }
}
