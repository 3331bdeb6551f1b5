// Stand-in for the host server (not the real one): an article as a position of the basket.
package egr.eai.basket;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.epr.ieee754.Decimal64;

import java.util.List;
import java.util.Optional;

public interface IBasketArticleItem extends IArticleItem
{
    boolean isMainArticleItem();

    void setQuantity(Decimal64 quantity, boolean recalculate);

    void updateInactivePositionState(String ppName, boolean inactive, Optional<Boolean> optional, boolean recalculate)
        throws InconsistentStateException, OperationNotSupportedException, ArgumentException;

    /** The main article this item belongs to (itself for a main article). */
    IBasketArticleItem getMainArticleItem() throws InconsistentStateException;

    List<? extends IBasketArticleItem> getSubArticleItems();
}
