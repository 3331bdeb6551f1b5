/*
 * Holds one key/value match entry bound from a <match> element, with the required key and the
 * optional allowAny taken from attributes and the value from the element text. The constructor,
 * getKey and setKey each throw IllegalArgumentException on a blank key. Because JAXB writes the
 * fields directly, a blank key from XML only surfaces at the first getKey call.
 */
package egr.eai.ws.plugins.reporter.model.fields;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name = "match")
@XmlAccessorType(XmlAccessType.NONE)
public class ConditionValue implements Serializable {
    
    @XmlAttribute(name = "key", required = true)
    private String key;
    /**
     * A primitive, so an absent allowAny attribute reads as false.
     */
    @XmlAttribute(name = "allowAny")
    private boolean allowAny;
    @XmlValue
    private String value;
    
    /**
     * No-arg constructor for JAXB. It leaves key null, so getKey throws until a key is set or
     * unmarshalled.
     */
    public ConditionValue() {
    }
    
    public ConditionValue(String key, String value, boolean allowAny) {
        if (StringUtils.isBlank(key)) {
            throw new IllegalArgumentException("Dependency is missing key!");
        }
        this.key = key;
        this.value = value;
        this.allowAny = allowAny;
    }

    public String getKey() {
        if (StringUtils.isBlank(key)) {
            throw new IllegalArgumentException("Dependency is missing key!");
        }
        return key;
    }

    public void setKey(String key) {
        if (StringUtils.isBlank(key)) {
            throw new IllegalArgumentException("Dependency is missing key!");
        }
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isAllowAny() {
        return allowAny;
    }

    public void setAllowAny(boolean allowAny) {
        this.allowAny = allowAny;
    }
    
}
