/*
 * Declares the read-only contract for one article in an export: identifiers, texts in plain and
 * HTML form, flags, features, images, packaging and price details, and its calculation lines.
 * Calculation lines can be fetched whole, as discount, eco-tax or purchase lists, or filtered by
 * access method, level, tag or type. Each getLineBy* form returns an Optional for one match, and
 * each getLinesBy* form returns every match as a List. The only mutator is setNextPosIsSubTotal,
 * so the subtotal flag for the following position can be set after the article is built.
 */
package egr.eai.ws.plugins.commons.exports.model;

import egr.eai.ws.plugins.commons.exports.calc.CalculationLine;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface ExportArticle {

    List<CalculationLine> getAdditionalPrices();

    List<CalculationLine> getAdditionalPurchasePrices();

    String getAdditionalText();

    String getAdditionalTextHtml();

    List<Text> getAdditionalTexts();

    List<Feature> getArticleFeatures();

    String getArticleNo();

    /**
     * Marked deprecated, so callers get a compiler warning when they use it.
     */
    @Deprecated
    String getArticleType();

    String getBaseArticleNumber();

    List<CalculationLine> getBasketItemCalcLine();

    List<CalculationLine> getCalculationLines();

    List<CalculationLine> getPseudoCalculationLines();

    List<CurrencyRate> getCurrencyRates();

    List<CalculationLine> getDiscounts();

    List<CalculationLine> getEcoTaxes();

    String getExternalRef();

    String getFinalArticleNumber();

    boolean getHasInconsistency();

    List<BaseExportArticle> getHiddenChildren();

    String getId();

    List<String> getBasketItemIds();

    String getImage();

    List<String> getImageColumns();

    String getInternalNotes();

    boolean getIsAlternativeArticle();

    boolean getIsInactivePosition();

    boolean getIsMainArticle();

    boolean getIsNonOfferArticle();

    boolean getIsNonOrderArticle();

    boolean getIsOptionalPosition();

    boolean getIsPseudoArticle();

    boolean getIsSetArticlePart();

    boolean getIsSubTotal();

    boolean getHasInactiveSetArticleParent();

    String getItemType();

    String getLabel();

    Optional<CalculationLine> getLineByAccessMethod(String accessMethod);

    Optional<CalculationLine> getLineByLevel(int level);

    Optional<CalculationLine> getLineByTag(String tag);

    Optional<CalculationLine> getLineByType(String type);

    List<CalculationLine> getLinesByAccessMethod(String accessMethod);

    List<CalculationLine> getLinesByLevel(int level);

    List<CalculationLine> getLinesByTag(String tag);

    List<CalculationLine> getLinesByType(String type);

    String getLongText();

    String getManufacturer();

    String getManufacturerName();

    boolean getIsManufacturerFolder();

    boolean getNextPosIsSubTotal();

    /**
     * This is the one setter in the interface, so implementations must let this flag change after
     * construction, while every other member here only reads.
     */
    void setNextPosIsSubTotal(boolean nextPosIsSubTotal);

    String getOfmlVarCode();

    /**
     * Packaging and price details come back as Optional, so callers must check that they are
     * present before using them.
     */
    Optional<PackagingInfo> getPackagingInfo();

    String getParentId();

    String getParentViewId();

    String getPosition();

    String getOriginalProjectPosition();

    LocalDate getPriceDate();

    Optional<PriceInfo> getPriceInfo();

    List<CalculationLine> getPurchaseDiscounts();

    /**
     * The quantity is offered twice, as text here and as a number from getQuantityValue;
     * arithmetic should use the BigDecimal form.
     */
    String getQuantity();

    BigDecimal getQuantityValue();

    String getSeries();

    String getSeriesName();

    boolean getIsSeriesFolder();

    BigDecimal getSetQuantityValue();

    boolean getShowFullWidthImage();

    boolean getShowSubTotal();

    String getSpecialModelInfo();

    String getSpecialModelInfoHtml();

    Map<String, Text> getTexts();

    String getTitle();

    String getUserLabel();

    String getUserLongText();

    String getUserVariantText();

    String getUserLabelHtml();

    String getUserLongTextHtml();

    String getUserVariantTextHtml();

    String getVarCode();

    String getVariantText();

    String getViewId();
}
