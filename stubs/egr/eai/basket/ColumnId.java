// Stand-in for the host server (not the real one): the id of a basket column.
package egr.eai.basket;

import java.util.UUID;

public final class ColumnId
{
    private final UUID id;

    public ColumnId(final UUID id)
    {
        if (id == null)
            throw new IllegalArgumentException("no column id");
        this.id = id;
    }

    public static ColumnId fromString(final String text)
    {
        return new ColumnId(UUID.fromString(text.trim()));
    }

    @Override
    public boolean equals(final Object other) { return other instanceof ColumnId columnId && id.equals(columnId.id); }

    @Override
    public int hashCode() { return id.hashCode(); }

    @Override
    public String toString() { return id.toString(); }
}
