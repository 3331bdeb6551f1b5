// Stand-in for the host server (not the real one): a subtotal line.
package egr.eai.basket.pricing;

public interface ISubtotal extends ICalculationLine
{
    boolean isAmountEditable();

    boolean isValueEditable();
}
