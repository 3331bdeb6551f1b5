// Stand-in for the host server (not the real one): an immutable pair of two values.
package egr.generic;

import java.util.Objects;

public final class Pair<A, B>
{
    private final A first;
    private final B second;

    public Pair(final A first, final B second)
    {
        this.first = first;
        this.second = second;
    }

    public A getFirst() { return first; }

    public B getSecond() { return second; }

    @Override
    public boolean equals(final Object other)
    {
        return other instanceof Pair<?, ?> pair
            && Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
    }

    @Override
    public int hashCode() { return Objects.hash(first, second); }

    @Override
    public String toString() { return "(" + first + ", " + second + ")"; }
}
