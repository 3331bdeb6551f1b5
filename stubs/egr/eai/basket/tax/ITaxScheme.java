// Stand-in for the host server (not the real one): the tax types that apply to a basket.
package egr.eai.basket.tax;

import java.util.List;

public interface ITaxScheme
{
    ITaxType getTaxType(String taxTypeId) throws UnknownTaxTypeException;

    List<? extends ITaxType> getTaxTypes();
}
