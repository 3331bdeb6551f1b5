// Stand-in for the host server (not the real one): a decimal value (money, percentage, quantity); NaN means invalid.
package egr.eai.types;

import egr.epr.ieee754.Decimal64;

public abstract class Value
{
    private final Decimal64 value;

    protected Value(final Decimal64 value)
    {
        this.value = value == null ? Decimal64.NaN : value;
    }

    public Decimal64 getValue() { return value; }

    public boolean isValid() { return !value.isNaN(); }

    /** True for the value zero. */
    public boolean isNull() { return value.isZero(); }

    @Override
    public String toString() { return value.toString(); }
}
