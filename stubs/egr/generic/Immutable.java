// Stand-in for the host server (not the real one): helpers building unmodifiable lists.
package egr.generic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public final class Immutable
{
    private Immutable() {}

    public static <T, R> List<R> map(final Collection<? extends T> source, final Function<? super T, ? extends R> mapper)
    {
        final List<R> result = new ArrayList<>(source.size());
        for (final T element : source)
            result.add(mapper.apply(element));
        return Collections.unmodifiableList(result);
    }

    public static <T> List<T> emptyList()
    {
        return Collections.emptyList();
    }

    /** The first length elements of array, without copying. */
    public static <T> List<T> wrap(final T[] array, final int length)
    {
        return Collections.unmodifiableList(Arrays.asList(array).subList(0, length));
    }
}
