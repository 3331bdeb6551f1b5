/*
 * Holds the layout options for a report template, built either from a string option map checked
 * against FieldFactory field definitions or from a fixed set of defaults. The map constructor
 * reads each known option by key and derives the two logo flags from logoViewOption. It also sorts
 * every field whose key begins with "customfield_" into one of three maps by declared type. A
 * shown logo's URL goes through validateVectorGraphics, which refuses URLs rejected by
 * UrlSecurityUtils and may swap an SVG for a locally adjusted copy; failures go to the
 * SuppressedErrorHandler when one is given, otherwise to the plugin log.
 */
package egr.eai.ws.plugins.reporter.http;

import egr.asotils.helper.DownloadHelper;
import egr.asotils.helper.DownloadOptions;
import egr.asotils.helper.DownloadStatus;
import egr.asotils.helper.UrlHelper;
import egr.asotils.http.exception.BaseException;
import egr.eai.server.LockedSession;
import egr.eai.ws.plugins.ReporterPlugin;
import egr.eai.ws.plugins.commons.exports.SuppressedErrorHandler;
import egr.eai.ws.plugins.commons.exports.utils.PathManager;
import egr.eai.ws.plugins.reporter.model.fields.Field;
import egr.eai.ws.plugins.reporter.model.fields.FieldCategories;
import egr.eai.ws.plugins.reporter.model.fields.FieldFactory;
import egr.eai.ws.plugins.reporter.util.UrlSecurityUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.util.XMLResourceDescriptor;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.svg.SVGAnimatedRect;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGRect;
import org.w3c.dom.svg.SVGSVGElement;

public class TemplateOptions {
    // General Options
    private final String letterhead;
    private final String subject;
    // Logo
    private final int logoImageSize;
    private final String logoUrl;
    private final String logoViewOption;
    private final boolean showLogo;
    private final boolean repeatLogo;
    // Header & Footer Options
    private final boolean showProjectDate;
    private final boolean showCreationDate;
    private final boolean showHeaderText;
    private final boolean showShippingAddress;
    private final boolean showBillingAddress;
    private final boolean showExternalPosition;
    private final String externalPositionOption;
    private final boolean showFooterText;
    private final String footerText;
    private final String footerAlign;
    // Product Specific Options
    private final boolean showManufacturer;
    private final boolean showSeries;
    private final boolean showArticleNumber;
    private final boolean showShortText;
    private final boolean showLongText;
    private final boolean showVariantText;
    private final boolean showSpecialModelInfo;
    private final boolean showAdditionalText;
    private final boolean showPricingDetails;
    private final boolean showSetChildPrices;
    private final boolean showVariantPrices;
    private final boolean showSubTotals;
    private final boolean showHeaderDiscounts;
    private final boolean showHeaderDiscountPercentages;
    private final boolean showTaxes;
    private final boolean includeHeaderCalculation;
    private final boolean includeInactiveItemsInGroup;
    private final boolean showOptionalItemsTotal;
    private final String selectManufacturers;
    private final String hiddenChildren;
    private final boolean showHiddenChildren;
    // Image size
    private final int articleImageSize;
    private final int extraImageSize;
    // Other Custom Fields
    private final Map<String, Boolean> customBool;
    private final Map<String, Integer> customInt;
    private final Map<String, String> customField;

    /**
     * errHandler may be null; the logo validation then logs to ReporterPlugin.LOG instead, and the
     * field lookups receive the null as given.
     */
    public TemplateOptions(Map<String, String> optionsMap,
                           FieldCategories categories,
                           LockedSession session,
                           SuppressedErrorHandler errHandler) {
        // Field definitions for the given categories; every lookup below resolves its key against
        // this list, and the custom-field loop walks it.
        List<Field> fields = FieldFactory.getAllFields(categories);
        // Lookups work on a copy, and a null options map is treated as an empty one rather than
        // failing.
        Map<String, String> map = new HashMap<>(optionsMap != null ? optionsMap : Collections.emptyMap());
        letterhead = FieldFactory.getFieldValue("letterhead", map, fields, errHandler);
        logoViewOption = FieldFactory.getFieldValue("logoViewOption", map, fields, errHandler);
        // Derived flags: "hide" gives showLogo false and repeatLogo false, "allPages" gives both
        // true, and any other value, null included, gives showLogo true and repeatLogo false.
        showLogo = !"hide".equals(logoViewOption);
        repeatLogo = "allPages".equals(logoViewOption);
        // The URL is resolved only when the logo is shown, so a hidden logo never triggers the
        // network check or download in validateVectorGraphics and leaves logoUrl null.
        logoUrl = showLogo ?
                validateVectorGraphics(FieldFactory.getFieldValue("logoUrl", map, fields, errHandler), session, errHandler) :
                null;
        subject = FieldFactory.getFieldValue("subject", map, fields, errHandler);
        showProjectDate = FieldFactory.getBoolFieldValue("showProjectDate", map, fields);
        showCreationDate = FieldFactory.getBoolFieldValue("showCreationDate", map, fields);
        showHeaderText = FieldFactory.getBoolFieldValue("showHeaderText", map, fields);
        showShippingAddress = FieldFactory.getBoolFieldValue("showShippingAddress", map, fields);
        showBillingAddress = FieldFactory.getBoolFieldValue("showBillingAddress", map, fields);
        showExternalPosition = FieldFactory.getBoolFieldValue("showExternalPosition", map, fields);
        externalPositionOption = FieldFactory.getFieldValue("externalPositionOption", map, fields, errHandler);
        showManufacturer = FieldFactory.getBoolFieldValue("showManufacturer", map, fields);
        showSeries = FieldFactory.getBoolFieldValue("showSeries", map, fields);
        showArticleNumber = FieldFactory.getBoolFieldValue("showArticleNumber", map, fields);
        showShortText = FieldFactory.getBoolFieldValue("showShortText", map, fields);
        showLongText = FieldFactory.getBoolFieldValue("showLongText", map, fields);
        showVariantText = FieldFactory.getBoolFieldValue("showVariantText", map, fields);
        showSpecialModelInfo = FieldFactory.getBoolFieldValue("showSpecialModelInfo", map, fields);
        showAdditionalText = FieldFactory.getBoolFieldValue("showAdditionalText", map, fields);
        showPricingDetails = FieldFactory.getBoolFieldValue("showPricingDetails", map, fields);
        // Defaults to true when the categories define no showVariantPrices field; only when the
        // field exists is its value read from the map.
        showVariantPrices = FieldFactory.findField("showVariantPrices", fields) == null ||
                FieldFactory.getBoolFieldValue("showVariantPrices", map, fields);
        showSubTotals = FieldFactory.getBoolFieldValue("showSubTotals", map, fields);
        showHeaderDiscounts = FieldFactory.getBoolFieldValue("showHeaderDiscounts", map, fields);
        showHeaderDiscountPercentages = FieldFactory.getBoolFieldValue("showHeaderDiscountPercentages", map, fields);
        showTaxes = FieldFactory.getBoolFieldValue("showTaxes", map, fields);
        showSetChildPrices = FieldFactory.getBoolFieldValue("showSetChildPrices", map, fields);
        includeHeaderCalculation = FieldFactory.getBoolFieldValue("includeHeaderCalculation", map, fields);
        includeInactiveItemsInGroup = FieldFactory.getBoolFieldValue("includeInactiveItemsInGroup", map, fields);
        showOptionalItemsTotal = FieldFactory.getBoolFieldValue("showOptionalItemsTotal", map, fields);
        articleImageSize = FieldFactory.getIntFieldValue("articleImageSize", map, fields);
        extraImageSize = FieldFactory.getIntFieldValue("extraImageSize", map, fields);
        logoImageSize = FieldFactory.getIntFieldValue("logoImageSize", map, fields);
        showFooterText = FieldFactory.getBoolFieldValue("showFooterText", map, fields);
        footerText = FieldFactory.getFieldValue("footerText", map, fields, errHandler);
        footerAlign = FieldFactory.getFieldValue("footerAlign", map, fields, errHandler);
        selectManufacturers = FieldFactory.getFieldValue("selectManufacturers", map, fields, errHandler);
        hiddenChildren = FieldFactory.getFieldValue("hiddenChildren", map, fields, errHandler);
        showHiddenChildren = FieldFactory.getBoolFieldValue("showHiddenChildren", map, fields);
        customBool = new HashMap<>();
        customInt = new HashMap<>();
        customField = new HashMap<>();
        // Collects extra options without dedicated fields: "boolean" and "int" types go to their
        // typed maps, and every other type is stored as a string.
        fields.stream()
                .filter(field -> (field.getKey() != null && field.getKey().startsWith("customfield_")))
                .forEach(field -> {
                    String key = field.getKey();
                    switch (field.getType()) {
                        case "boolean":
                            customBool.put(key, FieldFactory.getBoolFieldValue(key, map, fields));
                            break;
                        case "int":
                            customInt.put(key, FieldFactory.getIntFieldValue(key, map, fields));
                            break;
                        default:
                            // This call takes the single field rather than the whole list, unlike
                            // the typed branches above.
                            customField.put(key, FieldFactory.getFieldValue(key, map, field, errHandler));
                    }
                });
    }

    /**
     * Defaults used without an option map: logoViewOption "firstPage" yields showLogo true and
     * repeatLogo false, yet logoUrl is null, so a logo is requested but none is supplied.
     */
    public TemplateOptions() {
        logoUrl = null;
        subject = null;
        letterhead = "eu_standard";
        showProjectDate = true;
        showCreationDate = true;
        showHeaderText = true;
        showShippingAddress = true;
        showBillingAddress = true;
        showExternalPosition = false;
        externalPositionOption = "hide";
        showManufacturer = true;
        showSeries = true;
        showArticleNumber = true;
        showShortText = true;
        showLongText = true;
        showVariantText = true;
        showSpecialModelInfo = true;
        showAdditionalText = true;
        showPricingDetails = true;
        showVariantPrices = true;
        showSubTotals = true;
        showHeaderDiscounts = true;
        showHeaderDiscountPercentages = true;
        showTaxes = true;
        showSetChildPrices = true;
        includeHeaderCalculation = true;
        includeInactiveItemsInGroup = false;
        showOptionalItemsTotal = false;
        articleImageSize = 20;
        extraImageSize = 25;
        logoImageSize = 100;
        logoViewOption = "firstPage";
        showLogo = !"hide".equals(logoViewOption);
        repeatLogo = "allPages".equals(logoViewOption);
        showFooterText = true;
        showHiddenChildren = true;
        footerText = null;
        footerAlign = "center";
        selectManufacturers = null;
        hiddenChildren = "showPrices";
        // Collections.emptyMap results reject modification, so callers of the custom getters must
        // not write to them on this path.
        customBool = Collections.emptyMap();
        customInt = Collections.emptyMap();
        customField = Collections.emptyMap();
    }

    public int getArticleImageSize() {
        return articleImageSize;
    }

    /**
     * Returns the internal map itself, so changes made by a caller are seen by every later reader
     * of this instance.
     */
    public Map<String, Boolean> getCustomBool() {
        return customBool;
    }

    public Map<String, String> getCustomField() {
        return customField;
    }

    public Map<String, Integer> getCustomInt() {
        return customInt;
    }

    public int getExtraImageSize() {
        return extraImageSize;
    }

    public String getFooterText() {
        return footerText;
    }

    public String getFooterAlign() {
        return footerAlign;
    }

    public String getHiddenChildren() {
        return hiddenChildren;
    }

    public String getLetterhead() {
        return letterhead;
    }

    public int getLogoImageSize() {
        return logoImageSize;
    }

    /**
     * Null when the logo is hidden or its URL was refused; a file URI when an SVG was rewritten
     * locally; otherwise the configured value.
     */
    public String getLogoUrl() {
        return logoUrl;
    }

    public String getLogoViewOption() {
        return logoViewOption;
    }

    public String getSelectManufacturers() {
        return selectManufacturers;
    }

    /**
     * Splits the comma-separated setting and trims each entry: " A, B ,C" becomes [A, B, C], while
     * "A,,B" keeps an empty middle entry. Blank or null input yields an empty list.
     */
    public List<String> getSelectedManufacturers() {
        if (StringUtils.isBlank(selectManufacturers)) {
            return Collections.emptyList();
        }
        return Arrays.asList(
                selectManufacturers.split(",")
        ).stream()
                .map(manId -> manId.trim())
                .collect(Collectors.toList());
    }

    public String getSubject() {
        return subject;
    }

    public boolean isIncludeHeaderCalculation() {
        return includeHeaderCalculation;
    }

    public boolean isIncludeInactiveItemsInGroup() {
        return includeInactiveItemsInGroup;
    }

    public boolean isShowHiddenChildren() {
        return showHiddenChildren;
    }

    public boolean isShowOptionalItemsTotal() {
        return showOptionalItemsTotal;
    }

    public boolean isRepeatLogo() {
        return repeatLogo;
    }

    public boolean isShowAdditionalText() {
        return showAdditionalText;
    }

    public boolean isShowArticleNumber() {
        return showArticleNumber;
    }

    public boolean isShowBillingAddress() {
        return showBillingAddress;
    }

    public boolean isShowExternalPosition() {
        return showExternalPosition;
    }

    public String getExternalPositionOption() {
        return externalPositionOption;
    }

    public boolean isShowFooterText() {
        return showFooterText;
    }

    public boolean isShowHeaderDiscounts() {
        return showHeaderDiscounts;
    }

    public boolean isShowHeaderDiscountPercentages() {
        return showHeaderDiscountPercentages;
    }

    public boolean isShowHeaderText() {
        return showHeaderText;
    }

    public boolean isShowLogo() {
        return showLogo;
    }

    public boolean isShowLongText() {
        return showLongText;
    }

    public boolean isShowManufacturer() {
        return showManufacturer;
    }

    public boolean isShowPricingDetails() {
        return showPricingDetails;
    }

    public boolean isShowProjectDate() {
        return showProjectDate;
    }

    public boolean isShowCreationDate() {
        return showCreationDate;
    }

    public boolean isShowSeries() {
        return showSeries;
    }

    public boolean isShowSetChildPrices() {
        return showSetChildPrices;
    }

    public boolean isShowShippingAddress() {
        return showShippingAddress;
    }

    public boolean isShowShortText() {
        return showShortText;
    }

    public boolean isShowSpecialModelInfo() {
        return showSpecialModelInfo;
    }

    public boolean isShowSubTotals() {
        return showSubTotals;
    }

    public boolean isShowTaxes() {
        return showTaxes;
    }

    public boolean isShowVariantPrices() {
        return showVariantPrices;
    }

    public boolean isShowVariantText() {
        return showVariantText;
    }

    /**
     * Copies the viewBox base width and height onto the root element's width and height
     * attributes, so a viewBox of "0 0 120 40" gives width "120.0" and height "40.0" in
     * Float.toString form.
     */
    private void adjustSVGDimensions(final SVGDocument doc) {
        if (doc instanceof SVGDocument) {
            SVGSVGElement svgRoot = doc.getRootElement();
            SVGAnimatedRect viewBox = svgRoot.getViewBox();
            SVGRect svgRect = viewBox.getBaseVal();
            float width = svgRect.getWidth();
            float height = svgRect.getHeight();
            svgRoot.setAttribute("width", Float.toString(width));
            svgRoot.setAttribute("height", Float.toString(height));
        }
    }

    /**
     * Parses the file through Batik's SAX factory with the default XML parser class, loading it by
     * file URI. A result that is not an SVGDocument is returned as null, and the caller then keeps
     * the original URL.
     */
    private SVGDocument getSVGDocument(File svgFile) throws IOException {
        // Parse the SVG file
        final String parser = XMLResourceDescriptor.getXMLParserClassName();
        SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
        final Document doc = factory.createDocument(svgFile.toURI().toString());
        if (doc instanceof SVGDocument) {
            return (SVGDocument) doc;
        }
        return null;
    }

    /**
     * Identity transform of the DOM tree into the file, writing the adjusted SVG in XML form.
     */
    private void saveSVGDocument(Document document, File file) throws TransformerConfigurationException, TransformerException {
        final Transformer transformer = TransformerFactory.newInstance().newTransformer();
        Result output = new StreamResult(file);
        Source input = new DOMSource(document);
        // Write the document to the given file
        transformer.transform(input, output);
    }

    /**
     * Returns what logoUrl should hold: the input unchanged when blank, not SVG or not
     * processable; null when the URL is refused; or a file URI to an adjusted local copy of the
     * SVG.
     */
    private String validateVectorGraphics(String urlString, LockedSession session, SuppressedErrorHandler errHandler) {
        if (StringUtils.isBlank(urlString)) {
            return urlString;
        }
        // A refused URL returns null, so the logo is dropped while showLogo stays true.
        if (!UrlSecurityUtils.isSafeRemoteUrl(urlString)) {
            if (errHandler != null) {
                errHandler.err("field-invalid-url",
                        "field",
                        "The logo URL is not allowed: %s",
                        urlString
                );
            } else {
                ReporterPlugin.LOG.err("The logo URL is not allowed: %s", urlString);
            }
            return null;
        }
        try {

            final URL url = UrlHelper.parseHttpUrl(urlString);
            // getFile includes the query string, and the ".svg" test matches anywhere in it,
            // ignoring case. Such a match only leads to a HEAD check, so a non-SVG resource is
            // still passed back unchanged.
            final String filename = url.getFile();
            if (filename == null || !filename.toLowerCase().contains(".svg")) {
                return urlString;
            }
            // The cast applies to the setting before multiplying, so a setting of 30 gives 30000.
            final int connectionTimeout = (int) ReporterPlugin.PLUGIN_SETTINGS.reportTaskTimeout() * 1000;
            // A HEAD request reads the content type without fetching the body, so non-SVG
            // resources are never downloaded here.
            final DownloadOptions statusOptions = UrlSecurityUtils.newDownloadOptions(connectionTimeout);
            statusOptions.method = "HEAD";
            statusOptions.headFallbackStatus = DownloadOptions.HEAD_NOT_SUPPORTED;
            final DownloadStatus status = DownloadHelper.getStatus(url, statusOptions);
            // Only a response typed image/svg+xml goes on to download and rewriting; a server
            // reporting another type leaves the remote URL in place.
            if (!UrlSecurityUtils.matchesMimeType(status.contentType(), List.of("image/svg+xml"))) {
                return urlString;
            }
            // Downloaded into a temporary file tied to the session; the adjusted copy goes to a
            // second file, so two temporaries are created per SVG logo.
            final File svgFile = PathManager.createTemporaryFile(session, "svg").toFile();
            DownloadHelper.downloadToFile(url, svgFile.toPath(), UrlSecurityUtils.newDownloadOptions(connectionTimeout));
            // If the download left no file, the remote URL is kept rather than failing the
            // template.
            if (!svgFile.exists()) {
                return urlString;
            }
            SVGDocument doc = getSVGDocument(svgFile);
            if (doc == null) {
                return urlString;
            }
            // Dimensions are changed in memory, then written to a fresh file whose file URI
            // replaces the remote URL, so the template loads the local copy.
            adjustSVGDimensions(doc);
            // Save to a new file
            File newSVGFile = PathManager.createTemporaryFile(session, "svg").toFile();
            saveSVGDocument(doc, newSVGFile);
            return newSVGFile.toURI().toString();
        } catch (RuntimeException | BaseException | IOException | TransformerException ex) {
            if (errHandler != null) {
                errHandler.err("field-svg-error",
                        "field",
                        ex,
                        "Failed to adjust SVG Logo provided for the template!"
                );
            } else {
                ReporterPlugin.LOG.err(ex, "Failed to adjust SVG Logo provided for the template!");
            }
            return urlString;
        }
    }
}
