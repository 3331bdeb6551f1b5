// Stand-in for the host server (not the real one): the id of an address.
package egr.eai.project.addr;

public final class AddressId
{
    private final String id;

    public AddressId(final String id)
    {
        this.id = id;
    }

    @Override
    public boolean equals(final Object other) { return other instanceof AddressId addressId && id.equals(addressId.id); }

    @Override
    public int hashCode() { return id.hashCode(); }

    @Override
    public String toString() { return id; }
}
