// Stand-in for the host server (not the real one): the host's HTTP server, a JDK HttpServer on 127.0.0.1.
package egr.eai.host;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import egr.eai.server.IHttpContext;
import egr.eai.server.IHttpExchange;
import egr.eai.server.IHttpHandler;
import egr.eai.server.IHttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.ws.Endpoint;

public final class StandInHttpServer implements IHttpServer
{
    private final HttpServer server;
    private final ExecutorService executor;

    /** Listens on 127.0.0.1:port (0: any free port); each request runs on a thread of its own. */
    public StandInHttpServer(final int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(Thread.ofPlatform().daemon().name("http-", 0).factory());
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() { return server.getAddress().getPort(); }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    @Override
    public IHttpContext createContext(final String path, final IHttpHandler handler)
    {
        final Context context = new Context(server.createContext(path));
        context.jdkContext.setHandler(exchange -> handler.handle(new Exchange(exchange, context)));
        return context;
    }

    @Override
    public IHttpContext createContext(final String path)
    {
        return new Context(server.createContext(path));
    }

    @Override
    public void removeContext(final IHttpContext context)
    {
        server.removeContext(((Context) context).jdkContext);
    }

    private final class Context implements IHttpContext
    {
        private final HttpContext jdkContext;
        private volatile Endpoint endpoint;

        Context(final HttpContext jdkContext)
        {
            this.jdkContext = jdkContext;
        }

        @Override
        public String getPath() { return jdkContext.getPath(); }

        @Override
        public void publish(final Endpoint endpoint)
        {
            endpoint.publish(jdkContext);
            this.endpoint = endpoint;
        }

        @Override
        public Endpoint getEndpoint() { return endpoint; }

        @Override
        public IHttpServer getServer() { return StandInHttpServer.this; }
    }

    private static final class Exchange implements IHttpExchange
    {
        private final HttpExchange exchange;
        private final Context context;

        Exchange(final HttpExchange exchange, final Context context)
        {
            this.exchange = exchange;
            this.context = context;
        }

        @Override
        public IHttpContext getHttpContext() { return context; }

        @Override
        public URI getRequestURI() { return exchange.getRequestURI(); }

        @Override
        public String getRequestMethod() { return exchange.getRequestMethod(); }

        @Override
        public Map<String, List<String>> getRequestHeaders() { return exchange.getRequestHeaders(); }

        @Override
        public Map<String, List<String>> getResponseHeaders() { return exchange.getResponseHeaders(); }

        @Override
        public InputStream getRequestBody() { return exchange.getRequestBody(); }

        @Override
        public OutputStream getResponseBody() { return exchange.getResponseBody(); }

        @Override
        public void sendResponseHeaders(final int code, final long length) throws IOException
        {
            exchange.sendResponseHeaders(code, length);
        }

        @Override
        public int getResponseCode() { return exchange.getResponseCode(); }

        @Override
        public void close() { exchange.close(); }
    }
}
