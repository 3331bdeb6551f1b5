// Stand-in for the remote templates service (not the real one): lists a folder of template folders and sends each as a ZIP, over HTTP on 127.0.0.1, used as the JVM's HTTP proxy.
package egr.eai.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import tools.jackson.databind.json.JsonMapper;

/**
 * Answers {@code GET <base>/api/v1/reporting_templates} with one entry per template folder and
 * {@code GET <base>/api/v1/reporting_templates/files/<file_id>} with the ZIP of that folder, made
 * when asked, so a changed folder is listed with a new last_changed_at and sent as it is now. The
 * plug-in reaches it as its HTTP proxy, so requests arrive with absolute URIs
 * ({@code GET http://templates.example/api/v1/...}); only the path is matched. Each answered
 * request is logged to stderr and kept in {@link #requests()}.
 */
public final class RemoteTemplatesService
{

	private static final String LISTING_PATH = "/api/v1/reporting_templates";
	private static final String FILES_PATH = LISTING_PATH + "/files/";
	private static final String SAFE_NAME = "[A-Za-z0-9_-]+";
	private static final JsonMapper JSON = JsonMapper.builder().build();

	private final HttpServer server;
	private final Path folder;
	private final String authorization;
	private final List<String> requests = new CopyOnWriteArrayList<>();

	private RemoteTemplatesService(HttpServer server, Path folder, String token)
	{
		this.server = server;
		this.folder = folder;
		// OWDSRequest sends the token with this scheme prefix
		this.authorization = "Bearer " + token;
	}

	/**
	 * Serves the template folders under {@code folder} on 127.0.0.1:port (0 = any free port) to
	 * requests that carry {@code token}.
	 */
	public static RemoteTemplatesService start(int port, Path folder, String token) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		RemoteTemplatesService service = new RemoteTemplatesService(server, folder, token);
		server.createContext("/", service::handle);
		server.start();
		return service;
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	/**
	 * The answered requests in order, each as "METHOD URI -> STATUS".
	 */
	public List<String> requests()
	{
		return List.copyOf(requests);
	}

	public void stop()
	{
		server.stop(0);
	}

	/**
	 * Args: PORT TEMPLATES_FOLDER TOKEN. Serves until the process is stopped.
	 */
	public static void main(String[] args) throws IOException
	{
		if (args.length != 3) {
			System.err.println("Usage: RemoteTemplatesService PORT TEMPLATES_FOLDER TOKEN");
			System.exit(2);
		}
		RemoteTemplatesService service = start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2]);
		System.out.println("Remote templates service on 127.0.0.1:" + service.port() + " serving " + service.folder.toAbsolutePath());
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try (exchange) {
			URI uri = exchange.getRequestURI();
			String path = uri.getPath();
			int status = 200;
			byte[] body;
			Path templateDir;
			if (!"GET".equals(exchange.getRequestMethod())) {
				status = 405;
				body = new byte[0];
			} else if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
				exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
				body = "{\"error\":\"invalid token\"}".getBytes(StandardCharsets.UTF_8);
			} else if (LISTING_PATH.equals(path)) {
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				body = JSON.writeValueAsBytes(listing());
			} else if (path.startsWith(FILES_PATH) && (templateDir = findTemplate(path.substring(FILES_PATH.length()))) != null) {
				exchange.getResponseHeaders().set("Content-Type", "application/zip");
				body = zip(templateDir);
			} else {
				status = 404;
				body = new byte[0];
			}
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			String line = exchange.getRequestMethod() + " " + uri + " -> " + status;
			requests.add(line);
			System.err.println("[remote templates] " + line);
		}
	}

	/**
	 * Template folders whose names can serve as ids, sorted by name.
	 */
	private List<Path> templateDirs() throws IOException
	{
		try (Stream<Path> entries = Files.list(folder)) {
			return entries.filter(Files::isDirectory)
					.filter(dir -> dir.getFileName().toString().matches(SAFE_NAME))
					.sorted()
					.toList();
		}
	}

	private Path findTemplate(String fileId) throws IOException
	{
		return templateDirs().stream()
				.filter(dir -> dir.getFileName().toString().equals(fileId))
				.findFirst()
				.orElse(null);
	}

	/**
	 * The folder name is id, file id and name; last_changed_at is the newest modification time of
	 * anything in the folder.
	 */
	private List<Map<String, String>> listing() throws IOException
	{
		List<Map<String, String>> list = new ArrayList<>();
		for (Path dir : templateDirs()) {
			String name = dir.getFileName().toString();
			long lastChanged;
			try (Stream<Path> files = Files.walk(dir)) {
				lastChanged = files.mapToLong(file -> file.toFile().lastModified()).max().orElse(0);
			}
			Map<String, String> entry = new LinkedHashMap<>();
			entry.put("id", name);
			entry.put("name", name);
			entry.put("template_type", "fop");
			entry.put("file_id", name);
			entry.put("file_name", name + ".zip");
			entry.put("file_content_type", "application/zip");
			entry.put("created_at", Files.readAttributes(dir, BasicFileAttributes.class).creationTime().toInstant().truncatedTo(ChronoUnit.MILLIS).toString());
			entry.put("last_changed_at", Instant.ofEpochMilli(lastChanged).toString());
			list.add(entry);
		}
		return list;
	}

	/**
	 * The folder's files under one top-level directory named like the folder.
	 */
	private static byte[] zip(Path dir) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(dir)) {
			for (Path file : (Iterable<Path>) files.sorted()::iterator) {
				String name = dir.getParent().relativize(file).toString().replace('\\', '/');
				if (Files.isDirectory(file)) {
					zip.putNextEntry(new ZipEntry(name + "/"));
				} else {
					zip.putNextEntry(new ZipEntry(name));
					Files.copy(file, zip);
				}
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

}
