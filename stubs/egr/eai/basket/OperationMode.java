// Stand-in for the host server (not the real one): how basket operations treat composite items.
package egr.eai.basket;

public enum OperationMode
{
    MainArticles, SubPositions, CollapsedSetArticleParts
}
