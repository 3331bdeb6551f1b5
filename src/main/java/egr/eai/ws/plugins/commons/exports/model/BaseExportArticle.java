/*
 * Builds a read-only export snapshot of one basket view position, so that report templates can
 * read texts, flags, prices and images without touching the basket again. The constructor gathers
 * everything up front. It reads flags, text data, packaging, images and calculation lines, then
 * recursively builds the hidden children, then reads folder data from the item's app data. The
 * item calculation is opened and disposed inside the constructor, so every calculation-derived
 * list is fixed once construction finishes. Apart from the getters, the only state that changes
 * afterwards is nextPosIsSubTotal, which the caller sets while walking the positions in order.
 */
package egr.eai.ws.plugins.commons.exports.model;

import egr.eai.basket.BItemId;
import egr.eai.basket.DescrType;
import egr.eai.basket.IAddTextItem;
import egr.eai.basket.IBasketViewConfig;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.pricing.ICalculation;
import egr.eai.basket.pricing.IPriceInfo;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.util.xml.AppDataAccess;
import egr.eai.ws.plugins.commons.exports.ExportHelper;
import egr.eai.ws.plugins.commons.exports.calc.CalculationLine;
import egr.eai.ws.plugins.commons.exports.calc.CalculationUtil;
import egr.eai.ws.plugins.commons.exports.utils.AbstractImageUtil;
import egr.generic.DispRef;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public class BaseExportArticle extends ArticleData implements Serializable, ExportArticle {

    /**
     * Empty when the item has no discounts and fewer than two additional price lines, otherwise
     * the list from calculationUtil; see the constructor for a worked case.
     */
    protected final List<CalculationLine> additionalPrices;
    /**
     * Same rule as additionalPrices, applied to purchase discounts and additional purchase price
     * lines.
     */
    protected final List<CalculationLine> additionalPurchasePrices;
    protected final String additionalText;
    protected final String additionalTextHtml;
    protected final List<Text> additionalTexts;
    protected final String articleImage;
    protected final String articleNo;
    protected final String articleType;
    protected final String baseArticleNo;
    /**
     * Filled only when a view other than the standard view is active; empty in the standard view
     * and when no calculation exists.
     */
    protected final List<CalculationLine> basketItemCalcLines;
    protected final List<CalculationLine> calculationLines;
    /**
     * Lines of the pseudo-article calculation; non-empty only for pseudo articles that have an
     * item calculation.
     */
    protected final List<CalculationLine> pseudoCalculationLines;
    protected final CalculationUtil calculationUtil;
    protected final List<CurrencyRate> currencyRates;

    /**
     * Rabatt-Zeilen der Positionskalkulation.
     *
     * @see #purchaseDiscounts
     */
    protected final List<CalculationLine> discounts;
    protected final List<CalculationLine> ecoTaxes;
    protected final String externalRef;

    /**
     * Die endgültige Artikelnummer des Artikels, siehe {@link ArticleTextData#getFinalArticleNumber()}.
     */
    protected final String finalArticleNo;

    protected final List<Feature> features;
    protected final boolean hasInconsistency;
    /**
     * Built in the constructor after the calculation; each child is constructed with this
     * position's view item as its parent view item.
     */
    protected final List<BaseExportArticle> hiddenChildren;
    /**
     * Id of the single basket item behind this position; compare basketItemIds for summarised
     * positions and viewId for the view item's own id.
     */
    protected final String id;
    private final LocalDate priceDate;

    /**
     * Auflistung aller {@link BItemId} im Falle einer Zusammenfassung.
     *
     * @see #id
     */
    protected final List<String> basketItemIds;

    protected final List<String> imageColumns;
    protected final String internalNotes;

    /**
     * Handelt es sich um eine inaktive Auftragsposition?
     */
    protected final boolean isInactivePosition;
    protected final boolean isMainArticle;
    protected final boolean isNonOfferArticle;
    protected final boolean isNonOrderArticle;
    protected final boolean isOptionalPosition;
    protected final boolean isPseudoArticle;
    protected final boolean isSetArticlePart;
    protected final boolean isSubTotal;
    protected final boolean hasInactiveSetArticleParent;
    protected final String itemType;

    /** Alias for the display short text ({@link DescrType#Short Short}) of this article. */
    protected final String label;
    protected final String longText;
    protected final String manufacturer;
    protected final String manufacturerName;

    /** Ist die nächste Position eine Zwischensumme? */
    protected boolean nextPosIsSubTotal;
    protected final String ofmlVarCode;
    protected final PackagingInfo packagingInfo;
    protected final String parentId;

    /**
     * Id des Vater-Elements der View-Position, sonst <code>null</code>.
     */
    protected final String parentViewId;
    /**
     * Übergeordnete View-Position (z.B. bei versteckten Unterpositionen), sonst <code>null</code>.
     */
    protected final IBasketViewItem parentViewItem;
    protected final String positionNo;
    /**
     * Null when no item calculation exists or when the parent's sub-article price info is missing;
     * exposed through getPriceInfo as an Optional.
     */
    protected final PriceInfo priceInfo;
    protected final List<CalculationLine> purchaseDiscounts;
    protected final String quantity;
    protected final BigDecimal quantityValue;
    protected final String series;
    protected final String seriesName;
    protected final BigDecimal setQuantityValue;
    protected final boolean showFullWidthImage;
    protected final boolean showSubTotal;
    protected final String specialModelInfo;
    protected final String specialModelInfoHtml;
    protected final Map<String, Text> texts;
    protected final String userLabel;
    protected final String userLongText;
    protected final String userVariantText;
    protected final String userLabelHtml;
    protected final String userLongTextHtml;
    protected final String userVariantTextHtml;
    protected final String varCode;
    protected final String variantText;
    protected final String viewId;
    /**
     * Read from the "export_metadata" app data section of the basket item; null when that section
     * or value is absent or cannot be read.
     */
    private final String originalProjectPosition;
    /**
     * Folder manufacturer and series read from the "reporter" app data; used only as a fallback by
     * the manufacturer and series getters when the article's own values are blank.
     */
    private final Series appDataSeries;

    /**
     * False when the app data value is missing, because Boolean.parseBoolean returns false for
     * null and for anything other than "true" in any case.
     */
    private final boolean isManufacturerFolder;

    private final boolean isSeriesFolder;

    /**
     * Top-level position: no parent view item, not a subtotal.
     */
    public BaseExportArticle(IBasketViewItem viewItem, ExportHelper helper) throws InconsistentStateException, FeatureNotEnabledException {
        this(viewItem, helper, false);
    }

    /**
     * Delegates with a null parent view item, so prices come from this item's own calculation.
     */
    public BaseExportArticle(IBasketViewItem viewItem, ExportHelper helper, boolean isSubTotal)
            throws InconsistentStateException, FeatureNotEnabledException {
        this(null, viewItem, helper, isSubTotal);
    }

    /**
     * The order of the steps matters. The superclass supplies viewItem, helper and basketItem,
     * which are used throughout. isPseudoArticle, id and calculationUtil must be assigned before
     * initItemCalculation and initPseudoItemCalculation run, because both read them and hand this
     * partly built instance to helper.hideArticleCalculation.
     */
    public BaseExportArticle(IBasketViewItem parentViewItem, IBasketViewItem viewItem, ExportHelper helper, boolean isSubTotal)
            throws InconsistentStateException, FeatureNotEnabledException {
        super(viewItem, helper);
        // Taken from the caller as given, not derived from the view item.
        this.isSubTotal = isSubTotal;
        this.parentViewItem = parentViewItem;
        ArticleFlags flags = new ArticleFlags(viewItem, helper);
        isInactivePosition = flags.isInactivePosition();
        isOptionalPosition = flags.isOptionalPosition();
        isPseudoArticle = flags.isPseudoArticle();
        isMainArticle = flags.isMainArticle();
        isSetArticlePart = flags.isSetArticlePart();
        showSubTotal = flags.getShowSubTotal();
        showFullWidthImage = flags.getShowFullWidthImage();
        hasInconsistency = flags.hasInconsistency();
        isNonOfferArticle = flags.isNonOfferArticle();
        isNonOrderArticle = flags.isNonOrderArticle();
        hasInactiveSetArticleParent = flags.hasInactiveSetArticleParent();
        nextPosIsSubTotal = false;
        itemType = getBasketItemType();
        articleType = _getArticleType();
        positionNo = viewItem.getPositionNumber().toString();
        quantity = getItemQuantityAsString();
        quantityValue = getItemQuantity();
        setQuantityValue = getSetQuantity();
        // For a summarised view position, several basket items may stand behind it; id covers only
        // the one exposed by the superclass, while basketItemIds lists them all.
        id = basketItem.getItemId().getId().toString();
        basketItemIds = viewItem.getBasketItemIds().stream().map(bItemId -> bItemId.getId().toString()).collect(Collectors.toList());
        viewId = viewItem.getItemId().getId().toString();

        // Null for top-level basket items; parentViewId below follows the same rule for the view
        // tree.
        if (basketItem.getFather() != null) {
            parentId = basketItem.getFather().getItemId().getId().toString();
        } else {
            parentId = null;
        }
        if (viewItem.getFather() != null) {
            parentViewId = viewItem.getFather().getItemId().getId().toString();
        } else {
            parentViewId = null;
        }
        priceDate = getPriceDateValue();
        // The boolean argument selects the user-edited text (true) or the catalogue text (false)
        // for the same description type.
        ArticleTextData textData = new ArticleTextData(viewItem, helper);
        articleNo = textData.getArticleNumber();
        baseArticleNo = textData.getBaseArticleNumber();
        finalArticleNo = textData.getFinalArticleNumber();
        label = textData.getText(DescrType.Short, false);
        userLabel = textData.getText(DescrType.Short, true);
        longText = textData.getText(DescrType.Long, false);
        userLongText = textData.getText(DescrType.Long, true);
        variantText = textData.getText(DescrType.Features, false);
        userVariantText = textData.getText(DescrType.Features, true);
        userLabelHtml = textData.getHtml(DescrType.Short, true);
        userLongTextHtml = textData.getHtml(DescrType.Long, true);
        userVariantTextHtml = textData.getHtml(DescrType.Features, true);
        externalRef = textData.getExternalRef();
        texts = textData.getAllTexts();
        additionalTexts = textData.getAdditionalTexts();
        additionalText = textData.getAdditionalText();
        additionalTextHtml = textData.getAdditionalTextHtml();
        specialModelInfo = textData.getSpecialModelInfo();
        specialModelInfoHtml = textData.getSpecialModelInfoHtml();
        features = textData.getArticleFeatures();
        manufacturer = textData.getManufacturerId();
        manufacturerName = textData.getManufacturerName();
        series = textData.getSeriesId();
        seriesName = textData.getSeriesName();
        varCode = textData.getVariantCode();
        ofmlVarCode = textData.getOFMLVariantCode();
        internalNotes = textData.getInternalNotes();
        PackagingInfoFactory packInfoFactory = new PackagingInfoFactory(viewItem, helper);
        packagingInfo = packInfoFactory.getArticlePackagingInfo();
        AbstractImageUtil imageUtil = helper.getImageUtil();
        articleImage = imageUtil.getImage(viewItem);
        imageColumns = imageUtil.getImageColumnFields(viewItem);
        // Must be assigned before initItemCalculation, which uses it.
        calculationUtil = helper.getCalculationUtil();

        // Null when the calculation is hidden, the item is a text item, or initialisation failed;
        // then the else branch sets every calculation list to empty and priceInfo to null.
        DispRef<? extends ICalculation> itemCalcRef = initItemCalculation();
        if (itemCalcRef != null) {
            ICalculation itemCalculation = itemCalcRef.get();

            // Alle Element, die sich auf die Warenkorbposition beziehen oder die Summenkalkulation beeinflussen, werden nur zurückgegeben oder vorbereitet,
            // wenn wirklich eine Kalkulation existiert; notfalls natürlich mit einer Leer-Liste.
            priceInfo = getArticlePriceInfo(itemCalculation);
            List<CalculationLine> tAdditionalPurchasePrices = calculationUtil.getAdditionalPurchasePrices(itemCalculation);
            purchaseDiscounts = calculationUtil.getItemPurchaseDiscounts(itemCalculation);
            // Example: no purchase discounts and exactly one additional purchase price line gives
            // an empty list; two or more lines, or any discount, keep the full list.
            if (purchaseDiscounts.isEmpty() && tAdditionalPurchasePrices.size() < 2) {
                additionalPurchasePrices = Collections.emptyList();
            } else {
                additionalPurchasePrices = tAdditionalPurchasePrices;
            }
            List<CalculationLine> tAdditionalPrices = calculationUtil.getAdditionalPrices(itemCalculation);
            discounts = calculationUtil.getItemDiscounts(itemCalculation);
            // Same rule for the sales side: with no discounts, a single additional price line is
            // dropped, and so is an empty list.
            if (discounts.isEmpty() && tAdditionalPrices.size() < 2) {
                additionalPrices = Collections.emptyList();
            } else {
                additionalPrices = tAdditionalPrices;
            }
            calculationLines = calculationUtil.getAllLines(itemCalculation);
            ecoTaxes = calculationUtil.getEcoTaxes(itemCalculation);

            // getView().get() is reached only after hasViewId() returns true; in the standard view
            // no basket item lines are collected.
            if (helper.hasViewId() && !IBasketViewConfig.STANDARD_VIEW_ID.equals(helper.getView().get().getViewId())) {
                basketItemCalcLines = calculationUtil.getBasketItemLines(basketItem);
            } else {
                basketItemCalcLines = Collections.emptyList();
            }
            // The pseudo calculation is opened, read and disposed here within this step; it is
            // null for non-pseudo articles.
            DispRef<? extends ICalculation> pseudoItemCalcRef = initPseudoItemCalculation();
            if (pseudoItemCalcRef != null) {
                pseudoCalculationLines = calculationUtil.getAllLines(pseudoItemCalcRef.get());
                pseudoItemCalcRef.dispose();
            } else {
                pseudoCalculationLines = Collections.emptyList();
            }
            // Read before itemCalcRef is disposed on the next line; every read from
            // itemCalculation has to happen above that call.
            currencyRates = calculationUtil.getCurrencyRates(viewItem);
            itemCalcRef.dispose();
        } else { // itemCalcRef == null
            priceInfo = null;
            discounts = Collections.emptyList();
            purchaseDiscounts = Collections.emptyList();
            additionalPrices = Collections.emptyList();
            additionalPurchasePrices = Collections.emptyList();
            calculationLines = Collections.emptyList();
            pseudoCalculationLines = Collections.emptyList();
            ecoTaxes = Collections.emptyList();
            basketItemCalcLines = Collections.emptyList();
            currencyRates = Collections.emptyList();
        }

        // Runs after the calculation block, so each child builds and disposes its own calculation;
        // a child's constructor in turn builds that child's hidden children.
        hiddenChildren = initHiddenChildren();
        AppDataAccess ada = new AppDataAccess();
        // Unlike the other keys, this one comes from the "export_metadata" section rather than
        // "reporter".
        originalProjectPosition = getItemAppData(ada, "export_metadata", "originalProjectPosition");
        String extManufacturerId = getItemAppData(ada, "folderManufacturerId");
        String extManufacturerName = getItemAppData(ada, "folderManufacturerName");
        String extSeriesId = getItemAppData(ada, "folderSeriesId");
        String extSeriesName = getItemAppData(ada, "folderSeriesName");
        // Always built, even when every value is null, so the fallback getters can call it without
        // a null check on appDataSeries.
        appDataSeries = new Series(extSeriesId, extSeriesName, new Manufacturer(extManufacturerId, extManufacturerName));
        // Any missing, unreadable or non-"true" value gives false.
        isManufacturerFolder = Boolean.parseBoolean(getItemAppData(ada, "isManufacturerFolder"));
        isSeriesFolder = Boolean.parseBoolean(getItemAppData(ada, "isSeriesFolder"));
    }

    @Override
    public List<CalculationLine> getAdditionalPrices() {
        return additionalPrices;
    }

    @Override
    public List<CalculationLine> getAdditionalPurchasePrices() {
        return additionalPurchasePrices;
    }

    @Override
    public String getAdditionalText() {
        return additionalText;
    }

    @Override
    public String getAdditionalTextHtml() {
        return additionalTextHtml;
    }

    @Override
    public List<Text> getAdditionalTexts() {
        return additionalTexts;
    }

    @Override
    public List<Feature> getArticleFeatures() {
        return features;
    }

    @Override
    public String getArticleNo() {
        return articleNo;
    }

    @Override
    @Deprecated
    public String getArticleType() {
        return articleType;
    }

    @Override
    public String getBaseArticleNumber() {
        return baseArticleNo;
    }

    @Override
    public List<CalculationLine> getBasketItemCalcLine() {
        return basketItemCalcLines;
    }

    @Override
    public List<CalculationLine> getCalculationLines() {
        return calculationLines;
    }

    @Override
    public List<CalculationLine> getPseudoCalculationLines() {
        return pseudoCalculationLines;
    }

    @Override
    public List<CurrencyRate> getCurrencyRates() {
        return currencyRates;
    }

    @Override
    public List<CalculationLine> getDiscounts() {
        return discounts;
    }

    @Override
    public List<CalculationLine> getEcoTaxes() {
        return ecoTaxes;
    }

    @Override
    public String getExternalRef() {
        return externalRef;
    }

    @Override
    public String getFinalArticleNumber() {
        return finalArticleNo;
    }

    @Override
    public boolean getHasInconsistency() {
        return hasInconsistency;
    }

    @Override
    public List<BaseExportArticle> getHiddenChildren() {
        return hiddenChildren;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public List<String> getBasketItemIds() {
        return basketItemIds;
    }

    @Override
    public String getImage() {
        return articleImage;
    }

    @Override
    public List<String> getImageColumns() {
        return imageColumns;
    }

    @Override
    public String getInternalNotes() {
        return internalNotes;
    }

    /**
     * An alternative article is treated exactly as an inactive position.
     */
    @Override
    public boolean getIsAlternativeArticle() {
        return getIsInactivePosition();
    }

    @Override
    public boolean getIsInactivePosition() {
        return isInactivePosition;
    }

    @Override
    public boolean getIsMainArticle() {
        return isMainArticle;
    }

    @Override
    public boolean getIsNonOfferArticle() {
        return isNonOfferArticle;
    }

    @Override
    public boolean getIsNonOrderArticle() {
        return isNonOrderArticle;
    }

    @Override
    public boolean getIsOptionalPosition() {
        return isOptionalPosition;
    }

    @Override
    public boolean getIsPseudoArticle() {
        return isPseudoArticle;
    }

    @Override
    public boolean getIsSetArticlePart() {
        return isSetArticlePart;
    }

    @Override
    public boolean getIsSubTotal() {
        return isSubTotal;
    }

    @Override
    public boolean getHasInactiveSetArticleParent() {
        return hasInactiveSetArticleParent;
    }

    @Override
    public String getItemType() {
        return itemType;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public Optional<CalculationLine> getLineByAccessMethod(String accessMethod) {
        // Returns the first match in calculationLines order; empty when nothing matches or the
        // argument is blank.
        return getLinesByAccessMethod(accessMethod).stream().findFirst();
    }

    @Override
    public Optional<CalculationLine> getLineByLevel(int level) {
        return getLinesByLevel(level).stream().findFirst();
    }

    @Override
    public Optional<CalculationLine> getLineByTag(String tag) {
        return getLinesByTag(tag).stream().findFirst();
    }

    @Override
    public Optional<CalculationLine> getLineByType(String conditionType) {
        return getLinesByType(conditionType).stream().findFirst();
    }

    @Override
    public List<CalculationLine> getLinesByAccessMethod(String accessMethod) {
        // A blank filter returns an empty list instead of matching lines whose access method is
        // null or blank.
        if (StringUtils.isBlank(accessMethod)) {
            return Collections.emptyList();
        }
        return calculationLines.stream().filter(line -> accessMethod.equals(line.getAccessMethod())).collect(Collectors.toList());
    }

    @Override
    public List<CalculationLine> getLinesByLevel(int level) {
        // No blank guard is needed for an int; the result is empty whenever no item calculation
        // exists.
        return calculationLines.stream().filter(line -> line.getLevel() == level).collect(Collectors.toList());
    }

    @Override
    public List<CalculationLine> getLinesByTag(String tag) {
        if (StringUtils.isBlank(tag)) {
            return Collections.emptyList();
        }
        // Matches when the tag is one of the line's tags, not by substring.
        return calculationLines.stream().filter(line -> line.getTags().contains(tag)).collect(Collectors.toList());
    }

    @Override
    public List<CalculationLine> getLinesByType(String conditionType) {
        if (StringUtils.isBlank(conditionType)) {
            return Collections.emptyList();
        }
        return calculationLines.stream().filter(line -> conditionType.equals(line.getConditionType())).collect(Collectors.toList());
    }

    @Override
    public String getLongText() {
        return longText;
    }

    @Override
    public String getManufacturer() {
        // defaultIfBlank treats null, empty and whitespace alike. Example: manufacturer "" and
        // folder id "M1" gives "M1". When both are blank, the folder value itself is returned,
        // which may be null.
        return StringUtils.defaultIfBlank(manufacturer, appDataSeries.getManufacturer().getId());
    }

    @Override
    public String getManufacturerName() {
        // Same fallback to the folder manufacturer name as getManufacturer.
        return StringUtils.defaultIfBlank(manufacturerName, appDataSeries.getManufacturer().getName());
    }

    @Override
    public boolean getIsManufacturerFolder() {
        return isManufacturerFolder;
    }

    @Override
    public boolean getNextPosIsSubTotal() {
        return nextPosIsSubTotal;
    }

    @Override
    public void setNextPosIsSubTotal(boolean nextPosIsSubTotal) {
        // Set by the caller once it knows what follows this position; the constructor cannot know
        // this and leaves it false.
        this.nextPosIsSubTotal = nextPosIsSubTotal;
    }

    @Override
    public String getOfmlVarCode() {
        return ofmlVarCode;
    }

    @Override
    public Optional<PackagingInfo> getPackagingInfo() {
        // Wraps the factory result, which may be null.
        return Optional.ofNullable(packagingInfo);
    }

    @Override
    public String getParentId() {
        return parentId;
    }

    @Override
    public String getParentViewId() {
        return parentViewId;
    }

    @Override
    public String getPosition() {
        return positionNo;
    }

    @Override
    public String getOriginalProjectPosition() {
        return originalProjectPosition;
    }

    @Override
    public LocalDate getPriceDate() {
        return priceDate;
    }

    @Override
    public Optional<PriceInfo> getPriceInfo() {
        return Optional.ofNullable(priceInfo);
    }

    @Override
    public List<CalculationLine> getPurchaseDiscounts() {
        return purchaseDiscounts;
    }

    @Override
    public String getQuantity() {
        return quantity;
    }

    @Override
    public BigDecimal getQuantityValue() {
        return quantityValue;
    }

    @Override
    public String getSeries() {
        // Falls back to the folder series id from app data when the article's own series is blank.
        return StringUtils.defaultIfBlank(series, appDataSeries.getId());
    }

    @Override
    public String getSeriesName() {
        // Falls back to the folder series name when the article's own name is blank.
        return StringUtils.defaultIfBlank(seriesName, appDataSeries.getName());
    }

    @Override
    public boolean getIsSeriesFolder() {
        return isSeriesFolder;
    }

    @Override
    public BigDecimal getSetQuantityValue() {
        return setQuantityValue;
    }

    @Override
    public boolean getShowFullWidthImage() {
        return showFullWidthImage;
    }

    @Override
    public boolean getShowSubTotal() {
        return showSubTotal;
    }

    @Override
    public String getSpecialModelInfo() {
        return specialModelInfo;
    }

    @Override
    public String getSpecialModelInfoHtml() {
        return specialModelInfoHtml;
    }

    @Override
    public Map<String, Text> getTexts() {
        return texts;
    }

    @Override
    public String getTitle() {
        // Title and label are the same value, the catalogue short text.
        return getLabel();
    }

    /** @see egr.eai.basket.DescrType#Short */
    @Override
    public String getUserLabel() {
        return userLabel;
    }

    /** @see egr.eai.basket.DescrType#Long */
    @Override
    public String getUserLongText() {
        return userLongText;
    }

    /** @see egr.eai.basket.DescrType#Features */
    @Override
    public String getUserVariantText() {
        return userVariantText;
    }

    /** @see egr.eai.basket.DescrType#Short */
    @Override
    public String getUserLabelHtml() {
        return userLabelHtml;
    }

    /** @see egr.eai.basket.DescrType#Long */
    @Override
    public String getUserLongTextHtml() {
        return userLongTextHtml;
    }

    /** @see egr.eai.basket.DescrType#Features */
    @Override
    public String getUserVariantTextHtml() {
        return userVariantTextHtml;
    }

    @Override
    public String getVarCode() {
        return varCode;
    }

    @Override
    public String getVariantText() {
        return variantText;
    }

    @Override
    public String getViewId() {
        return viewId;
    }

    protected List<BaseExportArticle> createHiddenChildren() {
        // Each hidden child is wrapped with this position's view item as its parent, so its price
        // comes from getSubArticlePriceInfo. Checked exceptions are rethrown as RuntimeException,
        // so a failing child makes this constructor fail too. The method is called from the
        // constructor, so an override runs before any subclass fields are assigned.
        return viewItem.getHiddenChildren().stream().map(childItem -> {
            try {
                return new BaseExportArticle(viewItem, childItem, helper, false);
            } catch (InconsistentStateException | FeatureNotEnabledException e) {
                throw new RuntimeException(e);
            }
        }).collect(Collectors.toList());
    }

    /**
     *
     * @return <code>null</code> wenn für die zugehörige Warenkorbposition keine Kalkulation existiert
     */
    protected final DispRef<? extends ICalculation> initItemCalculation() {
        // Bei Section/Comment-Items keine Kalkulation!
        if (helper.hideArticleCalculation(this) || (basketItem instanceof IAddTextItem)) {
            // With no calculation, the constructor leaves every calculation list empty and
            // priceInfo null.
            return null;
        }
        try {
            // The caller owns the returned reference and must dispose it; the constructor does so
            // after reading all lines.
            return calculationUtil.initViewItemCalculation(viewItem);
        } catch (RuntimeException | UnknownItemIdException | NameNotFoundException | InconsistentStateException ex) {
            // Reported to the error handler and swallowed, so the article is still exported, just
            // without calculation data.
            helper.supErrHandler.err("calculation-item-error", "calculation", ex, "Failed to initialize item calculation for article: %s", id);
            return null;
        }
    }

    /**
     *
     * @return DispRef der Pseudo-Artikel-Kalkulation wenn die Position ein Pseudo-Artikel ist, immer null bei normalen Artikeln.
     *         Verwalteung muss vom Aufrufer erfolgen!!
     */
    protected final DispRef<? extends ICalculation> initPseudoItemCalculation() {
        // Bei Section/Comment-Items und nicht Pseudo-Artikeln keine Kalkulation!
        if (!isPseudoArticle || helper.hideArticleCalculation(this) || (basketItem instanceof IAddTextItem)) {
            // Also null for ordinary articles; this relies on isPseudoArticle having been assigned
            // before the constructor calls this.
            return null;
        }
        try {
            // The caller must dispose the result, as the constructor does right after reading its
            // lines.
            return calculationUtil.initPseudoViewItemCalculation(viewItem);
        } catch (RuntimeException | UnknownItemIdException | NameNotFoundException | InconsistentStateException ex) {
            // Failures are reported and swallowed the same way as for the item calculation, which
            // leaves the pseudo lines empty.
            helper.supErrHandler.err("calculation-item-error", "calculation", ex, "Failed to initialize item calculation for article: %s", id);
            return null;
        }
    }

    /**
     * For a hidden child, the parent's sub-article price info is used and itemCalculation serves
     * only as a null check; otherwise the price is built from this item's own calculation.
     */
    private PriceInfo getArticlePriceInfo(ICalculation itemCalculation) throws InconsistentStateException {
        if (itemCalculation == null) {
            return null;
        }
        if (parentViewItem != null) {
            IPriceInfo pInfo = calculationUtil.getSubArticlePriceInfo(parentViewItem, viewItem);
            // A missing sub-article price leaves priceInfo null, even though the child has its own
            // calculation lines.
            if (pInfo == null) {
                return null;
            }
            return new PriceInfo(pInfo, helper);
        }
        return new PriceInfo(viewItem, itemCalculation, helper);
    }

    private List<BaseExportArticle> initHiddenChildren() {
        // Delegates to the overridable createHiddenChildren so subclasses can change how children
        // are built.
        return createHiddenChildren();
    }

    private String getItemAppData(AppDataAccess ada, String key) {
        // Reads a key from the "reporter" app data section, where the folder and flag values are
        // stored.
        return getItemAppData(ada, "reporter", key);
    }

    private String getItemAppData(AppDataAccess ada, String appKey, String valueKey) {
        try {
            // Returns null when the item has no app data for this section.
            Element el = basketItem.getAppData(appKey, false);
            if (el == null) {
                return null;
            }
            return ada.get(el, valueKey);
        } catch (RuntimeException | ParseException ex) {
            helper.supErrHandler.err("item-text-error", "item", ex, "Failed to get item app data!");
            return null;
        }
    }
}
