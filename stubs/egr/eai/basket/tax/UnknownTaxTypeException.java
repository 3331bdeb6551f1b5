// Stand-in for the host server (not the real one): a tax type id is not part of the tax scheme.
package egr.eai.basket.tax;

public class UnknownTaxTypeException extends Exception
{
    private static final long serialVersionUID = 1L;

    public UnknownTaxTypeException(final String message)
    {
        super(message);
    }
}
