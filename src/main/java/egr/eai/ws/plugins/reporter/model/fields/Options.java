/*
 * JAXB binding of an <options> element: a list of <option> entries, each a NamedNode. getOptions
 * never returns null. equals and hashCode come from the list, so two Options are equal when their
 * lists hold equal entries in the same order, and toString gives the XML form.
 */
package egr.eai.ws.plugins.reporter.model.fields;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "options")
@XmlAccessorType(XmlAccessType.NONE)
public class Options implements Serializable {

    @XmlElement(name = "option")
    private List<NamedNode> options;

    public Options() {
    }

    /**
     * Stores the given list itself; a null list reads back as empty through getOptions.
     */
    public Options(List<NamedNode> options) {
        this.options = options;
    }

    public List<NamedNode> getOptions() {
        if (options == null) {
            return Collections.emptyList();
        }
        return options;
    }

    public void setOptions(List<NamedNode> options) {
        this.options = options;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 67 * hash + Objects.hashCode(this.options);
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
        // Requires the exact same class, so a subclass instance never equals an Options.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Options other = (Options) obj;
        return Objects.equals(this.options, other.options);
    }

    @Override
    public String toString() {
        return FieldFactory.toString(this);
    }

}
