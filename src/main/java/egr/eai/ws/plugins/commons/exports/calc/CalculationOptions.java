/*
 * Extends the item selection options with nullable calculation switches, fills in their defaults
 * and turns them into group calculation flags. validate replaces a null options object, sets each
 * null switch declared here to false and keeps the two inactive-item switches from both being
 * true. The setCalculationOptions overloads choose the inactive-item policy from an item's type,
 * and getFlags copies every switch into one flag set.
 */
package egr.eai.ws.plugins.commons.exports.calc;

import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.ItemType;
import egr.eai.basket.pricing.GroupCalculationFlag;
import egr.generic.Flags;

@SuppressWarnings("javadoc")
public class CalculationOptions extends ItemSelectionOptions
{
	public Boolean sumUpComposite;

	public Boolean itemCondAmountPerUnit;
	public Boolean headerCondAmountPerUnit;

	/**
	 * Paired with includeInactiveItems; validate never leaves both of them true, though both may
	 * end up false.
	 */
	public Boolean excludeInactiveItems;
	public Boolean includeInactiveItems;

	public Boolean groupPseudoArticleParts;
	public Boolean groupSubArticles;

	/**
	 * Keeps the value returned by each set call and passes every switch as its raw Boolean, so
	 * validate is the step that makes sure none of them is null.
	 */
	public Flags<GroupCalculationFlag> getFlags()
	{
		Flags<GroupCalculationFlag> flags = Flags.empty();
		flags = flags.set(GroupCalculationFlag.SumUpComposite, sumUpComposite);
		flags = flags.set(GroupCalculationFlag.ItemCondAmountPerUnit, itemCondAmountPerUnit);
		flags = flags.set(GroupCalculationFlag.HeaderCondAmountPerUnit, headerCondAmountPerUnit);
		flags = flags.set(GroupCalculationFlag.ExcludeInactiveItems, excludeInactiveItems);
		flags = flags.set(GroupCalculationFlag.IncludeInactiveItems, includeInactiveItems);
		flags = flags.set(GroupCalculationFlag.GroupPseudoArticleParts, groupPseudoArticleParts);
		flags = flags.set(GroupCalculationFlag.GroupSubArticles, groupSubArticles);
		return flags;
	}

	/**
	 * Mutates and returns the given object, or a new one when it is null. Example: exclude=null,
	 * include=true becomes exclude=false, include=true; exclude=true, include=true becomes
	 * exclude=false, include=true, so including wins a conflict.
	 */
	public static CalculationOptions validate(CalculationOptions options)
	{
		if (options == null)
		{
			options = new CalculationOptions();
		}

		// When neither switch is given, the default is to exclude inactive items.
		if (options.excludeInactiveItems == null && options.includeInactiveItems == null)
		{
			options.excludeInactiveItems = Boolean.TRUE;
			options.includeInactiveItems = Boolean.FALSE;
		}
		else
		{
			if (options.excludeInactiveItems == null)
				options.excludeInactiveItems = Boolean.FALSE;
			if (options.includeInactiveItems == null)
				options.includeInactiveItems = Boolean.FALSE;
			// Both values are non-null here, so unboxing them cannot throw.
			if (options.excludeInactiveItems && options.includeInactiveItems)
			{
				options.includeInactiveItems = Boolean.TRUE;
				options.excludeInactiveItems = Boolean.FALSE;
			}
		}

		if (options.groupPseudoArticleParts == null)
			options.groupPseudoArticleParts = false;
		if (options.groupSubArticles == null)
			options.groupSubArticles = false;

		if (options.sumUpComposite == null)
			options.sumUpComposite = false;

		if (options.itemCondAmountPerUnit == null)
			options.itemCondAmountPerUnit = false;
		if (options.headerCondAmountPerUnit == null)
			options.headerCondAmountPerUnit = false;

		return options;
	}

	/**
	 * Used when no item is known; it always sets both switches, so they end up opposite.
	 */
	public void setCalculationOptions(boolean includeInactiveItemsInGroup)
	{
		if (includeInactiveItemsInGroup)
		{
			excludeInactiveItems = Boolean.FALSE;
			includeInactiveItems = Boolean.TRUE;
		}
		else
		{
			excludeInactiveItems = Boolean.TRUE;
			includeInactiveItems = Boolean.FALSE;
		}
	}

	/**
	 * Only folders and set articles follow the caller's choice; every other type, such as an
	 * article, always includes inactive items.
	 */
	public void setCalculationOptions(ItemType type, boolean includeInactiveItemsInGroup)
	{
		switch (type)
		{
			case Folder:
			case BasketFolder:
				// No break: folders set subItems and then fall through to the set-article branch
				// for the inactive-item choice.
				subItems = true;//NOSONAR

			case SetArticle:
				if (includeInactiveItemsInGroup)
				{
					excludeInactiveItems = Boolean.FALSE;
					includeInactiveItems = Boolean.TRUE;
				}
				else
				{
					excludeInactiveItems = Boolean.TRUE;
					includeInactiveItems = Boolean.FALSE;
				}
				break;

			default:
				excludeInactiveItems = Boolean.FALSE;
				includeInactiveItems = Boolean.TRUE;
				break;
		}
	}

	/**
	 * A null item falls back to the type-free overload; otherwise the item's type decides.
	 */
	public void setCalculationOptions(IBasketItem basketItem, boolean includeInactiveItemsInGroup)
	{
		if (basketItem == null)
		{
			setCalculationOptions(includeInactiveItemsInGroup);
		}
		else
		{
			ItemType type = basketItem.getItemType();
			setCalculationOptions(type, includeInactiveItemsInGroup);
		}
	}

	/**
	 * Same dispatch as the basket-item overload; the declared InconsistentStateException goes to
	 * the caller rather than being handled here.
	 */
	public void setCalculationOptions(IBasketViewItem viewItem, boolean includeInactiveItemsInGroup)
		throws InconsistentStateException
	{
		if (viewItem == null)
		{
			setCalculationOptions(includeInactiveItemsInGroup);
		}
		else
		{
			ItemType type = viewItem.getItemType();
			setCalculationOptions(type, includeInactiveItemsInGroup);
		}
	}

	/**
	 * Also sets wholeComposite, which comes from the parent selection options; all other switches
	 * keep their current values.
	 */
	public void setCompactCalculationOptions()
	{
		wholeComposite = Boolean.TRUE;

		sumUpComposite = Boolean.TRUE;

		groupPseudoArticleParts = Boolean.TRUE;
	}
}
