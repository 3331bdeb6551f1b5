/*
 * JAXB wrapper collecting the attachment elements of an attachments element.
 */
package egr.eai.ws.plugins.reporter.fop;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Static attachments of a template, read from repeated attachment elements.
 */
@XmlRootElement(name = "attachments")
@XmlAccessorType(XmlAccessType.NONE)
public class Attachments {

	/**
	 * Stays null when no attachment element is present; entries keep document order.
	 */
	@XmlElement(name = "attachment")
	private List<Attachment> attachments;

	/**
	 * Returns an immutable empty list rather than null when no attachment was read.
	 */
	public List<Attachment> getAttachments() {
		// Callers can iterate without a null check, but the returned empty list cannot be added
		// to.
		if (attachments == null) {
			return Collections.emptyList();
		}
		return attachments;
	}
}
