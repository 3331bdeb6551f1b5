// Stand-in for the host server (not the real one): setting up a session's locale failed.
package egr.eai.exceptions;

public class LocaleInitializationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public LocaleInitializationException(final String message)
    {
        super(message);
    }
}
