/*
 * Serializable description of one input field: type, display flags, allowed MIME types, a typed
 * default, options, numeric bounds, views, select settings and an optional visibility condition.
 * The constructor that reads a source field translates labels through the i18n helper and converts
 * options and the condition to their serializable forms. It also normalizes values so that false
 * flags and empty lists become null, which leaves them out of the output. The boolean getters turn
 * those nulls back into false. Only key, label, type, default and options count toward equality
 * and the hash.
 */
package egr.eai.ws.plugins.reporter.model.fields.json;

import egr.eai.ws.plugins.reporter.I18nHelper;
import egr.eai.ws.plugins.reporter.model.fields.Field;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "field")
@XmlAccessorType(XmlAccessType.NONE)
public class WSField extends WSNamedNode implements Serializable {

    /**
     * Has no XmlElement annotation, so it is never written out; WSCategory reads it to drop hidden
     * fields before serialization.
     */
    private boolean invisible;

    @XmlElement(name = "type")
    private String type;

    @XmlElement(name = "multiline")
    private Boolean multiline;

    @XmlElement(name = "jsonFormat")
    private Boolean jsonFormat;

    @XmlElement(name = "isUrl")
    private Boolean isUrl;

    @XmlElement(name = "allowedMimeTypes")
    private List<String> allowedMimeTypes;

    /**
     * Declared as Object because it may hold a Boolean, an Integer or the raw String, depending on
     * the field type.
     */
    @XmlElement(name = "default")
    private Object defaultValue;

    @XmlElement(name = "options")
    private List<WSNamedNode> options;

    @XmlElement(name = "minValue")
    private Integer minValue;

    @XmlElement(name = "maxValue")
    private Integer maxValue;

    @XmlElement(name = "views")
    private List<String> views;

    @XmlElement(name = "select")
    private String select;

    @XmlElement(name = "multiselect")
    private Boolean multiselect;

    @XmlElement(name = "condition")
    private WSCondition condition;

    public WSField() {

    }

    public WSField(Field field, I18nHelper i18n) {
        super(field, i18n);
        this.invisible = field.isInvisible();
        // The type must be set before initDefault runs below, since that method switches on it.
        this.type = field.getType();
        this.select = field.getSelect();
        // True is kept and false becomes null so the element is omitted; isMultiselect and the
        // other boolean getters report null as false.
        this.multiselect = field.isMultiselect() ? true : null;
        this.multiline = field.isMultiline() ? true : null;
        this.jsonFormat = field.isJsonFormat() ? true : null;
        this.isUrl = field.isUrl() ? true : null;
        // An empty MIME type list is stored as null, the same as a missing one.
        this.allowedMimeTypes = validateList(field.getAllowedMimeTypeList());
        this.defaultValue = initDefault(field.getDefaultValue());
        this.minValue = field.getMinValue();
        this.maxValue = field.getMaxValue();
        // Options stay null unless the source has at least one, so an empty option list is not
        // written out.
        this.options = null;

        if (field.getOptions() != null && !field.getOptions().getOptions().isEmpty()) {
            this.options
                    = field
                            .getOptions()
                            .getOptions()
                            .stream()
                            .map(nNode -> new WSNamedNode(nNode, i18n))
                            .collect(Collectors.toList());

        }

        // Views and condition are null when the source has none; the condition is copied into a
        // WSCondition.
        this.views = field.getViews() != null ? field.getViews().getViews() : null;
        this.condition = field.getCondition() != null ? new WSCondition(field.getCondition()) : null;
    }

    /**
     * Unlike the constructor above, this one stores false flags as false rather than null, keeps
     * empty lists as given, and stores the default as an untyped String. minValue and maxValue are
     * always set because they arrive as primitives.
     */
    public WSField(
            String key, String label, boolean invisible, String type, boolean multiline,
            boolean jsonFormat, boolean isUrl, List<String> allowedMimeTypes, String defaultValue,
            List<WSNamedNode> options, int minValue, int maxValue, List<String> views, String select, Boolean multiselect, WSCondition condition) {
        super(key, label);
        this.invisible = invisible;
        this.type = type;
        this.multiline = multiline;
        this.jsonFormat = jsonFormat;
        this.isUrl = isUrl;
        this.allowedMimeTypes = allowedMimeTypes;
        this.defaultValue = defaultValue;
        this.options = options;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.views = views;
        this.select = select;
        this.multiselect = multiselect;
        this.condition = condition;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public boolean isJsonFormat() {
        if (jsonFormat == null) {
            return false;
        }
        return jsonFormat;
    }

    public void setJsonFormat(boolean jsonFormat) {
        this.jsonFormat = jsonFormat;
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

    public List<String> getAllowedMimeTypes() {
        return allowedMimeTypes;
    }

    public void setAllowedMimeTypes(List<String> allowedMimeTypes) {
        this.allowedMimeTypes = allowedMimeTypes;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<WSNamedNode> getOptions() {
        return options;
    }

    public void setOptions(List<WSNamedNode> options) {
        this.options = options;
    }

    public Integer getMinValue() {
        return minValue;
    }

    public void setMinValue(Integer minValue) {
        this.minValue = minValue;
    }

    public Integer getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Integer maxValue) {
        this.maxValue = maxValue;
    }

    public List<String> getViews() {
        return views;
    }

    public void setViews(List<String> views) {
        this.views = views;
    }

    public String getSelect() {
        return select;
    }

    public void setSelect(String select) {
        this.select = select;
    }

    public boolean isMultiselect() {
        if (multiselect == null) {
            return false;
        }

        return multiselect;
    }

    public void setMultiselect(boolean multiselect) {
        this.multiselect = multiselect;
    }

    public WSCondition getCondition() {
        return condition;
    }

    public void setCondition(WSCondition condition) {
        this.condition = condition;
    }

    @Override
    public int hashCode() {
        // Mixes type, default and options into the inherited hash with multiplier 83. The flags,
        // bounds, views and condition are ignored, matching equals.
        int hash = super.hashCode();
        hash = 83 * hash + Objects.hashCode(this.type);
        hash = 83 * hash + Objects.hashCode(this.defaultValue);
        hash = 83 * hash + Objects.hashCode(this.options);
        return hash;
    }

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
        final WSField other = (WSField) obj;
        if (!Objects.equals(this.getKey(), other.getKey())) {
            return false;
        }
        if (!Objects.equals(this.getLabel(), other.getLabel())) {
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

    /**
     * Turns the default string into a typed value based on the field type: "boolean" gives a
     * Boolean, "int" an Integer, and anything else the string itself. For example, type "int" with
     * "42" gives Integer 42, while "4x2" makes Integer.valueOf throw and the string "4x2" is
     * returned. A null type makes the switch throw, which is also caught, so the raw string comes
     * back.
     */
    private Object initDefault(String defaultValue) {
        if (defaultValue == null) {
            return null;
        }

        try {
            final Object typedValue;

            switch (type) {
                case "boolean":
                    // Boolean.valueOf does not throw; any text other than "true" in any case
                    // yields false, so "yes" becomes false.
                    typedValue = Boolean.valueOf(defaultValue);
                    break;

                case "int":
                    typedValue = Integer.valueOf(defaultValue);
                    break;

                default:
                    typedValue = defaultValue;
                    break;
            }

            return typedValue;
        } catch (final RuntimeException ex) {
            return defaultValue;
        }
    }
    
    /**
     * Returns null for a null or empty list and the same list otherwise, so an empty list is left
     * out of the output.
     */
    private <T> List<T> validateList(List<T> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        
        return list;
    }
}
