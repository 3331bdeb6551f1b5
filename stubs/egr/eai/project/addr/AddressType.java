// Stand-in for the host server (not the real one): the roles of a project address.
package egr.eai.project.addr;

import java.util.List;

public enum AddressType
{
    SoldTo, ShipTo, BillTo;

    public static List<AddressType> getValues() { return List.of(values()); }
}
