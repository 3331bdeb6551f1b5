// Stand-in for the host server (not the real one): an item id names no item of the basket or view.
package egr.eai.basket;

public class UnknownItemIdException extends Exception
{
    private static final long serialVersionUID = 1L;

    public UnknownItemIdException(final String message)
    {
        super(message);
    }
}
