// Stand-in for the host server (not the real one): processing data failed.
package egr.eai.exceptions;

public class DataProcessingException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DataProcessingException(final String message)
    {
        super(message);
    }
}
