// Stand-in for the host server (not the real one): the basket's data is not in the state an operation needs.
package egr.eai.basket;

public class InconsistentStateException extends Exception
{
    private static final long serialVersionUID = 1L;

    public InconsistentStateException(final String message)
    {
        super(message);
    }

    public InconsistentStateException(final Throwable cause, final String message)
    {
        super(message, cause);
    }

    public InconsistentStateException(final Throwable cause, final String format, final Object... args)
    {
        super(String.format(format, args), cause);
    }
}
