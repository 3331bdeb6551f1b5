// Stand-in for the host server (not the real one): the id of an item of a basket view; its text form is the UUID's.
package egr.eai.basket;

import java.util.UUID;

public final class VItemId implements Comparable<VItemId>
{
    public static final VItemId NULL = new VItemId(new UUID(0, 0));

    private final UUID id;

    private VItemId(final UUID id)
    {
        this.id = id;
    }

    /** Parses the UUID text that toString() gives; throws IllegalArgumentException for other text. */
    public static VItemId fromString(final String text)
    {
        return new VItemId(UUID.fromString(text.trim()));
    }

    public UUID getId() { return id; }

    public boolean isNull() { return NULL.id.equals(id); }

    @Override
    public int compareTo(final VItemId other) { return id.compareTo(other.id); }

    @Override
    public boolean equals(final Object other) { return other instanceof VItemId itemId && id.equals(itemId.id); }

    @Override
    public int hashCode() { return id.hashCode(); }

    @Override
    public String toString() { return id.toString(); }
}
