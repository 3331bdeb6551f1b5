/*
 * JAXB binding of a category node: key and label come from NamedNode, the fields from a nested
 * element.
 */
package egr.eai.ws.plugins.reporter.model.fields;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Binds `<category key="..." label="...">` holding a `<fields>` element.
 */
@XmlRootElement(name = "category")
@XmlAccessorType(XmlAccessType.NONE)
public class Category extends NamedNode implements Serializable {

    /**
     * Only one fields element is bound; its field list in turn reads as empty when absent.
     */
    @XmlElement(name = "fields")
    private Fields fields;

    public Category() {
    }

    /**
     * Null when the category has no fields element.
     */
    public Fields getFields() {
        return fields;
    }

}
