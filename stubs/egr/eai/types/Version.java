// Stand-in for the host server (not the real one): a dotted version number such as 2.4.1.
package egr.eai.types;

import java.text.ParseException;
import java.util.Arrays;

public final class Version implements Comparable<Version>
{
    private final int[] parts;

    private Version(final int[] parts)
    {
        this.parts = parts;
    }

    public static Version parse(final String text) throws ParseException
    {
        final String[] fields = text.trim().split("\\.");
        final int[] parts = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            if (!fields[i].matches("\\d{1,9}"))
                throw new ParseException("not a version number: " + text, 0);
            parts[i] = Integer.parseInt(fields[i]);
        }
        return new Version(parts);
    }

    /** Missing trailing parts count as 0, so 2.1 equals 2.1.0. */
    @Override
    public int compareTo(final Version other)
    {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            final int part = i < parts.length ? parts[i] : 0;
            final int otherPart = i < other.parts.length ? other.parts[i] : 0;
            if (part != otherPart)
                return Integer.compare(part, otherPart);
        }
        return 0;
    }

    @Override
    public boolean equals(final Object other) { return other instanceof Version version && compareTo(version) == 0; }

    @Override
    public int hashCode()
    {
        int end = parts.length;
        while (end > 0 && parts[end - 1] == 0)
            end--;
        return Arrays.hashCode(Arrays.copyOf(parts, end));
    }

    @Override
    public String toString()
    {
        return String.join(".", Arrays.stream(parts).mapToObj(Integer::toString).toList());
    }
}
