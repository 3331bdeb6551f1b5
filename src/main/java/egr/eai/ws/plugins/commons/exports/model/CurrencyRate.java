/*
 * Holds one conversion rate from a source to a target currency, with a description; the
 * constructor stores its four arguments as given, unchecked, and nothing changes them afterwards.
 */
package egr.eai.ws.plugins.commons.exports.model;

import java.math.BigDecimal;

public class CurrencyRate {

    private final String from;
    private final String to;
    private final BigDecimal rate;
    private final String description;

    public CurrencyRate(String from, String to, BigDecimal rate, String description) {
        this.from = from;
        this.to = to;
        this.rate = rate;
        this.description = description;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public String getDescription() {
        return description;
    }
}
