// Stand-in for the host server (not the real one): a pricing procedure: lines grouped in levels.
package egr.eai.basket.pricing;

public interface IPricingProcedure
{
    IPricingProcedureLevel getLevel(int level);
}
