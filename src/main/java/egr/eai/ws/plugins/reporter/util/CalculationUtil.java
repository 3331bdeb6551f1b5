/*
 * Adapts the shared export calculation helper to reports: whether variant prices are shown and
 * inactive group items included comes from the report's template options, and rate description
 * formats are translated with the template's resource bundle for the report locale.
 */
package egr.eai.ws.plugins.reporter.util;

import egr.eai.ws.plugins.reporter.ReportHelper;

public class CalculationUtil extends egr.eai.ws.plugins.commons.exports.calc.CalculationUtil {

    private final ReportHelper helper;

    public CalculationUtil(ReportHelper helper) {
        super(helper);
        this.helper = helper;
    }

    @Override
    protected boolean exportVariantPrice() {
        return helper.templateOptions.isShowVariantPrices();
    }

    @Override
    protected boolean includeInactiveItemsInGroup() {
        return helper.templateOptions.isIncludeInactiveItemsInGroup();
    }

    @Override
    protected String getRateDescriptionFormat(String type) {
        return helper.template.getResourceBundle(helper.locale).t(super.getRateDescriptionFormat(type));
    }

}
