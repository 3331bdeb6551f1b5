/*
 * Builds PackagingInfo for a basket view item, taking the article's own packaging data for
 * ordinary articles and summing the active parts for set articles. For a set,
 * collectSetPackagingInfo walks every part and feeds three stream builders. Through
 * getPackInfoValue, each part contributes its net weight, tare weight and volume, converted to the
 * default units and multiplied by the part quantity. getSetArticlePackagingInfo then sums each
 * stream and wraps the totals. Failures are reported through helper.supErrHandler under the id
 * item-packinfo-error, and the affected value is left out so the export does not stop.
 */
package egr.eai.ws.plugins.commons.exports.model;

import egr.eai.basket.BItemId;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.ISetArticleItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.product.IArticlePackagingInfo;
import egr.eai.types.Quantity;
import egr.eai.types.UnitOfMeasure;
import egr.eai.ws.plugins.commons.exports.CommonSettings;
import egr.eai.ws.plugins.commons.exports.ExportHelper;
import egr.epr.ieee754.Decimal64;

import java.math.BigDecimal;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class PackagingInfoFactory extends ArticleData {

    public PackagingInfoFactory(IBasketViewItem viewItem, ExportHelper helper) throws InconsistentStateException {
        super(viewItem, helper);
    }

    public PackagingInfo getArticlePackagingInfo() {
        // Set articles are matched by this exact type string; any other type goes through the
        // single-article path.
        if (getBasketItemType().equals("SetArticle")) {
            return getSetArticlePackagingInfo();
        } else {
            IArticleItem artItem = asArticleItem();
            if (artItem == null) {
                return null;
            }
            try {
                IArticlePackagingInfo packInfo = artItem.getArticlePackagingInfo();
                if (packInfo == null) {
                    return null;
                }
                return new PackagingInfo(packInfo, getItemQuantity());
            } catch (OperationNotSupportedException ex) {
                helper.supErrHandler.err("item-packinfo-error", "item",
                        ex, "Failed to get item packaging information!");
                return null;
            }

        }
    }

    public PackagingInfo getSetArticlePackagingInfo() {
        ISetArticleItem setArticle = asSetArticleItem();
        if (setArticle == null) {
            return null;
        }
        BigDecimal weight;

        Stream.Builder<BigDecimal> weightAccumulator = Stream.builder();
        Stream.Builder<BigDecimal> tareWeightAccumulator = Stream.builder();
        Stream.Builder<BigDecimal> volumeAccumulator = Stream.builder();
        // The builders are filled first and only then built, since a Stream.Builder accepts no
        // more values after build.
        collectSetPackagingInfo(setArticle, weightAccumulator, tareWeightAccumulator, volumeAccumulator);
        // The reduction starts from zero, so a set with no usable parts sums to zero here.
        weight = weightAccumulator.build().reduce(BigDecimal.ZERO, (a, b) -> a.add(b));
        BigDecimal tareWeight = tareWeightAccumulator.build().reduce(BigDecimal.ZERO, (a, b) -> a.add(b));
        BigDecimal volume = volumeAccumulator.build().reduce(BigDecimal.ZERO, (a, b) -> a.add(b));

        BigDecimal qty = getItemQuantity();

        Quantity weightQty = null;
        Quantity tareWeightQty = null;
        Quantity volumeQty = null;
        // A zero total becomes a null Quantity, which PackagingInfo stores as a null field.
        // Example: parts with net weight 3 at quantity 2 and 1 at quantity 1 sum to 7, and with a
        // set quantity of 2 the gross weight is 14.
        if (!BigDecimal.ZERO.equals(weight)) {
            weightQty = new Quantity(Decimal64.valueOf(weight), CommonSettings.DEFAULT_WEIGHT_UNIT);
        }
        if (!BigDecimal.ZERO.equals(tareWeight)) {
            tareWeightQty = new Quantity(Decimal64.valueOf(tareWeight), CommonSettings.DEFAULT_WEIGHT_UNIT);
        }
        if (!BigDecimal.ZERO.equals(volume)) {
            volumeQty = new Quantity(Decimal64.valueOf(volume), CommonSettings.DEFAULT_VOLUME_UNIT);
        }

        // Only weight, tare and volume are aggregated, so a set's depth, height and width stay
        // null.
        return new PackagingInfo(weightQty, tareWeightQty, volumeQty, qty);
    }

    protected void collectSetPackagingInfo(ISetArticleItem setArticle,
                                           Consumer<BigDecimal> weightAccumulator,
                                           Consumer<BigDecimal> tareWeightAccumulator,
                                           Consumer<BigDecimal> volumeAccumulator) {
        try {

            Set<BItemId> setPartIds = setArticle.getAllSetArticlePartIds();
            for (BItemId bItemId : setPartIds) {
                try {
                    // Errors for one part are caught inside the loop, so the remaining parts are
                    // still collected.
                    IBasketItem bItem = helper.basket.getItem(bItemId);

                    if (!(bItem instanceof IArticleItem)) {
                        // if the set-part is not an article, we skip it
                        continue;
                    }

                    IArticleItem articleItem = (IArticleItem) bItem;

                    if (articleItem.isInactivePosition("")) {
                        // We skip the set-part if it's set to inactive!
                        continue;
                    }

                    BigDecimal qty = articleItem.getQuantity().bigDecimalValue();

                    IArticlePackagingInfo packInfo = articleItem.getArticlePackagingInfo();
                    if (packInfo == null) {
                        continue;
                    }
                    weightAccumulator.accept(getPackInfoValue(packInfo.getNetWeight(), CommonSettings.DEFAULT_WEIGHT_UNIT, qty));
                    tareWeightAccumulator.accept(getPackInfoValue(packInfo.getTareWeight(), CommonSettings.DEFAULT_WEIGHT_UNIT, qty));
                    volumeAccumulator.accept(getPackInfoValue(packInfo.getVolume(), CommonSettings.DEFAULT_VOLUME_UNIT, qty));
                } catch (UnknownItemIdException | OperationNotSupportedException e) {
                    helper.supErrHandler.err("item-packinfo-error", "item",
                            e, "Failed to collect set-item part packaging information!");
                }
            }
        } catch (InconsistentStateException ex) {
            // An InconsistentStateException anywhere in the walk ends it, and values already
            // accepted stay in the sums.
            helper.supErrHandler.err("item-packinfo-error", "item",
                    ex, "Failed to collect set-item packaging information!");
        }
    }

    /**
     * Returns zero when the Quantity is missing, invalid or null, or when the unit or multiplier
     * is missing, so that part adds nothing to the sum. Otherwise the value is converted to the
     * unit and multiplied; for example, a converted 0.5 times quantity 3 gives 1.5.
     */
    protected BigDecimal getPackInfoValue(Quantity qty, UnitOfMeasure unit, BigDecimal quantity) {
        if (qty == null || qty.isInvalid() || qty.isNull() || unit == null || quantity == null) {
            return BigDecimal.ZERO;
        }
        return qty
                .convertTo(unit)
                .multiply(Decimal64.valueOf(quantity))
                .getValue()
                .bigDecimalValue();

    }

}
