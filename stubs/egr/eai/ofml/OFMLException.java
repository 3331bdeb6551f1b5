// Stand-in for the host server (not the real one): product data (a basket file's content) could not be read.
package egr.eai.ofml;

public class OFMLException extends Exception
{
    private static final long serialVersionUID = 1L;

    public OFMLException(final String message)
    {
        super(message);
    }
}
