// Stand-in for the host server (not the real one): opens sessions from basket files and serves their cached files.
package egr.eai.host;

import com.sun.net.httpserver.Headers;

import egr.eai.basket.BasketInitializationException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.LocaleInitializationException;
import egr.eai.fw.IApplication;
import egr.eai.fw.IFileServer;
import egr.eai.fw.ILogger;
import egr.eai.fw.fscache.FileCacheConfigurationException;
import egr.eai.project.StandInProjectManager;
import egr.eai.server.IHttpExchange;
import egr.eai.server.IHttpServer;
import egr.eai.server.ISessionManager;
import egr.eai.server.ISessionManagerListener;
import egr.eai.server.LockedSession;
import egr.eai.server.ServerBase;
import egr.eai.server.SessionInitializationException;
import egr.eai.server.SessionOpenDeniedException;
import egr.eai.server.UnknownSessionException;
import egr.generic.LanguageList;
import egr.generic.ObjectKey;
import egr.generic.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInSessionManager implements ISessionManager, IFileServer
{
    /** The server path below which the files of the session caches are served. */
    static final String FILES_PATH = "/EAIWS/session-files/";

    private final Path sessionsDir;
    private final ILogger log;
    private final Map<UUID, StandInSession> sessions = new ConcurrentHashMap<>();
    private final List<ISessionManagerListener> listeners = new CopyOnWriteArrayList<>();

    /** Keeps the session caches below the application's user directory and serves them on server. */
    public StandInSessionManager(final IApplication app, final IHttpServer server, final ILogger log)
    {
        this.sessionsDir = app.getUserAppDir().resolve("sessions").toAbsolutePath().normalize();
        this.log = log;
        server.createContext(FILES_PATH, this::serveFile);
    }

    /** Arguments: ("basket", basket file), required; ("language", "de,en"), UI languages best first. */
    @Override
    public UUID openSession(final List<Pair<String, String>> args)
        throws FileCacheConfigurationException, BasketInitializationException, ArgumentException,
            LocaleInitializationException, SessionInitializationException, SessionOpenDeniedException
    {
        String basket = null;
        String language = Locale.getDefault().toLanguageTag();
        for (final Pair<String, String> arg : args) {
            if ("basket".equals(arg.getFirst()))
                basket = arg.getSecond();
            else if ("language".equals(arg.getFirst()))
                language = arg.getSecond();
        }
        if (basket == null)
            throw new ArgumentException("No basket file given (argument \"basket\")");

        final LanguageList languages;
        try {
            languages = new LanguageList(Arrays.asList(language.split(",")));
        } catch (IllegalArgumentException ex) {
            throw new LocaleInitializationException("Bad languages: " + language);
        }

        final StandInProjectManager projectManager;
        try {
            projectManager = new StandInProjectManager(Path.of(basket));
        } catch (IOException ex) {
            final BasketInitializationException failure = new BasketInitializationException();
            failure.initCause(ex);
            throw failure;
        }
        final ObjectKey projectKey;
        try {
            projectKey = projectManager.getCurrentProject().getProjectKey();
        } catch (Exception ex) {
            throw new SessionInitializationException("The basket gave no project", ex);
        }

        final UUID id = UUID.randomUUID();
        for (final ISessionManagerListener listener : listeners)
            listener.aboutToOpenSession(id, args);
        final Path cacheRoot = sessionsDir.resolve(id.toString());
        try {
            Files.createDirectories(cacheRoot);
        } catch (IOException ex) {
            throw new FileCacheConfigurationException("Can't create " + cacheRoot, ex);
        }
        final StandInSession session = new StandInSession(id, cacheRoot, languages, projectManager, projectKey);
        sessions.put(id, session);
        for (final ISessionManagerListener listener : listeners)
            listener.sessionOpened(session);
        log.info("Opened session %s with basket %s", id, basket);
        return id;
    }

    /** The listener is told of every session opened from now on. */
    public void addListener(final ISessionManagerListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public LockedSession acquireSession(final UUID id) throws UnknownSessionException
    {
        final StandInSession session = id == null ? null : sessions.get(id);
        if (session == null)
            throw new UnknownSessionException("Unknown session " + id);
        return session.lock();
    }

    /** Client URLs stay as they are; a file of a session cache gets its download URL. */
    @Override
    public URI getClientAccessibleURL(final ServerBase serverBase, final URI uri)
    {
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
            return uri;
        for (final StandInSession session : sessions.values()) {
            final URI url = session.getClientAccessibleURL(serverBase, uri);
            if (url != null)
                return url;
        }
        return null;
    }

    /** GET FILES_PATH/{session id}/{path in the session cache}. */
    private void serveFile(final IHttpExchange exchange)
    {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            final Path file = findFile(exchange.getRequestURI().getPath().substring(FILES_PATH.length()));
            if (file == null || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            final String type = Optional.ofNullable(Files.probeContentType(file)).orElse("application/octet-stream");
            ((Headers) exchange.getResponseHeaders()).set("Content-Type", type);
            final long size = Files.size(file);
            exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
            if (size > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            }
        } catch (IOException | RuntimeException ex) {
            log.warn(ex, "Serving %s failed", exchange.getRequestURI());
        } finally {
            exchange.close();
        }
    }

    private Path findFile(final String sessionPath)
    {
        final int slash = sessionPath.indexOf('/');
        if (slash < 0)
            return null;
        final StandInSession session;
        try {
            session = sessions.get(UUID.fromString(sessionPath.substring(0, slash)));
        } catch (IllegalArgumentException ex) {
            return null;
        }
        return session == null ? null : session.resolveCacheFile(sessionPath.substring(slash + 1));
    }
}
