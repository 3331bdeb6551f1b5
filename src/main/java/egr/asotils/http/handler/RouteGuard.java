package egr.asotils.http.handler;

import egr.asotils.http.exception.BaseException;
import egr.eai.server.IHttpExchange;

/**
 * A guard protecting the routes under a base path of a {@link RouteHandler}.
 *
 */
@FunctionalInterface
public interface RouteGuard {

    /**
     * Checks `exchange` before it is dispatched to the routes.
     *
     * @param exchange exchange to check
     * @throws BaseException the request must not be served
     */
    void check(IHttpExchange exchange) throws BaseException;

}
