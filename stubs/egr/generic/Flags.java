// Stand-in for the host server (not the real one): a set of enum flags; set(...) changes this set and returns it.
package egr.generic;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Flags<E extends Enum<E>>
{
    private final Set<E> flags;

    @SafeVarargs
    public Flags(final E... flags)
    {
        this.flags = new LinkedHashSet<>(Arrays.asList(flags));
    }

    public static <E extends Enum<E>> Flags<E> empty()
    {
        return new Flags<>();
    }

    public Flags<E> set(final E flag)
    {
        return set(flag, true);
    }

    public Flags<E> set(final E flag, final boolean value)
    {
        if (value)
            flags.add(flag);
        else
            flags.remove(flag);
        return this;
    }

    public boolean isSet(final E flag) { return flags.contains(flag); }

    public boolean test(final E flag) { return isSet(flag); }

    @Override
    public String toString() { return flags.toString(); }
}
