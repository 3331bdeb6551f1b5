/*
 * Turns a source category into its serializable form, keeping key and label from the named-node
 * base and holding a list of fields. Building from a source category translates labels through the
 * i18n helper and drops every field marked invisible, so the result carries only fields meant to
 * be shown.
 */
package egr.eai.ws.plugins.reporter.model.fields.json;

import egr.eai.ws.plugins.reporter.I18nHelper;
import egr.eai.ws.plugins.reporter.model.fields.Category;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "category")
@XmlAccessorType(XmlAccessType.NONE)
public class WSCategory extends WSNamedNode implements Serializable {

    @XmlElement(name = "fields")
    private List<WSField> fields;

    public WSCategory() {

    }

    /**
     * Fields keep their source order. Each one is converted to a WSField first, because the
     * invisible flag is read from the converted field, and is then filtered.
     */
    public WSCategory(Category category, I18nHelper i18n) {
        super(category, i18n);

        if (category.getFields() != null) {
            fields
                    = category
                            .getFields()
                            .getFields()
                            .stream()
                            .map(field -> new WSField(field, i18n))
                            .filter(field -> !field.isInvisible())
                            .collect(Collectors.toList());
        } else {
            // A missing field container yields an immutable empty list rather than null, so
            // callers can iterate without a check.
            fields = Collections.emptyList();
        }
    }

    public WSCategory(String key, String label, List<WSField> fields) {
        super(key, label);
        this.fields = fields;
    }

    public List<WSField> getFields() {
        return fields;
    }

    public void setFields(List<WSField> fields) {
        this.fields = fields;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = 13 * hash + Objects.hashCode(this.fields);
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
        // Categories are equal when key, label and field list all match, with field lists compared
        // element by element in order.
        final WSCategory other = (WSCategory) obj;
        if (!Objects.equals(this.getKey(), other.getKey())) {
            return false;
        }
        if (!Objects.equals(this.getLabel(), other.getLabel())) {
            return false;
        }
        return Objects.equals(this.fields, other.fields);
    }
}
