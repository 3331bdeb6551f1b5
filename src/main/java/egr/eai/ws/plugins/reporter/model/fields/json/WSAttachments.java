/*
 * JAXB model of a template's attachment URLs, grouped as both, prepend and append lists.
 */
package egr.eai.ws.plugins.reporter.model.fields.json;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * URLs of a template's attachments: those for both positions, those to prepend and those to
 * append.
 */
@XmlRootElement(name = "attachments")
@XmlAccessorType(XmlAccessType.NONE)
public class WSAttachments implements Serializable {

    /**
     * Each URL becomes its own element of that name; a null list writes no element.
     */
    @XmlElement(name = "both")
    private List<String> both;

    @XmlElement(name = "prepend")
    private List<String> prepend;

    @XmlElement(name = "append")
    private List<String> append;

    /**
     * The three lists are kept as passed, not copied; with no getters they are read only by the
     * binding.
     */
    public WSAttachments(List<String> both, List<String> prepend, List<String> append) {
        this.both = both;
        this.prepend = prepend;
        this.append = append;
    }
}
