/*
 * Binds a template's <template> descriptor, holding its identity, file locations, display and
 * sorting settings, attachments and debug flags. The path getters replace a blank value with a
 * default relative location built with the platform file separator, and getVersion falls back to
 * N/A. Other getters return the stored value, so absent strings are null, absent booleans false
 * and an absent sortWeight 0.
 */
package egr.eai.ws.plugins.reporter.fop;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name = "template")
@XmlAccessorType(XmlAccessType.NONE)
public class TemplateDescriptor {

	@XmlElement(name = "version")
	private String version;

	@XmlElement(name = "reporterVersion")
	private String reporterVersion;

	/**
	 * Primitive int, so templates without a sortWeight element all share weight 0.
	 */
	@XmlElement(name = "sortWeight")
	private int sortWeight;

	@XmlElement(name = "key")
	private String key;

	@XmlElement(name = "name")
	private String name;

	@XmlElement(name = "description")
	private String description;

	@XmlElement(name = "templateFile")
	private String templateFile;

	@XmlElement(name = "fonts")
	private String fontPath;

	@XmlElement(name = "i18n")
	private String i18nPath;

	@XmlElement(name = "fields")
	private String fieldsPath;

	/**
	 * Folder holding the template's attachments; defaults to
	 * {@code resources/attachments}.
	 */
	@XmlElement(name = "attachmentsPath")
	private String attachmentsPath;

	@XmlElement(name = "appdata")
	private String appdataPath;
	
	@XmlElement(name = "debug")
	private boolean debug;
	
	@XmlElement(name = "debugFonts")
	private boolean debugFonts;

	/**
	 * Starts as a fresh TemplateCategory, so getCategory is non-null unless setCategory is given
	 * null.
	 */
	@XmlElement(name = "category")
	private TemplateCategory category = new TemplateCategory();

	/**
	 * May be null; getSupportedViews hides that by returning an empty list.
	 */
	@XmlElement(name = "views")
	private TemplateViews views;

	@XmlElement(name = "selectionOptions")
	private SelectionOptions selectionOptions;

	/**
	 * Kept as raw text; nothing here checks it against the SortMode constants.
	 */
	@XmlElement(name = "sortMode")
	private String sortMode;

	@XmlElement(name = "pageBreaksDisabled")
	private boolean pageBreaksDisabled;

	@XmlElement(name = "ignoreFallbackTexts")
	private boolean ignoreFallbackTexts;

	/**
	 * No default applies, so getAttachmentList can return null.
	 */
	@XmlElement(name = "attachments")
	private Attachments attachmentList;

	@XmlElement(name = "accessibility")
	private boolean accessibility;

	public TemplateDescriptor() {
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTemplateFile() {
		return templateFile;
	}

	public void setTemplateFile(String templateFile) {
		this.templateFile = templateFile;
	}

	/**
	 * On a blank value the default is joined with File.separator. It reads resources/fonts on
	 * Unix-like systems and resources\fonts on Windows, while a configured value is returned as
	 * written.
	 */
	public String getFontPath() {
		if (StringUtils.isBlank(fontPath)) {
			return String.join(File.separator, "resources", "fonts");
		} else {
			return fontPath;
		}
	}

	public void setFontPath(String fontPath) {
		this.fontPath = fontPath;
	}

	/**
	 * Same blank-to-default rule as getFontPath, with resources/i18n as the default.
	 */
	public String getI18nPath() {
		if (StringUtils.isBlank(i18nPath)) {
			return String.join(File.separator, "resources", "i18n");
		} else {
			return i18nPath;
		}
	}

	public void setI18nPath(String i18nPath) {
		this.i18nPath = i18nPath;
	}

	/**
	 * The default is a bare file name, fields.xml, with no folder part.
	 */
	public String getFieldsPath() {
		if (StringUtils.isBlank(fieldsPath)) {
			return "fields.xml";
		} else {
			return fieldsPath;
		}
	}

	public void setFieldsPath(String fieldsPath) {
		this.fieldsPath = fieldsPath;
	}

	/**
	 * Unlike getReporterVersion, a blank version is reported as N/A, for example for an empty
	 * <version/> element.
	 */
	public String getVersion() {
		if (StringUtils.isBlank(version)) {
			return "N/A";
		} else {
			return version;
		}
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getSortWeight() {
		return sortWeight;
	}

	public void setSortWeight(int sortWeight) {
		this.sortWeight = sortWeight;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean isDebugFonts() {
		return debugFonts;
	}

	public void setDebugFonts(boolean debugFonts) {
		this.debugFonts = debugFonts;
	}

	/**
	 * No default: returns null when the element is absent.
	 */
	public String getReporterVersion() {
		return reporterVersion;
	}

	public void setReporterVersion(String reporterVersion) {
		this.reporterVersion = reporterVersion;
	}

	public TemplateCategory getCategory() {
		return category;
	}

	public void setCategory(TemplateCategory category) {
		this.category = category;
	}

	/**
	 * The default is resources/attachments, built the same way as the font folder.
	 */
	public String getAttachmentsPath() {
		if (StringUtils.isBlank(attachmentsPath)) {
			return String.join(File.separator, "resources", "attachments");
		} else {
			return attachmentsPath;
		}
	}

	public void setAttachmentsPath(String attachmentsPath) {
		this.attachmentsPath = attachmentsPath;
	}

	/**
	 * The default is appdata.xml, a single file name like the fields default.
	 */
	public String getAppdataPath() {
		if (StringUtils.isBlank(appdataPath)) {
			return "appdata.xml";
		} else {
			return appdataPath;
		}
	}

	public void setAppdataPath(String appdataPath) {
		this.appdataPath = appdataPath;
	}

	public TemplateViews getViews() {
		return views;
	}

	public void setViews(TemplateViews views) {
		this.views = views;
	}

	/**
	 * Never null: a missing views element and a views element without view children both give an
	 * empty list, through TemplateViews.getViews.
	 */
	public List<String> getSupportedViews() {
		if (views == null) {
			return Collections.emptyList();
		}
		return views.getViews();
	}

	public SelectionOptions getSelectionOptions() {
		return selectionOptions;
	}

	public void setSelectionOptions(SelectionOptions selectionOptions) {
		this.selectionOptions = selectionOptions;
	}

	public String getSortMode() {
		return sortMode;
	}

	public void setSortMode(String sortMode) {
		this.sortMode = sortMode;
	}

	public boolean isPageBreaksDisabled() {
		return pageBreaksDisabled;
	}

	public void setPageBreaksDisabled(boolean pageBreaksDisabled) {
		this.pageBreaksDisabled = pageBreaksDisabled;
	}

	public boolean isIgnoreFallbackTexts() {
		return ignoreFallbackTexts;
	}

	public void setIgnoreFallbackTexts(boolean ignoreFallbackTexts) {
		this.ignoreFallbackTexts = ignoreFallbackTexts;
	}

	public Attachments getAttachmentList() {
		return attachmentList;
	}

	public void setAttachmentList(Attachments attachmentList) {
		this.attachmentList = attachmentList;
	}

	/**
	 * Named with get rather than is; returns false when the element is absent.
	 */
	public boolean getAccessibility() {
		return accessibility;
	}

	public void setAccessibility(boolean accessibility) {
		this.accessibility = accessibility;
	}
}
