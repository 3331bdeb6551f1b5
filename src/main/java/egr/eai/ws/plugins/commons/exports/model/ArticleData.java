/*
 * Abstract base for export data built from one basket view item: the constructor resolves the
 * underlying basket item and keeps the export helper and a new IML converter for subclasses. The
 * as* methods give typed views of either item and return null when the type does not match. The
 * quantity and price-date readers never throw; missing, NaN or failing values become zero or null,
 * and read failures are reported through the helper's error handler.
 */
package egr.eai.ws.plugins.commons.exports.model;

import egr.eai.basket.IArticleItem;
import egr.eai.basket.IArticleViewItem;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketView;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.IFolderViewItem;
import egr.eai.basket.ISetArticleItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.ItemType;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.VItemId;
import egr.eai.iml.IIMLConverter;
import egr.eai.iml.IMLConverterFactory;
import egr.eai.ws.plugins.commons.exports.ExportHelper;
import egr.eai.ws.plugins.commons.exports.utils.NumberFormatter;
import egr.epr.ieee754.Decimal64;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Data Object for further Export-Data.
 */
@SuppressWarnings("deprecation")
public abstract class ArticleData
{
	protected final IBasketItem basketItem;
	protected final ExportHelper helper;
	protected final IBasketViewItem viewItem;
	protected final IIMLConverter imlConverter;

	/**
	 * viewItem must be non-null, since it is dereferenced at once; an InconsistentStateException
	 * from resolving the basket item is passed to the caller.
	 */
	public ArticleData(IBasketViewItem viewItem, ExportHelper helper)
		throws InconsistentStateException
	{
		this.viewItem = viewItem;
		this.basketItem = viewItem.getBasketItem();
		this.helper = helper;
		// Each instance gets its own converter.
		this.imlConverter = IMLConverterFactory.newInstance();
	}

	/**
	 * Returns null instead of throwing when the item is of another type, so callers must check the
	 * result.
	 */
	protected final IArticleItem asArticleItem()
	{
		if (basketItem instanceof IArticleItem)
			return (IArticleItem) basketItem;
		return null;
	}

	protected final IArticleViewItem asArticleViewItem()
	{
		if (viewItem instanceof IArticleViewItem)
			return (IArticleViewItem) viewItem;
		return null;
	}

	protected final IBasketArticleItem asBasketArticleItem()
	{
		if (basketItem instanceof IBasketArticleItem)
			return (IBasketArticleItem) basketItem;
		return null;
	}

	@SuppressWarnings("unused")
	protected final IFolderViewItem asFolderViewItem()
	{
		if (viewItem instanceof IFolderViewItem)
			return (IFolderViewItem) viewItem;
		return null;
	}

	protected final ISetArticleItem asSetArticleItem()
	{
		if (basketItem instanceof ISetArticleItem)
			return (ISetArticleItem) basketItem;
		return null;
	}

	/**
	 * Only the listed types are mapped; plain Folder, Article, Aggregate and PartialPlanning fall
	 * through to Undefined.
	 */
	protected final String getBasketItemType()
	{
		ItemType type = this.basketItem.getItemType();
		switch (type)
		{
			case BasketFolder:
				return "Folder";
			case BasketArticle:
				return "Article";
			case BasketAggregate:
				return "Aggregate";
			case BasketPartialPlanning:
				return "PartialPlanning";
			case UserArticle:
				return "UserArticle";
			case SetArticle:
				return "SetArticle";
			case OCDArticle:
				return "OCDArticle";
			case AddText:
				return "Text";

			default:
				return "Undefined";
		}
	}

	/**
	 * Merges plain and basket variants and reports aggregates, OCD articles and user articles all
	 * as Article; unmapped types give Unknown rather than Undefined.
	 */
	@Deprecated
	protected final String _getArticleType()
	{
		ItemType type = this.basketItem.getItemType();
		switch (type)
		{
			case Folder:
			case BasketFolder:
				return "Folder";

			case Aggregate:
			case BasketAggregate:
			case Article:
			case BasketArticle:
				return "Article";

			case PartialPlanning:
			case BasketPartialPlanning:
				return "PartialPlanning";

			case SetArticle:
				return "SetArticle";

			case OCDArticle:
			case UserArticle:
				return "Article";

			case AddText:
				return "Text";

			default:
				return "Unknown";
		}
	}

	/**
	 * Zero stands for no article view item, a missing or NaN quantity, or a failed read, so
	 * callers cannot tell these cases apart.
	 */
	protected final BigDecimal getItemQuantity()
	{
		IArticleViewItem artViewItem = asArticleViewItem();
		if (artViewItem == null)
		{
			return BigDecimal.ZERO;
		}
		try
		{
			Decimal64 qty = artViewItem.getQuantity();
			if (qty == null || qty.isNaN())
			{
				return BigDecimal.ZERO;
			}
			else
			{
				return qty.bigDecimalValue();
			}
		}
		catch (InconsistentStateException ex)
		{
			this.helper.supErrHandler.err("item-missing-quantity", "item", ex, "Failed to get item quantity!");
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Quantity of the set article this item belongs to, resolved through the helper's current
	 * view. It is zero when the item is in no set, no view is available, the set item is not an
	 * article view item, or its quantity is missing or NaN.
	 */
	protected final BigDecimal getSetQuantity()
	{
		IArticleViewItem artViewItem = asArticleViewItem();
		if (artViewItem == null)
		{
			return BigDecimal.ZERO;
		}
		try
		{
			VItemId setItemId = artViewItem.getSetArticleId();
			if (setItemId == null || setItemId.isNull())
			{
				return BigDecimal.ZERO;
			}

			IBasketView view = this.helper.getView().orElse(null);
			if (view == null)
			{
				return BigDecimal.ZERO;
			}

			IBasketViewItem setItem = view.getItem(setItemId);
			if (setItem == null || !(setItem instanceof IArticleViewItem))
			{
				return BigDecimal.ZERO;
			}

			IArticleViewItem setViewItem = (IArticleViewItem) setItem;
			Decimal64 qty = setViewItem.getQuantity();
			if (qty == null || qty.isNaN())
			{
				return BigDecimal.ZERO;
			}
			else
			{
				return qty.bigDecimalValue();
			}
		}
		catch (UnknownItemIdException | InconsistentStateException e)
		{
			this.helper.supErrHandler.err("item-missing-quantity", "item", e, "Failed to get set-parent quantity!");
			return BigDecimal.ZERO;
		}
	}

	protected final String getItemQuantityAsString()
	{
		BigDecimal qty = getItemQuantity();

		// For example, a quantity of 0 gives null, while one read as 0.00 has scale 2, is not
		// equal to zero and is formatted.
		if (BigDecimal.ZERO.equals(qty)) // NOTE: BigDecimal.equals also checks the scale!
		{
			return null;
		}
		else
		{
			return NumberFormatter.formatNumber(qty, 0, 2, this.helper.sessionLocale);
		}
	}

	/**
	 * Null when the item is not an article view item or the read fails; a failure is reported
	 * before null is returned.
	 */
	protected final LocalDate getPriceDateValue()
	{
		IArticleViewItem artViewItem = asArticleViewItem();
		if (artViewItem == null)
		{
			return null;
		}
		try
		{
			return artViewItem.getPriceDate();
		}
		catch (InconsistentStateException ex)
		{
			this.helper.supErrHandler.err("item-missing-pricedate", "item", ex, "Failed to get article price date!");
			return null;
		}
	}

}
