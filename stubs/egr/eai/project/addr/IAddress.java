// Stand-in for the host server (not the real one): an address of a project.
package egr.eai.project.addr;

import java.util.List;

public interface IAddress
{
    AddressType getAddressType();

    String getAddressNumber();

    AddressId getAddressId();

    String getTitle();

    String getName1();

    String getName2();

    String getName3();

    String getName4();

    String getStreet();

    String getStreet2();

    String getCountryCode();

    String getPostalCode();

    String getLocation();

    String getDistrict();

    String getRegionCode();

    String getPOBox();

    String getTaxCode();

    String getTaxCodeEU();

    String getTaxCodeUSA();

    List<IContact> getContacts();

    List<CommAddress> getCommAddresses();
}
