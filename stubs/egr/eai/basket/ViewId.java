// Stand-in for the host server (not the real one): the id of a basket view.
package egr.eai.basket;

import java.util.UUID;

public final class ViewId
{
    private final UUID id;

    public ViewId(final UUID id)
    {
        this.id = id;
    }

    public boolean isNull() { return id == null || id.getMostSignificantBits() == 0 && id.getLeastSignificantBits() == 0; }

    @Override
    public boolean equals(final Object other) { return other instanceof ViewId viewId && java.util.Objects.equals(id, viewId.id); }

    @Override
    public int hashCode() { return java.util.Objects.hashCode(id); }

    @Override
    public String toString() { return String.valueOf(id); }
}
