// Stand-in for the host server (not the real one): a quantity with a unit of measure.
package egr.eai.types;

import egr.epr.ieee754.Decimal64;

import java.math.BigDecimal;
import java.math.MathContext;

public final class Quantity extends Value
{
    private final UnitOfMeasure unit;

    public Quantity(final Decimal64 value, final UnitOfMeasure unit)
    {
        super(value);
        this.unit = unit;
    }

    public boolean isInvalid() { return !isValid(); }

    public UnitOfMeasure getUnit() { return unit; }

    /** This quantity in unit; invalid when the units measure different things. */
    public Quantity convertTo(final UnitOfMeasure target)
    {
        final BigDecimal value = getValue().bigDecimalValue();
        if (value == null || unit == null || target == null || !unit.isConvertibleTo(target))
            return new Quantity(Decimal64.NaN, target);
        return new Quantity(Decimal64.valueOf(value.multiply(unit.factor()).divide(target.factor(), MathContext.DECIMAL64)), target);
    }

    public Quantity multiply(final Decimal64 factor)
    {
        return new Quantity(getValue().multiply(factor), unit);
    }

    @Override
    public String toString() { return super.toString() + (unit == null ? "" : " " + unit); }
}
