// Stand-in for the host server (not the real one): the tax settings of a basket.
package egr.eai.basket;

import egr.eai.basket.tax.ITaxScheme;

public interface ITaxConfiguration
{
    ITaxScheme getCurrentTaxScheme();
}
