/*
 * Holds the list of categories together with an attachments element and serves as the JAXB root
 * named "categories". Because the access type is NONE, only the two annotated fields are bound.
 * Equality and the hash look at the category list alone, so two instances with different
 * attachments still compare equal.
 */
package egr.eai.ws.plugins.reporter.model.fields.json;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * WSCategory Wrapper elemet.
 *
 */
@XmlRootElement(name = "categories")
@XmlAccessorType(XmlAccessType.NONE)
public class WSCategories implements Serializable {

    @XmlElement(name = "categories")
    private List<WSCategory> categories;
    
    @XmlElement(name = "attachments")
    private WSAttachments attachments;

    /**
     * Needed by JAXB, which creates the object empty and then fills the annotated fields.
     */
    public WSCategories() {
        
    }
    
    public WSCategories(List<WSCategory> categories, WSAttachments attachments) {
        this.categories = categories;
        this.attachments = attachments;
    }

    public List<WSCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<WSCategory> categories) {
        this.categories = categories;
    }
    
    public WSAttachments getAttachments() {
        return attachments;
    }

    public void setAttachments(WSAttachments attachments) {
        this.attachments = attachments;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Attachments are left out here to stay consistent with equals, which also ignores them.
        hash = 67 * hash + Objects.hashCode(this.categories);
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
        final WSCategories other = (WSCategories) obj;
        return Objects.equals(this.categories, other.categories);
    }
    
}
