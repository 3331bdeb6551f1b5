// Stand-in for the host server (not the real one): general helpers.
package egr.generic;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public final class Util
{
    private Util() {}

    /** Iterates over list from its last element to its first. */
    public static <T> Iterable<T> gNewReverseIterable(final List<T> list)
    {
        return () -> new Iterator<T>() {
            private final ListIterator<T> it = list.listIterator(list.size());

            @Override
            public boolean hasNext() { return it.hasPrevious(); }

            @Override
            public T next() { return it.previous(); }
        };
    }
}
