// Stand-in for the host server (not the real one): how a view shows set articles: broken up into their parts or as one position.
package egr.eai.basket;

public enum SetArticleMode
{
    BreakUp, Closed
}
