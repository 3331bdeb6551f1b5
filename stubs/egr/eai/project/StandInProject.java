// Stand-in for the host server (not the real one): a project held in memory, read from a basket file.
package egr.eai.project;

import egr.eai.basket.AppDataStore;
import egr.eai.basket.BasketSaveOptions;
import egr.eai.basket.IBasket;
import egr.eai.basket.StandInBasket;
import egr.eai.exceptions.ArgumentException;
import egr.eai.iml.IMLConverterFactory;
import egr.eai.project.addr.AddressId;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.CommAddrType;
import egr.eai.project.addr.CommAddress;
import egr.eai.project.addr.IAddress;
import egr.eai.project.addr.IContact;
import egr.eai.types.FormattedText;
import egr.eai.types.TextFormat;
import egr.epr.LanguageTag;
import egr.generic.LanguageList;
import egr.generic.ObjectKey;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

/** Read from and written to the "project" part of a basket file; its basket comes from the file's "basket" part. */
public final class StandInProject implements IProject, IProjectSettings
{
    private final StandInProjectManager manager;
    private final ObjectKey key = new ObjectKey();
    private final ObjectNode source;
    private final AppDataStore appData;
    private final List<IAddress> addresses = new ArrayList<>();
    private final StandInBasket basket;
    private URI uri;
    private boolean closed;

    StandInProject(final StandInProjectManager manager, final JsonNode file, final Path path)
    {
        this.manager = manager;
        this.source = file.path("project").isObject() ? (ObjectNode) file.get("project").deepCopy() : JsonNodeFactory.instance.objectNode();
        this.appData = new AppDataStore(source.get("appData"));
        for (final JsonNode address : source.path("addresses"))
            addresses.add(new Address(address));
        this.basket = new StandInBasket(file.path("basket"), path.toAbsolutePath().getParent());
        this.uri = path.toUri();
    }

    ObjectNode toJson(final BasketSaveOptions options)
    {
        final ObjectNode json = JsonNodeFactory.instance.objectNode();
        final ObjectNode project = json.putObject("project");
        project.setAll(source);
        project.set("appData", appData.toJson());
        json.set("basket", basket.toJson(options));
        return json;
    }

    void rename(final String name) { source.put("name", name); }

    private String text(final String field)
    {
        final JsonNode value = source.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    private LocalDate date(final String field)
    {
        final String text = text(field);
        return text == null ? null : LocalDate.parse(text);
    }

    private Instant instant(final String field)
    {
        final String text = text(field);
        return text == null ? null : Instant.parse(text);
    }

    @Override
    public IProjectSettings getProjectSettings() { return this; }

    @Override
    public ProjectState getProjectState() { return ProjectState.valueOf(source.path("state").asText("Open")); }

    @Override
    public Instant getCreateDate() { return instant("created"); }

    @Override
    public Instant getLastModifiedDate() { return instant("modified"); }

    @Override
    public URI getURI() { return uri; }

    @Override
    public String getProjectGroup() { return text("projectGroup"); }

    @Override
    public String getPriceList() { return text("priceList"); }

    @Override
    public IBasket getBasket() { return basket; }

    @Override
    public LanguageList getEffectiveLanguages()
    {
        final List<String> languages = new ArrayList<>();
        source.path("languages").forEach(language -> languages.add(language.asText()));
        return new LanguageList(languages);
    }

    @Override
    public boolean isClosed() { return closed; }

    @Override
    public void setURI(final URI uri) { this.uri = uri; }

    @Override
    public void close()
    {
        closed = true;
        manager.forget(this);
    }

    @Override
    public ObjectKey getProjectKey() { return key; }

    @Override
    public Collection<IAddress> getAddresses() { return List.copyOf(addresses); }

    @Override
    public Element getAppData(final String key, final boolean create) { return appData.get(key, create); }

    /** Header and footer texts are kept as IML (one paragraph a line). */
    @Override
    public FormattedText getProjectText(final ProjectTextType textType, final LanguageTag language, final TextFormat format)
        throws ArgumentException
    {
        final String text = text(textType == ProjectTextType.HeaderText ? "headerText" : "footerText");
        if (text == null)
            return null;
        return IMLConverterFactory.newInstance().convert(new FormattedText(TextFormat.IML, text), format);
    }

    @Override
    public String getProjectName() { return text("name"); }

    @Override
    public String getProjectNumber() { return text("number"); }

    @Override
    public String getDescription() { return text("description"); }

    @Override
    public String getExternalReferenceNumber() { return text("externalReferenceNumber"); }

    @Override
    public String getExternalReferenceText() { return text("externalReferenceText"); }

    @Override
    public String getCustomerNumber() { return text("customerNumber"); }

    @Override
    public String getExternalCustomerId() { return text("externalCustomerId"); }

    @Override
    public String getCustomerRelatedRemarks() { return text("customerRelatedRemarks"); }

    @Override
    public String getCompany() { return text("company"); }

    @Override
    public String getGeneralAgreementNumber() { return text("generalAgreementNumber"); }

    @Override
    public List<String> getKeywords()
    {
        final List<String> keywords = new ArrayList<>();
        source.path("keywords").forEach(keyword -> keywords.add(keyword.asText()));
        return keywords;
    }

    @Override
    public LocalDate getProjectDate() { return date("projectDate"); }

    @Override
    public LocalDate getValidToDate() { return date("validTo"); }

    private static String text(final JsonNode json, final String field)
    {
        final JsonNode value = json.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    private static List<CommAddress> comm(final JsonNode json)
    {
        final List<CommAddress> result = new ArrayList<>();
        for (final JsonNode comm : json.path("comm"))
            result.add(new CommAddress(CommAddrType.valueOf(comm.path("type").asText()), text(comm, "value")));
        return result;
    }

    /** An address of the basket file's project. */
    public static final class Address implements IAddress
    {
        private final JsonNode json;
        private final List<IContact> contacts = new ArrayList<>();

        Address(final JsonNode json)
        {
            this.json = json;
            for (final JsonNode contact : json.path("contacts"))
                contacts.add(new Contact(contact));
        }

        @Override
        public AddressType getAddressType() { return AddressType.valueOf(json.path("type").asText()); }

        @Override
        public String getAddressNumber() { return text(json, "number"); }

        @Override
        public AddressId getAddressId() { return json.hasNonNull("id") ? new AddressId(json.get("id").asText()) : null; }

        @Override
        public String getTitle() { return text(json, "title"); }

        @Override
        public String getName1() { return text(json, "name1"); }

        @Override
        public String getName2() { return text(json, "name2"); }

        @Override
        public String getName3() { return text(json, "name3"); }

        @Override
        public String getName4() { return text(json, "name4"); }

        @Override
        public String getStreet() { return text(json, "street"); }

        @Override
        public String getStreet2() { return text(json, "street2"); }

        @Override
        public String getCountryCode() { return text(json, "countryCode"); }

        @Override
        public String getPostalCode() { return text(json, "postalCode"); }

        @Override
        public String getLocation() { return text(json, "location"); }

        @Override
        public String getDistrict() { return text(json, "district"); }

        @Override
        public String getRegionCode() { return text(json, "regionCode"); }

        @Override
        public String getPOBox() { return text(json, "poBox"); }

        @Override
        public String getTaxCode() { return text(json, "taxCode"); }

        @Override
        public String getTaxCodeEU() { return text(json, "taxCodeEU"); }

        @Override
        public String getTaxCodeUSA() { return text(json, "taxCodeUSA"); }

        @Override
        public List<IContact> getContacts() { return List.copyOf(contacts); }

        @Override
        public List<CommAddress> getCommAddresses() { return comm(json); }
    }

    /** A contact person of an address. */
    public static final class Contact implements IContact
    {
        private final JsonNode json;

        Contact(final JsonNode json)
        {
            this.json = json;
        }

        @Override
        public String getContactNumber() { return text(json, "number"); }

        @Override
        public String getTitle() { return text(json, "title"); }

        @Override
        public String getFirstName() { return text(json, "firstName"); }

        @Override
        public String getLastName() { return text(json, "lastName"); }

        @Override
        public List<CommAddress> getCommAddresses() { return comm(json); }
    }
}
