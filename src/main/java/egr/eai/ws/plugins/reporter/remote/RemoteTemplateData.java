/*
 * Describes one remote template: its identifiers, name, file and timestamps. Only annotated fields
 * are bound, and the same names serve both the JSON list from the data store (read through the
 * JAXB annotation module) and the XML descriptor saved next to each cached template. Validity
 * decides whether a template may be cached, and equality decides whether a cached copy is still
 * current.
 */
package egr.eai.ws.plugins.reporter.remote;

import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name = "template")
@XmlAccessorType(XmlAccessType.NONE)
public class RemoteTemplateData
{

	/**
	 * Restricts ids to letters, digits, underscore and hyphen, because id names a cache directory
	 * and fileId becomes part of a download path.
	 */
	private static final Pattern SAFE_ID_PATTERN = Pattern.compile("[A-Za-z0-9_-]+");

	@XmlElement(name = "name")
	private String name;

	@XmlElement(name = "template_type")
	private String templateType;

	@XmlElement(name = "id")
	private String id;

	@XmlElement(name = "file_id")
	private String fileId;

	@XmlElement(name = "file_name")
	private String fileName;

	@XmlElement(name = "file_content_type")
	private String fileContentType;

	@XmlElement(name = "created_at")
	private String createdAt;

	@XmlElement(name = "last_changed_at")
	private String lastChangedAt;

	public RemoteTemplateData()
	{
	}

	public RemoteTemplateData(String name, String templateType, String id, String fileId, String fileName, String fileContentType, String createdAt, String lastChangedAt)
	{
		this.name = name;
		this.templateType = templateType;
		this.id = id;
		this.fileId = fileId;
		this.fileName = fileName;
		this.fileContentType = fileContentType;
		this.createdAt = createdAt;
		this.lastChangedAt = lastChangedAt;
	}

	/**
	 * All four strings must be present and both ids must match the pattern. For example, id
	 * "tpl_01" passes, while "../x" or an empty fileId fails, and such entries are neither
	 * downloaded nor reloaded from disk.
	 */
	public boolean isValid()
	{
		return StringUtils.isNotBlank(id)
				&& StringUtils.isNotBlank(fileId)
				&& StringUtils.isNotBlank(name)
				&& StringUtils.isNotBlank(fileName)
				&& SAFE_ID_PATTERN.matcher(id).matches()
				&& SAFE_ID_PATTERN.matcher(fileId).matches();
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTemplateType()
	{
		return templateType;
	}

	public void setTemplateType(String templateType)
	{
		this.templateType = templateType;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getFileId()
	{
		return fileId;
	}

	public void setFileId(String fileId)
	{
		this.fileId = fileId;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public String getFileContentType()
	{
		return fileContentType;
	}

	public void setFileContentType(String fileContentType)
	{
		this.fileContentType = fileContentType;
	}

	public String getCreatedAt()
	{
		return createdAt;
	}

	/**
	 * Parses ISO-8601 text with an offset or zone. It throws DateTimeParseException on other text
	 * and NullPointerException when the field is unset.
	 */
	public ZonedDateTime getCreatedDateTime()
	{
		return ZonedDateTime.parse(createdAt);
	}

	public void setCreatedAt(String createdAt)
	{
		this.createdAt = createdAt;
	}

	public String getLastChangedAt()
	{
		return lastChangedAt;
	}

	public ZonedDateTime getLastChangedDateTime()
	{
		return ZonedDateTime.parse(lastChangedAt);
	}

	public void setLastChangedAt(String lastChangedAt)
	{
		this.lastChangedAt = lastChangedAt;
	}

	/**
	 * Compares only id, fileId and the two timestamps, so a renamed template still counts as
	 * current; the manager uses this to decide whether to download again.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof RemoteTemplateData)) {
			return false;
		}
		RemoteTemplateData compareTo = (RemoteTemplateData) obj;
		return Objects.equals(id, compareTo.id) && Objects.equals(fileId, compareTo.fileId)
				&& Objects.equals(createdAt, compareTo.createdAt) && Objects.equals(lastChangedAt, compareTo.lastChangedAt);
	}

	@Override
	public int hashCode()
	{
		// Mixes the same four fields as equals, so equal objects always get equal hashes.
		int hash = 7;
		hash = 13 * hash + Objects.hashCode(this.id);
		hash = 13 * hash + Objects.hashCode(this.fileId);
		hash = 13 * hash + Objects.hashCode(this.createdAt);
		hash = 13 * hash + Objects.hashCode(this.lastChangedAt);
		return hash;
	}

}
