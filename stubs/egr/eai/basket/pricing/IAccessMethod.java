// Stand-in for the host server (not the real one): how a condition type finds its condition records.
package egr.eai.basket.pricing;

public interface IAccessMethod
{
    String getName();
}
