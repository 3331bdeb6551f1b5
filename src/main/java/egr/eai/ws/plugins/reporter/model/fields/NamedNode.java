/*
 * Holds the key and label attributes shared by option, field and category elements, and compares
 * nodes by both values.
 */
package egr.eai.ws.plugins.reporter.model.fields;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Binds `<option key="..." label="..."/>`; also the base of fields and categories, which carry
 * the same two attributes. The label is an i18n key.
 */
@XmlRootElement(name = "option")
@XmlAccessorType(XmlAccessType.NONE)
public class NamedNode implements Serializable {

    @XmlAttribute(name = "key")
    private String key;
    @XmlAttribute(name = "label")
    private String label;

    public NamedNode() {
    }

    public NamedNode(String key, String label) {
        this.key = key;
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The only setter; label is part of hashCode and equals, so changing it while the node is in a
     * HashSet or is a HashMap key makes it unreachable there.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public int hashCode() {
        // Seed 7 and multiplier 41; Objects.hashCode maps null to 0, so a node with neither
        // attribute hashes to 7 * 41 * 41 = 11767.
        int hash = 7;
        hash = 41 * hash + Objects.hashCode(this.key);
        hash = 41 * hash + Objects.hashCode(this.label);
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
        // Comparing classes means a Category never equals a plain NamedNode with the same key and
        // label, which keeps equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final NamedNode other = (NamedNode) obj;
        if (!Objects.equals(this.key, other.key)) {
            return false;
        }
        return Objects.equals(this.label, other.label);
    }

}
