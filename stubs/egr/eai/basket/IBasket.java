// Stand-in for the host server (not the real one): a basket: a tree of items under a top folder, its views and price calculations.
package egr.eai.basket;

import egr.eai.basket.pricing.GroupCalculationFlag;
import egr.eai.basket.pricing.ICalculation;
import egr.eai.basket.pricing.IDocumentCalculation;
import egr.eai.basket.pricing.PricingProcedureDataException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.types.PMLText;
import egr.generic.DispRef;
import egr.generic.Flags;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

public interface IBasket
{
    ITextManager getArticleTextManager();

    void addPriceCalculation(String scheme)
        throws PricingProcedureDataException, FeatureNotEnabledException, NameNotFoundException, ArgumentException;

    IDocumentCalculation getPriceCalculation(String scheme) throws InvalidUnicodeIdentifierException, NameNotFoundException;

    /** The view with the id, or null. */
    IBasketView getView(ViewId id) throws ArgumentException;

    BItemId getTopFolderId();

    IBasketItem getItem(BItemId id) throws UnknownItemIdException;

    void deleteItems(List<BItemId> ids, Flags<OperationMode> opMode) throws InconsistentStateException, UnknownItemIdException;

    /** For each item, the ids of its sub-items that a copy of it takes along. */
    Map<BItemId, List<BItemId>> prepareForCutOrCopy(List<BItemId> ids, Flags<OperationMode> opMode, boolean withSubItems)
        throws UnknownItemIdException;

    void copy(Map<BItemId, List<BItemId>> tree, BasketCopyOptions options, Writer writer) throws IOException, UnknownItemIdException;

    /** Inserts a folder into parent before the item before (at the end for BItemId.NULL) and returns its id. */
    BItemId insertFolder(BItemId parent, BItemId before, PMLText name) throws UnknownItemIdException, InvalidInsertPositionException;

    void moveItems(BItemId target, BItemId before, List<BItemId> ids, MoveItemsOptions options)
        throws UnknownItemIdException, InvalidInsertPositionException;

    ICurrencyConverter getCurrencyConverter();

    DispRef<? extends ICalculation> newGroupCalculation(List<BItemId> ids, String ppName, Flags<GroupCalculationFlag> flags)
        throws FeatureNotEnabledException, InvalidUnicodeIdentifierException, InconsistentStateException, UnknownItemIdException,
               NameNotFoundException;
}
