/*
 * Describes one input field of a report template, bound from a <field> element, with its key and
 * label inherited from NamedNode. Most flags are nullable Boolean so an unset value can be told
 * apart from false. getX returns the raw object, which FieldFactory.populateDefaults uses to
 * decide what to fill from defaults, while isX maps null to false for ordinary callers. Default
 * values and min/max bounds stay strings and are parsed on demand by typed getters. equals
 * compares only key, label, type, default value and options.
 */
package egr.eai.ws.plugins.reporter.model.fields;

import egr.eai.ws.plugins.reporter.fop.TemplateViews;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name = "field")
@XmlAccessorType(XmlAccessType.NONE)
public class Field extends NamedNode implements Serializable {

    @XmlAttribute(name = "invisible")
    private Boolean invisible;
    @XmlElement(name = "type")
    private String type;
    @XmlElement(name = "multiline")
    private Boolean multiline;
    @XmlElement(name = "jsonFormat")
    private Boolean jsonFormat;
    @XmlElement(name = "isUrl")
    private Boolean isUrl;
    @XmlElement(name = "allowedMimeTypes")
    private String allowedMimeTypes;
    @XmlElement(name = "default")
    private String defaultValue;
    @XmlElement(name = "options")
    private Options options;
    @XmlElement(name = "minValue")
    private String minValue;
    @XmlElement(name = "maxValue")
    private String maxValue;
    @XmlElement(name = "views")
    private TemplateViews views;
    @XmlElement(name = "select")
    private String select;
    @XmlElement(name = "multiselect")
    private Boolean multiselect;
    @XmlElement(name = "condition")
    private Condition condition;

    public Field() {
    }

    /**
     * The boolean flags arrive as primitives and are boxed, so a Field built here never has them
     * null and populateDefaults will not replace them. multiselect is a Boolean and may stay null.
     */
    public Field(String key, String label, boolean invisible, String type, boolean multiline, boolean jsonFormat, boolean isUrl, String allowedMimeTypes,
            String defaultValue, Options options, String minValue, String maxValue, TemplateViews views, String select, Boolean multiselect,
            Condition condition) {
        super(key, label);
        this.invisible = invisible;
        this.type = type;
        this.multiline = multiline;
        this.isUrl = isUrl;
        this.allowedMimeTypes = allowedMimeTypes;
        this.defaultValue = defaultValue;
        this.options = options;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.jsonFormat = jsonFormat;
        this.views = views;
        this.select = select;
        this.multiselect = multiselect;
        this.condition = condition;
    }

    public Boolean getInvisible() {
        return invisible;
    }

    public boolean isInvisible() {
        if (invisible == null) {
            return false;
        }
        return invisible;
    }

    /**
     * Takes a primitive, so once called the flag can no longer read as unset; the same holds for
     * the other boolean setters except setMultiselect.
     */
    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getMultiline() {
        return multiline;
    }

    public boolean isMultiline() {
        if (multiline == null) {
            return false;
        }
        return multiline;
    }

    public void setMultiline(boolean multiline) {
        this.multiline = multiline;
    }

    public Boolean getJsonFormat() {
        return jsonFormat;
    }

    public boolean isJsonFormat() {
        if (jsonFormat == null) {
            return false;
        }
        return jsonFormat;
    }

    public void setJsonFormat(boolean jsonFormat) {
        this.jsonFormat = jsonFormat;
    }

    public Boolean getIsUrl() {
        return isUrl;
    }

    public boolean isUrl() {
        if (isUrl == null) {
            return false;
        }
        return isUrl;
    }

    public void setIsUrl(boolean isUrl) {
        this.isUrl = isUrl;
    }

    public String getAllowedMimeTypes() {
        return allowedMimeTypes;
    }

    /**
     * Splits on commas without trimming: "image/png, image/jpeg" yields "image/png" and "
     * image/jpeg" with its leading space. A null or blank value gives an empty list. The result
     * comes from Arrays.asList, so it is fixed-size.
     */
    public List<String> getAllowedMimeTypeList() {
        if (StringUtils.isBlank(this.allowedMimeTypes)) {
            return Collections.emptyList();
        }
        return Arrays.asList(this.allowedMimeTypes.split(","));
    }

    public void setAllowedMimeTypes(String allowedMimeTypes) {
        this.allowedMimeTypes = allowedMimeTypes;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Reads the default only when type is exactly "boolean" and the default is not blank. "TRUE"
     * gives true, while "yes" or "1" give false, since only the text true parses as true.
     */
    public boolean getDefaultBool() {
        if ("boolean".equals(this.type) && !StringUtils.isBlank(defaultValue)) {
            return Boolean.parseBoolean(this.defaultValue.toLowerCase());
        }
        return false;
    }

    /**
     * Returns 0 when type is not "int", when the default is blank, or when parsing fails. "42"
     * gives 42, while "4.2" or " 42" give 0 because the exception is swallowed.
     */
    public int getDefaultInt() {
        if ("int".equals(this.type) && !StringUtils.isBlank(defaultValue)) {
            try {
                return Integer.parseInt(this.defaultValue);
            } catch (RuntimeException ex) {}
        }
        return 0;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    /**
     * Parsed on every call. Blank means no bound and returns null, but a non-blank non-numeric
     * string throws NumberFormatException here rather than during unmarshalling.
     */
    public Integer getMinValue() {
        if (StringUtils.isBlank(minValue)) {
            return null;
        }
        return Integer.valueOf(minValue);
    }

    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }

    public Integer getMaxValue() {
        if (StringUtils.isBlank(maxValue)) {
            return null;
        }
        return Integer.valueOf(maxValue);
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    public TemplateViews getViews() {
        return views;
    }

    public void setViews(TemplateViews views) {
        this.views = views;
    }

    public String getSelect() {
        return select;
    }

    public void setSelect(String select) {
        this.select = select;
    }

    public Boolean getMultiselect() {
        return multiselect;
    }

    public boolean isMultiselect() {
        if (multiselect == null) {
            return false;
        }
        return multiselect;
    }

    /**
     * Unlike the other flag setters it accepts a Boolean, so null can be set back and later
     * treated as unset by populateDefaults.
     */
    public void setMultiselect(Boolean multiselect) {
        this.multiselect = multiselect;
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        // Mixes in the same three own fields that equals compares, on top of the parent hash, with
        // multiplier 37.
        hash = 37 * hash + Objects.hashCode(this.type);
        hash = 37 * hash + Objects.hashCode(this.defaultValue);
        hash = 37 * hash + Objects.hashCode(this.options);
        return hash;
    }

    /**
     * Requires the exact same class, so a subclass instance never equals a Field. Invisible,
     * multiline, jsonFormat, isUrl, mime types, bounds, views, select, multiselect and condition
     * are ignored, so fields differing only there compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Field other = (Field) obj;
        if (!Objects.equals(getKey(), other.getKey())) {
            return false;
        }
        if (!Objects.equals(getLabel(), other.getLabel())) {
            return false;
        }
        if (!Objects.equals(this.type, other.type)) {
            return false;
        }
        if (!Objects.equals(this.defaultValue, other.defaultValue)) {
            return false;
        }
        return Objects.equals(this.options, other.options);
    }

    @Override
    public String toString() {
        // Marshals this field to indented XML through JAXB; the result is null if marshalling
        // fails.
        return FieldFactory.toString(this);
    }

}
