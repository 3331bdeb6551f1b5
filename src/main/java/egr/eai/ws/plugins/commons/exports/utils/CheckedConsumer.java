/*
 * Consumer whose accept may throw the checked exception type E.
 */
package egr.eai.ws.plugins.commons.exports.utils;

@FunctionalInterface
public interface CheckedConsumer<T, E extends Exception> {

    void accept(T t) throws E;
}
