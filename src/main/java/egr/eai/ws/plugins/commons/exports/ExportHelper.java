/*
 * Gathers, once per export request, what an export needs from a locked session: the session, the
 * project, its basket, view and text manager, the image and notes column choices with their
 * defaults, the product and session languages and locales, and an optional price calculation. The
 * constructor resolves these in a fixed order because later steps read fields set by earlier ones.
 * Subclasses supply getImageUtil and may override hideArticleCalculation and ignoreFallbackTexts.
 * The image helpers turn stored image strings into absolute URIs, sending gen and imp URIs through
 * the session's cached-object URL. Problems setting up the calculation become warnings in
 * supErrHandler and do not fail construction.
 */
package egr.eai.ws.plugins.commons.exports;

import egr.asotils.http.exception.BadRequestException;
import egr.eai.basket.IBasket;
import egr.eai.basket.IBasketView;
import egr.eai.basket.ITextManager;
import egr.eai.basket.pricing.IDocumentCalculation;
import egr.eai.basket.pricing.PricingProcedureDataException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.FeatureNotEnabledException;
import egr.eai.exceptions.InvalidUnicodeIdentifierException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.project.IProject;
import egr.eai.project.IProjectManager;
import egr.eai.project.IProjectSettings;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.IAddress;
import egr.eai.server.IHttpExchange;
import egr.eai.server.IServerSession;
import egr.eai.server.ISessionContext;
import egr.eai.server.LockedSession;
import egr.eai.server.ServerBases;
import egr.eai.ws.plugins.commons.exports.calc.CalculationUtil;
import egr.eai.ws.plugins.commons.exports.model.ExportArticle;
import egr.eai.ws.plugins.commons.exports.utils.AbstractImageUtil;
import egr.generic.LanguageList;
import egr.generic.ObjectKey;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public abstract class ExportHelper {
    public final ExportPlugin plugin;
    public final IHttpExchange exchange;
    public final LockedSession lockedSession;
    public final ExportRequestBody exportRequest;
    public final IServerSession session;
    public final ISessionContext sessionContext;
    public final IProjectManager projectManager;
    public final IProject project;
    public final IProjectSettings projectData;
    public final IBasket basket;
    public final ITextManager articleTextManager;
    private final IBasketView view;
    public final UUID preferredImageColumn;
    public final UUID externalRefColumn;
    public final UUID internalNotesColumn;
    public final List<UUID> imageColumns;
    public final List<String> imageOptions;
    /**
     * These four fields are not final, so they can still be reassigned after construction.
     */
    public LanguageList productDataLanguages;
    public Locale locale;
    public Locale sessionLocale;
    public LanguageList sessionLanguage;
    /**
     * Holds the calculation scheme name, or "" when no calculation could be obtained.
     */
    public final String ppName;
    private final IDocumentCalculation priceCalculation;
    private final CalculationUtil calculationUtil;
    /**
     * The construction instant in the session's time zone, so all of the export shares one
     * timestamp.
     */
    public final ZonedDateTime now;
    
    /**
     * Set by its field initializer, which runs before the constructor body, so initDocCalculation
     * can already report warnings through it.
     */
    public final SuppressedErrorHandler supErrHandler = new SuppressedErrorHandler();
    
    /**
     * Passes a null project key, so getProject takes the key from the session context or else uses
     * the current project.
     */
    public ExportHelper(
            ExportPlugin plugin, IHttpExchange exchange, LockedSession lockedSession,
            ExportRequestBody exportRequestBody
    ) throws ArgumentException {
        this(plugin, exchange, lockedSession, exportRequestBody, null);
    }
    
    public ExportHelper(ExportPlugin plugin, IHttpExchange exchange, LockedSession lockedSession,
                        ExportRequestBody exportRequest, ObjectKey projectKey
    ) throws ArgumentException {
        this.now = ZonedDateTime.now()
                                .withZoneSameInstant(lockedSession.getSession().getTimeZone());
        this.plugin = plugin;
        this.exchange = exchange;
        this.lockedSession = lockedSession;
        this.exportRequest = exportRequest;
        this.session = lockedSession.getSession();
        this.sessionContext = lockedSession.getSessionContext();
        this.projectManager = this.session.getProjectManager();
        // getProject reads sessionContext and projectManager, so both must be assigned before this
        // call.
        this.project = getProject(projectKey);
        this.projectData = this.project.getProjectSettings();
        this.basket = this.project.getBasket();
        // The view can be null; getView and hasViewId treat a null view as absent.
        this.view = ProjectFactory.getBasketView(basket, exportRequest.viewId);
        this.articleTextManager = this.basket.getArticleTextManager();
        
        if(exportRequest.preferredImageColumn == null) {
            this.preferredImageColumn = CommonSettings.DEFAULT_IMAGE_COLUMN;
        }
        else {
            this.preferredImageColumn = exportRequest.preferredImageColumn;
        }
        // Unlike the image and notes columns, this one has no default and stays null when the
        // request omits it.
        this.externalRefColumn = exportRequest.externalRefColumn;//default null
        
        if(exportRequest.internalNotesColumn == null) {
            this.internalNotesColumn = CommonSettings.DEFAULT_INTERNAL_NOTES_COLUMN;
        }
        else {
            this.internalNotesColumn = exportRequest.internalNotesColumn;
        }
        
        // A null option list becomes an empty immutable list, so callers can iterate without a
        // null check.
        this.imageOptions = Optional.ofNullable(exportRequest.imageOptions)
                                    .orElse(Collections.emptyList());
        
        // Optional.orElse evaluates its argument eagerly, so the default list is parsed even when
        // the request supplies its own columns.
        this.imageColumns = Optional.ofNullable(exportRequest.imageColumns)
                                    .orElse(CommonSettings.BASKET_COLUMN_ID_ADDITIONAL_IMAGES
                                                    .stream()
                                                    .map(UUID::fromString)
                                                    .collect(Collectors.toList()));
        
        this.productDataLanguages = this.project.getEffectiveLanguages()
                                                .withDefault();
        // Built from the first entry of the language list, e.g. the tag "de" gives a German
        // locale.
        this.locale = Locale.forLanguageTag(productDataLanguages.get(0));
        
        // initSessionLocale reads exportRequest, project and session, so it has to run after they
        // are assigned.
        this.sessionLocale = initSessionLocale();
        
        this.sessionLanguage = this.session.getLocale()
                                           .getUILanguages();
        // With no scheme in the request, "STDB2B_WBK" is used.
        String scheme = Optional.ofNullable(exportRequest.calculationScheme)
                                .orElse("STDB2B_WBK");
        this.priceCalculation = initDocCalculation(scheme);
        // When no calculation is obtained, ppName becomes "" and getCalculation returns an empty
        // Optional.
        if(this.priceCalculation == null) {
            scheme = "";
        }
        this.ppName = scheme;
        // Created last and given this helper, after every other field is assigned.
        this.calculationUtil = new CalculationUtil(this);
    }
    
    public Optional<IDocumentCalculation> getCalculation() {
        return Optional.ofNullable(this.priceCalculation);
    }
    
    public CalculationUtil getCalculationUtil() {
        return this.calculationUtil;
    }
    
    public ExportRequestBody getExportRequest() {
        return exportRequest;
    }
    
    /**
     * A blank or null string gives null; otherwise a malformed string throws URISyntaxException
     * from the URI constructor.
     */
    public URI getImageUri(String value) throws URISyntaxException {
        if(StringUtils.isBlank(value)) {
            return null;
        }
        return getImageUri(new URI(value));
    }
    
    public URI getImageUri(URI uri) {
        if(uri != null && uri.isAbsolute()) {
            // An absolute URI always has a scheme, so getScheme is not null here.
            switch(uri.getScheme()) {
                case "gen":
                case "imp":
                    // gen and imp URIs are resolved through the session against the server base
                    // for this exchange; with no cached object the result is null.
                    URI cachedObjURL = session.getCachedObjectURL(uri, ServerBases.getInstance()
                                                                                  .get(exchange));
                    if(cachedObjURL == null) {
                        return null;
                    }
                    return cachedObjURL;
            }
            return uri;
        }
        return null;
    }
    
    public String getImageUrl(String value) throws URISyntaxException, BadRequestException {
        if(StringUtils.isBlank(value)) {
            return null;
        }
        return getImageUrl(new URI(value));
    }
    
    public String getImageUrl(URI uri) throws URISyntaxException, BadRequestException {
        URI tUri = getImageUri(uri);
        if(tUri == null) {
            return null;
        }
        
        // toASCIIString percent-encodes non-ASCII characters, e.g. "é" becomes "%C3%A9".
        return tUri.toASCIIString();
    }
    
    public abstract AbstractImageUtil getImageUtil();
    
    public ExportPlugin getPlugin() {
        return plugin;
    }
    
    public Optional<IBasketView> getView() {
        return Optional.ofNullable(this.view);
    }
    
    public boolean hasViewId() {
        // True only when the request names a view and that view was actually resolved in the
        // constructor.
        return this.exportRequest.viewId != null && StringUtils.isNotBlank(this.exportRequest.viewId.toString()) && this.view != null;
    }
    
    /**
     * Global filter for Exports. Hides/skips specified Article calculations from report. If the type should be valued 0 or not at all depends on the export implementation
     */
    public boolean hideArticleCalculation(ExportArticle article) {
        // The base class hides nothing; a subclass overrides this to filter articles.
        return false;
    }
    
    public boolean ignoreFallbackTexts() {
        // The base class keeps fallback texts; a subclass may override this.
        return false;
    }
    
    /**
     * Key priority: the explicit argument, then the session context's key, then the project
     * manager's current project.
     */
    private IProject getProject(ObjectKey projectKey) throws ArgumentException {
        if(projectKey == null && this.sessionContext != null) {
            projectKey = this.sessionContext.getProjectKey();
        }
        if(projectKey == null) {
            return this.projectManager.getCurrentProject();
        }
        return this.projectManager.getProject(projectKey);
    }
    
    private IDocumentCalculation initDocCalculation(String scheme) {
        // null and strings of only whitespace such as "  " give null, but the empty string "" is
        // still passed on to the basket.
        if(scheme == null || (StringUtils.isBlank(scheme) && !scheme.isEmpty())) {
            return null;
        }
        
        try {
            // Any exception is swallowed; whether the scheme is usable is decided by
            // getPriceCalculation below.
            this.basket.addPriceCalculation(scheme);
        }
        catch(RuntimeException | PricingProcedureDataException | ArgumentException | FeatureNotEnabledException | NameNotFoundException e) {
            //defer error and warnings until we call getPriceCalculation()
            //also, accept existing schemes (getPriceCalculation will throw for us)
        }
        
        IDocumentCalculation docCalculation = null;
        //now actually get the calculation
        try {
            docCalculation = this.basket.getPriceCalculation(scheme);
        }
        catch(RuntimeException | InvalidUnicodeIdentifierException | NameNotFoundException ex) {
            // On failure docCalculation stays null, which makes the constructor set ppName to "".
            supErrHandler.warn("calculation-scheme-not-found", "calculation", ex,
                               "Price calculation scheme not found! Ignoring calculation!"
            );
        }
        return docCalculation;
    }
    
    /**
     * Priority: the request's dateTimeLocale tag; then the project's first language with a country
     * from the first SoldTo address or the session locale; then the project's language alone; then
     * the session's own locale.
     */
    private Locale initSessionLocale() {
        if(StringUtils.isNotBlank(exportRequest.dateTimeLocale)) {
            return Locale.forLanguageTag(exportRequest.dateTimeLocale);
        }
        Collection<IAddress> addresses = this.project.getProjectSettings()
                                                     .getAddresses();
        // Takes the first SoldTo address in the collection's iteration order; any later SoldTo
        // addresses are ignored.
        IAddress address = addresses.stream()
                                    .filter(addr -> AddressType.SoldTo.equals(addr.getAddressType()))
                                    .findFirst()
                                    .orElse(null);
        String countryCode = address != null ? address.getCountryCode() : null;
        if(StringUtils.isBlank(countryCode)) {
            countryCode = this.session.getLocale()
                                      .getJavaLocale()
                                      .getCountry();
        }
        // Reads getEffectiveLanguages without withDefault, so it may differ from
        // productDataLanguages and can find no language.
        String languageCode = this.project.getEffectiveLanguages()
                                          .stream()
                                          .findFirst()
                                          .orElse(null);
        if(StringUtils.isNotBlank(languageCode) && StringUtils.isNotBlank(countryCode)) {
            // E.g. language "de" and SoldTo country "AT" give the locale de_AT.
            return Locale.of(languageCode, countryCode);
        }
        if(StringUtils.isNotBlank(languageCode)) {
            return Locale.of(languageCode);
        }
        // Reached only when the project has no language, whatever the country.
        return this.session.getLocale()
                           .getJavaLocale();
    }
}
