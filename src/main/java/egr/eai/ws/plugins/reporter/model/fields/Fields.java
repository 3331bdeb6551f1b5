/*
 * JAXB wrapper for a list of field elements.
 */
package egr.eai.ws.plugins.reporter.model.fields;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Binds `<fields>` containing `<field>` entries.
 */
@XmlRootElement(name = "fields")
@XmlAccessorType(XmlAccessType.NONE)
public class Fields implements Serializable {

    /**
     * Stays null when there are no field children; entries keep document order.
     */
    @XmlElement(name = "field")
    private List<Field> fields;

    /**
     * JAXB creates instances through this constructor.
     */
    public Fields() {
    }

    /**
     * A missing list is returned as an empty immutable list.
     */
    public List<Field> getFields() {
        if (fields == null) {
            return Collections.emptyList();
        }
        return fields;
    }

}
