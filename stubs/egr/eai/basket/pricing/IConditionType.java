// Stand-in for the host server (not the real one): the type of a condition line.
package egr.eai.basket.pricing;

public interface IConditionType
{
    String getName();

    IAccessMethod getAccessMethod();
}
