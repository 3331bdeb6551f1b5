// Stand-in for the host server (not the real one): serves files of the server to its clients.
package egr.eai.fw;

import egr.eai.server.ServerBase;

import java.net.URI;

public interface IFileServer
{
    /** The URL under which a client reaches uri through serverBase, or null if it is not served. */
    URI getClientAccessibleURL(ServerBase serverBase, URI uri);
}
