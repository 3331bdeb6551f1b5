/*
 * Enumerates the two sort modes, NONE and MANUFACTURER_SERIES, with no behaviour attached.
 */
package egr.eai.ws.plugins.reporter.fop;

public enum SortMode {
    NONE,
    MANUFACTURER_SERIES
}
