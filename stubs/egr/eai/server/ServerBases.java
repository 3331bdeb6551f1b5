// Stand-in for the host server (not the real one): finds the server base a request was sent to.
package egr.eai.server;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public final class ServerBases
{
    private static final ServerBases INSTANCE = new ServerBases();

    private ServerBases() {}

    public static ServerBases getInstance() { return INSTANCE; }

    /** Scheme from X-Forwarded-Proto (else http) and host from the Host header, with path "/". */
    public ServerBase get(final IHttpExchange exchange)
    {
        final String host = first(exchange, "Host");
        if (host == null)
            throw new IllegalArgumentException("the request has no Host header");
        final String proto = first(exchange, "X-Forwarded-Proto");
        final String scheme = "https".equalsIgnoreCase(proto) ? "https" : "http";
        try {
            return new ServerBase(new URI(scheme, host.trim(), "/", null, null));
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException("bad Host header: " + host, ex);
        }
    }

    private static String first(final IHttpExchange exchange, final String name)
    {
        final List<String> values = exchange.getRequestHeaders().get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
