// Stand-in for the host server (not the real one): a currency or conversion rate is unknown.
package egr.eai.exceptions;

public class UnknownCurrencyException extends Exception
{
    private static final long serialVersionUID = 1L;

    public UnknownCurrencyException(final String message)
    {
        super(message);
    }
}
