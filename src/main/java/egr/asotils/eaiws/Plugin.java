/*
 * Base plugin that collects HTTP handlers and SOAP service objects registered through addService.
 * On initialize it publishes each one under the server base path on every HTTP server the host
 * supplies, and removes the contexts it already created if any step fails. Services have to be
 * registered before initialize runs, because it reads the service maps only once. The plugin also
 * answers host messages for the version and admin path, and derives its data and config
 * directories from the last name segment of the plugin directory. It keeps config managers and an
 * origin guard, and maps session-manager failures to HTTP exceptions.
 */
package egr.asotils.eaiws;

import egr.asotils.helper.ConfigManager;
import egr.asotils.helper.PathHelper;
import egr.asotils.helper.debugplugin.DebugPluginApi;
import egr.asotils.http.exception.BadRequestException;
import egr.asotils.http.exception.BaseException;
import egr.asotils.http.exception.ForbiddenException;
import egr.asotils.http.exception.InternalServerErrorException;
import egr.asotils.http.exception.NotFoundException;
import egr.asotils.http.handler.AdminHandler;
import egr.asotils.http.handler.OriginGuard;
import egr.eai.basket.BasketInitializationException;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.LocaleInitializationException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.fw.IApplication;
import egr.eai.fw.ILogger;
import egr.eai.fw.IPlugin;
import egr.eai.fw.IPluginProxy;
import egr.eai.fw.LogFacility;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.fw.StartupFileException;
import egr.eai.fw.fscache.FileCacheConfigurationException;
import egr.eai.fw.licensing.LicenseManagementException;
import egr.eai.project.ProjectInitializationException;
import egr.eai.server.IHttpContext;
import egr.eai.server.IHttpHandler;
import egr.eai.server.IHttpServer;
import egr.eai.server.ISessionManager;
import egr.eai.server.LockedSession;
import egr.eai.server.SendMessageException;
import egr.eai.server.SendMessageStatus;
import egr.eai.server.SessionInitializationException;
import egr.eai.server.SessionLimitException;
import egr.eai.server.SessionOpenDeniedException;
import egr.eai.server.SessionResumeException;
import egr.eai.server.UnknownSessionException;
import egr.eai.util.Logger;
import egr.generic.Pair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.ws.Endpoint;

import org.aeonbits.owner.Config;
import org.apache.commons.lang3.StringUtils;

public class Plugin implements IPlugin
{
	/**
	 * Both service maps are keyed by a path relative to the server base path. A later registration
	 * under the same path replaces the earlier one.
	 */
	private final Map<String, Object> m_soap_services;
	private final Map<String, IHttpHandler> m_http_services;
	/**
	 * This is a ConcurrentHashMap, unlike the service maps, so config managers can be added and
	 * read from any thread.
	 */
	private final Map<String, ConfigManager<Config>> m_config_managers;
	private final IPluginProxy m_proxy;
    private final IApplication m_app;
    private final List<? extends IHttpServer> m_httpServers;
    private final DebugPluginApi m_debug_plugin_api;
    /**
     * The field is volatile so that a guard set on one thread is visible to request threads
     * without locking.
     */
    private volatile OriginGuard m_origin_guard;

    /**
     * The version is read from the asotils.properties resource on the classpath. A missing
     * resource, a missing "version" key or a read error all yield "unknown".
     */
    private static String getAsotilsVersion() {
        try (final InputStream is = Plugin.class.getResourceAsStream("/asotils.properties")) {
            if (is == null)
                return "unknown";
            final Properties p = new Properties();
            p.load(is);
            return p.getProperty("version", "unknown");
        } catch (IOException ex) {
            return "unknown";
        }
    }

	private static String getHandlerPath(final String basePath, final String handlerPath)
	{
		// Only trailing slashes of the base are stripped and no separator is added. For example
		// "/api/" with "/admin" gives "/api/admin", but with "admin" it gives "/apiadmin".
		return StringUtils.stripEnd(basePath, "/").concat(handlerPath);
	}

	/** This constructor will be used by the plugin host to create this plugin. */
	public Plugin(final IPluginProxy proxy) throws ServiceNotSupportedException
	{
	    m_proxy = proxy;
	    m_app = proxy.getApplication();
	    m_httpServers = proxy.getHttpServers();
		m_http_services = new HashMap<>();
		m_soap_services = new HashMap<>();
		m_config_managers = new ConcurrentHashMap<>();
		// The debug API receives this plugin before the constructor returns and serves
		// getConfigurationKeys and getConfigurationValues.
		m_debug_plugin_api = new DebugPluginApi(this);
	}

    /**
     * Called by the plugin host after constructing the plugin object.
     *
     * Publishes all services registered via addService(...) on every HTTP
     * server; on failure, already created contexts are removed again.
     */
		@Override
	public void initialize() throws OperationNotSupportedException
	{
        // Every created context is recorded here so that the catch block can undo them; the
        // capacity is only an initial size.
        final ArrayList<IHttpContext> contexts = new ArrayList<>(2);

        // When the property is unset the base path is "", so handler paths are used unchanged.
        final String basePath = this.getServerBasePath();

        try {

        // Each server gets its own context per service, so two servers with three services create
        // six contexts.
        for (IHttpServer httpServer : m_httpServers) {
            for (Map.Entry<String, IHttpHandler> entry : m_http_services.entrySet()) {
                final String path = getHandlerPath(basePath, entry.getKey());
                final IHttpContext http_context = httpServer.createContext(path, entry.getValue());
                contexts.add(http_context);
            }

            for (Map.Entry<String, Object> entry : m_soap_services.entrySet()) {
                final String path = getHandlerPath(basePath, entry.getKey());
                final Endpoint soap_endpoint = Endpoint.create(entry.getValue());
                final IHttpContext soap_context = httpServer.createContext(path);
                // The context is recorded before publish, so a context whose publish fails is
                // still removed.
                contexts.add(soap_context);
                soap_context.publish(soap_endpoint);
            }
        }
        }
        catch (Throwable ex) {
            for (final IHttpContext context : contexts) {
                try {
                    final Endpoint endpoint = context.getEndpoint();
                    // Only a published endpoint is stopped; a null endpoint is skipped.
                    if (endpoint != null && endpoint.isPublished()) {
                        endpoint.stop();
                    }
                } catch (Throwable subEx) {
                    this.getLogger().debug(subEx);
                }

                try {
                    context.getServer().removeContext(context);
                } catch (Throwable subEx) {
                    this.getLogger().debug(subEx);
                }
            }
            throw ex;
        }
	}

    @Override
    public Collection<String> getConfigurationKeys()
    {
        return m_debug_plugin_api.getConfigurationKeys();
    }

    @Override
    public Map<String, String> getConfigurationValues(final Collection<String> keys)
    {
        return m_debug_plugin_api.getConfigurationValues(keys);
    }

    @Override
    public Optional<List<Pair<String, String>>> sendMessage(
            final UUID sessionId,
            final String messageId,
            final List<Pair<String, String>> data)
        throws SendMessageException
    {
        // A null messageId throws NullPointerException here before any ID is matched.
        if (messageId.equals("asotils:getVersion"))
        {
            final ArrayList<Pair<String, String>> response = new ArrayList<>();
            response.add(new Pair<String, String>("plugin", this.getPluginProxy().getPluginVersion().toString()));
            response.add(new Pair<String, String>("asotils", Plugin.getAsotilsVersion()));
            return Optional.of(response);
        }

        if (messageId.equals("asotils:getAdminPath"))
        {
            // A null path, from a missing AdminHandler or an unreadable base path, is answered
            // with an empty Optional, not an error.
            final String path = this.getAdminPath();
            if (path == null)
                return Optional.empty();
            return Optional.of(List.of(new Pair<>("path", path)));
        }

        // Any message ID other than the two handled above is rejected with UnknownMessageId.
        throw new SendMessageException(SendMessageStatus.UnknownMessageId);
    }

    /**
     * Returns the full path of the first AdminHandler found in the HTTP service map. Because
     * HashMap order is unspecified, which one is returned is undefined when several are
     * registered. Returns null when the base path cannot be read.
     */
    public final String getAdminPath()
    {
        String basePath;
        try {
            basePath = this.getServerBasePath();
        } catch (OperationNotSupportedException ex) {
            this.getLogger().debug(ex);
            return null;
        }

        for (final Map.Entry<String, IHttpHandler> entry : m_http_services.entrySet()) {
            if (entry.getValue() instanceof AdminHandler) {
                return getHandlerPath(basePath, entry.getKey());
            }
        }

        return null;
    }

    private String getServerBasePath() throws OperationNotSupportedException
    {
        return m_app.getProperties().getProperty("egr.eai.server.server_base_path").orElse("");
    }

	/** Returns the application instance of this plugin. */
	public IApplication getApp() { return m_app; }
	public IPluginProxy getPluginProxy() { return m_proxy; }

	/** Returns the session manager to access session related functionality. */
	public ISessionManager getSessionManager() throws ServiceNotSupportedException
	{
		// getAppService throws ServiceNotSupportedException when the application offers no session
		// manager.
		return (ISessionManager)getApp().getAppService(ISessionManager.class);
	}

	/** Returns a logger that can be used for diagnostic purposes. */
	public ILogger getLogger()
	{
	    // The logger is looked up on every call, using the facility of the runtime class, so a
	    // subclass logs under its own class.
	    final IApplication app = m_proxy.getApplication();
		return Logger.get(app, LogFacility.get(this.getClass()));
	}

	/** Registers a configuration manager instance that may be used to
	 * centrally obtain configuration data. */
	public final void addConfigManager(String key, ConfigManager manager)
	{
		// A manager added under an existing key replaces the earlier one.
		m_config_managers.put(key, manager);
	}

	/** Obtains the config manager that has been registered under the
	 * provided key. */
    public final ConfigManager<Config> getConfigManagers(String key)
    {
        return m_config_managers.get(key);
    }

    /** Obtains the entire collection of registered config managers. */
    public final Set<Map.Entry<String, ConfigManager<Config>>> getConfigManagers()
    {
        // This is a read-only view, so entries added later are still visible through the returned
        // set.
        return Collections.unmodifiableMap(m_config_managers).entrySet();
    }

    protected final void setOriginGuard(final OriginGuard guard)
    {
        m_origin_guard = guard;
    }

    public final OriginGuard getOriginGuard()
    {
        return m_origin_guard;
    }

	/** Registers a HTTP service under the given URL path. */
	protected final void addService(final String url_path, final IHttpHandler service)
	{
		m_http_services.put(url_path, service);
	}

	/**
	 * Registers a SOAP service under the given URL path. A service registered
	 * earlier under the same path is replaced.
	 */
	protected final void addService(final String url_path, final Object service)
	{
		m_soap_services.put(url_path, service);
	}

  /** Returns the plugin's data directory, creating it if necessary. */
  public Path getPluginDataDir()
  {
      final Path plugin_dir = m_proxy.getPluginDirectory();
      // The result is <userAppDir>/plugins/<last segment of the plugin directory>; for example,
      // plugin directory /opt/x/myplugin gives <userAppDir>/plugins/myplugin.
      final Path path = this.getApp().getUserAppDir().resolve("plugins")
          .resolve(plugin_dir.getName(plugin_dir.getNameCount()-1));
      final File file = path.toFile();
      // The isDirectory re-check covers the case where mkdirs fails because another thread or
      // process created the directory meanwhile.
      if (!file.exists() && !file.mkdirs() && !file.isDirectory())
          throw new IllegalStateException("Unable to create the plugin data "
              + "directory: " + path.toString());
      return path;
  }

  /** Returns a path inside the main application's configuration directory. */
  public Path resolveConfigPath(
      final String rel_path,
      final boolean ensure_secure_locations)
  {
      return this.resolveConfigPath(Paths.get(rel_path), ensure_secure_locations);
  }

    /** Returns a path inside the main application's configuration directory. */
    public Path resolveConfigPath(
        final Path rel_path,
        final boolean ensure_secure_locations)
    {
        final Path plugin_dir = m_proxy.getPluginDirectory();
        // The base uses the same last-segment naming as getPluginDataDir, but under the
        // application's etc directory.
        final Path base_dir = this.getApp().getEtcDir().resolve("plugins").resolve(plugin_dir.getName(plugin_dir.getNameCount()-1));
        if (ensure_secure_locations)
          return PathHelper.secureResolvePath(base_dir, rel_path);
        // Without the secure flag, rel_path is resolved directly: ".." segments are kept, and an
        // absolute rel_path replaces base_dir entirely.
        return base_dir.resolve(rel_path);
    }

  public UUID openSession(final List<Pair<String, String>> openSessionArgs)
      throws BaseException
  {
      try {
          // Setup and licensing failures map to 500, argument errors to 400, and a denial is
          // logged and mapped to 403 with "SessionOpenDenied".
          return this.getSessionManager().openSession(openSessionArgs);
      } catch (ServiceNotSupportedException |
              SessionLimitException |
              LicenseManagementException |
              StartupFileException |
              SessionInitializationException |
              LocaleInitializationException |
              FileCacheConfigurationException |
              DataRegistrationException |
              BasketInitializationException |
              ProjectInitializationException ex) {
          throw new InternalServerErrorException(ex);
      } catch (ArgumentException ex) {
          throw new BadRequestException(ex);
      } catch (SessionOpenDeniedException ex) {
          this.getLogger().err(ex, "Opening a session was denied");
          throw new ForbiddenException("SessionOpenDenied");
      }
  }

  public LockedSession acquireSession(final UUID sessionId)
      throws BaseException
  {
      try {
          // An unknown session ID maps to 404, while a missing session manager or a failed resume
          // maps to 500.
          return this.getSessionManager().acquireSession(sessionId);
      } catch (UnknownSessionException ex) {
          throw new NotFoundException();
      } catch (ServiceNotSupportedException |
              SessionResumeException ex) {
          throw new InternalServerErrorException(ex);
      }
  }
}
