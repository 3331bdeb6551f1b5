// Stand-in for the host server (not the real one): a level of a pricing procedure.
package egr.eai.basket.pricing;

import java.util.List;

public interface IPricingProcedureLevel
{
    List<? extends IPricingProcedureLine> getLines();
}
