/*
 * Root of a field definition XML: a <categories> element holding Category entries, each with its
 * own fields. Field lookups delegate to FieldFactory, which flattens every category on each call.
 * toWSCategories turns the categories and the template attachments into the WS model, converting
 * attachment URIs with a caller-supplied function.
 */
package egr.eai.ws.plugins.reporter.model.fields;

import egr.eai.ws.plugins.reporter.I18nHelper;
import egr.eai.ws.plugins.reporter.fop.TemplateAttachments;
import egr.eai.ws.plugins.reporter.model.fields.json.WSAttachments;
import egr.eai.ws.plugins.reporter.model.fields.json.WSCategories;
import egr.eai.ws.plugins.reporter.model.fields.json.WSCategory;

import java.io.Serializable;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "categories")
@XmlAccessorType(XmlAccessType.NONE)
public class FieldCategories implements Serializable {

    @XmlElement(name = "category")
    private List<Category> categories;

    public FieldCategories() {
    }

    public FieldCategories(List<Category> categories) {
        this.categories = categories;
    }

    /**
     * Never returns null, so callers can stream it directly. When a list is set, the stored list
     * itself is returned, not a copy.
     */
    public List<Category> getCategories() {
        if (categories == null) {
            return Collections.emptyList();
        }
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }
    
    /**
     * Flattens all categories and returns the first field with that key, so if two categories
     * share a key the earlier category wins. Each call is linear in the total field count.
     */
    public Field getField(String key) {
        List<Field> fields = FieldFactory.getAllFields(this);
        return FieldFactory.findField(key, fields);
    }

    public List<Field> getFields() {
        return FieldFactory.getAllFields(this);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 83 * hash + Objects.hashCode(this.categories);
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
        final FieldCategories other = (FieldCategories) obj;
        return Objects.equals(this.categories, other.categories);
    }

    @Override
    public String toString() {
        return FieldFactory.toString(this);
    }

    /**
     * Each of the three attachment lists is mapped through uriToUrlStringConverter, and URIs it
     * maps to null are dropped. With attachments null, the WS object gets null attachments. Each
     * category is converted separately with the given i18n helper.
     */
    public WSCategories toWSCategories(TemplateAttachments attachments, Function<URI, String> uriToUrlStringConverter, I18nHelper i18n) {
        WSAttachments wsAttachments = null;
        if (attachments != null) {
            wsAttachments = new WSAttachments(
                    attachments.getBoth().stream().map(uriToUrlStringConverter).filter(url -> url != null).collect(Collectors.toList()),
                    attachments.getPrepend().stream().map(uriToUrlStringConverter).filter(url -> url != null).collect(Collectors.toList()),
                    attachments.getAppend().stream().map(uriToUrlStringConverter).filter(url -> url != null).collect(Collectors.toList())
            );
        }
        List<WSCategory> wsCategories = getCategories().stream().map(c -> new WSCategory(c, i18n)).collect(Collectors.toList());
        return new WSCategories(wsCategories, wsAttachments);
    }

}
