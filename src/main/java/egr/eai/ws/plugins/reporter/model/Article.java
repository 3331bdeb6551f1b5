/*
 * Adapts a basket view item for report templates by extending the shared export article. Most
 * field getters return null when the matching template option is off, but only for top-level
 * items; children built in createHiddenChildren carry a parent and get the base value. The
 * constructor takes the template options from the helper, looks up the page-break flags in the
 * helper's page-break list, and copies template-defined app data from the basket item into a map,
 * which it keeps for the article's lifetime.
 */
package egr.eai.ws.plugins.reporter.model;

import egr.eai.basket.IArticleItem;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.util.xml.AppDataAccess;
import egr.eai.ws.plugins.commons.exports.model.BaseExportArticle;
import egr.eai.ws.plugins.commons.exports.model.Text;
import egr.eai.ws.plugins.reporter.PageBreak;
import egr.eai.ws.plugins.reporter.ReportHelper;
import egr.eai.ws.plugins.reporter.fop.AppDataPath;
import egr.eai.ws.plugins.reporter.fop.AppDataType;
import egr.eai.ws.plugins.reporter.fop.TemplateAppData;
import egr.eai.ws.plugins.reporter.fop.TemplateData;
import egr.eai.ws.plugins.reporter.http.TemplateOptions;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public class Article extends BaseExportArticle {

  /**
   * Maps each path id to the non-blank value read from the basket item's app data. It is empty
   * when there is no helper, no template or no template data.
   */
  private final Map<String, String> appData;
  private final TemplateOptions options;
  /**
   * Not final because setPageBreakAfter can override the value computed at construction. The
   * before flag is fixed once computed.
   */
  private boolean pageBreakAfter;
  private final boolean pageBreakBefore;

  public Article(
      IBasketViewItem viewItem,
      ReportHelper helper,
      boolean isSubTotal)
    throws InconsistentStateException, FeatureNotEnabledException {
    // A null parent marks a top-level item, so the option-based suppression in the getters
    // applies.
    this(null, viewItem, helper, isSubTotal);
  }

  public Article(
      IBasketViewItem parentViewItem,
      IBasketViewItem viewItem,
      ReportHelper helper,
      boolean isSubTotal)
    throws InconsistentStateException, FeatureNotEnabledException {
    super(parentViewItem, viewItem, helper, isSubTotal);
    // The helper is later cast to ReportHelper in getHelper, so a helper of any other type would
    // fail there.
    options = helper.templateOptions;
    pageBreakAfter = hasPageBreak("after");
    pageBreakBefore = hasPageBreak("before");
    appData = getTemplateAppData();
  }

  @Override
  public List<Text> getAdditionalTexts() {
    Map<String, Text> allTexts = getTexts();
    List<Text> addTexts = new ArrayList<>();
    // Additional text comes first, then the text stored under key "71", each only if its option is
    // on. If neither is present the list is empty, never null.
    if (options.isShowAdditionalText() && allTexts.containsKey("@add")) {
      addTexts.add(allTexts.get("@add"));
    }
    if (options.isShowSpecialModelInfo() && allTexts.containsKey("71")) {
      addTexts.add(allTexts.get("71"));
    }
    return addTexts;
  }

  public Map<String, String> getAppData() {
    return appData;
  }

  @Override
  public String getArticleNo() {
    // The same gate guards all three article-number getters. See exportArticleNumber for the
    // cases.
    if (!exportArticleNumber()) {
      return null;
    }
    return super.getArticleNo();
  }

  @Override
  public String getBaseArticleNumber() {
    if (!exportArticleNumber()) {
      return null;
    }
    return super.getBaseArticleNumber();
  }

  @Override
  public String getFinalArticleNumber() {
    if (!exportArticleNumber()) {
      return null;
    }
    return super.getFinalArticleNumber();
  }

  @Override
  public String getLabel() {
    // The parent check comes first, so child items always return the label whatever the short-text
    // option says.
    if (parentViewItem == null && !options.isShowShortText()) {
      return null;
    }
    return super.getLabel();
  }

  @Override
  public String getLongText() {
    if (parentViewItem == null && !options.isShowLongText()) {
      return null;
    }
    return super.getLongText();
  }

  @Override
  public String getManufacturer() {
    if (parentViewItem == null && !options.isShowManufacturer()) {
      return null;
    }
    return super.getManufacturer();
  }

  @Override
  public String getManufacturerName() {
    if (parentViewItem == null && !options.isShowManufacturer()) {
      return null;
    }
    return super.getManufacturerName();
  }

  public boolean getPageBreakAfter() {
    return pageBreakAfter;
  }

  public void setPageBreakAfter(boolean pageBreakAfter) {
    this.pageBreakAfter = pageBreakAfter;
  }

  public boolean getPageBreakBefore() {
    return pageBreakBefore;
  }

  @Override
  public String getPosition() {
    // Unlike the other getters, this ignores the parent, so children also switch to the external
    // reference when the option is on.
    if (options.isShowExternalPosition()) {
      return externalRef;
    } else {
      return super.getPosition();
    }
  }

  @Override
  public String getSeries() {
    if (parentViewItem == null && !options.isShowSeries()) {
      return null;
    }
    return super.getSeries();
  }

  @Override
  public String getSeriesName() {
    if (parentViewItem == null && !options.isShowSeries()) {
      return null;
    }
    return super.getSeriesName();
  }

  @Override
  public String getTitle() {
    // The title is the label, so the short-text option and the parent rule govern it too.
    return getLabel();
  }

  @Override
  public String getUserLabel() {
    if (parentViewItem == null && !options.isShowShortText()) {
      return null;
    }
    return super.getUserLabel();
  }

  @Override
  public String getUserLongText() {
    if (parentViewItem == null && !options.isShowLongText()) {
      return null;
    }
    return super.getUserLongText();
  }

  @Override
  public String getUserVariantText() {
    if (parentViewItem == null && !options.isShowVariantText()) {
      return null;
    }
    return super.getUserVariantText();
  }

  @Override
  public String getVariantText() {
    if (parentViewItem == null && !options.isShowVariantText()) {
      return null;
    }
    return super.getVariantText();
  }

  @Override
  protected List<BaseExportArticle> createHiddenChildren() {
    // Each hidden child gets this item's view item as its parent, so its getters skip option
    // filtering. Passing false for isSubTotal lets each child look up its own page breaks. The
    // checked exceptions are wrapped because the lambda cannot throw them, and one failing child
    // aborts the whole list.
    return viewItem.getHiddenChildren().stream()
      .map((childItem) -> {
        try {
          return new Article(viewItem, childItem, getHelper(), false);
        } catch (InconsistentStateException | FeatureNotEnabledException e) {
          throw new RuntimeException(e);
        }
      })
      .collect(Collectors.toList());
  }

  private boolean exportArticleNumber() {
    IArticleItem artItem = asArticleItem();
    // A child always exports its number. A top-level item needs the option on, and it must either
    // not be an article item or not be a pseudo article. Example: a top-level pseudo article with
    // the option on gives false, so the getters return null.
    return parentViewItem != null
      || options.isShowArticleNumber() && (artItem == null || !artItem.isPseudoArticle());
  }

  private ReportHelper getHelper() {
    return (ReportHelper) helper;
  }

  private Map<String, String> getTemplateAppData() {
    // A missing template is not an error; the article just has no app data.
    if (helper == null || getHelper().template == null) {
      return Collections.emptyMap();
    }
    TemplateData templateData = getHelper().template.getTemplateData();
    if (templateData == null) {
      return Collections.emptyMap();
    }
    HashMap<String, String> appDataMap = new HashMap<>();
    for (TemplateAppData tempAppData : templateData.getAppDataList()) {
      if (!tempAppData.isValid()) {
        // Invalid definitions are only warned about and skipped, so one bad entry does not stop
        // the others.
        helper.supErrHandler.warn(
            "template-invalid-appdata",
            "template",
            "Invalid template app data definition found!");
        continue;
      }
      // Only item-level definitions apply to an article.
      if (tempAppData.getType() != AppDataType.ITEM) {
        continue;
      }
      Element el = basketItem.getAppData(tempAppData.getKey(), false);
      if (el == null) {
        continue;
      }
      AppDataAccess ada = new AppDataAccess();
      for (AppDataPath path : tempAppData.getPaths()) {
        if (!path.isValid()) {
          helper.supErrHandler.warn(
              "template-invalid-appdata",
              "template",
              "Invalid template app data path found!");
          continue;
        }
        try {
          String value = ada.get(el, path.getPath());
          // Blank values leave no key at all. If two paths share an id, the later one overwrites
          // the earlier one.
          if (StringUtils.isBlank(value)) {
            continue;
          }
          appDataMap.put(path.getId(), value);
        } catch (RuntimeException | ParseException ex) {
          // A read failure is logged, and the loop goes on with the next path.
          helper.supErrHandler.err(
              "template-invalid-appdata",
              "template",
              ex,
              "Failed to get appdata defined in template; key: %s, path: %s",
              tempAppData.getKey(),
              path.getPath());
        }
      }
    }
    return appDataMap;
  }

  private boolean hasPageBreak(String pageBreakLocation) {
    // Subtotal rows never get page breaks.
    if (isSubTotal) {
      return false;
    }
    String itemPageBreak = null;
    // The lookup tries three things in order: position number, then view item id, then basket item
    // id. Within each stage only the first match counts.
    List<PageBreak> pageBreaks = getHelper().getPageBreaks();
    String posNo = viewItem.getPositionNumber().toString();
    Optional<PageBreak> pageBreak =
        pageBreaks.stream().filter((pB) -> posNo.equals(pB.getPosNo())).findFirst();
    if (!pageBreak.isPresent()) {
      String viewItemId = viewItem.getItemId().getId().toString();
      pageBreak =
          pageBreaks.stream().filter((pB) -> viewItemId.equals(pB.getItemId())).findFirst();
    }
    if (!pageBreak.isPresent()) {
      String basketItemId = basketItem.getItemId().getId().toString();
      pageBreak =
          pageBreaks.stream().filter((pB) -> basketItemId.equals(pB.getItemId())).findFirst();
    }
    if (pageBreak.isPresent()) {
      itemPageBreak = pageBreak.get().getValue();
    }
    // The stored value must equal the requested location or be "both". Example: "after" gives
    // after true and before false. With no match the value is null and both flags are false.
    return pageBreakLocation.equals(itemPageBreak) || "both".equals(itemPageBreak);
  }
}
