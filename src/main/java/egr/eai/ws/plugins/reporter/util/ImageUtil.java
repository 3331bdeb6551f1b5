/*
 * Report image helper: article images and extra image columns are switched off when their size in
 * the report's template options is -1, and stay on for any other value.
 */
package egr.eai.ws.plugins.reporter.util;

import egr.eai.basket.IBasketView;
import egr.eai.ws.plugins.commons.exceptions.ViewNotFoundException;
import egr.eai.ws.plugins.commons.exports.utils.AbstractImageUtil;
import egr.eai.ws.plugins.reporter.ReportHelper;

public class ImageUtil extends AbstractImageUtil {

    /**
     * This form may throw ViewNotFoundException; the other takes the view directly.
     */
    public ImageUtil(ReportHelper helper) throws ViewNotFoundException {
        super(helper);
    }

    public ImageUtil(ReportHelper helper, IBasketView view) {
        super(helper, view);
    }

    @Override
    public boolean articleImageDisabled() {
        return ((ReportHelper) helper).templateOptions.getArticleImageSize() == -1;
    }

    @Override
    public boolean imageColumnsDisabled() {
        return ((ReportHelper) helper).templateOptions.getExtraImageSize() == -1;

    }

}
