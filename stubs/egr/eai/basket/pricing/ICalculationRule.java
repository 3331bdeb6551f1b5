// Stand-in for the host server (not the real one): how a condition's value is computed from its amount.
package egr.eai.basket.pricing;

public interface ICalculationRule
{
    /** True when the amount is a price per quantity unit. */
    boolean needsQuantityRelation();
}
