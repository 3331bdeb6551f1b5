// Stand-in for the host server (not the real one): a name is not a valid Unicode identifier.
package egr.eai.exceptions;

public class InvalidUnicodeIdentifierException extends ArgumentException
{
    private static final long serialVersionUID = 1L;

    public InvalidUnicodeIdentifierException(final String message)
    {
        super(message);
    }
}
