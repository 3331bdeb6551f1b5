// Stand-in for the host server (not the real one): an HTTP server of the host.
package egr.eai.server;

public interface IHttpServer
{
    /** Requests below path go to handler. */
    IHttpContext createContext(String path, IHttpHandler handler);

    /** A context for a web service endpoint to be published on. */
    IHttpContext createContext(String path);

    void removeContext(IHttpContext context);
}
