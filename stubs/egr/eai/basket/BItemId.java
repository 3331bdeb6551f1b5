// Stand-in for the host server (not the real one): the id of a basket item; its text form is the UUID's.
package egr.eai.basket;

import java.util.UUID;

public final class BItemId
{
    public static final BItemId NULL = new BItemId(new UUID(0, 0));

    private final UUID id;

    private BItemId(final UUID id)
    {
        this.id = id;
    }

    /** Parses the UUID text that toString() gives; throws IllegalArgumentException for other text. */
    public static BItemId fromString(final String text)
    {
        return new BItemId(UUID.fromString(text.trim()));
    }

    public UUID getId() { return id; }

    public boolean isNull() { return NULL.id.equals(id); }

    @Override
    public boolean equals(final Object other) { return other instanceof BItemId itemId && id.equals(itemId.id); }

    @Override
    public int hashCode() { return id.hashCode(); }

    @Override
    public String toString() { return id.toString(); }
}
