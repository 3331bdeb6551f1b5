// Stand-in for the host server (not the real one): the data of a pricing procedure is unusable.
package egr.eai.basket.pricing;

public class PricingProcedureDataException extends Exception
{
    private static final long serialVersionUID = 1L;
}
