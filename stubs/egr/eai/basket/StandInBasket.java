// Stand-in for the host server (not the real one): a basket held in memory, read from a basket file.
package egr.eai.basket;

import egr.eai.basket.pricing.GroupCalculationFlag;
import egr.eai.basket.pricing.ICalculation;
import egr.eai.basket.pricing.ICalculationLine;
import egr.eai.basket.pricing.IDocumentCalculation;
import egr.eai.basket.pricing.StandInPricing;
import egr.eai.basket.tax.ITaxScheme;
import egr.eai.basket.tax.ITaxType;
import egr.eai.basket.tax.UnknownTaxTypeException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.exceptions.UnknownCurrencyException;
import egr.eai.types.PMLText;
import egr.epr.ieee754.Decimal64;
import egr.generic.DispRef;
import egr.generic.Flags;
import egr.generic.LanguageList;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A basket read from and written to the "basket" part of a basket file (currency, header discount, tax types, columns,
 * views, items). Deleting an item keeps its sub-items (they take its place), except a set article's parts when
 * CollapsedSetArticleParts is set.
 */
public final class StandInBasket implements IBasket, IBasketConfig, ITaxConfiguration, ITaxScheme, ICurrencyConverter, ITextManager
{
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");

    private final Currency currency;
    private BigDecimal headerDiscount;
    private final List<TaxType> taxTypes = new ArrayList<>();
    private final Map<ColumnId, Column> columns = new LinkedHashMap<>();
    private final Map<ViewId, StandInView> views = new LinkedHashMap<>();
    private final Set<String> calculations = new HashSet<>();
    final StandInItem.Folder top;

    /** Reads the basket part of a basket file; relative image paths are taken from baseDir. */
    public StandInBasket(final JsonNode json, final Path baseDir)
    {
        currency = Currency.getInstance(json.path("currency").asText("EUR"));
        headerDiscount = json.path("headerDiscount").decimalValue();
        for (final JsonNode tax : json.path("taxTypes"))
            taxTypes.add(new TaxType(tax.path("id").asText(), tax.path("abbreviation").asText(), tax.path("name").asText(),
                                     tax.path("rate").decimalValue()));
        for (final JsonNode column : json.path("columns")) {
            final ColumnId id = ColumnId.fromString(column.path("id").asText());
            columns.put(id, new Column(id, StandInItem.text(column, "name"), StandInItem.text(column, "default")));
        }
        views.put(IBasketViewConfig.STANDARD_VIEW_ID, new StandInView(this, IBasketViewConfig.STANDARD_VIEW_ID, "Standard",
                                                                      MergeMode.Standard, SetArticleMode.BreakUp));
        for (final JsonNode view : json.path("views")) {
            final ViewId id = new ViewId(UUID.fromString(view.path("id").asText()));
            views.put(id, new StandInView(this, id, StandInItem.text(view, "name"), MergeMode.valueOf(view.path("mergeMode").asText("Standard")),
                                          SetArticleMode.valueOf(view.path("setArticleMode").asText("BreakUp"))));
        }
        final ObjectNode topJson = JsonNodeFactory.instance.objectNode().put("type", "folder").put("name", "");
        if (json.hasNonNull("topFolderId"))
            topJson.put("id", json.get("topFolderId").asText());
        topJson.set("items", json.path("items"));
        top = (StandInItem.Folder) StandInItem.read(this, topJson, baseDir);
        final Set<BItemId> ids = new HashSet<>();
        for (final StandInItem item : allItems()) {
            if (!ids.add(item.id))
                throw new IllegalArgumentException("item id used twice: " + item.id);
        }
    }

    /** The basket part of a basket file; with the options' legacy calculation also that calculation's lines. */
    public ObjectNode toJson(final BasketSaveOptions options)
    {
        final ObjectNode json = JsonNodeFactory.instance.objectNode();
        json.put("currency", currency.getCurrencyCode());
        json.put("headerDiscount", headerDiscount);
        final ArrayNode taxes = json.putArray("taxTypes");
        taxTypes.forEach(tax -> taxes.addObject().put("id", tax.id).put("abbreviation", tax.abbreviation).put("name", tax.name).put("rate", tax.rate));
        final ArrayNode columnsJson = json.putArray("columns");
        columns.values().forEach(column -> columnsJson.addObject().put("id", column.id.toString()).put("name", column.name).put("default", column.defaultValue));
        final ArrayNode viewsJson = json.putArray("views");
        views.values().stream().filter(view -> !view.viewId.equals(IBasketViewConfig.STANDARD_VIEW_ID))
             .forEach(view -> viewsJson.addObject().put("id", view.viewId.toString()).put("name", view.name)
                                       .put("mergeMode", view.mergeMode.name()).put("setArticleMode", view.setArticleMode.name()));
        json.put("topFolderId", top.id.toString());
        json.set("items", top.toJson(top.children).get("items"));
        if (options != null && options.saveLegacyCalculation && options.legacyCalculationName != null) {
            try {
                final ArrayNode lines = json.putObject("calculation").put("scheme", options.legacyCalculationName).putArray("lines");
                for (final ICalculationLine line : lines(documentCalculation(options.legacyCalculationName)))
                    lines.addObject().put("level", line.getLevel()).put("description", line.getDescription(null))
                         .put("value", line.getValue().getValue().bigDecimalValue());
            }
            catch (final NameNotFoundException | InvalidUnicodeIdentifierException ex) {
                json.remove("calculation");
            }
        }
        return json;
    }

    private static List<ICalculationLine> lines(final ICalculation calculation)
    {
        final List<ICalculationLine> lines = new ArrayList<>();
        try {
            calculation.getLineIterator().forEachRemaining(lines::add);
        }
        catch (final InconsistentStateException ex) {
            throw new IllegalStateException(ex);
        }
        return lines;
    }

    /** The items in tree order, the top folder first. */
    List<StandInItem> allItems()
    {
        final List<StandInItem> items = new ArrayList<>();
        collect(top, items);
        return items;
    }

    private static void collect(final StandInItem item, final List<StandInItem> items)
    {
        items.add(item);
        item.children.forEach(child -> collect(child, items));
    }

    StandInItem item(final BItemId id) throws UnknownItemIdException
    {
        for (final StandInItem item : allItems()) {
            if (item.id.equals(id))
                return item;
        }
        throw new UnknownItemIdException("no basket item " + id);
    }

    /** The tax rate of the article's tax type (the first of the scheme when it names none). */
    StandInPricing.TaxRate taxRate(final StandInItem.Article article)
    {
        final String id = StandInItem.text(article.source, "taxType");
        final TaxType type = taxTypes.stream().filter(tax -> id == null || tax.id.equals(id)).findFirst().orElse(null);
        if (type == null && id != null)
            throw new IllegalArgumentException("unknown tax type " + id + " of article " + article.id);
        return type == null ? null : new StandInPricing.TaxRate(type.id, type.name, type.rate);
    }

    StandInPricing pricing(final String ppName) throws NameNotFoundException, InvalidUnicodeIdentifierException
    {
        final String name = ppName == null ? StandInPricing.PROCEDURE_NAME : ppName;
        if (!name.matches("[\\p{L}_][\\p{L}\\p{N}_]*"))
            throw new InvalidUnicodeIdentifierException("not a pricing procedure name: '" + name + "'");
        if (!name.equals(StandInPricing.PROCEDURE_NAME))
            throw new NameNotFoundException("no pricing procedure " + name);
        final List<StandInPricing.TaxRate> rates = taxTypes.stream().map(tax -> new StandInPricing.TaxRate(tax.id, tax.name, tax.rate)).toList();
        return new StandInPricing(currency, rates, headerDiscount, () -> headerDiscount = BigDecimal.ZERO);
    }

    private IDocumentCalculation documentCalculation(final String scheme) throws NameNotFoundException, InvalidUnicodeIdentifierException
    {
        final List<StandInPricing.Entry> entries = allItems().stream()
            .filter(item -> item instanceof StandInItem.Article && !(item instanceof StandInItem.SetArticle))
            .map(item -> (StandInItem.Article) item).filter(article -> !article.isExcluded()).map(StandInItem.Article::entry).toList();
        return pricing(scheme).calculateDocument(entries);
    }

    /** The calculation of the articles among items (a set article stands for its parts). */
    ICalculation groupCalculation(final List<StandInItem> items, final String ppName, final Flags<GroupCalculationFlag> flags)
        throws NameNotFoundException, InvalidUnicodeIdentifierException
    {
        final boolean withInactive = flags.isSet(GroupCalculationFlag.IncludeInactiveItems);
        final Set<StandInItem.Article> priced = new LinkedHashSet<>();
        for (final StandInItem item : items) {
            if (item instanceof StandInItem.Article article)
                article.pricedArticles().stream().filter(pricedArticle -> withInactive || !pricedArticle.isExcluded()).forEach(priced::add);
        }
        return pricing(ppName).calculate(priced.stream().map(StandInItem.Article::entry).toList(), BigDecimal.ONE, false);
    }

    String field(final StandInItem item, final ColumnId columnId, final Flags<GetFieldFlag> flags) throws ArgumentException
    {
        if (columnId == null)
            throw new ArgumentException("no column");
        String value = item.fields.get(columnId);
        final Column column = columns.get(columnId);
        if ((value == null || value.isBlank()) && flags.isSet(GetFieldFlag.UseDefault) && column != null)
            value = column.defaultValue;
        if (value != null && flags.isSet(GetFieldFlag.ExpandVariables)) {
            // ${name} stands for the item's value in the column of that name
            final Matcher matcher = VARIABLE.matcher(value);
            final StringBuilder result = new StringBuilder();
            while (matcher.find()) {
                final String name = matcher.group(1);
                final String replacement = columns.values().stream().filter(referenced -> name.equals(referenced.name)).findFirst()
                                                  .map(referenced -> item.fields.getOrDefault(referenced.id, "")).orElse("");
                matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
            }
            value = matcher.appendTail(result).toString();
        }
        return value;
    }

    @Override
    public ITextManager getArticleTextManager() { return this; }

    @Override
    public void addPriceCalculation(final String scheme) throws NameNotFoundException, InvalidUnicodeIdentifierException
    {
        pricing(scheme);
        calculations.add(scheme == null ? StandInPricing.PROCEDURE_NAME : scheme);
    }

    @Override
    public IDocumentCalculation getPriceCalculation(final String scheme) throws InvalidUnicodeIdentifierException, NameNotFoundException
    {
        if (!calculations.contains(scheme == null ? StandInPricing.PROCEDURE_NAME : scheme))
            throw new NameNotFoundException("the basket has no calculation " + scheme);
        return documentCalculation(scheme);
    }

    @Override
    public IBasketView getView(final ViewId id) throws ArgumentException
    {
        if (id == null)
            throw new ArgumentException("no view id");
        return views.get(id);
    }

    @Override
    public BItemId getTopFolderId() { return top.id; }

    @Override
    public IBasketItem getItem(final BItemId id) throws UnknownItemIdException { return item(id); }

    @Override
    public void deleteItems(final List<BItemId> ids, final Flags<OperationMode> opMode) throws InconsistentStateException, UnknownItemIdException
    {
        final List<StandInItem> items = new ArrayList<>();
        for (final BItemId id : ids)
            items.add(item(id));
        if (items.contains(top))
            throw new InconsistentStateException("the top folder cannot be deleted");
        final boolean collapsed = opMode.isSet(OperationMode.CollapsedSetArticleParts);
        for (final StandInItem item : items) {
            final StandInItem father = item.father;
            if (father == null)
                continue; // went with a set article deleted before
            int index = father.children.indexOf(item);
            father.children.remove(index);
            item.father = null;
            if (collapsed && item instanceof StandInItem.SetArticle)
                continue;
            for (final StandInItem child : item.children) {
                child.father = father;
                father.children.add(index++, child);
            }
            item.children.clear();
        }
    }

    @Override
    public Map<BItemId, List<BItemId>> prepareForCutOrCopy(final List<BItemId> ids, final Flags<OperationMode> opMode,
                                                           final boolean withSubItems) throws UnknownItemIdException
    {
        final boolean subPositions = withSubItems && opMode.isSet(OperationMode.SubPositions);
        final Set<StandInItem> items = new LinkedHashSet<>();
        for (final BItemId id : ids)
            items.add(item(id));
        final Map<BItemId, List<BItemId>> tree = new LinkedHashMap<>();
        for (final StandInItem item : items) {
            boolean inCopiedTree = false;
            for (StandInItem father = item.father; father != null && subPositions; father = father.father)
                inCopiedTree |= items.contains(father);
            if (!inCopiedTree)
                tree.put(item.id, subPositions ? item.children.stream().map(child -> child.id).toList() : List.of());
        }
        return tree;
    }

    /** Writes the items of the tree as a basket file's "items" array. */
    @Override
    public void copy(final Map<BItemId, List<BItemId>> tree, final BasketCopyOptions options, final Writer writer)
        throws IOException, UnknownItemIdException
    {
        final ObjectNode json = JsonNodeFactory.instance.objectNode();
        final ArrayNode items = json.putArray("items");
        for (final Map.Entry<BItemId, List<BItemId>> entry : tree.entrySet()) {
            final List<StandInItem> subItems = new ArrayList<>();
            for (final BItemId id : entry.getValue())
                subItems.add(item(id));
            items.add(item(entry.getKey()).toJson(subItems));
        }
        new ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(writer, json);
    }

    @Override
    public BItemId insertFolder(final BItemId parent, final BItemId before, final PMLText name)
        throws UnknownItemIdException, InvalidInsertPositionException
    {
        final ObjectNode json = JsonNodeFactory.instance.objectNode().put("type", "folder").put("name", name.toPlainString());
        final StandInItem folder = StandInItem.read(this, json, Path.of("."));
        insert(folder, item(parent), before);
        return folder.id;
    }

    private void insert(final StandInItem item, final StandInItem parent, final BItemId before)
        throws UnknownItemIdException, InvalidInsertPositionException
    {
        if (!(parent instanceof StandInItem.Folder))
            throw new InvalidInsertPositionException("items can only be inserted into folders, not into " + parent.id);
        final StandInItem next = before == null || before.isNull() ? null : item(before);
        if (next != null && next.father != parent)
            throw new InvalidInsertPositionException(before + " is not an item of folder " + parent.id);
        parent.children.add(next == null ? parent.children.size() : parent.children.indexOf(next), item);
        item.father = parent;
    }

    @Override
    public void moveItems(final BItemId target, final BItemId before, final List<BItemId> ids, final MoveItemsOptions options)
        throws UnknownItemIdException, InvalidInsertPositionException
    {
        final StandInItem folder = item(target);
        for (final BItemId id : ids) {
            final StandInItem item = item(id);
            for (StandInItem ancestor = folder; ancestor != null; ancestor = ancestor.father) {
                if (ancestor == item)
                    throw new InvalidInsertPositionException("item " + id + " cannot be moved into itself");
            }
            final StandInItem father = item.father;
            int index = father.children.indexOf(item);
            father.children.remove(index);
            if (options != null && options.flat) {
                for (final StandInItem child : item.children) {
                    child.father = father;
                    father.children.add(index++, child);
                }
                item.children.clear();
            }
            try {
                insert(item, folder, before);
            }
            catch (final UnknownItemIdException | InvalidInsertPositionException ex) {
                father.children.add(index, item);
                item.father = father;
                throw ex;
            }
        }
    }

    @Override
    public ICurrencyConverter getCurrencyConverter() { return this; }

    @Override
    public DispRef<? extends ICalculation> newGroupCalculation(final List<BItemId> ids, final String ppName,
                                                               final Flags<GroupCalculationFlag> flags)
        throws InvalidUnicodeIdentifierException, UnknownItemIdException, NameNotFoundException
    {
        final List<StandInItem> items = new ArrayList<>();
        for (final BItemId id : ids)
            items.add(item(id));
        return DispRef.wrap(groupCalculation(items, ppName, flags));
    }

    @Override
    public IBasketColumn getColumn(final ColumnId id)
    {
        final Column column = columns.get(id);
        return column != null ? column : new Column(id, null, null);
    }

    @Override
    public Currency getCurrency() { return currency; }

    @Override
    public ITaxConfiguration getTaxConfiguration() { return this; }

    @Override
    public ITaxScheme getCurrentTaxScheme() { return this; }

    @Override
    public ITaxType getTaxType(final String taxTypeId) throws UnknownTaxTypeException
    {
        return taxTypes.stream().filter(tax -> tax.id.equals(taxTypeId)).findFirst()
                       .orElseThrow(() -> new UnknownTaxTypeException("no tax type " + taxTypeId));
    }

    @Override
    public List<? extends ITaxType> getTaxTypes() { return List.copyOf(taxTypes); }

    /** The basket knows one currency only. */
    @Override
    public Decimal64 getConversionRate(final Currency from, final Currency to) throws UnknownCurrencyException
    {
        if (from.equals(to))
            return Decimal64.ONE;
        throw new UnknownCurrencyException("no exchange rate from " + from + " to " + to);
    }

    @Override
    public PMLText getText(final IBasketViewItem item, final String textId, final LanguageList languages, final TMProductTextMode mode)
        throws InconsistentStateException
    {
        final boolean preferUser = mode == TMProductTextMode.PreferUserText;
        return rows(item).stream().filter(row -> row.id().equals(textId))
                         .min(Comparator.comparing(row -> row.productData() == preferUser))
                         .map(row -> StandInItem.pml(egr.eai.types.TextFormat.IML, row.text())).orElse(null);
    }

    @Override
    public List<TMRow> getTableRows(final IBasketViewItem item) throws InconsistentStateException
    {
        return List.copyOf(rows(item));
    }

    private static List<StandInItem.TextRow> rows(final IBasketViewItem item) throws InconsistentStateException
    {
        return item.getBasketItem() instanceof StandInItem.Article article ? article.texts : List.of();
    }

    private record TaxType(String id, String abbreviation, String name, BigDecimal rate) implements ITaxType
    {
        @Override
        public String getAbbreviation(final LanguageList languages) { return abbreviation; }

        @Override
        public String getId() { return id; }
    }

    private record Column(ColumnId id, String name, String defaultValue) implements IBasketColumn
    {
        @Override
        public ColumnId getId() { return id; }
    }
}
