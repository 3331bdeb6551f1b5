// Stand-in for the host server (not the real one): an item of a basket view.
package egr.eai.basket;

import egr.eai.exceptions.ArgumentException;
import egr.generic.Flags;

import java.util.List;

public interface IBasketViewItem
{
    IBasketItem getBasketItem() throws InconsistentStateException;

    VItemId getItemId();

    IBasketViewItem getFather();

    List<? extends IBasketViewItem> getChildren();

    /** The position number, e.g. "2.1". */
    String getPositionNumber();

    List<BItemId> getBasketItemIds();

    List<? extends IBasketViewItem> getHiddenChildren();

    boolean shouldBeHidden();

    IBasketView getBasketView();

    ItemType getItemType();

    String getField(ColumnId id, Flags<GetFieldFlag> flags) throws ArgumentException;

    boolean isSetArticlePart() throws InconsistentStateException;

    /** The view item of the set article this item is a part of, or VItemId.NULL. */
    VItemId getSetArticleId();
}
