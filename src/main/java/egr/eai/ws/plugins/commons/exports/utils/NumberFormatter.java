/*
 * Turns BigDecimal amounts and pack quantities into locale-aware strings with ICU number
 * formatters. The static methods take the locale and currency as arguments. The instance methods
 * read the session locale from the held ExportHelper and, for money, the document currency of its
 * calculation. When there is no calculation they fall back to plain toString(). A null number
 * yields "" from formatCurrency, formatQuantity and format(number, relatedUnit), but null from
 * formatNumber and format(number, mode).
 */
package egr.eai.ws.plugins.commons.exports.utils;

import com.ibm.icu.number.Notation;
import com.ibm.icu.number.NumberFormatter.GroupingStrategy;
import com.ibm.icu.number.NumberFormatter.UnitWidth;
import com.ibm.icu.number.Precision;
import com.ibm.icu.number.UnlocalizedNumberFormatter;
import com.ibm.icu.util.Currency;

import egr.eai.ws.plugins.commons.exports.ExportHelper;
import egr.eai.ws.plugins.commons.exports.model.PackQuantity;

import java.math.BigDecimal;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class NumberFormatter {

    private final ExportHelper helper;

    public NumberFormatter(ExportHelper helper) {
        this.helper = helper;
    }

    public static String formatCurrency(BigDecimal number, Locale locale, String currencyCode, int mode) {
        // A maxDecimal of -1 leaves the precision unset, so the formatter's default rounding
        // applies.
        return formatCurrency(number, locale, currencyCode, mode, -1 );
    }

    public static String formatCurrency(BigDecimal number, Locale locale, String currencyCode, int mode, int maxDecimal) {

        if (number == null)
            return "";

        Currency currency = Currency.getInstance(currencyCode);

        /* Configure the formatter */
        UnlocalizedNumberFormatter formatter =
        com.ibm.icu.number.NumberFormatter.with().notation(Notation.simple())
            .grouping(GroupingStrategy.ON_ALIGNED);

        // Any negative maxDecimal skips the cap, while 0 rounds to whole units, e.g. 12.6 becomes
        // 13.
        if ( maxDecimal > -1 ) {
            formatter = formatter.precision(
                Precision.maxFraction(maxDecimal)
            );
        }

        switch (mode) {
            case 1:
            /* Show currency code */
                formatter = formatter.unit(currency).unitWidth(UnitWidth.ISO_CODE);
                break;
            case 2:
            /* Show currency symbol */
                formatter = formatter.unit(currency);
                break;
            case 3:
            /* Don't show currency symbol */
                formatter = formatter
                    .unit(currency)
                    .unitWidth(UnitWidth.HIDDEN);
                break;
            // Any other mode attaches no currency unit and prints a plain grouped number.
            default:
                break;
        }

        // The locale is applied only here, so the same unlocalized settings serve every locale.
        // trim() drops only characters up to U+0020, so the regex below is still needed.
        String formattedNum = formatter
                                .locale(locale)
                                .format(number)
                                .toString()
                                .trim();

        /* remove leading and trailing whitespace; including [\u00A0\u2007\u202F] */
        return formattedNum.replaceAll("(^\\h*)|(\\h*$)", "");
    }

    /**
     * No grouping strategy is set, so the ICU default for the locale is used. minDecimal pads
     * trailing zeros, e.g. 1.5 with min 2 and max 4 gives 1.50 in English.
     */
    public static String formatNumber(BigDecimal number, int minDecimal, int maxDecimal, Locale locale) {

        if (number == null)
            return null;

        UnlocalizedNumberFormatter formatter =
            com.ibm.icu.number.NumberFormatter.with().notation(Notation.simple())
                .precision(
                    Precision.minMaxFraction(minDecimal, maxDecimal)
                );


        return formatter
            .locale(locale)
            .format(number)
            .toString();
    }

    /**
     * Returns "" when the quantity or its value is missing, so a unit is never printed alone.
     */
    public static String formatQuantity(PackQuantity quantity, Locale locale) {
        if (quantity == null || quantity.getValue() == null) {
            return "";
        }

        UnlocalizedNumberFormatter formatter =
            com.ibm.icu.number.NumberFormatter
                .with()
                .notation(Notation.simple())
                .precision(
                    Precision.maxFraction(3)
                );

        /* Format the value to at most 3 fractional digits. */
        String formattedValue = formatter
            .locale(locale)
            .format(quantity.getValue())
            .toString();

        // A blank unit is dropped; otherwise value and unit are joined by one space, e.g. 1.23456
        // and "kg" give "1.235 kg" in English.
        if (StringUtils.isNotBlank(quantity.getUnit())) {
            return String.format("%s %s", formattedValue, quantity.getUnit());
        }

        return formattedValue;
    }

    /**
     * Without a calculation the result is BigDecimal.toString(), unlocalized and unrounded, e.g.
     * 1234.5 stays "1234.5".
     */
    public String format(BigDecimal number, int mode) {
        if ( number == null )
            return null;

        return helper.getCalculation()
                    .map(calculation -> {
                        return formatCurrency(number, helper.sessionLocale, calculation.getDocumentCurrency().getCurrencyCode(), mode);
                    })
                    .orElse(number.toString());
    }

    public String format(PackQuantity quantity) {
        return formatQuantity(quantity, helper.sessionLocale);
    }

    public String format(BigDecimal number, String relatedUnit) {
        if ( number == null )
            return "";

        return helper.getCalculation()
                    .map(calculation -> {
                        String currency = calculation.getDocumentCurrency().getCurrencyCode();

                        // When both the code and the related unit are present, the amount is
                        // printed with the currency hidden and "CODE/unit" is appended, e.g. EUR
                        // and kg give "<amount> EUR/kg". Otherwise mode 1 shows the ISO code.
                        if (StringUtils.isNotBlank(currency) && StringUtils.isNotBlank(relatedUnit)) {
                            String formattedNumber = formatCurrency(number, helper.sessionLocale, currency, 3);
                            String suffix = String.join("/", currency, relatedUnit);

                            return String.join(" ", formattedNumber, suffix);
                        }

                        return formatCurrency(number, helper.sessionLocale, currency, 1);
                    })
                    .orElse(number.toString());
    }

    /**
     * Delegates to formatNumber with the session locale, so a null number yields null.
     */
    public String format(BigDecimal number, int minDecimal, int maxDecimal) {
        return formatNumber(number, minDecimal, maxDecimal, helper.sessionLocale);
    }
}
