package egr.asotils.http.handler;

import egr.asotils.eaiws.Plugin;
import egr.asotils.http.ExchangeHelper;
import egr.asotils.http.exception.BaseException;
import egr.asotils.http.exception.MethodNotAllowedException;
import egr.asotils.http.exception.NotFoundException;
import egr.eai.server.IHttpExchange;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Request handler using regular expression based route matching.
 *
 * @param <PluginClass> plugin class
 */
public abstract class RouteHandler<PluginClass extends Plugin> extends SimpleHttpHandler<PluginClass> {
	/**
	 * Matches an UUID
	 *
	 * @see java.util.UUID
	 */
	public static final String UUID_PATTERN = "([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})";

	/**
	 * Only these methods are routed. OPTIONS is answered in SimpleHttpHandler, and any other
	 * method gives 405.
	 */
	public enum Method {
		GET, POST, PUT, DELETE,
	}

	/**
	 * Parent route, prepended to every route of this handler.
	 *
	 * @see #updateCompiledRoutes()
	 */
	protected final String basePath;

	/**
	 * Stores the regular expressions for routes sorted in same order as `routeMapping`.
	 *
	 * @see #updateCompiledRoutes()
	 * @see #addRoute(Method, String, RouteCallback)
	 * @see #routeMapping
	 */
	private final Map<Method, List<Pattern>> compiledRoutes;

	/**
	 * Stores the routes with assigned callbacks.
	 */
	private final Map<Method, List<Map.Entry<String, RouteCallback>>> routeMapping;

	/**
	 * Creates a new instance with empty base path.
	 *
	 * @param plugin Plugin to handle for.
	 */
	public RouteHandler(final PluginClass plugin) {
		this(plugin, "");
	}

	/**
	 * @param plugin   Plugin to handle for.
	 * @param basePath Parent route, always is added as prefix to a routes.
	 */
	public RouteHandler(final PluginClass plugin, final String basePath) {
		super(plugin);

		// The base path is used both as a regex in updateCompiledRoutes and as a literal prefix in
		// stripBasePath. It should therefore read the same both ways.
		this.basePath = basePath;
		this.routeMapping = new HashMap<>();
		this.compiledRoutes = new HashMap<>();

		// Called from the constructor, so the subclass's field initializers have not run yet when
		// setupRoutes executes. The maps must exist before this call.
		this.setupRoutes();
		// Compiled after setupRoutes, so the routes it added are matched.
		this.updateCompiledRoutes();
	}

	/**
	 * See {@link SimpleHttpHandler#put(IHttpExchange)}.
	 *
	 * @see #setupRoutes()
	 */
	@Override
	public final byte[] put(final IHttpExchange exchange) throws BaseException {
		return this.matchRules(Method.PUT, exchange);
	}

	/**
	 * See {@link SimpleHttpHandler#get(IHttpExchange)}.
	 *
	 * @see #setupRoutes()
	 */
	@Override
	public final byte[] get(final IHttpExchange exchange) throws BaseException {
		return this.matchRules(Method.GET, exchange);
	}

	/**
	 * See {@link SimpleHttpHandler#post(IHttpExchange)}.
	 *
	 * @see #setupRoutes()
	 */
	@Override
	public final byte[] post(final IHttpExchange exchange) throws BaseException {
		return this.matchRules(Method.POST, exchange);
	}

	/**
	 * See {@link SimpleHttpHandler#delete(IHttpExchange)}.
	 *
	 * @see #setupRoutes()
	 */
	@Override
	public final byte[] delete(final IHttpExchange exchange) throws BaseException {
		return this.matchRules(Method.DELETE, exchange);
	}

	/**
	 * Adds a new routes. The "routes" "<code>^</code>" and "<code>$</code>" are prepended and
	 * appended by {@link #updateCompiledRoutes()}.
	 *
	 * @param method   method used by route
	 * @param pattern  route (see `basePath`)
	 * @param callback callback called when route is matched.
	 * @see #updateCompiledRoutes()
	 */
	protected void addRoute(final Method method, final String pattern, final RouteCallback callback) {
		if (!this.routeMapping.containsKey(method)) {
			this.routeMapping.put(method, new ArrayList<>());
		}
		final List<Map.Entry<String, RouteCallback>> entries = this.routeMapping.get(method);
		// Routes are tried in the order they were added; the first match wins.
		entries.add(new AbstractMap.SimpleEntry<>(pattern, callback));
	}

	/**
	 * Adds an other route handler as sub routes. Its routes are added the new route created
	 * ($1 is a group matching the subtree).
	 *
	 * @param routeHandler route handler to call during the match for its base url
	 * @see #updateCompiledRoutes()
	 */
	protected void addSubRoutes(final RouteHandler<PluginClass> routeHandler) {
		this.addSubRoutes(routeHandler, null);
	}

	/**
	 * Adds an other route handler as sub routes. Its routes are added to a new route ($1 is a
	 * group matching the subtree). `guard` is checked before the dispatch to the sub routes.
	 *
	 * @param routeHandler route handler to call during the match for its base url
	 * @param guard the guard that a request has to pass for the sub routes
	 * @see #updateCompiledRoutes()
	 */
	protected void addSubRoutes(final RouteHandler<PluginClass> routeHandler, final RouteGuard guard) {
		// The sub handler's base path is matched after this handler's own base path. For example,
		// with `/api` here and `/users` in the sub handler, the pattern becomes
		// `^(?:/api)(?:/users(.+))$`.
		final String subPattern = String.format("%s(.+)", routeHandler.basePath);
		for (final Method method : Method.values()) {
			// Registered for every method, so the sub handler decides between 404 and 405.
			this.addRoute(method, subPattern, (exchange, args) -> {
				if (guard != null) {
					// The guard runs only for requests that reached this route, before any sub
					// route.
					guard.check(exchange);
				}
				// Only this handler's base path is removed. The sub handler's patterns contain its
				// own base path, so `/api/users/1` is matched there as `/users/1`.
				return routeHandler.matchRules(method, exchange, this.stripBasePath(
						ExchangeHelper.getRequestPath(exchange)));
			});
		}
	}

	/**
	 * Computes the path handled by the matched routes by removing the base path from the request
	 * path. A path that does not start with the base path is returned unchanged.
	 *
	 * @param path the request path
	 * @return `path` handled by the matched routes
	 */
	private String stripBasePath(final String path) {
		// The regex may accept a path that does not start with the literal base path, e.g. when
		// the base path holds regex syntax.
		if (!path.startsWith(this.basePath)) {
			return path;
		}
		return path.substring(this.basePath.length());
	}

	/**
	 * Adds all routes with {@link #addRoute(Method, String, RouteCallback)} and sub routes with
	 * {@link #addSubRoutes(RouteHandler)}.
	 * <p>
	 * This method needs to be implemented in inheriting classes.
	 */
	protected abstract void setupRoutes();

	/**
	 * Updates the `compiledRoutes` list based on `routeMapping`. After adding a new rule, this
	 * method has to be called, or the new rule is not matched.
	 */
	protected void updateCompiledRoutes() {
		this.updateCompiledRoutes(Method.GET);
		this.updateCompiledRoutes(Method.PUT);
		this.updateCompiledRoutes(Method.POST);
		this.updateCompiledRoutes(Method.DELETE);
	}

	private void updateCompiledRoutes(final Method method) {
		// A method without routes gets no pattern list, and findRoute returns null for it.
		final List<Map.Entry<String, RouteCallback>> entries = this.routeMapping.get(method);
		if (entries == null) {
			return;
		}
		final List<Pattern> patterns = new ArrayList<>(entries.size());
		for (final Map.Entry<String, RouteCallback> entry : entries) {
			// For example, base path `/api` and route `/items/` + UUID_PATTERN give
			// `^(?:/api)(?:/items/(...))$`. The non-capturing wrappers add no groups.
			patterns.add(Pattern.compile(String.format("^(?:%s)(?:%s)$", this.basePath, entry.getKey())));
		}
		this.compiledRoutes.put(method, patterns);
	}

	/**
	 * Matches rules for request path of IHttpExchange and calls callback if rule is matched.
	 *
	 * @param method   HTTP method used
	 * @param exchange exchange to check using matches and proceed with callback
	 * @return result of callback if it exists
	 * @throws BaseException exception thrown when no rule was found or route had thrown an
	 *                       exception
	 */
	private byte[] matchRules(final Method method, final IHttpExchange exchange) throws BaseException {
		return this.matchRules(method, exchange, ExchangeHelper.getRequestPath(exchange));
	}

	/**
	 * Matches request path against rules and calls the handler of the first matching route.
	 *
	 * @param method    HTTP method used
	 * @param exchange  exchange to process
	 * @param urlString request path to check
	 * @return response body returned by handler
	 * @throws BaseException if no rule was matched or the route had thrown an exception
	 */
	private byte[] matchRules(final Method method, final IHttpExchange exchange, final String urlString)
			throws BaseException {
		final Match match = this.findRoute(method, urlString);
		if (match != null) {
			return match.callback.apply(exchange, match.arguments);
		}
		// Probing the other methods decides between 405 with an `Allow` list and 404.
		final Set<String> allowed_methods = new LinkedHashSet<>();
		for (final Method candidate : Method.values()) {
			if (candidate != method && this.findRoute(candidate, urlString) != null) {
				allowed_methods.add(candidate.name());
			}
		}

		if (allowed_methods.isEmpty()) {
			throw new NotFoundException();
		}
		throw new MethodNotAllowedException(allowed_methods);
	}

	private Match findRoute(final Method method, final String urlString) {
		final List<Map.Entry<String, RouteCallback>> routes = this.routeMapping.get(method);
		final List<Pattern> patterns = this.compiledRoutes.get(method);
		if (routes == null || patterns == null) {
			return null;
		}
		// Routes added after the last updateCompiledRoutes have no pattern and are not matched.
		final int ruleCount = Math.min(routes.size(), patterns.size());
		for (int ruleNumber = 0; ruleNumber < ruleCount; ruleNumber++) {
			final Matcher matcher = patterns.get(ruleNumber).matcher(urlString);
			if (!matcher.matches()) {
				continue;
			}
			final List<String> arguments = new ArrayList<>();
			// Groups that did not take part in the match are left out, so an optional group shifts
			// the positions of later arguments.
			for (int group = 1; group <= matcher.groupCount(); group++) {
				final String groupValue = matcher.group(group);
				if (groupValue != null) {
					arguments.add(groupValue);
				}
			}
			// The index refers to the same route because the patterns are compiled in the order of
			// routeMapping.
			return new Match(routes.get(ruleNumber).getValue(), arguments);
		}
		return null;
	}

	private static final class Match {
		private final RouteCallback callback;
		private final List<String> arguments;

		Match(final RouteCallback callback, final List<String> arguments) {
			this.callback = callback;
			this.arguments = arguments;
		}
	}

}
