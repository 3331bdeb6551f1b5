// Stand-in for the host server (not the real one): a decimal number with NaN and infinities, held as a BigDecimal.
package egr.epr.ieee754;

import java.math.BigDecimal;
import java.math.MathContext;

public final class Decimal64
{
    private enum Kind { FINITE, NAN, POSITIVE_INFINITY, NEGATIVE_INFINITY }

    public static final Decimal64 ONE = new Decimal64(Kind.FINITE, BigDecimal.ONE);
    public static final Decimal64 NaN = new Decimal64(Kind.NAN, null);
    public static final Decimal64 POSITIVE_INFINITY = new Decimal64(Kind.POSITIVE_INFINITY, null);
    public static final Decimal64 NEGATIVE_INFINITY = new Decimal64(Kind.NEGATIVE_INFINITY, null);

    private final Kind kind;
    private final BigDecimal value;

    private Decimal64(final Kind kind, final BigDecimal value)
    {
        this.kind = kind;
        this.value = value;
    }

    /** Rounded to the 16 digits of IEEE 754 decimal64; null gives NaN. */
    public static Decimal64 valueOf(final BigDecimal value)
    {
        return value == null ? NaN : new Decimal64(Kind.FINITE, value.round(MathContext.DECIMAL64));
    }

    /** The value, or null for NaN and the infinities. */
    public BigDecimal bigDecimalValue() { return value; }

    public boolean isNaN() { return kind == Kind.NAN; }

    public boolean isZero() { return kind == Kind.FINITE && value.signum() == 0; }

    public Decimal64 multiply(final Decimal64 factor)
    {
        if (kind == Kind.FINITE && factor.kind == Kind.FINITE)
            return valueOf(value.multiply(factor.value, MathContext.DECIMAL64));
        if (isNaN() || factor.isNaN() || isZero() || factor.isZero())
            return NaN;
        return signum() * factor.signum() > 0 ? POSITIVE_INFINITY : NEGATIVE_INFINITY;
    }

    private int signum()
    {
        return switch (kind) {
            case FINITE -> value.signum();
            case POSITIVE_INFINITY -> 1;
            case NEGATIVE_INFINITY -> -1;
            case NAN -> 0;
        };
    }

    /** Finite values are equal when numerically equal (1.0 equals 1.00). */
    @Override
    public boolean equals(final Object other)
    {
        if (!(other instanceof Decimal64 number) || kind != number.kind)
            return false;
        return kind != Kind.FINITE || value.compareTo(number.value) == 0;
    }

    @Override
    public int hashCode()
    {
        return kind == Kind.FINITE ? value.stripTrailingZeros().hashCode() : kind.hashCode();
    }

    @Override
    public String toString()
    {
        return switch (kind) {
            case FINITE -> value.toPlainString();
            case NAN -> "NaN";
            case POSITIVE_INFINITY -> "Infinity";
            case NEGATIVE_INFINITY -> "-Infinity";
        };
    }
}
