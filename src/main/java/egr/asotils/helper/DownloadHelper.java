/*
 * Fetches a URL over HTTP and hands back the body as bytes, an open stream, a file on disk, a
 * status record or the open connection. Every public entry point passes a handler to exchange.
 * exchange runs request up to retries + 1 times, waits between attempts, and then gives the final
 * Answer to the handler. request follows redirects by hand and checks the policy and the host's
 * address on every hop. Each connection goes only to the address that was validated, and sensitive
 * headers are dropped once the chain leaves the first origin. A handler sets keepConnection when
 * the caller takes over the connection; otherwise exchange releases it after the handler returns.
 */
package egr.asotils.helper;

import egr.asotils.http.exception.BaseException;
import egr.asotils.http.exception.ForbiddenException;
import egr.asotils.http.exception.InternalServerErrorException;
import egr.asotils.http.exception.PayloadTooLargeException;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.apache.commons.io.IOUtils;

public abstract class DownloadHelper {
	/**
	 * Names are kept lowercase because isSensitiveHeader lowercases with Locale.ROOT before the
	 * lookup. These headers are left out of requests after a cross-origin redirect, and their
	 * values are masked in failure debug text.
	 */
	private static final Set<String> SENSITIVE_HEADERS = Set.of(
			"authorization",
			"cookie",
			"proxy-authorization");
	
	/**
	 * getMethod trims and upper-cases the configured method before checking it against this set,
	 * so " post " is accepted as POST.
	 */
	private static final Set<String> SUPPORTED_METHODS = Set.of(
			"GET",
			"POST",
			"HEAD",
			"OPTIONS",
			"PUT",
			"DELETE",
			"TRACE");
	
	private static final Set<String> BODYLESS_METHODS = Set.of("GET", "HEAD");
	
	private static final int BUFFER_SIZE = 8192;

	public static byte[] getBytes(URL url) throws BaseException, IOException {
		return getBytes(url, (String[])null);
	}

	public static byte[] getBytes(URL url, String[] headers)
			throws BaseException, IOException {
		DownloadOptions options = new DownloadOptions();
		options.headers = headers;
		return getBytes(url, options);
	}

	/**
	 * Success means a 2xx status after redirects. The body is read through readBody, so a read
	 * failure becomes a BodyFailedException and exchange may repeat the whole request.
	 * keepConnection stays false, so exchange releases the connection after the stream below is
	 * closed.
	 */
	public static byte[] getBytes(URL url, DownloadOptions options)
			throws BaseException, IOException {
		return exchange(url, options, getMethod(options),
				answer -> {requireSuccess(answer);
					checkAnnouncedSize(answer.connection, url, options);
					try (InputStream inputStream = readBody(answer.connection)) {
					return readLimited(inputStream, url, options);
					}});
	}

	public static InputStream getInputStream(URL website, String[] headers)
			throws BaseException, IOException {
		DownloadOptions options = new DownloadOptions();
		options.headers = headers;
		return getInputStream(website, options);
	}

	/**
	 * The caller owns the returned stream and must close it, because keepConnection stops exchange
	 * from releasing the connection. Only a failure to open the body is retried. Read failures
	 * after this method returns reach the caller as plain IOExceptions, and so does going over
	 * maxSize.
	 */
	public static InputStream getInputStream(URL website,
			DownloadOptions options)
			throws BaseException, IOException {
		return exchange(website, options, getMethod(options),
				answer -> {
					requireSuccess(answer);
					checkAnnouncedSize(answer.connection, website, options);
					InputStream inputStream = openBody(answer.connection);
					// This is set only after openBody succeeds, so a failed open still lets
					// exchange release the connection.
					answer.keepConnection = true;
					// A maxSize of zero or less means there is no limit.
					if (options.maxSize <= 0) {
						return inputStream;
					}
					return new SizeLimitedInputStream(inputStream, website,
							options);
				});
	}

	/**
	 * The body is written to a temporary file in the target's directory and then moved over the
	 * target. On a BaseException or IOException the temporary file is deleted and the target is
	 * left untouched. A body failure is rethrown to exchange, which may start again with a fresh
	 * temporary file.
	 */
	public static void downloadToFile(URL website, Path targetFile,
			DownloadOptions options)
			throws BaseException, IOException {
		exchange(website, options, getMethod(options),
				answer -> {requireSuccess(answer);
					checkAnnouncedSize(answer.connection, website, options);
					Path parent = targetFile.getParent();
					if (parent != null) {
						Files.createDirectories(parent);
					}
					// A target with no parent, such as a bare file name, gets its temporary file
					// in the parent of its absolute path.
					Path temporaryFile = Files.createTempFile(
							parent != null ? parent
									: targetFile.toAbsolutePath().getParent(),
							".download-", ".part");
					try {
						try (InputStream inputStream = readBody(answer.connection);
								OutputStream outputStream =
										Files.newOutputStream(temporaryFile)) {
							byte[] buffer = new byte[BUFFER_SIZE];
							long total = 0;
							int read;
							while ((read = inputStream.read(buffer)) != -1) {
								total += read;
								// With maxSize 10000 and 8192-byte reads, the first chunk is
								// written and the second makes the total 16384, so the exception
								// is thrown before that chunk is written.
								if (options.maxSize > 0
										&& total > options.maxSize) {
									throw getPayloadTooLargeException(website,
											options);
								}
								outputStream.write(buffer, 0, read);
							}
						}
						// This runs after the try-with-resources has closed both streams, so the
						// file is complete before it replaces the target.
						replaceFile(temporaryFile, targetFile);
						return null;
					} catch (BaseException | IOException exception) {
						Files.deleteIfExists(temporaryFile);
						throw exception;
					}
				});
	}

	public static DownloadStatus getStatus(URL url,
			DownloadOptions options) throws ForbiddenException {
		String method = getMethod(options);
		DownloadStatus status = getStatus(url, options, method);
		// A HEAD request is repeated as GET only when a response arrived and its status is listed
		// in headFallbackStatus (null: HEAD_NOT_SUPPORTED).
		Set<Integer> fallbackStatus = options.headFallbackStatus != null ? options.headFallbackStatus
				: DownloadOptions.HEAD_NOT_SUPPORTED;
		if ("HEAD".equals(method) && status.hasAnswer()
				&& fallbackStatus.contains(status.status())) {
			return getStatus(url, options, "GET");
		}
		return status;
	}

	/**
	 * The handler never calls requireSuccess, so every outcome becomes a status: non-2xx codes,
	 * redirects that were not followed, failures and errors. The duration is converted with
	 * integer division, so 2_500_000 ns becomes 2 ms. The message comes from the failure if there
	 * is one, otherwise from the error.
	 */
	private static DownloadStatus getStatus(URL url, DownloadOptions options,
			String method) throws ForbiddenException {
		try {
			return exchange(
					url,
					options,
					method,
					answer -> new DownloadStatus(answer.method, answer.status,
							answer.url.toString(), answer.redirects,
							answer.connection == null ? null
									: answer.connection.getContentType(),
							answer.durationNanos / 1_000_000,
							answer.failure != null ? answer.failure.getMessage()
									: StringHelper
											.describeThrowable(answer.error)));
		} catch (ForbiddenException exception) {
			// ForbiddenException leaves exchange from the policy checks in request and is passed
			// on unchanged.
			throw exception;
		} catch (InterruptedIOException exception) {
			// awaitRetry throws this when the thread is interrupted during a retry delay. It is
			// reported as a status with no code and a duration of zero.
			return new DownloadStatus(method, null, url.toString(), 0, null, 0,
					StringHelper.describeThrowable(exception));
		} catch (BaseException | IOException exception) {
			// This method declares only ForbiddenException, so any other checked exception is
			// wrapped in an unchecked one.
			throw new IllegalStateException(exception);
		}
	}

	/**
	 * The connection is returned only for a 2xx response. keepConnection hands it to the caller,
	 * who must close or disconnect it.
	 */
	protected static HttpURLConnection connect(URL url,
			DownloadOptions options)
			throws BaseException, IOException {
		return exchange(url, options, getMethod(options),
				answer -> {
					requireSuccess(answer);
					answer.keepConnection = true;
					return answer.connection;
				});
	}

	/**
	 * The host and options.addressFilter go to IpAddressHelper, which throws ForbiddenException
	 * for a rejected address. request connects to the first address returned.
	 */
	protected static InetAddress[] validateAddress(URL url,
			DownloadOptions options)
			throws ForbiddenException, UnknownHostException {
		return IpAddressHelper.requirePublicHost(url.getHost(),
				options.addressFilter);
	}

	/*
	 * Calls openConnection with a proxy bound to a previously validated
	 * address, so that the host is not resolved again for the connection.
	 */
	private static HttpURLConnection openConnection(URL url, InetAddress address)
			throws IOException {
		/*
		 * HTTPS and requests that go through a configured proxy use the
		 * normal connection path and resolve the host again.
		 */
		if ("http".equalsIgnoreCase(url.getProtocol()) && isDirect(url)) {
			// getPort returns -1 when the URL has no port, so the scheme default is used, which is
			// 80 for http.
			int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
			// Because the validated socket address is given as an HTTP proxy, the JDK connects to
			// that address and sends the full URL in the request line. This avoids a second lookup
			// of the host name.
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection(new Proxy(
							Proxy.Type.HTTP,
							new InetSocketAddress(address, port)));
			// The JDK treats this connection as going through a proxy, so ServerAuthenticator
			// makes sure only server credentials are ever supplied.
			connection.setAuthenticator(ServerAuthenticator.INSTANCE);
			return connection;
		}
		return (HttpURLConnection) url.openConnection();
	}

	/*
	 * By default the JDK consults the system HTTP proxy. Avoid overriding that
	 * proxy unless this request will really bypass it.
	 */
	private static boolean isDirect(URL url) {
		// With no default selector, or with no proxies returned, the request is direct. Otherwise
		// the first proxy in the list decides.
		ProxySelector selector = ProxySelector.getDefault();
		if (selector == null) {
			return true;
		}
		try {
			List<Proxy> proxies = selector.select(url.toURI());
			return proxies == null || proxies.isEmpty()
					|| proxies.get(0).type() == Proxy.Type.DIRECT;
		} catch (URISyntaxException | IllegalArgumentException exception) {
			return true;
		}
	}

	/**
	 * The codes treated as redirects are 301, 302, 303, 307 and 308. Codes such as 300 and 304 are
	 * returned as final responses.
	 */
	public static boolean isRedirect(int responseCode) {
		return switch (responseCode) {
			case HttpURLConnection.HTTP_MOVED_PERM,
					HttpURLConnection.HTTP_MOVED_TEMP, 303, 307, 308 -> true;
			default -> false;
		};
	}

	/**
	 * Any code from 200 to 299 inclusive counts as success.
	 */
	public static boolean isSuccessful(int responseCode) {
		return responseCode >= HttpURLConnection.HTTP_OK
				&& responseCode < 300;
	}

	protected static PayloadTooLargeException getPayloadTooLargeException(
			URL website, DownloadOptions options) {
		return new PayloadTooLargeException(String.format(
				"The download exceeds the size limit of %d bytes: %s",
				options.maxSize, website));
	}

	/**
	 * The exception message holds only the URL. The request line, the custom headers and the
	 * response headers go into a suppressed exception, so they appear in stack traces. Sensitive
	 * values are masked by formatHttpHeaders.
	 */
	private static BaseException getFailedRequestException(
			HttpURLConnection connection,
			Map<String, List<String>> customHeaders, int redirects) {
		String message = String.format("Failed to request: %s",
				connection.getURL().toString());
		InternalServerErrorException exception = new InternalServerErrorException(
				message);
		/*
		 * Include debugging information as a suppressed exception.
		 */
		StringBuilder debugContent = new StringBuilder();
		debugContent.append(String.format("Request: %s %s%s\r\n\r\n",
				connection.getRequestMethod(), connection.getURL(),
				redirects > 0 ? String.format(" (after %d redirects)",
						redirects) : ""));
		// A null or empty header map leaves out the whole section.
		if (customHeaders != null && customHeaders.size() != 0) {
			debugContent.append("Custome request headers:\r\n");
			debugContent.append(formatHttpHeaders(customHeaders));
			debugContent.append("\r\n\r\n");
		}
		debugContent.append("ResponseHeaders:\r\n");
		// HttpURLConnection lists the status line under a null key, so it is printed with the name
		// null.
		debugContent.append(formatHttpHeaders(connection.getHeaderFields()));
		exception.addSuppressed(new Exception(debugContent.toString()));
		return exception;
	}

	/**
	 * Wrapping the failure marks that a response status arrived but its body could not be opened.
	 * exchange uses this to retry.
	 */
	private static InputStream openBody(HttpURLConnection connection)
			throws BodyFailedException {
		try {
			return connection.getInputStream();
		} catch (IOException exception) {
			throw new BodyFailedException(exception);
		}
	}

	/**
	 * Wrapping the stream means failures during later reads are marked in the same way.
	 */
	private static InputStream readBody(HttpURLConnection connection)
			throws BodyFailedException {
		return new BodyInputStream(openBody(connection));
	}

	private interface AnswerHandler<T> {
		T handle(Answer answer) throws BaseException, IOException;
	}

	/**
	 * Holds the outcome of one attempt, including any redirects it followed. The outcome is a
	 * failure, an error, or a status. connection is set only together with a status, and
	 * durationNanos adds up the time of every hop.
	 */
	private static final class Answer {
		private HttpURLConnection connection;
		private Map<String, List<String>> requestHeaders;
		private URL url;
		private int redirects;
		private String method;
		private Integer status;
		private long durationNanos;
		/**
		 * A failure is never retried, and requireSuccess throws it before looking at error.
		 */
		private BaseException failure;
		private IOException error;
		private boolean keepConnection;
	}

	private static final class ServerAuthenticator extends Authenticator {
		private static final ServerAuthenticator INSTANCE =
				new ServerAuthenticator();

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			Authenticator fallback = Authenticator.getDefault();
			// Proxy prompts get no credentials, and this includes the socket-address proxy used to
			// pin the address. Server prompts are passed to the default authenticator, if one is
			// set.
			if (getRequestorType() != RequestorType.SERVER
					|| fallback == null) {
				return null;
			}
			return Authenticator.requestPasswordAuthentication(
					fallback, getRequestingHost(), getRequestingSite(),
					getRequestingPort(), getRequestingProtocol(),
					getRequestingPrompt(), getRequestingScheme(),
					getRequestingURL(), getRequestorType());
		}
	}

	/**
	 * getBodyFailure returns the original cause, so on the last attempt callers see the real I/O
	 * error instead of this marker.
	 */
	private static final class BodyFailedException extends IOException {
		private static final long serialVersionUID = 1L;

		BodyFailedException(IOException exception) {
			super(exception);
		}

		IOException getBodyFailure() {
			return (IOException) getCause();
		}
	}

	/**
	 * Only the read methods are wrapped. skip, available and close pass exceptions through
	 * unchanged.
	 */
	private static final class BodyInputStream extends FilterInputStream {
		BodyInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public int read() throws IOException {
			try {
				return super.read();
			} catch (IOException exception) {
				throw new BodyFailedException(exception);
			}
		}

		@Override
		public int read(byte[] buffer, int offset, int length)
				throws IOException {
			try {
				return super.read(buffer, offset, length);
			} catch (IOException exception) {
				throw new BodyFailedException(exception);
			}
		}
	}

	/**
	 * A read that pushes the total past maxSize throws, and its bytes are never handed back. With
	 * maxSize 100, reads of 60 and then 60 reach 120 and the second read throws.
	 */
	private static final class SizeLimitedInputStream extends FilterInputStream {
		private final URL website;
		private final long maxSize;
		private long total;

		SizeLimitedInputStream(InputStream inputStream, URL website,
				DownloadOptions options) {
			super(inputStream);
			this.website = website;
			this.maxSize = options.maxSize;
		}

		@Override
		public int read() throws IOException {
			int value = super.read();
			if (value != -1) {
				count(1);
			}
			return value;
		}

		@Override
		public int read(byte[] buffer, int offset, int length)
				throws IOException {
			int read = super.read(buffer, offset, length);
			if (read != -1) {
				count(read);
			}
			return read;
		}

		private void count(long read) throws IOException {
			total += read;
			if (total > maxSize) {
				throw new IOException(String.format(
						"The download exceeds the size limit of %d bytes: %s",
						maxSize, website));
			}
		}
	}

	/**
	 * Checked problems, apart from the declared ForbiddenException, are stored in the Answer
	 * instead of being thrown. Each loop pass is one hop: checks, connection, request, response
	 * code, and then either a return or the next URL.
	 */
	private static Answer request(URL website, DownloadOptions options,
			String requestMethod)
			throws ForbiddenException {
		Answer answer = new Answer();
		answer.url = website;
		answer.method = requestMethod;
		URL currentUrl;
		try {
			currentUrl = UrlHelper.toAsciiUrl(website);
		} catch (MalformedURLException exception) {
			answer.error = exception;
			return answer;
		}
		String method = requestMethod;
		// Once one hop leaves the origin, sameOrigin stays false for the rest of the chain, even
		// if a later hop comes back.
		boolean sameOrigin = true;
		boolean hasBody = options.body != null;
		URL previousUrl = null;
		int redirects = 0;
		while (true) {
			if (previousUrl == null) {
				// The first hop gets the initial check. Every later hop is checked against the URL
				// that redirected to it.
				options.policy.checkInitial(currentUrl);
			} else {
				options.policy.checkRedirect(previousUrl, currentUrl);
			}
			answer.url = currentUrl;
			answer.redirects = redirects;
			answer.method = method;

			// This wait runs before every hop, redirects included. It is not counted in
			// durationNanos.
			if (options.beforeRequest != null) {
				try {
					options.beforeRequest.await(currentUrl);
				} catch (InterruptedException exception) {
					// The interrupt flag is restored, and the resulting InterruptedIOException is
					// not retried by isRetryable.
					Thread.currentThread().interrupt();
					answer.error = new InterruptedIOException(String.format(
							"Interrupted while waiting to request: %s",
							currentUrl));
					return answer;
				}
			}

			InetAddress address;
			try {
				// The host of every hop is resolved and checked, redirect targets included. Only
				// the first address is used.
				address = validateAddress(currentUrl, options)[0];
			} catch (ForbiddenException exception) {
				answer.failure = exception;
				return answer;
			} catch (UnknownHostException exception) {
				answer.error = exception;
				return answer;
			}

			HttpURLConnection connection = null;
			// A connection that is not handed over in the Answer is disconnected in the finally
			// block below.
			boolean handedOver = false;
			long start = System.nanoTime();
			try {
				connection = openConnection(currentUrl, address);
				connection.setRequestMethod(method);
				connection.setConnectTimeout(options.connectionTimeout);
				connection.setReadTimeout(options.readTimeout);
				// Redirects are followed by hand so that each target passes the policy and the
				// address check.
				connection.setInstanceFollowRedirects(false);
				connection.setUseCaches(false);
				// Custom headers are added first. The User-Agent and Content-Type calls below
				// replace any values set for those names.
				applyHeaders(connection, options, sameOrigin);
				if (options.userAgent != null
						&& !options.userAgent.isBlank()) {
					connection.setRequestProperty("User-Agent",
							options.userAgent);
				}
				if (hasBody) {
					connection.setDoOutput(true);
					connection.setFixedLengthStreamingMode(options.body.length);
					if (options.contentType != null
							&& !options.contentType.isBlank()) {
						connection.setRequestProperty("Content-Type",
								options.contentType);
					}
				}
				// This must be read before connecting, because HttpURLConnection refuses
				// getRequestProperties once it is connected.
				answer.requestHeaders = connection.getRequestProperties();
				if (hasBody) {
					try (OutputStream outputStream = connection
							.getOutputStream()) {
						outputStream.write(options.body);
					}
				} else {
					/*
					 * Trigger the actual connection cycle now.
					 *
					 * When a body is sent, getOutputStream already connects.
					 */
					connection.connect();
				}

				// getResponseCode returns -1 when the reply is not valid HTTP.
				int responseCode = connection.getResponseCode();
				if (responseCode == -1) {
					answer.error = new ProtocolException(String
							.format("The answer is not http: %s", currentUrl));
					return answer;
				}
				if (!isRedirect(responseCode)) {
					answer.status = responseCode;
					answer.connection = connection;
					handedOver = true;
					return answer;
				}

				String location = connection.getHeaderField("Location");
				if (location == null || location.isEmpty()) {
					answer.failure = new InternalServerErrorException(String
							.format("Received a redirect without a location header: %s",
									currentUrl));
					return answer;
				}
				// With maxRedirects 3, three redirects are followed and the fourth redirect
				// response fails here. With 0, the first redirect fails.
				if (redirects >= options.maxRedirects) {
					answer.failure = new InternalServerErrorException(String
							.format("Too many redirects while requesting: %s",
									website));
					return answer;
				}

				URL nextUrl;
				try {
					// A relative Location is resolved against the current URL.
					nextUrl = UrlHelper.resolveLocation(currentUrl, location);
				} catch (MalformedURLException exception) {
					answer.failure = new InternalServerErrorException(String
							.format("Received a redirect to a location that cannot be followed: %s",
									location));
					return answer;
				}

				boolean nextSameOrigin = sameOrigin
						&& isSameOrigin(currentUrl, nextUrl);
				String nextMethod = getRedirectMethod(responseCode, method,
						hasBody, nextSameOrigin);
				// When the redirect is not followed, as with a 302 after a POST body, the redirect
				// response itself is returned with its connection.
				if (nextMethod == null) {
					answer.status = responseCode;
					answer.connection = connection;
					handedOver = true;
					return answer;
				}

				// The state changes only after all checks have passed, so an early return still
				// reports the current hop.
				sameOrigin = nextSameOrigin;
				method = nextMethod;
				previousUrl = currentUrl;
				currentUrl = nextUrl;
				redirects++;
			} catch (IOException exception) {
				answer.error = exception;
				return answer;
			} finally {
				// Time is measured per hop, from opening the connection until the hop ends.
				answer.durationNanos += System.nanoTime() - start;
				if (!handedOver && connection != null) {
					connection.disconnect();
				}
			}
		}
	}

	/**
	 * The number of attempts is max(0, retries) + 1, so retries 2 gives 3 attempts and a negative
	 * value gives 1. The last answer always goes to the handler, even if it would be retryable.
	 */
	private static <T> T exchange(URL website, DownloadOptions options,
			String method, AnswerHandler<T> handler)
			throws BaseException, IOException {
		validateOptions(options);
		int attempts = Math.max(0, options.retries) + 1;
		for (int attempt = 1; attempt <= attempts; attempt++) {
			boolean lastAttempt = attempt >= attempts;
			Answer answer = request(website, options, method);
			if (!lastAttempt && isRetryable(options, answer)) {
				// The Retry-After header must be read before release closes the response stream.
				String retryAfter = answer.connection == null ? null
						: answer.connection.getHeaderField("Retry-After");
				release(answer.connection);
				awaitRetry(getRetryDelay(options, attempt, retryAfter));
				continue;
			}
			try {
				return handler.handle(answer);
			} catch (BodyFailedException exception) {
				if (lastAttempt) {
					throw exception.getBodyFailure();
				}
			} finally {
				// The finally block releases the connection before the retry delay starts, unless
				// the handler kept it.
				if (!answer.keepConnection) {
					release(answer.connection);
				}
			}
			awaitRetry(getRetryDelay(options, attempt, null));
		}
		// This line cannot be reached, because the last attempt either returns or throws.
		throw new AssertionError();
	}

	/**
	 * Closing the error stream, or the input stream when there is none, gives the JDK a chance to
	 * reuse the connection. The connection is disconnected only if opening or closing a stream
	 * fails.
	 */
	private static void release(HttpURLConnection connection) {
		if (connection == null) {
			return;
		}
		InputStream responseStream = connection.getErrorStream();
		try {
			if (responseStream == null) {
				responseStream = connection.getInputStream();
			}
			responseStream.close();
		} catch (IOException exception) {
			connection.disconnect();
		}
	}

	/**
	 * A failure is never retried. An error is judged by its type, and a status only if it is in
	 * retryStatus, which can include a redirect code that was not followed.
	 */
	private static boolean isRetryable(DownloadOptions options, Answer answer) {
		if (answer.failure != null) {
			return false;
		}
		if (answer.error != null) {
			return isRetryable(answer.error);
		}
		return options.retryStatus != null
				&& options.retryStatus.contains(answer.status);
	}

	private static boolean isRetryable(IOException exception) {
		// This check must come first, because SocketTimeoutException is a subclass of the excluded
		// InterruptedIOException.
		if (exception instanceof SocketTimeoutException) {
			return true;
		}
		return !(exception instanceof UnknownHostException)
				&& !(exception instanceof SSLException)
				&& !(exception instanceof ProtocolException)
				&& !(exception instanceof InterruptedIOException);
	}

	/**
	 * A Retry-After value takes priority, and maxRetryDelay still caps it. Otherwise the delay is
	 * retryDelay × backoff^(attempt−1). With delay 1000, backoff 2 and attempt 3, that is 1000 × 4
	 * = 4000 ms, and a maxRetryDelay of 3000 cuts it to 3000. A backoff below 1 is treated as 1.
	 */
	static long getRetryDelay(DownloadOptions options, int attempt,
			String retryAfter) {
		var retryAfterDelay = parseRetryAfter(retryAfter);
		long delay;
		if (retryAfterDelay != null) {
			delay = retryAfterDelay;
		} else {
			double factor = Math.pow(Math.max(1.0, options.retryBackoff),
					Math.max(0, attempt - 1));
			delay = (long) Math.min(Long.MAX_VALUE,
					Math.max(0, options.retryDelay) * factor);
		}
		if (options.maxRetryDelay > 0) {
			delay = Math.min(delay, options.maxRetryDelay);
		}
		return Math.max(0, delay);
	}

	/**
	 * A number of seconds is turned into milliseconds: "120" gives 120000, negative values give 0,
	 * and huge values are clamped to Long.MAX_VALUE. An RFC 1123 date gives the milliseconds left
	 * until then, or 0 if it has passed. Anything else gives null.
	 */
	private static Long parseRetryAfter(String retryAfter) {
		if (retryAfter == null || retryAfter.isBlank()) {
			return null;
		}
		String value = retryAfter.trim();
		try {
			long seconds = Math.max(0, Long.parseLong(value));
			return seconds > Long.MAX_VALUE / 1000 ? Long.MAX_VALUE
					: seconds * 1000;
		} catch (NumberFormatException exception) {
			// Retry-After may also be given as an HTTP date.
		}
		try {
			long delay = ZonedDateTime.parse(value,
					DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()
					.toEpochMilli() - System.currentTimeMillis();
			return Math.max(0, delay);
		} catch (DateTimeParseException exception) {
			return null;
		}
	}

	/**
	 * Zero or negative delays return at once. An interrupt restores the flag and throws
	 * InterruptedIOException, which getStatus turns into a status.
	 */
	private static void awaitRetry(long delayMillis) throws IOException {
		if (delayMillis <= 0) {
			return;
		}
		try {
			Thread.sleep(delayMillis);
		} catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException(
					"Interrupted while waiting to repeat a request");
		}
	}

	/*
	 * 307 and 308 keep the method, but a body is only sent again to the same
	 * origin. Other redirects continue with GET, or HEAD for a HEAD request,
	 * and are not followed when the request has a body. A null result means
	 * the redirect is not followed.
	 */
	private static String getRedirectMethod(int responseCode, String method,
			boolean hasBody, boolean sameOrigin) {
		if (responseCode == 307 || responseCode == 308) {
			return hasBody && !sameOrigin ? null : method;
		}
		if (hasBody) {
			return null;
		}
		return "HEAD".equals(method) ? "HEAD" : "GET";
	}

	/**
	 * "delete" becomes DELETE. When no method is set, a body gives POST and no body gives GET. An
	 * unknown method, or GET or HEAD with a body, throws IllegalArgumentException.
	 */
	private static String getMethod(DownloadOptions options) {
		if (options.method == null || options.method.isBlank()) {
			// Without a given method, a body is sent with POST.
			return options.body != null ? "POST" : "GET";
		}
		String method = options.method.trim().toUpperCase(Locale.ROOT);
		if (!SUPPORTED_METHODS.contains(method)) {
			throw new IllegalArgumentException(String
					.format("The request method is not supported: %s",
							options.method));
		}
		if (options.body != null && BODYLESS_METHODS.contains(method)) {
			throw new IllegalArgumentException(
					String.format("A %s request cannot carry a body", method));
		}
		return method;
	}
	
	/**
	 * Only the policy and the timeouts are checked. A timeout of zero is allowed, and
	 * HttpURLConnection treats it as no timeout.
	 */
	private static void validateOptions(DownloadOptions options) {
		if (options.policy == null) {
			throw new IllegalArgumentException(
					"The policy cannot be null, use UrlPolicy.DEFAULT instead");
		}
		if (options.connectionTimeout < 0) {
			throw new IllegalArgumentException(
					String.format(
							"The connection timeout cannot be negative: %d",
							options.connectionTimeout));
		}
		if (options.readTimeout < 0) {
			throw new IllegalArgumentException(String.format(
					"The read timeout cannot be negative: %d",
					options.readTimeout));
		}
	}

	/**
	 * The checks run in order: failure, then error, then status. A redirect that was not followed
	 * reaches the last step and is thrown as a failed request.
	 */
	private static void requireSuccess(Answer answer)
			throws BaseException, IOException {
		if (answer.failure != null) {
			throw answer.failure;
		}
		if (answer.error != null) {
			throw answer.error;
		}
		if (isSuccessful(answer.status)) {
			return;
		}
		throw getFailedRequestException(answer.connection,
				answer.requestHeaders, answer.redirects);
	}

	private static void replaceFile(Path source, Path target)
			throws IOException {
		try {
			Files.move(source, target, StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException exception) {
			// Some filesystems cannot provide atomic replacement natively.
			Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * getContentLengthLong returns -1 when the length is unknown, so that case passes here and
	 * only the bytes actually read are checked.
	 */
	private static void checkAnnouncedSize(HttpURLConnection connection,
			URL website, DownloadOptions options) throws BaseException {
		/*
		 * Reject early if the server's announced size already makes this
		 * response
		 * too large.
		 */
		long contentLength = connection.getContentLengthLong();
		if (options.maxSize > 0 && contentLength > options.maxSize) {
			throw getPayloadTooLargeException(website, options);
		}
	}

	/**
	 * Without a limit the whole stream is read in one go. With a limit, the copy loop throws
	 * PayloadTooLargeException as soon as the running total goes past maxSize.
	 */
	private static byte[] readLimited(InputStream inputStream, URL website,
			DownloadOptions options) throws BaseException, IOException {
		if (options.maxSize <= 0) {
			return IOUtils.toByteArray(inputStream);
		}

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		long total = 0;
		int read;
		while ((read = inputStream.read(buffer)) != -1) {
			total += read;
			if (total > options.maxSize) {
				throw getPayloadTooLargeException(website, options);
			}
			outputStream.write(buffer, 0, read);
		}
		return outputStream.toByteArray();
	}

	private static boolean isSameOrigin(URL first, URL second) {
		return first.getProtocol().equalsIgnoreCase(second.getProtocol())
				&& first.getHost().equalsIgnoreCase(second.getHost())
				&& getEffectivePort(first) == getEffectivePort(second);
	}

	private static int getEffectivePort(URL url) {
		return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
	}

	/**
	 * Each entry is split at its first colon, so "X-A: b:c" sets X-A to "b:c". Entries without a
	 * colon are skipped. addRequestProperty adds values, so a name given twice carries both
	 * values.
	 */
	private static void applyHeaders(HttpURLConnection connection,
			DownloadOptions options, boolean sameOrigin) {
		if (options.headers == null) {
			return;
		}
		for (String header : options.headers) {
			String[] splitted = header.split(":", 2);
			if (splitted.length == 2) {
				String name = splitted[0].trim();
				if (sameOrigin || !isSensitiveHeader(name)) {
					connection.addRequestProperty(name, splitted[1].trim());
				}
			}
		}
	}

	private static boolean isSensitiveHeader(String name) {
		return SENSITIVE_HEADERS
				.contains(name.toLowerCase(Locale.ROOT));
	}

	private static String formatHttpHeaders(Map<String, List<String>> headers) {
		StringBuilder content = new StringBuilder();
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			/*
			 * We can not show all the available header field,
			 * because some of them may contain sensitive information,
			 * such as the authentication field.
			 */
			boolean sensitive = entry.getKey() != null
					&& isSensitiveHeader(entry.getKey());
			// Each value of a header gets its own line, and values of sensitive names are replaced
			// with ***.
			for (String value : entry.getValue()) {
				content.append(
						String.format(
								"%s: %s\r\n",
								entry.getKey(),
								sensitive ? "***" :
										value));
			}
		}
		return content.toString();
	}
}
