// Stand-in for the host server (not the real one): an item of a basket (folder, article, set article, text).
package egr.eai.basket;

import egr.eai.exceptions.ArgumentException;
import egr.eai.types.PMLText;
import egr.generic.Flags;
import egr.generic.LanguageList;

import java.util.List;

import org.w3c.dom.Element;

public interface IBasketItem
{
    BItemId getItemId();

    /** Null for the top folder. */
    IBasketItem getFather();

    List<? extends IBasketItem> getChildren();

    /** The item's application data stored under key; null when absent and create is false. */
    Element getAppData(String key, boolean create);

    ItemType getItemType();

    boolean isSetArticlePart() throws InconsistentStateException;

    /** The id of the set article this item is a part of, or BItemId.NULL. */
    BItemId getSetArticleId() throws InconsistentStateException;

    /** The item's value in the column; null when it has none. */
    String getField(ColumnId id, Flags<GetFieldFlag> flags) throws ArgumentException;

    PMLText getLabel(LanguageList languages);
}
