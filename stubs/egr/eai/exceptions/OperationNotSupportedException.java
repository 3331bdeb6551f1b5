// Stand-in for the host server (not the real one): the operation is not supported.
package egr.eai.exceptions;

public class OperationNotSupportedException extends Exception
{
    private static final long serialVersionUID = 1L;

    public OperationNotSupportedException(final String message)
    {
        super(message);
    }
}
