/*
 * Test plug-in that wires the asotils handlers into a Plugin and gives the tests a raw HTTP
 * client. The constructor sets the origin guard and registers the admin, files, resources and
 * route handlers under PATH. load attaches it to a running host through a proxy that borrows the
 * Reporter's servers. http writes one HTTP/1.1 request to the host's port and splits the answer
 * into status, headers and body.
 */
package egr.asotils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import egr.asotils.eaiws.ImageHelper;
import egr.asotils.eaiws.Plugin;
import egr.asotils.eaiws.SessionHelper;
import egr.asotils.http.ExchangeHelper;
import egr.asotils.http.exception.BaseException;
import egr.asotils.http.exception.ForbiddenException;
import egr.asotils.http.exception.InternalServerErrorException;
import egr.asotils.http.handler.AdminHandler;
import egr.asotils.http.handler.OriginGuard;
import egr.asotils.http.handler.ResourceHttpHandler;
import egr.asotils.http.handler.RouteHandler;
import egr.asotils.http.handler.StaticHttpHandler;
import egr.eai.basket.BItemId;
import egr.eai.basket.IArticleItem;
import egr.eai.fw.IPluginProxy;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.host.HostStart;
import egr.eai.host.StandInPluginProxy;
import egr.eai.server.LockedSession;
import egr.eai.types.Version;
import egr.generic.Flags;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * A plug-in that builds on the asotils library, loaded into the stand-in host beside the Reporter plug-in: an
 * admin UI and API, files of a directory, class-path resources, and routes using ExchangeHelper and the session helpers.
 */
public class CallingPlugin extends Plugin {

	/**
	 * Shared by the routes and the tests to write and parse JSON.
	 */
	public static final ObjectMapper MAPPER = new ObjectMapper();
	public static final String PATH = "/asotils-test/";

	final Path filesDir;

	public CallingPlugin(IPluginProxy proxy, Path filesDir) throws ServiceNotSupportedException {
		super(proxy);
		this.filesDir = filesDir;
		// The guard takes its allowed host patterns from the supplier; the tests show
		// admin.asotils.example accepted and evil.example refused.
		setOriginGuard(new OriginGuard(() -> List.of("*.asotils.example"), "allowed_hosts"));
		// The admin handler serves its UI from asotils-web and its API through Api, and admits
		// only tokens whose groups include admins; the lambda turns a token into groups.
		addService(PATH + "admin/", AdminHandler.forPlugin(this, "asotils-web", new Api(this), () -> List.of("admins"),
				token -> switch (token) {
					case "admin-token" -> List.of("users", "admins");
					case "user-token" -> List.of("users");
					// An unknown token throws, which the tests see as 403 forbidden.
					default -> throw new IllegalArgumentException("unknown token");
				}));
		addService(PATH + "files/", new StaticHttpHandler<>(this, filesDir));
		addService(PATH + "res/", new ResourceHttpHandler<>(this, "asotils-web"));
		// Routes gets the echo, chunk, image and guarded paths directly below PATH.
		addService(PATH, new Routes(this));
	}

	/** Loads the plug-in into the host as the host loads a plug-in, serving the files of filesDir. */
	public static CallingPlugin load(HostStart host, Path filesDir) throws Exception {
		// The Reporter plug-in's HTTP servers and file server are reused, so this plug-in answers
		// on the host's port.
		IPluginProxy reporter = host.application().getPlugin(HostStart.PLUGIN_NAME);
		StandInPluginProxy proxy = new StandInPluginProxy(host.application(), reporter.getHttpServers(), Version.parse("1.0"),
				Path.of("plugins", "asotils-test"), reporter.getFileServer());
		CallingPlugin plugin = new CallingPlugin(proxy, filesDir);
		// The proxy is pointed back at the plug-in before it is registered under asotils::test and
		// initialized.
		proxy.setImplementation(plugin);
		host.application().addPlugin("asotils::test", proxy);
		plugin.initialize();
		return plugin;
	}

	static final class Api extends RouteHandler<CallingPlugin> {
		Api(CallingPlugin plugin) {
			// Routes are relative to api/ below the admin prefix, so items is reached as
			// admin/api/items.
			super(plugin, "api/");
		}

		@Override
		protected void setupRoutes() {
			addRoute(Method.GET, "items", (exchange, arguments) -> ExchangeHelper.sendJson(exchange, MAPPER, List.of("a", "b")));
		}
	}

	static final class Routes extends RouteHandler<CallingPlugin> {
		Routes(CallingPlugin plugin) {
			super(plugin);
		}

		@Override
		protected void setupRoutes() {
			// Reads the body as JSON, refusing more than 64 bytes, and echoes it with the bearer
			// token (empty when absent) and the base URL.
			addRoute(Method.POST, "echo", (exchange, arguments) -> ExchangeHelper.sendJson(exchange, MAPPER, Map.of(
					"body", ExchangeHelper.readJsonBody(exchange, MAPPER, JsonNode.class, 64),
					"token", ExchangeHelper.getBearerToken(exchange).orElse(""),
					"base", ExchangeHelper.getBaseUrl(exchange).toString())));
			// The two numbers are the offset and length within a.txt; an IOException becomes a
			// 500.
			addRoute(Method.GET, "chunk/(\\d+)/(\\d+)", (exchange, arguments) -> {
				try {
					ExchangeHelper.sendFileChunk(exchange, getPlugin().filesDir.resolve("a.txt"),
							Long.parseLong(arguments.get(0)), Long.parseLong(arguments.get(1)));
					// The chunk is written by sendFileChunk, so the route returns no body of its
					// own.
					return null;
				} catch (IOException ex) {
					throw new InternalServerErrorException(ex);
				}
			});
			// The first argument is the session id, the second the item id.
			addRoute(Method.GET, "image/" + UUID_PATTERN + "/(.+)", (exchange, arguments) -> {
				try (LockedSession session = getPlugin().acquireSession(UUID.fromString(arguments.get(0)))) {
					// The item is cast to an article; an item of another type fails the cast and
					// ends as a 500 through the generic catch.
					IArticleItem article = (IArticleItem) SessionHelper.getAddressedProject(session).getBasket()
							.getItem(BItemId.fromString(arguments.get(1)));
					return ImageHelper.getArticleImageUrl(getPlugin(), exchange, session.getSession(), article, new Flags<>())
							.getBytes(StandardCharsets.UTF_8);
				} catch (BaseException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new InternalServerErrorException(ex);
				}
			});
			// A sub handler whose routes only a request with the right key reaches.
			addSubRoutes(new RouteHandler<CallingPlugin>(getPlugin(), "guarded/") {
				@Override
				protected void setupRoutes() {
					addRoute(Method.GET, "ping", (exchange, arguments) -> "pong".getBytes(StandardCharsets.UTF_8));
				}
			}, exchange -> {
				// A missing or different X-Key header ends in 403 before the sub route runs.
				if (!ExchangeHelper.getRequestHeaderValue(exchange, "X-Key").equals(Optional.of("open")))
					throw new ForbiddenException("key");
			});
		}
	}

	/**
	 * headers holds the status line and header lines, body everything after the blank line.
	 */
	public record Response(int status, String headers, String body) {
	}

	/** Sends one request (headers as "Name: value") to the host's server, as a client sends it. */
	public static Response http(HostStart host, String method, String path, String body, String... headers) throws IOException {
		int port = URI.create(host.baseUrl()).getPort();
		byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		StringBuilder request = new StringBuilder(method + " " + path + " HTTP/1.1\r\n");
		// Adds a Host naming the loopback address and port unless the caller passed its own, as
		// the host-check tests do.
		if (List.of(headers).stream().noneMatch(header -> header.startsWith("Host:")))
			request.append("Host: 127.0.0.1:").append(port).append("\r\n");
		for (String header : headers)
			request.append(header).append("\r\n");
		// Connection: close makes the server end the stream so readAllBytes returns;
		// Content-Length is always sent, 0 without a body.
		request.append("Connection: close\r\nContent-Length: ").append(content.length).append("\r\n\r\n");
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			OutputStream out = socket.getOutputStream();
			out.write(request.toString().getBytes(StandardCharsets.UTF_8));
			out.write(content);
			out.flush();
			String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			int end = answer.indexOf("\r\n\r\n");
			// "HTTP/1.1 " is nine chars, so substring(9, 12) of "HTTP/1.1 403 Forbidden" is the
			// status 403.
			return new Response(Integer.parseInt(answer.substring(9, 12)), answer.substring(0, end), answer.substring(end + 4));
		}
	}
}
