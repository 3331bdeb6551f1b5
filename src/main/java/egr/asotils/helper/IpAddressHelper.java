package egr.asotils.helper;

import egr.asotils.http.exception.ForbiddenException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * A helper which decides whether an IP address is publicly routable ({@link #isPublic(InetAddress)}).
 * <p>
 * Addresses in the listed non-public IPv4 and IPv6 ranges are rejected and everything else is
 * permitted. IPv4 addresses embedded in mapped, translated and 6to4 IPv6 addresses are checked as
 * IPv4 addresses, so a non-public IPv4 address cannot pass under another representation.
 */
public abstract class IpAddressHelper {
	/**
	 * Any matching prefix rejects the address, so the order of entries does not matter.
	 */
	private static final List<Range> NON_PUBLIC_IPV4 = List.of(
		Range.of("0.0.0.0", 8), // This host on this network
		Range.of("10.0.0.0", 8), // Private-Use
		Range.of("100.64.0.0", 10), // Shared Address Space
		Range.of("127.0.0.0", 8), // Loopback
		Range.of("169.254.0.0", 16), // Link Local
		Range.of("172.16.0.0", 12), // Private-Use
		Range.of("192.0.0.0", 24), // IETF Protocol Assignments
		Range.of("192.0.2.0", 24), // Documentation (TEST-NET-1)
		Range.of("192.88.99.0", 24), // Reserved
		Range.of("192.168.0.0", 16), // Private-Use
		Range.of("198.18.0.0", 15), // Benchmarking
		Range.of("198.51.100.0", 24), // Documentation (TEST-NET-2)
		Range.of("203.0.113.0", 24), // Documentation (TEST-NET-3)
		Range.of("224.0.0.0", 4), // Multicast
		Range.of("240.0.0.0", 4)); // Reserved

	/**
	 * Consulted only after the embeddings, so mapped, translated and 6to4 addresses are judged by
	 * their IPv4 part instead.
	 */
	private static final List<Range> NON_PUBLIC_IPV6 = List.of(
		Range.of("::", 96), // IPV4-COMPATIBLE, ::, ::1
		Range.of("64:ff9b:1::", 48), // IPV4-IPV6
		Range.of("100::", 64), // Discard-Only
		Range.of("2001::", 23), // IETF Protocol Assignments
		Range.of("2001:db8::", 32), // Documentation
		Range.of("3fff::", 20), // Documentation
		Range.of("5f00::", 16), // Segment Routing (SRv6) SIDs
		Range.of("fc00::", 7), // Unique-Local
		Range.of("fe80::", 10), // Link-Local Unicast
		Range.of("fec0::", 10), // Site-Local, deprecated
		Range.of("ff00::", 8)); // Multicast

	/**
	 * IPv6 blocks into which an IPv4 address is embedded, with the offset of the IPv4 address.
	 */
	private static final List<Embedding> IPV4_EMBEDDINGS = List.of(
		new Embedding(new Range(mappedPrefix(), 96), 12), // IPV4-MAPPED
		new Embedding(Range.of("64:ff9b::", 96), 12), // IPV4-IPV6
		new Embedding(Range.of("2002::", 16), 2)); // 6TO4

	/**
	 * Resolves a host and requires every address to be publicly routable.
	 *
	 * @param host the host name to resolve
	 * @return the resolved addresses, never empty
	 * @throws ForbiddenException if the host is missing or resolves to any non-public address
	 * @throws UnknownHostException if the host cannot be resolved
	 */
	public static InetAddress[] requirePublicHost(String host) throws ForbiddenException, UnknownHostException {
		return requirePublicHost(host, IpAddressHelper::isPublic);
	}

	/**
	 * Resolves a host and requires every address to pass a filter.
	 *
	 * @param host the host name to resolve
	 * @param filter the test every resolved address must pass
	 * @return the resolved addresses, never empty
	 * @throws ForbiddenException if the host is missing or resolves to any address the filter rejects
	 * @throws UnknownHostException if the host cannot be resolved
	 */
	static InetAddress[] requirePublicHost(String host, Predicate<InetAddress> filter) throws ForbiddenException, UnknownHostException {
		if (host == null || host.isBlank()) {
			throw new ForbiddenException("The address names no host");
		}
		// Every resolved address must pass, not only the first, because a host can resolve to a
		// mix of public and non-public addresses.
		InetAddress[] addresses = InetAddress.getAllByName(host);
		for (InetAddress address : addresses) {
			if (!filter.test(address)) {
				throw new ForbiddenException(String.format("The host does not resolve to a public address: %s", host));
			}
		}
		return addresses;
	}

	/**
	 * Returns whether an address is publicly routable.
	 *
	 * @param address the IP address to test
	 * @return true if the address is publicly routable
	 */
	public static boolean isPublic(InetAddress address) {
		// getAddress yields 4 bytes for IPv4 and 16 for IPv6, which selects the table.
		byte[] bytes = address.getAddress();
		if (bytes.length == 4) {
			return isPublicIpv4(bytes);
		}
		// An embedded form is decided by the inner address alone. A mapped 10.x address lies in no
		// IPv6 range, so only this step rejects it.
		for (Embedding embedding : IPV4_EMBEDDINGS) {
			if (embedding.range.contains(bytes)) {
				return isPublicIpv4(Arrays.copyOfRange(bytes, embedding.offset, embedding.offset + 4));
			}
		}
		return NON_PUBLIC_IPV6.stream().noneMatch(range -> range.contains(bytes));
	}

	private static boolean isPublicIpv4(byte[] bytes) {
		return NON_PUBLIC_IPV4.stream().noneMatch(range -> range.contains(bytes));
	}

	/**
	 * InetAddress turns an IPv4-mapped literal into a 4-byte IPv4 address, so the 16-byte
	 * ::ffff:0:0 prefix is built by hand.
	 */
	private static byte[] mappedPrefix() {
		byte[] prefix = new byte[16];
		prefix[10] = (byte) 0xff;
		prefix[11] = (byte) 0xff;
		return prefix;
	}

	/**
	 * A network range on a raw address byte array.
	 */
	private static final class Range {
		private final byte[] prefix;
		private final int bits;

		Range(byte[] prefix, int bits) {
			this.prefix = prefix;
			this.bits = bits;
		}

		static Range of(String literal, int bits) {
			try {
				// Only IP literals are passed here, so no name lookup takes place. A failure means
				// a bad table entry and aborts class initialization.
				return new Range(InetAddress.getByName(literal).getAddress(), bits);
			} catch (UnknownHostException e) {
				throw new IllegalArgumentException(e);
			}
		}

		boolean contains(byte[] address) {
			// A 4-byte address never matches a 16-byte prefix, which keeps the IPv4 and IPv6
			// tables apart.
			if (address.length != this.prefix.length) {
				return false;
			}
			int fullBytes = this.bits / 8;
			for (int i = 0; i < fullBytes; i++) {
				if (address[i] != this.prefix[i]) {
					return false;
				}
			}
			int remainingBits = this.bits % 8;
			if (remainingBits == 0) {
				return true;
			}
			int mask = (0xFF << (8 - remainingBits)) & 0xFF;
			return (address[fullBytes] & mask) == (this.prefix[fullBytes] & mask);
		}
	}

	/**
	 * An IPv6 range holding an embedded IPv4 address at a byte offset.
	 */
	private static final class Embedding {
		private final Range range;
		private final int offset;

		Embedding(Range range, int offset) {
			this.range = range;
			this.offset = offset;
		}
	}
}
