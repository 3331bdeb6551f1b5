// Stand-in for the host server (not the real one): a tax type (e.g. a VAT rate).
package egr.eai.basket.tax;

import egr.generic.LanguageList;

public interface ITaxType
{
    String getAbbreviation(LanguageList languages);

    String getId();
}
