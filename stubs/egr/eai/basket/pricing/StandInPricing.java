// Stand-in for the host server (not the real one): the pricing procedure STDB2B_WBK and its calculations.
package egr.eai.basket.pricing;

import egr.eai.types.Money;
import egr.eai.types.Percentage;
import egr.eai.types.Quantity;
import egr.eai.types.UnitOfMeasure;
import egr.eai.types.Value;
import egr.epr.ieee754.Decimal64;
import egr.generic.Flags;
import egr.generic.LanguageList;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Lines: sales price, item discount, item net value, header discount, net value, one tax line a tax type, final value.
 */
public final class StandInPricing implements IPricingProcedure
{
    public static final String PROCEDURE_NAME = "STDB2B_WBK";

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /** A tax type of the basket's tax scheme with its rate in percent. */
    public record TaxRate(String id, String name, BigDecimal rate) {}

    /**
     * A priced position: quantity (a set part's already multiplied by its set's quantity), unit price, discount in
     * percent (may be null) and the action that removes that discount from the basket.
     */
    public record Entry(BigDecimal quantity, BigDecimal price, BigDecimal discount, TaxRate tax, Runnable resetDiscount) {}

    private final Currency currency;
    private final BigDecimal headerDiscount;
    private final Runnable resetHeaderDiscount;
    private final PPLine salesPrice, discount, itemNet, headerDisc, net, finalValue;
    private final Map<String, PPLine> taxLines = new LinkedHashMap<>();
    private final List<PPLine> lines = new ArrayList<>();

    public StandInPricing(final Currency currency, final List<TaxRate> taxes, final BigDecimal headerDiscount,
                          final Runnable resetHeaderDiscount)
    {
        this.currency = currency;
        this.headerDiscount = headerDiscount == null ? BigDecimal.ZERO : headerDiscount;
        this.resetHeaderDiscount = resetHeaderDiscount;
        salesPrice = add(new PPLine(10, LineType.Condition, List.of("PD_SALES_PRICE", "GROSS_SALES_PRICE"), "SPR0", "BPR00", "Sales price|Verkaufspreis"));
        discount = add(new PPLine(20, LineType.Condition, List.of("DISCOUNT"), "DISC", "DISC00", "Discount|Rabatt"));
        itemNet = add(new PPLine(30, LineType.Subtotal, List.of("ITEM_NET_VALUE"), null, null, "Item net value|Positionsnettowert"));
        headerDisc = add(new PPLine(40, LineType.Condition, List.of("HEADER_DISCOUNT"), "HDIS", "HDIS00", "Header discount|Kopfrabatt"));
        net = add(new PPLine(50, LineType.Subtotal, List.of("NET_VALUE"), null, null, "Net value|Nettowert"));
        for (final TaxRate tax : taxes)
            taxLines.put(tax.id(), add(new PPLine(60, LineType.Condition, List.of("TAX", "VAT"), "TAX", "TAX00_" + tax.id(), tax.name())));
        finalValue = add(new PPLine(70, LineType.Subtotal, List.of("FINAL_VALUE"), null, null, "Final value|Endbetrag"));
    }

    private PPLine add(final PPLine line)
    {
        lines.add(line);
        return line;
    }

    @Override
    public IPricingProcedureLevel getLevel(final int level)
    {
        final List<PPLine> result = lines.stream().filter(line -> line.level == level).toList();
        return () -> result;
    }

    /** The calculation of the whole basket from its active positions. */
    public IDocumentCalculation calculateDocument(final List<Entry> entries)
    {
        final DocCalculation calculation = new DocCalculation();
        calculation.compute(entries, BigDecimal.ONE, false);
        return calculation;
    }

    /**
     * The calculation of some positions. With perUnitAmounts (one article or set of the given quantity) the price and
     * discount lines carry the amount per unit; a group of positions has quantity one and no amounts.
     */
    public ICalculation calculate(final List<Entry> entries, final BigDecimal quantity, final boolean perUnitAmounts)
    {
        final Calculation calculation = new Calculation();
        calculation.compute(entries, quantity, perUnitAmounts);
        return calculation;
    }

    private BigDecimal round(final BigDecimal value)
    {
        return value.setScale(currency.getDefaultFractionDigits(), RoundingMode.HALF_UP);
    }

    private Money money(final BigDecimal value)
    {
        return new Money(Decimal64.valueOf(value), currency);
    }

    private static BigDecimal percentOf(final BigDecimal value, final BigDecimal percent)
    {
        return value.multiply(percent).divide(HUNDRED, MathContext.DECIMAL64);
    }

    private static String text(final String texts, final LanguageList languages)
    {
        // texts is "English|German"
        final String[] parts = texts.split("\\|");
        if (languages != null && parts.length > 1) {
            for (final String language : languages) {
                if (language.startsWith("de"))
                    return parts[1];
                if (language.startsWith("en"))
                    return parts[0];
            }
        }
        return parts[0];
    }

    private final class PPLine implements IPricingProcedureLine, IConditionType
    {
        final int level;
        final LineType type;
        final List<String> tags;
        final String conditionType, accessMethod, descriptions;

        PPLine(final int level, final LineType type, final List<String> tags, final String conditionType,
               final String accessMethod, final String descriptions)
        {
            this.level = level;
            this.type = type;
            this.tags = tags;
            this.conditionType = conditionType;
            this.accessMethod = accessMethod;
            this.descriptions = descriptions;
        }

        @Override
        public LineType getLineType() { return type; }

        @Override
        public List<String> getTags() { return tags; }

        @Override
        public IConditionType getConditionType() { return conditionType == null ? null : this; }

        @Override
        public String getName() { return conditionType; }

        @Override
        public IAccessMethod getAccessMethod()
        {
            return () -> accessMethod;
        }
    }

    private class Calculation implements ICalculation
    {
        final List<Line> result = new ArrayList<>();
        Decimal64 quantity;

        void compute(final List<Entry> entries, final BigDecimal qty, final boolean perUnitAmounts)
        {
            quantity = Decimal64.valueOf(qty);
            BigDecimal gross = BigDecimal.ZERO, disc = BigDecimal.ZERO, hdisc = BigDecimal.ZERO;
            final Map<String, BigDecimal> taxes = new LinkedHashMap<>();
            final List<Runnable> discountResets = new ArrayList<>();
            BigDecimal discountPercent = null;
            for (final Entry entry : entries) {
                final BigDecimal entryGross = round(entry.quantity().multiply(entry.price()));
                BigDecimal entryNet = entryGross;
                if (entry.discount() != null && entry.discount().signum() != 0) {
                    final BigDecimal entryDisc = round(percentOf(entryGross, entry.discount())).negate();
                    disc = disc.add(entryDisc);
                    entryNet = entryNet.add(entryDisc);
                    discountResets.add(entry.resetDiscount());
                    discountPercent = entry.discount();
                }
                final BigDecimal entryHdisc = round(percentOf(entryNet, headerDiscount)).negate();
                hdisc = hdisc.add(entryHdisc);
                entryNet = entryNet.add(entryHdisc);
                gross = gross.add(entryGross);
                if (entry.tax() != null)
                    taxes.merge(entry.tax().id(), round(percentOf(entryNet, entry.tax().rate())), BigDecimal::add);
            }
            final BigDecimal unitQty = qty.signum() == 0 ? null : qty;
            result.add(new Line(this, salesPrice, 1, gross,
                                perUnitAmounts && unitQty != null ? money(gross.divide(unitQty, MathContext.DECIMAL64)) : null, null));
            if (disc.signum() != 0)
                result.add(new Line(this, discount, 1, disc, perUnitAmounts && discountResets.size() == 1 ? new Percentage(Decimal64.valueOf(discountPercent.negate())) : null,
                                    () -> discountResets.forEach(Runnable::run)));
            final BigDecimal itemNetValue = gross.add(disc);
            result.add(new Line(this, itemNet, 1, itemNetValue, null, null));
            if (headerDiscount.signum() != 0)
                result.add(new Line(this, headerDisc, 1, hdisc, new Percentage(Decimal64.valueOf(headerDiscount.negate())), resetHeaderDiscount));
            final BigDecimal netValue = itemNetValue.add(hdisc);
            result.add(new Line(this, net, 1, netValue, null, null));
            BigDecimal total = netValue;
            int counter = 1;
            for (final Map.Entry<String, PPLine> taxLine : taxLines.entrySet()) {
                final BigDecimal tax = taxes.get(taxLine.getKey());
                if (tax == null)
                    continue;
                final BigDecimal rate = entries.stream().filter(entry -> entry.tax() != null && entry.tax().id().equals(taxLine.getKey()))
                                               .findFirst().orElseThrow().tax().rate();
                result.add(new Line(this, taxLine.getValue(), counter++, tax, new Percentage(Decimal64.valueOf(rate)), null));
                total = total.add(tax);
            }
            result.add(new Line(this, finalValue, 1, total, null, null));
        }

        @Override
        public List<? extends ICalculationLine> getLinesByTag(final String tag)
        {
            return result.stream().filter(line -> line.pp.tags.contains(tag)).toList();
        }

        @Override
        public ICalculationLine getLineByTag(final String tag)
        {
            return result.stream().filter(line -> line.pp.tags.contains(tag)).findFirst().orElse(null);
        }

        @Override
        public Iterator<? extends ICalculationLine> getLineIterator() { return List.copyOf(result).iterator(); }

        @Override
        public IPricingProcedure getPricingProcedure() { return StandInPricing.this; }

        @Override
        public Collection<? extends ICalculationLine> getLines(final IPricingProcedureLine ppLine)
        {
            return result.stream().filter(line -> line.pp == ppLine).toList();
        }

        @Override
        public IPriceInfo getPriceInfo(final boolean withExtraInfo, final Optional<Decimal64> qty, final List<PriceInfoSelector> selectors)
        {
            final Decimal64 divisor = qty.filter(given -> !given.isNaN() && !given.isZero()).orElse(quantity);
            final List<PriceInfoElement> elements = new ArrayList<>();
            if (withExtraInfo) {
                for (final PriceInfoSelector selector : selectors) {
                    final ICalculationLine line = getLineByTag(selector.tag);
                    if (line != null)
                        elements.add(new PriceInfoElement(selector, selector.perUnit ? line.getValue().divide(divisor) : line.getValue()));
                }
            }
            return () -> elements;
        }

        @Override
        public Decimal64 getQuantity() { return quantity; }
    }

    private final class DocCalculation extends Calculation implements IDocumentCalculation
    {
        @Override
        public Currency getDocumentCurrency() { return currency; }
    }

    private final class Line implements ISubtotal, IItemCondition
    {
        final Calculation calculation;
        final PPLine pp;
        final int counter;
        final Money value;
        final Value amount;
        final Runnable reset;

        Line(final Calculation calculation, final PPLine pp, final int counter, final BigDecimal value, final Value amount,
             final Runnable reset)
        {
            this.calculation = calculation;
            this.pp = pp;
            this.counter = counter;
            this.value = money(value);
            this.amount = amount;
            this.reset = reset;
        }

        @Override
        public String getDescription(final LanguageList languages) { return text(pp.descriptions, languages); }

        @Override
        public Value getAmount() { return amount; }

        @Override
        public Money getValue() { return value; }

        @Override
        public int getLevel() { return pp.level; }

        @Override
        public int getCounter() { return counter; }

        @Override
        public IPricingProcedureLine getPricingProcedureLine() { return pp; }

        @Override
        public ICalculation getCalculation() { return calculation; }

        @Override
        public Quantity getQuantityRelation()
        {
            return pp == salesPrice ? new Quantity(Decimal64.ONE, UnitOfMeasure.getInstance("pc")) : new Quantity(Decimal64.NaN, null);
        }

        @Override
        public List<? extends ICalculationLineData> getDetailedData() { return List.of(); }

        @Override
        public boolean isRemovable() { return reset != null; }

        @Override
        public boolean isAmountEditable() { return reset != null; }

        @Override
        public boolean hasManualConditionAmount() { return reset != null; }

        @Override
        public boolean isValueEditable() { return false; }

        @Override
        public Flags<InactiveFlag> getInactiveFlags() { return Flags.empty(); }

        @Override
        public void resetManualConditionAmount()
        {
            if (reset != null)
                reset.run();
        }

        @Override
        public boolean isQuantityRelationEditable() { return false; }

        @Override
        public ICalculationRule getCalculationRule()
        {
            return () -> pp == salesPrice;
        }
    }
}
