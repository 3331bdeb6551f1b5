/*
 * Holds one set of price figures for an export item, each a BigDecimal found under a fixed tag,
 * plus the document currency and a locale used for formatting. The figures are read once, in the
 * constructor, from one of three sources: the extra elements of an IPriceInfo, an item
 * ICalculation searched by line tag, or a deprecated map of calculation lines keyed by tag. A
 * further constructor takes the figures directly. The private constructor resolves every tag
 * through getValue, which picks the source, uses getMoney to divide by quantity when perUnitPrice
 * is set, and turns failures into null. The purchase and sales PD prices stand in for each other
 * when one is missing or zero, and format renders any figure as a currency string.
 */
package egr.eai.ws.plugins.commons.exports.model;

import egr.eai.basket.IArticleViewItem;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.pricing.ICalculation;
import egr.eai.basket.pricing.ICalculationLine;
import egr.eai.basket.pricing.IDocumentCalculation;
import egr.eai.basket.pricing.IPriceInfo;
import egr.eai.basket.pricing.PriceInfoElement;
import egr.eai.basket.pricing.PriceInfoSelector;
import egr.eai.types.Money;
import egr.eai.ws.plugins.commons.exports.ExportPlugin;
import egr.eai.ws.plugins.commons.exports.utils.NumberFormatter;
import egr.epr.ieee754.Decimal64;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Prices {

  /**
   * Each tag is used in two ways: as a calculation line tag, and, with a ":A" or ":V" suffix, as a
   * price info selector.
   */
  private static final String PD_PURCHASE_PRICE = "PD_PURCHASE_PRICE";

  private static final String GROSS_PURCHASE_PRICE = "GROSS_PURCHASE_PRICE";

  private static final String PURCHASE_VALUE = "PURCHASE_VALUE";

  private static final String PD_SALES_PRICE = "PD_SALES_PRICE";

  private static final String GROSS_SALES_PRICE = "GROSS_SALES_PRICE";

  private static final String ITEM_NET_VALUE = "ITEM_NET_VALUE";

  private static final String NET_VALUE = "NET_VALUE";

  private static final String FINAL_VALUE = "FINAL_VALUE";

  private static final String FINAL_VALUE_NO_DISCOUNTS = "FINAL_VALUE_NO_DISCOUNTS";

  private static final String NET_VALUE_ECO = "NET_VALUE_ECO";

  /**
   * Null when no document calculation was given; format then returns an empty string for every
   * value.
   */
  public final String currencyCode;

  private final BigDecimal pdPurchasePrice;

  public final BigDecimal grossPurchasePrice;

  public final BigDecimal purchaseValue;

  private final BigDecimal pdSalesPrice;

  public final BigDecimal grossSalesPrice;

  public final BigDecimal itemNetValue;

  public final BigDecimal netValue;

  public final BigDecimal finalValue;

  public final BigDecimal finalValueNoDiscounts;

  private final BigDecimal netValueEco;

  /**
   * When true, calculation line values are divided by a quantity in getMoney; for price infos it
   * instead selects the ":A" selector rather than ":V".
   */
  private final boolean perUnitPrice;

  private final IDocumentCalculation docCalculation;

  private final ICalculation itemCalculation;

  private final Locale locale;

  private final IBasketViewItem basketViewItem;

  /**
   * getValue reads this only when no item calculation is set, and only the first line of each list
   * is used.
   */
  @Deprecated
  private final Map<String, List<ICalculationLine>> map;

  /**
   * Every figure, the currency and the locale are null, so format always returns "" for an
   * instance built this way.
   */
  public Prices() {
    this.currencyCode = null;
    this.pdPurchasePrice = null;
    this.grossPurchasePrice = null;
    this.purchaseValue = null;
    this.pdSalesPrice = null;
    this.grossSalesPrice = null;
    this.itemNetValue = null;
    this.netValue = null;
    this.finalValue = null;
    this.finalValueNoDiscounts = null;
    this.netValueEco = null;
    this.perUnitPrice = false;
    this.docCalculation = null;
    this.itemCalculation = null;
    this.locale = null;
    this.basketViewItem = null;
    this.map = null;
  }

  @Deprecated
  public Prices(
      Map<String, List<ICalculationLine>> map,
      IDocumentCalculation calculation,
      Locale locale,
      boolean perUnitPrice) {
    // No basket item is passed, so a per-unit division cannot fall back to an article quantity
    // when the line quantity is unusable.
    this(null, map, calculation, null, locale, perUnitPrice);
  }

  @Deprecated
  public Prices(
      IBasketViewItem basketViewItem,
      Map<String, List<ICalculationLine>> map,
      IDocumentCalculation calculation,
      Locale locale,
      boolean perUnitPrice) {
    this(basketViewItem, map, calculation, null, locale, perUnitPrice);
  }

  public Prices(
      IDocumentCalculation docCalculation,
      ICalculation itemCalculation,
      Locale locale,
      boolean perUnitPrice) {
    // Without a map, every figure comes from itemCalculation.getLineByTag, or is null when no item
    // calculation is given.
    this(null, null, docCalculation, itemCalculation, locale, perUnitPrice);
  }

  public Prices(
      IBasketViewItem basketViewItem,
      IDocumentCalculation docCalculation,
      ICalculation itemCalculation,
      Locale locale,
      boolean perUnitPrice) {
    this(basketViewItem, null, docCalculation, itemCalculation, locale, perUnitPrice);
  }

  /**
   * Figures come from the price info's extra elements, not from calculation lines; here
   * perUnitPrice only picks the selector suffix and nothing is divided.
   */
  public Prices(
      IPriceInfo priceInfo,
      IDocumentCalculation docCalculation,
      Locale locale,
      boolean perUnitPrice) {

    this.docCalculation = docCalculation;
    this.itemCalculation = null;
    this.locale = locale;
    this.perUnitPrice = perUnitPrice;
    this.basketViewItem = null;
    this.map = null;
    // This must follow the assignment of docCalculation, because _getCurrencyCode reads that
    // field.
    this.currencyCode = _getCurrencyCode();

    // priceInfo is dereferenced without a null check, so a null argument fails here.
    Collection<PriceInfoElement> priceInfos = priceInfo.getExtraPriceInfo();

    BigDecimal tPDPurchasePrice = getBigDecimalValue(priceInfos, PD_PURCHASE_PRICE, perUnitPrice);

    BigDecimal tPDSalesPrice = getBigDecimalValue(priceInfos, PD_SALES_PRICE, perUnitPrice);

    // A zero or missing PD purchase price takes the sales price, and then a zero or missing sales
    // price takes the purchase price. For example, purchase 0 and sales 12.50 both end as 12.50,
    // and purchase 3 with sales null both end as 3; two nulls stay null.
    if ((tPDPurchasePrice == null || BigDecimal.ZERO.compareTo(tPDPurchasePrice) == 0)
        && tPDSalesPrice != null) {
      tPDPurchasePrice = tPDSalesPrice;
    }
    if ((tPDSalesPrice == null || BigDecimal.ZERO.compareTo(tPDSalesPrice) == 0)
        && tPDPurchasePrice != null) {
      tPDSalesPrice = tPDPurchasePrice;
    }
    this.pdPurchasePrice = tPDPurchasePrice;

    this.grossPurchasePrice = getBigDecimalValue(priceInfos, GROSS_PURCHASE_PRICE, perUnitPrice);

    this.purchaseValue = getBigDecimalValue(priceInfos, PURCHASE_VALUE, perUnitPrice);

    this.pdSalesPrice = tPDSalesPrice;
    this.grossSalesPrice = getBigDecimalValue(priceInfos, GROSS_SALES_PRICE, perUnitPrice);

    this.itemNetValue = getBigDecimalValue(priceInfos, ITEM_NET_VALUE, perUnitPrice);
    this.netValue = getBigDecimalValue(priceInfos, NET_VALUE, perUnitPrice);
    this.finalValue = getBigDecimalValue(priceInfos, FINAL_VALUE, perUnitPrice);
    this.finalValueNoDiscounts =
        getBigDecimalValue(priceInfos, FINAL_VALUE_NO_DISCOUNTS, perUnitPrice);
    this.netValueEco = getBigDecimalValue(priceInfos, NET_VALUE_ECO, perUnitPrice);
  }

  /**
   * Every field that getValue and getMoney read (itemCalculation, map, basketViewItem,
   * perUnitPrice) is assigned before the first getValue call, so that order must be kept.
   */
  private Prices(
      IBasketViewItem basketViewItem,
      Map<String, List<ICalculationLine>> map,
      IDocumentCalculation docCalculation,
      ICalculation itemCalculation,
      Locale locale,
      boolean perUnitPrice) {

    this.docCalculation = docCalculation;
    this.itemCalculation = itemCalculation;
    this.locale = locale;
    this.perUnitPrice = perUnitPrice;
    this.basketViewItem = basketViewItem;
    this.map = map;

    BigDecimal tPDPurchasePrice = getValue(PD_PURCHASE_PRICE);

    BigDecimal tPDSalesPrice = getValue(PD_SALES_PRICE);

    // This is the same mutual PD fallback as in the price info constructor, applied to values read
    // from calculation lines.
    if ((tPDPurchasePrice == null || BigDecimal.ZERO.compareTo(tPDPurchasePrice) == 0)
        && tPDSalesPrice != null) {
      tPDPurchasePrice = tPDSalesPrice;
    }
    if ((tPDSalesPrice == null || BigDecimal.ZERO.compareTo(tPDSalesPrice) == 0)
        && tPDPurchasePrice != null) {
      tPDSalesPrice = tPDPurchasePrice;
    }

    this.currencyCode = _getCurrencyCode();
    this.pdPurchasePrice = tPDPurchasePrice;
    this.grossPurchasePrice = getValue(GROSS_PURCHASE_PRICE);
    this.purchaseValue = getValue(PURCHASE_VALUE);
    this.pdSalesPrice = tPDSalesPrice;
    this.grossSalesPrice = getValue(GROSS_SALES_PRICE);

    this.itemNetValue = getValue(ITEM_NET_VALUE);
    this.netValue = getValue(NET_VALUE);
    this.finalValue = getValue(FINAL_VALUE);
    this.finalValueNoDiscounts = getValue(FINAL_VALUE_NO_DISCOUNTS);
    this.netValueEco = getValue(NET_VALUE_ECO);
  }

  /**
   * The given figures are stored as they are, without the PD fallback. perUnitPrice is false and
   * there are no calculations, so nothing is looked up later.
   */
  public Prices(
      String currencyCode,
      BigDecimal pdPurchasePrice,
      BigDecimal grossPurchasePrice,
      BigDecimal purchaseValue,
      BigDecimal pdSalesPrice,
      BigDecimal grossSalesPrice,
      BigDecimal itemNetValue,
      BigDecimal netValue,
      BigDecimal finalValue,
      BigDecimal finalValueNoDiscounts,
      BigDecimal netValueEco,
      Locale locale) {

    this.currencyCode = currencyCode;
    this.pdPurchasePrice = pdPurchasePrice;
    this.grossPurchasePrice = grossPurchasePrice;
    this.purchaseValue = purchaseValue;
    this.pdSalesPrice = pdSalesPrice;
    this.grossSalesPrice = grossSalesPrice;
    this.itemNetValue = itemNetValue;
    this.netValue = netValue;
    this.finalValue = finalValue;
    this.finalValueNoDiscounts = finalValueNoDiscounts;
    this.netValueEco = netValueEco;

    this.locale = locale;

    this.docCalculation = null;
    this.itemCalculation = null;
    this.basketViewItem = null;
    this.perUnitPrice = false;
    this.map = null;
  }

  /**
   * Returns "" when the currency or the value is null. Otherwise it passes the value, the stored
   * locale, the currency and mode unchanged to NumberFormatter.
   */
  public String format(BigDecimal value, int mode) {

    if (this.currencyCode == null || value == null) {
      return "";
    }

    return NumberFormatter.formatCurrency(value, this.locale, this.currencyCode, mode);
  }

  public String getCurrencyCode() {
    return this.currencyCode;
  }

  public BigDecimal getFinalValue() {
    return this.finalValue;
  }

  public BigDecimal getFinalValueNoDiscounts() {
    return this.finalValueNoDiscounts;
  }

  public BigDecimal getGrossPurchasePrice() {
    return this.grossPurchasePrice;
  }

  public BigDecimal getGrossSalesPrice() {
    return this.grossSalesPrice;
  }

  public BigDecimal getItemNetValue() {
    return this.itemNetValue;
  }

  public BigDecimal getNetValue() {
    return this.netValue;
  }

  public BigDecimal getNetValueEco() {
    return this.netValueEco;
  }

  public BigDecimal getPurchaseValue() {
    return this.purchaseValue;
  }

  public BigDecimal getPdPurchasePrice() {
    return this.pdPurchasePrice;
  }

  public BigDecimal getPdSalesPrice() {
    return this.pdSalesPrice;
  }

  /**
   * The currency comes from the document calculation alone, so an item calculation without a
   * document calculation yields a null currency code.
   */
  private String _getCurrencyCode() {

    if (this.docCalculation == null) {
      return null;
    } else {
      return this.docCalculation.getDocumentCurrency().getCurrencyCode();
    }
  }

  @Deprecated
  private BigDecimal _getValue(String tag) {

    // Only the first line of the list is used. An empty list throws IndexOutOfBoundsException,
    // which getValue catches and logs, and the tag then yields null.
    List<ICalculationLine> lines = this.map.get(tag);

    if (lines != null) {
      ICalculationLine line = lines.get(0);
      return this.getMoney(line).getValue().bigDecimalValue();
    } else {
      return null;
    }
  }

  /**
   * Returns the value of the first element whose selector equals tag plus ":A" (isAmount true) or
   * ":V". If that first match is invalid or null the result is null, and later matches are not
   * examined.
   */
  private BigDecimal getBigDecimalValue(
      Collection<PriceInfoElement> priceInfos, String tag, boolean isAmount) {
    return priceInfos.stream()
        .filter(infoEl -> getSelector(tag, isAmount).equals(infoEl.getSelector()))
        .findFirst()
        .map(PriceInfoElement::getValue)
        .filter(value -> value.isValid() && !value.isNull())
        .map(value -> value.getValue().bigDecimalValue())
        .orElse(null);
  }

  /**
   * In per-unit mode the calculation's quantity is used. If that quantity is null, NaN or zero,
   * the basket item's quantity is used instead, but only when the item is an IArticleViewItem.
   */
  private Money getMoney(ICalculationLine line) {

    if (this.perUnitPrice) {

      Decimal64 qty = line.getCalculation().getQuantity();
      if (qty == null || qty.isNaN() || qty.isZero()) {

        if (this.basketViewItem instanceof IArticleViewItem) {

          IArticleViewItem artViewItem = (IArticleViewItem) this.basketViewItem;
          try {
            qty = artViewItem.getQuantity();
          } catch (InconsistentStateException ex) {
            // The failure is only logged, and qty keeps its unusable value for the division below.
            ExportPlugin.LOG.warn(ex, "Failed to resolve item quantity!");
          }
        }
      }

      // qty can still be null, NaN or zero here. Any RuntimeException from divide is caught by
      // getValue, which logs it and returns null for the tag.
      return line.getValue().divide(qty);
    }

    return line.getValue();
  }

  /**
   * For example, tag "NET_VALUE" with isAmount true gives the selector "NET_VALUE:A"; with false
   * it gives "NET_VALUE:V".
   */
  private PriceInfoSelector getSelector(String tag, boolean isAmount) {
    if (isAmount) {
      return PriceInfoSelector.fromString(tag + ":A");
    } else {
      return PriceInfoSelector.fromString(tag + ":V");
    }
  }

  /**
   * The map is used only when there is no item calculation, so an item calculation takes priority.
   * With neither source the result is null, and a tag with no line is also null.
   */
  private BigDecimal getValue(String tag) {

    try {
      if (this.itemCalculation == null && this.map != null) {
        return this._getValue(tag);
      } else if (this.itemCalculation == null) {
        return null;
      } else {

        ICalculationLine line = this.itemCalculation.getLineByTag(tag);

        if (line == null) {
          return null;
        } else {
          return this.getMoney(line).getValue().bigDecimalValue();
        }
      }

    } catch (RuntimeException | InconsistentStateException ex) {
      // A failing tag is logged and becomes null, so the constructor still loads the remaining
      // tags.
      ExportPlugin.LOG.warn(ex, "Failed to retrieve value for line tag %s! Ignoring this tag...", tag);
    }

    return null;
  }
}
