// Stand-in for the host server (not the real one): a view of a basket: its items as view items, with position numbers.
package egr.eai.basket;

import egr.eai.basket.pricing.GroupCalculationFlag;
import egr.eai.basket.pricing.ICalculation;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.generic.DispRef;
import egr.generic.Flags;

import java.util.List;

public interface IBasketView
{
    VItemId getTopFolderId();

    IBasketViewItem getItem(VItemId id) throws UnknownItemIdException;

    IBasketViewItem getViewItem(BItemId id) throws UnknownItemIdException;

    MergeMode getMergeMode();

    SetArticleMode getSetArticleMode();

    ViewId getViewId();

    DispRef<? extends ICalculation> newGroupCalculation(List<VItemId> ids, String ppName, Flags<GroupCalculationFlag> flags)
        throws InconsistentStateException, UnknownItemIdException, NameNotFoundException, FeatureNotEnabledException,
               InvalidUnicodeIdentifierException;
}
