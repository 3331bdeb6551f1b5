// Stand-in for the host server (not the real one): a basket could not be set up from its data.
package egr.eai.basket;

public class BasketInitializationException extends Exception
{
    private static final long serialVersionUID = 1L;
}
