package egr.asotils.helper;

import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A helper for parsing and checking URLs.
 */
public abstract class UrlHelper {
	/**
	 * Parses a string to an URL.
	 * <p>
	 * The URL must use the {@code http} or {@code https} scheme.
	 *
	 * @param rawUrl the URL to parse
	 * @return the parsed URL
	 * @throws MalformedURLException if there is an issue
	 */
	public static URL parseHttpUrl(String rawUrl) throws MalformedURLException {
		URL url = toUrl(rawUrl);
		String protocol = url.getProtocol();
		if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
			throw new MalformedURLException(String.format("Only http and https URLs are supported: %s", rawUrl));
		}
		// Non-ASCII hosts are converted, so later host checks and lookups see the punycode form.
		return toAsciiUrl(url);
	}

	/**
	 * Creates an URL with an ASCII host.
	 * <p>
	 * This is a no-op if the host is already ASCII or empty.
	 *
	 * @param url the URL whose host may be an internationalized domain name
	 * @return an URL with an ASCII host, or the original URL if there is nothing to change
	 * @throws MalformedURLException if the host cannot be represented as an ASCII host
	 */
	public static URL toAsciiUrl(URL url) throws MalformedURLException {
		String host = url.getHost();
		// A null or ASCII host needs no rebuild, and the same URL object is returned.
		if (host == null || isAscii(host)) {
			return url;
		}
		String asciiHost = toAsciiHost(host);
		if (asciiHost == null) {
			throw new MalformedURLException(String.format("The host cannot be looked up: %s", host));
		}
		// The URL is rebuilt piece by piece to replace only the host. getFile keeps path and query
		// together.
		StringBuilder address = new StringBuilder(url.getProtocol()).append("://");
		if (url.getUserInfo() != null) {
			address.append(url.getUserInfo()).append('@');
		}
		address.append(asciiHost);
		// -1 means no explicit port, so the default port stays implicit.
		if (url.getPort() != -1) {
			address.append(':').append(url.getPort());
		}
		address.append(url.getFile());
		if (url.getRef() != null) {
			address.append('#').append(url.getRef());
		}
		return toUrl(address.toString());
	}

	/**
	 * Converts a host name to its ASCII representation.
	 *
	 * @param host the host name to be converted
	 * @return the ASCII compatible host name, {@code null} if a representation cannot be determined
	 * @see IDN#toASCII(String)
	 */
	public static String toAsciiHost(String host) {
		if (host == null || host.isBlank()) {
			return null;
		}
		if (isAscii(host)) {
			return host;
		}
		try {
			String asciiHost = IDN.toASCII(host);
			// A result that still holds non-ASCII characters is treated as unconvertible, like an
			// exception from IDN.toASCII.
			return isAscii(asciiHost) ? asciiHost : null;
		}
		catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Resolves a {@code Location} header value against a base URL.
	 * <p>
	 * An absolute URI of another scheme, e.g. {@code javascript:}, is not resolvable.
	 *
	 * @param base the URL which has returned the reply
	 * @param location value of the location header
	 * @return the resolved URL
	 * @throws MalformedURLException if the location cannot be used
	 */
	public static URL resolveLocation(URL base, String location) throws MalformedURLException {
		if (location == null) {
			throw new MalformedURLException("The location is missing");
		}
		URI resolved;
		try {
			// Relative locations such as /next or ../a resolve against the replying URL. Trimming
			// drops surrounding whitespace from the header value.
			resolved = toUri(base).resolve(location.trim());
		}
		catch (URISyntaxException | IllegalArgumentException e) {
			throw getMalformedUrlException(String.format("The location is malformed: %s", location), e);
		}
		// Going through parseHttpUrl rejects non-HTTP schemes and converts an internationalized
		// host.
		return parseHttpUrl(resolved.toString());
	}

	/**
	 * Checks whether an URL points to an allowed hostname.
	 *
	 * @param url the URL to be tested
	 * @param allowedHosts an array of exact host names or wildcard patterns {@code *.example.org}
	 * @return true if the host of the URL is allowed
	 */
	public static boolean matchHostname(URL url, String[] allowedHosts) {
		return matchHostname(url.getHost(), allowedHosts);
	}

	/**
	 * Extracts file name extension from an URL path component.
	 * <p>
	 * Only the last path segment is considered and the extension is formed after its last
	 * period.
	 *
	 * @param url the URL from which to extract the extension
	 * @return the file name extension, an empty string if the last path segment has none
	 */
	public static String getPathExtension(URL url) {
		String path = url.getPath();
		try {
			// Decoding first lets %2E count as a dot and %2F as a slash. A malformed escape such
			// as a lone % raises IllegalArgumentException.
			path = URLDecoder.decode(path, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			// an undecodable path is used as it is
		}
		int dot = path.lastIndexOf('.');
		// The dot must follow the last slash, so /dir.d/file yields an empty string and
		// /a/File.PDF yields pdf.
		return dot > path.lastIndexOf('/') ? path.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
	}

	/**
	 * Encodes a map onto an URL query string.
	 * <p>
	 * Keys and values are URL encoded, a key with an empty value is written without {@code =}.
	 * Arrays and sub maps are not supported.
	 *
	 * @param map keys and values to send
	 * @return the parameters in key=value&amp;key=value form
	 * @throws IllegalArgumentException if a key is empty
	 */
	public static String encodeQueryString(Map<String, String> map) {
		List<String> pairs = new ArrayList<>();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (key == null || key.isEmpty()) {
				throw new IllegalArgumentException("The key can not be empty.");
			}
			// A null or empty value writes the bare key, so a=1 and an empty b give a=1&b.
			if (value == null || value.isEmpty()) {
				// URLEncoder uses form encoding, so a space becomes + rather than %20.
				pairs.add(URLEncoder.encode(key, StandardCharsets.UTF_8));
			} else {
				pairs.add(URLEncoder.encode(key, StandardCharsets.UTF_8) + "="
						+ URLEncoder.encode(value, StandardCharsets.UTF_8));
			}
		}
		return String.join("&", pairs);
	}

	private static URI toUri(URL url) throws URISyntaxException {
		try {
			// toURI fails on characters a URL tolerates. The multi-argument URI constructor quotes
			// such characters instead of rejecting them.
			return url.toURI();
		}
		catch (URISyntaxException e) {
			return new URI(url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), url.getRef());
		}
	}

	private static URL toUrl(String rawUrl) throws MalformedURLException {
		if (rawUrl == null) {
			throw new MalformedURLException("The url is missing");
		}
		try {
			// Parsing through URI enforces URI syntax. IllegalArgumentException comes from toURL
			// on a relative URI.
			return new URI(rawUrl).toURL();
		}
		catch (URISyntaxException | IllegalArgumentException e) {
			throw getMalformedUrlException(String.format("The url is malformed: %s", rawUrl), e);
		}
	}

	private static MalformedURLException getMalformedUrlException(String message, Throwable cause) {
		MalformedURLException exception = new MalformedURLException(message);
		// MalformedURLException has no constructor taking a cause, hence initCause.
		exception.initCause(cause);
		return exception;
	}


	/**
	 * Checks whether host belongs to at least one of the given domains.
	 * <p>
	 * A pattern of the form {@code *.example.org} applies to every host below this domain,
	 * {@code example.org} itself included. Names are compared ignoring case.
	 *
	 * @param host the host name
	 * @param allowedHosts an array of exact host names or wildcard patterns {@code *.example.org}
	 * @return true if the host belongs to at least one of the given domains
	 */
	public static boolean matchHostname(String host, String[] allowedHosts) {
		// Host and entries are both converted to ASCII, so a Unicode host matches its punycode
		// entry and the reverse.
		String asciiHost = toAsciiHost(host);
		if (asciiHost == null || allowedHosts == null) {
			return false;
		}
		for (String allowedHost : allowedHosts) {
			if (allowedHost == null) {
				continue;
			}
			// Entries are trimmed. An entry that cannot be converted is skipped rather than
			// failing the whole check.
			String entry = toAsciiEntry(allowedHost.trim());
			if (entry != null && matchHostname(asciiHost, entry)) {
				return true;
			}
		}
		return false;
	}

	private static String toAsciiEntry(String entry) {
		if (entry.startsWith("*.")) {
			String domain = toAsciiHost(entry.substring(2));
			return domain == null ? null : "*." + domain;
		}
		return toAsciiHost(entry);
	}

	private static boolean isAscii(String value) {
		return value.chars().allMatch(c -> c < 128);
	}

	private static boolean matchHostname(String host, String allowedHost) {
		if (allowedHost.startsWith("*.")) {
			String domain = allowedHost.substring(2);
			if (domain.isEmpty()) {
				return false;
			}
			// dotIndex is the index of the dot before the domain. Example: a.example.org against
			// example.org gives 13 - 11 - 1 = 1, and the dot at index 1 matches. dotIndex > 0
			// requires a character before the dot, so .example.org is refused.
			int dotIndex = host.length() - domain.length() - 1;
			return host.equalsIgnoreCase(domain)
					|| (dotIndex > 0 && host.charAt(dotIndex) == '.'
										&& host.regionMatches(true, dotIndex + 1, domain, 0, domain.length()));
		}
		return host.equalsIgnoreCase(allowedHost);
	}
}
