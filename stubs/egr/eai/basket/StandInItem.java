// Stand-in for the host server (not the real one): the items of a stand-in basket.
package egr.eai.basket;

import egr.eai.basket.export.IImageExportSetup;
import egr.eai.basket.pricing.ICalculation;
import egr.eai.basket.pricing.StandInPricing;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.ofml.oi.ArticleFeature;
import egr.eai.ofml.oi.ArticleFeatureFlag;
import egr.eai.product.IArticlePackagingInfo;
import egr.eai.types.PMLText;
import egr.eai.types.Quantity;
import egr.eai.types.TextFormat;
import egr.eai.types.UnitOfMeasure;
import egr.epr.ieee754.Decimal64;
import egr.generic.Flags;
import egr.generic.LanguageList;
import egr.generic.Pair;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

/** Folder, article, set article and text items, each read from and written back to its JSON object of the basket file. */
abstract class StandInItem implements IBasketItem
{
    final StandInBasket basket;
    final ObjectNode source;
    final BItemId id;
    final AppDataStore appData;
    final Map<ColumnId, String> fields = new LinkedHashMap<>();
    final List<StandInItem> children = new ArrayList<>();
    StandInItem father;

    StandInItem(final StandInBasket basket, final ObjectNode source)
    {
        this.basket = basket;
        this.source = source;
        this.id = source.hasNonNull("id") ? BItemId.fromString(source.get("id").asText()) : BItemId.fromString(UUID.randomUUID().toString());
        this.appData = new AppDataStore(source.get("appData"));
        if (source.has("fields"))
            source.get("fields").properties().forEach(field -> fields.put(ColumnId.fromString(field.getKey()), field.getValue().asText()));
    }

    /** Reads an item and its sub-items from the basket file. */
    static StandInItem read(final StandInBasket basket, final JsonNode json, final Path baseDir)
    {
        final ObjectNode source = (ObjectNode) json.deepCopy();
        final String type = source.path("type").asText("article");
        final StandInItem item = switch (type) {
            case "folder" -> new Folder(basket, source);
            case "article" -> new Article(basket, source, baseDir);
            case "set" -> new SetArticle(basket, source, baseDir);
            case "text" -> new Text(basket, source);
            default -> throw new IllegalArgumentException("unknown item type " + type);
        };
        for (final JsonNode child : source.path(type.equals("set") ? "parts" : "items")) {
            final StandInItem childItem = read(basket, child, baseDir);
            if (item instanceof SetArticle && !(childItem instanceof Article))
                throw new IllegalArgumentException("a set article's parts must be articles");
            childItem.father = item;
            item.children.add(childItem);
        }
        return item;
    }

    /** The item as a JSON object of the basket file, with the given sub-items. */
    ObjectNode toJson(final List<StandInItem> subItems)
    {
        final ObjectNode json = source.deepCopy();
        json.put("id", id.toString());
        json.set("appData", appData.toJson());
        final ObjectNode fieldsJson = json.putObject("fields");
        fields.forEach((column, value) -> fieldsJson.put(column.toString(), value));
        final ArrayNode items = JsonNodeFactory.instance.arrayNode();
        subItems.forEach(child -> items.add(child.toJson(child.children)));
        json.remove(List.of("items", "parts"));
        if (!subItems.isEmpty() || this instanceof Folder)
            json.set(this instanceof SetArticle ? "parts" : "items", items);
        return json;
    }

    static String text(final JsonNode json, final String field)
    {
        final JsonNode value = json.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    static PMLText pml(final TextFormat format, final String text)
    {
        return text == null ? null : PMLText.of(format, text);
    }

    @Override
    public BItemId getItemId() { return id; }

    @Override
    public IBasketItem getFather() { return father; }

    @Override
    public List<? extends IBasketItem> getChildren() { return List.copyOf(children); }

    @Override
    public Element getAppData(final String key, final boolean create) { return appData.get(key, create); }

    @Override
    public boolean isSetArticlePart() { return father instanceof SetArticle; }

    @Override
    public BItemId getSetArticleId() { return isSetArticlePart() ? father.id : BItemId.NULL; }

    @Override
    public String getField(final ColumnId column, final Flags<GetFieldFlag> flags) throws ArgumentException
    {
        return basket.field(this, column, flags);
    }

    /** "1", "2.1", ...: the item's place below the top folder. */
    String position()
    {
        if (father == null)
            return "";
        final String index = Integer.toString(father.children.indexOf(this) + 1);
        return father.father == null ? index : father.position() + "." + index;
    }

    static final class Folder extends StandInItem implements IFolderItem
    {
        private boolean showSubTotal;

        Folder(final StandInBasket basket, final ObjectNode source)
        {
            super(basket, source);
            showSubTotal = source.path("showSubTotal").asBoolean(false);
        }

        @Override
        ObjectNode toJson(final List<StandInItem> subItems)
        {
            final ObjectNode json = super.toJson(subItems);
            json.put("type", "folder");
            json.put("showSubTotal", showSubTotal);
            return json;
        }

        boolean showSubTotal() { return showSubTotal; }

        @Override
        public ItemType getItemType() { return ItemType.BasketFolder; }

        @Override
        public PMLText getLabel(final LanguageList languages) { return getName(languages); }

        @Override
        public void setShowSubTotal(final boolean showSubTotal, final boolean recalculate) { this.showSubTotal = showSubTotal; }

        @Override
        public PMLText getName(final LanguageList languages) { return pml(TextFormat.Plain, text(source, "name")); }

        @Override
        public PMLText getLongText(final LanguageList languages) { return pml(TextFormat.IML, text(source, "longText")); }
    }

    static final class Text extends StandInItem implements IAddTextItem
    {
        Text(final StandInBasket basket, final ObjectNode source)
        {
            super(basket, source);
        }

        @Override
        public ItemType getItemType() { return ItemType.AddText; }

        @Override
        public PMLText getLabel(final LanguageList languages) { return pml(TextFormat.Plain, text(source, "label")); }

        @Override
        public PMLText getLongText(final LanguageList languages) { return pml(TextFormat.IML, text(source, "text")); }
    }

    /** An article text as the text manager lists it. */
    record TextRow(String id, String name, String text, boolean productData) implements TMRow
    {
        @Override
        public TMTextType getTextType() { return productData ? TMTextType.ProductDataText : TMTextType.UserText; }

        @Override
        public String getTextId() { return id; }

        @Override
        public String getDisplayName(final LanguageList languages) { return name; }
    }

    static class Article extends StandInItem implements IBasketArticleItem, IInactivePositionState
    {
        BigDecimal quantity;
        BigDecimal discount;
        boolean inactive, optional;
        final List<TextRow> texts = new ArrayList<>();

        Article(final StandInBasket basket, final ObjectNode source, final Path baseDir)
        {
            super(basket, source);
            quantity = source.path("quantity").decimalValue();
            if (!source.has("quantity"))
                quantity = BigDecimal.ONE;
            discount = source.hasNonNull("discount") ? source.get("discount").decimalValue() : null;
            inactive = source.path("inactive").asBoolean(false);
            optional = source.path("optional").asBoolean(false);
            for (final JsonNode row : source.path("texts"))
                texts.add(new TextRow(row.path("id").asText(), text(row, "name"), text(row, "text"), row.path("productData").asBoolean(false)));
            // image paths are kept as absolute URIs, so a saved copy of the basket finds them anywhere
            if (source.get("images") instanceof ObjectNode images)
                images.properties().forEach(image -> image.setValue(JsonNodeFactory.instance.textNode(uri(baseDir, image.getValue().asText()).toString())));
            for (final String field : List.of("catalogImage", "catalogIcon")) {
                if (source.hasNonNull(field))
                    source.put(field, uri(baseDir, source.get(field).asText()).toString());
            }
            basket.taxRate(this);
        }

        private static URI uri(final Path baseDir, final String text)
        {
            final URI uri = URI.create(text);
            return uri.isAbsolute() ? uri : baseDir.resolve(text).toAbsolutePath().normalize().toUri();
        }

        @Override
        ObjectNode toJson(final List<StandInItem> subItems)
        {
            final ObjectNode json = super.toJson(subItems);
            json.put("type", "article");
            json.put("quantity", quantity);
            json.put("discount", discount);
            json.put("inactive", inactive);
            json.put("optional", optional);
            return json;
        }

        BigDecimal price()
        {
            return source.hasNonNull("price") ? source.get("price").decimalValue() : BigDecimal.ZERO;
        }

        /** The quantity the article adds to the basket: a set part's quantity times its set's. */
        BigDecimal effectiveQuantity()
        {
            return father instanceof SetArticle set ? quantity.multiply(set.quantity) : quantity;
        }

        /** Inactive or optional positions, and parts of such sets, are left out of the basket's totals. */
        boolean isExcluded()
        {
            return inactive || optional || father instanceof SetArticle set && set.isExcluded();
        }

        StandInPricing.Entry entry()
        {
            return new StandInPricing.Entry(effectiveQuantity(), price(), discount, basket.taxRate(this), () -> discount = null);
        }

        /** The priced positions this article stands for. */
        List<Article> pricedArticles()
        {
            return List.of(this);
        }

        @Override
        public ItemType getItemType() { return ItemType.BasketArticle; }

        @Override
        public PMLText getLabel(final LanguageList languages)
        {
            final PMLText user = getUserDescription(DescrType.Short, languages);
            return user != null ? user : getDescription(DescrType.Short, languages);
        }

        @Override
        public URI getArticleImage(final Flags<GetImageFlag> flags) { return getImage("default"); }

        @Override
        public URI getImage(final String name)
        {
            final String image = text(source.path("images"), name);
            return image == null ? null : URI.create(image);
        }

        @Override
        public IArticlePackagingInfo getArticlePackagingInfo()
        {
            final JsonNode packaging = source.get("packaging");
            if (packaging == null)
                return null;
            final Map<String, Quantity> values = new LinkedHashMap<>();
            packaging.properties().forEach(value -> {
                final String[] parts = value.getValue().asText().trim().split("\\s+");
                values.put(value.getKey(), new Quantity(Decimal64.valueOf(new BigDecimal(parts[0])),
                                                        parts.length > 1 ? UnitOfMeasure.getInstance(parts[1]) : null));
            });
            return new IArticlePackagingInfo() {
                @Override
                public Quantity getDepth() { return values.get("depth"); }

                @Override
                public Quantity getHeight() { return values.get("height"); }

                @Override
                public Quantity getWidth() { return values.get("width"); }

                @Override
                public Quantity getNetWeight() { return values.get("netWeight"); }

                @Override
                public Quantity getTareWeight() { return values.get("tareWeight"); }

                @Override
                public Quantity getVolume() { return values.get("volume"); }
            };
        }

        @Override
        public boolean isInactivePosition(final String ppName) { return inactive; }

        @Override
        public boolean isOptionalPosition(final String ppName) { return optional; }

        @Override
        public Decimal64 getQuantity() { return Decimal64.valueOf(quantity); }

        @Override
        public IBasket getBasket() { return basket; }

        @Override
        public IInactivePositionState getInactivePositionState() { return this; }

        @Override
        public String getManufacturerId() { return text(source.path("manufacturer"), "id"); }

        @Override
        public String getManufacturerName(final LanguageList languages) { return text(source.path("manufacturer"), "name"); }

        @Override
        public String getSeriesId() { return text(source.path("series"), "id"); }

        @Override
        public String getSeriesName(final LanguageList languages) { return text(source.path("series"), "name"); }

        @Override
        public List<ArticleFeature> getArticleFeatures(final LanguageList languages, final Flags<GetArticleFeaturesFlag> flags)
        {
            final List<ArticleFeature> features = new ArrayList<>();
            for (final JsonNode feature : source.path("features")) {
                final boolean visible = feature.path("visible").asBoolean(true);
                if (visible || !flags.isSet(GetArticleFeaturesFlag.OnlyVisible))
                    features.add(new ArticleFeature(text(feature, "nameKey"), text(feature, "name"), text(feature, "valueKey"),
                                                    text(feature, "value"), new Flags<ArticleFeatureFlag>().set(ArticleFeatureFlag.Visible, visible)));
            }
            return features;
        }

        @Override
        public boolean getUseFinalArtNr() { return source.hasNonNull("finalArticleNumber"); }

        @Override
        public String getArticleSpec(final ArtSpecType specType)
        {
            return switch (specType) {
                case Base -> text(source, "articleNumber");
                case Final -> getUseFinalArtNr() ? text(source, "finalArticleNumber") : text(source, "articleNumber");
                case VarCode -> text(source, "varCode");
                case OFMLVarCode -> text(source, "ofmlVarCode");
            };
        }

        @Override
        public PMLText getUserDescription(final DescrType descrType, final LanguageList languages)
        {
            return switch (descrType) {
                case Short -> pml(TextFormat.Plain, text(source, "userShortText"));
                case Long -> pml(TextFormat.IML, text(source, "userLongText"));
                case Features -> pml(TextFormat.IML, text(source, "userVariantText"));
            };
        }

        /** The variant text, when the file gives none, lists the visible features ("Colour: red"), one a line. */
        @Override
        public PMLText getDescription(final DescrType descrType, final LanguageList languages)
        {
            return switch (descrType) {
                case Short -> pml(TextFormat.Plain, text(source, "shortText"));
                case Long -> pml(TextFormat.IML, text(source, "longText"));
                case Features -> {
                    final String variant = text(source, "variantText");
                    final String features = getArticleFeatures(languages, new Flags<>(GetArticleFeaturesFlag.OnlyVisible)).stream()
                        .map(feature -> feature.getNameText() + ": " + feature.getValueText()).collect(Collectors.joining("\n"));
                    yield pml(TextFormat.IML, variant != null || features.isEmpty() ? variant : features);
                }
            };
        }

        /** The article's image for the tag, as named in the basket file; images are not rendered here. */
        @Override
        public URI getGeneratedImage(final IImageExportSetup setup, final String tag) { return getImage(tag); }

        @Override
        public Pair<Path, Path> getCatalogImageAndIcon()
        {
            final String image = text(source, "catalogImage"), icon = text(source, "catalogIcon");
            if (image == null && icon == null)
                return null;
            return new Pair<>(image == null ? null : Path.of(URI.create(image)), icon == null ? null : Path.of(URI.create(icon)));
        }

        @Override
        public ICalculation getCalculation(final String ppName) throws NameNotFoundException, InvalidUnicodeIdentifierException
        {
            // a set leaves out its inactive and optional parts, an article is priced whatever its own state
            final List<StandInPricing.Entry> entries = pricedArticles().stream().filter(article -> article == this || !(article.inactive || article.optional))
                                                                       .map(Article::entry).toList();
            final BigDecimal qty = this instanceof SetArticle ? quantity : effectiveQuantity();
            return basket.pricing(ppName).calculate(entries, qty, true);
        }

        @Override
        public boolean isPseudoArticle() { return source.path("pseudo").asBoolean(false); }

        @Override
        public boolean isMainArticleItem() { return true; }

        @Override
        public void setQuantity(final Decimal64 quantity, final boolean recalculate)
        {
            if (quantity.bigDecimalValue() == null)
                throw new IllegalArgumentException("not a quantity: " + quantity);
            this.quantity = quantity.bigDecimalValue();
        }

        @Override
        public void updateInactivePositionState(final String ppName, final boolean inactive, final Optional<Boolean> optional,
                                                final boolean recalculate)
        {
            this.inactive = inactive;
            this.optional = optional.orElse(this.optional);
        }

        @Override
        public IBasketArticleItem getMainArticleItem() { return this; }

        @Override
        public List<? extends IBasketArticleItem> getSubArticleItems() { return List.of(); }

        LocalDate priceDate()
        {
            return source.hasNonNull("priceDate") ? LocalDate.parse(source.get("priceDate").asText()) : null;
        }
    }

    /** A set article; its price is that of its parts (each part's quantity is per set). */
    static final class SetArticle extends Article implements ISetArticleItem
    {
        SetArticle(final StandInBasket basket, final ObjectNode source, final Path baseDir)
        {
            super(basket, source, baseDir);
        }

        @Override
        ObjectNode toJson(final List<StandInItem> subItems)
        {
            final ObjectNode json = super.toJson(subItems);
            json.put("type", "set");
            return json;
        }

        @Override
        List<Article> pricedArticles()
        {
            return children.stream().map(child -> (Article) child).toList();
        }

        @Override
        BigDecimal price()
        {
            return pricedArticles().stream().map(part -> part.price().multiply(part.quantity)).reduce(BigDecimal.ZERO, BigDecimal::add);
        }

        @Override
        public ItemType getItemType() { return ItemType.SetArticle; }

        @Override
        public Set<BItemId> getAllSetArticlePartIds()
        {
            return children.stream().map(StandInItem::getItemId).collect(Collectors.toCollection(LinkedHashSet::new));
        }
    }
}
