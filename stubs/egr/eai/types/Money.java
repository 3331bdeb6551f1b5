// Stand-in for the host server (not the real one): an amount of money in a currency.
package egr.eai.types;

import egr.epr.ieee754.Decimal64;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Currency;

public final class Money extends Value
{
    private final Currency currency;

    public Money(final Decimal64 value, final Currency currency)
    {
        super(value);
        this.currency = currency;
    }

    public Currency getCurrency() { return currency; }

    /** The amount divided by divisor; invalid (NaN) when either is not a finite number or divisor is zero. */
    public Money divide(final Decimal64 divisor)
    {
        final BigDecimal amount = getValue().bigDecimalValue();
        if (amount == null || divisor == null || divisor.bigDecimalValue() == null || divisor.isZero())
            return new Money(Decimal64.NaN, currency);
        return new Money(Decimal64.valueOf(amount.divide(divisor.bigDecimalValue(), MathContext.DECIMAL64)), currency);
    }

    @Override
    public String toString() { return super.toString() + " " + currency; }
}
