// Stand-in for the host server (not the real one): a session's file cache can't be set up.
package egr.eai.fw.fscache;

public class FileCacheConfigurationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public FileCacheConfigurationException(final String message)
    {
        super(message);
    }

    public FileCacheConfigurationException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
