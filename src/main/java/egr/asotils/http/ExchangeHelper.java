package egr.asotils.http;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;

import egr.asotils.http.exception.BadRequestException;
import egr.asotils.http.exception.InternalServerErrorException;
import egr.asotils.http.exception.NotFoundException;
import egr.asotils.http.exception.PayloadTooLargeException;
import egr.eai.server.IHttpContext;
import egr.eai.server.IHttpExchange;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public abstract class ExchangeHelper
{

	/**
	 * Both patterns are applied with matches(), so they must cover the whole value. "https",
	 * "Example.com:8443" and "[::1]:80" pass; "host/x" fails. The port is limited to five digits
	 * but not range-checked.
	 */
	private static final Pattern FORWARDED_SCHEME = Pattern.compile("(?i)https?");
	private static final Pattern HOST_AUTHORITY = Pattern
			.compile("(?i)(?:[a-z0-9._~-]+|\\[[0-9a-f:.]+\\])(?::[0-9]{1,5})?");

	/**
	 * Default limit (10 MB) for a request body read by
	 * {@link #readJsonBody(IHttpExchange, ObjectMapper, Class)}. Larger input is
	 * rejected with {@link PayloadTooLargeException}. Endpoints that accept
	 * larger bodies should use
	 * {@link #readJsonBody(IHttpExchange, ObjectMapper, Class, long)} with an
	 * explicit limit.
	 */
	public static final long DEFAULT_MAX_BODY_SIZE = 10 * 1024 * 1024;

	/**
	 * Path relative to the handler's context path. For example, context /api with request
	 * /api/items/1 gives items/1. A request outside the context returns its full path unchanged.
	 */
	public static String getRequestPath(IHttpExchange exchange) throws BadRequestException
	{
		try {
			IHttpContext context = exchange.getHttpContext();
			URI request_uri = exchange.getRequestURI();
			URI context_uri = new URI(context.getPath());
			// Only the path counts, also for a request target in absolute form ("http://host/path").
			return context_uri.relativize(new URI(request_uri.getRawPath())).getPath();
		} catch (URISyntaxException ex) {
			throw new BadRequestException(ex);
		}
	}

	/**
	 * Build the client-facing base URL for {@code exchange}.
	 *
	 * <p>
	 * The reported URL combines two sources:
	 * </p>
	 * <ul>
	 * <li>the <b>scheme and host</b> come from the {@code host} and
	 * {@code X-forwarded-proto} request headers;</li>
	 * <li>the <b>path</b> is the context path the handler is mounted under.</li>
	 * </ul>
	 */
	public static URI getBaseUrl(IHttpExchange exchange) throws BadRequestException
	{
		return getBaseUrl(exchange, true);
	}

	public static URI getBaseUrl(IHttpExchange exchange, boolean include_path) throws BadRequestException
	{
		Headers requestHeaders = (Headers) exchange.getRequestHeaders();
		String host = requestHeaders.getFirst("host");
		if (host == null)
			throw new BadRequestException("Host header is missing");

		String scheme = requestHeaders.getFirst("X-forwarded-proto");
		// Without a forwarding proxy the scheme can't be known, fall back to http
		if (scheme == null)
			scheme = "http";
		else
			scheme = scheme.trim();
		// Both values are trimmed before validation, so surrounding whitespace does not cause a
		// rejection.
		host = host.trim();
		// X-forwarded-proto and host are untrusted inputs that become an
		// authoritative URL prefix. Allow only the schemes we actually serve
		// and syntactically host-like authorities, otherwise a crafted header
		// could inject "/" or "?" and rebase gateway links.
		if (!FORWARDED_SCHEME.matcher(scheme).matches()) {
			throw new BadRequestException("Unsupported forwarded protocol");
		}
		if (!HOST_AUTHORITY.matcher(host).matches()) {
			throw new BadRequestException("Malformed host header");
		}

		String path = exchange.getHttpContext().getPath();
		try {
			if (include_path)
				return new URI(scheme.concat("://").concat(host).concat(path));
			else
				return new URI(scheme.concat("://").concat(host).concat("/"));
		} catch (URISyntaxException ex) {
			throw new BadRequestException(ex);
		}
	}

	/**
	 * Only the first value of a repeated header is used.
	 */
	public static Optional<String> getRequestHeaderValue(IHttpExchange exchange, String header_name)
	{
		List<String> headerValues = exchange.getRequestHeaders().get(header_name);
		if (headerValues == null || headerValues.isEmpty())
			return Optional.empty();
		return Optional.of(headerValues.get(0));
	}

	/**
	 * The scheme is matched case-insensitively, and 7 is the length of "bearer ". A header of just
	 * "Bearer " yields an empty token, not an empty Optional.
	 */
	public static Optional<String> getBearerToken(IHttpExchange exchange)
	{
		Optional<String> auth_header = getRequestHeaderValue(exchange, "Authorization");
		if (!auth_header.isPresent())
			return Optional.empty();

		String header_value = auth_header.get();
		if (!header_value.toLowerCase().startsWith("bearer "))
			return Optional.empty();

		return Optional.of(header_value.substring(7).trim());
	}

	public static <T> T readJsonBody(IHttpExchange exchange, ObjectMapper mapper, Class<T> toType)
			throws BadRequestException, PayloadTooLargeException
	{
		return readJsonBody(exchange, mapper, toType, DEFAULT_MAX_BODY_SIZE);
	}

	public static <T> T readJsonBody(IHttpExchange exchange, ObjectMapper mapper, Class<T> toType, long maxSize)
			throws BadRequestException, PayloadTooLargeException
	{
		// A maxSize of 0 or less disables both checks. An oversized Content-Length is rejected
		// before reading, and the counting stream still enforces the limit when the header is
		// absent, malformed or understated.
		if (maxSize > 0 && getAnnouncedBodySize(exchange) > maxSize)
			throw getBodyTooLargeException(maxSize);

		try (InputStream input = limitBody(exchange.getRequestBody(), maxSize)) {
			return mapper.readValue(input, toType);
		} catch (BodyTooLargeException ex) {
			throw getBodyTooLargeException(maxSize);
		} catch (RuntimeException | IOException ex) {
			throw new BadRequestException(ex);
		}
	}

	/**
	 * Returns -1 when the header is absent or unparsable. That never exceeds a positive limit, so
	 * enforcement is left to the stream.
	 */
	private static long getAnnouncedBodySize(IHttpExchange exchange)
	{
		Optional<String> contentLength = getRequestHeaderValue(exchange, "Content-Length");
		if (!contentLength.isPresent())
			return -1;

		try {
			return Long.parseLong(contentLength.get().trim());
		} catch (NumberFormatException ex) {
			return -1;
		}
	}

	private static InputStream limitBody(InputStream body, long maxSize)
	{
		if (maxSize <= 0)
			return body;

		return new SizeLimitedInputStream(body, maxSize);
	}

	private static PayloadTooLargeException getBodyTooLargeException(long maxSize)
	{
		return new PayloadTooLargeException(
				String.format("The request body exceeds the size limit of %d bytes", maxSize));
	}

	/**
	 * Thrown internally when more than the allowed number of bytes is read. Mapped
	 * to {@link PayloadTooLargeException} at the public API boundary.
	 */
	private static final class BodyTooLargeException extends IOException
	{
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Counts the bytes read from a request body and throws
	 * {@link BodyTooLargeException} as soon as the configured limit is exceeded.
	 */
	static final class SizeLimitedInputStream extends FilterInputStream
	{
		private final long maxSize;
		private long total;

		SizeLimitedInputStream(InputStream input, long maxSize)
		{
			super(input);
			this.maxSize = maxSize;
		}

		@Override
		public int read() throws IOException
		{
			int value = super.read();
			if (value != -1)
				count(1);
			return value;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException
		{
			int read = super.read(buffer, offset, length);
			if (read != -1)
				count(read);
			return read;
		}

		@Override
		public long skip(long count) throws IOException
		{
			// Skipped bytes are counted too, so skipping cannot get past the limit.
			long skipped = super.skip(count);
			count(skipped);
			return skipped;
		}

		private void count(long read) throws IOException
		{
			total += read;
			if (total > maxSize)
				throw new BodyTooLargeException();
		}
	}

	public static void sendContentType(IHttpExchange exchange, String content_type)
	{
		Headers response_headers = (Headers) exchange.getResponseHeaders();
		response_headers.set("Content-Type", content_type);
	}

	/**
	 * Only sets the Content-Type header and returns the bytes; the caller sends the headers and
	 * the body. The header is set even when serialization fails.
	 */
	public static byte[] sendJson(IHttpExchange exchange, ObjectMapper mapper, Object value)
			throws InternalServerErrorException
	{
		sendContentType(exchange, "application/json");
		try {
			return mapper.writeValueAsBytes(value);
		} catch (JsonProcessingException ex) {
			throw new InternalServerErrorException(ex);
		}
	}

	public static void sendFile(IHttpExchange exchange, Path path) throws IOException, NotFoundException
	{
		File file = path.toFile();
		if (!file.isFile())
			throw new NotFoundException();

		long size = Files.size(path);
		// In the JDK HttpServer a length of -1 means no body, while 0 would mean chunked with
		// unknown length. An empty file must therefore send -1.
		exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
		if (size == 0)
			return;

		// Closing the response body stream completes the exchange.
		try (FileInputStream fileInputStream = new FileInputStream(file); OutputStream os = exchange.getResponseBody()) {
			IOUtils.copy(fileInputStream, os);
		}
	}

	/**
	 * Streams an HTTP resource, if this resource is a jar file, this function will
	 * automatically close it.
	 *
	 * @param exchange the http exchange that handle the request
	 * @param resource the url of the resource to be sent
	 * @throws IOException if something happen when streaming or closing the jar
	 *                     file.
	 */
	public static void sendResource(IHttpExchange exchange, URL resource) throws IOException
	{
		URLConnection connection = resource.openConnection();
		// With caching off, getJarFile returns a jar not shared through the connection cache, so
		// closing it below does not close a jar other readers use.
		connection.setUseCaches(false);

		// When our resource is in a jar, we need to close the jar
		// to avoid leaking resources, as closing the stream doesn't
		// do it.
		try (Closeable jar = connection instanceof JarURLConnection jarConnection ? jarConnection.getJarFile() : null;
				InputStream input = connection.getInputStream()) {
			long size = connection.getContentLengthLong();
			// An unknown length (-1) maps to 0, which means chunked; a known length of 0 maps to
			// -1, which means no body.
			exchange.sendResponseHeaders(200, size == 0 ? -1 : Math.max(size, 0));

			if (size == 0)
				return;

			try (OutputStream os = exchange.getResponseBody()) {
				IOUtils.copy(input, os);
			}
		}
	}

	public static void sendFileChunk(IHttpExchange exchange, Path path, long start, long chunkSize)
			throws IOException, NotFoundException
	{
		if (chunkSize < 0)
			throw new IllegalArgumentException("The size of the chunk has to be greater than 0.");

		File file = path.toFile();
		if (!file.isFile())
			throw new NotFoundException();

		long fileSize = Files.size(path);
		// A negative start counts from the end, clamped to 0. For example, a 100-byte file with
		// start -10 and chunkSize 50 gives seek 90 and sends 10 bytes. A start at or past the end
		// sends headers with no body.
		long seek = start >= 0 ? start : fileSize + start;
		if (seek < 0)
			seek = 0;

		long responseSize = seek >= fileSize ? 0 : Math.min(chunkSize, fileSize - seek);
		exchange.sendResponseHeaders(200, responseSize == 0 ? -1 : responseSize);
		if (responseSize <= 0)
			return;

		try (FileInputStream fileInputStream = new FileInputStream(file)) {
			// seek is below fileSize here, because responseSize is positive.
			fileInputStream.skipNBytes(seek);
			long toRead = responseSize;
			try (OutputStream os = exchange.getResponseBody()) {
				byte[] buffer = new byte[16384];
				while (toRead > 0) {
					int readSize = fileInputStream.read(buffer, 0, (int) Math.min(buffer.length, toRead));
					if (readSize == -1)
						break;
					toRead -= readSize;
					os.write(buffer, 0, readSize);
				}
			}
		}
	}

	public static Map<String, String> getQueryMap(IHttpExchange exchange) throws BadRequestException
	{
		return getQueryMap(exchange.getRequestURI().getRawQuery());
	}

	/**
	 * Empty parameters are skipped, and a later duplicate key overwrites an earlier one. Only the
	 * first "=" splits: "a=b=c&&d" gives a to "b=c" and d to "". Decoding after splitting keeps
	 * encoded "&" and "=" inside values.
	 */
	public static Map<String, String> getQueryMap(String query) throws BadRequestException
	{
		Map<String, String> map = new HashMap<>();
		if (query == null)
			return map;

		for (String param : query.split("&")) {
			if (param.isEmpty())
				continue;

			String[] parts = param.split("=", 2);
			map.put(decodeQueryPart(parts[0]), parts.length > 1 ? decodeQueryPart(parts[1]) : "");
		}
		return map;
	}

	/**
	 * Percent-decodes one query component; a malformed escape sequence is
	 * rejected as a bad request.
	 */
	private static String decodeQueryPart(String part) throws BadRequestException
	{
		try {
			return URLDecoder.decode(part, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException ex) {
			throw new BadRequestException(ex);
		}
	}
}
