// Stand-in for the host server (not the real one): no object has the name asked for.
package egr.eai.exceptions;

public class NameNotFoundException extends Exception
{
    private static final long serialVersionUID = 1L;

    public NameNotFoundException(final String message)
    {
        super(message);
    }
}
