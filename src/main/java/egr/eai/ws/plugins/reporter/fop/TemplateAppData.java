/*
 * Binds an <appdata> element: a key attribute and a type attribute plus repeated <path> children,
 * with isValid deciding whether an entry is usable.
 */
package egr.eai.ws.plugins.reporter.fop;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name = "appdata")
@XmlAccessorType(XmlAccessType.NONE)
public class TemplateAppData {

    @XmlAttribute(name = "key")
    private String key;

    @XmlAttribute(name = "type")
    private AppDataType type;

    /**
     * Nothing here initializes the list, so it can be null; isValid checks for that.
     */
    @XmlElement(name = "path")
    private List<AppDataPath> paths;

    public TemplateAppData() {
    }

    public TemplateAppData(String key, AppDataType type, List<AppDataPath> paths) {
        this.key = key;
        this.type = type;
        this.paths = paths;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public AppDataType getType() {
        return type;
    }

    public void setType(AppDataType type) {
        this.type = type;
    }

    public List<AppDataPath> getPaths() {
        return paths;
    }

    public void setPaths(List<AppDataPath> paths) {
        this.paths = paths;
    }

    /**
     * Three conditions must all hold: a non-blank key, a type, and at least one path. For example,
     * key x with type PROJECT and an empty path list gives false.
     */
    public boolean isValid() {
        return StringUtils.isNotBlank(key) && type != null && paths != null && !paths.isEmpty();
    }
}
