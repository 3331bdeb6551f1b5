// Stand-in for the host server (not the real one): reasons why a condition is inactive.
package egr.eai.basket.pricing;

public enum InactiveFlag
{
    Manual, Excluded
}
