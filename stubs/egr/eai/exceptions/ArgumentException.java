// Stand-in for the host server (not the real one): an argument is not valid.
package egr.eai.exceptions;

public class ArgumentException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ArgumentException(final String message)
    {
        super(message);
    }

    public ArgumentException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
