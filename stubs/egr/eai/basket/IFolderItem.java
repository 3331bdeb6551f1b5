// Stand-in for the host server (not the real one): a folder of a basket.
package egr.eai.basket;

import egr.eai.types.PMLText;
import egr.generic.LanguageList;

public interface IFolderItem extends IBasketItem
{
    void setShowSubTotal(boolean showSubTotal, boolean recalculate);

    PMLText getName(LanguageList languages);

    PMLText getLongText(LanguageList languages);
}
