package egr.asotils.http.handler;

import egr.asotils.eaiws.Plugin;
import egr.asotils.http.ExchangeHelper;
import egr.asotils.http.exception.BadRequestException;
import egr.asotils.http.exception.BaseException;
import egr.asotils.http.exception.ForbiddenException;
import egr.asotils.http.exception.NotFoundException;
import egr.eai.server.IHttpExchange;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.lang3.StringUtils;

/**
 * HttpHandler to send resources found by a class loader, e.g. from the jar file of the plugin.
 *
 * In contrast to {@link StaticHttpHandler} the files that can be requested are fixed at build time
 * and the resources have to be looked up in the `classLoader`, by default the one of the plugin
 * class.
 *
 * If nothing specific is requested it will send the index page instead.
 *
 * @param <PluginClass> type of the plugin
 */
public class ResourceHttpHandler<PluginClass extends Plugin> extends SimpleHttpHandler<PluginClass> {
	/**
	 * The default page send if nothing specific is requested.
	 */
	private static final String INDEX_RESOURCE = "index.html";

	/**
	 * The directory where to search for the requested files, always ending with `/`.
	 *
	 * @see #resolveResourceName(String)
	 */
	protected final String resourcePrefix;

	/**
	 * The classLoader to use to lookup the resources.
	 *
	 * @see Class#getClassLoader()
	 * @see Thread#getContextClassLoader()
	 */
	private final ClassLoader classLoader;

	/**
	 * Creates a new instance to send resources from the class loader of the plugin class.
	 *
	 * @param plugin         plugin instance
	 * @param resourcePrefix the prefix to prepend on all generated resource names
	 */
	public ResourceHttpHandler(final PluginClass plugin, final String resourcePrefix) {
		// Uses the loader of the plugin's runtime class, which is not necessarily the loader of
		// this class.
		this(plugin, resourcePrefix, plugin.getClass().getClassLoader());
	}

	public ResourceHttpHandler(final PluginClass plugin, final String resourcePrefix, final ClassLoader classLoader) {
		super(plugin);

		this.classLoader = classLoader;
		// A prefix that is empty or contains `..` fails here, at construction, with
		// IllegalArgumentException.
		this.resourcePrefix = normalizePrefix(resourcePrefix);
	}

	/**
	 * Sends a resource for the request path.
	 *
	 * If request path only references a directory, sends the `INDEX_RESOURCE` from that directory.
	 *
	 * If requested specifically for the `INDEX_RESOURCE` it will not change the used uri on the
	 * client. This might cause SEO, caching and other issues.
	 *
	 * @throws BaseException the request path is malformed or unsecure or it cannot be found
	 */
	@Override
	public byte[] get(final IHttpExchange exchange) throws BaseException {
		return this.get(exchange, ExchangeHelper.getRequestPath(exchange));
	}

	/**
	 * Loads and sends a resource from the classLoader.
	 *
	 * @param exchange     the exchange to send the resource to
	 * @param request_path the path to search in the classLoader
	 * @return null as it's send in this method
	 * @throws BaseException the request path is malformed or unsecure or it cannot be found in the
	 *                       classLoader
	 */
	public byte[] get(final IHttpExchange exchange, final String request_path) throws BaseException {
		// The path is validated before the class loader is asked, so a rejected path is never
		// looked up.
		final String resourceName = this.resolveResourceName(request_path);
		final URL resource = this.classLoader.getResource(resourceName);
		// A directory, or a resource that cannot be inspected, is answered like a missing one with
		// 404.
		if (resource == null || this.isDirectory(resource)) {
			throw new NotFoundException();
		}
		this.sendResource(exchange, resourceName, resource);
		// Returning null stops handle from sending a second response.
		return null;
	}

	/**
	 * Computes the resource name for the requested path.
	 *
	 * A request path ending with `/` is answered by the `INDEX_RESOURCE` in it. This mirrors the
	 * default file search by a Web Server.
	 *
	 * @param request_path the request path of the URL
	 * @return the name of the requested or `INDEX_RESOURCE`
	 * @throws BaseException the request path is malformed or unsecure
	 */
	private String resolveResourceName(final String request_path) throws BaseException {
		// NUL, backslashes and a leading `/` give 400. The path must be relative to the prefix.
		if (request_path == null || request_path.indexOf(0) >= 0 ||
				request_path.indexOf('\\') >= 0 ||
				request_path.startsWith("/")) {
			throw new BadRequestException("malformed resource path");
		}

		// Ensure the request cannot escape the directory that the resources are loaded from.
		final List<String> names = new ArrayList<>();
		// Empty and `.` segments are dropped, e.g. `a//./b` becomes `a/b`. A `..` segment gives
		// 403, even in `a/../a`.
		for (final String name : request_path.split("/")) {
			if (name.isEmpty() || ".".equals(name)) {
				continue;
			}
			if ("..".equals(name)) {
				throw new ForbiddenException("invalid resource path");
			}
			names.add(name);
		}

		final String path = String.join("/", names);
		// Reached for `` or `./`, which give the prefix's index.html.
		if (path.isEmpty()) {
			return this.resourcePrefix.concat(INDEX_RESOURCE);
		}
		// `docs/` gives `prefix/docs/index.html`. `docs` without the slash is looked up as is and,
		// being a directory, ends in 404.
		if (request_path.endsWith("/")) {
			return this.resourcePrefix.concat(path)
					.concat("/")
					.concat(INDEX_RESOURCE);
		}
		return this.resourcePrefix.concat(path);
	}

	/**
	 * Decides whether the resource references a directory of the classLoader.
	 *
	 * A directory is not sent as resource.
	 *
	 * @param resource the resource to inspect
	 * @return true if the resource references a directory or cannot be inspected, otherwise false
	 */
	private boolean isDirectory(final URL resource) {
		try {
			switch (resource.getProtocol()) {
				case "file":
					// Path.of throws IllegalArgumentException for a URI it cannot map to a path;
					// it is caught below.
					return Files.isDirectory(Path.of(resource.toURI()));
				case "jar":
					// Without caching, the jar file opened here belongs to this connection and is closed
					// afterwards. Only the meta data of the entry is read.
					final JarURLConnection connection = (JarURLConnection) resource.openConnection();
					connection.setUseCaches(false);
					try (final JarFile jar = connection.getJarFile()) {
						final JarEntry entry = connection.getJarEntry();
						// The entry is null when the URL names the jar itself. This is treated as
						// a directory, so nothing is sent.
						return entry == null || entry.isDirectory();
					}
				default:
					return false;
			}
		} catch (final IOException | URISyntaxException | IllegalArgumentException ex) {
			// Fail closed: a resource that cannot be inspected is treated as a directory, so that it
			// is not sent.
			this.getPlugin().getLogger()
					.warn(ex, "The classpath resource %s cannot be inspected", resource);
			return true;
		}
	}

	/**
	 * Normalizes the prefix that relates all resource names to the prefix and validates it.
	 *
	 * @param resourcePrefix the configured resource prefix
	 * @return the prefix used to build resource names
	 */
	private static String normalizePrefix(final String resourcePrefix) {
		// `/web/` and `web` both give `web`. Null or a prefix of only slashes leaves an empty
		// string and is rejected.
		final String prefix = StringUtils.strip(resourcePrefix == null ? "" : resourcePrefix.trim(), "/");
		if (prefix.isEmpty()) {
			throw new IllegalArgumentException("The resource prefix must not be empty");
		}
		for (final String name : prefix.split("/")) {
			if ("..".equals(name)) {
				throw new IllegalArgumentException("The resource prefix must not contain `..`");
			}
		}
		// The trailing slash lets resource names be built by plain concatenation, e.g. `web/` +
		// `index.html`.
		return prefix + "/";
	}

}
