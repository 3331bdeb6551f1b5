/*
 * Serializable named node holding a key and a label through the NamedNode base; it adds only
 * constructors.
 */
package egr.eai.ws.plugins.reporter.model.fields.json;

import egr.eai.ws.plugins.reporter.I18nHelper;
import egr.eai.ws.plugins.reporter.model.fields.NamedNode;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "namednode")
@XmlAccessorType(XmlAccessType.NONE)
public class WSNamedNode extends NamedNode implements Serializable {

    public WSNamedNode() {

    }

    public WSNamedNode(String key, String label) {
        super(key, label);
    }

    public WSNamedNode(NamedNode namedNode, I18nHelper i18n) {
        // The key is copied unchanged and the label is replaced by its i18n translation. A null
        // label stays null instead of being looked up.
        super(namedNode.getKey(), namedNode.getLabel() != null ? i18n.getString(namedNode.getLabel()) : null);
    }

}
