/*
 * JAXB binding of one path element, pairing an id attribute with its text content.
 */
package egr.eai.ws.plugins.reporter.fop;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

import org.apache.commons.lang3.StringUtils;

/**
 * One path of an appdata entry: the element text is the path inside the app data, the id
 * attribute the name its value is handed to the template under.
 */
@XmlRootElement(name = "path")
@XmlAccessorType(XmlAccessType.NONE)
public class AppDataPath {

    @XmlAttribute(name = "id")
    private String id;

    @XmlValue
    private String path;

    /**
     * JAXB creates instances through this constructor; id and path stay null until the element is
     * read.
     */
    public AppDataPath() {
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    /**
     * Usable only with a non-blank id and path.
     */
    public boolean isValid() {
        // Null, empty and whitespace-only values all fail, so a path element with id " " or
        // without an id is invalid.
        return StringUtils.isNotBlank(id) && StringUtils.isNotBlank(path);
    }
}
