// Stand-in for the host server (not the real one): a licence check failed.
package egr.eai.fw.licensing;

public class LicenseManagementException extends Exception
{
    private static final long serialVersionUID = 1L;

    public LicenseManagementException(final String message)
    {
        super(message);
    }
}
