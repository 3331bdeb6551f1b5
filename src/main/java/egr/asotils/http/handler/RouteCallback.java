package egr.asotils.http.handler;

import egr.asotils.http.exception.BaseException;
import egr.eai.server.IHttpExchange;

import java.util.List;

/**
 * Callback for a route defined in a {@link RouteHandler}.
 *
 */
@FunctionalInterface
public interface RouteCallback {
    /**
     * Applies the callback to exchange with arguments.
     *
     * @param exchange exchange to process
     * @param arguments arguments in URI
     * @return result to return to client
     * @throws BaseException an HttpError-Exception
     */
    byte[] apply(final IHttpExchange exchange, List<String> arguments) throws BaseException;
}
