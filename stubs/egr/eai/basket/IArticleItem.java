// Stand-in for the host server (not the real one): an article of a basket.
package egr.eai.basket;

import egr.eai.basket.export.IImageExportSetup;
import egr.eai.basket.pricing.ICalculation;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.ofml.oi.ArticleFeature;
import egr.eai.product.IArticlePackagingInfo;
import egr.eai.types.PMLText;
import egr.epr.ieee754.Decimal64;
import egr.generic.Flags;
import egr.generic.LanguageList;
import egr.generic.Pair;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;

public interface IArticleItem extends IBasketItem
{
    URI getArticleImage(Flags<GetImageFlag> flags);

    /** The article's image of that name, or null. */
    URI getImage(String name);

    IArticlePackagingInfo getArticlePackagingInfo() throws OperationNotSupportedException;

    boolean isInactivePosition(String ppName);

    /** The quantity; a set part's is per set. */
    Decimal64 getQuantity() throws InconsistentStateException;

    IBasket getBasket();

    IInactivePositionState getInactivePositionState() throws InconsistentStateException;

    String getManufacturerId();

    String getManufacturerName(LanguageList languages);

    String getSeriesId();

    String getSeriesName(LanguageList languages);

    List<ArticleFeature> getArticleFeatures(LanguageList languages, Flags<GetArticleFeaturesFlag> flags);

    boolean getUseFinalArtNr();

    String getArticleSpec(ArtSpecType specType) throws DataProcessingException, DatabaseException;

    PMLText getUserDescription(DescrType descrType, LanguageList languages);

    PMLText getDescription(DescrType descrType, LanguageList languages);

    URI getGeneratedImage(IImageExportSetup setup, String tag);

    /** Catalog image and icon, either may be null. */
    Pair<Path, Path> getCatalogImageAndIcon();

    ICalculation getCalculation(String ppName) throws NameNotFoundException, InvalidUnicodeIdentifierException;

    boolean isPseudoArticle();
}
