package egr.asotils.http.handler;

import egr.asotils.eaiws.Plugin;
import egr.asotils.helper.PathHelper;
import egr.asotils.http.ExchangeHelper;
import egr.asotils.http.exception.BadRequestException;
import egr.asotils.http.exception.BaseException;
import egr.asotils.http.exception.ForbiddenException;
import egr.eai.server.IHttpExchange;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * HttpHandler to send files of a storage directory.
 * <p>
 * Differs from {@link ResourceHttpHandler} in that only files below `baseDir` are sent.
 *
 * @param <PluginClass> type of the plugin
 */
public class StaticHttpHandler<PluginClass extends Plugin> extends SimpleHttpHandler<PluginClass> {

	protected final Path m_baseDir;

	/**
	 * Creates a new instance for the Plugin with the required content.
	 *
	 * @param plugin  plugin instance
	 * @param baseDir directory with the requested files
	 */
	public StaticHttpHandler(final PluginClass plugin, final Path baseDir) {
		super(plugin);

		this.m_baseDir = baseDir;
	}

	/**
	 * Sends a static file described by the specific handler.
	 * <p>
	 * If request path only references a directory, sends the `index.html` from that directory.
	 * <p>
	 * If requested specifically for the `index.html` it will not change the used uri on the
	 * client. This might cause SEO, caching and other issues.
	 *
	 * @throws BaseException the request path is malformed or unsecure or a directory without
	 *                       `index.html`
	 */
	@Override
	public byte[] get(final IHttpExchange exchange) throws BaseException {
		return this.get(exchange, this.m_baseDir);
	}

	public byte[] get(final IHttpExchange exchange, final Path baseDir) throws BaseException {
		return this.get(exchange, baseDir, ExchangeHelper.getRequestPath(exchange));
	}

	public byte[] get(final IHttpExchange exchange, final Path baseDir, final String request_path)
			throws BaseException {
		Path file_path;
		try {
			// InvalidPathException extends IllegalArgumentException, so it must be caught first to
			// give 400 instead of 403.
			file_path = PathHelper.secureResolvePath(baseDir, request_path);
		} catch (final InvalidPathException ex) {
			throw new BadRequestException("malformed file path");
		} catch (final IllegalArgumentException ex) {
			throw new ForbiddenException("invalid file path");
		}

		// A directory is answered with its index.html.
		File file = file_path.toFile();
		if (file.isDirectory()) {
			// `file_path` is reassigned so that it names the index file as well.
			file = (file_path = file_path.resolve("index.html")).toFile();
			// A directory without index.html gives 403; its contents are never listed.
			if (!file.exists()) {
				throw new ForbiddenException();
			}
		}
		sendFile(exchange, file);
		// Null because sendFile has already answered, so handle sends nothing more.
		return null;
	}
}
