// Stand-in for the host server (not the real one): a client session on the server.
package egr.eai.server;

import egr.eai.basket.BasketSaveOptions;
import egr.eai.basket.export.IImageExportSetup;
import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.ISession;
import egr.eai.fw.fscache.FileCacheException;
import egr.eai.project.IProject;
import egr.eai.project.IProjectManager;
import egr.eai.project.ProjectException;

import java.net.URI;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.List;
import java.util.UUID;

public interface IServerSession extends ISession
{
    UUID getSessionId();

    ZoneId getTimeZone();

    IProjectManager getProjectManager();

    ISessionLocale getLocale();

    IImageExportSetup getImageExportSetup(List<String> imageOptions);

    /** The session's directory for files of the given kind; it exists. */
    Path getSessionCacheDirectory(SCFileType fileType);

    /** Writes the project as a basket file to path. */
    void saveSession(IProject project, Path path, BasketSaveOptions options, boolean flag)
        throws ArgumentException, FileCacheException, ProjectException;

    /** The URL under which a client downloads the file uri (in the session cache), or null. */
    URI getClientAccessibleURL(ServerBase serverBase, URI uri);

    /** The file in the session cache that the URL of getClientAccessibleURL names. */
    Path getFilePath(URI uri, FileAccessMode mode) throws ArgumentException;
}
