// Stand-in for the host server (not the real one): a path of an HTTP server with what serves it.
package egr.eai.server;

import javax.xml.ws.Endpoint;

public interface IHttpContext
{
    /** The path as created, e.g. "/EAIWS/plugins/Reporter/". */
    String getPath();

    /** Publishes the web service endpoint on this context. */
    void publish(Endpoint endpoint);

    /** The endpoint published here, or null. */
    Endpoint getEndpoint();

    IHttpServer getServer();
}
