// Stand-in for the host server (not the real one): a client session with its project manager, locale and file cache.
package egr.eai.host;

import egr.eai.basket.BasketSaveOptions;
import egr.eai.basket.export.IImageExportSetup;
import egr.eai.basket.export.ImageExportSetup;
import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.fscache.FileCacheException;
import egr.eai.project.IProject;
import egr.eai.project.IProjectManager;
import egr.eai.project.StandInProjectManager;
import egr.eai.server.FileAccessMode;
import egr.eai.server.IServerSession;
import egr.eai.server.ISessionContext;
import egr.eai.server.ISessionLocale;
import egr.eai.server.LockedSession;
import egr.eai.server.SCFileType;
import egr.eai.server.ServerBase;
import egr.generic.LanguageList;
import egr.generic.ObjectKey;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Semaphore;

final class StandInSession implements IServerSession, ISessionLocale, ISessionContext
{
    private final UUID id;
    private final Path cacheRoot;
    private final LanguageList languages;
    private final StandInProjectManager projectManager;
    private final ObjectKey projectKey;
    private final Semaphore lock = new Semaphore(1);

    /** cacheRoot: an existing, absolute directory; projectKey: the project the session was opened with. */
    StandInSession(final UUID id, final Path cacheRoot, final LanguageList languages,
        final StandInProjectManager projectManager, final ObjectKey projectKey)
    {
        this.id = id;
        this.cacheRoot = cacheRoot;
        this.languages = languages;
        this.projectManager = projectManager;
        this.projectKey = projectKey;
    }

    /** Waits until no one else holds the session. */
    LockedSession lock()
    {
        lock.acquireUninterruptibly();
        return new LockedSession(this, this, lock::release);
    }

    /** The file of the session cache at the relative path, or null if the path leads out of it. */
    Path resolveCacheFile(final String relativePath)
    {
        final Path file = cacheRoot.resolve(relativePath).normalize();
        return file.startsWith(cacheRoot) ? file : null;
    }

    @Override
    public UUID getSessionId() { return id; }

    @Override
    public ZoneId getTimeZone() { return ZoneId.systemDefault(); }

    @Override
    public IProjectManager getProjectManager() { return projectManager; }

    @Override
    public ISessionLocale getLocale() { return this; }

    @Override
    public LanguageList getUILanguages() { return languages; }

    @Override
    public Locale getJavaLocale() { return Locale.forLanguageTag(languages.get(0)); }

    @Override
    public ObjectKey getProjectKey() { return projectKey; }

    @Override
    public IImageExportSetup getImageExportSetup(final List<String> imageOptions)
    {
        return new ImageExportSetup(imageOptions);
    }

    @Override
    public Path getSessionCacheDirectory(final SCFileType fileType)
    {
        try {
            return Files.createDirectories(cacheRoot.resolve(fileType.name()));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public void saveSession(final IProject project, final Path path, final BasketSaveOptions options, final boolean flag)
        throws FileCacheException
    {
        try {
            projectManager.save(project, path, options);
        } catch (IOException ex) {
            throw new FileCacheException("Saving the session to " + path + " failed", ex);
        }
    }

    /** "gen:" and "imp:" objects are files of the session cache, named relative to it. */
    @Override
    public URI getCachedObjectURL(final URI uri, final ServerBase serverBase)
    {
        if (!"gen".equals(uri.getScheme()) && !"imp".equals(uri.getScheme()))
            return null;
        final Path file = resolveCacheFile(uri.getSchemeSpecificPart().replaceFirst("^/+", ""));
        return file == null || !Files.isRegularFile(file) ? null : getClientAccessibleURL(serverBase, file.toUri());
    }

    /** A file of the session cache is served below StandInSessionManager.FILES_PATH. */
    @Override
    public URI getClientAccessibleURL(final ServerBase serverBase, final URI uri)
    {
        if (!"file".equals(uri.getScheme()))
            return null;
        final Path file = Path.of(uri).toAbsolutePath().normalize();
        if (!file.startsWith(cacheRoot))
            return null;
        final StringBuilder path = new StringBuilder(StandInSessionManager.FILES_PATH).append(id);
        for (final Path name : cacheRoot.relativize(file))
            path.append('/').append(name);
        return serverBase.withPath(path.toString()).toURI();
    }

    /** The inverse of getClientAccessibleURL; also takes file: URIs of the session cache. */
    @Override
    public Path getFilePath(final URI uri, final FileAccessMode mode) throws ArgumentException
    {
        Path file = null;
        if ("file".equals(uri.getScheme())) {
            final Path path = Path.of(uri).toAbsolutePath().normalize();
            file = path.startsWith(cacheRoot) ? path : null;
        } else if (uri.getPath() != null && uri.getPath().startsWith(StandInSessionManager.FILES_PATH + id + "/")) {
            file = resolveCacheFile(uri.getPath().substring(StandInSessionManager.FILES_PATH.length() + id.toString().length() + 1));
        }
        if (file == null)
            throw new ArgumentException("Not a file of session " + id + ": " + uri);
        return file;
    }
}
