// Stand-in for the host server (not the real one): converts between currencies.
package egr.eai.basket;

import egr.eai.exceptions.UnknownCurrencyException;
import egr.epr.ieee754.Decimal64;

import java.util.Currency;

public interface ICurrencyConverter
{
    Decimal64 getConversionRate(Currency from, Currency to) throws UnknownCurrencyException;
}
