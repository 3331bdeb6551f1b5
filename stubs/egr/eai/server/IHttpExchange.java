// Stand-in for the host server (not the real one): one HTTP request and its response (JDK HttpServer conventions).
package egr.eai.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;

public interface IHttpExchange
{
    IHttpContext getHttpContext();

    URI getRequestURI();

    String getRequestMethod();

    /** A com.sun.net.httpserver.Headers. */
    Map<String, List<String>> getRequestHeaders();

    /** A com.sun.net.httpserver.Headers. */
    Map<String, List<String>> getResponseHeaders();

    InputStream getRequestBody();

    OutputStream getResponseBody();

    /** length -1: no body, 0: chunked. */
    void sendResponseHeaders(int code, long length) throws IOException;

    /** The status sent, or -1 before the response headers were sent. */
    int getResponseCode();

    void close();
}
