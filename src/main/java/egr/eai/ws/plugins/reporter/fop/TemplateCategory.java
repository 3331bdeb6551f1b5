/*
 * JAXB binding of a category element whose key names the category a template is listed under.
 */
package egr.eai.ws.plugins.reporter.fop;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

/**
 * Category a template is listed under; "default" when none is given.
 */
@XmlRootElement(name = "category")
@XmlAccessorType(XmlAccessType.NONE)
public class TemplateCategory implements Serializable {

	private static final String DEFAULT = "default";

	@XmlElement(name = "key")
	private String key = DEFAULT;

	public TemplateCategory() {
	}

	/**
	 * A blank key reads as "default".
	 */
	public String getKey() {
		if (StringUtils.isBlank(key)) {
			return DEFAULT;
		}
		return key;
	}
}
