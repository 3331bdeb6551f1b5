/*
 * Holds the caller's credentials for the remote data store, normalised once at construction so
 * later checks only test for null or blank.
 */
package egr.eai.ws.plugins.reporter.remote;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class OWDSRequest
{

	private static final Pattern SAFE_SERVICE_KEY_PATTERN = Pattern.compile("[A-Za-z0-9_-]+");
	private final String authToken;
	private final String serviceKey;

	public OWDSRequest(String authToken, String serviceKey)
	{
		// A key is kept only if it consists of letters, digits, underscore and hyphen; "a/b"
		// becomes null, and the manager then falls back to the configured URL.
		this.serviceKey = (StringUtils.isNotBlank(serviceKey)
				&& SAFE_SERVICE_KEY_PATTERN.matcher(serviceKey).matches()) ? serviceKey : null;
		if (StringUtils.isNotBlank(authToken)) {
			this.authToken = "Bearer " + authToken;
		} else {
			this.authToken = null;
		}
	}

	public boolean hasToken()
	{
		return StringUtils.isNotBlank(authToken);
	}

	public boolean hasServiceKey()
	{
		return StringUtils.isNotBlank(serviceKey);
	}

	public String getAuthToken()
	{
		return authToken;
	}

	public String getServiceKey()
	{
		return serviceKey;
	}

}
