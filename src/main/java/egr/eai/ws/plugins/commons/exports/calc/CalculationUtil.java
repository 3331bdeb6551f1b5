/*
 * Builds pricing calculations for basket items or basket view items, then pulls typed line lists
 * and currency rates out of them for export. The init methods fill a CalculationOptions object,
 * switch it to compact options when the helper's view uses a compact merge mode, and validate it.
 * They then hand off to getCalculation or getViewCalculation. Those return one of three things:
 * the document calculation, a single article's own calculation, or a new group calculation over
 * the selected items. Item selection widens the requested ids by composite, child and parent
 * links, then puts them back into tree order with a depth-first walk. Most extractors turn
 * ICalculationLine into CalculationLine through convert, report failures to helper.supErrHandler
 * and return an empty list.
 */
package egr.eai.ws.plugins.commons.exports.calc;

import egr.asotils.helper.TypeConverter;
import egr.eai.basket.BItemId;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IArticleViewItem;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IBasketConfig;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketView;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.VItemId;
import egr.eai.basket.pricing.GroupCalculationFlag;
import egr.eai.basket.pricing.IAccessMethod;
import egr.eai.basket.pricing.ICalculation;
import egr.eai.basket.pricing.ICalculationLine;
import egr.eai.basket.pricing.IConditionType;
import egr.eai.basket.pricing.IPriceInfo;
import egr.eai.basket.pricing.IPricingProcedure;
import egr.eai.basket.pricing.IPricingProcedureLevel;
import egr.eai.basket.pricing.IPricingProcedureLine;
import egr.eai.basket.pricing.PriceInfoSelector;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.exceptions.UnknownCurrencyException;
import egr.eai.types.Money;
import egr.eai.ws.plugins.commons.exceptions.ViewNotFoundException;
import egr.eai.ws.plugins.commons.exports.CommonSettings;
import egr.eai.ws.plugins.commons.exports.ExportHelper;
import egr.eai.ws.plugins.commons.exports.model.CurrencyRate;
import egr.eai.ws.plugins.commons.exports.utils.FunctionUtils;
import egr.eai.ws.plugins.commons.exports.utils.NumberFormatter;
import egr.epr.ieee754.Decimal64;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.Util;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless apart from the helper, so one instance can serve many calls. Each DispRef it hands out
 * belongs to the caller, who must dispose it, as getSubArticlePriceInfo and getItemLines do in
 * their finally blocks.
 */
public class CalculationUtil {

    /**
     * Supplies everything this class reads: the document calculation, the optional view, the
     * basket, the pricing procedure name ppName, the session locale and the error handler.
     */
    private final ExportHelper helper;

    public CalculationUtil(ExportHelper helper) {
        this.helper = helper;
    }

    /**
     * Returns null when the helper has no document calculation. Otherwise it takes options from
     * the item and calculates for just that item through initCalculation, which may still turn the
     * request into a group calculation.
     */
    public DispRef<? extends ICalculation> initItemCalculation(IBasketItem item) throws UnknownItemIdException, NameNotFoundException {
        if (!helper.getCalculation().isPresent()) {
            return null;
        }

        CalculationOptions options = new CalculationOptions();
        options.setCalculationOptions(item, includeInactiveItemsInGroup());

        return initCalculation(Collections.singletonList(item.getItemId()), options);
    }

    /**
     * Like initItemCalculation, but also sets groupPseudoArticleParts and sumUpComposite on the
     * options before delegating.
     */
    public DispRef<? extends ICalculation> initPseudoItemCalculation(IBasketItem item) throws UnknownItemIdException, NameNotFoundException {
        if (!helper.getCalculation().isPresent()) {
            return null;
        }

        CalculationOptions options = new CalculationOptions();
        options.setCalculationOptions(item, includeInactiveItemsInGroup());
        options.groupPseudoArticleParts = Boolean.TRUE;
        options.sumUpComposite = Boolean.TRUE;

        return initCalculation(Collections.singletonList(item.getItemId()), options);
    }

    /**
     * Same as initItemCalculation for a view item. It goes through the view path, so the single id
     * is a VItemId and not a basket id.
     */
    public DispRef<? extends ICalculation> initViewItemCalculation(IBasketViewItem viewItem)
            throws UnknownItemIdException, NameNotFoundException, InconsistentStateException {
        if (!helper.getCalculation().isPresent()) {
            return null;
        }

        CalculationOptions options = new CalculationOptions();
        options.setCalculationOptions(viewItem, includeInactiveItemsInGroup());

        return initViewCalculation(Collections.singletonList(viewItem.getItemId()), options);
    }

    /**
     * View counterpart of initPseudoItemCalculation, setting the same two extra options.
     */
    public DispRef<? extends ICalculation> initPseudoViewItemCalculation(IBasketViewItem viewItem)
            throws UnknownItemIdException, NameNotFoundException, InconsistentStateException {
        if (!helper.getCalculation().isPresent()) {
            return null;
        }

        CalculationOptions options = new CalculationOptions();
        options.setCalculationOptions(viewItem, includeInactiveItemsInGroup());
        options.groupPseudoArticleParts = Boolean.TRUE;
        options.sumUpComposite = Boolean.TRUE;

        return initViewCalculation(Collections.singletonList(viewItem.getItemId()), options);
    }

    /**
     * Changes the passed options in place when the view is compact. Callers that reuse an options
     * object therefore keep the compact settings afterwards.
     */
    public DispRef<? extends ICalculation> initViewCalculation(List<VItemId> itemIds, CalculationOptions options)
            throws UnknownItemIdException, NameNotFoundException {
        if (!helper.getCalculation().isPresent()) {
            return null;
        }

        IBasketView view = helper.getView().orElse(null);

        if (view != null && view.getMergeMode().isCompact()) {
            options.setCompactCalculationOptions();
        }

        // validate may hand back a different object, so the result replaces the local variable
        // before it is used.
        options = CalculationOptions.validate(options);

        return getViewCalculation(itemIds, options);
    }

    /**
     * Basket-id counterpart of initViewCalculation. It checks the view's merge mode as well, since
     * compact mode decides the options even when basket ids are given.
     */
    public DispRef<? extends ICalculation> initCalculation(List<BItemId> itemIds, CalculationOptions options)
            throws UnknownItemIdException, NameNotFoundException {
        if (!helper.getCalculation().isPresent()) {
            return null;
        }

        IBasketView view = helper.getView().orElse(null);

        if (view != null && view.getMergeMode().isCompact()) {
            options.setCompactCalculationOptions();
        }

        options = CalculationOptions.validate(options);

        return getCalculation(itemIds, options);
    }

    /**
     * Calculates for the basket items behind artItem and reads the listed price selectors from
     * that calculation. The quantity comes from compactMainArt when it is an article view item,
     * else it is one. The calculation is always disposed, even when reading price info throws.
     */
    public IPriceInfo getSubArticlePriceInfo(IBasketViewItem compactMainArt, IBasketViewItem artItem)
            throws InconsistentStateException {
        // base price and price non compact calculation line

        if (!helper.getCalculation().isPresent()) {
            return null;
        }

        // Passing null options means selectItems neither widens the selection nor rejects
        // duplicate ids; it just skips them. Empty flags mean a lone article item keeps its own
        // calculation instead of a group one.
        DispRef<? extends ICalculation> calc = getCalculation(artItem.getBasketItemIds(), null, Flags.empty());
        try {
            var calculation = calc.get();
            // The selectors are passed to getPriceInfo in this order as one list. Adding or
            // dropping one changes what the returned price info can hold.
            List<PriceInfoSelector> selectors = Arrays.asList(
                    PriceInfoSelector.fromString("PD_PURCHASE_PRICE:V"),
                    PriceInfoSelector.fromString("PD_PURCHASE_PRICE:A"),
                    PriceInfoSelector.fromString("GROSS_PURCHASE_PRICE:V"),
                    PriceInfoSelector.fromString("GROSS_PURCHASE_PRICE:A"),
                    PriceInfoSelector.fromString("PD_SALES_PRICE:V"),
                    PriceInfoSelector.fromString("PD_SALES_PRICE:A"),
                    PriceInfoSelector.fromString("GROSS_SALES_PRICE:V"),
                    PriceInfoSelector.fromString("GROSS_SALES_PRICE:A"),
                    PriceInfoSelector.fromString("ITEM_NET_VALUE:V"),
                    PriceInfoSelector.fromString("ITEM_NET_VALUE:A"),
                    PriceInfoSelector.fromString("NET_VALUE:V"),
                    PriceInfoSelector.fromString("NET_VALUE:A"),
                    PriceInfoSelector.fromString("FINAL_VALUE:V"),
                    PriceInfoSelector.fromString("FINAL_VALUE:A"),
                    PriceInfoSelector.fromString("FINAL_VALUE_NO_DISCOUNTS:V"),
                    PriceInfoSelector.fromString("FINAL_VALUE_NO_DISCOUNTS:A"),
                    PriceInfoSelector.fromString("NET_VALUE_ECO:V"),
                    PriceInfoSelector.fromString("NET_VALUE_ECO:A"));

            // Defaults to one so that a compact main item that is not an article still gets a
            // quantity.
            Decimal64 quantity = Decimal64.ONE;
            if (compactMainArt instanceof IArticleViewItem) {
                final var articleViewItem = (IArticleViewItem) compactMainArt;
                quantity = articleViewItem.getQuantity();
            }
            return calculation.getPriceInfo(true, Optional.ofNullable(quantity), selectors);
        } finally {
            calc.dispose();
        }
    }

    /**
     * Reads the item's own calculation for ppName directly, skipping selection and grouping
     * entirely. It returns an empty list when there is no document calculation or the item is not
     * an article.
     */
    public List<CalculationLine> getBasketItemLines(IBasketItem basketItem) {
        if (!helper.getCalculation().isPresent()) {
            return Collections.emptyList();
        }

        IArticleItem artItem = null;
        if (basketItem instanceof IArticleItem) {
            artItem = ((IArticleItem) basketItem);
        }

        if (artItem == null) {
            return Collections.emptyList();
        }

        try {
            DispRef<? extends ICalculation> itemCalcRef = DispRef.wrap(artItem.getCalculation(helper.ppName));
            // If wrapping gives no reference, there is nothing to read, so the result is an empty
            // list.
            if (itemCalcRef == null) {
                return Collections.emptyList();
            }

            ICalculation itemCalc = itemCalcRef.get();

            return getAllLines(itemCalc);
        } catch (NameNotFoundException | InvalidUnicodeIdentifierException e) {
            helper.supErrHandler.err("calculation-item-error", "calculation", e, "Failed to get basket item calculation!");
            return Collections.emptyList();
        }
    }

    /**
     * Picks TAX-tagged lines. When includeEcoTax is false it drops those whose condition type uses
     * an access method from ECOTAX_ACCESS_METHODS. Example: with includeEcoTax false, a TAX line
     * whose access method is in that list is left out, while a TAX line with no condition type is
     * kept. Each line may convert to several CalculationLines, and only those with a valid value
     * survive.
     */
    public List<CalculationLine> getTaxes(ICalculation calculation, boolean includeEcoTax) {
        if (calculation == null) {
            return Collections.emptyList();
        }

        try {
            return calculation.getLinesByTag("TAX").stream()
                    .filter(line -> includeEcoTax || !lineHasAccessMethods(line, CommonSettings.ECOTAX_ACCESS_METHODS))
                    .flatMap(this::convert)
                    .filter(CalculationLine::isValidValue)
                    .collect(Collectors.toList());
        } catch (RuntimeException | InconsistentStateException ex) {
            helper.supErrHandler.err("calculation-error", "calculation", ex, "Failed to get TAX lines!");
            return Collections.emptyList();
        }
    }

    /**
     * Selects by access method alone over every line, whatever its tag, so it can return lines
     * that getTaxes would also return when includeEcoTax is true.
     */
    public List<CalculationLine> getEcoTaxes(ICalculation calculation) {
        if (calculation == null) {
            return Collections.emptyList();
        }

        try {
            return getLinesByAccessMethod(calculation, CommonSettings.ECOTAX_ACCESS_METHODS)
                    .flatMap(this::convert)
                    .filter(CalculationLine::isValidValue)
                    .collect(Collectors.toList());
        } catch (RuntimeException | InconsistentStateException ex) {
            helper.supErrHandler.err("calculation-error", "calculation", ex, "Failed to get Eco TAX lines!");
            return Collections.emptyList();
        }
    }

    /**
     * Returns every line in the calculation's iterator order. Unlike the tag-based getters, it
     * does not filter by isValidValue.
     */
    public List<CalculationLine> getAllLines(ICalculation calc) {
        if (calc == null) {
            return Collections.emptyList();
        }

        try {
            var allLines = TypeConverter.iteratorToStream(calc.getLineIterator());

            return allLines.flatMap(this::convert).collect(Collectors.toList());
        } catch (RuntimeException | InconsistentStateException ex) {
            helper.supErrHandler.err("calculation-error", "calculation", ex, "Failed to get calculation line list!");
            return Collections.emptyList();
        }
    }

    public List<CalculationLine> getItemDiscounts(ICalculation itemCalculation) {
        return getDiscounts(itemCalculation, false, false);
    }
  
    public List<CalculationLine> getItemPurchaseDiscounts(ICalculation itemCalculation) {
        return getDiscounts(itemCalculation, true, false);
    }

    public List<CalculationLine> getHeaderDiscounts(ICalculation docCalculation) {
        return getDiscounts(docCalculation, false, true);
    }

    /**
     * Purchase overrides the default tag and header overrides both. Example: isPurchase true and
     * getHeaderDiscount true read HEADER_DISCOUNT lines, not PURCHASE_DISCOUNT.
     */
    public List<CalculationLine> getDiscounts(ICalculation calculation, boolean isPurchase, boolean getHeaderDiscount) {
        if (calculation == null) {
            return Collections.emptyList();
        }

        String tag = "DISCOUNT";
        if (isPurchase) {
            tag = "PURCHASE_DISCOUNT";
        }
        if (getHeaderDiscount) {
            tag = "HEADER_DISCOUNT";
        }

        try {
            return calculation.getLinesByTag(tag).stream()
                    .flatMap(this::convert)
                    .filter(CalculationLine::isValidValue)
                    .collect(Collectors.toList());
        } catch (RuntimeException | InconsistentStateException ex) {
            helper.supErrHandler.err("calculation-error", "calculation", ex, "Failed to get discounts!");
            return Collections.emptyList();
        }
    }

    /**
     * Returns additional sales prices. Without variant export, only the gross sales price line is
     * used. With it, the result is the lines matching ADDPRICES_ACCESS_METHODS by access method or
     * condition type name. If both the PD and gross sales price lines exist and their values
     * differ, only the gross line is returned instead. Example: PD 100 and gross 120 return the
     * gross line; PD 100 and gross 100 return the matched list.
     */
    public List<CalculationLine> getAdditionalPrices(ICalculation calculation) {
        if (calculation == null) {
            return Collections.emptyList();
        }

        try {
            ICalculationLine grossSalesPrice = calculation.getLineByTag("GROSS_SALES_PRICE");
            ICalculationLine pdSalesPrice = calculation.getLineByTag("PD_SALES_PRICE");

            // Subclasses can turn off variant prices by overriding exportVariantPrice, which
            // returns true here.
            if (!exportVariantPrice()) {
                if (grossSalesPrice == null) {
                    return Collections.emptyList();
                }
                // In this branch the gross line is converted without the isValidValue filter the
                // other branch applies.
                return convert(grossSalesPrice).collect(Collectors.toList());
            }

            List<CalculationLine> addPrices = getLinesByAccessMethodOrType(calculation, CommonSettings.ADDPRICES_ACCESS_METHODS).flatMap(this::convert)
                    .filter(CalculationLine::isValidValue)
                    .collect(Collectors.toList());

            // compareValues treats a line with no value as zero, so a gross line with no value
            // differs from a PD line priced 5.
            if (pdSalesPrice != null && grossSalesPrice != null) {
                if (compareValues(pdSalesPrice, grossSalesPrice) != 0) {
                    // Use the gross price if it differs from the PD price
                    return convert(grossSalesPrice).collect(Collectors.toList());
                }
            }

            return addPrices;
        } catch (RuntimeException | InconsistentStateException ex) {
            helper.supErrHandler.err("calculation-item-error", "calculation", ex, "Failed to get additional sales prices!");
            return Collections.emptyList();
        }
    }

    /**
     * Purchase counterpart of getAdditionalPrices, with no variant switch. The matched list is
     * built first and then swapped for the gross purchase line when the PD and gross purchase
     * values differ.
     */
    public List<CalculationLine> getAdditionalPurchasePrices(ICalculation itemCalculation) {
        if (itemCalculation == null) {
            return Collections.emptyList();
        }

        try {
            List<CalculationLine> addPrices = getLinesByAccessMethodOrType(itemCalculation, CommonSettings.PURCHASE_ADDPRICES_ACCMETHODS).flatMap(this::convert)
                    .filter(CalculationLine::isValidValue)
                    .collect(Collectors.toList());

            ICalculationLine pdPurchasePrice = itemCalculation.getLineByTag("PD_PURCHASE_PRICE");
            ICalculationLine grossPurchasePrice = itemCalculation.getLineByTag("GROSS_PURCHASE_PRICE");

            if (pdPurchasePrice != null && grossPurchasePrice != null) {
                if (compareValues(pdPurchasePrice, grossPurchasePrice) != 0) {
                    // Use the gross price if it differs from the PD price
                    addPrices.clear();
                    addPrices.addAll(convert(grossPurchasePrice).collect(Collectors.toList()));
                }
            }

            return addPrices;
        } catch (RuntimeException | InconsistentStateException ex) {
            helper.supErrHandler.err("calculation-item-error", "calculation", ex, "Failed to get additional purchase prices!");
            return Collections.emptyList();
        }
    }

    /**
     * Builds a lazy, sequential stream over the calculation's line iterator. The iterator is only
     * consumed when the caller runs a terminal operation, so the calculation must not be disposed
     * before then. Null input gives an empty stream.
     */
    public Stream<? extends ICalculationLine> getLinesByAccessMethod(ICalculation calculation, List<String> allowedMethods)
            throws InconsistentStateException {

        if (calculation == null || allowedMethods == null) {
            return Stream.of();
        }

        Iterator<? extends ICalculationLine> iterator = calculation.getLineIterator();
        Spliterator<? extends ICalculationLine> spliterator = Spliterators.spliteratorUnknownSize(iterator, Spliterator.NONNULL);

        return StreamSupport.stream(spliterator, false)
                .filter(line -> lineHasAccessMethods(line, allowedMethods));
    }

    /**
     * Matches on the access method of the line's condition type. A line with no condition type, or
     * one whose condition type has no access method, never matches. The line's pricing procedure
     * line is dereferenced without a null check.
     */
    public boolean lineHasAccessMethods(ICalculationLine line, List<String> allowedMethods) {
        IConditionType conditionType = line.getPricingProcedureLine().getConditionType();
        if (conditionType == null) {
            return false;
        }

        IAccessMethod method = conditionType.getAccessMethod();
        return method != null && allowedMethods.contains(method.getName());
    }


    /**
     * Like getLinesByAccessMethod, but one list is checked against both the access method name and
     * the condition type name. Example: a line with condition type named X and no access method
     * matches when the list contains X.
     */
    public Stream<? extends ICalculationLine> getLinesByAccessMethodOrType(ICalculation calculation, List<String> allowedMethodsAndTypes)
            throws InconsistentStateException {

        if (calculation == null || allowedMethodsAndTypes == null) {
            return Stream.of();
        }

        Iterator<? extends ICalculationLine> iterator = calculation.getLineIterator();
        Spliterator<? extends ICalculationLine> spliterator = Spliterators.spliteratorUnknownSize(iterator, Spliterator.NONNULL);

        return StreamSupport.stream(spliterator, false)
                .filter(line -> {
                    IConditionType conditionType = line.getPricingProcedureLine().getConditionType();
                    if (conditionType == null) {
                        return false;
                    }

                    IAccessMethod method = conditionType.getAccessMethod();
                    return (method != null && allowedMethodsAndTypes.contains(method.getName())) ||
                            (allowedMethodsAndTypes.contains(conditionType.getName()));
                });
    }

    /**
     * Takes the first match in list order, or empty when none match.
     */
    public Optional<CalculationLine> findLineByLevel(List<CalculationLine> lines, int level) {
         return findLinesByLevel(lines, level).stream().findFirst();
    }

    /**
     * Matches on exact level equality. A null or empty list gives an empty result.
     */
    public List<CalculationLine> findLinesByLevel(List<CalculationLine> lines, int level) {
        if (lines == null || lines.isEmpty()) {
            return Collections.emptyList();
        }

        return lines.stream()
                .filter(line -> line.getLevel() == level)
                .collect(Collectors.toList());
    }

    /**
     * Takes the first line whose tag set contains the tag, in list order.
     */
    public Optional<CalculationLine> findLineByTag(List<CalculationLine> lines, String tag) {
        return findLinesByTag(lines, tag).stream().findFirst();
    }

    /**
     * A blank tag short-circuits to an empty result instead of matching lines that carry blank
     * tags.
     */
    public List<CalculationLine> findLinesByTag(List<CalculationLine> lines, String tag) {
        if (lines == null || lines.isEmpty() || StringUtils.isBlank(tag)) {
            return Collections.emptyList();
        }

        return lines.stream()
                .filter(line -> line.getTags().contains(tag))
                .collect(Collectors.toList());
    }

    /**
     * Takes the first line of the given condition type, in list order.
     */
    public Optional<CalculationLine> findLineByType(List<CalculationLine> lines, String conditionType) {
        return findLinesByType(lines, conditionType).stream().findFirst();
    }

    /**
     * conditionType.equals is called on the argument, so lines whose condition type is null never
     * match and cause no error.
     */
    public List<CalculationLine> findLinesByType(List<CalculationLine> lines, String conditionType) {
        if (lines == null || lines.isEmpty() || StringUtils.isBlank(conditionType)) {
            return Collections.emptyList();
        }

        return lines.stream()
                .filter(line -> conditionType.equals(line.getConditionType()))
                .collect(Collectors.toList());
    }

    /**
     * Takes the first line with the given access method, in list order.
     */
    public Optional<CalculationLine> findLineByAccessMethod(List<CalculationLine> lines, String accessMethod) {
        return findLinesByAccessMethod(lines, accessMethod).stream().findFirst();
    }

    /**
     * Same null-tolerant matching as findLinesByType, but on the access method name.
     */
    public List<CalculationLine> findLinesByAccessMethod(List<CalculationLine> lines, String accessMethod) {
        if (lines == null || lines.isEmpty() || StringUtils.isBlank(accessMethod)) {
            return Collections.emptyList();
        }

        return lines.stream()
                .filter(line -> accessMethod.equals(line.getAccessMethod()))
                .collect(Collectors.toList());
    }

    /**
     * Returns the first line of the item's calculation at the given pricing procedure level.
     */
    public Optional<CalculationLine> getItemLine(String articleId, int level) {
        return getItemLines(articleId, level).stream().findFirst();
    }

    /**
     * Parses articleId as a basket item id. When a view exists, it looks up the view item for that
     * basket id and calculates through the view path; otherwise it uses the basket item directly.
     * It returns the lines of the requested pricing procedure level, converted but not filtered
     * for validity.
     */
    public List<CalculationLine> getItemLines(String articleId, int level) {
        DispRef<? extends ICalculation> dispRef = null;

        try {
            IBasketView view = helper.getView().orElse(null);

            if (view != null) {
                IBasketViewItem viewItem = view.getViewItem(BItemId.fromString(articleId));
                dispRef = initViewItemCalculation(viewItem);
            }
            else {
                IBasketItem basketItem = helper.basket.getItem(BItemId.fromString(articleId));
                dispRef = initItemCalculation(basketItem);
            }

            // A null reference means the helper has no document calculation.
            if (dispRef == null) {
                return Collections.emptyList();
            }

            return getLinesByLevel(dispRef.get(), level).stream()
                    .flatMap(this::convert)
                    .collect(Collectors.toList());

        } catch (RuntimeException | InconsistentStateException | UnknownItemIdException | NameNotFoundException ex) {
            // Failures are logged with the level and fall through to the empty list after the
            // finally block has run.
            helper.supErrHandler.err("calculation-item-error", "calculation", ex, "Failed to get CalculationLine(s) for level: %s", level);
        }
        finally {
            // The reference is disposed on every path, including success, because the converted
            // lines no longer need the calculation.
            if (dispRef != null) {
                dispRef.dispose();
            }
        }

        return new ArrayList<>();
    }

    /**
     * Takes the group flags from the options themselves.
     */
    public DispRef<? extends ICalculation> getViewCalculation(Collection<VItemId> items, CalculationOptions options) {
        return getViewCalculation(items, options, options.getFlags());
    }

    /**
     * Chooses the calculation for a set of view items. A single null id means the whole document.
     * A single article view item that is not forced into grouping uses its own calculation.
     * Anything else, including an empty id list, which selects every view item, gets a new group
     * calculation. Every failure is rethrown as IllegalStateException.
     */
    public DispRef<? extends ICalculation> getViewCalculation(Collection<VItemId> itemIds, ItemSelectionOptions options, Flags<GroupCalculationFlag> grpFlags) {
        // Only a one-element collection whose id isNull counts as the document. A null id mixed
        // with others goes through normal selection.
        if (itemIds.size() == 1 && itemIds.iterator().next().isNull()) {
            return DispRef.wrap(helper.getCalculation().get());
        } else {
            try {
                IBasketView view = helper.getView().orElseThrow(() -> new ViewNotFoundException("View not found!"));
                List<IBasketViewItem> selItems = selectItems(view, itemIds, options);
                // Example: one pseudo-article view item with GroupPseudoArticleParts set is forced
                // into a group calculation of that single item.
                if (selItems.size() == 1 && (selItems.getFirst() instanceof IArticleViewItem) && !forceUseOfGroupCalc(grpFlags, (IArticleViewItem) selItems.getFirst())) {
                    IArticleViewItem myViewItem = (IArticleViewItem) selItems.getFirst();
                    return myViewItem.getCalculation(helper.ppName);
                } else {
                    // The IllegalArgumentException that newGroupCalculation throws on failure is a
                    // RuntimeException, so the catch below wraps it again as
                    // IllegalStateException.
                    return newGroupCalculation(view, selItems, grpFlags);
                }
            } catch (RuntimeException | InconsistentStateException | NameNotFoundException | InvalidUnicodeIdentifierException | ViewNotFoundException | FeatureNotEnabledException ex) {
                throw new IllegalStateException("Failed to get Calculation!", ex);
            }
        }
    }
    /**
     * Takes the group flags from the options themselves.
     */
    public DispRef<? extends ICalculation> getCalculation(Collection<BItemId> items, CalculationOptions options) {
        return getCalculation(items, options, options.getFlags());
    }

    /**
     * Basket counterpart of getViewCalculation. The item's own calculation is wrapped here, while
     * the view item already returns a DispRef.
     */
    public DispRef<? extends ICalculation> getCalculation(Collection<BItemId> itemIds, ItemSelectionOptions options, Flags<GroupCalculationFlag> grpFlags) {
        if (itemIds.size() == 1 && itemIds.iterator().next().isNull()) {
            return DispRef.wrap(helper.getCalculation().get());
        } else {
            try {
                List<IBasketItem> selItems = selectItems(helper.basket, itemIds, options);
                if (selItems.size() == 1 && selItems.getFirst() instanceof IArticleItem && !forceUseOfGroupCalc(grpFlags, (IArticleItem) selItems.getFirst())) {
                    IArticleItem artItem = (IArticleItem) selItems.getFirst();

                    return DispRef.wrap(artItem.getCalculation(helper.ppName));
                } else {
                    return newGroupCalculation(helper.basket, selItems, grpFlags);
                }
            } catch (RuntimeException | InconsistentStateException | NameNotFoundException | InvalidUnicodeIdentifierException ex) {
                throw new IllegalStateException("Failed to get Calculation!", ex);
            }
        }
    }

    /**
     * Compares two lines by value. A null line or a missing value counts as zero. Example: line1
     * null and line2 worth 5 compare as zero against 5, giving a negative result.
     */
    public int compareValues(ICalculationLine line1, ICalculationLine line2) {

        BigDecimal value1 = getComparableLineValue(line1);
        BigDecimal value2 = getComparableLineValue(line2);

        return value1.compareTo(value2);
    }

    /**
     * Builds conversion entries from the project currency to the currencies of the item's PD
     * purchase and sales prices. Each price falls back to the other's currency when it has none,
     * so one known currency serves both. Same currencies give a single combined entry; different
     * ones give up to one purchase entry and one sales entry.
     */
    public List<CurrencyRate> getCurrencyRates(IBasketViewItem item) {

        if (!helper.getCalculation().isPresent()) {
            return Collections.emptyList();
        }

        IArticleViewItem artItem = null;
        if (item instanceof IArticleViewItem) {
            artItem = ((IArticleViewItem) item);
        }

        if (artItem == null) {
            return Collections.emptyList();
        }

        // The price getters run through FunctionUtils.catchException, and the null-tolerant
        // getCurrencyFor below handles a missing price.
        Money purchasePrice = FunctionUtils.catchException(artItem::getPDPurchasePrice);
        Money salesPrice = FunctionUtils.catchException(artItem::getPDSalesPrice);

        Currency purchaseCurrency = getCurrencyFor(purchasePrice, salesPrice);
        Currency salesCurrency = getCurrencyFor(salesPrice, purchasePrice);

        if (purchaseCurrency == null && salesCurrency == null) {
            return Collections.emptyList();
        }

        // Assumes the basket also implements IBasketConfig; a basket that does not would fail this
        // cast.
        IBasketConfig config = (IBasketConfig) helper.basket;
        Currency projectCurrency = config.getCurrency();

        // A rate is null when the currency matches the project currency or no conversion is known.
        // Example: project and purchase currency both EUR give no purchase rate.
        BigDecimal purchaseRate = getRate(projectCurrency, purchaseCurrency);
        BigDecimal salesRate = getRate(projectCurrency, salesCurrency);

        if (purchaseRate == null && salesRate == null) {
            return Collections.emptyList();
        }

        String pCurrencyCode = purchaseCurrency != null ? purchaseCurrency.getCurrencyCode() : null;
        String sCurrencyCode = salesCurrency != null ? salesCurrency.getCurrencyCode() : null;
        String projectCode = projectCurrency.getCurrencyCode();

        List<CurrencyRate> rates = new ArrayList<>();

        // The left side of every description is one unit of the project currency.
        String rate1 = NumberFormatter.formatCurrency(BigDecimal.ONE, helper.sessionLocale, projectCode, 1);

        // With matching codes, both rates come from the same currency pair, so purchaseRate stands
        // for both in a single entry labelled with the default format.
        if (StringUtils.equals(pCurrencyCode, sCurrencyCode)) {
            String rate2 = NumberFormatter.formatCurrency(purchaseRate, helper.sessionLocale, pCurrencyCode, 1, 6);
            String description = String.format(getRateDescriptionFormat("both"), rate1, rate2);

            rates.add(new CurrencyRate(projectCode, pCurrencyCode, purchaseRate, description));
        } else {
            if (purchaseRate != null && pCurrencyCode != null) {
                String rate2 = NumberFormatter.formatCurrency(purchaseRate, helper.sessionLocale, pCurrencyCode, 1, 6);
                String description = String.format(getRateDescriptionFormat("purchase"), rate1, rate2);

                rates.add(new CurrencyRate(projectCode, pCurrencyCode, purchaseRate, description));
            }

            if (salesRate != null && sCurrencyCode != null) {
                String rate2 = NumberFormatter.formatCurrency(salesRate, helper.sessionLocale, sCurrencyCode, 1, 6);
                String description = String.format(getRateDescriptionFormat("sales"), rate1, rate2);

                rates.add(new CurrencyRate(projectCode, sCurrencyCode, salesRate, description));
            }
        }

        return rates;
    }

    /**
     * One calculation line may become zero or more CalculationLines, which is why callers use
     * flatMap.
     */
    protected Stream<CalculationLine> convert(ICalculationLine line) {
        return CalculationLine.convert(line, helper);
    }

    /**
     * Override point; returning false makes getAdditionalPrices return only the gross sales price.
     */
    protected boolean exportVariantPrice() {
        return true;
    }

    /**
     * Override point passed into setCalculationOptions by each item-level init method.
     */
    protected boolean includeInactiveItemsInGroup() {
        return false;
    }

    /**
     * Each format takes two placeholders, filled with the one-unit project amount and then the
     * converted amount. Unknown types fall to the plain form, which the "both" case relies on.
     */
    protected String getRateDescriptionFormat(String type) {
        switch (type) {
            case "purchase":
                return "%s = %s (purchase)";
            case "sales":
                return "%s = %s (sales)";
            default:
                return "%s = %s";
        }
    }

    /**
     * Gives null instead of throwing when either currency is missing, both are equal, the
     * converter has no rate, or a currency is unknown.
     */
    private BigDecimal getRate(Currency from, Currency to) {
        if (from == null || to == null || from.equals(to)) {
            return null;
        }

        try {
            Decimal64 rate = helper.basket.getCurrencyConverter().getConversionRate(from, to);
            if (rate == null) {
                return null;
            }
            return rate.bigDecimalValue();
        } catch (UnknownCurrencyException ex) {
            return null;
        }
    }

    /**
     * Uses the price's currency when present, else the fallback's currency. It is null only when
     * neither gives one.
     */
    private Currency getCurrencyFor(Money price, Money fallback) {
        if (price == null || price.getCurrency() == null) {
            if (fallback == null) {
                return null;
            }
            return fallback.getCurrency();
        }

        return price.getCurrency();
    }

    /**
     * Walks line, money value and decimal, replacing any missing step with zero so that
     * compareValues never sees null.
     */
    private BigDecimal getComparableLineValue(ICalculationLine line) {
        return Optional.ofNullable(line)
                .map(l -> l.getValue())
                .map(v -> v.getValue())
                .map(v -> v.bigDecimalValue())
                .orElse(BigDecimal.ZERO);
    }

    /**
     * Collects the calculation lines for each pricing procedure line of the requested level,
     * keeping the procedure's line order. An unknown level is not guarded here and would fail
     * inside getLevel or getLines.
     */
    private List<ICalculationLine> getLinesByLevel(ICalculation calculation, int level) throws UnknownItemIdException, InconsistentStateException, NameNotFoundException {
        List<ICalculationLine> lines = new ArrayList<>();

        IPricingProcedure pricingProcedure = calculation.getPricingProcedure();
        IPricingProcedureLevel ppLevel = pricingProcedure.getLevel(level);
        List<? extends IPricingProcedureLine> ppLines = ppLevel.getLines();

        for (IPricingProcedureLine ppLine : ppLines) {
            lines.addAll(calculation.getLines(ppLine));
        }
        return lines;
    }

    /**
     * Resolves basket ids to items. An empty id list means every item in tree order. A repeated id
     * is an error when options are given and is skipped when they are null. An unknown id always
     * throws IllegalStateException. With options, the selection then widens by composite, children
     * and parents before being reordered.
     */
    private List<IBasketItem> selectItems(IBasket basket, Collection<BItemId> itemIds,
                                          ItemSelectionOptions options) throws InconsistentStateException {
        if (itemIds.isEmpty()) {
            return getAllItems(basket);
        }

        var selectedItems = new ArrayList<IBasketItem>();
        var selectedSet = new HashSet<BItemId>();

        for (var itemId : itemIds) {
            // The set is the real selection record; the list only drives the widening loops below.
            if (!selectedSet.add(itemId)) {
                if (options != null) {
                    throw new IllegalStateException("duplicate item id");
                }
                continue;
            }
            try {
                selectedItems.add(basket.getItem(itemId));
            } catch (UnknownItemIdException ex) {
                throw new IllegalStateException("unknown item id", ex);
            }
        }
        if (options != null) {
            int numSelected = selectedItems.size();
            if (options.wholeComposite()) {
                numSelected = selectWholeComposite(selectedItems, selectedSet, numSelected);
            }
            if (options.subItems()) {
                // numSelected grows while looping, so newly added children are visited too and the
                // whole subtree gets selected. Example: selecting C, whose child D has child E,
                // visits C and adds D, then visits D and adds E.
                for (int idx = 0; idx < numSelected; ++idx) {
                    IBasketItem item = selectedItems.get(idx);
                    for (IBasketItem childItem : item.getChildren()) {
                        numSelected += addSelectedItem(selectedItems, selectedSet, childItem);
                    }
                }
            }
            if (options.parentItems()) {
                // Likewise, each added parent is itself visited, so the widening reaches every
                // ancestor, and parents of children added above are included as well.
                for (int idx = 0; idx < numSelected; ++idx) {
                    IBasketItem item = selectedItems.get(idx);
                    IBasketItem parentItem = item.getFather();
                    if (parentItem != null) {
                        numSelected += addSelectedItem(selectedItems, selectedSet, parentItem);
                    }
                }
            }
        }

        // Keep selected items in the correct order.
        selectedItems.clear();
        // Walking the full tree and keeping ids from the set returns items in tree order whatever
        // the request order. Example: a request for B then A, where A comes first in the tree,
        // returns A then B.
        for (IBasketItem item : getAllItems(basket)) {
            if (selectedSet.contains(item.getItemId())) {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    /**
     * First pass adds the main article of each selected article item. Second pass adds the
     * sub-articles of everything selected so far. Because the loop bound grows, mains added in the
     * first pass are checked for their own mains and are included in the second pass.
     */
    @SuppressWarnings("PMD.ConfusingTernary")
    private int selectWholeComposite(ArrayList<IBasketItem> pSelectedItems,
                                     HashSet<BItemId> pSelectedSet, int numSelected) throws InconsistentStateException {
        for (int idx = 0; idx < numSelected; ++idx) {
            IBasketItem item = pSelectedItems.get(idx);
            if (item instanceof IBasketArticleItem) {
                IBasketArticleItem bskArtItem = (IBasketArticleItem) item;
                IBasketArticleItem mainArtItem = bskArtItem.getMainArticleItem();
                if (mainArtItem != null) {
                    numSelected += addSelectedItem(pSelectedItems, pSelectedSet, mainArtItem);
                }
            }
        }
        for (int idx = 0; idx < numSelected; ++idx) {
            IBasketItem item = pSelectedItems.get(idx);
            if (item instanceof IBasketArticleItem) {
                IBasketArticleItem bskArtItem = (IBasketArticleItem) item;
                for (IBasketArticleItem subArtItem : bskArtItem.getSubArticleItems()) {
                    numSelected += addSelectedItem(pSelectedItems, pSelectedSet, subArtItem);
                }
            }
        }
        return numSelected;
    }

    /**
     * Iterative preorder depth-first walk from the top folder item. ArrayDeque push and poll both
     * work on the head, so the deque acts as a stack. Children are pushed last-first so they come
     * out in their original order. Example: top T with children A and B yields T, then A's whole
     * subtree, then B.
     */
    private List<IBasketItem> getAllItems(IBasket basket) throws InconsistentStateException {
        var pending = new ArrayDeque<IBasketItem>();
        try {
            pending.push(basket.getItem(basket.getTopFolderId()));
        } catch (UnknownItemIdException ex) {
            throw new InconsistentStateException(ex, "failed to get top folder item");
        }
        var itemList = new ArrayList<IBasketItem>();
        var itemIdSet = new HashSet<BItemId>();
        IBasketItem item;
        while ((item = pending.poll()) != null) {
            // A repeated id, whether from a true cycle or an item reachable by two paths, stops
            // the walk with an InconsistentStateException instead of looping forever.
            if (!itemIdSet.add(item.getItemId())) {
                throw new InconsistentStateException("cycle in item tree");
            }
            itemList.add(item);
            List<? extends IBasketItem> children = item.getChildren();

            ListIterator<? extends IBasketItem> it = children.listIterator(children.size());
            while (it.hasPrevious()) {
                pending.push(it.previous());
            }
        }
        return itemList;
    }

    /**
     * Returns one when the item was new and zero when already selected, letting callers add the
     * result to their loop bound.
     */
    private int addSelectedItem(ArrayList<IBasketItem> pItems, HashSet<BItemId> pItemIdSet, IBasketItem basketItem) {
        BItemId bItemId = basketItem.getItemId();
        if (!pItemIdSet.add(bItemId)) {
            return 0;
        }
        pItems.add(basketItem);
        return 1;
    }


    /**
     * View counterpart of the basket selectItems. Here a duplicate id is always an error, even
     * with null options, and whole-composite widening depends on the view's merge mode. After
     * widening, it clears wholeComposite, subItems and parentItems on the caller's options object.
     */
    @SuppressWarnings("PMD.ConfusingTernary")
    private List<IBasketViewItem> selectItems(IBasketView view, Collection<VItemId> itemIds, ItemSelectionOptions options) throws InconsistentStateException {
        if (itemIds.isEmpty()) {
            return getAllViewItems(view);
        }

        var selectedItems = new ArrayList<IBasketViewItem>();
        var selectedSet = new HashSet<VItemId>();

        for (VItemId itemId : itemIds) {
            if (!selectedSet.add(itemId)) {
                throw new IllegalStateException("duplicate item id");
            }
            try {
                selectedItems.add(view.getItem(itemId));
            } catch (UnknownItemIdException ex) {
                throw new IllegalStateException("unknown item id", ex);
            }
        }
        if (options != null) {
            int numSelected = selectedItems.size();
            if (options.wholeComposite()) {
                numSelected = selectWholeComposite(view, selectedItems, selectedSet, numSelected);
            }
            if (options.subItems()) {
                for (int idx = 0; idx < numSelected; ++idx) {
                    IBasketViewItem item = selectedItems.get(idx);
                    for (IBasketViewItem childItem : item.getChildren()) {
                        numSelected += addSelectedItem(selectedItems, selectedSet, childItem);
                    }
                }
            }
            if (options.parentItems()) {
                for (int idx = 0; idx < numSelected; ++idx) {
                    IBasketViewItem item = selectedItems.get(idx);
                    var parentItem = item.getFather();
                    if (parentItem != null) {
                        numSelected += addSelectedItem(selectedItems, selectedSet, parentItem);
                    }
                }
            }
            // These three fields stay null on the options after this call, which matters if the
            // same options object is used again.
            options.wholeComposite = null;
            options.subItems = null;
            options.parentItems = null;
        }

        // Keep selected items in the correct order.
        selectedItems.clear();
        for (IBasketViewItem item : getAllViewItems(view)) {
            if (selectedSet.contains(item.getItemId())) {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    /**
     * Maps basket main-article and sub-article links back to view items. It does nothing when the
     * merge mode does not support whole-composite selection. The where marker is set before each
     * lookup so that a missing view item reports which pass failed.
     */
    @SuppressWarnings("PMD.ConfusingTernary")
    private static int selectWholeComposite(IBasketView view,
                                            ArrayList<IBasketViewItem> selectedItems,
                                            HashSet<VItemId> selectedSet, int numSelected) throws InconsistentStateException {
        if (!view.getMergeMode().wholeCompositeSelectSupported()) {
            return numSelected;
        }
        int where = 0;
        try {
            for (int idx = 0; idx < numSelected; ++idx) {
                IBasketViewItem item = selectedItems.get(idx);
                if (item instanceof IArticleViewItem) {
                    IBasketItem bskItem = item.getBasketItem();
                    if (bskItem instanceof IBasketArticleItem) {
                        IBasketArticleItem bskArtItem = (IBasketArticleItem) bskItem;
                        IBasketArticleItem mainArtItem = bskArtItem.getMainArticleItem();
                        if (mainArtItem != null) {
                            where = 1;
                            item = view.getViewItem(mainArtItem.getItemId());
                            numSelected += addSelectedItem(selectedItems, selectedSet, item);
                        }
                    }
                }
            }
            // This pass also covers main articles added by the first loop, because numSelected has
            // already grown.
            for (int idx = 0; idx < numSelected; ++idx) {
                IBasketViewItem item = selectedItems.get(idx);
                if (item instanceof IArticleViewItem) {
                    IBasketItem bskItem = item.getBasketItem();
                    if (bskItem instanceof IBasketArticleItem) {
                        IBasketArticleItem bskArtItem = (IBasketArticleItem) bskItem;
                        for (IBasketArticleItem subArtItem : bskArtItem.getSubArticleItems()) {
                            where = 2;
                            item = view.getViewItem(subArtItem.getItemId());
                            numSelected += addSelectedItem(selectedItems, selectedSet, item);
                        }
                    }
                }
            }
            return numSelected;
        } catch (UnknownItemIdException ex) {
            String what;
            switch (where) {
                case 1: {
                    what = "view item for main-article item";
                    break;
                }
                case 2: {
                    what = "view item for sub-article item";
                    break;
                }
                default: {
                    throw new AssertionError(where);
                }
            }
            // The original UnknownItemIdException is kept as the cause, with a message naming the
            // pass in which the lookup failed.
            throw new InconsistentStateException(ex, "%s not found", what);
        }
    }

    /**
     * View counterpart of the basket addSelectedItem, returning one for a new id and zero for a
     * repeat.
     */
    private static int addSelectedItem(ArrayList<IBasketViewItem> pItems,
                                       HashSet<VItemId> pItemIdSet, IBasketViewItem item) {
        VItemId itemId = item.getItemId();
        if (!pItemIdSet.add(itemId)) {
            return 0;
        }
        pItems.add(item);
        return 1;
    }

    /**
     * Walks the view tree the same way getAllItems walks the basket, pushing children through
     * Util.gNewReverseIterable. It reports a repeated view item id as a cycle.
     */
    private static List<IBasketViewItem> getAllViewItems(IBasketView view) throws InconsistentStateException {
        var pending = new ArrayDeque<IBasketViewItem>();
        try {
            pending.push(view.getItem(view.getTopFolderId()));
        } catch (UnknownItemIdException ex) {
            throw new InconsistentStateException(ex, "failed to get top folder view item");
        }
        var itemList = new ArrayList<IBasketViewItem>();
        var itemIdSet = new HashSet<VItemId>();
        IBasketViewItem item;
        while ((item = pending.poll()) != null) {
            if (!itemIdSet.add(item.getItemId())) {
                throw new InconsistentStateException("cycle in view item tree");
            }
            itemList.add(item);
            for (var child : Util.gNewReverseIterable(item.getChildren())) {
                pending.push(child);
            }
        }
        return itemList;
    }
    
    /**
     * && binds tighter than ||, so AMOUNT_PER_UNIT or GroupSubArticles always force a group
     * calculation, while GroupPseudoArticleParts forces one only for a pseudo-article. Example:
     * flags holding only GroupPseudoArticleParts with a normal article give false, so the item
     * keeps its own calculation.
     */
    private static boolean forceUseOfGroupCalc(Flags<GroupCalculationFlag> grpFlags, IArticleItem artItem) {
        return grpFlags.test(GroupCalculationFlag.AMOUNT_PER_UNIT)
                || grpFlags.test(GroupCalculationFlag.GroupSubArticles)
                || grpFlags.test(GroupCalculationFlag.GroupPseudoArticleParts) && artItem.isPseudoArticle();
    }

    /**
     * Same rule for a view item. Here isPseudoArticle may throw InconsistentStateException, which
     * the caller wraps.
     */
    private static boolean forceUseOfGroupCalc(Flags<GroupCalculationFlag> grpFlags, IArticleViewItem artItem) throws InconsistentStateException {
        return grpFlags.test(GroupCalculationFlag.AMOUNT_PER_UNIT)
                || grpFlags.test(GroupCalculationFlag.GroupSubArticles)
                || grpFlags.test(GroupCalculationFlag.GroupPseudoArticleParts) && artItem.isPseudoArticle();
    }

    /**
     * Builds the group calculation over the items' ids in the given order, using ppName and the
     * flags. Every failure, checked or not, becomes IllegalArgumentException.
     */
    private DispRef<? extends ICalculation> newGroupCalculation(IBasket basket, Collection<IBasketItem> children, Flags<GroupCalculationFlag> flags) throws IllegalArgumentException {
        try {
            List<BItemId> itemIds = Immutable.map(children, IBasketItem::getItemId);
            return basket.newGroupCalculation(itemIds, this.helper.ppName, flags);
        } catch (RuntimeException | InconsistentStateException | FeatureNotEnabledException | UnknownItemIdException | InvalidUnicodeIdentifierException | NameNotFoundException ex) {
            throw new IllegalArgumentException("Failed to get group calculation!", ex);
        }
    }

    /**
     * View counterpart, passing view item ids to the view's own group calculation and wrapping
     * failures the same way.
     */
    private DispRef<? extends ICalculation> newGroupCalculation(IBasketView view, Collection<IBasketViewItem> children, Flags<GroupCalculationFlag> flags) throws IllegalArgumentException {
        try {
            List<VItemId> itemIds = Immutable.map(children, IBasketViewItem::getItemId);
            return view.newGroupCalculation(itemIds, this.helper.ppName, flags);
        } catch (RuntimeException | InconsistentStateException | FeatureNotEnabledException | UnknownItemIdException | InvalidUnicodeIdentifierException | NameNotFoundException ex) {
            throw new IllegalArgumentException("Failed to get group calculation!", ex);
        }
    }
}
