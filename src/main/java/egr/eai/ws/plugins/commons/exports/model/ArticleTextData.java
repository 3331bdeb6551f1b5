/*
 * Exposes the textual properties of one basket item for export: descriptions, additional and
 * special texts, article numbers and codes, manufacturer and series data, and column values. Texts
 * are fetched as PMLText through the helper's article text manager or the basket item, in the
 * helper's product data languages. They are then offered as plain strings, as HTML, or as Text
 * objects. The HTML variants XML-escape non-IML text and convert IML through the inherited
 * imlConverter, falling back to escaped plain text if conversion fails. Errors caught by each
 * getter are reported to the helper's error handler and returned as null or empty results.
 */
package egr.eai.ws.plugins.commons.exports.model;

import egr.eai.basket.ArtSpecType;
import egr.eai.basket.ColumnId;
import egr.eai.basket.DescrType;
import egr.eai.basket.GetArticleFeaturesFlag;
import egr.eai.basket.IAddTextItem;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.IFolderItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.TMProductTextMode;
import egr.eai.basket.TMRow;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.ofml.oi.ArticleFeature;
import egr.eai.types.FormattedText;
import egr.eai.types.PMLText;
import egr.eai.types.TextFormat;
import egr.eai.ws.plugins.commons.exports.CommonSettings;
import egr.eai.ws.plugins.commons.exports.ExportHelper;
import egr.generic.Flags;
import egr.generic.LanguageList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Text properties of article or folder
 */
public class ArticleTextData extends ArticleData {

	public ArticleTextData(IBasketViewItem viewItem, ExportHelper helper) throws InconsistentStateException {
		super(viewItem, helper);
	}

	/**
	 * Returns null when there is no additional text or its IML form is null. Non-IML text becomes
	 * XML-escaped plain text, and a failed IML-to-HTML conversion is logged and also falls back to
	 * escaped plain text.
	 */
	public String getAdditionalTextHtml() {
		PMLText text = getAdditionalPMLText();
		if (text==null)
			return null;
		
		if (!text.isIMLText()) {
			return StringEscapeUtils.escapeXml10(text.toPlainString());
		}
		
		String iml = text.toIMLString();
		if (iml == null)
			return null;
		
		try {
			return imlConverter.convert(new FormattedText(TextFormat.IML, iml), TextFormat.HTML).getText();
		} catch (RuntimeException | ArgumentException | AssertionError ex) {
			helper.supErrHandler.err("item-text-error", "item", ex, "Failed to get additional text!");
			return StringEscapeUtils.escapeXml10(text.toPlainString());
		}
	}
	
	public String getAdditionalText() {
		PMLText pmlText = getAdditionalPMLText();
		return pmlText != null ? pmlText.toPlainString() : null;
	}
	
	/**
	 * User text is preferred over product data text for the additional text id. Failures are
	 * logged and give null, and getAdditionalText and getAdditionalTextHtml then return null as
	 * well.
	 */
	public PMLText getAdditionalPMLText() {
		try {
			return helper.articleTextManager.getText(viewItem, CommonSettings.ADDTEXT_ID, helper.productDataLanguages, TMProductTextMode.PreferUserText);
		}
		catch(InconsistentStateException | ArgumentException e) {
			helper.supErrHandler.err("item-text-error", "item", e, "Failed to get additional text!");
			return null;
		}
	}
	
	/**
	 * Walks the text table rows in order and skips product data texts. It keeps only rows for the
	 * additional text or special model info ids whose plain text is not blank. For example, a
	 * user-entered additional text "Deliver to floor 3" yields one Text, while an empty special
	 * model info row yields none. Any failure discards the rows collected so far and returns an
	 * empty list.
	 */
	public List<Text> getAdditionalTexts() {
		try {
			List<Text> addTexts = new ArrayList<>();
			List<TMRow> rows = helper.articleTextManager.getTableRows(viewItem);
			for (TMRow row : rows) {
				if (row.getTextType().isProductDataText())
					continue;
				
				if (isAdditionalTextRow(row)) {
					PMLText pmlText = helper.articleTextManager.getText(viewItem, row.getTextId(), helper.productDataLanguages, TMProductTextMode.PreferUserText);
					String value = pmlText!=null ? pmlText.toPlainString() : null;
					
					if (StringUtils.isNotBlank(value)) {
						addTexts.add(new Text(row.getTextId(), row.getTextType().name(), row.getDisplayName(helper.productDataLanguages), pmlText));
					}
				}
			}
			return addTexts;
		}
		catch(RuntimeException | InconsistentStateException | ArgumentException ex) {
			helper.supErrHandler.err("item-text-error", "item", ex, "Failed to get additional texts!");
			return Collections.emptyList();
		}
	}
	
	/**
	 * Unlike getAdditionalTexts, every row is considered, including product data texts, and
	 * results are keyed by text id. A later row with the same id replaces an earlier one, and
	 * blank texts are left out. A failure returns an empty map rather than a partial one.
	 */
	public Map<String, Text> getAllTexts() {
		try {
			Map<String, Text> allTexts = new HashMap<>();
			List<TMRow> rows = helper.articleTextManager.getTableRows(viewItem);
			for (TMRow row : rows) {
				PMLText pmlText = helper.articleTextManager.getText(viewItem, row.getTextId(), helper.productDataLanguages, TMProductTextMode.PreferUserText);
				String value = pmlText!=null ? pmlText.toPlainString() : null;
				if (StringUtils.isNotBlank(value)) {
					allTexts.put(row.getTextId(), new Text(row.getTextId(), row.getTextType().name(), row.getDisplayName(helper.productDataLanguages), pmlText));
				}
			}
			return allTexts;
		}
		catch(RuntimeException | InconsistentStateException | ArgumentException ex) {
			helper.supErrHandler.err("item-text-error", "item", ex, "Failed to initialize all texts map!");
			return Collections.emptyMap();
		}
	}
	
	/**
	 * Liefert eine Liste mit den Produktmerkmalen.
	 */
	public List<Feature> getArticleFeatures() {
		// Folders and other non-article items give an empty list.
		IArticleItem artItem = asArticleItem();
		if (artItem == null)
			return Collections.emptyList();

		try {
			Flags<GetArticleFeaturesFlag> flags = Flags.empty();
			List<ArticleFeature> articleFeatures = artItem.getArticleFeatures(helper.productDataLanguages, flags);
			// Each ArticleFeature is wrapped one-to-one in a Feature, keeping the source order.
			return  articleFeatures.stream().map(Feature::new).collect(Collectors.toList());
		} catch (Exception ex) {
			helper.supErrHandler.err("item-text-error", "item", ex, "Failed to initialize article features!");
			return Collections.emptyList();
		}
	}
	
	public String getArticleNumber() {
		IArticleItem artItem = asArticleItem();
		if (artItem == null)
			return null;

		try {
			// The item's own setting picks between the final and the base article specification,
			// so the result matches getFinalArticleNumber or getBaseArticleNumber.
			if (artItem.getUseFinalArtNr()) {
				return artItem.getArticleSpec(ArtSpecType.Final);
			}
			else {
				return artItem.getArticleSpec(ArtSpecType.Base);
			}
		} catch(RuntimeException | DataProcessingException | DatabaseException ex) {
			helper.supErrHandler.err("item-text-error", "item", ex, "Failed to initialize article number!");
			return null;
		}
	}

	public String getBaseArticleNumber() {
		IArticleItem artItem = asArticleItem();
		if (artItem == null)
			return null;

		try {
			return artItem.getArticleSpec(ArtSpecType.Base);
		} catch(RuntimeException | DataProcessingException | DatabaseException ex) {
			helper.supErrHandler.err("item-text-error", "item", ex, "Failed to initialize base article number!");
			return null;
		}
	}
	
	public String getExternalRef() {
		// When no external reference column is configured, null is returned without reading the
		// basket item.
		if (helper.externalRefColumn == null)
			return null;
		
		try {
			ColumnId columnId = new ColumnId(helper.externalRefColumn);
			return basketItem.getField(columnId, CommonSettings.COLUMN_GETFIELD_FLAGS);
		} catch(RuntimeException | ArgumentException ex) {
			helper.supErrHandler.err("item-text-error", "item", ex, "Failed to initialize external reference!");
			return null;
		}
	}

	public String getFinalArticleNumber() {
		IArticleItem artItem = asArticleItem();
		if (artItem == null)
			return null;

		try {
			return artItem.getArticleSpec(ArtSpecType.Final);
		} catch(RuntimeException | DataProcessingException | DatabaseException ex) {
			helper.supErrHandler.err("item-text-error", "item", ex, "Failed to initialize final article number!");
			return null;
		}
	}
	
	/**
	 * Gibt den Inhalt der Spalte für interne Notizen zurück.
	 */
	public String getInternalNotes() {
		// Reads the column named by the helper's internal notes setting. An invalid column id or a
		// runtime failure is logged and gives null.
		try {
			ColumnId id = new ColumnId(helper.internalNotesColumn);
			return basketItem.getField(id, CommonSettings.COLUMN_GETFIELD_FLAGS);
		} catch(RuntimeException | ArgumentException ex) {
			helper.supErrHandler.err("item-text-error", "item", ex, "Failed to initialize internal notes!");
			return null;
		}
	}
	
	public String getManufacturerId() {
		IArticleItem artItem = asArticleItem();
		if (artItem == null)
			return null;

		// The manufacturer and series getters have no error handling and return null for
		// non-article items.
		return artItem.getManufacturerId();
	}

	public String getManufacturerName() {
		IArticleItem artItem = asArticleItem();
		if (artItem == null)
			return null;

		return artItem.getManufacturerName(helper.productDataLanguages);
	}

	public String getOFMLVariantCode() {
		IArticleItem artItem = asArticleItem();
		if (artItem == null)
			return null;

		try {
			return artItem.getArticleSpec(ArtSpecType.OFMLVarCode);
		} catch(RuntimeException | DataProcessingException | DatabaseException ex) {
			helper.supErrHandler.err("item-text-error", "item", ex, "Failed to initialize OFML variant code!");
			return null;
		}
	}

	public String getSeriesId() {
		IArticleItem artItem = asArticleItem();
		if (artItem == null)
			return null;

		return artItem.getSeriesId();
	}

	public String getSeriesName() {
		IArticleItem artItem = asArticleItem();
		if (artItem == null)
			return null;

		return artItem.getSeriesName(helper.productDataLanguages);
	}
	
	/**
	 * Follows the same escape-or-convert rules as getAdditionalTextHtml, applied to the special
	 * model info text.
	 */
	public String getSpecialModelInfoHtml() {
		PMLText text = getSpecialModelInfoPML();
		if (text==null)
			return null;
		
		if (!text.isIMLText()) {
			return StringEscapeUtils.escapeXml10(text.toPlainString());
		}
		
		String iml = text.toIMLString();
		if (iml == null)
			return null;
		
			try {
				return imlConverter.convert(new FormattedText(TextFormat.IML, iml), TextFormat.HTML).getText();
			} catch (RuntimeException | ArgumentException | AssertionError ex) {
				helper.supErrHandler.err("item-text-error", "item", ex, "Failed to initialize special model information!");
				return StringEscapeUtils.escapeXml10(text.toPlainString());
			}
	}
	
	public String getSpecialModelInfo() {
		PMLText pmlText = getSpecialModelInfoPML();
		return pmlText != null ? pmlText.toPlainString() : null;
	}
	
	public PMLText getSpecialModelInfoPML() {
		try {
			return helper.articleTextManager.getText(viewItem, CommonSettings.SPECIALTEXT_ID, helper.productDataLanguages, TMProductTextMode.PreferUserText);
		}
		catch(RuntimeException | InconsistentStateException | ArgumentException ex) {
			helper.supErrHandler.err("item-text-error", "item", ex, "Failed to initialize special model information!");
			return null;
		}
	}
	
	/**
	 * Shares the escape-or-convert logic of the other HTML getters. A conversion failure is logged
	 * as a warning that includes the description type and the plain text.
	 */
	public final String getHtml(DescrType type, boolean preferUserText) {
		PMLText text = getPMLText(type, preferUserText);
		
		if (text == null)
			return null;
		
		if (!text.isIMLText()) {
			return StringEscapeUtils.escapeXml10(text.toPlainString());
		}
		
		String iml = text.toIMLString();
		if (iml == null)
			return null;
		
		try {
			return imlConverter.convert(new FormattedText(TextFormat.IML, iml), TextFormat.HTML).getText();
		} catch (RuntimeException | ArgumentException | AssertionError ex) {
			String plainText = text.toPlainString();
			helper.supErrHandler.warn("item-text-error", "item", ex, "Failed to get %s html text for article. Plain text: %s", type.name(), plainText);
			return StringEscapeUtils.escapeXml10(plainText);
		}
	}

	public final String getText(DescrType type, boolean preferUserText) {
		PMLText text = getPMLText(type, preferUserText);
		return text != null ? text.toPlainString() : null;
	}
	
	/**
	 * The switch takes the first matching item type, so an item matching several cases is handled
	 * by the earliest one. basketItem must not be null, because the pattern switch has no null
	 * case and would throw.
	 */
	public final PMLText getPMLText(DescrType type, boolean preferUserText) {
		LanguageList lang = helper.productDataLanguages;
		PMLText pmlText = null;
		switch (basketItem) {
			case IArticleItem artItem -> {
				// For articles, the preferred source is tried first. If its plain text is blank
				// and the helper does not ignore fallback texts, the other source is used instead.
				// For example, preferUserText true with no user entry returns the product
				// description.
				if (preferUserText) {
					pmlText = artItem.getUserDescription(type, lang);
					String text = pmlText != null ? pmlText.toPlainString() : null;
					if (StringUtils.isBlank(text) && !helper.ignoreFallbackTexts())
						pmlText = artItem.getDescription(type, lang);
				} else {
					pmlText = artItem.getDescription(type, lang);
					String text = pmlText != null ? pmlText.toPlainString() : null;
					if (StringUtils.isBlank(text) && !helper.ignoreFallbackTexts())
						pmlText = artItem.getUserDescription(type, lang);
				}
			}
			case IFolderItem foldItem -> {
				// Short maps to the folder name and Long to its long text. Any other description
				// type leaves the result null.
				switch (type) {
					case Short:
						pmlText = foldItem.getName(lang);
						break;
					case Long:
						pmlText = foldItem.getLongText(lang);
						break;
					default:
						break;
				}
			}
			case IAddTextItem textItem -> {
				switch (type) {
					case Short:
						pmlText = textItem.getLabel(lang);
						break;
					case Long:
						pmlText = textItem.getLongText(lang);
						break;
					default:
						break;
				}
			}
			// Any other item kind only supplies its label, and only for the Short type.
			default -> {
				if (DescrType.Short.equals(type)) {
					pmlText = basketItem.getLabel(lang);
				}
			}
		}
		return pmlText;
	}
	
	public String getVariantCode() {
		IArticleItem artItem = asArticleItem();
		if (artItem == null)
			return null;

		try {
			return artItem.getArticleSpec(ArtSpecType.VarCode);
		} catch(RuntimeException | DataProcessingException | DatabaseException ex) {
			helper.supErrHandler.err("item-text-error", "item", ex, "Failed to initialize variant code!");
			return null;
		}
	}
	
	/**
	 * Matches the two text ids that getAdditionalTexts reports.
	 */
	private boolean isAdditionalTextRow(TMRow row) {
		return CommonSettings.ADDTEXT_ID.equals(row.getTextId()) || // additional text
				CommonSettings.SPECIALTEXT_ID.equals(row.getTextId()); // special model info
	}
	
}
