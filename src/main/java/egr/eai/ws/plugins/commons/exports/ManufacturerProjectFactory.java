/*
 * Builds a filtered copy of the session's project and regroups its basket into a manufacturer and
 * series folder tree. newProjectSortedByManufacturer filters the items, optionally clears manual
 * header conditions and removes set articles. It then gathers manufacturers and series from the
 * remaining items into two sorted maps and creates a root proxy folder, then one folder per
 * manufacturer and one folder per series inside its manufacturer's folder, tagging each with
 * reporter app data. Finally every collected item is moved flat under the top folder and from
 * there into its series folder.
 */
package egr.eai.ws.plugins.commons.exports;

import egr.eai.basket.BItemId;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketArticleItem;
import egr.eai.basket.IBasketItem;
import egr.eai.basket.IBasketView;
import egr.eai.basket.IBasketViewItem;
import egr.eai.basket.IFolderItem;
import egr.eai.basket.IInactivePositionState;
import egr.eai.basket.ISetArticleItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.basket.InvalidInsertPositionException;
import egr.eai.basket.MoveItemsOptions;
import egr.eai.basket.UnknownItemIdException;
import egr.eai.basket.pricing.ICalculationLine;
import egr.eai.basket.pricing.ICalculationLineData;
import egr.eai.basket.pricing.ICondition;
import egr.eai.basket.pricing.IDocumentCalculation;
import egr.eai.basket.pricing.PricingProcedureDataException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.fw.fscache.FileCacheException;
import egr.eai.ofml.OFMLException;
import egr.eai.project.IProject;
import egr.eai.project.IProjectSettings;
import egr.eai.project.ProjectException;
import egr.eai.server.LockedSession;
import egr.eai.types.PMLText;
import egr.eai.types.TextFormat;
import egr.eai.util.xml.AppDataAccess;
import egr.eai.ws.plugins.commons.exports.model.Manufacturer;
import egr.eai.ws.plugins.commons.exports.model.Series;
import egr.generic.LanguageList;
import egr.generic.ObjectDisposedException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

/**
 * Creates a temporary project sorted by manufacturers.
 */
public class ManufacturerProjectFactory {

    private ManufacturerProjectFactory() {}

    /**
     * Creates a temporary project sorted by manufacturers.
     * 
     * @param session Current session.
     * @param request Request body.
     * @param selectedManufacturers Manufacturers whose folders are placed under the root proxy folder; all if empty.
     * @param includeInactiveItemsInGroup Include items that are specified as optional.
     * @param includeHeaderCalculation Include header calculation.
     * 
     * @return Generated IProject.
     */
    public static IProject newProjectSortedByManufacturer(LockedSession session,
        final ExportRequestBody request, final List<String> selectedManufacturers,
        final boolean includeInactiveItemsInGroup,
        final boolean includeHeaderCalculation) {

        try {
            // Item filter for the new project: only article items can pass, and their inactive and
            // optional state is judged against the request's calculation scheme.
            final IProject project = ProjectFactory.newProjectWithItemFilter(session, (item) -> {
                if (item instanceof IArticleItem) {
                    final IArticleItem artItem = (IArticleItem) item;

                    // Set when the item is part of a set article whose set item is itself inactive
                    // or optional under the scheme, so such parts are dropped along with their
                    // set.
                    boolean hasInactiveParentSet = false;
                    IInactivePositionState posState;
                    try {
                        posState = artItem.getInactivePositionState();

                        ISetArticleItem setItem = null;
                        // The parent is looked up through the set article id; if that item is not
                        // an ISetArticleItem, setItem stays null and the parent's state is
                        // ignored.
                        if (artItem.isSetArticlePart()) {
                            final IBasketItem bItem = artItem.getBasket()
                                .getItem(artItem.getSetArticleId());

                            if (bItem instanceof ISetArticleItem) {
                                setItem = (ISetArticleItem) bItem;
                            }
                        }
                        if (setItem != null) {
                            final IInactivePositionState setPosState = setItem
                                .getInactivePositionState();
                            hasInactiveParentSet = setPosState
                                .isInactivePosition(request.calculationScheme)
                                || setPosState.isOptionalPosition(request.calculationScheme);
                        }
                    } catch (InconsistentStateException | UnknownItemIdException
                        | ObjectDisposedException ex) {
                        // The lambda cannot throw checked exceptions, so basket lookup failures
                        // are rethrown unchecked.
                        throw new RuntimeException(ex);
                    }

                    // Items without an inactive-position state are always kept.
                    if (posState == null) {
                        return true;
                    }

                    // With the flag set, an optional item is kept even when it is also inactive or
                    // its parent set is inactive or optional.
                    if (includeInactiveItemsInGroup
                        && posState.isOptionalPosition(request.calculationScheme)) {
                        return true;
                    }

                    // Otherwise the item is kept only if neither it nor its parent set is inactive
                    // or optional; for example, an optional item with the flag off is rejected
                    // here.
                    return !posState.isInactivePosition(request.calculationScheme)
                        && !posState.isOptionalPosition(request.calculationScheme)
                        && !hasInactiveParentSet;
                }
                // Folders and any other non-article items are rejected.
                return false;
            }, request.calculationScheme);

            if (!includeHeaderCalculation) {
                // Runs only when the header calculation is excluded, clearing manual header
                // discount and extra charge amounts before set articles are removed.
                resetHeaderCalculation(project, request.calculationScheme);
            }

            ProjectFactory.removeSetArticle(project, request.calculationScheme);

            // create manufacturer folders, order them and import articles
            final LanguageList productDataLanguages = project.getEffectiveLanguages()
                .withDefault();
            // TreeMaps make the later folder loops run in ascending key order, so the undefined
            // manufacturer with id "" comes first.
            final TreeMap<String, Manufacturer> manufacturers = new TreeMap<>();
            final TreeMap<String, Series> seriesMap = new TreeMap<>();
            // Holds every item visited, including hidden ones that register no manufacturer or
            // series; all of them are moved later.
            final ArrayList<IBasketItem> articles = new ArrayList<>();

            final IBasket basket = project.getBasket();
            final IBasketView view = ProjectFactory.getBasketView(basket, request.viewId);
            ProjectFactory.forEachArticle(basket, (item) -> {
                articles.add(item);

                final IArticleItem articleItem = asArticleItem(item);
                if (articleItem == null) {
                    // Non-article items share the undefined manufacturer and the undefined series
                    // under key "-".
                    manufacturers.putIfAbsent("", Manufacturer.UNDEFINED);
                    seriesMap.putIfAbsent(getSeriesMapKey("", ""), Series.UNDEFINED);

                    return;
                }

                try {
                    IBasketViewItem basketViewItem = view.getViewItem(item.getItemId());
                    // Hidden items and items unknown to the view are still kept in articles but
                    // create no folders; they are later placed using their main article.
                    if (basketViewItem != null && basketViewItem.shouldBeHidden()) {
                        return;
                    }
                } catch (UnknownItemIdException ex) {
                    return;
                }

                final String manufacturerId = StringUtils
                    .defaultIfBlank(articleItem.getManufacturerId(), "");
                // A blank name falls back to the undefined manufacturer's name; a blank id becomes
                // "", the same key as the undefined manufacturer.
                final String manufacturerName = StringUtils
                    .defaultIfBlank(articleItem.getManufacturerName(productDataLanguages),
                        Manufacturer.UNDEFINED.getName());

                final String seriesId = StringUtils.defaultIfBlank(articleItem.getSeriesId(), "");
                final String seriesMapKey = getSeriesMapKey(manufacturerId, seriesId);
                final String seriesName = StringUtils
                    .defaultIfBlank(articleItem.getSeriesName(productDataLanguages),
                        Series.UNDEFINED.getName());

                Manufacturer manufacturer;
                // The first article seen for a manufacturer id fixes that manufacturer's name;
                // later names for the same id are ignored.
                if (manufacturers.containsKey(manufacturerId)) {
                    manufacturer = manufacturers.get(manufacturerId);
                } else {
                    manufacturer = new Manufacturer(manufacturerId, manufacturerName);
                    manufacturers.put(manufacturerId, manufacturer);
                }

                // Series are keyed by manufacturer and series id together, so the same series id
                // under two manufacturers yields two separate folders; the first article seen
                // fixes the name.
                if (!seriesMap.containsKey(seriesMapKey)) {
                    Series series = new Series(seriesId, seriesName, manufacturer);
                    seriesMap.put(seriesMapKey, series);
                }
            });

            BItemId manFolderId;
            BItemId manFolderIdToUse;
            final BItemId topFolderId = basket.getTopFolderId();
            // The root proxy folder is inserted before any manufacturer folder.
            final BItemId rootProxy = createRootFolder(basket, project);
            BItemId beforeId = BItemId.NULL;

            // Create folders for each manufacturer
            for (Map.Entry<String, Manufacturer> manufacturerEntry : manufacturers.entrySet()) {
                manFolderIdToUse = topFolderId;
                // Selected manufacturers, or all of them when the list is empty, go under the root
                // proxy; the rest sit directly under the top folder.
                if (selectedManufacturers.isEmpty()
                    || selectedManufacturers.contains(manufacturerEntry.getValue().getId())) {
                    manFolderIdToUse = rootProxy;
                }

                // The folder label is the manufacturer id, or its name when the id is blank.
                final String label = StringUtils.defaultIfBlank(manufacturerEntry.getValue().getId(),
                    manufacturerEntry.getValue().getName());
                manFolderId = basket.insertFolder(manFolderIdToUse, beforeId,
                    PMLText.of(TextFormat.Plain, label));
                // The series loop below reads this folder id, so manufacturer folders must be
                // created first.
                manufacturerEntry.getValue().setFolderId(manFolderId);

                setShowSubTotal(basket, manFolderId);
                storeManufacturer(basket, manFolderId, manufacturerEntry.getValue());
            }

            // Create folders for each series and assign it to it's corresponding manufacturer
            for (Map.Entry<String, Series> seriesEntry : seriesMap.entrySet()) {
                final String label = StringUtils.defaultIfBlank(seriesEntry.getValue().getId(),
                    seriesEntry.getValue().getName());
                final Manufacturer manufacturer = seriesEntry.getValue().getManufacturer();
                // Each series folder is nested in its manufacturer's folder, recorded in the loop
                // above.
                manFolderId = manufacturer.getFolderId();

                BItemId seriesFolderId = basket.insertFolder(manFolderId, beforeId,
                    PMLText.of(TextFormat.Plain, label));
                seriesEntry.getValue().setFolderId(seriesFolderId);

                setShowSubTotal(basket, seriesFolderId);
                storeSeries(basket, seriesFolderId, seriesEntry.getValue());
            }

            // Move the articles directly under the top folder
            final MoveItemsOptions moveOptions = new MoveItemsOptions();
            // Every collected item is first moved under the top folder with the flat option; an
            // item without a matching series entry below stays there.
            moveOptions.flat = true;
            basket.moveItems(topFolderId, beforeId,
                articles.stream().map(bItem -> bItem.getItemId()).collect(Collectors.toList()),
                moveOptions);

            // move articles to the corresponding series folders.
            for (IBasketItem basketItem : articles) {
                // Hidden items are resolved to their main article so they land in the same series
                // folder as that article.
                final IArticleItem articleItem = getMainArticleIfHidden(view, basketItem);
                final String seriesMapKey;
                if (articleItem == null) {
                    seriesMapKey = getSeriesMapKey("", "");
                } else {
                    final String manufacturerId = StringUtils
                        .defaultIfBlank(articleItem.getManufacturerId(), "");
                    final String seriesId = StringUtils.defaultIfBlank(articleItem.getSeriesId(),
                        "");

                    seriesMapKey = getSeriesMapKey(manufacturerId, seriesId);
                }

                final Series series = seriesMap.get(seriesMapKey);
                // No series entry for the key means the item is left where the flat move put it.
                if (series == null) {
                    continue;
                }

                basket.moveItems(series.getFolderId(), beforeId,
                    Collections.singletonList(basketItem.getItemId()), moveOptions);
            }

            return project;
        } catch (RuntimeException | InconsistentStateException | InvalidInsertPositionException
            | UnknownItemIdException | ArgumentException | FeatureNotEnabledException
            | FileCacheException | OFMLException | ProjectException | ParseException
            | NameNotFoundException ex) {
            // Every listed checked exception and any unchecked one is reported as a single
            // IllegalStateException with the cause attached.
            throw new IllegalStateException("Failed to create temporary project!", ex);
        }
    }

    /**
     * Makes sure a price calculation exists for the scheme, then clears the manual condition
     * amounts on all lines tagged HEADER_DISCOUNT or HEADER_EXTRA_CHARGE.
     */
    private static void resetHeaderCalculation(IProject project, String scheme)
        throws InvalidUnicodeIdentifierException, NameNotFoundException,
        InconsistentStateException {

        final IBasket basket = project.getBasket();
        try {
            // Failures here are swallowed; getPriceCalculation below is still called for the
            // scheme.
            basket.addPriceCalculation(scheme);
        } catch (RuntimeException | PricingProcedureDataException | ArgumentException
            | FeatureNotEnabledException | NameNotFoundException ex) {
            // ignored
        }

        IDocumentCalculation docCalculation = basket.getPriceCalculation(scheme);

        List<? extends ICalculationLine> lines = docCalculation.getLinesByTag("HEADER_DISCOUNT");
        resetCalculationConditions(lines);

        lines = docCalculation.getLinesByTag("HEADER_EXTRA_CHARGE");
        resetCalculationConditions(lines);
    }

    /**
     * For each line, the detailed data entries are reset first and then the line itself.
     */
    private static void resetCalculationConditions(List<? extends ICalculationLine> lines) {
        for (ICalculationLine line : lines) {
            List<? extends ICalculationLineData> dataList = line.getDetailedData();
            for (ICalculationLineData lineData : dataList) {
                resetConditionAmount(lineData);
            }
            resetConditionAmount(line);
        }
    }

    private static void resetConditionAmount(ICalculationLineData line) {
        // Entries that are not ICondition are left unchanged.
        if (line instanceof ICondition) {
            ICondition condition = (ICondition) line;
            condition.resetManualConditionAmount();
        }
    }

    /**
     * Turns on the subtotal display for the folder; an id whose item is not a folder is ignored.
     */
    private static void setShowSubTotal(IBasket basket, BItemId folderItemId)
        throws UnknownItemIdException {
        IBasketItem basketItem = basket.getItem(folderItemId);
        if (basketItem instanceof IFolderItem) {
            IFolderItem folderItem = (IFolderItem) basketItem;
            folderItem.setShowSubTotal(true, true);
        }
    }

    /**
     * Marks the folder as a manufacturer folder and records the manufacturer's id and name in the
     * item's reporter app data.
     */
    private static void storeManufacturer(IBasket basket, BItemId folderItemId,
        Manufacturer manufacturer) throws UnknownItemIdException, ParseException {
        IBasketItem basketItem = basket.getItem(folderItemId);
        Element el = basketItem.getAppData("reporter", true);

        AppDataAccess ada = new AppDataAccess();
        ada.set(el, "isManufacturerFolder", Boolean.TRUE.toString());
        ada.set(el, "folderManufacturerId", manufacturer.getId());
        ada.set(el, "folderManufacturerName", manufacturer.getName());
    }

    /**
     * Series folders also carry their manufacturer's id and name, so each series folder can be
     * read without its parent.
     */
    private static void storeSeries(IBasket basket, BItemId folderItemId, Series series)
        throws UnknownItemIdException, ParseException {
        IBasketItem basketItem = basket.getItem(folderItemId);
        Element el = basketItem.getAppData("reporter", true);

        AppDataAccess ada = new AppDataAccess();
        ada.set(el, "isSeriesFolder", Boolean.TRUE.toString());
        ada.set(el, "folderManufacturerId", series.getManufacturer().getId());
        ada.set(el, "folderManufacturerName", series.getManufacturer().getName());
        ada.set(el, "folderSeriesId", series.getId());
        ada.set(el, "folderSeriesName", series.getName());
    }

    private static IArticleItem asArticleItem(IBasketItem basketItem) {
        if (basketItem instanceof IArticleItem) {
            return (IArticleItem) basketItem;
        }

        return null;
    }

    private static IBasketArticleItem asBasketArticleItem(IBasketItem basketItem) {
        if (basketItem instanceof IBasketArticleItem) {
            return (IBasketArticleItem) basketItem;
        }

        return null;
    }

    /**
     * For example, ("ACME", "S1") gives "ACME-S1" and ("", "") gives "-". A hyphen or backslash in
     * the manufacturer id is escaped with a backslash, so distinct pairs never share a key.
     */
    private static String getSeriesMapKey(String manufacturerId, String seriesId) {
        // For example, ("A-B", "C") gives "A\-B-C" while ("A", "B-C") gives "A-B-C", so the two
        // pairs stay distinct.
        return String.format("%s-%s", manufacturerId.replace("\\", "\\\\").replace("-", "\\-"), seriesId);
    }

    /**
     * Returns the main article of a basket article item that is hidden or unknown to the view,
     * null if such an item is not a basket article item, and otherwise the item itself if it is an
     * article.
     */
    private static IArticleItem getMainArticleIfHidden(IBasketView view, IBasketItem basketItem) {
        if (basketItem == null) {
            return null;
        }

        IBasketViewItem basketViewItem;
        try {
            basketViewItem = view.getViewItem(basketItem.getItemId());
        } catch (UnknownItemIdException ex) {
            basketViewItem = null;
        }

        try {
            if (basketViewItem == null || basketViewItem.shouldBeHidden()) {
                IBasketArticleItem basketArtItem = asBasketArticleItem(basketItem);
                if (basketArtItem == null) {
                    return null;
                }
                return basketArtItem.getMainArticleItem();
            }
        } catch (InconsistentStateException ex) {
            // The item id is put in the message; the caller's catch turns this into its
            // IllegalStateException.
            throw new RuntimeException("Issue resolving corresponding main article for basket item: "
                + basketItem.getItemId().getId().toString(), ex);
        }

        return asArticleItem(basketItem);
    }

    /**
     * Inserts the "root_proxy" folder under the top folder, flags it in its reporter app data and
     * stores its id in the project settings' reporter data under rootProxyId.
     */
    private static BItemId createRootFolder(IBasket basket, IProject project)
        throws FeatureNotEnabledException, UnknownItemIdException, ArgumentException,
        InvalidInsertPositionException, InconsistentStateException, ParseException {

        BItemId id = basket.insertFolder(basket.getTopFolderId(), BItemId.NULL,
            PMLText.of(TextFormat.Plain, "root_proxy"));

        IBasketItem basketItem = basket.getItem(id);
        Element el = basketItem.getAppData("reporter", true);

        AppDataAccess ada = new AppDataAccess();
        ada.set(el, "isRootProxy", "true");

        final IProjectSettings settings = project.getProjectSettings();
        Element projEl = settings.getAppData("reporter", true);
        // The id is stored as its toString text.
        ada.set(projEl, "rootProxyId", id.toString());

        return id;
    }

}
