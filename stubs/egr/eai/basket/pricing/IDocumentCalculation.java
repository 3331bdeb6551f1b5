// Stand-in for the host server (not the real one): the calculation of a whole basket (document) for a pricing procedure.
package egr.eai.basket.pricing;

import java.util.Currency;

public interface IDocumentCalculation extends ICalculation
{
    Currency getDocumentCurrency();
}
