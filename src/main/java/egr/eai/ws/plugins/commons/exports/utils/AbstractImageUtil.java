/*
 * Resolves an image reference for a basket item as a URI, or as its ASCII string, for use in
 * exports. The getImage overloads delegate to getImageUri, which finds the view item (for an
 * article id, through the basket and the view held since construction) and walks a fallback chain:
 * a generated image when options are given, then a preferred image column field, then the
 * article's "default" image, then the catalog image or its icon. Subclasses switch article images
 * and image column lists off through the two abstract checks. Failures are reported to the
 * helper's error handler and become null, not exceptions.
 */
package egr.eai.ws.plugins.commons.exports.utils;

import egr.asotils.http.exception.BadRequestException;
import egr.eai.basket.BItemId;
import egr.eai.basket.ColumnId;
import egr.eai.basket.GetFieldFlag;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IArticleViewItem;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketColumn;
import egr.eai.basket.IBasketConfig;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketView;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.MergeMode;
import egr.eai.basket.PartCompositionException;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.export.IImageExportSetup;
import egr.eai.exceptions.ArgumentException;
import egr.eai.ws.plugins.commons.exceptions.ViewNotFoundException;
import egr.eai.ws.plugins.commons.exports.CommonSettings;
import egr.eai.ws.plugins.commons.exports.ExportHelper;
import egr.generic.Flags;
import egr.generic.Pair;
import egr.generic.Strings;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractImageUtil {

    protected final IBasket basket;
    protected final ExportHelper helper;
    /**
     * Every article-id lookup maps the basket item to its view item through this view, so image
     * options such as merge mode are read from it.
     */
    protected final IBasketView view;

    /**
     * Fails at construction with ViewNotFoundException when the helper supplies no view, so later
     * lookups can rely on a view being present.
     */
    public AbstractImageUtil(ExportHelper helper) throws ViewNotFoundException {
        this.helper = helper;
        this.basket = helper.basket;
        this.view = helper.getView().orElseThrow(() -> new ViewNotFoundException("View not found!"));
    }

    /**
     * Takes the given view as is, without the presence check the other constructor makes.
     */
    public AbstractImageUtil(ExportHelper helper, IBasketView view) {
        this.helper = helper;
        this.basket = helper.basket;
        this.view = view;
    }

    public abstract boolean articleImageDisabled();

    /**
     * Yields null whenever getImageUri finds nothing or fails; otherwise the URI's ASCII form.
     */
    public String getImage(String articleId, boolean getViewItemImage) {
        return getUriAsString(getImageUri(articleId));
    }

    /**
     * Uses the helper's configured image options, so a generated image may be tried before the
     * column and catalog fallbacks.
     */
    public String getImage(IBasketViewItem viewItem, boolean getViewItemImage) {
        return getUriAsString(getImageUri(viewItem, helper.imageOptions));
    }

    public String getImage(IBasketViewItem viewItem, List<String> imageOptions, boolean getViewItemImage) {
        return getUriAsString(getImageUri(viewItem, imageOptions));
    }

    public String getImage(String articleId, String[] imageOptions, boolean getViewItemImage) {
        return getUriAsString(getImageUri(articleId, imageOptions));
    }

    public String getImage(String articleId, List<String> imageOptions, boolean getViewItemImage) {
        return getUriAsString(getImageUri(articleId, imageOptions));
    }

    public String getImage(String articleId) {
        return getUriAsString(getImageUri(articleId));
    }

    public String getImage(String articleId, String[] imageOptions) {
        return getUriAsString(getImageUri(articleId, imageOptions));
    }

    public String getImage(String articleId, List<String> imageOptions) {
        return getUriAsString(getImageUri(articleId, imageOptions));
    }

    public String getImage(IBasketViewItem viewItem) {
        return getUriAsString(getImageUri(viewItem));
    }

    public String getImage(IBasketViewItem viewItem, List<String> imageOptions) {
        return getUriAsString(getImageUri(viewItem, imageOptions));
    }

    /**
     * A blank id gives null rather than an empty list, and so does an unknown id or a lookup
     * failure after it is reported; callers must handle both null and empty.
     */
    public List<String> getImageColumnFields(String articleId) {
        if (StringUtils.isBlank(articleId)) {
            return null;
        }

        try {
            IBasketItem basketItem = helper.basket.getItem(BItemId.fromString(articleId));
            IBasketViewItem viewItem = view.getViewItem(basketItem.getItemId());
            return getImageColumnFields(viewItem);
        } catch (RuntimeException | UnknownItemIdException ex) {
            helper.supErrHandler.err("item-image-error", "item", ex,
                    "Error occured while attempting to retrieve article images!");
            return null;
        }
    }

    /**
     * Keeps the order of helper.imageColumns, drops columns whose field is blank, and resolves
     * each remaining value through helper.getImageUri. Values that fail as URIs are reported and
     * dropped, so the list may be shorter than the column list.
     */
    public List<String> getImageColumnFields(IBasketViewItem viewItem) {
        if (imageColumnsDisabled() || helper.imageColumns.isEmpty()) {
            return Collections.emptyList();
        }

        return helper.imageColumns.stream()
                .map(columnId -> getImageColumnField(viewItem, columnId))
                .filter(imageSource -> StringUtils.isNotBlank(imageSource))
                .map(imageSource -> {
                    try {
                        return helper.getImageUri(imageSource).toASCIIString();
                    } catch (RuntimeException | URISyntaxException ex) {
                        helper.supErrHandler.err("item-image-error", "item", ex,
                                "The image URI is not valid: %s", imageSource);
                        // Returning null is enough to drop the entry, because the next filter
                        // rejects null as blank.
                        return null;
                    }
                })
                .filter(imageSource -> StringUtils.isNotBlank(imageSource))
                .collect(Collectors.toList());
    }

    public URI getImageUri(String articleId) {
        return getImageUri(articleId, helper.imageOptions);
    }

    /**
     * A null array is treated as no options, which skips the generated image and goes straight to
     * the preferred-image fallbacks.
     */
    public URI getImageUri(String articleId, String[] imageOptions) {
        List<String> options;
        if (imageOptions != null) {
            options = Arrays.asList(imageOptions);
        } else {
            options = Collections.emptyList();
        }
        return getImageUri(articleId, options);
    }

    /**
     * An unknown or malformed id is reported and gives null. AssertionError is caught on its own
     * branch only to report it as severe; both branches end in null.
     */
    public URI getImageUri(String articleId, List<String> imageOptions) {
        if (StringUtils.isBlank(articleId)) {
            return null;
        }

        try {
            IBasketItem basketItem = helper.basket.getItem(BItemId.fromString(articleId));
            IBasketViewItem viewItem = view.getViewItem(basketItem.getItemId());
            return getImageUri(viewItem, imageOptions);
        } catch (AssertionError error) {
            helper.supErrHandler.err("item-image-error", "item", error,
                    "Severe error occured while attempting to retrieve item image!");
        } catch (RuntimeException | UnknownItemIdException ex) {
            helper.supErrHandler.err("item-image-error", "item", ex,
                    "Error occured while attempting to retrieve item image!");
        }

        return null;
    }

    public URI getImageUri(IBasketViewItem viewItem) {
        return getImageUri(viewItem, helper.imageOptions);
    }

    /**
     * The disabled check comes before any lookup, so no image work or error report happens when
     * article images are off. getImagePath returns a raw URI and helper.getImageUri turns it into
     * the one handed out.
     */
    public URI getImageUri(IBasketViewItem viewItem, List<String> imageOptions) {
        if (articleImageDisabled()) {
            return null;
        }

        try {
            URI imageUri = getImagePath(viewItem, imageOptions);
            if (imageUri != null) {
                return helper.getImageUri(imageUri);
            }
        } catch (AssertionError error) {
            helper.supErrHandler.err("item-image-error", "item", error,
                    "Severe error occured while attempting to retrieve item image!");
        } catch (RuntimeException
                | PartCompositionException
                | BadRequestException
                | InconsistentStateException
                | ArgumentException
                | URISyntaxException ex) {

            helper.supErrHandler.err("item-image-error", "item", ex,
                    "Error occured while attempting to retrieve item image!");
        }

        return null;
    }

    public abstract boolean imageColumnsDisabled();

    /**
     * Finds options whose first '=' sits exactly at the key's length and which start with the key.
     * For key "tag", "tag=x" matches (index 3), "tags=x" (index 4) and "tag" (index -1) do not.
     * Every match is removed from the list, so with duplicates the last value wins. Returns ""
     * when nothing matches.
     */
    private String extractOption(ArrayList<String> options, String key) {
        int keyLen = key.length();
        String value = "";
        for (Iterator<String> it = options.iterator(); it.hasNext();) {
            String option = it.next();
            int eqIdx = option.indexOf('=');
            if (eqIdx != keyLen) {
                continue;
            }
            if (option.startsWith(key)) {
                value = Strings.gTrim(option.substring(eqIdx + 1));
                // Removing the entry keeps it out of the options later passed to
                // getImageExportSetup; the tag travels as a separate argument.
                it.remove();
            }
        }
        return value;
    }

    /**
     * Gives null, meaning "use the fallbacks", for a missing view item, missing or empty options,
     * or a basket item that is not an article.
     */
    private URI getGeneratedImagePath(IBasketViewItem viewItem, List<String> options)
            throws ArgumentException,
            PartCompositionException,
            InconsistentStateException,
            URISyntaxException {

        if (viewItem == null) {
            return null;
        }
        IBasketItem basketItem = viewItem.getBasketItem();
        if (options == null || options.isEmpty() || basketItem == null || !(basketItem instanceof IArticleItem)) {
            return null;
        }

        IArticleItem artItem = (IArticleItem) basketItem;

        // A copy is needed because extractOption removes entries: the caller's list may be the
        // shared helper.imageOptions, or a fixed-size Arrays.asList view whose iterator cannot
        // remove.
        ArrayList<String> opts = new ArrayList<>(options);
        String tag = extractOption(opts, "tag");
        if (tag.isEmpty()) {
            tag = "default";
        }

        // Only the default tag gets hideSubArticles handling: an explicit value is put back in
        // extracted form, and an absent one becomes "false" in compact merge mode or for partial
        // planning items. Example: ["size=1"] in compact mode becomes ["size=1",
        // "hideSubArticles=false"]; outside those cases nothing is added.
        if (tag.equals("default")) {
            String hide = extractOption(opts, "hideSubArticles");
            if (hide.isEmpty()
                    && (viewItem.getBasketView().getMergeMode() == MergeMode.Compact
                    || viewItem.getItemType().isPartialPlanning())) {

                hide = "false";
            }
            if (!hide.isEmpty()) {
                opts.add("hideSubArticles=" + hide);
            }
        }

        // The setup is built from the options left after the tag was taken out.
        IImageExportSetup setup = helper.session.getImageExportSetup(opts);
        return artItem.getGeneratedImage(setup, tag);
    }

    /**
     * Tries the preferred column, then falls back to the default image column if the value is
     * blank and the two differ. With no preferred column it returns null without trying the
     * default.
     */
    private String getImageColumnField(IBasketViewItem viewItem) {
        if (helper.preferredImageColumn == null) {
            return null;
        }
        String value = getImageColumnField(viewItem, helper.preferredImageColumn);
        if (StringUtils.isBlank(value)
                && !CommonSettings.DEFAULT_IMAGE_COLUMN.equals(helper.preferredImageColumn)) {
            value = getImageColumnField(viewItem, CommonSettings.DEFAULT_IMAGE_COLUMN);
        }
        return value;
    }

    /**
     * Reads the column's field with image generation, defaults and the image cache enabled.
     * Without a view id the value comes from the basket item, otherwise from the view item. A
     * failure, including a failed cast of the basket to IBasketConfig, is reported under its own
     * error key and gives null, as does a blank value.
     */
    private String getImageColumnField(IBasketViewItem viewItem, UUID columnUUID) {
        if (viewItem == null || columnUUID == null) {
            return null;
        }
        String imageColumnField = null;
        try {
            IBasketConfig iBasketConfig = (IBasketConfig) basket;
            ColumnId columnId = ColumnId.fromString(columnUUID.toString());
            IBasketColumn column = iBasketConfig.getColumn(columnId);
            Flags<GetFieldFlag> flags = new Flags<>(
                    GetFieldFlag.GenerateImages,
                    GetFieldFlag.UseDefault,
                    GetFieldFlag.UseImageCache);

            if (!helper.hasViewId()) {
                IBasketItem basketItem = viewItem.getBasketItem();
                String value = basketItem.getField(column.getId(), flags);
                if (StringUtils.isNotBlank(value)) {
                    imageColumnField = value;
                }
            } else {
                String value = viewItem.getField(column.getId(), flags);
                if (StringUtils.isNotBlank(value)) {
                    imageColumnField = value;
                }
            }
        } catch (AssertionError | RuntimeException | InconsistentStateException | ArgumentException ex) {
            helper.supErrHandler.err("item-image-column-error", "item", ex,
                    "Error occured while attempting to retrieve item image from column field: %s",
                    columnUUID.toString());
            imageColumnField = null;
        }
        return imageColumnField;
    }

    /**
     * The generated image takes precedence; the preferred-image chain is used only when that
     * yields null.
     */
    private URI getImagePath(IBasketViewItem viewItem, List<String> options)
            throws ArgumentException,
            URISyntaxException,
            BadRequestException,
            InconsistentStateException,
            PartCompositionException {

        if (viewItem == null || viewItem.getBasketItem() == null) {
            return null;
        }

        URI imageURI = getGeneratedImagePath(viewItem, options);
        if (imageURI != null) {
            return imageURI;
        }

        return getPreferredImagePath(viewItem);
    }

    /**
     * Order of fallbacks: a non-blank column field parsed as a URI, the article's "default" image,
     * then the catalog image or icon. Non-article items stop after the column step. A field that
     * is not a valid URI throws URISyntaxException, which getImageUri reports.
     */
    private URI getPreferredImagePath(IBasketViewItem viewItem) throws ArgumentException,
            URISyntaxException,
            BadRequestException,
            InconsistentStateException {

        if (viewItem == null) {
            return null;
        }

        String imageColumnField = getImageColumnField(viewItem);
        if (StringUtils.isNotBlank(imageColumnField)) {
            return new URI(imageColumnField);
        }

        final IBasketItem basketItem = viewItem.getBasketItem();
        if (!(basketItem instanceof IArticleItem)) {
            return null;
        }

        IArticleItem artItem = (IArticleItem) basketItem;

        URI defaultImage = artItem.getImage("default");
        if (defaultImage != null) {
            return defaultImage;
        }

        Pair<Path, Path> pair;
        // With a view id and an article view item, the catalog pair comes from the view item; in
        // every other case it comes from the basket article.
        if (helper.hasViewId()
                && viewItem instanceof IArticleViewItem) {

            IArticleViewItem artViewItem = (IArticleViewItem) viewItem;
            pair = artViewItem.getCatalogImageAndIcon();
        } else {
            pair = artItem.getCatalogImageAndIcon();
        }

        if (pair == null) {
            return null;
        }

        // Catalog image first, icon as fallback
        Path path = pair.getFirst();
        if (path == null) {
            path = pair.getSecond();
        }

        if (path == null) {
            return null;
        }

        // Yields a file-system URI for the catalog image or icon path.
        return path.toUri();
    }

    private String getUriAsString(URI uri) {
        if (uri == null) {
            return null;
        }
        return uri.toASCIIString();
    }

}
