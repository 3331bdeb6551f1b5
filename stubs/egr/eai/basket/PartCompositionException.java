// Stand-in for the host server (not the real one): an article's parts cannot be composed (e.g. for an image).
package egr.eai.basket;

public class PartCompositionException extends Exception
{
    private static final long serialVersionUID = 1L;
}
