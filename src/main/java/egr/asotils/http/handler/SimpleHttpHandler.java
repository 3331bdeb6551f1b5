package egr.asotils.http.handler;

import com.sun.net.httpserver.Headers;

import egr.asotils.eaiws.Plugin;
import egr.asotils.http.ClientAbort;
import egr.asotils.http.ExchangeHelper;
import egr.asotils.http.exception.ApiException;
import egr.asotils.http.exception.BaseException;
import egr.asotils.http.exception.InternalServerErrorException;
import egr.asotils.http.exception.MethodNotAllowedException;
import egr.eai.server.IHttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Set;

public class SimpleHttpHandler<PluginClass extends Plugin> extends HttpHandler<PluginClass> {
	/**
	 * The value the `Content-Type` is set to if none was specified when responding.
	 */
	protected String defaultContentType;

	public SimpleHttpHandler(final PluginClass plugin) {
		super(plugin);

		this.defaultContentType = null;
	}

	@Override
	public final void handle(final IHttpExchange exchange) {
		final Headers response_headers = (Headers) exchange.getResponseHeaders();
		// Every response closes the connection.
		response_headers.set("Connection", "close");

		// catch internal server errors
		try {
			// The inner try turns any failure of the request into an error response. The outer one
			// catches failures while sending that error response.
			try {
				byte[] content = null;

			// The guard runs before preHandleValidation and before dispatch, so it also applies to
			// OPTIONS.
			final OriginGuard originGuard = this.originGuard();
			if (originGuard != null) {
				originGuard.check(exchange);
			}
			this.preHandleValidation(exchange);
			final String method = exchange.getRequestMethod();

			switch (method) {
				case "OPTIONS":
					// OPTIONS is answered with an empty 200 without calling the method handlers.
					this.sendContent(exchange, HttpURLConnection.HTTP_OK, new byte[0]);
					return;
				case "POST":
					content = this.post(exchange);
					break;
				case "PUT":
					content = this.put(exchange);
					break;
				case "GET":
					content = this.get(exchange);
					break;
				case "DELETE":
					content = this.delete(exchange);
					break;
				default:
					throw new MethodNotAllowedException();
			}

			// Null means the handler has already sent its response, so nothing more is sent.
			if (content != null) {
				// A `Content-Type` the handler set, or an empty body, leaves the header untouched.
				if (content.length > 0 && this.defaultContentType != null && !response_headers.containsKey(
						"Content-Type")) {
					response_headers.set("Content-Type", this.defaultContentType);
				}
				// An empty array is answered with 204.
				this.sendContent(exchange, content.length == 0 ? HttpURLConnection.HTTP_NO_CONTENT : HttpURLConnection.HTTP_OK, content);
			}
		} catch (final Throwable ex) {
			// Errors and other Throwables also become a 500 response.
			if (ex instanceof BaseException) {
				this.handleBaseException(exchange, (BaseException) ex);
			} else {
				this.handleBaseException(exchange, new InternalServerErrorException(ex));
			}
		}
		} catch (final Throwable ex) {
			// Anything thrown while answering with an exception ends up here. It might be that of a
			// request that the client has terminated already.
			final String abort_reason = ClientAbort.abortReason(ex);
			if (abort_reason != null) {
				this.logClientAbort(exchange, abort_reason);
				return;
			}
			this.getPlugin().getLogger().err(ex, "Unexpected exception caught");
		} finally {
			// The exchange is closed on every path, including the early returns.
			exchange.close();
		}
	}

	public byte[] put(final IHttpExchange exchange) throws BaseException {
		throw new MethodNotAllowedException();
	}

	public byte[] get(final IHttpExchange exchange) throws BaseException {
		throw new MethodNotAllowedException();
	}

	public byte[] post(final IHttpExchange exchange) throws BaseException {
		throw new MethodNotAllowedException();
	}

	public byte[] delete(final IHttpExchange exchange) throws BaseException {
		throw new MethodNotAllowedException();
	}

	/**
	 * Runs before the method specific handling, after the origin guard has passed.
	 *
	 * Throws a `BaseException` to answer with its status code and message instead of handling the
	 * request.
	 *
	 * @param exchange exchange of the new connection
	 * @throws BaseException thrown HTTP-Exception of the new connection
	 */
	protected void preHandleValidation(final IHttpExchange exchange) throws BaseException {
	}

	/**
	 * Guards used for origin validation, or null if no guard is applied to requests.
	 *
	 * @return The origin guard for this handler or null.
	 */
	OriginGuard originGuard() {
		return this.getPlugin().getOriginGuard();
	}

	private void handleBaseException(final IHttpExchange exchange, final BaseException ex) throws Throwable {
		if (exchange.getRequestHeaders().containsKey("x-debug-log-exception")) {
			this.getPlugin().getLogger().debug(ex);
		}

		// A status of 100 or more means a response has already begun. In that case no error
		// response is sent; the exception is only logged below.
		final boolean responseStarted = exchange.getResponseCode() >= 100;
		if (!responseStarted) {
			try {
				if (ex instanceof ApiException) {
					// Send exception in JSON
					ExchangeHelper.sendContentType(exchange, "application/json");
				}

				if (ex instanceof MethodNotAllowedException) {
					final Set<String> allowed_methods = ((MethodNotAllowedException) ex).getAllowedMethods();
					if (!allowed_methods.isEmpty()) {
						final Headers headers = (Headers) exchange.getResponseHeaders();
						headers.set("Allow", String.join(", ", allowed_methods));
					}
				}

				final String message = ex.getResponseMessage();
				this.sendContent(exchange, ex.getStatusCode(),
						message != null ? message.getBytes(StandardCharsets.UTF_8) : null);
			} catch (final RuntimeException | IOException sendException) {
				// The original exception is attached as suppressed so that the outer catch in
				// handle logs both.
				sendException.addSuppressed(ex);
				throw sendException;
			}
		}

		// Only InternalServerError-Exceptions are critical, so they have to be logged.
		if (ex instanceof InternalServerErrorException) {
			// An abort reason is looked up only after the response started; before that, the send
			// above succeeded.
			final String abort_reason = responseStarted ? ClientAbort.abortReason(ex) : null;
			if (abort_reason != null) {
				this.logClientAbort(exchange, abort_reason);
			} else {
				this.getPlugin().getLogger().err(ex, "Internal server error");
			}
		}
	}

	/**
	 * Logs the client abort of a request together with the request's method and path.
	 *
	 * @param exchange     exchange to process
	 * @param abort_reason the reason the client aborted
	 */
	private void logClientAbort(final IHttpExchange exchange, final String abort_reason) {
		this.getPlugin().getLogger().info("Client aborted %s %s: %s", exchange.getRequestMethod(),
				exchange.getRequestURI().getPath(), abort_reason);
	}
}
