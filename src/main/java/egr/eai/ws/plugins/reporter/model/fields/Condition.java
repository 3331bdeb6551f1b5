/*
 * JAXB binding of a field's visibility rule: a visible flag, a matchAll flag, and the match values
 * the rule is judged on.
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
 * Binds `<condition>`: whether the field is visible when the `<match>` values hold, and whether
 * all of them (matchAll) or any one must hold.
 */
@XmlRootElement(name = "condition")
@XmlAccessorType(XmlAccessType.NONE)
public class Condition implements Serializable {

    /**
     * False when the element is absent.
     */
    @XmlElement(name = "visible")
    private boolean visible;

    /**
     * False when absent, so a condition without matchAll needs only one of its matches to hold.
     */
    @XmlElement(name = "matchAll")
    private boolean matchAll;

    /**
     * Each repeated match element becomes one entry, in document order.
     */
    @XmlElement(name = "match")
    private List<ConditionValue> values;

    public Condition() {
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isMatchAll() {
        return matchAll;
    }

    /**
     * A condition without match elements reads as an empty immutable list.
     */
    public List<ConditionValue> getValues() {
        if (values == null) {
            return Collections.emptyList();
        }
        return values;
    }

}
