// Stand-in for the host server (not the real one): a price value chosen by a selector.
package egr.eai.basket.pricing;

import egr.eai.types.Money;

public final class PriceInfoElement
{
    private final PriceInfoSelector selector;
    private final Money value;

    PriceInfoElement(final PriceInfoSelector selector, final Money value)
    {
        this.selector = selector;
        this.value = value;
    }

    public PriceInfoSelector getSelector() { return selector; }

    public Money getValue() { return value; }
}
