// Stand-in for the host server (not the real one): a set article: an article made of part articles (its children), each part's quantity being per set.
package egr.eai.basket;

import java.util.Set;

public interface ISetArticleItem extends IArticleItem
{
    Set<BItemId> getAllSetArticlePartIds() throws InconsistentStateException;
}
