/*
 * JAXB binding of a selectionOptions element: a disabled flag and the minimum and maximum number
 * of selected articles.
 */
package egr.eai.ws.plugins.reporter.fop;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Limits on the number of selected articles a template accepts; each value stays false or 0 when
 * its element is absent.
 */
@XmlRootElement(name = "selectionOptions")
@XmlAccessorType(XmlAccessType.NONE)
public class SelectionOptions implements Serializable {

	/**
	 * Primitive fields give false and 0 when their element is absent, so an empty selectionOptions
	 * element is enabled, with min 0 and no maximum.
	 */
	@XmlElement(name = "disabled")
	private boolean disabled;

	@XmlElement(name = "min")
	private int min;

	/**
	 * 0 or less means no maximum.
	 */
	@XmlElement(name = "max")
	private int max;

	public boolean isDisabled() {
		return disabled;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}
}
