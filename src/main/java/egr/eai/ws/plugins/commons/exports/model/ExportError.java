/*
 * Carries one export error or warning that JAXB writes as an error element, holding an id, a type,
 * scopes, a message, the cause chain as strings and free-form extra data. Every shorter
 * constructor delegates to the six-argument one and passes null for the values it omits. Scopes
 * and causes can be added later through addScope and addCause, which create their lists on first
 * use.
 */
package egr.eai.ws.plugins.commons.exports.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

/**
 * With access type NONE, only the fields annotated with XmlElement are written, and JAXB ignores
 * the getters.
 */
@XmlRootElement(name = "error")
@XmlAccessorType(XmlAccessType.NONE)
public class ExportError implements Serializable {

	/**
	 * Ready-made one-entry scope lists to pass to the constructors that take scopes.
	 */
	public static final List<String> WARN_SCOPE		= Collections.singletonList("WARN");
	public static final List<String> ERROR_SCOPE	= Collections.singletonList("ERROR");

	@XmlElement(name = "id")
	private String id;
	@XmlElement(name = "type")
	private String type;
	@XmlElement(name = "scopes")
	private List<String> scopes;
	@XmlElement(name = "message")
	private String message;
	@XmlElement(name = "cause")
	private List<String> cause;
	@XmlElement(name = "additionalInformation")
	private Map<String, Object> additionalInformation;

	public ExportError() {
	}

	public ExportError(String id, String type, String message) {
		this(id, type, null, message, null, null);
	}

	public ExportError(String id, String type, List<String> scopes, String message) {
		this(id, type, scopes, message, null, null);
	}

	public ExportError(String id, String type, String message, Throwable cause) {
		this(id, type, null, message, cause, null);
	}

	public ExportError(String id, String type, List<String> scopes, String message, Throwable cause) {
		this(id, type, scopes, message, cause, null);
	}

	public ExportError(String id, String type, List<String> scopes, String message, Throwable cause, Map<String, Object> additionalInformation) {
		this.id = id;
		this.type = type;
		this.scopes = scopes;
		this.message = message;
		this.additionalInformation = additionalInformation;
		// The cause field is still null at this point, so addCause starts a fresh list, and a null
		// throwable leaves the field null.
		addCause(cause);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<String> getScopes() {
		return scopes;
	}

	/**
	 * A null array does nothing, and null or blank entries are skipped, so addScope("WARN", " ")
	 * adds only WARN.
	 */
	public void addScope(String... scopes) {
		if (scopes == null) {
			return;
		}
		if (this.scopes == null) {
			this.scopes = new ArrayList<>();
		}
		for (String scope : scopes) {
			if (!StringUtils.isBlank(scope)) this.scopes.add(scope);
		}
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<String> getCause() {
		return cause;
	}

	/**
	 * Final so that calling it from the constructor cannot reach an override. Each throwable in
	 * the chain is recorded by its toString, outermost first; for example, a RuntimeException
	 * wrapping an IOException adds two entries.
	 */
	public final void addCause(Throwable th) {
		if (th == null) {
			return;
		}
		if (cause == null) {
			cause = new ArrayList<>();
		}
		for (Throwable tCause = th; tCause != null; tCause = tCause.getCause()) {
			cause.add(tCause.toString());
		}
	}

	public Map<String, Object> getAdditionalInformation() {
		return additionalInformation;
	}

	public void setAdditionalInformation(Map<String, Object> additionalInformation) {
		this.additionalInformation = additionalInformation;
	}
}
