/*
 * Turns one pricing calculation line plus one of its data entries into a serializable snapshot of
 * final fields for export, resolving display values when it is built. The constructor branches on
 * the line type: break and text lines leave every pricing field null or false, while subtotal and
 * condition lines fill in amount, currency codes, formatted percentage, quantity relation, value
 * and unit value. Conditions also capture inactive flags, condition type, access method and tax
 * abbreviation. convert yields one instance per detailed data entry, getters expose
 * Decimal64-backed values as BigDecimal, and isValidValue combines the inactive, invisible, null
 * and zero checks.
 */
package egr.eai.ws.plugins.commons.exports.calc;

import egr.eai.basket.IBasketConfig;
import egr.eai.basket.pricing.IAccessMethod;
import egr.eai.basket.pricing.ICalculationLine;
import egr.eai.basket.pricing.ICalculationLineData;
import egr.eai.basket.pricing.ICondition;
import egr.eai.basket.pricing.IConditionType;
import egr.eai.basket.pricing.IItemCondition;
import egr.eai.basket.pricing.IPricingProcedureLine;
import egr.eai.basket.pricing.ISubtotal;
import egr.eai.basket.pricing.InactiveFlag;
import egr.eai.basket.pricing.LineType;
import egr.eai.basket.tax.ITaxScheme;
import egr.eai.basket.tax.ITaxType;
import egr.eai.basket.tax.UnknownTaxTypeException;
import egr.eai.types.Money;
import egr.eai.types.Percentage;
import egr.eai.types.Quantity;
import egr.eai.types.Value;
import egr.eai.ws.plugins.commons.exports.CommonSettings;
import egr.eai.ws.plugins.commons.exports.ExportHelper;
import egr.eai.ws.plugins.commons.exports.ExportPlugin;
import egr.epr.ieee754.Decimal64;
import egr.generic.Flags;
import egr.generic.Immutable;
import egr.generic.LanguageList;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class CalculationLine implements Serializable {

    private final String abbreviation; // currently only used for tax lines
    private final String accessMethod;
    private final Value amount;
    private final String amountCurrencyCode;
    private final boolean amountEditable;
    private final Boolean amountEdited;
    private final boolean conditionRemovable;
    private final String conditionType;
    private final int counter;
    private final String description;
    private final ExportHelper helper;
    private final List<InactiveFlag> inactive;
    private final int level;
    private final LineType lineType;
    private final String percentage;
    private final Quantity qtyRelation;
    private final boolean qtyRelationEditable;
    private final Decimal64 quantity;
    private final List<String> tags;
    private final Money unitValue;
    private final Money value;
    private final String valueCurrencyCode;
    private final boolean valueEditable;
    private final boolean amountInfinite;
    private final LanguageList language;

    /**
     * Uses the helper's product data languages for the description and the tax abbreviation.
     */
    public CalculationLine(ICalculationLine line, ICalculationLineData data, ExportHelper helper) {
    this(line, data, helper, helper.productDataLanguages);
  }

    public CalculationLine(ICalculationLine line, ICalculationLineData data, ExportHelper helper, LanguageList lang) {
    this.helper = helper;
    this.language = lang;
        this.level = line.getLevel();
        this.counter = line.getCounter();
        this.description = data.getDescription(language);
    IPricingProcedureLine ppLine = line.getPricingProcedureLine();
        this.lineType = ppLine.getLineType();
        this.tags = ppLine.getTags();
        // Every final field must be assigned on each branch, which is why the break and text case
        // sets each pricing field to null or false explicitly.
        switch (lineType) {
            case CalculationBreak:
            case Text:
                this.inactive = Immutable.emptyList();
                this.conditionType = null;
                this.accessMethod = null;
                this.abbreviation = null;
        this.amount = null;
        this.amountInfinite = false;
        this.amountCurrencyCode = null;
        this.percentage = null;
                this.qtyRelation = null;
                this.value = null;
                this.valueCurrencyCode = null;
                this.unitValue = null;
                this.quantity = null;
                this.conditionRemovable = false;
                this.amountEditable = false;
                this.amountEdited = null;
                this.qtyRelationEditable = false;
                this.valueEditable = false;
                break;
            case Subtotal:
            case Condition: {
                // Subtotal and Condition share the amount and value code below; only the
                // editability flags and the condition metadata differ, so the line is cast to
                // ISubtotal or ICondition according to its type.
                if (lineType == LineType.Subtotal) {
                    ISubtotal subt = (ISubtotal) line;
                    this.inactive = Immutable.emptyList();
                    this.conditionType = null;
                    this.accessMethod = null;
                    this.abbreviation = null;
                    this.conditionRemovable = false;
                    this.amountEditable = subt.isAmountEditable();
                    this.amountEdited = null;
                    this.qtyRelationEditable = false;
                    this.valueEditable = subt.isValueEditable();
                } else { // cond
                    ICondition cond = (ICondition) line;
                    // Only conditions can be inactive; subtotals and text lines get an empty list,
                    // so isInactive is false for them.
                    this.inactive = getInactiveList(cond);
                IConditionType condType = line.getPricingProcedureLine().getConditionType();
                    this.conditionType = condType.getName();
                IAccessMethod method = condType.getAccessMethod();
                    this.accessMethod = method != null ? method.getName() : null;
                    // The abbreviation depends on accessMethod, so accessMethod must be assigned
                    // first.
                    this.abbreviation = getTaxAbbreviation(this.accessMethod);
                    this.conditionRemovable = cond.isRemovable();
                    this.amountEditable = cond.isAmountEditable();
                    // Holds TRUE or null, never FALSE, so an unedited amount reads as absent
                    // rather than false.
                    this.amountEdited = cond.hasManualConditionAmount() ? Boolean.TRUE : null;
                    if (!(cond instanceof IItemCondition)) {
                        this.qtyRelationEditable = false;
                    } else {
                        this.qtyRelationEditable = ((IItemCondition) cond).isQuantityRelationEditable();
                    }
                    this.valueEditable = cond.isValueEditable();
                }
                this.quantity = line.getCalculation().getQuantity();
        this.amount = data.getAmount();
        if (amount instanceof Money) {
          Money moneyAmount = (Money) amount;
          this.amountCurrencyCode = moneyAmount.getCurrency().getCurrencyCode();
        } else {
          this.amountCurrencyCode = null;
        }
        // Both the percentage text and the infinity flag come from the same amount; for a Money
        // amount both stay unset, null and false.
        this.percentage = getPercentageAmount(amount);
        this.amountInfinite = getIsAmountInfinite(amount);
        if (!lineHasQuantityRelation(line)) {
                    this.qtyRelation = null;
                } else {
                    this.qtyRelation = line.getQuantityRelation();
        }
                this.value = data.getValue();
                // Needs value and quantity to be set first; for example, a value of 120 with a
                // quantity of 4 gives a unit value of 120 divided by 4 through Money.divide.
                this.unitValue = getUnitValue(value, this.quantity);
        this.valueCurrencyCode = (value != null) ? value.getCurrency().getCurrencyCode() : null;
                break;
            }
            default:
                // Any line type added to LineType later ends up here and fails fast rather than
                // leaving fields unassigned.
                throw new AssertionError(ppLine.getLineType());
        }
    }

    /**
   * Converts a given calc line to one or more {@link CalculationLine} instances.<br>
   * If the line has no detailed data a single instance is returned, otherwise
   * a distinct instance is returned for each detailed data entry.
   *
   * @param line the calc data line
   * @param helper the export helper containing general data and helper methods
     * @return stream containing one or more node instances
     */
  public static Stream<CalculationLine> convert(ICalculationLine line,
                                                ExportHelper helper)
  {
    Stream.Builder<CalculationLine> calcLineBuilder = Stream.builder();
    List<? extends ICalculationLineData> dataList = line.getDetailedData();
    if (dataList.isEmpty()) {
      // With no detailed data the line itself serves as the data source, so exactly one instance
      // is produced.
      calcLineBuilder.add(new CalculationLine(line, line, helper));
        } else {
      dataList.stream()
              .map(data -> new CalculationLine(line, data, helper))
              .forEach(calcLineBuilder);
        }
    return calcLineBuilder.build();
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public String getAccessMethod() {
        return accessMethod;
    }

  /**
   * Returns null when there is no amount or the amount has no numeric value, whether the amount is
   * Money or a Percentage.
   */
  public BigDecimal getAmount() {
    return (amount != null && amount.getValue() != null)
            ? amount.getValue().bigDecimalValue()
            : null;
  }

  public String getAmountCurrencyCode() {
    return amountCurrencyCode;
  }

    public Boolean getAmountEdited() {
        return amountEdited;
    }

    public String getConditionType() {
        return conditionType;
    }

    public int getCounter() {
        return counter;
    }

    public String getDescription() {
        return description;
    }

    public int getLevel() {
        return level;
    }

    public LineType getLineType() {
        return lineType;
    }

  public String getPercentage() {
    return percentage;
  }

    public BigDecimal getQuantity() {
        if (quantity == null) {
      return null;
    }
        return quantity.bigDecimalValue();
    }

    public BigDecimal getQuantityRelation() {
        return (qtyRelation != null && qtyRelation.getValue() != null)
                ? qtyRelation.getValue().bigDecimalValue()
                : null;
    }

    public String getRelatedUnit() {
        return (qtyRelation != null && qtyRelation.getUnit() != null)
                ? qtyRelation.getUnit().toString()
                : null;
    }

    public List<String> getTags() {
        return tags;
  }

    /**
     * Returns the same condition type name as getConditionType.
     */
    @Deprecated
  public String getType() {
    return conditionType;
  }

  public BigDecimal getUnitValue() {
    return (unitValue != null && unitValue.getValue() != null)
            ? unitValue.getValue().bigDecimalValue()
            : null;
  }

    public BigDecimal getValue() {
    return (value != null && value.getValue() != null)
            ? value.getValue().bigDecimalValue()
            : null;
  }

    public String getValueCurrencyCode() {
    return valueCurrencyCode;
  }

    public boolean isAmountEditable() {
        return amountEditable;
    }

    public boolean isAmountInfinite() {
        return amountInfinite;
    }

  public boolean isAmountMoney() {
    return amount instanceof Money;
  }

  public boolean isAmountPercentage() {
    return amount instanceof Percentage;
  }

    public boolean isConditionRemovable() {
        return conditionRemovable;
    }

  /**
   * True only when this condition's access method is listed in
   * CommonSettings.ECOTAX_ACCESS_METHODS; lines without an access method compare with null.
   */
  public boolean isEcoTax() {
    return CommonSettings.ECOTAX_ACCESS_METHODS
            .contains(accessMethod);
    }

    public boolean isInactive() {
    return !inactive.isEmpty();
  }

    public boolean isInvisible() {
        return tags.contains("INVISIBLE");
    }

    public boolean isQtyRelationEditable() {
        return qtyRelationEditable;
    }

  public boolean isValidAmount() {
    return amount != null && amount.isValid();
  }

  public boolean isValidUnitValue() {
    return unitValue != null
           && unitValue.isValid();
  }

  /**
   * Checks if the line should be rendered during calculation.<br>
   * In general, lines that are invisible, inactive, without value or with a
   * Zero value are not valid and will return <CODE>false</CODE>
   * <br>
   * Exception: lines tagged as VAT are valid even with a Zero value.
   *
   * @return True, if the line is valid, else False.
   */
  public boolean isValidValue() {
    // Line order matters only for readability; all checks are side-effect free. For example, an
    // active, visible VAT line with value 0 is valid, while the same line without the VAT tag is
    // not.
    return !isInactive()
           && !isInvisible()
           && !isNullValue()
           && (tags.contains("VAT") || !isZero());
  }

  public boolean isValueEditable() {
    return valueEditable;
  }

  /**
   * Unlike isZero, this is false for a present value of 0; isValidValue needs both to tell a
   * missing value from a zero one.
   */
  public boolean isNullValue() {
    return value == null
           || value.getValue() == null
           || value.getValue().bigDecimalValue() == null;
  }

  /**
   * A missing value counts as zero here; compareTo is used so that 0.00 and 0 are treated as equal
   * despite their different scales.
   */
  public boolean isZero() {
    return value == null
           || value.getValue() == null
           || value.getValue().bigDecimalValue() == null
           || BigDecimal.ZERO.compareTo(value.getValue().bigDecimalValue()) == 0;
  }

  /**
   * Compacts the set flags to the front of the array that InactiveFlag.values() returns; that
   * array is a fresh copy, so overwriting it is harmless. If only the second and fourth constants
   * are set, they move to indices 0 and 1, rlen ends at 2, and the wrapper exposes just those two.
   */
  private List<InactiveFlag> getInactiveList(ICondition cond) {
    Flags<InactiveFlag> reason = cond.getInactiveFlags();
    InactiveFlag[] result = InactiveFlag.values();
    int rlen = 0;
    for (InactiveFlag flag : result) {
      if (reason.isSet(flag)) {
        result[rlen++] = flag;
      }
    }
    return Immutable.wrap(result, rlen);
  }

    private boolean getIsAmountInfinite(Value amount) {
        if (amount instanceof Percentage) {
            Percentage percentAmount = (Percentage) amount;
            return percentAmount.isInfinite();
        }
        return false;
    }

  private String getPercentageAmount(Value amount) {
    if (amount instanceof Percentage) {
      Percentage percentAmount = (Percentage) amount;
      // An infinite percentage has no numeric form for the formatter, so it is rendered as a
      // signed infinity symbol: negative infinity gives minus, and anything else gives plus.
      if (percentAmount.isInfinite()) {
        Decimal64 infinitePercentage = percentAmount.getValue();
        if (Decimal64.NEGATIVE_INFINITY.equals(infinitePercentage)) {
          return "-\u221E%"; // -∞%
        }
        return "+\u221E%"; // +∞%
      }

      if (percentAmount.getValue() == null
          || percentAmount.getValue().bigDecimalValue() == null) {
        return null;
      }

      BigDecimal decPercentage = percentAmount.getValue().bigDecimalValue();

      // The percent formatter multiplies by 100, so the stored percentage is divided by 100 first;
      // 19.5 becomes 0.195 and formats as 19.5% in an English locale, with at most three fraction
      // digits and no trailing zeros.
      NumberFormat percentFormatter = NumberFormat.getPercentInstance(helper.sessionLocale);
      percentFormatter.setMinimumFractionDigits(0);
      percentFormatter.setMaximumFractionDigits(3);
      return percentFormatter.format(decPercentage.divide(BigDecimal.valueOf(100.0)));
    }

    return null;
  }

    /**
     * Only access methods starting with TAX00_ or TAX01_ have a tax type; replaceAll strips those
     * markers wherever they occur, so TAX01_X looks up tax type X in the current tax scheme. A
     * failed cast, a missing scheme or an unknown type is logged as a warning and yields null.
     */
    private String getTaxAbbreviation(String accessMethod) {
        try {
      if (StringUtils.isBlank(accessMethod)
          || !(accessMethod.startsWith("TAX00_") || accessMethod.startsWith("TAX01_"))) {
                return null;
            }
      String taxTypeId = accessMethod.replaceAll("(TAX00_|TAX01_)", "");
      IBasketConfig basketConfig = (IBasketConfig) helper.basket;
            ITaxScheme taxScheme = basketConfig.getTaxConfiguration().getCurrentTaxScheme();
            ITaxType taxType = taxScheme.getTaxType(taxTypeId);
            return taxType.getAbbreviation(language);
        } catch (RuntimeException | UnknownTaxTypeException ex) {
            ExportPlugin.LOG.warn(ex, "Failed to resolve tax type and abbreviation!");
            return null;
        }
    }

    /**
     * Yields null instead of dividing when value, its number or the quantity is missing.
     */
    private Money getUnitValue(Money value, Decimal64 quantity) {
    return (value == null
            || value.getValue() == null
            || quantity == null)
            ? null
            : value.divide(quantity);
    }

    /**
     * Decides whether the quantity relation is exported. Item conditions ask their calculation
     * rule, while other conditions and subtotals use whether the relation is valid. Break and text
     * lines never have one.
     */
    private boolean lineHasQuantityRelation(ICalculationLine line) {
    LineType lType = line.getPricingProcedureLine().getLineType();
        switch (lType) {
            case CalculationBreak:
            case Text:
                return false;
            case Subtotal:
                return line.getQuantityRelation().isValid();
            case Condition:
                if (line instanceof IItemCondition) {
                    IItemCondition itemCond = (IItemCondition) line;
                    return itemCond.getCalculationRule().needsQuantityRelation();
                }
                return line.getQuantityRelation().isValid();
            default:
                throw new AssertionError(lType);
        }
    }
}
