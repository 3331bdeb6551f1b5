// Stand-in for the host server (not the real one): a line of a calculation.
package egr.eai.basket.pricing;

import egr.eai.types.Quantity;

import java.util.List;

public interface ICalculationLine extends ICalculationLineData
{
    int getLevel();

    int getCounter();

    IPricingProcedureLine getPricingProcedureLine();

    ICalculation getCalculation();

    /** The quantity a price amount relates to; invalid when there is none. */
    Quantity getQuantityRelation();

    List<? extends ICalculationLineData> getDetailedData();
}
