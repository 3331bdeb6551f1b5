// Stand-in for the host server (not the real one): writing to or reading from the file cache failed.
package egr.eai.fw.fscache;

public class FileCacheException extends Exception
{
    private static final long serialVersionUID = 1L;

    public FileCacheException(final String message)
    {
        super(message);
    }

    public FileCacheException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
