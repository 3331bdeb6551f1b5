// Stand-in for the host server (not the real one): an article (or set article) of a basket view.
package egr.eai.basket;

import egr.eai.basket.pricing.ICalculation;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.types.Money;
import egr.epr.ieee754.Decimal64;
import egr.generic.DispRef;
import egr.generic.Pair;

import java.nio.file.Path;
import java.time.LocalDate;

public interface IArticleViewItem extends IBasketViewItem
{
    Decimal64 getQuantity() throws InconsistentStateException;

    LocalDate getPriceDate() throws InconsistentStateException;

    boolean hasInconsistency() throws InconsistentStateException;

    IInactivePositionState getInactivePositionState();

    boolean isNonOfferArticle() throws InconsistentStateException;

    boolean isNonOrderArticle() throws InconsistentStateException;

    boolean isPseudoArticle() throws InconsistentStateException;

    Pair<Path, Path> getCatalogImageAndIcon();

    DispRef<? extends ICalculation> getCalculation(String ppName)
        throws NameNotFoundException, FeatureNotEnabledException, InvalidUnicodeIdentifierException;

    /** The purchase price per unit, or null when the basket has none. */
    Money getPDPurchasePrice();

    Money getPDSalesPrice();
}
