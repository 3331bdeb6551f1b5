// Stand-in for the host server (not the real one): the host's side of a Java plug-in.
package egr.eai.host;

import egr.eai.fw.IApplication;
import egr.eai.fw.IFileServer;
import egr.eai.fw.IJavaPluginProxy;
import egr.eai.fw.IPlugin;
import egr.eai.server.IHttpServer;
import egr.eai.types.Version;

import java.nio.file.Path;
import java.util.List;

public final class StandInPluginProxy implements IJavaPluginProxy
{
    private final IApplication application;
    private final List<? extends IHttpServer> httpServers;
    private final Version version;
    private final Path pluginDirectory;
    private final IFileServer fileServer;
    private volatile IPlugin implementation;

    public StandInPluginProxy(final IApplication application, final List<? extends IHttpServer> httpServers,
        final Version version, final Path pluginDirectory, final IFileServer fileServer)
    {
        this.application = application;
        this.httpServers = httpServers;
        this.version = version;
        this.pluginDirectory = pluginDirectory;
        this.fileServer = fileServer;
    }

    /** Called once the plug-in object was constructed. */
    public void setImplementation(final IPlugin implementation)
    {
        this.implementation = implementation;
    }

    @Override
    public IApplication getApplication() { return application; }

    @Override
    public List<? extends IHttpServer> getHttpServers() { return httpServers; }

    @Override
    public Version getPluginVersion() { return version; }

    @Override
    public Path getPluginDirectory() { return pluginDirectory; }

    @Override
    public IFileServer getFileServer() { return fileServer; }

    /** A plug-in is enabled once it is loaded. */
    @Override
    public boolean isEnabled() { return implementation != null; }

    @Override
    public IPlugin getImplementation() { return implementation; }
}
