/*
 * Serves a plugin's admin area through one route handler per plugin. forPlugin checks its
 * arguments, then returns the handler already recorded for that plugin or creates and records a
 * new one. Each handler redirects the bare and ui paths to ui/, serves files below ui/ from the
 * plugin's resources, and mounts the given api handler's routes behind a bearer-token group check.
 * All threads share the registry and lock on it; a repeated call with a different configuration
 * only logs a warning and still returns the first handler.
 */
package egr.asotils.http.handler;

import egr.asotils.eaiws.Plugin;
import egr.asotils.http.exception.BaseException;
import egr.asotils.http.exception.InternalServerErrorException;
import egr.eai.server.IHttpExchange;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

public final class AdminHandler<PluginClass extends Plugin> extends RouteHandler<PluginClass> {

	public static final String API_PATH = "api/";
	public static final String UI_PATH = "ui/";

	public static final String MESSAGE_ID = "asotils:getAdminPath";
	public static final String PATH_KEY = "path";
	
	/**
	 * Weak keys let a plugin be collected; the values are WeakReferences because each handler
	 * holds its plugin, and a strong value would keep its own key reachable.
	 */
	private static final Map<Plugin,WeakReference<AdminHandler<?>>> instances = new WeakHashMap<>();
	/**
	 * Returned by originGuard when the plugin has no guard of its own.
	 */
	private static final OriginGuard DEFAULT_ORIGIN_GUARD = new OriginGuard(null, "an `OriginGuard` of the plugin, see `Plugin.setOriginGuard`");

	private final ResourceHttpHandler<PluginClass> resources;
	private final RouteHandler<PluginClass> apiHandler;
	private final AuthorizationHandler authorization;
	private final String resourcePrefix;
	private final AuthorizationHandler.Settings authorizationSettings;
	private final AuthorizationHandler.UserGroupResolver groupResolver;

	public static <PluginClass extends Plugin> AdminHandler<PluginClass> forPlugin(
		PluginClass plugin,
		String resourcePrefix,
		RouteHandler<PluginClass> apiHandler,
		Supplier<List<String>> allowedGroups,
		AuthorizationHandler.UserGroupResolver groupResolver
	) {
		Objects.requireNonNull(allowedGroups, "The allowed groups are required");

		// Wraps the group list in settings that always require authentication.
		return forPlugin(plugin, resourcePrefix, apiHandler, AuthorizationHandler.Settings.required(allowedGroups), groupResolver);
	}


	@SuppressWarnings("unchecked")
	public static <PluginClass extends Plugin> AdminHandler<PluginClass> forPlugin(
		PluginClass plugin,
		String resourcePrefix,
		RouteHandler<PluginClass> apiHandler,
		AuthorizationHandler.Settings authorization,
		AuthorizationHandler.UserGroupResolver groupResolver
	) {
		Objects.requireNonNull(plugin, "The plugin is required");
		Objects.requireNonNull(apiHandler, "The api handler is required");
		Objects.requireNonNull(authorization, "The authorization settings are required");
		Objects.requireNonNull(groupResolver, "The group resolver is required");

		// Example: an api base path of api/v1/ is accepted and v1/ is rejected, so api routes stay
		// apart from the ui/ routes.
		if (!apiHandler.basePath.startsWith(AdminHandler.API_PATH))
			throw new IllegalArgumentException("The base path of the api handler has to start with " + AdminHandler.API_PATH);

		if (apiHandler.getPlugin() != plugin) 
			throw new IllegalArgumentException("The api handler belongs to another plugin");

		// Lookup and insert happen in one synchronized block, so concurrent calls for one plugin
		// get the same handler; a reference whose handler was collected yields null and is
		// replaced.
		synchronized (instances) {
			WeakReference<AdminHandler<?>> reference = instances.get(plugin);
			AdminHandler<?> existing = reference == null ? null : reference.get();

			if (existing != null) {
				existing.reportADifferingConfiguration(resourcePrefix, apiHandler, authorization, groupResolver);

				return (AdminHandler<PluginClass>)existing;
			}

			AdminHandler<PluginClass> result = new AdminHandler<>(plugin, resourcePrefix, apiHandler, authorization, groupResolver);
			instances.put(plugin, new WeakReference<>(result));

			return result;
		}
	}

	private AdminHandler(
		PluginClass plugin,
		String resourcePrefix,
		RouteHandler<PluginClass> apiHandler,
		AuthorizationHandler.Settings authorizationSettings,
		AuthorizationHandler.UserGroupResolver groupResolver
	) {
		super(plugin);
		
		this.resources = new ResourceHttpHandler<>(plugin, resourcePrefix);
		this.resourcePrefix = resourcePrefix;
		this.apiHandler = apiHandler;
		this.authorizationSettings = authorizationSettings;
		this.groupResolver = groupResolver;
		this.authorization = new AuthorizationHandler(authorizationSettings, groupResolver);

		// The empty path and ui without a slash both redirect to ui/ with a trailing slash.
		addRoute(Method.GET, "", this::redirectToUi);
		addRoute(Method.GET, StringUtils.stripEnd(AdminHandler.UI_PATH, "/"), this::redirectToUi);
		addRoute(Method.GET, AdminHandler.UI_PATH + "(.*)", (exchange, arguments) -> resources.get(exchange, arguments.get(0)));
		
		// The api handler's routes are added with ensureAuthorization as their check, which throws
		// a 401 or 403 ApiException when the token is missing or no group matches.
		addSubRoutes(apiHandler, authorization::ensureAuthorization);

		updateCompiledRoutes();
	}

	/**
	 * Empty because every route is added in the constructor.
	 */
	@Override
	protected void setupRoutes() { }

	@Override
	OriginGuard originGuard() {
        OriginGuard guard = super.originGuard();

        return guard != null ? guard : DEFAULT_ORIGIN_GUARD;
    }
	
	private byte[] redirectToUi(IHttpExchange exchange, List<String> arguments) throws BaseException {
		try {
			// Example: context path /admin/ with query a=1 yields /admin/ui/?a=1; stripping the
			// trailing slash avoids a double slash.
			String contextPath = StringUtils.stripEnd(exchange.getHttpContext().getPath(), "/");
			String location = contextPath + "/" + AdminHandler.UI_PATH;
			String query = exchange.getRequestURI().getRawQuery();

			if (query != null && !query.isEmpty())
				location += "?" + query;

			sendRedirect(exchange, location);

			// sendRedirect has already sent the headers with no body, so no content is returned.
			return null;
		}
		catch (IOException ex) {
			throw new InternalServerErrorException(ex);
		}
	}


	private void reportADifferingConfiguration(
		String resourcePrefix,
		RouteHandler<?> apiHandler,
		AuthorizationHandler.Settings authorizationSettings,
		AuthorizationHandler.UserGroupResolver groupResolver
	) {
		// The prefix is compared by value and both handlers by identity, while the settings
		// compare the identity of their suppliers, so passing a fresh lambda on each call triggers
		// the warning even if it behaves the same.
		if (Objects.equals(this.resourcePrefix, resourcePrefix) &&
			this.apiHandler == apiHandler &&
			this.authorizationSettings.equals(authorizationSettings) &&
			this.groupResolver == groupResolver
		)
			return;

		this.getPlugin().getLogger().warn("The plugin already has an admin handler, the configuration of this one is ignored");
	}
}
