// Stand-in for the host server (not the real one): a contact person of an address.
package egr.eai.project.addr;

import java.util.List;

public interface IContact
{
    String getContactNumber();

    String getTitle();

    String getFirstName();

    String getLastName();

    List<CommAddress> getCommAddresses();
}
