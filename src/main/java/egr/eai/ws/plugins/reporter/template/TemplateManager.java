/*
 * Keeps the cache of report templates read from disk and merges it with templates held by
 * RemoteTemplateManager. Each subdirectory of the configured template directory holds one
 * template: its template.xml is unmarshalled with JAXB into a TemplateDescriptor, checked against
 * the plugin version, wrapped in a FopTemplate and stored under its unique key. The constructor
 * fills both caches, local before remote, and the merged views let a remote template replace a
 * local one with the same key.
 */
package egr.eai.ws.plugins.reporter.template;

import static egr.eai.ws.plugins.ReporterPlugin.LOG;
import static egr.eai.ws.plugins.ReporterPlugin.PLUGIN_SETTINGS;

import egr.eai.types.Version;
import egr.eai.ws.plugins.ReporterPlugin;
import egr.eai.ws.plugins.reporter.fop.FopTemplate;
import egr.eai.ws.plugins.reporter.fop.TemplateDescriptor;
import egr.eai.ws.plugins.reporter.remote.OWDSException;
import egr.eai.ws.plugins.reporter.remote.OWDSRequest;
import egr.eai.ws.plugins.reporter.remote.RemoteTemplateManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang3.StringUtils;

public final class TemplateManager {

    private final RemoteTemplateManager remoteTemplateManager;
    /**
     * Only templates loaded from disk, keyed by unique key; updateTemplateCache clears and refills
     * it.
     */
    private final Map<String, FopTemplate> templates;
    private final Version pluginVersion;

    public TemplateManager(ReporterPlugin plugin) {
        this.pluginVersion = plugin.getPluginProxy().getPluginVersion();
        this.templates = new HashMap<>();
        // remoteTemplateManager must be assigned before refreshTemplateCache runs, because the
        // refresh updates the remote cache too.
        this.remoteTemplateManager = new RemoteTemplateManager(plugin, this);
        refreshTemplateCache();
    }

    /**
     * Only templates whose category key is listed pass, and "*" lets every category through; a
     * template whose information cannot be built is logged and dropped.
     */
    public List<TemplateInformation> getTemplateList(List<String> categoryKeys, OWDSRequest owdsRequest, Locale locale) {
        final List<String> categories = new ArrayList<>();
        if (categoryKeys != null) {
            categories.addAll(categoryKeys);
        }
        // A null or empty key list becomes ["default"].
        if (categories.isEmpty()) {
            categories.add("default");
        }

        final Map<String, FopTemplate> userTemplates = new HashMap<>();
        userTemplates.putAll(this.templates);
        // Remote templates are fetched only for requests with a token; a fetch failure is logged
        // at debug level and the list is built from local templates alone.
        if (owdsRequest.hasToken()) {
            try {
                // Added after the local ones, so a remote template overwrites a local one with the
                // same unique key.
                userTemplates.putAll(remoteTemplateManager.getTemplates(owdsRequest));
            } catch (OWDSException ex) {
                LOG.debug(ex, "Failed to retrieve owds templates!");
            }
        }

        return userTemplates.values().stream()
                .map(template -> {
                    try {
                        return TemplateInformation.fromTemplate(template, locale);
                    } catch (RuntimeException ex) {
                        LOG.err(ex, "Failed to read template information: %s", template.getUniqueKey());
                        return null;
                    }
                })
                .filter(info -> info != null && (categories.contains("*") || categories.contains(info.getCategory().getKey())))
                .collect(Collectors.toList());
    }

    public Map<String, FopTemplate> getTemplates() {
        final Map<String, FopTemplate> templateCache = new HashMap<>();
        templateCache.putAll(this.templates);
        templateCache.putAll(this.remoteTemplateManager.getTemplateCache());
        return templateCache;
    }

    /**
     * Frees and drops every cached template first, so a missing template directory leaves the
     * local cache empty. Only direct subdirectories are read; plain files are skipped.
     */
    public void updateTemplateCache() {
        templates.values().forEach(tmpl -> freeTemplateResources(tmpl));
        templates.clear();
        final File templateDirectory = PLUGIN_SETTINGS.templateDirectory();
        if (templateDirectory.isDirectory() == false) {
            LOG.debug("Missing template directory: %s", templateDirectory);
            return;
        }

        final File[] entries = templateDirectory.listFiles();
        LOG.info("Loading template cache from: %s", templateDirectory.getAbsolutePath());
        // File.listFiles gives no order, so when two directories yield the same unique key, which
        // one stays in the cache is not fixed.
        for (File entry : entries) {
            if (entry.isDirectory()) {
                parseTemplate(entry.toPath());
            }
        }
        LOG.info("Finished loading template cache");
    }

    public void refreshTemplateCache() {
        updateTemplateCache();
        remoteTemplateManager.updateTemplateCache();
    }

    /**
     * Returns null when the directory has no template.xml or when that file cannot be
     * unmarshalled; the parse error is logged by readXMLTemplateDescriptor.
     */
    public TemplateDescriptor readTemplateData(Path reportDirectory) {
        final File dir = reportDirectory.toFile();
        final File descriptor = new File(dir, "template.xml");

        TemplateDescriptor data = null;
        if (descriptor.exists()) {
            data = readXMLTemplateDescriptor(descriptor);
        }
        return data;
    }

    /**
     * A blank reporter version means no requirement. Example: plugin version 2.1 against a
     * required 2.3 gives compareTo below zero, logs a warning and returns false; a required
     * version that Version.parse cannot read surfaces as ParseException.
     */
    public boolean validateVersion(TemplateDescriptor descriptor) throws ParseException {
        String requiredVersionString = descriptor.getReporterVersion();
        if (StringUtils.isNotBlank(requiredVersionString)) {
            final Version requiredVersion = Version.parse(requiredVersionString.toString());
            if (pluginVersion.compareTo(requiredVersion) < 0) {
                LOG.warn("%s template cannot be used. Requires plugin version %s.", descriptor.getKey(), requiredVersion.toString());
                return false;
            }
        }
        return true;
    }

    /**
     * Every failure, including a missing descriptor raised here as FileNotFoundException, is
     * logged at debug level and the directory is skipped; a version mismatch returns without
     * adding anything.
     */
    private void parseTemplate(Path reportDirectory) {
        try {
            final TemplateDescriptor descriptor = readTemplateData(reportDirectory);
            if (descriptor == null) {
                throw new FileNotFoundException("No template descriptor found for template: " + reportDirectory.toAbsolutePath().toString());
            }

            if (!validateVersion(descriptor)) {
                return;
            }

            final FopTemplate template = new FopTemplate(reportDirectory, descriptor);
            this.templates.put(template.getUniqueKey(), template);
            LOG.info("Loaded template to cache: %s", template.getUniqueKey());
        } catch (RuntimeException | ParseException | FileNotFoundException | MalformedURLException ex) {
            LOG.debug(ex, "Failed to load report: %s", reportDirectory);
        }
    }

    private void freeTemplateResources(FopTemplate template) {
        if (template == null) {
            return;
        }
        try {
            // An IOException from flush is only logged, so updateTemplateCache still goes on to
            // clear and reload.
            template.flush();
        } catch (IOException ex) {
            LOG.err(ex, "Failed to free template resources!");
        }
    }

    private TemplateDescriptor readXMLTemplateDescriptor(File descriptor) {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(TemplateDescriptor.class);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            return (TemplateDescriptor) unmarshaller.unmarshal(descriptor);
        } catch (RuntimeException | JAXBException ex) {
            LOG.err(ex, "Failed to read template descriptor file: %s", descriptor.getName());
        }
        return null;
    }

}
