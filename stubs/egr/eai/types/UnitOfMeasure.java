// Stand-in for the host server (not the real one): units of measure for lengths, weights and volumes.
package egr.eai.types;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UnitOfMeasure
{
    private static final Map<String, UnitOfMeasure> UNITS = new ConcurrentHashMap<>();

    public static final UnitOfMeasure MTR = register("m", "length", "1");
    public static final UnitOfMeasure KGM = register("kg", "weight", "1");
    public static final UnitOfMeasure MTQ = register("m3", "volume", "1");

    static {
        register("mm", "length", "0.001");
        register("cm", "length", "0.01");
        register("g", "weight", "0.001");
        register("t", "weight", "1000");
        register("l", "volume", "0.001");
        register("pc", "count", "1");
    }

    private final String symbol;
    private final String dimension;
    private final BigDecimal factor;

    private UnitOfMeasure(final String symbol, final String dimension, final BigDecimal factor)
    {
        this.symbol = symbol;
        this.dimension = dimension;
        this.factor = factor;
    }

    private static UnitOfMeasure register(final String symbol, final String dimension, final String factor)
    {
        final UnitOfMeasure unit = new UnitOfMeasure(symbol, dimension, new BigDecimal(factor));
        UNITS.put(symbol, unit);
        return unit;
    }

    /** The unit with the symbol text (e.g. "kg"); an unknown symbol gives a unit convertible only to itself. */
    public static UnitOfMeasure getInstance(final String text)
    {
        final String symbol = text.trim().toLowerCase(Locale.ROOT);
        return UNITS.computeIfAbsent(symbol, s -> new UnitOfMeasure(s, s, BigDecimal.ONE));
    }

    boolean isConvertibleTo(final UnitOfMeasure other) { return dimension.equals(other.dimension); }

    BigDecimal factor() { return factor; }

    @Override
    public String toString() { return symbol; }
}
