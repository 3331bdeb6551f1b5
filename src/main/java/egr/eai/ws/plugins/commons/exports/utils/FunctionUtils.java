/*
 * Static helpers that pass a value to a setter-style consumer only when it is present, and keep
 * failures from spreading. The setNonNull forms skip null values, and also empty ones for
 * collections, optionally after a transformer whose null or empty result also skips the call. Any
 * Exception from the transformer or consumer is logged through ExportPlugin.LOG, not rethrown.
 * catchException gives the supplier's result, or null on any Exception.
 */
package egr.eai.ws.plugins.commons.exports.utils;

import egr.eai.ws.plugins.commons.exports.ExportPlugin;

import java.util.Collection;
import java.util.function.Function;

public class FunctionUtils {

    public static <T, E extends Exception> void setNonNull(T value, CheckedConsumer<T, E> consumer) {
        if (value == null) {
            return;
        }
        try {
            consumer.accept(value);
        } catch (Exception ex) {
            ExportPlugin.LOG.err(ex, "Failed to set value");
        }
    }

    /**
     * A value whose static type is a Collection resolves to this more specific overload, so empty
     * collections are skipped as well as null.
     */
    public static <T extends Collection, E extends Exception> void setNonNull(T value, CheckedConsumer<T, E> consumer) {
        if (value == null || value.isEmpty()) {
            return;
        }
        try {
            consumer.accept(value);
        } catch (Exception ex) {
            ExportPlugin.LOG.err(ex, "Failed to set value");
        }
    }

    public static <T, V, E extends Exception> void setNonNull(V value, Function<V, T> transformer,
            CheckedConsumer<T, E> consumer) {
        if (value == null) {
            return;
        }
        try {
            T result = transformer.apply(value);
            if (result == null) {
                return;
            }
            consumer.accept(result);
        } catch (Exception ex) {
            ExportPlugin.LOG.err(ex, "Failed to set value");
        }
    }

    /**
     * Both the input and the transformed collection must be non-empty for the consumer to run.
     */
    public static <T extends Collection, V extends Collection, E extends Exception> void setNonNull(V value,
            Function<V, T> transformer, CheckedConsumer<T, E> consumer) {
        if (value == null || value.isEmpty()) {
            return;
        }
        try {
            T result = transformer.apply(value);
            if (result == null || result.isEmpty()) {
                return;
            }
            consumer.accept(result);
        } catch (Exception ex) {
            ExportPlugin.LOG.err(ex, "Failed to set value");
        }
    }

    /**
     * Exceptions are dropped without logging, so a null result may mean a failure or a genuine
     * null value; Errors still propagate.
     */
    public static <T, E extends Exception> T catchException(CheckedSupplier<T, E> supplier) {
        try {
            return supplier.get();
        } catch (Exception ex) {
            return null;
        }
    }
}
