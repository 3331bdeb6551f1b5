// Stand-in for the host server (not the real one): a view of a stand-in basket.
package egr.eai.basket;

import egr.eai.basket.pricing.GroupCalculationFlag;
import egr.eai.basket.pricing.ICalculation;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.types.Money;
import egr.epr.ieee754.Decimal64;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.Pair;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Shows the basket's tree; a Closed set-article mode hides the parts of set articles (hidden children of their set). */
final class StandInView implements IBasketView
{
    final StandInBasket basket;
    final ViewId viewId;
    final String name;
    final MergeMode mergeMode;
    final SetArticleMode setArticleMode;

    StandInView(final StandInBasket basket, final ViewId viewId, final String name, final MergeMode mergeMode,
                final SetArticleMode setArticleMode)
    {
        this.basket = basket;
        this.viewId = viewId;
        this.name = name;
        this.mergeMode = mergeMode;
        this.setArticleMode = setArticleMode;
    }

    /** View item ids are derived from the view's and the basket item's id, so they stay the same in a copy of the basket. */
    VItemId idOf(final StandInItem item)
    {
        return VItemId.fromString(UUID.nameUUIDFromBytes((viewId + "/" + item.id).getBytes(StandardCharsets.UTF_8)).toString());
    }

    ViewItem viewItem(final StandInItem item)
    {
        if (item instanceof StandInItem.Folder)
            return new FolderViewItem(item);
        if (item instanceof StandInItem.Article)
            return new ArticleViewItem(item);
        return new ViewItem(item);
    }

    StandInItem itemOf(final VItemId id) throws UnknownItemIdException
    {
        for (final StandInItem item : basket.allItems()) {
            if (idOf(item).equals(id))
                return item;
        }
        throw new UnknownItemIdException("no view item " + id);
    }

    @Override
    public VItemId getTopFolderId() { return idOf(basket.top); }

    @Override
    public IBasketViewItem getItem(final VItemId id) throws UnknownItemIdException { return viewItem(itemOf(id)); }

    @Override
    public IBasketViewItem getViewItem(final BItemId id) throws UnknownItemIdException { return viewItem(basket.item(id)); }

    @Override
    public MergeMode getMergeMode() { return mergeMode; }

    @Override
    public SetArticleMode getSetArticleMode() { return setArticleMode; }

    @Override
    public ViewId getViewId() { return viewId; }

    @Override
    public DispRef<? extends ICalculation> newGroupCalculation(final List<VItemId> ids, final String ppName,
                                                               final Flags<GroupCalculationFlag> flags)
        throws UnknownItemIdException, NameNotFoundException, InvalidUnicodeIdentifierException
    {
        final List<StandInItem> items = new ArrayList<>();
        for (final VItemId id : ids)
            items.add(itemOf(id));
        return DispRef.wrap(basket.groupCalculation(items, ppName, flags));
    }

    class ViewItem implements IBasketViewItem
    {
        final StandInItem item;

        ViewItem(final StandInItem item)
        {
            this.item = item;
        }

        boolean hidden() { return setArticleMode == SetArticleMode.Closed && item.isSetArticlePart(); }

        @Override
        public IBasketItem getBasketItem() { return item; }

        @Override
        public VItemId getItemId() { return idOf(item); }

        @Override
        public IBasketViewItem getFather() { return item.father == null ? null : viewItem(item.father); }

        @Override
        public List<? extends IBasketViewItem> getChildren()
        {
            return item.children.stream().map(StandInView.this::viewItem).filter(child -> !child.hidden()).toList();
        }

        @Override
        public String getPositionNumber() { return item.position(); }

        @Override
        public List<BItemId> getBasketItemIds() { return List.of(item.id); }

        @Override
        public List<? extends IBasketViewItem> getHiddenChildren()
        {
            return item.children.stream().map(StandInView.this::viewItem).filter(ViewItem::hidden).toList();
        }

        @Override
        public boolean shouldBeHidden() { return hidden(); }

        @Override
        public IBasketView getBasketView() { return StandInView.this; }

        @Override
        public ItemType getItemType() { return item.getItemType(); }

        @Override
        public String getField(final ColumnId id, final Flags<GetFieldFlag> flags) throws ArgumentException { return item.getField(id, flags); }

        @Override
        public boolean isSetArticlePart() { return item.isSetArticlePart(); }

        @Override
        public VItemId getSetArticleId() { return item.isSetArticlePart() ? idOf(item.father) : VItemId.NULL; }
    }

    final class FolderViewItem extends ViewItem implements IFolderViewItem
    {
        FolderViewItem(final StandInItem item)
        {
            super(item);
        }

        @Override
        public boolean getShowSubTotal() { return ((StandInItem.Folder) item).showSubTotal(); }
    }

    final class ArticleViewItem extends ViewItem implements IArticleViewItem
    {
        private final StandInItem.Article article;

        ArticleViewItem(final StandInItem item)
        {
            super(item);
            this.article = (StandInItem.Article) item;
        }

        @Override
        public Decimal64 getQuantity() { return article.getQuantity(); }

        @Override
        public LocalDate getPriceDate() { return article.priceDate(); }

        /** An article without a price in the basket file is inconsistent (a set gets its price from its parts). */
        @Override
        public boolean hasInconsistency()
        {
            return !(article instanceof StandInItem.SetArticle) && !article.source.hasNonNull("price");
        }

        @Override
        public IInactivePositionState getInactivePositionState() { return article; }

        @Override
        public boolean isNonOfferArticle() { return article.source.path("nonOffer").asBoolean(false); }

        @Override
        public boolean isNonOrderArticle() { return article.source.path("nonOrder").asBoolean(false); }

        @Override
        public boolean isPseudoArticle() { return article.isPseudoArticle(); }

        @Override
        public Pair<Path, Path> getCatalogImageAndIcon() { return article.getCatalogImageAndIcon(); }

        @Override
        public DispRef<? extends ICalculation> getCalculation(final String ppName)
            throws NameNotFoundException, InvalidUnicodeIdentifierException
        {
            return DispRef.wrap(article.getCalculation(ppName));
        }

        @Override
        public Money getPDPurchasePrice()
        {
            return article.source.hasNonNull("purchasePrice")
                ? new Money(Decimal64.valueOf(article.source.get("purchasePrice").decimalValue()), basket.getCurrency()) : null;
        }

        @Override
        public Money getPDSalesPrice() { return new Money(Decimal64.valueOf(article.price()), basket.getCurrency()); }
    }
}
