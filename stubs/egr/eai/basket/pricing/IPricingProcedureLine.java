// Stand-in for the host server (not the real one): a line of a pricing procedure.
package egr.eai.basket.pricing;

import java.util.List;

public interface IPricingProcedureLine
{
    LineType getLineType();

    List<String> getTags();

    /** Null for lines that are no conditions. */
    IConditionType getConditionType();
}
