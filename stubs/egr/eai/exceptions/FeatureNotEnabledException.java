// Stand-in for the host server (not the real one): the feature asked for is not enabled.
package egr.eai.exceptions;

public class FeatureNotEnabledException extends Exception
{
    private static final long serialVersionUID = 1L;

    public FeatureNotEnabledException(final String message)
    {
        super(message);
    }
}
