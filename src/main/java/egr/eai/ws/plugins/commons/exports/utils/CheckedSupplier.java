/*
 * Supplier whose get may throw a checked exception; FunctionUtils.catchException uses it.
 */
package egr.eai.ws.plugins.commons.exports.utils;

@FunctionalInterface
public interface CheckedSupplier<T, E extends Exception> {

    T get() throws E;
}
