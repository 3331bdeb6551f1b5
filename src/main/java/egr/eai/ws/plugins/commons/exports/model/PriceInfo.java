/*
 * Pairs two Prices views of the same pricing input, one for the whole item and one per unit. Each
 * constructor that takes a pricing source builds both from the same arguments, using the
 * calculation from helper.getCalculation() and the session locale. The two differ only in the
 * final flag, false for the item and true for the unit.
 */
package egr.eai.ws.plugins.commons.exports.model;

import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.pricing.ICalculation;
import egr.eai.basket.pricing.IPriceInfo;
import egr.eai.ws.plugins.commons.exports.ExportHelper;

/**
 * Holds price information for the item, always at two levels.
 * First level holds the values for the item.
 * Second level holds the value per unit.
**/
public class PriceInfo {

    public final Prices item;
    public final Prices unit;

    public PriceInfo(ICalculation itemCalculation, ExportHelper helper) throws InconsistentStateException {
        item = new Prices(helper.getCalculation().get(), itemCalculation, helper.sessionLocale, false);
        unit = new Prices(helper.getCalculation().get(), itemCalculation, helper.sessionLocale, true);
    }

    public PriceInfo(IBasketViewItem basketViewItem, ICalculation itemCalculation, ExportHelper helper) throws InconsistentStateException {
        item = new Prices(basketViewItem, helper.getCalculation().get(), itemCalculation, helper.sessionLocale, false);
        unit = new Prices(basketViewItem, helper.getCalculation().get(), itemCalculation, helper.sessionLocale, true);
    }

    public PriceInfo(IPriceInfo priceInfo, ExportHelper helper) {
        item = new Prices(priceInfo, helper.getCalculation().get(), helper.sessionLocale, false);
        unit = new Prices(priceInfo, helper.getCalculation().get(), helper.sessionLocale, true);
    }

    /**
     * Takes already built Prices as given, with no check that they belong together.
     */
    public PriceInfo(Prices item, Prices unit) {
        this.item = item;
        this.unit = unit;
    }

    public Prices getItem() {
        return item;
    }

    public Prices getUnit() {
        return unit;
    }

}
