// Stand-in for the host server (not the real one): a condition line (price, discount, tax).
package egr.eai.basket.pricing;

import egr.generic.Flags;

public interface ICondition extends ICalculationLine
{
    boolean isRemovable();

    boolean isAmountEditable();

    boolean hasManualConditionAmount();

    boolean isValueEditable();

    Flags<InactiveFlag> getInactiveFlags();

    /** Removes the amount that was entered by hand (e.g. a header discount) from the basket. */
    void resetManualConditionAmount();
}
