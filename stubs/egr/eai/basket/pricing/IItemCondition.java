// Stand-in for the host server (not the real one): a condition line that is computed per item.
package egr.eai.basket.pricing;

public interface IItemCondition extends ICondition
{
    boolean isQuantityRelationEditable();

    ICalculationRule getCalculationRule();
}
