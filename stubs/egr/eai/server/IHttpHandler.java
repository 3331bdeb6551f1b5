// Stand-in for the host server (not the real one): handles the requests of an HTTP context.
package egr.eai.server;

public interface IHttpHandler
{
    void handle(IHttpExchange exchange);
}
