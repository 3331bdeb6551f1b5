// Stand-in for the host server (not the real one): the application offers no such service.
package egr.eai.fw;

public class ServiceNotSupportedException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ServiceNotSupportedException(final String message)
    {
        super(message);
    }
}
