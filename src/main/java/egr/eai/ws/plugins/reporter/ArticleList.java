/*
 * Carries the result of ArticleListBuilder: the article rows, total gross volume and weight in the
 * default units, and two flags. The builder sets each flag when an Article or SetArticle row has
 * no value of that kind, so the matching total may undercount. The list is stored as passed and
 * not copied, so later changes by its owner show through.
 */
package egr.eai.ws.plugins.reporter;

import egr.eai.ws.plugins.commons.exports.model.PackQuantity;
import egr.eai.ws.plugins.reporter.model.Article;

import java.io.Serializable;
import java.util.List;

public class ArticleList implements Serializable {

    private final List<Article> articles;

    private final PackQuantity totalVolume;
    private final PackQuantity totalWeight;

    private final boolean invalidVolume;
    private final boolean invalidWeight;

    public ArticleList(
        List<Article> articles,
        PackQuantity totalVolume,
        PackQuantity totalWeight,
        boolean invalidVolume,
        boolean invalidWeight
    ) {
        this.articles = articles;
        this.totalVolume = totalVolume;
        this.totalWeight = totalWeight;
        this.invalidVolume = invalidVolume;
        this.invalidWeight = invalidWeight;
    }

    public List<Article> getArticles() {
        return articles;
    }

    public PackQuantity getTotalVolume() {
        return totalVolume;
    }

    public PackQuantity getTotalWeight() {
        return totalWeight;
    }

    public boolean hasInvalidVolume() {
        return invalidVolume;
    }

    public boolean hasInvalidWeight() {
        return invalidWeight;
    }


}
