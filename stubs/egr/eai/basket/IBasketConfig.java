// Stand-in for the host server (not the real one): settings of a basket: columns, currency, taxes.
package egr.eai.basket;

import java.util.Currency;

public interface IBasketConfig
{
    IBasketColumn getColumn(ColumnId id);

    Currency getCurrency();

    ITaxConfiguration getTaxConfiguration();
}
