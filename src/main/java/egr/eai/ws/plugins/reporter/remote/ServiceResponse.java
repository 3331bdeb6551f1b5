/*
 * Reads the answer of the service lookup. Its one bound field, taken from the "OWDS" entry, is the
 * base URL that the manager prepends to data store API paths.
 */
package egr.eai.ws.plugins.reporter.remote;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "services")
@XmlAccessorType(XmlAccessType.NONE)
public class ServiceResponse
{

	@XmlElement(name = "OWDS")
	private String owdsUrl;

	public ServiceResponse()
	{
	}

	public ServiceResponse(String owdsUrl)
	{
		this.owdsUrl = owdsUrl;
	}

	public String getOwdsUrl()
	{
		return owdsUrl;
	}

	public void setOwdsUrl(String owdsUrl)
	{
		this.owdsUrl = owdsUrl;
	}

}
