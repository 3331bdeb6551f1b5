/*
 * Checks that IpAddressHelper.isPublic accepts public IPv4 and IPv6 addresses and refuses
 * loopback, private, link-local and unique-local ones, including IPv6 forms that embed such an
 * IPv4 address. It also checks that requirePublicHost throws ForbiddenException for a loopback
 * host and for a blank one.
 */
package egr.asotils.helper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

import egr.asotils.http.exception.ForbiddenException;

class IpAddressHelperTest {

	@Test
	void onlyPublicAddressesPass() throws Exception {
		assertTrue(IpAddressHelper.isPublic(InetAddress.getByName("8.8.8.8")));
		assertTrue(IpAddressHelper.isPublic(InetAddress.getByName("2001:4860:4860::8888")));
		// The last three entries are IPv4-mapped, NAT64 and 6to4 forms, each wrapping an IPv4
		// address that is itself not public, so they must be refused like that address.
		for (String address : new String[] { "127.0.0.1", "10.1.2.3", "172.16.0.1", "192.168.1.1", "169.254.1.1",
				"::1", "fc00::1", "fe80::1", "::ffff:10.0.0.1", "64:ff9b::7f00:1", "2002:c0a8:0101::" }) {
			// The address is passed as the failure message, so a failing case names itself.
			assertFalse(IpAddressHelper.isPublic(InetAddress.getByName(address)), address);
		}
	}

	@Test
	void requirePublicHostRefusesLoopbackAndBlank() {
		assertThrows(ForbiddenException.class, () -> IpAddressHelper.requirePublicHost("127.0.0.1"));
		assertThrows(ForbiddenException.class, () -> IpAddressHelper.requirePublicHost(" "));
	}
}
