package egr.asotils.http.handler;

import com.sun.net.httpserver.Headers;

import egr.asotils.eaiws.Plugin;
import egr.asotils.helper.MimeTypeHelper;
import egr.asotils.http.ExchangeHelper;
import egr.asotils.http.exception.InternalServerErrorException;
import egr.asotils.http.exception.NotFoundException;
import egr.eai.server.IHttpExchange;
import egr.eai.server.IHttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Path;

/**
 * The base http handler class that offers basic helper methods to deliver
 * content.
 * <p>
 * This class is thread safe.
 * 
 *
 */
public abstract class HttpHandler<PluginClass extends Plugin> implements IHttpHandler {
	/**
	 * Both fields are final and set once, which the thread-safety note relies on.
	 */
	private final PluginClass m_plugin;
	private final MimeTypeHelper m_mimeTypeHelper;

	/**
	 * Creates a new http handler.
	 * 
	 * @param plugin The plugin.
	 */
	protected HttpHandler(PluginClass plugin) {
		m_plugin = plugin;
        m_mimeTypeHelper = new MimeTypeHelper(plugin.getApp());
    }

	public PluginClass getPlugin() {
		return m_plugin;
	}

    protected void sendContent(IHttpExchange exchange, int statusCode, byte[] content) throws IOException {
        // Following the com.sun.net.httpserver convention, -1 means no body. Null and empty
        // content are both sent that way, while 0 would mean chunked.
        exchange.sendResponseHeaders(statusCode, (content == null || content.length == 0)? -1 : content.length);

		if (content != null && content.length > 0) {
            // Closing the stream ends the response body.
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(content);
            }
        }
    }


    protected void sendContentType(IHttpExchange exchange, String contentType) {
        // This cast assumes the exchange returns com.sun.net.httpserver Headers. set replaces any
        // earlier value.
        Headers response_headers = (Headers) exchange.getResponseHeaders();
        response_headers.set("Content-Type", contentType);
    }

    protected void sendRedirect(IHttpExchange exchange, String location) throws IOException {
        sendRedirect(exchange, location, 302);
    }

    protected void sendRedirect(IHttpExchange exchange, String location, int statusCode) throws IOException {
        Headers response_headers = (Headers) exchange.getResponseHeaders();
        // The header must be set before sendContent, because the headers are sent there.
        response_headers.set("Location", location);

        sendContent(exchange, statusCode, null);
    }

	/**
   * Sends a resource to the client.
   * <p>
   * The mime type for the file is inferred from the file name of the file,
   * which means that the correct mime type is only sent if the file name has
   * the correct file extension.
   * </p>
	 * 
	 * @param exchange The IHttpExchange to use for sending the resource.
   * @param resourceName The desired url of the file, also used for detecting the mime type.
   * @param resource The resource to send.
	 * 
	 * @throws InternalServerErrorException When the sending failed
	 */
	protected void sendResource(IHttpExchange exchange, String resourceName, URL resource) throws InternalServerErrorException {
		try {
      		// Only the last segment decides the type, e.g. "ui/js/app.js" gives "app.js". Without
      		// a slash, -1 + 1 = 0 keeps the whole name.
      		String fileName = resourceName.substring(resourceName.lastIndexOf('/') + 1);
            Headers response_headers = (Headers) exchange.getResponseHeaders();
            // Content-Type must be set before ExchangeHelper sends the response headers.
            response_headers.set("Content-Type", m_mimeTypeHelper.getContentType(fileName));

			ExchangeHelper.sendResource(exchange, resource);
		} catch (IOException ex) {
			throw new InternalServerErrorException(ex);
		}
	}

	/**
	 * Sends the given file as a response to the client based on the request headers.
     * <p>
     * The mime type for the file is inferred from the file name of the file, 
     * which means that the correct mime type is only sent if the file name has 
     * the correct file extension.
	 * 
	 * @param exchange The IHttpExchange to use for sending files.
	 * @param path The path to the file that will be sent.
	 * 
	 * @throws NotFoundException When the file has not been found
	 * @throws InternalServerErrorException When the sending failed
	 */
	protected void sendFile(IHttpExchange exchange, Path path) throws NotFoundException, InternalServerErrorException {
        sendFile(exchange, path.toFile());
	}

    /**
	 * Sends the given file as a response to the client based on the request headers.
     * <p>
     * The mime type for the file is inferred from the file name of the file, 
     * which means that the correct mime type is only sent if the file name has 
     * the correct file extension.
	 * 
	 * @param exchange The IHttpExchange to use for sending files.
	 * @param file The file to send.
	 * 
	 * @throws NotFoundException When the file has not been found
	 * @throws InternalServerErrorException When the sending failed
	 */
    protected void sendFile(IHttpExchange exchange, File file) throws NotFoundException, InternalServerErrorException {
        try {
            // A missing file gives 404 before any header is set.
            if (!file.exists()) throw new NotFoundException();

            Path file_path = file.toPath();
            String content_type = m_mimeTypeHelper.getContentType(file_path.getFileName().toString());
            Headers response_headers = (Headers) exchange.getResponseHeaders();
            response_headers.set("Content-Type", content_type);

            ExchangeHelper.sendFile(exchange, file_path);
        } catch (IOException ex) {
			throw new InternalServerErrorException(ex);
		}
    }
}
