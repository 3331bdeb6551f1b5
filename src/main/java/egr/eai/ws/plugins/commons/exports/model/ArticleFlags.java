/*
 * Derives boolean flags for one basket item in an export, each computed from the view item, its
 * basket item or the export helper inherited from ArticleData. Most flags narrow the item to an
 * article or folder view and return false when that narrowing gives null. Lookup failures such as
 * an inconsistent state or an unknown item id are caught and also yield false, so callers never
 * have to handle them. Set article parts can take on inactive or optional state from their parent
 * set article, which is looked up through the helper's basket or its current view.
 */
package egr.eai.ws.plugins.commons.exports.model;

import egr.eai.basket.IArticleItem;
import egr.eai.basket.IArticleViewItem;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketView;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.IFolderViewItem;
import egr.eai.basket.IInactivePositionState;
import egr.eai.basket.ISetArticleItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.SetArticleMode;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.util.xml.AppDataAccess;
import egr.eai.ws.plugins.commons.exports.ExportHelper;

import java.text.ParseException;

import org.w3c.dom.Element;

/**
 * Properties of article or folder
 */
public class ArticleFlags extends ArticleData {
	
	public ArticleFlags(IBasketViewItem viewItem, ExportHelper helper) throws InconsistentStateException {
		super(viewItem, helper);
	}
	
	/**
	 * True only when the item's "reporter" app data exists and its itemImageSize entry equals
	 * "fullWidth". Missing app data gives false. Parse or runtime failures are reported to the
	 * helper's error handler before false is returned.
	 */
	public boolean getShowFullWidthImage() {
		try {
			Element el = basketItem.getAppData("reporter", false);
			if (el == null)
				return false;
			
			AppDataAccess ada = new AppDataAccess();
			return "fullWidth".equals(ada.get(el, "itemImageSize"));
		} catch (RuntimeException | ParseException ex) {
			helper.supErrHandler.err("item-invalid-appdata", "item", ex, "Failed to parse folder image options from appdata!");
			return false;
		}
	}

	/**
	 * A null folder view or an inconsistent state both yield false.
	 */
	public boolean getShowSubTotal() {
		try {
			IFolderViewItem folderItem = asFolderViewItem();
			return folderItem != null && folderItem.getShowSubTotal();
		}
		catch(InconsistentStateException ex) {
			return false;
		}
	}

	public boolean hasInconsistency() {
		try {
			IArticleViewItem artItem = asArticleViewItem();
			return artItem != null && artItem.hasInconsistency();
		} catch(InconsistentStateException ex) {
			return false;
		}
	}
	
	/**
	 * Inactivity is judged for the helper's ppName. The parent set article is checked first, then
	 * the item's own inactive position state.
	 */
	public boolean isInactivePosition() {
		try {
			IArticleViewItem artItem = asArticleViewItem();
			// In break-up mode a set article part is inactive if its set article is inactive
			if (basketItem.isSetArticlePart() && SetArticleMode.BreakUp.equals(viewItem.getBasketView().getSetArticleMode())) {
				// If the id resolves to something that is not a set article, the parent check is
				// skipped and the item's own state decides.
				IBasketItem bSetItem = helper.basket.getItem(basketItem.getSetArticleId());
				if (bSetItem instanceof ISetArticleItem) {
					ISetArticleItem setItem = (ISetArticleItem) bSetItem;
					if (setItem.getInactivePositionState().isInactivePosition(helper.ppName))
						return true;
				}
			}
			return artItem != null && artItem.getInactivePositionState().isInactivePosition(helper.ppName);
		} catch(InconsistentStateException | UnknownItemIdException e) {
			return false;
		}
	}
	
	/**
	 * No exception handling is used here. The result is false when no basket article item is
	 * available.
	 */
	public boolean isMainArticle() {
		IBasketArticleItem bArtItem = asBasketArticleItem();
		return bArtItem != null && bArtItem.isMainArticleItem();
	}
	
	public boolean isNonOfferArticle() {
		try {
			IArticleViewItem artItem = asArticleViewItem();
			return artItem != null && artItem.isNonOfferArticle();
		} catch(InconsistentStateException ex) {
			return false;
		}
	}
	
	public boolean isNonOrderArticle() {
		try {
			IArticleViewItem artItem = asArticleViewItem();
			return artItem != null && artItem.isNonOrderArticle();
		} catch(InconsistentStateException ex) {
			return false;
		}
	}
	
	/**
	 * Unlike isInactivePosition, the parent check here applies whatever the view's set article
	 * mode is. Either the parent's or the item's own optional state makes the result true.
	 */
	public boolean isOptionalPosition() {
		try {
			IArticleViewItem artItem = asArticleViewItem();
			// A set article part is optional if its set article is optional
			if (basketItem.isSetArticlePart()) {
				IBasketItem bSetItem = helper.basket.getItem(basketItem.getSetArticleId());
				if (bSetItem instanceof ISetArticleItem) {
					ISetArticleItem setItem = (ISetArticleItem) bSetItem;
					if (setItem.getInactivePositionState().isOptionalPosition(helper.ppName))
						return true;
				}
			}
			return artItem != null && artItem.getInactivePositionState().isOptionalPosition(helper.ppName);
		} catch(InconsistentStateException | UnknownItemIdException e) {
			return false;
		}
	}
 
	public boolean isPseudoArticle() {
		try {
			IArticleViewItem artItem = asArticleViewItem();
			return artItem != null && artItem.isPseudoArticle();
		} catch(InconsistentStateException ex) {
			return false;
		}
	}
	
	public boolean isSetArticlePart() {
		try {
			return viewItem.isSetArticlePart();
		} catch(InconsistentStateException ex) {
			return false;
		}
	}
	
	/**
	 * A parent counts as inactive when its state is inactive or optional for ppName. The helper's
	 * current view is used when present, and the basket lookup is used otherwise. A missing
	 * parent, or one that is not an article view item, gives false.
	 */
	public boolean hasInactiveSetArticleParent() {
		try {
			IBasketView view = helper.getView().orElse(null);
			if (view == null)
				return _hasInactiveSetArticleParent();
			
			IBasketViewItem basketSetArticle = view.getItem(viewItem.getSetArticleId());
			if (basketSetArticle == null)
				return false;
			
			IArticleViewItem setArticle = null;
			if (basketSetArticle instanceof IArticleViewItem) {
				setArticle = (IArticleViewItem) basketSetArticle;
			}
			if (setArticle == null)
				return false;
			
			IInactivePositionState inactiveState = setArticle.getInactivePositionState();
			return inactiveState.isInactivePosition(helper.ppName) || inactiveState.isOptionalPosition(helper.ppName);
		} catch (InconsistentStateException | UnknownItemIdException e) {
			return false;
		}
	}
	
	/**
	 * Basket-level counterpart used when no view is available. Unlike its caller, it passes lookup
	 * exceptions on and returns false for a null basket item.
	 */
	public boolean _hasInactiveSetArticleParent() throws InconsistentStateException, UnknownItemIdException {
		if (basketItem == null)
			return false;
		
		IBasketItem basketSetArticle = helper.basket.getItem(basketItem.getSetArticleId());
		if (basketSetArticle == null)
			return false;
		
		IArticleItem setArticle = null;
		if (basketSetArticle instanceof IArticleItem) {
			setArticle = (IArticleItem) basketSetArticle;
		}
		if (setArticle == null)
			return false;
		
		IInactivePositionState inactiveState = setArticle.getInactivePositionState();
		return inactiveState.isInactivePosition(helper.ppName) || inactiveState.isOptionalPosition(helper.ppName);
	}
	
	
}
