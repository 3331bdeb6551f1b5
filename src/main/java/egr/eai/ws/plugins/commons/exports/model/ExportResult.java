/*
 * JAXB model of an export answer, written as a result element holding url, filename and errors.
 */
package egr.eai.ws.plugins.commons.exports.model;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer of an export: the URL of the exported file, its filename and the errors collected on
 * the way.
 */
@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.NONE)
public class ExportResult implements Serializable {

	/**
	 * With access type NONE only these annotated fields are bound, and there are no getters.
	 */
	@XmlElement(name = "url")
	private String url;
	@XmlElement(name = "filename")
	private String filename;
	@XmlElement(name = "errors")
	private List<ExportError> errors;

	/**
	 * The errors list is kept as passed, not copied.
	 */
	public ExportResult(String url, String filename, List<ExportError> errors) {
		this.url = url;
		this.filename = filename;
		this.errors = errors;
	}
}
