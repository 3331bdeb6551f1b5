/*
 * Turns a FopTemplate into a serializable summary for one locale, used when listing templates to
 * callers. Instances come only from fromTemplate, which copies the template's keys, localized name
 * and description, version and sort weight. It reads category, supported views, selection options
 * and the page-break flag from the template descriptor. All fields are then fixed except the
 * page-break flag, which has a setter.
 */
package egr.eai.ws.plugins.reporter.template;

import egr.eai.ws.plugins.reporter.fop.FopTemplate;
import egr.eai.ws.plugins.reporter.fop.SelectionOptions;
import egr.eai.ws.plugins.reporter.fop.TemplateCategory;
import egr.eai.ws.plugins.reporter.fop.TemplateDescriptor;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TemplateInformation implements Serializable {

    private String description;
    /**
     * Unique key of the template, the one used as the cache key; templateKey below holds the
     * template's plain key.
     */
    private String key;
    private String templateKey;
    private String name;
    /**
     * Either "owds" for a template that carries remote template data or "server" otherwise.
     */
    private String source;
    private int sortWeight;
    private String version;
    private TemplateCategory category;
    private List<Map<String, Object>> properties;
    private List<String> views;
    private SelectionOptions selectionOptions;
    private boolean pageBreaksDisabled;

    /**
     * Private so that every instance is filled by fromTemplate.
     */
    private TemplateInformation() {

    }

    public static TemplateInformation fromTemplate(FopTemplate template, Locale locale) {
        TemplateInformation instance = new TemplateInformation();
        // A template without a descriptor fails at the category read with a NullPointerException,
        // which the template list in TemplateManager catches and logs as a RuntimeException.
        final TemplateDescriptor descriptor = template.getDescriptor();
        instance.key = template.getUniqueKey();
        instance.templateKey = template.getKey();
        instance.name = template.getName(locale);
        instance.version = template.getVersion();
        instance.sortWeight = template.getSortWeight();
        instance.description = template.getDescription(locale);
        if (template.getRemoteTemplateData() != null) {
            instance.source = "owds";
        } else {
            instance.source = "server";
        }
        instance.category = descriptor.getCategory();
        // Always an immutable empty list, so callers adding to getProperties get
        // UnsupportedOperationException.
        instance.properties = Collections.emptyList();
        instance.views = descriptor.getSupportedViews();
        instance.selectionOptions = descriptor.getSelectionOptions();
        instance.pageBreaksDisabled = descriptor.isPageBreaksDisabled();
        return instance;
    }

    public String getDescription() {
        return description;
    }

    public String getKey() {
        return key;
    }

    public String getTemplateKey() {
        return templateKey;
    }

    public String getName() {
        return name;
    }

    public String getSource() {
        return source;
    }

    public List<Map<String, Object>> getProperties() {
        return properties;
    }

    public int getSortWeight() {
        return sortWeight;
    }

    public String getVersion() {
        return version;
    }

    public TemplateCategory getCategory() {
        return category;
    }

    public List<String> getViews() {
        return views;
    }

    public SelectionOptions getSelectionOptions() {
        return selectionOptions;
    }

    public boolean isPageBreaksDisabled() {
        return pageBreaksDisabled;
    }

    public void setPageBreaksDisabled(boolean pageBreaksDisabled) {
        this.pageBreaksDisabled = pageBreaksDisabled;
    }

}
