// Stand-in for the host server (not the real one): the application, with its directories, properties, services and plug-ins.
package egr.eai.host;

import egr.eai.fw.IAppProperties;
import egr.eai.fw.IApplication;
import egr.eai.fw.IPluginManager;
import egr.eai.fw.IPluginProxy;
import egr.eai.fw.ServiceNotSupportedException;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class StandInApplication implements IApplication, IAppProperties, IPluginManager
{
    private final Path etcDir;
    private final Path userAppDir;
    private final Properties properties;
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> configurationData = new ConcurrentHashMap<>();
    private final Map<String, IPluginProxy> plugins = new ConcurrentHashMap<>();

    public StandInApplication(final Path etcDir, final Path userAppDir, final Properties properties)
    {
        this.etcDir = etcDir;
        this.userAppDir = userAppDir;
        this.properties = properties;
    }

    /** Offers service under the interface serviceType. */
    public void addAppService(final Class<?> serviceType, final Object service)
    {
        services.put(serviceType, service);
    }

    /** Makes the plug-in known under its qualified name. */
    public void addPlugin(final String qualifiedName, final IPluginProxy proxy)
    {
        plugins.put(qualifiedName, proxy);
    }

    @Override
    public IAppProperties getProperties() { return this; }

    @Override
    public Optional<String> getProperty(final String key)
    {
        return Optional.ofNullable(properties.getProperty(key));
    }

    @Override
    public Object getAppService(final Class<?> serviceType) throws ServiceNotSupportedException
    {
        final Object service = services.get(serviceType);
        if (service == null)
            throw new ServiceNotSupportedException(serviceType.getName());
        return service;
    }

    @Override
    public Object tryGetAppService(final Class<?> serviceType) { return services.get(serviceType); }

    @Override
    public Path getUserAppDir() { return userAppDir; }

    @Override
    public Path getEtcDir() { return etcDir; }

    @Override
    public <T> T getConfigurationData(final Class<T> key, final Supplier<? extends T> factory)
    {
        return key.cast(configurationData.computeIfAbsent(key, k -> factory.get()));
    }

    @Override
    public IPluginManager getPluginManager() { return this; }

    @Override
    public IPluginProxy getPlugin(final String qualifiedName) { return plugins.get(qualifiedName); }
}
