/*
 * Serves the reporter plugin's HTTP routes: it lists templates, returns one template's option
 * categories, streams template attachment files, and generates either a PDF report or that
 * report's data as JSON. Each handler looks up a FopTemplate by the key captured from the route.
 * Where a sessionId is given, it acquires a LockedSession in try-with-resources, so the lock is
 * released on every exit path. Generation builds a report project from the session, wraps the
 * request state in a ReportHelper and passes it to the shared ReportFactory. Checked failures
 * become ApiException with an error code, a category and an HTTP status of 400, 404, 422 or 500.
 */
package egr.eai.ws.plugins.reporter.http;

import egr.asotils.eaiws.Plugin;
import egr.asotils.http.ExchangeHelper;
import egr.asotils.http.exception.ApiException;
import egr.asotils.http.exception.BaseException;
import egr.asotils.http.handler.RouteHandler;
import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.project.IProject;
import egr.eai.project.IProjectManager;
import egr.eai.project.IProjectSettings;
import egr.eai.server.IHttpExchange;
import egr.eai.server.ISessionContext;
import egr.eai.server.LockedSession;
import egr.eai.server.ServerBase;
import egr.eai.server.SessionResumeException;
import egr.eai.server.UnknownSessionException;
import egr.eai.ws.plugins.ReporterPlugin;
import egr.eai.ws.plugins.commons.exceptions.ExportException;
import egr.eai.ws.plugins.commons.exceptions.ViewNotFoundException;
import egr.eai.ws.plugins.commons.exports.model.ExportResult;
import egr.eai.ws.plugins.commons.exports.utils.PathManager;
import egr.eai.ws.plugins.reporter.ReportFactory;
import egr.eai.ws.plugins.reporter.ReportHelper;
import egr.eai.ws.plugins.reporter.ReportRequest;
import egr.eai.ws.plugins.reporter.fop.FopTemplate;
import egr.eai.ws.plugins.reporter.fop.TemplateAttachments;
import egr.eai.ws.plugins.reporter.model.fields.FieldCategories;
import egr.eai.ws.plugins.reporter.model.fields.json.WSCategories;
import egr.eai.ws.plugins.reporter.remote.OWDSRequest;
import egr.eai.ws.plugins.reporter.template.TemplateManager;
import egr.eai.ws.plugins.reporter.util.ReportProjectFactory;
import egr.generic.ObjectKey;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.module.jaxb.JaxbAnnotationModule;

/**
 * HTTP request handler for the reporter plugin.
 */
public class RequestHandler extends RouteHandler<ReporterPlugin> {

    // ============================================================================================
    // Private Fields
    // ============================================================================================

    private final ObjectMapper objectMapper;

    /**
     * Built in the constructor with the same TemplateManager instance the routes use, so
     * generation and listing read templates from one manager.
     */
    private final ReportFactory reportFactory;
    private final TemplateManager templateManager;

    // ============================================================================================
    // Constructor
    // ============================================================================================

    public RequestHandler(ReporterPlugin plugin) {
        super(plugin);

        // JAXB annotations on the model classes are honoured, and unknown JSON properties are
        // ignored. A request body with extra fields still parses in parseRequestBody instead of
        // failing with 400. The same mapper serialises every JSON response.
        this.objectMapper =
            JsonMapper.builder()
                .addModule(new JaxbAnnotationModule())
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                        .build();

        // Created before the factory because the ReportFactory constructor takes this instance.
        this.templateManager = new TemplateManager(plugin);
        this.reportFactory = new ReportFactory(plugin, this.templateManager);
    }

    // ********************************************************************************************
    // Public Methods
    // ********************************************************************************************

    /**
     * Returns the report factory
     * @return The report factory.
     */
    public ReportFactory getReportFactory(){
        // Returns the instance the generate routes use, not a new one.
        return this.reportFactory;
    }

    // ============================================================================================
    // Implemented Methods
    // ============================================================================================

    @Override
    protected void setupRoutes() {
        // Template routes
        this.addRoute(Method.GET, "templates.json", (exchange, arguments) -> this.getTemplateList(exchange));
        // The key group allows only word characters, hyphens and whitespace, so a key never
        // contains a slash or a dot. For example, "template/My Report-2/options.json" passes "My
        // Report-2" as arguments.get(0).
        this.addRoute(Method.GET, "template/([\\w\\-\\s]+)/options.json", (exchange, arguments) -> this.getTemplateOptions(exchange, arguments.get(0)));
        // The second group matches lazily and must end in ".pdf", but it may contain slashes, so
        // getTemplateAttachment validates it before resolving it to a file.
        this.addRoute(Method.GET, "template/([\\w\\-\\s]+)/attachments/(.+?\\.pdf)", (exchange, arguments) -> this.getTemplateAttachment(exchange, arguments.get(0), arguments.get(1)));

        // Report generation
        this.addRoute(Method.POST, "template/([\\w\\-\\s]+)/generate", (exchange, arguments) -> this.generateReport(exchange, arguments.get(0), true));
        // The v1 route passes false, so generateReport returns a JSON ExportResult. The
        // unversioned route above passes true and gets only the URL as plain text.
        this.addRoute(Method.POST, "template/([\\w\\-\\s]+)/v1/generate", (exchange, arguments) -> this.generateReport(exchange, arguments.get(0), false));
        this.addRoute(Method.POST, "template/([\\w\\-\\s]+)/generate/data.json", (exchange, arguments) -> this.generateReportData(exchange, arguments.get(0)));
        // Both data routes reach the same handler, so the two paths behave the same.
        this.addRoute(Method.POST, "template/([\\w\\-\\s]+)/v1/generate/data.json", (exchange, arguments) -> this.generateReportData(exchange, arguments.get(0)));
    }

    // ============================================================================================
    // Private Methods
    // ============================================================================================

    private byte[] generateReport(IHttpExchange exchange, String templateName, boolean legacyExport) throws ApiException {
        // A body that does not parse has already been turned into a 400 inside parseRequestBody.
        final ReportRequest req = this.parseRequestBody(exchange, ReportRequest.class);
        // The session id is required because every later step works under that session's lock.
        if(req.sessionId == null){
            throw new ApiException("request-bad-request", "request", 400, "A valid sessionId is required");
        }
        
        // The lookup is an exact key match. It runs before the session is acquired, so an unknown
        // template is rejected without locking anything.
        final FopTemplate template = this.templateManager.getTemplates().get(templateName);
        if(template == null)
            throw new ApiException("request-not-found", "request", 404, "Requested template not found");

        final ReporterPlugin plugin = this.getPlugin();
        // Declared outside the try so that finally can close it. Try-with-resources closes the
        // session handle before finally runs, so the project is closed after the lock is released.
        IProject project = null;
        try (LockedSession handle = plugin.getSessionManager().acquireSession(req.sessionId)){
            ReporterPlugin.LOG.info("Registering PDF report task: %s", this.getTemplateInfo(template));
            // The result may be null, in which case a null project key is passed to ReportHelper
            // below.
            project = ReportProjectFactory.getNewProjectWithSortMode(handle, template, req);
            
            final ObjectKey projectKey = (project != null) ? project.getProjectKey() : null;
            final ReportHelper helper = new ReportHelper(plugin, exchange, handle, req, projectKey, template);

            // The factory writes to a temporary file first. The file is then copied into its own
            // temporary directory under a readable name.
            final Path outPath = PathManager.createTemporaryFile(handle, "pdf");
            this.reportFactory.generateReport(helper, outPath.toString());

            // The file name uses the helper's own now value rather than reading the clock again.
            String filename = this.getFilename(handle, req, "pdf", helper.now.toLocalDateTime());
            final Path exportDir = PathManager.createTemporaryDir(handle);
            final File exportDirFile = exportDir.toFile();
            // The mkdirs result is not checked. If the directory still does not exist, the copy
            // below throws IOException, which is reported as a 500.
            if(!exportDirFile.isDirectory())
                exportDirFile.mkdirs();

            // Cleaning runs after getFilename, so a filename supplied by the client also passes
            // through cleanFilename before it is used in a path.
            filename = PathManager.cleanFilename(filename);            
            // REPLACE_EXISTING makes a second copy with the same name overwrite the first instead
            // of throwing FileAlreadyExistsException.
            final Path pdfFile = Files.copy(outPath, exportDir.resolve(filename), StandardCopyOption.REPLACE_EXISTING);
            
            ServerBase serverBase = PathManager.getServerBase(exchange, false);
            if(legacyExport){
                this.sendContentType(exchange, "text/plain");
                // Legacy clients receive only the client-accessible URL of the copied PDF, as
                // UTF-8 bytes.
                return helper.session.getClientAccessibleURL(serverBase, pdfFile.toUri()).toASCIIString().getBytes(StandardCharsets.UTF_8);
            } else {
                // Bundles the URL, the final cleaned filename and the errors gathered by the
                // helper's supErrHandler during generation.
                ExportResult result = new ExportResult(
                    helper.session.getClientAccessibleURL(serverBase, pdfFile.toUri()).toASCIIString(),
                    filename,
                    helper.supErrHandler.getErrors()
                );
                this.sendContentType(exchange, "application/json");
                return this.objectMapper.writeValueAsBytes(result);
            }
        }catch(UnknownSessionException ex){
            // An unknown session maps to 422, not 404, keeping it apart from a missing template.
            throw new ApiException("request-session-not-found", "request", 422, "No active session was found for the specified session id.");
        }catch(ViewNotFoundException ex){
            // Logged before rethrowing, and the view error message is passed through to the
            // client.
            ReporterPlugin.LOG.err(ex, ex.getMessage());
            throw new ApiException("request-view-not-found", "request", 422, ex.getMessage());
        }catch(ExportException ex){
            // Export failures get their own error code and are not logged here, unlike the
            // catch-all below.
            throw new ApiException("internal-report-error", "internal", 500, ex.getMessage());
        }catch(RuntimeException 
            | ArgumentException 
            | IOException 
            | ServiceNotSupportedException 
            | SessionResumeException ex)
        {
            // Every other listed failure, including any RuntimeException, is logged and returned
            // as a generic 500 carrying the exception message.
            ReporterPlugin.LOG.err(ex, "Internal server error");
            throw new ApiException("internal-unknown", "internal", 500, ex.getMessage());
        } finally {
            // Runs on success and on every mapped failure, so a project created before an error is
            // still closed.
            if(project != null){
                project.close();
            }
        }
    }

    /**
     * Follows the same validation, session locking and project setup as generateReport, but
     * returns the factory's JSON bytes directly and writes no files. Here an ExportException maps
     * to internal-unknown instead of internal-report-error.
     */
    private byte[] generateReportData(IHttpExchange exchange, String templateName) throws ApiException {
        final ReportRequest req = this.parseRequestBody(exchange, ReportRequest.class);
        if(req.sessionId == null){
            throw new ApiException("request-bad-request", "request", 400, "A valid sessionId is required");
        }
        
        final FopTemplate template = this.templateManager.getTemplates().get(templateName);
        if(template == null)
            throw new ApiException("request-not-found", "request", 404, "Requested template not found");

        final ReporterPlugin plugin = this.getPlugin();
        IProject project = null;
        try (LockedSession handle = plugin.getSessionManager().acquireSession(req.sessionId)){
            project = ReportProjectFactory.getNewProjectWithSortMode(handle, template, req);
            final ObjectKey projectKey = (project != null) ? project.getProjectKey() : null;
            final ReportHelper reportHelper = new ReportHelper(plugin, exchange, handle, req, projectKey, template);
            // The content type is set before generation. If the factory throws, the exception is
            // still mapped to an ApiException below.
            this.sendContentType(exchange, "application/json");
            return this.reportFactory.generateTemplateDataJson(reportHelper);
        }catch(UnknownSessionException ex){
            throw new ApiException("request-session-not-found", "request", 422, "No active session was found for the specified session id.");
        }catch(ViewNotFoundException ex){
            ReporterPlugin.LOG.err(ex, ex.getMessage());
            throw new ApiException("request-view-not-found", "request", 422, ex.getMessage());
        }catch(RuntimeException 
            | ExportException
            | ArgumentException 
            | ServiceNotSupportedException 
            | SessionResumeException ex)
        {
            ReporterPlugin.LOG.err(ex, "Internal server error");
            throw new ApiException("internal-unknown", "internal", 500, ex.getMessage());
        }finally{
            // Closes the project after the session handle has already been released by
            // try-with-resources.
            if(project != null)
                project.close();
        }
    }

    /**
     * Get template list and convert to JSON
     * @param exchange Current request handle.
     * @return JSON-encoded template list.
     */
    private byte[] getTemplateList(IHttpExchange exchange) throws BaseException {
        final Map<String,String> queryParameters = ExchangeHelper.getQueryMap(exchange);

        // Comma-separated and not trimmed: "a,b" gives ["a","b"], while "a, b" gives ["a"," b"]. A
        // missing or blank value leaves the list empty.
        final String categoryKeys = queryParameters.get("category");
        List<String> categories = Collections.emptyList();
        if(StringUtils.isNotBlank(categoryKeys))
            categories = Arrays.asList(categoryKeys.split(","));

        // The parameter only has to be present, whatever its value, to refresh the cache before
        // the list is built.
        if(queryParameters.containsKey("update"))
            this.templateManager.refreshTemplateCache();

        // English is used unless a session supplies its own locale.
        Locale locale = Locale.ENGLISH;
        String sessionId = queryParameters.get("sessionId");
        if(sessionId != null && !sessionId.isEmpty()){
            // A malformed id makes UUID.fromString throw IllegalArgumentException, which the
            // RuntimeException clause below reports as 500. The lock is held only while the locale
            // is read.
            try(LockedSession handle = this.getPlugin().getSessionManager().acquireSession(UUID.fromString(sessionId))){
                locale = handle.getSession().getLocale().getJavaLocale();
            } catch (UnknownSessionException e) {
                throw new ApiException("request-session-not-found", "request", 422, "No active session was found for the specified session id.");
            } catch(RuntimeException 
                | ServiceNotSupportedException 
                | SessionResumeException ex){
                ReporterPlugin.LOG.err(ex, "Internal server error");
                throw new ApiException("internal-unknown", "internal", 500, ex.getMessage());
            }
        }

        // The token comes from the query string and the service key from a request header. Both go
        // to the template manager with the categories and the locale.
        OWDSRequest owdsRequest = getOWDSRequestData(queryParameters, exchange.getRequestHeaders());
        this.sendContentType(exchange, "application/json");
        return this.objectMapper.writeValueAsBytes(this.templateManager.getTemplateList(categories, owdsRequest, locale));
    }

    /**
     * Get template options and convert to JSON
     * @param exchange Current request handle.
     * @param templateName Template unique key.
     * @return JSON-encoded template options.
     */
    private byte[] getTemplateOptions(IHttpExchange exchange, String templateName) throws BaseException {
        // Uses the same locale logic as getTemplateList, except isNotBlank skips a whitespace-only
        // sessionId, where getTemplateList would try to parse it and answer 500.
        Locale locale = Locale.ENGLISH;
        final Map<String,String> queryParameters = ExchangeHelper.getQueryMap(exchange);
        final String sessionId = queryParameters.get("sessionId");
        if (StringUtils.isNotBlank(sessionId))
        {
            final Plugin plugin = this.getPlugin();
            try(LockedSession handle = plugin.getSessionManager().acquireSession(UUID.fromString(sessionId))){
                locale = handle.getSession().getLocale().getJavaLocale();
            }catch (UnknownSessionException e) {
                throw new ApiException("request-session-not-found", "request", 422, "No active session was found for the specified session id.");
            } catch(RuntimeException 
                | ServiceNotSupportedException 
                | SessionResumeException ex)
            {
                ReporterPlugin.LOG.err(ex, "Internal server error");
                throw new ApiException("internal-unknown", "internal", 500, ex.getMessage());
            }
        }
        
        // Checked after the session step, so a valid session is briefly locked even when the
        // template turns out to be unknown.
        final FopTemplate template = this.templateManager.getTemplates().get(templateName);
        if(template == null){
            throw new ApiException("request-not-found", "request", 404, "Requested template not found");
        }
        
        try {
            // The response has the shape {"options": ...}, with one key.
            Map<String, Object> data = new HashMap<>();
            
            //  Convert the options if they exist
            final FieldCategories categories = template.getTemplateOptions();
            WSCategories options = null; 
            if(categories != null){
                ServerBase serverBase = PathManager.getServerBase(exchange, true);
                // Each attachment URI is turned into a client URL by getAttachmentURL against the
                // same server base. Labels come from the template's resource bundle for the chosen
                // locale.
                options = categories.toWSCategories(
                    template.getTemplateAttachments(), 
                    attUri -> this.getAttachmentURL(serverBase, template, attUri), 
                    template.getResourceBundle(locale)
                );
            }

            //  Return empty WSCategories if options is null.
            if(options == null)
                options = new WSCategories();
            
            // Options is never null at this point, so clients always receive an options object,
            // possibly empty.
            data.put("options", options);
            this.sendContentType(exchange, "application/json");
            return this.objectMapper.writeValueAsBytes(data);
        } catch (RuntimeException e) {    
            ReporterPlugin.LOG.err(e, "Internal server error");
            throw new ApiException("internal-unknown", "internal", 500, e.getMessage());
        }
    }

    /**
     * Returns a template attachment to the client
     * @param exchange Current request handle.
     * @param templateName Template name.
     * @param filePath Attachment relative path.
     * @return Always null; the file is sent directly.
     */
    private byte[] getTemplateAttachment(IHttpExchange exchange, String templateName, String filePath) throws BaseException {
        // A path that validateRelativePath rejects comes back as null and is answered with 400
        // before the template is looked up.
        final URI fileUri = TemplateAttachments.validateRelativePath(filePath);
        if(fileUri == null)
            throw new ApiException("request-bad-request", "request", 400, "Not a valid attachment file path!");
        
        final FopTemplate template = this.templateManager.getTemplates().get(templateName);
        if(template == null)
            throw new ApiException("request-not-found", "request", 404, "Requested template not found");

        try{
            // The URI's path is resolved against the template's attachment folder. If
            // getAttachmentPath returns null, the resulting NullPointerException is caught below
            // as a 500.
            final File attFile = template.getAttachmentPath().resolve(fileUri.getPath()).toFile();
            if(!attFile.isFile())
                throw new ApiException("request-not-found", "request", 404, "Requested template attachment does not exist");

            // sendFile writes the response body itself, so null is returned to signal that there
            // is no byte payload.
            this.sendFile(exchange, attFile);
            return null;
        } catch (RuntimeException e) {
            final String message = String.format("Failed to resolve attachment path: %s", filePath);
            ReporterPlugin.LOG.err(e, message);
            final ApiException apiEx = new ApiException("internal-unknown", "internal", 500, message);
            // Unlike most 500s here, the underlying cause is attached to the response as well as
            // logged.
            apiEx.addCauseToResponse(e);
            throw apiEx;
        }
    }

    // ============================================================================================
    // Utility Methods
    // ============================================================================================

    /**
     * Generates a filename for the request, using either the requested filename or the project name/number.
     * @param session Current session handle.
     * @param req Request packet.
     * @param extension File extension name.
     * @param now Current date.
     * @return Filename with extension.
     */
    private String getFilename(LockedSession session, ReportRequest req, String extension, LocalDateTime now) throws ArgumentException {
        // A blank filename in the request is treated as if none were given.
        String reqFilename = null;
        if(req != null && StringUtils.isNotBlank(req.filename))
            reqFilename = req.filename;
        
        // With no session context or no project key, the manager's current project is used.
        // Otherwise the project keyed by the context is used.
        final ISessionContext context = session.getSessionContext();
        final ObjectKey projectKey = (context != null) ? context.getProjectKey() : null;
        final IProjectManager manager = session.getSession().getProjectManager();
        final IProject project;
        if(projectKey == null)
            project = manager.getCurrentProject();
        else
            project = manager.getProject(projectKey);

        final IProjectSettings projectSettings = project.getProjectSettings();
        final String projectName = projectSettings.getProjectName();
        final String projectNumber = projectSettings.getProjectNumber();

        // The pattern ddMMyy-HHmmss yields 13 characters: six date digits, a hyphen and six time
        // digits.
        final String dateTime = now.format(DateTimeFormatter.ofPattern("ddMMyy-HHmmss"));
        // This default appears in the result only in the last branch, where it becomes
        // "Report_<dateTime>".
        String filename = "Report"; 
        // A requested name gets no timestamp, and a trailing ".pdf" is removed in any case, so
        // "Offer.PDF" becomes "Offer" and then "Offer.pdf". With name "Plant" and number "42", the
        // result is "Plant_42_<dateTime>.pdf".
        if(StringUtils.isNotBlank(reqFilename)){
            //  User-specified filename. Strip a trailing .pdf extension.
            filename = reqFilename;
            // The contains check matches ".pdf" anywhere, but the regex removes it only at the
            // end, so "a.pdf.txt" is kept unchanged.
            if(filename != null && filename.toLowerCase().contains(".pdf"))
                filename = filename.replaceAll("(?i)\\.pdf$", "");
        }else if (StringUtils.isNotBlank(projectName)
                && StringUtils.isNotBlank(projectNumber)){
            //  Project name/number. Append datetime to end.
                filename = String.format("%s_%s_%s", projectName, projectNumber, dateTime);
        }else if(StringUtils.isNotBlank(projectName)){
            //  Project name. Append datetime to end.
            filename = String.format("%s_%s", projectName, dateTime);
        }else if(StringUtils.isNotBlank(projectNumber)){
            //  Project number. Append datetime to end.
            filename = String.format("%s_%s", projectNumber, dateTime);
        }else{
            //  No project info. Append datetime to end.
            filename = String.format("%s_%s", filename, dateTime);
        }

        // The caller passes the extension without a dot, and one dot is inserted here.
        return String.format("%s.%s", filename, extension);
    }

    /**
     * Gets OWDS authentication data from request.
     * @param queryParameters Query parameters.
     * @param headers Header parameters.
     * @return Authentication data; blank or missing values are null.
     */
    private OWDSRequest getOWDSRequestData(Map<String, String> queryParameters, Map<String, List<String>> headers){
        // A blank token is normalised to null, so OWDSRequest never receives an empty string.
        String authToken = queryParameters.get("authToken");
        if(StringUtils.isBlank(authToken))
            authToken = null;

        // Only the first value of the services header is used. A missing or empty header gives a
        // null service key.
        List<String> serviceKeys = headers.get("X-pCon-Services");
        String serviceKey = null;
        if(serviceKeys != null && !serviceKeys.isEmpty())
            serviceKey = serviceKeys.get(0);

        return new OWDSRequest(authToken, serviceKey);
    }

    /**
     * The request stream is closed after reading. Any parse or I/O failure is logged and becomes a
     * 400 with the cause attached.
     */
    private <T> T parseRequestBody(IHttpExchange exchange, Class<T> toType) throws ApiException {
        try(InputStream in = exchange.getRequestBody()){
            return this.objectMapper.readValue(in, toType);
        }catch(RuntimeException | IOException ex){
            final String message = "Failed to parse request body.";
            ReporterPlugin.LOG.err(ex, message);
            final ApiException apiEx = new ApiException("request-bad-request", "request", 400, message);
            apiEx.addCauseToResponse(ex);
            throw apiEx;
        }
    }

    /**
     * Gets the URL for the attachment.
     * @param serverBase Base URL.
     * @param template Template to be used as base folder.
     * @param attPath File system path for the template.
     * @return HTTP Attachment path relative to home server.
     */
    private String getAttachmentURL(ServerBase serverBase, FopTemplate template, URI attPath){
        //  Validate template path and type
        if((template != null && attPath != null) && "file".equals(attPath.getScheme())){
            // Only file URIs are turned into URLs. Any other scheme, or a null template or path,
            // returns null at the end.
            final File attFile = new File(attPath);
            //  Don't create an HTML path for a non-existent attachment
            if(!attFile.isFile())
                return null;

            //  Template has no attachment folder. Exit now...
            final Path attBase = template.getAttachmentPath();
            if(attBase == null)
                return null;
            
            // URI.relativize returns the path relative to the attachment folder. For a URI not
            // under that folder it returns the URI unchanged, and resolving an absolute URI yields
            // that URI itself.
            final URI attBaseUri = attBase.toUri();
            final URI relativePath = attBaseUri.relativize(attPath);
            // Each segment ends in "/" so the next resolve appends to the path instead of
            // replacing the last segment. The key is percent-encoded, as it may hold whitespace.
            final URI clientUrl = serverBase.toURI()
                .resolve("template/")
                .resolve(URLEncoder.encode(template.getUniqueKey(), StandardCharsets.UTF_8).replace("+", "%20") + "/")
                .resolve("attachments/")
                .resolve(relativePath);

            // For key "My Report" and relative path "sub/a.pdf", the result is the server base
            // followed by "template/My%20Report/attachments/sub/a.pdf". URLEncoder produces "+"
            // for the space, which is replaced with "%20".
            return clientUrl.toASCIIString();
        }

        // Callers receive null for attachments that cannot be exposed as URLs.
        return null;
    }
    
    /**
     * Gets basic template information for log messages.
     * @param template Template ref.
     * @return Template information string.
     */
    private String getTemplateInfo(FopTemplate template){
        // Returns a placeholder instead of failing, so logging never throws on a null template.
        if(template == null)
            return "N/A";

        final String key = template.getUniqueKey();
        final String name = template.getName(Locale.ENGLISH);
        String version = template.getVersion();
        if(version == null)
            version = "N/A";

        // Produces text such as "key: k; name: n; version: N/A;" when the template has no version.
        return String.format("key: %s; name: %s; version: %s;", key, name, version);
    }
}
