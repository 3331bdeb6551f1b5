/*
 * Keeps a local cache of report templates held on a remote data store and returns the templates
 * listed for a caller. getTemplates fetches the metadata list, reuses cached templates whose
 * metadata is unchanged and downloads the rest in parallel on a fixed pool. Each download wipes
 * the template's directory, writes a descriptor, stores and extracts the zip and builds a
 * template. updateTemplateCache rebuilds the three maps from those directories. The maps are
 * shared by both paths and change together: id to metadata, id to template key, and template key
 * to template.
 */
package egr.eai.ws.plugins.reporter.remote;

import egr.asotils.helper.PathHelper;
import egr.asotils.helper.UrlHelper;
import egr.eai.ws.plugins.ReporterPlugin;
import egr.asotils.helper.NamedThreadFactory;
import egr.eai.ws.plugins.reporter.fop.FopTemplate;
import egr.eai.ws.plugins.reporter.fop.TemplateDescriptor;
import egr.eai.ws.plugins.reporter.template.TemplateManager;
import egr.eai.ws.plugins.reporter.util.UrlSecurityUtils;
import egr.generic.HashBiMap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.module.jaxb.JaxbAnnotationModule;

public class RemoteTemplateManager
{

	/**
	 * Descriptor name written into, and looked for in, each per-template directory.
	 */
	private static final String TEMPLATE_DATA_FILENAME = "template-data.xml";
	private final ReporterPlugin plugin;
	private final TemplateManager manager;
	/**
	 * Remote id to the template's unique key; used with remoteTemplates to find a cached template
	 * by id.
	 */
	private final Map<String, String> templateKeyMap;
	/**
	 * Last metadata seen per remote id, compared by requiresUpdate to decide on a download.
	 */
	private final Map<String, RemoteTemplateData> remoteTemplateData;
	private final Map<String, FopTemplate> remoteTemplates;
	private final ObjectMapper objectMapper;
	private final ExecutorService asyncRequestPool;
	private final int connectionTimeout;

	public RemoteTemplateManager(ReporterPlugin plugin, TemplateManager manager)
	{
		this.plugin = plugin;
		this.manager = manager;
		this.objectMapper = JsonMapper.builder()
				.addModule(new JaxbAnnotationModule())
				.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.build();
		this.templateKeyMap = new HashBiMap();
		this.remoteTemplateData = new HashMap<>();
		this.remoteTemplates = new HashMap<>();
		this.asyncRequestPool = initExecutor();
		// The setting is scaled by 1000 for the millisecond timeouts of HttpURLConnection; a
		// setting of 30 gives 30000 ms for both connecting and reading.
		this.connectionTimeout = (int) ReporterPlugin.PLUGIN_SETTINGS.reportTaskTimeout() * 1000;
	}

	/**
	 * Returns templates keyed by unique key, or an empty map when the caller has no token or the
	 * list is empty. Invalid list entries are skipped in both passes. Remote errors surface as
	 * OWDSException with the remote status, while other failures during the parallel downloads
	 * become 500.
	 */
	public Map<String, FopTemplate> getTemplates(OWDSRequest owdsRequest) throws OWDSException
	{
		List<RemoteTemplateData> templateList = getTemplateList(owdsRequest);
		if (templateList.isEmpty()) {
			return Collections.emptyMap();
		}

		// Get valid cached templates
		Map<String, FopTemplate> userTemplates = new HashMap<>();
		// Unchanged entries resolve from id to key to template; an id with no key mapping, such as
		// one whose last download failed, is dropped here.
		templateList.stream()
				.filter(RemoteTemplateData::isValid)
				.filter(rtd -> !requiresUpdate(rtd))
				.map(rtd -> templateKeyMap.get(rtd.getId()))
				.filter(tKey -> StringUtils.isNotBlank(tKey))
				.map(tKey -> remoteTemplates.get(tKey))
				.forEach((template) -> {
					userTemplates.put(template.getUniqueKey(), template);
				});

		// Download new templates
		List<Callable<RemoteTemplate>> asyncRequestProcesses = templateList.stream()
				.filter(RemoteTemplateData::isValid)
				.filter(this::requiresUpdate)
				.<Callable<RemoteTemplate>>map(templateData -> () -> getCachedTemplate(templateData, owdsRequest))
				.collect(Collectors.toList());

		// Process requests
		try {
			for (Future<RemoteTemplate> promise : asyncRequestPool.invokeAll(asyncRequestProcesses)) {
				RemoteTemplate remoteTemplate = promise.get();
				// Metadata is recorded even when the template is null, so an unchanged entry is
				// not requested again until its metadata changes or the cache is rebuilt.
				remoteTemplateData.put(remoteTemplate.getTemplateData().getId(), remoteTemplate.getTemplateData());
				FopTemplate cachedTemplate = remoteTemplate.getTemplate();
				if (cachedTemplate != null) {
					// Registers the template in both maps so the next call finds it through the
					// cached path.
					storeInTemplateCache(cachedTemplate);
					userTemplates.put(cachedTemplate.getUniqueKey(), cachedTemplate);
				} else {
					// A failed reload leaves no freed template in the cache
					remoteTemplates.remove(templateKeyMap.remove(remoteTemplate.getTemplateData().getId()));
				}
			}
			return userTemplates;
		}
		catch (ExecutionException ex) {
			// get wraps a task's exception; an OWDSException from a download is rethrown unchanged
			// so the caller sees the remote status code.
			Throwable cause = ex.getCause();
			if (cause instanceof OWDSException) {
				throw (OWDSException) cause;
			} else {
				throw new OWDSException(500, ex);
			}
		}
		catch (RuntimeException | InterruptedException ex) {
			throw new OWDSException(500, ex);
		}
	}

	/**
	 * Returns the live map itself, so later changes made by this manager show through to the
	 * caller.
	 */
	public Map<String, FopTemplate> getTemplateCache()
	{
		return remoteTemplates;
	}

	/**
	 * Flushes every cached template and clears all three maps before rescanning, so nothing from
	 * the previous state survives. Each subdirectory with a valid descriptor is recorded, and its
	 * metadata is kept even if the template itself fails to load.
	 */
	public void updateTemplateCache()
	{
		remoteTemplates.values().forEach(template -> {
			freeTemplateResources(template);
		});
		remoteTemplates.clear();
		templateKeyMap.clear();
		remoteTemplateData.clear();

		File parentDir = getTemplateParent().toFile();
		if (!parentDir.isDirectory()) {
			return;
		}

		File[] entries = parentDir.listFiles();
		for (File entry : entries) {
			if (entry.isDirectory()) {
				File templateDataFile = new File(entry, TEMPLATE_DATA_FILENAME);
				RemoteTemplateData templateData = loadTemplateDataFromFile(templateDataFile);
				if (templateData == null) {
					continue;
				}
				remoteTemplateData.put(templateData.getId(), templateData);
				loadCachedTemplate(entry.toPath(), templateData);
			}
		}
		ReporterPlugin.LOG.info("Finished loading remote template cache!");
	}

	/**
	 * Without a token no request is made and the list is empty. The body is read in full before
	 * the status is checked, and any status other than 200 throws with that status and the body as
	 * message. OWDSException is not caught below, so it keeps its code, while I/O and parse
	 * failures become 500.
	 */
	private List<RemoteTemplateData> getTemplateList(OWDSRequest owdsRequest) throws OWDSException
	{
		if (!owdsRequest.hasToken()) {
			return Collections.emptyList();
		}
		try {
			HttpURLConnection http = connectToDataStore("/api/v1/reporting_templates", owdsRequest);
			int code = http.getResponseCode();
			String response;

			try (InputStream responseStream = getResponseStream(http, code)) {
				response = IOUtils.toString(responseStream, Charset.forName("UTF-8"));
				http.disconnect();
			}

			List<RemoteTemplateData> list;
			switch (code) {
				case 200:
					list = objectMapper.readValue(response, new TypeReference<List<RemoteTemplateData>>()
					{
					});
					break;
				default:
					throw new OWDSException(code, response);
			}
			return list;
		}
		catch (RuntimeException | IOException ex) {
			throw new OWDSException(500, "Failed to get template list!", ex);
		}
	}

	/**
	 * True for an id never seen, or one whose id, fileId or timestamps differ from the recorded
	 * metadata.
	 */
	private boolean requiresUpdate(RemoteTemplateData templateData)
	{
		RemoteTemplateData cachedData = remoteTemplateData.get(templateData.getId());
		return (cachedData == null) || !templateData.equals(cachedData);
	}

	/**
	 * Runs on a pool thread. It checks the cached template's own metadata once more, and only when
	 * that differs is the old template flushed and a fresh copy downloaded. The returned pair can
	 * hold a null template.
	 */
	private RemoteTemplate getCachedTemplate(RemoteTemplateData templateData, OWDSRequest owdsRequest) throws OWDSException
	{
		FopTemplate cachedTemplate = remoteTemplates.get(templateKeyMap.get(templateData.getId()));
		if ((cachedTemplate == null) || !templateData.equals(cachedTemplate.getRemoteTemplateData())) {
			ReporterPlugin.LOG.info("Downloading template from OWDS: %s", templateData.getName());
			freeTemplateResources(cachedTemplate);
			cachedTemplate = cacheTemplate(templateData, owdsRequest);
		}
		return new RemoteTemplate(cachedTemplate, templateData);
	}

	/**
	 * Null when nothing was downloaded or when extraction or loading fails. Those failures are
	 * only logged, while errors from the download itself propagate as OWDSException.
	 */
	private FopTemplate cacheTemplate(RemoteTemplateData templateData, OWDSRequest owdsRequest) throws OWDSException
	{
		ZipFile zipFile = downloadZipFile(templateData, owdsRequest);
		if (zipFile == null) {
			return null;
		}

		FopTemplate template = null;

		try {
			File templateDir = getTemplateDir(templateData);
			// Extracts into the same directory that holds the zip and descriptor, the one prepared
			// by createNewCacheFiles.
			zipFile.extractAll(templateDir.getAbsolutePath());
			template = initTemplate(templateDir.toPath(), templateData);
		}
		catch (ZipException ex) {
			ReporterPlugin.LOG.err(ex, "Failed to extract template archive!");
		}
		catch (RuntimeException | ParseException | FileNotFoundException | InterruptedException | MalformedURLException ex) {
			ReporterPlugin.LOG.debug(ex, "Failed to load report: %s", templateData.getId());
		}

		return template;
	}

	/**
	 * Returns null without making a request when the metadata is missing or invalid or the token
	 * is missing. On 200 the body is streamed into the template's cache directory and opened as a
	 * zip; any other status throws with the body as message.
	 */
	private ZipFile downloadZipFile(RemoteTemplateData templateData, OWDSRequest owdsRequest) throws OWDSException
	{
		if (templateData == null || !templateData.isValid() || !owdsRequest.hasToken()) {
			return null;
		}

		try {
			HttpURLConnection http = connectToDataStore("/api/v1/reporting_templates/files/" + templateData.getFileId(), owdsRequest);
			int code = http.getResponseCode();
			try (InputStream responseStream = getResponseStream(http, code)) {
				switch (code) {
					case 200:
						File zipFile = createNewCacheFiles(templateData);
						FileUtils.copyInputStreamToFile(responseStream, zipFile);
						http.disconnect();
						return new ZipFile(zipFile);
					default: {
						String response = IOUtils.toString(responseStream, Charset.forName("UTF-8"));
						http.disconnect();
						throw new OWDSException(code, response);
					}
				}
			}
		}
		catch (RuntimeException | IOException ex) {
			throw new OWDSException(500, "Failed to download template file!", ex);
		}
	}

	/**
	 * Accepts null so callers can pass a template that was never cached; a flush failure is only
	 * logged.
	 */
	private void freeTemplateResources(FopTemplate template)
	{
		if (template == null) {
			return;
		}
		try {
			template.flush();
		}
		catch (IOException ex) {
			ReporterPlugin.LOG.err(ex, "Failed to free template resources!");
		}
	}

	/**
	 * Deletes any earlier directory first so files from an older archive do not mix with the new
	 * one. It then writes the descriptor that updateTemplateCache later looks for and returns the
	 * location for the zip named by fileName.
	 */
	private File createNewCacheFiles(RemoteTemplateData templateData) throws IOException
	{
		File templateDir = getTemplateDir(templateData);
		if (templateDir.exists()) {
			FileUtils.deleteDirectory(templateDir);
		}
		templateDir.mkdirs();
		saveTemplateDataToFile(templateData, new File(templateDir, TEMPLATE_DATA_FILENAME));
		return PathHelper.secureResolvePath(templateDir.toPath(), templateData.getFileName()).toFile();
	}

	private Path getTemplateParent()
	{
		return plugin.getPluginDataDir().resolve("templates");
	}

	/**
	 * One directory per remote id under the plugin's templates folder; isValid limits the id to
	 * letters, digits, underscore and hyphen.
	 */
	private File getTemplateDir(RemoteTemplateData templateData)
	{
		return PathHelper.secureResolvePath(getTemplateParent(), templateData.getId()).toFile();
	}

	/**
	 * A write failure is only logged. The download still proceeds, but without a descriptor the
	 * directory is skipped by the next updateTemplateCache.
	 */
	private void saveTemplateDataToFile(RemoteTemplateData templateData, File file)
	{
		try (BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(file))) {
			JAXBContext contextObj = JAXBContext.newInstance(RemoteTemplateData.class);
			Marshaller marshaller = contextObj.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller.marshal(templateData, fout);
		}
		catch (Exception ex) {
			ReporterPlugin.LOG.err(ex, "Failed to save template data!");
		}
	}

	/**
	 * Returns null when the file is missing, its root is not a template element, its data fails
	 * isValid, or it cannot be read or parsed.
	 */
	private RemoteTemplateData loadTemplateDataFromFile(File file)
	{
		if (!file.exists()) {
			return null;
		}
		// The descriptor may come from an extracted archive, so DTDs and external entities are not resolved
		XMLInputFactory inputFactory = XMLInputFactory.newFactory();
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		try (InputStream in = new FileInputStream(file)) {
			JAXBContext contextObj = JAXBContext.newInstance(RemoteTemplateData.class);
			Unmarshaller unmarshaller = contextObj.createUnmarshaller();
			XMLStreamReader reader = inputFactory.createXMLStreamReader(in);
			Object object = unmarshaller.unmarshal(reader);
			if (!(object instanceof RemoteTemplateData)) {
				return null;
			}
			RemoteTemplateData templateData = (RemoteTemplateData) object;
			if (templateData.isValid()) {
				return templateData;
			}
		}
		catch (RuntimeException | JAXBException | XMLStreamException | IOException ex) {
			ReporterPlugin.LOG.err(ex, "Failed to load template data from descriptor file!");
		}
		return null;
	}

	/**
	 * Builds the full URL from the OWDS base, which can mean a service lookup on every call, and
	 * refuses it with 502 when the address check fails. Redirects are off, and the Authorization
	 * header carries the Bearer value from the request. The caller reads the response and
	 * disconnects.
	 */
	private HttpURLConnection connectToDataStore(String apiPath, OWDSRequest owdsRequest) throws MalformedURLException, IOException, OWDSException
	{
		String dataStoreUrl = getDataStoreURL(apiPath, owdsRequest);
		if (!UrlSecurityUtils.isSafeRemoteUrl(dataStoreUrl)) {
			throw new OWDSException(502, "The datastore address is not allowed: " + dataStoreUrl);
		}
		URL url = UrlHelper.parseHttpUrl(dataStoreUrl);
		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		http.setInstanceFollowRedirects(false);
		http.setRequestProperty("Accept", "application/json");
		http.setRequestProperty("Authorization", owdsRequest.getAuthToken());
		http.setConnectTimeout(connectionTimeout);
		http.setReadTimeout(connectionTimeout);
		return http;
	}

	private String getDataStoreURL(String apiPath, OWDSRequest owdsRequest) throws OWDSException
	{
		return getOWDSUrl(owdsRequest) + apiPath;
	}

	/**
	 * Accepts null arguments. A directory that is not a usable template is skipped after logging,
	 * and its metadata stays recorded.
	 */
	private void loadCachedTemplate(Path reportDirectory, RemoteTemplateData templateData)
	{
		if (reportDirectory == null || templateData == null) {
			return;
		}
		try {
			FopTemplate template = initTemplate(reportDirectory, templateData);
			if (template == null) {
				return;
			}
			ReporterPlugin.LOG.info("Loading remote template from cache: %s", template.getUniqueKey());
			storeInTemplateCache(template);
		}
		catch (RuntimeException | ParseException | FileNotFoundException | InterruptedException | MalformedURLException ex) {
			ReporterPlugin.LOG.debug(ex, "Failed to load report: %s", reportDirectory);
		}
	}

	/**
	 * Returns null when the directory is not an FOP template, its descriptor is missing, or its
	 * version is rejected. The template keeps the remote metadata so later comparisons can use it.
	 */
	private FopTemplate initTemplate(Path reportDirectory, RemoteTemplateData templateData) throws MalformedURLException, FileNotFoundException, InterruptedException, ParseException
	{
		Path fopRoot;
		TemplateDescriptor descriptor;
		try {
			fopRoot = FopTemplate.validateTemplateDirectory(reportDirectory);
			descriptor = manager.readTemplateData(fopRoot);
		}
		catch (RuntimeException | FileNotFoundException ex) {
			ReporterPlugin.LOG.warn(ex, "Remote template is not an FOP template: %s", templateData.getName());
			return null;
		}
		if (fopRoot == null || descriptor == null || !manager.validateVersion(descriptor)) {
			return null;
		}
		return new FopTemplate(fopRoot, descriptor, templateData);
	}

	/**
	 * Without a service key the configured data store URL is used directly. With one, the service
	 * endpoint for that key is queried and its "OWDS" entry becomes the base; a non-200 status
	 * throws with that status, and other failures become 500.
	 */
	private String getOWDSUrl(OWDSRequest owdsRequest) throws OWDSException
	{
		if (!owdsRequest.hasServiceKey()) {
			return ReporterPlugin.PLUGIN_SETTINGS.remoteTemplatesURL();
		}
		String serviceUrlString = "https://login.vendor.example/services/v1/" + owdsRequest.getServiceKey();
		try {
			if (!UrlSecurityUtils.isSafeRemoteUrl(serviceUrlString)) {
				throw new OWDSException(502, "The service address is not allowed: " + serviceUrlString);
			}
			URL serviceUrl = UrlHelper.parseHttpUrl(serviceUrlString);
			HttpURLConnection http = (HttpURLConnection) serviceUrl.openConnection();
			http.setInstanceFollowRedirects(false);
			http.setConnectTimeout(connectionTimeout);
			http.setReadTimeout(connectionTimeout);
			http.setRequestProperty("Accept", "application/json");
			int code = http.getResponseCode();

			String response;
			try (InputStream responseStream = getResponseStream(http, code)) {
				response = IOUtils.toString(responseStream, Charset.forName("UTF-8"));
				http.disconnect();
			}

			String owdsUrl;
			switch (code) {
				default:
					throw new OWDSException(code, response);
				case 200:
					ServiceResponse services = objectMapper.readValue(response, ServiceResponse.class);
					owdsUrl = services.getOwdsUrl();
			}
			return owdsUrl;
		}
		catch (RuntimeException | IOException ex) {
			throw new OWDSException(500, "Failed to retrieve OWDS url from: " + serviceUrlString, ex);
		}
	}

	/**
	 * The body of the answer: an error status has it on the error stream, which is null when the
	 * body is empty.
	 */
	private static InputStream getResponseStream(HttpURLConnection http, int code) throws IOException
	{
		return (code < 400) ? http.getInputStream() : Objects.requireNonNullElse(http.getErrorStream(), InputStream.nullInputStream());
	}

	/**
	 * Both maps must be updated together, since lookups by id go through templateKeyMap to
	 * remoteTemplates.
	 */
	private void storeInTemplateCache(FopTemplate template)
	{
		remoteTemplates.put(template.getUniqueKey(), template);
		templateKeyMap.put(template.getRemoteTemplateData().getId(), template.getUniqueKey());
	}

	/**
	 * Core and maximum size are equal and the queue is unbounded, so at most threadPoolSize
	 * downloads run at once and the rest wait in the queue.
	 */
	private static ExecutorService initExecutor()
	{
		BlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<>();
		int threadPoolSize = ReporterPlugin.PLUGIN_SETTINGS.threadPoolSize();
		return new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 60L, TimeUnit.SECONDS, blockingQueue, new NamedThreadFactory("reporter-owds-pool"), new ThreadPoolExecutor.AbortPolicy());
	}

}
