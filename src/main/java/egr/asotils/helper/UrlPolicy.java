package egr.asotils.helper;

import egr.asotils.http.exception.ForbiddenException;

import java.net.URL;
import java.util.Objects;

/**
 * Decides which URLs a download may use.
 * <p>
 * {@link #DEFAULT} allows only {@code https} URLs to any host; a {@link Builder} creates other
 * policies.
 */
public final class UrlPolicy {
	/**
	 * A policy rule for the {@code http://} protocol.
	 */
	public enum HttpRule {
		/**
		 * The default rule, which allows only HTTPS.
		 */
		HTTPS_ONLY,
		/**
		 * The rule which allows plain {@code http://} as long as no redirection downgrades an HTTPS
		 * request to plain HTTP.
		 */
		NO_DOWNGRADE,
		/**
		 * The rule which allows plain {@code http://} unconditionally.
		 */
		ALLOWED
	}

	/**
	 * Which URLs of a fetch are checked against the allowed hosts, see {@link Builder#allowHosts(Scope, String...)}
	 */
	public enum Scope {
		/**
		 * The rule which checks the configured allowed hosts list once for the initially requested URL.
		 */
		INITIAL,
		/**
		 * The rule which checks the configured allowed hosts list for the initial URL and every redirection hop.
		 */
		EVERY_HOP
	}

	/**
	 * The default policy which allows only {@code https} URLs to any host.
	 */
	public static final UrlPolicy DEFAULT = builder().build();

	private final HttpRule httpRule;
	private final String[] allowedHosts;
	private final Scope hostsScope;

	private UrlPolicy(Builder builder) {
		this.httpRule = builder.httpRule;
		// allowHosts stores its own clone, so later changes to the caller's array do not reach the
		// policy.
		this.allowedHosts = builder.allowedHosts;
		// hostsScope stays null without allowed hosts. checkRedirect then skips the host check,
		// and checkHost would pass anyway.
		this.hostsScope = builder.hostsScope;
	}

	/**
	 * Creates a builder for a policy with the same defaults as {@link #DEFAULT}.
	 *
	 * @return a policy builder
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Checks whether an initial URL may be requested.
	 *
	 * @param url the URL to check
	 * @throws ForbiddenException if the URL violates the policy
	 */
	public void checkInitial(URL url) throws ForbiddenException {
		// A null origin marks the initial request, so NO_DOWNGRADE permits plain http here.
		checkScheme(null, url);
		// The initial URL is checked against the allowed hosts under either scope.
		checkHost(url);
	}

	/**
	 * Checks whether a redirection hop may be followed.
	 *
	 * @param from the URL the hop originates from
	 * @param to the URL the hop points to
	 * @throws ForbiddenException if the hop violates the policy
	 */
	public void checkRedirect(URL from, URL to) throws ForbiddenException {
		// A null origin would count as an initial request and skip the downgrade check, so it is
		// refused.
		Objects.requireNonNull(from, "from");
		checkScheme(from, to);
		if (this.hostsScope == Scope.EVERY_HOP) {
			checkHost(to);
		}
	}

	private void checkScheme(URL from, URL url) throws ForbiddenException {
		String protocol = url.getProtocol();
		// https passes under every rule.
		if ("https".equalsIgnoreCase(protocol)) {
			return;
		}
		if (!"http".equalsIgnoreCase(protocol)) {
			throw new ForbiddenException(String.format("Only http and https are requested: %s", protocol));
		}
		if (this.httpRule == HttpRule.ALLOWED) {
			return;
		}
		if (this.httpRule == HttpRule.NO_DOWNGRADE) {
			// Plain http passes on the first request and after an http hop, but never after an
			// https hop.
			if (from == null || !"https".equalsIgnoreCase(from.getProtocol())) {
				return;
			}
			throw new ForbiddenException(String.format("A redirect from https to plain http is not allowed: %s", url.getHost()));
		}
		throw new ForbiddenException(String.format("Plain http is not allowed: %s", url.getHost()));
	}

	private void checkHost(URL url) throws ForbiddenException {
		// Without an allowed hosts list every host passes.
		if (this.allowedHosts != null && !UrlHelper.matchHostname(url, this.allowedHosts)) {
			throw new ForbiddenException(String.format("The host is not allowed: %s", url.getHost()));
		}
	}

	/**
	 * Builds an instance of {@link UrlPolicy}
	 */
	public static final class Builder {
		private HttpRule httpRule = HttpRule.HTTPS_ONLY;
		private String[] allowedHosts;
		private Scope hostsScope;

		private Builder() {
		}

		/**
		 * Sets how the policy reacts to plain {@code http://}.
		 * <p>
		 * The default is {@link HttpRule#HTTPS_ONLY}.
		 *
		 * @param rule the rule to apply
		 * @return this builder
		 */
		public Builder http(HttpRule rule) {
			this.httpRule = Objects.requireNonNull(rule, "rule");
			return this;
		}

		/**
		 * Allows only the given hostnames.
		 * <p>
		 * An entry of the form {@code *.example.org} applies to every host below this domain,
		 * {@code example.org} itself included.
		 *
		 * @param scope whether every redirection hop is checked against the hosts or only the initial URL
		 * @param hosts the allowed hostnames or wildcard patterns, each must not be {@code null}
		 * @return this builder
		 * @throws IllegalStateException if the allowed hosts were set already
		 */
		public Builder allowHosts(Scope scope, String... hosts) {
			Objects.requireNonNull(scope, "scope");
			Objects.requireNonNull(hosts, "hosts");
			// A second call would silently replace hosts and scope, so it is refused.
			if (this.allowedHosts != null) {
				throw new IllegalStateException("The allowed hosts are set already");
			}
			// The nulls are checked on the clone, not the caller's array, so a later change to
			// that array cannot slip a null in.
			String[] copy = hosts.clone();
			for (String host : copy) {
				Objects.requireNonNull(host, "host");
			}
			this.allowedHosts = copy;
			this.hostsScope = scope;
			return this;
		}

		/**
		 * Builds the policy.
		 *
		 * @return the new policy
		 */
		public UrlPolicy build() {
			return new UrlPolicy(this);
		}
	}
}
