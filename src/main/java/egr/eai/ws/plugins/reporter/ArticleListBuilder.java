package egr.eai.ws.plugins.reporter;

import egr.eai.basket.BItemId;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketView;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.IFolderViewItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.VItemId;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.types.UnitOfMeasure;
import egr.eai.util.xml.AppDataAccess;
import egr.eai.ws.plugins.commons.exceptions.ViewNotFoundException;
import egr.eai.ws.plugins.commons.exports.CommonSettings;
import egr.eai.ws.plugins.commons.exports.model.PackQuantity;
import egr.eai.ws.plugins.commons.exports.model.PackagingInfo;
import egr.eai.ws.plugins.reporter.concurrent.ReportTask;
import egr.eai.ws.plugins.reporter.fop.SelectionOptions;
import egr.eai.ws.plugins.reporter.model.Article;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

/**
 * Flattens the basket view tree depth-first into article rows and inserts each folder's subtotal
 * row right after the folder's last descendant. Each instance serves a single build.
 */
public class ArticleListBuilder {

    /**
     * These two fields exist only while buildList runs and are nulled afterwards.
     */
    private Stream.Builder<IBasketViewItem> articleListBuilder;
    private HashMap<VItemId, List<Article>> lastItemSubTotalsTable;

    private final boolean matchBasketItemIds;

    private final ReportHelper helper;
    private final Set<UUID> selectedItems;
    private final IBasketView view;
    private final ReportTask task;
    private final BItemId rootProxyId;

    private ArticleListBuilder(ReportHelper helper, ReportTask task) throws ViewNotFoundException {
        this.helper = helper;
        this.task = task;

        this.view = helper
                .getView()
                .orElseThrow(() -> new ViewNotFoundException("View not found!"));

        // A missing selection becomes an empty set, which isSelectedItem treats as everything
        // selected.
        this.selectedItems = Optional.ofNullable(helper.exportRequest.items)
                .map(items -> new HashSet<UUID>(items))
                .orElse(new HashSet<>());

        this.matchBasketItemIds = Boolean.TRUE.equals(helper.exportRequest.matchBasketItemIds);

        this.rootProxyId = getRootProxyId();
    }

    public static ArticleList build(ReportHelper reportHelper) throws InconsistentStateException, ArgumentException, ViewNotFoundException {
        return build(reportHelper, null);
    }

    public static ArticleList build(ReportHelper reportHelper, ReportTask task) throws InconsistentStateException, ViewNotFoundException, ArgumentException {
        ArticleListBuilder builder = new ArticleListBuilder(reportHelper, task);
        return builder.buildList();
    }

    private ArticleList buildList() throws InconsistentStateException, ArgumentException {
        articleListBuilder = Stream.builder();
        lastItemSubTotalsTable = new HashMap<VItemId, List<Article>>();
        // Build Hierarchy of items and the subtotals
        // Root
        IBasketViewItem root = getRootItem();
        // The whole tree must be collected first, because mapToArticles reads the subtotal table
        // that this traversal fills.
        collectItems(root);

        List<Article> articleList = articleListBuilder.build()
                .filter(item -> {
                    // A null father excludes the top folder. The root proxy item itself is
                    // dropped, and only its descendants are kept.
                    return item.getFather() != null &&
                            !isRootProxy(item) &&
                            isSelectedItem(item);
                })
                .flatMap(this::mapToArticles)
                .collect(Collectors.toList());

        SelectionOptions selectionOptions = helper.template.getDescriptor().getSelectionOptions();

        if (selectionOptions != null && !selectionOptions.isDisabled()) {
            // Subtotal and folder rows are not selected articles and don't count.
            long articleCount = articleList.stream()
                    .filter(article -> !article.getIsSubTotal() && !"Folder".equals(article.getItemType()))
                    .count();

            if (articleCount < selectionOptions.getMin()) {
                throw new ArgumentException("The number of articles selected is less than the minimum required selection for this template!");
            }

            // The maximum is ignored when it is 0 or less, or when it is below the minimum.
            if (selectionOptions.getMax() > 0 && selectionOptions.getMax() >= selectionOptions.getMin() && articleCount > selectionOptions.getMax()) {
                throw new ArgumentException("The number of articles selected is greater than the maximum allowed selection for this template!");
            }
        }

        // Needs the final row order, so it runs after filtering and subtotal insertion.
        checkSubTotalPageBreaks(articleList);

        BigDecimal totalWeight = calculatePackInfoTotal(articleList, CommonSettings.DEFAULT_WEIGHT_UNIT,  "weight");
        BigDecimal totalVolume = calculatePackInfoTotal(articleList, CommonSettings.DEFAULT_VOLUME_UNIT,  "volume");

        lastItemSubTotalsTable.clear();
        lastItemSubTotalsTable  = null;
        articleListBuilder      = null;

        return new ArticleList(
            articleList,
            new PackQuantity(totalVolume, CommonSettings.DEFAULT_VOLUME_UNIT.toString()),
            new PackQuantity(totalWeight, CommonSettings.DEFAULT_WEIGHT_UNIT.toString()),
            hasInvalidValues(articleList, "volume"),
            hasInvalidValues(articleList, "weight")
        );
    }

    /**
     * Set parts and inactive positions are skipped. Each value is converted to the given unit
     * before adding, and a missing value counts as zero.
     */
    private BigDecimal calculatePackInfoTotal(List<Article> articleList, UnitOfMeasure unitOfMeasure,  String infoType) {
        return articleList.stream()
            .filter(article ->
                    !article.getIsSetArticlePart() && !article.getIsInactivePosition()
            )
            .map(article -> {
                return article
                    .getPackagingInfo()
                    .map(packInfo -> getQuantityOfType(packInfo, infoType))
                    .map(qty -> qty.toQuantity())
                    .map(qty -> qty.convertTo(unitOfMeasure).getValue().bigDecimalValue())
                    .orElse(BigDecimal.ZERO);
            })
            .reduce(
                BigDecimal.ZERO,
                (a, b) -> a.add(b)
            );
    }

    /**
     * Adds items in pre-order and returns the last selected descendant, or the item itself when it
     * has none, so that a subtotal follows a row that the filter keeps.
     */
    private IBasketViewItem collectItems(IBasketViewItem item) {
        articleListBuilder.add(item);
        List<? extends IBasketViewItem> children = item.getChildren();
        IBasketViewItem lastChild = item;

        for ( IBasketViewItem child : children ) {
            IBasketViewItem lastOfChild = collectItems(child);

            // A folder whose last selected descendant is itself, e.g. an empty folder, gets no
            // subtotal. An inner folder is registered before its enclosing folder, so when both
            // end on the same item the inner subtotal comes first.
            if (child instanceof IFolderViewItem && child.getItemId().compareTo(lastOfChild.getItemId()) != 0) {
                // The item has a subtotal to collect
                collectLastItemFolder(lastOfChild.getItemId(), (IFolderViewItem) child);
            }
            if (isSelectedItem(lastOfChild)) {
                lastChild = lastOfChild;
            }
        }

        return lastChild;
    }

    private void collectLastItemFolder(VItemId lastItemId, IFolderViewItem folder) {
        // skip subtotal if the folder is excluded
        if (!isSelectedItem(folder)) {
            return;
        }
        if (showSubTotal(folder)) {
            // The list is shared by all folders ending on the same item.
            List<Article> subTotals = lastItemSubTotalsTable.getOrDefault(lastItemId, new ArrayList<>());
            lastItemSubTotalsTable.put(lastItemId, subTotals);

            subTotals.add(createArticle(folder, true));
        }
    }

    private Article createArticle(IBasketViewItem item, boolean isSubTotal) {
        try {
            return new Article(item, helper, isSubTotal);
        } catch (InconsistentStateException | FeatureNotEnabledException e) {
           // Wrapped unchecked because this is called inside stream lambdas.
           throw new RuntimeException(e);
        }
    }

    /**
     * Returns null for an unknown type.
     */
    private PackQuantity getQuantityOfType(PackagingInfo packInfo, String packInfoType) {
        PackQuantity quantity = null;

        switch (packInfoType) {
            case "weight":
                quantity = packInfo.getGrossWeight();
                break;
            case "volume":
                quantity = packInfo.getGrossVolume();
                break;
        }
        return quantity;
    }


    private IBasketViewItem getRootItem() throws InconsistentStateException {
        try {
            return view.getItem(view.getTopFolderId());
        } catch (UnknownItemIdException ex) {
            throw new InconsistentStateException(ex, "failed to get top folder view item");
        }
    }

    /**
     * Only "Article" and "SetArticle" rows are checked. Unlike the totals, set parts and inactive
     * positions count here.
     */
    private boolean hasInvalidValues(List<Article> articleList, String infoType) {
        return articleList.stream()
            .filter(article -> article.getItemType().equals("Article") || article.getItemType().equals("SetArticle"))
            .anyMatch(article -> {
                return !(article
                    .getPackagingInfo()
                    .map(packInfo -> getQuantityOfType(packInfo, infoType))
                    .map(qty -> qty.getValue())
                    .isPresent());
            });
    }

    private boolean isSelectedItem(IBasketViewItem item) {
        // Check that the article is part of the root proxy
        if (!includedInRoot(item)) {
            return false;
        }

        // Retrieve the selection options from template's descriptor
        SelectionOptions selectionOptions = helper.template.getDescriptor().getSelectionOptions();

        // If the selection options are disabled OR there are no selections on basket, every item is selected
        return (selectionOptions != null && selectionOptions.isDisabled()) ||
                selectedItems.isEmpty() || (matchBasketItemIds ?
                // if basketItemId is enabled then lookup selection uuids with the ids of the parent basket items
                item.getBasketItemIds().stream()
                        .anyMatch(basketItemId -> {
                            return selectedItems.contains(basketItemId.getId());
                        })
                // else lookup selection uuids with the basket view item id
                : selectedItems.contains(item.getItemId().getId()));

    }

    private boolean showSubTotal(IFolderViewItem folder) {
        try {
            return helper.templateOptions.isShowSubTotals() && folder.getShowSubTotal();
        } catch (RuntimeException | InconsistentStateException ex) {
            // A failing lookup shows the subtotal even if the template option is off.
            return true; // Default: show subtotal
        }
    }

    private Stream<Article> mapToArticles(IBasketViewItem item) {
        // A canceled task yields no rows for the remaining items, so the minimum-selection check
        // may then fail.
        if (task != null && task.canceled()) {
            return Stream.empty();
        }

        Stream.Builder<Article> subListBuilder = Stream.builder();
        // get map a list of articles for the current basket item using the basket item id as the key
        List<Article> subTotals = lastItemSubTotalsTable.getOrDefault(item.getItemId(), Collections.emptyList());
        Article article = createArticle(item, false);

        subListBuilder.add(article);
        subTotals.forEach(subListBuilder);

        return subListBuilder.build();
    }

    /**
     * Marks the row before each subtotal, and carries a page break forward through a run of
     * consecutive subtotals, since each updated row becomes the previous one.
     */
    private void checkSubTotalPageBreaks(List<Article> articleList) {
        // Do nothing if the list is null or empty
        if (articleList == null || articleList.isEmpty()) {
            return;
        }

        Article previousArticle = null;

        for (Article article : articleList) {
            if (previousArticle != null && article.getIsSubTotal()) {
                // If the current article is a subtotal then set the previous article flag NextPosIsSubTotal to true
                previousArticle.setNextPosIsSubTotal(true);
            }

            // There is a pageBreak after the previous article and the current article is a subtotal
            // add a pageBreak after the current article as well
            if (previousArticle != null && previousArticle.getPageBreakAfter() && article.getIsSubTotal()) {
                article.setPageBreakAfter(true);
            }

            previousArticle = article;
        }
    }

    /**
     * Only ancestors are checked, so the proxy itself is not included. When no proxy is
     * configured, everything is included.
     */
    private boolean includedInRoot(IBasketViewItem item) {
        if (rootProxyId == null) {
            return true;
        }

        final IBasketItem bItem;

        try {
            bItem = item.getBasketItem();
        } catch (InconsistentStateException ex) {
            return false; // failed to get item element
        }

        if (bItem == null) {
            return false; // failed to get basket item
        }

        IBasketItem father = bItem.getFather();

        while (father != null) {
             if (rootProxyId.equals(father.getItemId())) {
                return true;
             }

            father = father.getFather();
        }

        return false;
    }

    private boolean isRootProxy(IBasketViewItem item) {
        if (rootProxyId == null) {
            return false;
        }

        final IBasketItem bItem;

        try {
            bItem = item.getBasketItem();
        } catch (InconsistentStateException ex) {
            return false; // failed to get item element
        }

        if (bItem == null) {
            return false; // failed to get basket item
        }

        return rootProxyId.equals(bItem.getItemId());
    }

    /**
     * A blank or unparsable value yields null, which turns proxy filtering off.
     */
    private BItemId getRootProxyId() {
        try {
            Element projEl = helper.projectData.getAppData("reporter", true);
            AppDataAccess ada = new AppDataAccess();
            String proxyIdString = ada.get(projEl, "rootProxyId");
            if (StringUtils.isBlank(proxyIdString)) {
                return null;
            } else {
                return BItemId.fromString(proxyIdString);
            }
        } catch (IllegalArgumentException | ParseException ex) {
            // failed to read the root proxy id
        }
        return null;
    }
}
