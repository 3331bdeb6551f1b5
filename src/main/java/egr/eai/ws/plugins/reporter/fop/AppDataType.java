/*
 * Maps the XML values project and item onto two constants for JAXB binding.
 */
package egr.eai.ws.plugins.reporter.fop;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum(String.class)
public enum AppDataType {
	@XmlEnumValue("project")
	PROJECT,
	@XmlEnumValue("item")
	ITEM
}
