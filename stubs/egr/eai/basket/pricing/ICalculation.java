// Stand-in for the host server (not the real one): a price calculation: lines of a pricing procedure computed for some basket items.
package egr.eai.basket.pricing;

import egr.eai.basket.InconsistentStateException;
import egr.epr.ieee754.Decimal64;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

public interface ICalculation
{
    List<? extends ICalculationLine> getLinesByTag(String tag) throws InconsistentStateException;

    /** The first line with the tag, or null. */
    ICalculationLine getLineByTag(String tag) throws InconsistentStateException;

    Iterator<? extends ICalculationLine> getLineIterator() throws InconsistentStateException;

    IPricingProcedure getPricingProcedure();

    Collection<? extends ICalculationLine> getLines(IPricingProcedureLine ppLine);

    /** Values of the lines the selectors name ("TAG:V" the value, "TAG:A" the value per unit of quantity). */
    IPriceInfo getPriceInfo(boolean withExtraInfo, Optional<Decimal64> quantity, List<PriceInfoSelector> selectors);

    Decimal64 getQuantity();
}
