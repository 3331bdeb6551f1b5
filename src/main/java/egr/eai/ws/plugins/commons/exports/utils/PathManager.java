/*
 * Places per-session cache files, builds the URLs that serve them, cleans filenames and opens
 * outgoing HTTP reads. Cache paths sit under the session's cache directory, chosen by the shared
 * static CACHE_DIRECTORY, and take a random UUID as their name. getHttpURL puts the session id and
 * that UUID basename into a URL, and resolveFilePath maps a basename and extension back into the
 * same directory. For downloads, openStream chains openConnection, which sets timeouts and request
 * headers before connecting, with getConnectionStream, which unwraps gzip bodies.
 */
package egr.eai.ws.plugins.commons.exports.utils;

import egr.asotils.helper.PathHelper;
import egr.eai.exceptions.ArgumentException;
import egr.eai.server.IHttpExchange;
import egr.eai.server.LockedSession;
import egr.eai.server.SCFileType;
import egr.eai.server.ServerBase;
import egr.eai.server.ServerBases;
import egr.eai.ws.plugins.commons.exports.ExportPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class PathManager {

    /**
     * Public and non-final, so a reassignment changes the directory used by every later call.
     */
    public static SCFileType CACHE_DIRECTORY = SCFileType.FileCache;

    @Deprecated
    public static Path createNewTemporaryFile(LockedSession session, String extension) throws ArgumentException {
        return createTemporaryFile(session, extension);
    }

    public static Path createTemporaryFile(LockedSession session, String extension) {
        Path basePath    = session.getSession().getSessionCacheDirectory(CACHE_DIRECTORY);
        // A fresh UUID per call keeps names distinct within the session directory. The extension
        // is used as passed, without a leading dot, e.g. "pdf" gives <uuid>.pdf.
        String filename  = String.format("%s.%s", UUID.randomUUID(), extension);

        return PathHelper.secureResolvePath(basePath, filename);
    }

    public static Path createTemporaryDir(LockedSession session) {
        Path basePath    = session.getSession().getSessionCacheDirectory(CACHE_DIRECTORY);
        return PathHelper.secureResolvePath(basePath, UUID.randomUUID().toString());
    }

    /**
     * Resolve the serverbase path known to ASO
     * @param exchange
     * @param withContextPath
     * @return
     */
    public static ServerBase getServerBase(IHttpExchange exchange, boolean withContextPath) {
        ServerBase base = ServerBases.getInstance().get(exchange);

        if (!withContextPath) {
            return base;
        }

        // base contains the serverbase but not the context path of the plugin
        return base.withPath(exchange.getHttpContext().getPath());
    }

    /**
     * Create the http url to get access to the files
     *
     * The url contains a context object (session id) so access control can be performed
     * @param session
     * @param exchange
     * @param filepath
     * @param pluginPath
     * @param filename
     * @return
     * @throws IllegalArgumentException
     */
    public static URI getHttpURL(LockedSession session, IHttpExchange exchange, Path filepath, String pluginPath, String filename) throws IllegalArgumentException {
        // Only the base name, without directory or extension, goes into the URL, e.g.
        // /cache/3f2a.pdf gives the segment 3f2a.
        String basename = FilenameUtils.getBaseName(filepath.toString());
        if ( StringUtils.isBlank(basename) ) {
            throw new IllegalArgumentException("Filename cannot be empty");
        }
        String sessionPath    = String.format("%s/", session.getSession().getSessionId().toString());

        // URI.resolve replaces the last segment unless the base ends in a slash, so the session
        // and basename segments carry one and pluginPath needs one too. E.g. a base ending /ctx/,
        // plugin "export/", session S, file 3f2a.pdf and filename report.pdf give
        // /ctx/export/S/3f2a/report.pdf. filename must already be URI-legal, since resolve(String)
        // throws IllegalArgumentException on characters such as spaces.
        return getServerBase(exchange, true)
            .toURI()
            .resolve(pluginPath)
            .resolve(sessionPath)
            .resolve(String.format("%s/", basename))
            .resolve(filename);
    }

    public static Path resolveFilePath(LockedSession session, String basename, String extension) {
        Path basePath = session.getSession().getSessionCacheDirectory(CACHE_DIRECTORY);
        // Uses the same <name>.<extension> layout as createTemporaryFile, so a UUID basename taken
        // from a getHttpURL link leads back to the cached file.
        String filename = String.format("%s.%s", basename, extension);

        return PathHelper.secureResolvePath(basePath, filename);
    }

    public static String cleanFilename(String filename) {
        if ( StringUtils.isBlank(filename) ) {
          return null;
        }

        /* Clean the filename of invalid characters */
        filename = filename.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
        filename = filename.replaceAll("_+", "_");

        return filename;
    }

    public static String encodeFilename(String filename) {
        if ( StringUtils.isBlank(filename) ) {
          return null;
        }

        try {
            // cleanFilename leaves only letters, digits, '.', '-' and '_', which URLEncoder passes
            // through unchanged, so the result normally equals the cleaned name.
            filename = URLEncoder.encode(
                    cleanFilename(filename),
                    StandardCharsets.UTF_8.toString()
            );

        } catch (RuntimeException | UnsupportedEncodingException ex) {
            ExportPlugin.LOG.debug(ex);
        }

        return filename;
    }

    public static List<String> getContentTypeData(URLConnection connection) {
        if (connection == null) {
            return Collections.emptyList();
        }

        String contentType = connection.getContentType();

        if (contentType == null) {
            return Collections.emptyList();
        }

        // Splits on semicolons and trims each part, e.g. "text/html; charset=UTF-8" gives
        // [text/html, charset=UTF-8].
        return Arrays.asList(contentType.split(";"))
            .stream()
            .map(type -> type.trim())
            .collect(Collectors.toList());
    }

    /**
     * Must run before the connection connects, because URLConnection throws IllegalStateException
     * for request properties set afterwards.
     */
    public static void setCommonConnectionHeaders(URLConnection connection) {
        /* Set common HTTP headers to mimic a real browser */
        connection.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/145.0.0.0 Safari/537.36"
        );
        connection.setRequestProperty(
            "Accept",
            "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8"
        );
        connection.setRequestProperty(
            "Accept-Language",
            "en-US,en;q=0.9"
        );
        // Requesting gzip means the body may arrive compressed, which getConnectionStream then
        // unwraps.
        connection.setRequestProperty(
            "Accept-Encoding",
            "gzip"
        );
        connection.setRequestProperty(
            "Cache-Control",
            "no-cache"
        );
    }

    public static URLConnection openConnection(URL url, int timeout) throws IOException {
        URLConnection connection = url.openConnection();
        // The timeout is in milliseconds and applies separately to connecting and to each read; 0
        // means no limit.
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);

        setCommonConnectionHeaders(connection);

        return connection;
    }

    public static InputStream getConnectionStream(URLConnection connection) throws IOException {
        InputStream input = connection.getInputStream();
        String encoding = connection.getContentEncoding();

        // The instanceof check avoids wrapping a stream that is already inflated. The match is
        // case-insensitive and by substring, so "x-gzip" also counts.
        if (!(input instanceof GZIPInputStream) &&
            encoding != null && encoding.toLowerCase().contains("gzip")) {
            /* Decompress gzip-encoded responses that are not yet unpacked */
            try {
                return new GZIPInputStream(input);
            } catch (IOException ex) {
                // A damaged or empty gzip header reaches no caller, so the stream is closed here
                input.close();
                throw ex;
            }
        }

        return input;
    }

    public static InputStream openStream(URL url, int timeout) throws IOException {
        // The caller owns the returned stream and must close it; closing a GZIPInputStream also
        // closes the input it wraps.
        return getConnectionStream(
            openConnection(url, timeout)
        );
    }
}
