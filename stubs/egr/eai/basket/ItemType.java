// Stand-in for the host server (not the real one): the kinds of basket items.
package egr.eai.basket;

public enum ItemType
{
    Folder, BasketFolder, Aggregate, BasketAggregate, Article, BasketArticle, PartialPlanning, BasketPartialPlanning,
    SetArticle, OCDArticle, UserArticle, AddText;

    public boolean isPartialPlanning() { return this == PartialPlanning || this == BasketPartialPlanning; }
}
