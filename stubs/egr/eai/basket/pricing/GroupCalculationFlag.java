// Stand-in for the host server (not the real one): options of a group calculation.
package egr.eai.basket.pricing;

public enum GroupCalculationFlag
{
    SumUpComposite, ItemCondAmountPerUnit, HeaderCondAmountPerUnit, ExcludeInactiveItems, IncludeInactiveItems, GroupPseudoArticleParts, GroupSubArticles, AMOUNT_PER_UNIT
}
