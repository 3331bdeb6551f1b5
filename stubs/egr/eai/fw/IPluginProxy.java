// Stand-in for the host server (not the real one): the host's side of one loaded plug-in.
package egr.eai.fw;

import egr.eai.server.IHttpServer;
import egr.eai.types.Version;

import java.nio.file.Path;
import java.util.List;

public interface IPluginProxy
{
    IApplication getApplication();

    List<? extends IHttpServer> getHttpServers();

    Version getPluginVersion();

    /** The directory the plug-in was loaded from. */
    Path getPluginDirectory();

    IFileServer getFileServer();

    boolean isEnabled();
}
