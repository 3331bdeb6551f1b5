/*
 * Turns a template directory into a PDF report. The constructor reads the descriptor's layout
 * once: the i18n folder, the template file, app data, the attachments folder and the field
 * options. It also builds a Velocity engine with a tool context and an FOP factory with custom
 * fonts, and generate reuses all of these on every call. generate merges the articles through the
 * Velocity template into an XSL-FO temp file and rewrites narrow no-break spaces in it. It then
 * renders the FO to PDF, wraps the PDF with prepend and append PDFs from request links and
 * descriptor attachments, copies the result to the output path and posts a statistics event. flush
 * closes the class loader that every localized lookup depends on.
 */
package egr.eai.ws.plugins.reporter.fop;

import egr.asotils.helper.DownloadHelper;
import egr.asotils.helper.DownloadOptions;
import egr.asotils.helper.DownloadStatus;
import egr.asotils.helper.UrlHelper;
import egr.asotils.http.exception.BaseException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.server.FileAccessMode;
import egr.eai.util.Funcs;
import egr.eai.ws.plugins.PluginDataManager;
import egr.eai.ws.plugins.ReporterPlugin;
import egr.eai.ws.plugins.commons.exports.utils.PathManager;
import egr.eai.ws.plugins.reporter.I18nHelper;
import egr.eai.ws.plugins.reporter.ReportHelper;
import egr.eai.ws.plugins.reporter.http.TemplateOptions;
import egr.eai.ws.plugins.reporter.model.Article;
import egr.eai.ws.plugins.reporter.model.ReporterStatsEvent;
import egr.eai.ws.plugins.reporter.model.fields.FieldCategories;
import egr.eai.ws.plugins.reporter.model.fields.FieldFactory;
import egr.eai.ws.plugins.reporter.remote.RemoteTemplateData;
import egr.eai.ws.plugins.reporter.template.ReportException;
import egr.eai.ws.plugins.reporter.util.UrlSecurityUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FopFactoryBuilder;
import org.apache.fop.apps.MimeConstants;
import org.apache.fop.apps.io.InternalResourceResolver;
import org.apache.fop.fonts.EmbedFontInfo;
import org.apache.fop.fonts.FontAdder;
import org.apache.fop.fonts.FontManager;
import org.apache.fop.fonts.autodetect.FontFileFinder;
import org.apache.fop.render.RendererFactory;
import org.apache.fop.render.pdf.PDFRendererOption;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.tika.Tika;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.tools.ToolContext;
import org.apache.velocity.tools.ToolManager;
import org.apache.velocity.tools.config.EasyFactoryConfiguration;
import org.apache.velocity.tools.generic.CollectionTool;
import org.apache.velocity.tools.generic.MathTool;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Call flush only once the template is no longer used, because it closes the loader that
 * getResourceBundle hands to I18nHelper for bundle lookups.
 */
public class FopTemplate {
    /**
     * validateTemplateDirectory looks for this name directly in the root or in one of its
     * immediate subdirectories.
     */
    public static final String XML_TEMPLATE_DESCRIPTOR = "template.xml";

    private final Path reportDirectory;
    private final Path attachmentsDirectory;
    private final TemplateDescriptor descriptor;
    private final URLClassLoader bundleClassLoader;
    private final VelocityEngine velocityEngine;
    private final ToolContext toolContext;
    private final FopFactory fopFactory;
    private final File templateFile;
    private final RemoteTemplateData remoteTemplateData;
    /**
     * Null when the fields file is missing or cannot be read.
     */
    private final FieldCategories templateOptions;
    /**
     * Null when the app data file is missing or fails to unmarshal.
     */
    private final TemplateData templateData;
    /**
     * Null when the attachments path is not a directory.
     */
    private final TemplateAttachments templateAttachments;

    /**
     * A null remote data value marks a local template. That gives getUniqueKey no id prefix and
     * lets getSortWeight replace a zero weight.
     */
    public FopTemplate(Path reportDirectory, TemplateDescriptor descriptor) throws MalformedURLException, FileNotFoundException {
        this(reportDirectory, descriptor, null);
    }

    public FopTemplate(Path reportDirectory, TemplateDescriptor descriptor,
                       RemoteTemplateData remoteTemplateData) throws MalformedURLException, FileNotFoundException {
        this.reportDirectory = reportDirectory;
        this.descriptor = descriptor;
        this.remoteTemplateData = remoteTemplateData;
        // The class loader has a single root, the i18n folder, so bundle lookups through it find
        // only the property files placed there.
        URL[] urls = { reportDirectory.resolve(descriptor.getI18nPath()).toUri().toURL() };
        this.bundleClassLoader = new URLClassLoader(urls);
        this.templateFile = reportDirectory.resolve(descriptor.getTemplateFile()).toFile();
        // Fails construction early, so generate never has to deal with a missing template.
        if (!this.templateFile.exists()) {
            throw new FileNotFoundException(String.format("Failed to find template file: %s",
                    this.templateFile.getAbsolutePath()));
        }
        // The order matters here. On failure readTemplateAppData logs getUniqueKey, which reads
        // descriptor and remoteTemplateData, so both must already be assigned.
        this.templateData = readTemplateAppData();
        this.attachmentsDirectory = reportDirectory.resolve(descriptor.getAttachmentsPath());
        // loadTemplateAttachments reads attachmentsDirectory, so that field has to be assigned on
        // the line before.
        this.templateAttachments = loadTemplateAttachments();
        this.templateOptions = initTemplateOptions();
        this.velocityEngine = new VelocityEngine();
        Properties props = new Properties();
        PluginDataManager pdm = PluginDataManager.getInstance();
        // The file loader path is the template's own folder, followed by the shared velocimacro
        // folder when that folder exists, joined by commas. Example: "/t/report,/data/macros".
        String resourceLoaderPaths = this.templateFile.getParentFile().getAbsolutePath();
        File velocimacroDir = pdm.getVelocimacroDir().toFile();
        if (velocimacroDir.exists()) {
            resourceLoaderPaths = String.join(",", resourceLoaderPaths,
                    pdm.getVelocimacroDir().toFile().getAbsolutePath());
        }
        props.put("resource.loader.file.path", resourceLoaderPaths);

        // Only bare file names are listed here. Velocity finds these macro libraries through the
        // loader paths set above, and an empty macro list gives an empty string.
        String globalMacros = String.join(",", pdm.getGlobalVelocimacros().stream()
                .map(file -> file.getName())
                .collect(Collectors.toList()));

        props.put("velocimacro.library.path", globalMacros);

        // In debug mode macro libraries reload and file templates are not cached, so edits show on
        // the next generate. Inline macros may also replace global ones.
        if (this.descriptor.isDebug()) {
            // debug-mode settings
            props.put("velocimacro.library.autoreload", true);
            props.put("resource.loader.file.cache", false);
            props.put("velocimacro.inline.replace_global", true);
        }
        props.put("introspector.uberspect.class", "egr.eai.ws.plugins.reporter.fop.StrictUberspector");

        this.velocityEngine.init(props);

        // With auto-configuration and defaults both off, the context offers only the two tools
        // configured below.
        ToolManager manager = new ToolManager(false, false);
        EasyFactoryConfiguration config = new EasyFactoryConfiguration();
        config.toolbox("application")
                .tool(CollectionTool.class)
                .tool(MathTool.class);

        manager.configure(config);
        manager.setVelocityEngine(this.velocityEngine);
        // This context is built once and chained into each VelocityContext created in generate.
        this.toolContext = manager.createContext();

        // fopFactory must exist before initCustomFonts runs, because that method reads the
        // factory's font manager and resolver.
        this.fopFactory = createFopFactory();

        Path fontPath = reportDirectory.resolve(descriptor.getFontPath());
        List<EmbedFontInfo> customFonts = initCustomFonts(fontPath.toAbsolutePath().toString());
        RendererFactory rendererFactory = this.fopFactory.getRendererFactory();
        // The fonts found in the template font folder and the plugin font folder are passed to the
        // PDF handler maker registered for this factory.
        rendererFactory.addDocumentHandlerMaker(new CustomPDFDocumentHandlerMaker(customFonts));
    }

    public TemplateDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * The lookup ignores case, so a value that differs from a constant only in case still matches.
     * A null or unknown value gives NONE.
     */
    public SortMode getSortMode() {
        return EnumUtils.getEnumIgnoreCase(SortMode.class,
                descriptor.getSortMode(), SortMode.NONE);
    }

    /**
     * Returns root itself when the descriptor sits directly inside it. Otherwise it returns the
     * first immediate subdirectory that holds one. listFiles has no defined order, so when several
     * subdirectories qualify, which one wins is not fixed. Deeper levels are never searched.
     */
    public static Path validateTemplateDirectory(Path root) throws FileNotFoundException {
        File rootDir = root.toFile();
        if (!rootDir.isDirectory()) {
            throw new FileNotFoundException(String.format("Not a valid template dir: %s", rootDir.getAbsolutePath()));
        }

        File xmlTemplateDesc = new File(rootDir, XML_TEMPLATE_DESCRIPTOR);
        if (xmlTemplateDesc.exists()) {
            return root;
        }

        for (File entry : rootDir.listFiles()) {
            if (!entry.isDirectory()) {
                continue;
            }
            xmlTemplateDesc = new File(entry, XML_TEMPLATE_DESCRIPTOR);
            if (xmlTemplateDesc.exists()) {
                return entry.toPath();
            }
        }

        throw new FileNotFoundException(String.format("No fop template found in path: %s", rootDir.getAbsolutePath()));
    }

    public void flush() throws IOException {
        this.bundleClassLoader.close();
    }

    /**
     * Puts the articles into the caller's parameters map under "articles", overwriting any
     * existing entry, and the caller sees that change. Runtime, I/O, parser, transform and XPath
     * failures all surface as ReportException.
     */
    public void generate(Collection<Article> articles, Map<String, Object> parameters,
                         String outPath, ReportHelper helper) throws ReportException {
        try {
            File foFile = PathManager.createTemporaryFile(helper.lockedSession, "fo").toFile();

            // The template is fetched by bare file name and resolved through the loader path,
            // which lists the template's own folder first.
            Template velocityTemplate = velocityEngine.getTemplate(templateFile.getName(), "UTF-8");

            parameters.put("articles", articles);
            VelocityContext context = new VelocityContext(parameters, toolContext);
            // The writer closes before replaceNNBS parses the file, so the parser sees the
            // complete FO output.
            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(foFile), Charset.forName("UTF-8"))) {
                velocityTemplate.merge(context, writer);
            }

            // Returns either the same file, when there is nothing to replace, or a rewritten temp
            // file.
            foFile = replaceNNBS(foFile, helper);

            FOUserAgent foUserAgent = this.fopFactory.newFOUserAgent();

            // Accessibility also marks the factory in createFopFactory. Here it turns on tagging
            // and PDF/UA-1 mode for this run's user agent.
            if (this.descriptor.getAccessibility()) {
                foUserAgent.setAccessibility(true);
                foUserAgent.setPdfUAEnabled(true);
                Map<String, String> rendererOptions = foUserAgent.getRendererOptions();
                rendererOptions.put(PDFRendererOption.PDF_UA_MODE.getName(), "PDF/UA-1");
            }

            // FOP events from this render go to a listener built from the descriptor's debug flags
            // and the report's error handler.
            foUserAgent.getEventBroadcaster().addEventListener(
                    new SysOutEventListener(this.descriptor.isDebug(),
                            this.descriptor.isDebugFonts(),
                            helper.supErrHandler));

            File pdfReport = PathManager.createTemporaryFile(helper.lockedSession, "pdf").toFile();

            // An identity transformer streams the FO into FOP's SAX handler. The output stream
            // closes before mergePDF reads the PDF.
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(pdfReport))) {
                Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, foUserAgent, out);
                TransformerFactory factory = TransformerFactory.newInstance();
                Transformer transformer = factory.newTransformer();
                Source src = new StreamSource(foFile);
                Result result = new SAXResult(fop.getDefaultHandler());
                transformer.transform(src, result);
            }

            // Returns pdfReport itself when there is nothing to merge or the merge fails.
            File resultPdf = mergePDF(pdfReport, helper);
            File outFile = new File(outPath);

            // Overwrites any existing file at outPath.
            Files.copy(resultPdf.toPath(), outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Runs after the output is written, so a failed resource test never blocks the report.
            testExternalResources(helper, foUserAgent);
            postStatisticsEvent(articles, helper);
        } catch (RuntimeException | IOException | ParserConfigurationException | TransformerException |
                 XPathExpressionException | SAXException ex) {
            throw new ReportException(ex);
        }
    }

    public Path getBasePath() {
        return reportDirectory;
    }

    public Path getAttachmentPath() {
        return attachmentsDirectory;
    }

    /**
     * Translates the description only when it is a key in the bundle. Otherwise it returns the raw
     * value, which may be null.
     */
    public String getDescription(Locale locale) {
        String description = descriptor.getDescription();
        ResourceBundle bundle = getResourceBundle(locale);
        if (description != null && bundle.containsKey(description)) {
            return bundle.getString(description);
        }
        return description;
    }

    /**
     * Falls back to the template directory's name. Example: ".../templates/invoice" gives
     * "invoice".
     */
    public String getKey() {
        String key = descriptor.getKey();
        if (StringUtils.isNotBlank(key)) {
            return key;
        }
        return getBasePath().getFileName().toString();
    }

    /**
     * Example: remote id 42 with key "invoice" gives "42-invoice". A local template returns just
     * the key.
     */
    public String getUniqueKey() {
        String prefix = "";
        if (getRemoteTemplateData() != null) {
            prefix = getRemoteTemplateData().getId() + "-";
        }
        return prefix + getKey();
    }

    public String getVersion() {
        return descriptor.getVersion();
    }

    /**
     * A local template with weight 0 gets -1000. A remote template with weight 0 keeps 0, and any
     * explicit nonzero weight is returned unchanged.
     */
    public int getSortWeight() {
        int weight = descriptor.getSortWeight();
        if (getRemoteTemplateData() == null && weight == 0) {
            return -1000;
        }
        return weight;
    }

    /**
     * Any runtime exception from the bundle lookup, such as a missing key, falls back to the raw
     * name. A null or empty name falls back to getUniqueKey.
     */
    public String getName(Locale locale) {
        String name = descriptor.getName();
        if (name != null && !name.isEmpty()) {
            try {
                return getResourceBundle(locale).getString(name);
            } catch (RuntimeException ex) {
                return name;
            }
        }
        return getUniqueKey();
    }

    public RemoteTemplateData getRemoteTemplateData() {
        return remoteTemplateData;
    }

    public I18nHelper getResourceBundle(Locale locale) {
        return I18nHelper.getInstance(locale, this.bundleClassLoader);
    }

    public FieldCategories getTemplateOptions() {
        return templateOptions;
    }

    public TemplateData getTemplateData() {
        return templateData;
    }

    public TemplateAttachments getTemplateAttachments() {
        return templateAttachments;
    }

    /**
     * The base URI is the report directory, so relative references in the FO resolve against the
     * template folder. Strict validation turns config and FO problems into errors instead of
     * warnings. Resolution is fixed at 72 dpi, and the default page size is A4.
     */
    private FopFactory createFopFactory() {
        FopFactoryBuilder fopBuilder = new FopFactoryBuilder(
                reportDirectory.toAbsolutePath().toUri(),
                new ReporterResourceResolver());

        if (this.descriptor.getAccessibility()) {
            fopBuilder.setAccessibility(true);
        }

        fopBuilder.setStrictUserConfigValidation(true);
        fopBuilder.setStrictFOValidation(true);
        fopBuilder.setSourceResolution(72);
        fopBuilder.setTargetResolution(72);

        fopBuilder.setPageHeight("29.7cm");
        fopBuilder.setPageWidth("21cm");

        return fopBuilder.build();
    }

    /**
     * Collects fonts from the template's font folder and the plugin's font folder. Any failure is
     * logged and the list is returned as filled so far, possibly empty, so font problems never
     * stop construction. Font substitutions apply only to accessible templates.
     */
    private List<EmbedFontInfo> initCustomFonts(String fontDirectory) {
        List<EmbedFontInfo> fontInfoList = new ArrayList<>();
        FontManager fontManager = this.fopFactory.getFontManager();
        FontAdder fontAdder = new FontAdder(fontManager, fontManager.getResourceResolver(), null);
        FontFileFinder fontFileFinder = new FontFileFinder(null);
        List<URL> fontURLList = new ArrayList<>();
        try {
            File fontDir = new File(fontDirectory);
            if (fontDir.isDirectory()) {
                fontURLList.addAll(fontFileFinder.find(fontDir));
            }
            File defaultFontDir = PluginDataManager.getInstance().getPluginFontsDir().toFile();
            if (defaultFontDir.isDirectory()) {
                fontURLList.addAll(fontFileFinder.find(defaultFontDir));
            }
            if (!fontURLList.isEmpty()) {
                fontAdder.add(fontURLList, fontInfoList);
            }

            if (this.descriptor.getAccessibility()) {
                fontManager.setFontSubstitutions(PluginDataManager.getInstance().getFontSubstitutions());
            }
        } catch (RuntimeException | IOException | URISyntaxException ex) {
            ReporterPlugin.LOG.err(ex, "Failed to load custom fonts!");
        }

        return fontInfoList;
    }

    /**
     * Plugin default categories are merged into the template's own fields. A missing file is
     * logged as a warning and a read failure at debug level; both return null.
     */
    private FieldCategories initTemplateOptions() {
        File fieldsFile = reportDirectory.resolve(descriptor.getFieldsPath()).toFile();
        if (!fieldsFile.exists()) {
            ReporterPlugin.LOG.warn("fields.xml not found for template: %s", descriptor.getKey());
            return null;
        }
        try {
            try (InputStream is = new FileInputStream(fieldsFile)) {
                FieldCategories categories = FieldFactory.read(is);
                FieldCategories defaultCategories = PluginDataManager
                        .getInstance().getDefaultFieldCategories();
                FieldFactory.populateDefaults(categories, defaultCategories);
                return categories;
            }
        } catch (RuntimeException | IOException ex) {
            ReporterPlugin.LOG.debug(ex, "Failed to get fields.xml for %s!", descriptor.getKey());
        }
        return null;
    }

    /**
     * The final order is: request prepend links, descriptor prepend attachments, the report,
     * request append links, then descriptor append attachments. A merge failure goes to the error
     * handler and the unmerged report is returned. The merge buffers entirely in memory.
     */
    private File mergePDF(File pdfReport, ReportHelper helper) {
        List<String> prependLinks = helper.getExportRequest().getPrependLinks();
        List<String> appendLinks = helper.getExportRequest().getAppendLinks();
        List<File> prependFiles = new ArrayList<>();
        if (prependLinks != null) {
            prependFiles = getFilesFromCache(prependLinks, helper);
        }

        List<File> appendFiles = new ArrayList<>();
        if (appendLinks != null) {
            appendFiles = getFilesFromCache(appendLinks, helper);
        }

        // The prepend and append filters run separately, so one attachment that is flagged both
        // ways lands on both sides.
        Attachments attachments = descriptor.getAttachmentList();
        if (attachments != null && !attachments.getAttachments().isEmpty()) {
            List<File> staticPrependFiles = mapStaticAttachmentsToFiles(attachments.getAttachments().stream()
                    .filter(att -> att.prepend()), helper);
            List<File> staticAppendFiles = mapStaticAttachmentsToFiles(attachments.getAttachments().stream()
                    .filter(att -> att.append()), helper);

            if (!staticPrependFiles.isEmpty()) {
                prependFiles.addAll(staticPrependFiles);
            }
            if (!staticAppendFiles.isEmpty()) {
                appendFiles.addAll(staticAppendFiles);
            }
        }

        if (prependFiles.isEmpty() && appendFiles.isEmpty()) {
            return pdfReport;
        }

        try {
            PDFMergerUtility pdfMerger = new PDFMergerUtility();

            File mergedPdf = PathManager.createTemporaryFile(helper.lockedSession, "pdf").toFile();
            pdfMerger.setDestinationFileName(mergedPdf.getAbsolutePath());

            for (File file : prependFiles) {
                pdfMerger.addSource(file);
            }

            pdfMerger.addSource(pdfReport);

            for (File file : appendFiles) {
                pdfMerger.addSource(file);
            }

            pdfMerger.mergeDocuments(IOUtils.createMemoryOnlyStreamCache());
            return mergedPdf;
        } catch (RuntimeException | IOException ex) {
            helper.supErrHandler.err("pdf-merge-error", "pdf", ex, "Failed to merged pdf files!");
        }

        return pdfReport;
    }

    /**
     * Each link is tried in turn as a template attachment URL, a session file and a remote
     * download. The first hit is kept and links that resolve nowhere are dropped. The result keeps
     * the order of the input links.
     */
    private List<File> getFilesFromCache(List<String> links, ReportHelper helper) {
        List<File> files = new ArrayList<>();
        URI serverBase = PathManager.getServerBase(helper.exchange, true).toURI();
        // Example: the relative form "template/Sales Report/attachments/intro.pdf" gives group 2
        // "intro.pdf". The template name in group 1 is not used; the file is always looked up
        // under this template's attachments directory.
        Pattern attPathPattern = Pattern.compile("template/([\\w\\-\\s]+)/attachments/(.+?\\.pdf)");
        for (String link : links) {
            File cachedFile = null;
            try {
                URI linkUri = new URI(link);
                URI relativeUri = serverBase.relativize(linkUri);
                Matcher matcher = attPathPattern.matcher(relativeUri.toString());
                if (matcher.matches()) {
                    String fileGroup = matcher.group(2);
                    URI filePath = TemplateAttachments.validateRelativePath(fileGroup);
                    if (filePath == null) {
                        ReporterPlugin.LOG.warn("Not a valid preset attachment path: %s", link);
                        // continue moves on to the next link, so a matching URL whose path is
                        // invalid never reaches the session or remote steps.
                        continue;
                    }
                    File attFile = getAttachmentPath().resolve(filePath.getPath()).toFile();
                    if (!attFile.isFile()) {
                        ReporterPlugin.LOG.warn("Attachment file preset doesn't exist: %s", link);
                        // A preset URL whose file is missing is also skipped entirely, without any
                        // fallback.
                        continue;
                    }
                    cachedFile = attFile;
                }
            } catch (RuntimeException | URISyntaxException ex) {
                cachedFile = null;
            }

            if (cachedFile != null) {
                files.add(cachedFile);
                continue;
            }

            try {
                cachedFile = helper.session.getFilePath(new URI(link), FileAccessMode.READ).toFile();
                if (!cachedFile.exists()) {
                    // Thrown so that a missing session file drops into the catch below and the
                    // link goes on to the remote attempt.
                    throw new FileNotFoundException();
                }
                // probeContentType may return null, and that counts as not a PDF.
                String mimeType = Files.probeContentType(cachedFile.toPath());
                if (!MimeConstants.MIME_PDF.equals(mimeType)) {
                    ReporterPlugin.LOG.warn("Attachment file is not a PDF file and will be ignored: %s", link);
                    // A session file that exists but is not a PDF skips the link without trying
                    // the remote download.
                    continue;
                }
            } catch (RuntimeException | ArgumentException | IOException | URISyntaxException ex) {
                cachedFile = null;
            }

            if (cachedFile != null) {
                files.add(cachedFile);
                continue;
            }

            try {
                URI uri = new URI(link);
                if (!UrlSecurityUtils.isSafeRemoteUrl(uri)) {
                    ReporterPlugin.LOG.warn("Attachment link is not a valid or allowed url: %s", link);
                    continue;
                }

                URL url = UrlHelper.parseHttpUrl(uri.toString());
                // The task timeout setting is converted to milliseconds. Example: 30 gives 30000.
                int connectionTimeout = (int) ReporterPlugin.PLUGIN_SETTINGS.reportTaskTimeout() * 1000;
                DownloadOptions statusOptions = UrlSecurityUtils.newDownloadOptions(connectionTimeout);
                // A HEAD request checks the content type first, so a non-PDF link is rejected
                // before anything is downloaded.
                statusOptions.method = "HEAD";
                statusOptions.headFallbackStatus = DownloadOptions.HEAD_NOT_SUPPORTED;
                DownloadStatus status = DownloadHelper.getStatus(url, statusOptions);
                if (!UrlSecurityUtils.matchesMimeType(status.contentType(), List.of(MimeConstants.MIME_PDF))) {
                    ReporterPlugin.LOG.warn("Remote attachment file link is not a pdf file: %s", link);
                    continue;
                }

                cachedFile = PathManager.createTemporaryFile(helper.lockedSession, "pdf").toFile();
                // The download goes to a fresh temp file, and the file is added only if it exists
                // afterwards.
                DownloadHelper.downloadToFile(url, cachedFile.toPath(), UrlSecurityUtils.newDownloadOptions(connectionTimeout));
                if (cachedFile.exists()) {
                    files.add(cachedFile);
                }
            } catch (RuntimeException | BaseException | IOException | URISyntaxException ex) {
                ReporterPlugin.LOG.err(ex, "Failed to resolve attachment link: %s", link);
            }
        }

        return files;
    }

    /**
     * JAXB unmarshals the app data file. A missing file or any unmarshalling error returns null
     * instead of failing construction.
     */
    private TemplateData readTemplateAppData() {
        File dataFile = reportDirectory.resolve(descriptor.getAppdataPath()).toFile();
        if (!dataFile.exists()) {
            return null;
        }

        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(TemplateData.class);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            return (TemplateData) unmarshaller.unmarshal(dataFile);
        } catch (RuntimeException | JAXBException ex) {
            ReporterPlugin.LOG.debug(ex, "Failed to read appadata.xml for template: %s", getUniqueKey());
        }
        return null;
    }

    /**
     * Builds three URI lists: PDFs directly in the attachments folder, in its "prepend" subfolder
     * and in its "append" subfolder. The prepend and append lists stay empty when those subfolders
     * are absent.
     */
    private TemplateAttachments loadTemplateAttachments() {
        File attFolder = this.attachmentsDirectory.toFile();
        if (!attFolder.isDirectory()) {
            return null;
        }

        File prependFolder = new File(attFolder, "prepend");
        File appendFolder = new File(attFolder, "append");
        List<File> attList = Arrays.asList(attFolder.listFiles(this::isPdfFile));
        List<File> prependList = Collections.emptyList();
        List<File> appendList = Collections.emptyList();
        if (prependFolder.isDirectory()) {
            prependList = Arrays.asList(prependFolder.listFiles(this::isPdfFile));
        }
        if (appendFolder.isDirectory()) {
            appendList = Arrays.asList(appendFolder.listFiles(this::isPdfFile));
        }

        return new TemplateAttachments(attList.stream()
                .map(File::toURI).collect(Collectors.toList()),
                prependList.stream()
                        .map(File::toURI).collect(Collectors.toList()),
                appendList.stream()
                        .map(File::toURI).collect(Collectors.toList()));
    }

    /**
     * A name that already looks like a PDF, such as "intro.pdf", is accepted without reading the
     * file. Other names must point to a regular file whose content Tika detects as PDF. Blank
     * names, non-files and detection errors return false.
     */
    private boolean isPdfFile(File dir, String name) {
        if (StringUtils.isBlank(name)) {
            return false;
        }
        final Tika tika = new Tika();

        String mimetype = tika.detect(name);
        if (MimeConstants.MIME_PDF.equals(mimetype)) {
            return true;
        }

        File attFile = null;
        try {
            attFile = new File(dir, name);
            if (!attFile.isFile()) {
                return false;
            }

            mimetype = tika.detect(attFile);
        } catch (RuntimeException | IOException ex) {
            ReporterPlugin.LOG.err(ex, "Failed to identify file as PDF: %s",
                    attFile != null ? attFile.getAbsolutePath() : "N/A");
        }
        return MimeConstants.MIME_PDF.equals(mimetype);
    }

    private File replaceNNBS(File foFile, ReportHelper helper) throws ParserConfigurationException,
            SAXException, IOException, XPathExpressionException, TransformerConfigurationException,
            TransformerException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(foFile);

        XPath xPath = XPathFactory.newInstance().newXPath();
        String expression = "//block/text()[contains(.,'\u202F')] | //inline/text()[contains(.,'\u202F')]";
        XPathExpression expr = xPath.compile(expression);
        NodeList nodes = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
        // When nothing matches, the original file is returned and no rewrite happens.
        if (nodes.getLength() < 1) {
            return foFile;
        }

        // This element is a template and is never inserted itself; each gap gets a deep clone of
        // it.
        Element replacement = document.createElement("fo:inline");
        replacement.setAttribute("font-size", "50%");
        replacement.setTextContent("\u00A0"); // non-breaking space

        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            Node parent = node.getParentNode();
            String content = node.getNodeValue();
            String[] parts = content.split("\u202F", -1);
            int lastItem = parts.length - 1;
            for (int j = 0; j < parts.length; j++) {
                parent.insertBefore(document.createTextNode(parts[j]), node);
                if (j != lastItem) {
                    parent.insertBefore(replacement.cloneNode(true), node);
                }
            }
            // The new nodes are inserted before the original node, so removing it afterwards
            // leaves them in its place.
            parent.removeChild(node);
        }

        // The rewritten DOM goes to a new temp file; the input file is left unchanged.
        File outputFoFile = PathManager.createTemporaryFile(helper.lockedSession, "fo").toFile();
        try (FileOutputStream outStream = new FileOutputStream(outputFoFile)) {
            TransformerFactory.newInstance().newTransformer().transform(
                    new DOMSource(document), new StreamResult(outStream));
        }

        return outputFoFile;
    }

    /**
     * Debug-only check that the request's logo URL resolves through the user agent's resolver.
     * Failures go to the error handler instead of failing the report.
     */
    private void testExternalResources(ReportHelper helper, FOUserAgent foUserAgent) {
        if (!this.descriptor.isDebug()) {
            return;
        }

        TemplateOptions options = helper.templateOptions;
        if (options == null || StringUtils.isBlank(options.getLogoUrl())) {
            return;
        }

        try {
            ReporterPlugin.LOG.debug("Testing external resource resolution...");
            InternalResourceResolver resourceResolver = foUserAgent.getResourceResolver();
            StreamSource src = new StreamSource(resourceResolver.getResource(options.getLogoUrl()));
            src.setSystemId(resourceResolver.getBaseURI().toASCIIString());
        } catch (RuntimeException | IOException | URISyntaxException ex) {
            helper.supErrHandler.err("test-external-resources-error",
                    "test", ex, "External resource resolution test failed!");
        }
    }

    /**
     * Only the first product data language is used. An attachment passes when its lang is
     * "default" or appears as a case-insensitive substring of that language. Example: product
     * language "de-ch" matches both "de" and "ch".
     */
    private List<File> mapStaticAttachmentsToFiles(Stream<Attachment> attachments, ReportHelper helper) {
        String productLang = helper.productDataLanguages.get(0).toLowerCase();
        return attachments
                .filter(att -> "default".equals(att.getLang()) ||
                        productLang.contains(att.getLang().toLowerCase()))
                .collect(
                        Collectors.toMap(
                                att -> att.getKey(), // key mapper
                                Function.identity(), // value
                                (att1, att2) -> { // merger
                                    // prefer the att with specific lang code
                                    String lang1 = att1.getLang();
                                    String lang2 = att2.getLang();
                                    if (!"default".equals(lang1)) {
                                        return att1;
                                    }
                                    if (!"default".equals(lang2)) {
                                        return att2;
                                    }
                                    return att1; // they're the same
                                }))
                .values().stream()
                .map(att -> att.getPath())
                .filter(path -> StringUtils.isNotBlank(path))
                .map(path -> reportDirectory.resolve(path).normalize()) // ensure path is inside report dir
                .filter(path -> path.startsWith(reportDirectory))
                .map(path -> path.toFile())
                .filter(file -> {
                    // If the existence check throws, the error is logged and the file is treated
                    // as absent.
                    try {
                        return file.exists();
                    } catch (Exception ex) {
                        ReporterPlugin.LOG.err(ex, "Error attempting to access attachment: %s",
                                file.getAbsolutePath());
                    }
                    return false;
                })
                .collect(Collectors.toList());
    }

    /**
     * A null view id is sent as an empty string. Only non-subtotal articles are counted, and a
     * failure to post is logged without affecting the report.
     */
    private void postStatisticsEvent(Collection<Article> articles, ReportHelper helper) {
        try {
            String viewId;
            if (helper.exportRequest.viewId != null) {
                viewId = helper.exportRequest.viewId.toString();
            } else {
                viewId = "";
            }
            Funcs.postStatisticsEvent(helper.plugin.getApp(), () -> new ReporterStatsEvent(
                    helper.lockedSession.getSession().getSessionId(),
                    viewId,
                    helper.template.getKey(),
                    (int) articles.stream().filter(art -> !art.getIsSubTotal()).count()));
        } catch (RuntimeException ex) {
            ReporterPlugin.LOG.err(ex, "Failed to post statistics event!");
        }
    }
}
