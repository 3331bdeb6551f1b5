// Stand-in for the host server (not the real one): thrown when a disposed object is used.
package egr.generic;

public class ObjectDisposedException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ObjectDisposedException(final String message)
    {
        super(message);
    }
}
