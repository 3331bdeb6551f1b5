// Stand-in for the host server (not the real one): reading a database failed.
package egr.eai.exceptions;

public class DatabaseException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DatabaseException(final String message)
    {
        super(message);
    }
}
