// Stand-in for the host server (not the real one): a text position of a basket.
package egr.eai.basket;

import egr.eai.types.PMLText;
import egr.generic.LanguageList;

public interface IAddTextItem extends IBasketItem
{
    PMLText getLongText(LanguageList languages);
}
