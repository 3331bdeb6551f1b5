package egr.asotils.http.handler;

import egr.asotils.helper.StringHelper;
import egr.asotils.helper.UrlHelper;
import egr.asotils.http.ExchangeHelper;
import egr.asotils.http.exception.ApiException;
import egr.eai.server.IHttpExchange;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rejects requests the server did not mean to answer.
 *
 * Two checks run for a request:
 *
 * <ul>
 *   <li>the host the request is addressed to must be one the server is reached by: an IP literal,
 *   `localhost`, a configured name or a name of this machine.</li>
 *   <li>the request must not have come from a page of another origin. This is decided by the
 *   {@code Sec-Fetch-Site} header, or, if it is missing, by the {@code Origin} header of a
 *   request with a method that is not GET, HEAD or OPTIONS.</li>
 * </ul>
 */
public final class OriginGuard {

	private static final Pattern IPV4_LITERAL = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");

	/**
	 * Only lowercase hex digits are listed, because every caller lowercases the host first. The
	 * pattern is applied to the text inside the brackets and accepts any mix of hex digits, colons
	 * and dots.
	 */
	private static final Pattern IPV6_LITERAL = Pattern.compile("[0-9a-f:.]+");

	/// The longest host name put back into a message.
	private static final int HOST_IN_MESSAGE_LENGTH = 256;

	/**
	 * Read again on every check, so a changed list takes effect without a new guard. It may be
	 * null, and it may supply null or an empty list.
	 */
	private final Supplier<List<String>> allowedHosts;

	/**
	 * When null, the message names the allowed host names of the plugin in general.
	 */
	private final String allowedHostsSetting;

	/**
	 * @param allowedHosts     List of allowed host names.
	 * @param allowedHostsSetting Name of the setting in configuration files to set
	 *                         allowedHosts.
	 */
	public OriginGuard(final Supplier<List<String>> allowedHosts, final String allowedHostsSetting) {
		this.allowedHosts = allowedHosts;
		this.allowedHostsSetting = allowedHostsSetting;
	}

	/**
	 * Checks the host and the origin of `exchange`.
	 *
	 * @param exchange exchange to check
	 * @throws ApiException request not for this server or origin
	 */
	public void check(final IHttpExchange exchange) throws ApiException {
		// A request without `Host` skips the host check, but the origin check still runs with a
		// null host.
		final Optional<String> host_header = ExchangeHelper.getRequestHeaderValue(exchange, "Host");
		if (host_header.isPresent() && !isKnownHost(host_header.get())) {
			throw new ApiException("forbidden-host", "request", HttpURLConnection.HTTP_FORBIDDEN, String.format(
					"This server does not answer requests for the host `%s`. A name the server is reached by has to be added to %s",
					StringHelper.forLog(host_header.get(), HOST_IN_MESSAGE_LENGTH),
					allowedHostsSetting == null ? "the allowed host names of the plugin" : allowedHostsSetting));
		}
		if (!isSameOrigin(exchange, host_header.orElse(null))) {
			throw new ApiException(
					"forbidden-origin", "request",
					HttpURLConnection.HTTP_FORBIDDEN, "The request was sent by a page of another origin");
		}
	}

	/**
	 * Tells whether `host_header` names the server. IP literals, `localhost`, the configured names
	 * and the names of this machine are accepted.
	 *
	 * @param host_header The value of the Host-Header to check.
	 * @return True, if host_header specifies a known host
	 */
	private boolean isKnownHost(final String host_header) {
		final String host = hostOf(host_header);
		if (host == null) {
			return false;
		}
		// The suffix accepts any subdomain of `localhost`, e.g. `app.localhost`.
		if (isIpLiteral(host) || host.equals("localhost") || host.endsWith(".localhost")) {
			return true;
		}
		if (isAllowedName(host)) {
			return true;
		}
		// The names are looked up when MachineNames is first used, not when OriginGuard is loaded.
		return MachineNames.NAMES.contains(host);
	}

	/**
	 * @return True, if host matches any entry as in {@link egr.asotils.helper.UrlHelper#matchHostname(String, String...)}
	 */
	private boolean isAllowedName(final String host) {
		// With no supplier, or a null or empty list, no configured name can match.
		final List<String> configured = this.allowedHosts == null ? null : this.allowedHosts.get();
		return configured != null && !configured.isEmpty() &&
				UrlHelper.matchHostname(host, configured.toArray(new String[0]));
	}

	private boolean isSameOrigin(final IHttpExchange exchange, final String host_header) {
		final String method = exchange.getRequestMethod();
		final boolean safe_method = "GET".equals(method) || "HEAD".equals(method) || "OPTIONS".equals(method);

		final Optional<String> fetch_site = ExchangeHelper.getRequestHeaderValue(exchange, "Sec-Fetch-Site");
		if (fetch_site.isPresent()) {
			// `none` marks a request the user started directly, e.g. by typing the address.
			final String site = fetch_site.get().trim().toLowerCase(Locale.ROOT);
			if (site.equals("same-origin") || site.equals("none")) {
				return true;
			}

			// A request of another site is only accepted with a safe method, as a preflight
			// (`OPTIONS`) or as a navigation, e.g. a link the user followed.
			if (safe_method && ("OPTIONS".equals(method) || isNavigation(exchange))) {
				return true;
			}
			return false;
		}

		// Without a `Sec-Fetch-Site` header, only the `Origin` of a request with a method that is not
		// safe is checked. A request without `Origin` is accepted.
		if (safe_method) {
			return true;
		}

		final Optional<String> origin = ExchangeHelper.getRequestHeaderValue(exchange, "Origin");
		if (!origin.isPresent()) {
			return true;
		}
		// `host_header` is null when the request has no `Host` header. Then only configured names
		// can accept the origin.
		return isTrustedOrigin(origin.get(), host_header);
	}

	/**
	 * @return True, if the request navigates, e.g. comes from a link the user followed or the address bar.
	 */
	private static boolean isNavigation(final IHttpExchange exchange) {
		return ExchangeHelper.getRequestHeaderValue(exchange, "Sec-Fetch-Mode")
				.map(mode -> mode.trim().equalsIgnoreCase("navigate")).orElse(false);
	}

	/**
	 * @return True, if origin points to the server itself or one of the allowed names.
	 */
	private boolean isTrustedOrigin(final String origin, final String host_header) {
		final URI uri;
		try {
			uri = new URI(origin.trim());
		} catch (final URISyntaxException ex) {
			return false;
		}
		final String authority = uri.getRawAuthority();
		if (authority == null || uri.getHost() == null) {
			// only origins with a host authority can name the server, e.g. not `null`
			return false;
		}
		if (host_header != null && authority.equalsIgnoreCase(host_header.trim())) {
			return true;
		}
		final String host = normalizeName(uri.getHost());
		// An IP origin is accepted only by the exact authority match above. Configured names are
		// matched without the port.
		return host != null && !isIpLiteral(host) && isAllowedName(host);
	}

	/**
	 * Extracts the host of a `Host`-Field, i.e. drops the port.
	 *
	 * @return The normalized host or null on malformed input.
	 */
	private static String hostOf(final String host_header) {
		// Lowercased so that the name and IP comparisons below ignore case.
		String value = host_header.trim().toLowerCase(Locale.ROOT);
		if (value.startsWith("[")) {
			// an `[IPv6]:port`
			final int end = value.indexOf(']');
			// Only the end of the value or `:port` may follow `]`, so `[::1]x` is rejected.
			if (end < 0 || (end + 1 < value.length() && value.charAt(end + 1) != ':')) {
				return null;
			}
			// The brackets are kept so that isIpLiteral recognises the host. For example,
			// `[::1]:8080` gives `[::1]`.
			return value.substring(0, end + 1);
		}
		final int colon = value.indexOf(':');
		if (colon >= 0) {
			// Two colons without brackets cannot be split into host and port.
			if (value.indexOf(':', colon + 1) >= 0) {
				// a plain IPv6 address without brackets
				return null;
			}
			// For example, `example:8080` gives `example`.
			value = value.substring(0, colon);
		}
		return normalizeName(value);
	}

	private static String normalizeName(final String name) {
		if (name == null) {
			return null;
		}
		String value = name.trim().toLowerCase(Locale.ROOT);
		// Trailing dots are dropped, so `localhost.` compares equal to `localhost`. An empty
		// result, e.g. from `.` or `:80`, gives null and the host is rejected.
		while (value.endsWith(".")) {
			value = value.substring(0, value.length() - 1);
		}
		return value.isEmpty() ? null : value;
	}

	/**
	 * @return True, if host is a plain IPV4 address or an IPV6 literal in brackets.
	 */
	private static boolean isIpLiteral(final String host) {
		if (host.startsWith("[") && host.endsWith("]")) {
			return IPV6_LITERAL.matcher(host.substring(1, host.length() - 1)).matches();
		}
		final Matcher matcher = IPV4_LITERAL.matcher(host);
		if (!matcher.matches()) {
			return false;
		}
		for (int group = 1; group <= 4; ++group) {
			if (Integer.parseInt(matcher.group(group)) > 255) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The names this computer identifies itself by. The names are obtained once and cached.
	 */
	private static final class MachineNames {

		/**
		 * Computed once per class loader. A host name changed later is not seen.
		 */
		private static final Set<String> NAMES = lookUp();

		private static Set<String> lookUp() {
			final Set<String> names = new HashSet<>();
			try {
				final InetAddress local = InetAddress.getLocalHost();
				add(names, local.getHostName());
				add(names, local.getCanonicalHostName());
			} catch (final UnknownHostException | SecurityException ignored) {
				// no names from the resolver, the environment may still provide some
			}
			// COMPUTERNAME is set on Windows, HOSTNAME by many Unix shells.
			add(names, System.getenv("COMPUTERNAME"));
			// Unset variables give null, which add skips.
			add(names, System.getenv("HOSTNAME"));
			return Collections.unmodifiableSet(names);
		}

		private static void add(final Set<String> names, final String name) {
			final String normalized = normalizeName(name);
			if (normalized == null) {
				return;
			}
			names.add(normalized);
		}

	}

}
