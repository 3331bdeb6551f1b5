// Stand-in for the host server (not the real one): the base URL under which a client reaches the server.
package egr.eai.server;

import java.net.URI;
import java.net.URISyntaxException;

public final class ServerBase
{
    private final URI uri;

    ServerBase(final URI uri)
    {
        this.uri = uri;
    }

    /** The same server with the given absolute path, e.g. a context path. */
    public ServerBase withPath(final String contextPath)
    {
        try {
            return new ServerBase(new URI(uri.getScheme(), uri.getAuthority(), contextPath, null, null));
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public URI toURI() { return uri; }

    @Override
    public String toString() { return uri.toString(); }
}
