// Stand-in for the host server (not the real one): an opaque key naming an object such as a project.
package egr.generic;

import java.util.UUID;

public final class ObjectKey
{
    private final UUID id = UUID.randomUUID();

    @Override
    public boolean equals(final Object other)
    {
        return other instanceof ObjectKey key && id.equals(key.id);
    }

    @Override
    public int hashCode() { return id.hashCode(); }

    @Override
    public String toString() { return id.toString(); }
}
