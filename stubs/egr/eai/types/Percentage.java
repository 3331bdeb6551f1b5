// Stand-in for the host server (not the real one): a percentage (12.5 means 12.5 %).
package egr.eai.types;

import egr.epr.ieee754.Decimal64;

public final class Percentage extends Value
{
    public Percentage(final Decimal64 value)
    {
        super(value);
    }

    public boolean isInfinite()
    {
        return Decimal64.POSITIVE_INFINITY.equals(getValue()) || Decimal64.NEGATIVE_INFINITY.equals(getValue());
    }

    @Override
    public String toString() { return super.toString() + " %"; }
}
