// Stand-in for the host server (not the real one): the application a plug-in runs in.
package egr.eai.fw;

import java.nio.file.Path;
import java.util.function.Supplier;

public interface IApplication
{
    IAppProperties getProperties();

    /** The service registered for the given interface. */
    Object getAppService(Class<?> serviceType) throws ServiceNotSupportedException;

    /** The service registered for the given interface, or null. */
    Object tryGetAppService(Class<?> serviceType);

    /** The directory for data the application and its plug-ins write. */
    Path getUserAppDir();

    /** The directory holding the application's settings. */
    Path getEtcDir();

    /** The object kept under key, made by factory the first time it is asked for. */
    <T> T getConfigurationData(Class<T> key, Supplier<? extends T> factory);

    IPluginManager getPluginManager();
}
