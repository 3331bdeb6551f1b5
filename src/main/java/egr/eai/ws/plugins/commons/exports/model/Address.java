/*
 * Flattens an IAddress into public fields for export: basic address data, tax codes, the first
 * contact's name data and one value per communication type. Country and region codes are turned
 * into display names using the helper's product data languages in list order. When no localized
 * name is found, the display name falls back to the raw country code or to the ISO 3166
 * subdivision's own names. The address-level communication and contact lists are kept as well, for
 * the getters.
 */
package egr.eai.ws.plugins.commons.exports.model;

import egr.eai.project.addr.AddressId;
import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.CommAddrType;
import egr.eai.project.addr.CommAddress;
import egr.eai.project.addr.IAddress;
import egr.eai.project.addr.IContact;
import egr.eai.ws.plugins.commons.exports.ExportHelper;
import egr.epr.LanguageTag;
import egr.epr.iso3166.ISO3166;
import egr.epr.iso3166.Subdivision;
import egr.generic.Immutable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("javadoc")
public class Address
{
	/**
	 * Only read by setCountryAndRegionNames during construction; it stays null when the address is
	 * null.
	 */
	private ExportHelper helper;

	public AddressType addressType;
	public String addressNumber;
	public String addressId;
	public String title;
	public String name1;
	public String name2;
	public String name3;
	public String name4;
	public String street;
	public String street2;
	public String countryCode;
	public String countryDisplayName;
	public String postalCode;
	public String location;
	public String district;
	public String regionCode;
	public String regionDisplayName;
	public String poBox;

	public String taxCode;
	public String taxCodeEU;
	public String taxCodeUSA;

	public String contactNumber;
	public String contactTitle;
	public String firstName;
	public String lastName;

	public String phone;
	public String fax;
	public String mobile;
	public String www;
	public String email;

	private List<CommAddress> commAddresses;
	private List<IContact> contacts;

	/**
	 * With a null address the constructor returns at once and every field stays null. Otherwise
	 * helper must be non-null whenever the country code is not blank, because the name lookup
	 * reads its language list.
	 */
	public Address(IAddress addr, ExportHelper helper)
	{
		if (addr == null)
		{
			return;
		}
		this.helper = helper;

		this.addressType = addr.getAddressType();
		this.addressNumber = addr.getAddressNumber();
		this.addressId = convertAddressId(addr.getAddressId());
		this.title = addr.getTitle();
		this.name1 = addr.getName1();
		this.name2 = addr.getName2();
		this.name3 = addr.getName3();
		this.name4 = addr.getName4();
		this.street = addr.getStreet();
		this.street2 = addr.getStreet2();
		this.countryCode = addr.getCountryCode();
		this.postalCode = addr.getPostalCode();
		this.location = addr.getLocation();
		this.district = addr.getDistrict();
		this.regionCode = addr.getRegionCode();
		this.poBox = addr.getPOBox();
		this.taxCode = addr.getTaxCode();
		this.taxCodeEU = addr.getTaxCodeEU();
		this.taxCodeUSA = addr.getTaxCodeUSA();

		// Runs after countryCode and regionCode are assigned, because it reads both.
		setCountryAndRegionNames();

		// Only the first contact, if there is one, fills the contact fields; with no contacts they
		// stay null.
		Optional<IContact> contact = addr.getContacts().stream().findFirst();
		contact.ifPresent(tContact -> {
			this.contactNumber = tContact.getContactNumber();
			this.contactTitle = tContact.getTitle();
			this.firstName = tContact.getFirstName();
			this.lastName = tContact.getLastName();

		});

		// Communication values come from that contact's own list. The address-level list is used
		// when there is no contact, or when the contact returns null for its list, since mapping
		// to null yields an empty Optional.
		List<CommAddress> commAddrs = contact.map(tContact -> tContact.getCommAddresses())
			.orElse(addr.getCommAddresses());

		this.phone = getCommAddressValue(commAddrs, CommAddrType.Phone);
		this.fax = getCommAddressValue(commAddrs, CommAddrType.Fax);
		this.mobile = getCommAddressValue(commAddrs, CommAddrType.Mobile);
		this.www = getCommAddressValue(commAddrs, CommAddrType.WWW);
		this.email = getCommAddressValue(commAddrs, CommAddrType.EMail);

		// These hold the address-level lists even when the values above came from a contact.
		this.commAddresses = addr.getCommAddresses();
		this.contacts = addr.getContacts();
	}

	/**
	 * A null id becomes an empty string rather than null.
	 */
	private static String convertAddressId(AddressId addrId)
	{
		if (addrId == null)
		{
			return "";
		}
		else
		{
			return addrId.toString();
		}
	}

	/**
	 * Returns the value of the first entry of the requested type, or null when none matches; for
	 * example, two Phone entries give the first one's value.
	 */
	private static String getCommAddressValue(List<CommAddress> commAddresses,
		CommAddrType type)
	{
		return commAddresses.stream().filter(commAddr -> type.equals(commAddr.getType())).findFirst()
			.map(commAddr -> commAddr.getValue()).orElse(null);
	}

	public String getAddressId()
	{
		return addressId;
	}

	public String getAddressNumber()
	{
		return addressNumber;
	}

	public AddressType getAddressType()
	{
		return addressType;
	}

	public List<CommAddress> getCommAddresses()
	{
		return commAddresses;
	}

	public String getContactNumber()
	{
		return contactNumber;
	}

	public String getContactTitle()
	{
		return contactTitle;
	}

	public List<IContact> getContacts()
	{
		return contacts;
	}

	public String getCountryCode()
	{
		return countryCode;
	}

	public String getCountryDisplayName()
	{
		return countryDisplayName;
	}

	public String getDistrict()
	{
		return district;
	}

	public String getEmail()
	{
		return email;
	}

	public String getFax()
	{
		return fax;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public String getLocation()
	{
		return location;
	}

	public String getMobile()
	{
		return mobile;
	}

	public String getName1()
	{
		return name1;
	}

	public String getName2()
	{
		return name2;
	}

	public String getName3()
	{
		return name3;
	}

	public String getName4()
	{
		return name4;
	}

	public String getPhone()
	{
		return phone;
	}

	public String getPoBox()
	{
		return poBox;
	}

	public String getPostalCode()
	{
		return postalCode;
	}

	public String getRegionCode()
	{
		return regionCode;
	}

	public String getRegionDisplayName()
	{
		return regionDisplayName;
	}

	public String getStreet()
	{
		return street;
	}

	public String getStreet2()
	{
		return street2;
	}

	public String getTaxCode()
	{
		return taxCode;
	}

	public String getTaxCodeEU()
	{
		return taxCodeEU;
	}

	public String getTaxCodeUSA()
	{
		return taxCodeUSA;
	}

	public String getTitle()
	{
		return title;
	}

	public String getWww()
	{
		return www;
	}

	/**
	 * The country name starts as the raw code and then takes the first non-blank name found across
	 * the languages in order. For example, with languages de, en and no German entry for the code,
	 * the English name is used; with neither, the code itself stays.
	 */
	private void setCountryAndRegionNames()
	{
		if (StringUtils.isBlank(countryCode))
		{
			return;
		}

		this.countryDisplayName = countryCode;
		List<LanguageTag> languages = Immutable.map(helper.productDataLanguages,
			langCode -> LanguageTag.getInstance(langCode));

		// Each language's name map is fetched only once per call, so a language listed twice is
		// not looked up again.
		HashMap<LanguageTag, Map<String, String>> countryNameMaps = new HashMap<>();
		for (LanguageTag lang : languages)
		{
			Map<String, String> names = countryNameMaps.computeIfAbsent(lang, language -> ISO3166.getCountryNames(language));
			String name = names.get(countryCode);
			if (StringUtils.isNotBlank(name))
			{
				countryDisplayName = name;
				break;
			}
		}

		// Without a region code, regionDisplayName stays null.
		if (StringUtils.isBlank(regionCode))
		{
			return;
		}

		Subdivision subdivision = ISO3166.getSubdivision(countryCode, regionCode);

		HashMap<LanguageTag, Map<String, String>> regionNameMaps = new HashMap<>();
		for (LanguageTag lang : languages)
		{
			Map<String, String> names = regionNameMaps.computeIfAbsent(lang,
				language -> ISO3166.getSubdivisionNames(countryCode, language));
			// Region maps are keyed by the subdivision's own code, not the raw regionCode.
			String name = names.get(subdivision.getCode());
			if (StringUtils.isNotBlank(name))
			{
				regionDisplayName = name;
				return;
			}
		}

		// Fallback
		List<String> iso3166names = subdivision.getNames();
		// No localized name was found, so the subdivision's own names are used; if it has none,
		// regionDisplayName stays null.
		if (iso3166names.isEmpty())
		{
			return;
		}
		// Defaults to the first name, then switches to the name at the same index as the first
		// preferred language the subdivision lists, so names and languages are treated as parallel
		// lists. For example, subdivision languages [fr, de] with de preferred pick names[1].
		regionDisplayName = iso3166names.get(0);

		List<String> languageCodes = Immutable.map(subdivision.getLanguages(), language -> language.toString());
		for (LanguageTag lang : languages)
		{
			// Languages are compared by their string form.
			int idx = languageCodes.indexOf(lang.toString());
			if (idx != -1)
			{
				regionDisplayName = iso3166names.get(idx);
				break;
			}
		}
	}
}
