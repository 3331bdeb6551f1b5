/*
 * Serializable form of a visibility condition: a visible flag, a matchAll flag and the list of
 * values to match, bound under the element name "match". It can be copied from a source condition
 * or set up directly, and reading the values never yields null.
 */
package egr.eai.ws.plugins.reporter.model.fields.json;

import egr.eai.ws.plugins.reporter.model.fields.Condition;
import egr.eai.ws.plugins.reporter.model.fields.ConditionValue;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Condition WSCondition wrapper.
 */
@XmlRootElement(name = "condition")
@XmlAccessorType(XmlAccessType.NONE)
public class WSCondition implements Serializable {

    @XmlElement(name = "visible")
    private boolean visible;

    @XmlElement(name = "matchAll")
    private boolean matchAll;

    @XmlElement(name = "match")
    private List<ConditionValue> values;
    
    public WSCondition() {
    }
    
    /**
     * Each source value becomes a ConditionValue with its key, value and allowAny flag, in the
     * same order.
     */
    public WSCondition(Condition condition) {
        // The source condition's value list must be non-null, since it is streamed directly.
        this(
                condition.isVisible(),
                condition.isMatchAll(),
                condition
                    .getValues()
                    .stream()
                    .map(value -> new ConditionValue(value.getKey(), value.getValue(), value.isAllowAny()))
                    .collect(Collectors.toList())
        );
    }
    
    /**
     * The given list is stored as it is, not copied, so later changes to it show through here.
     */
    public WSCondition(boolean visible, boolean matchAll, List<ConditionValue> values) {
        this.visible = visible;
        this.matchAll = matchAll;
        this.values = values;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isMatchAll() {
        return matchAll;
    }

    public void setMatchAll(boolean matchAll) {
        this.matchAll = matchAll;
    }

    public List<ConditionValue> getValues() {
        // A null list, left by the no-arg constructor or by setValues(null), reads as an immutable
        // empty list.
        if (values == null) {
            return Collections.emptyList();
        }
        
        return values;
    }

    public void setValues(List<ConditionValue> values) {
        this.values = values;
    }

}
