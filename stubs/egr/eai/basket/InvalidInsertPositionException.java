// Stand-in for the host server (not the real one): an item cannot be inserted at the given position.
package egr.eai.basket;

public class InvalidInsertPositionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public InvalidInsertPositionException(final String message)
    {
        super(message);
    }
}
