package egr.asotils.helper;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A pacer for {@code beforeRequest}: keeps a minimum delay between request starts per
 * host, so several jobs fetching different URLs from the same site do not interleave into a flood.
 * <p>
 * Timing is reserved immediately under a lock and awaited outside of it, so slots are handed out
 * in call order. Only the next start time per host is remembered, against a {@code maxHosts}
 * bound that drops the hosts idle for longest. A host evicted under pressure starts its next
 * request without waiting.
 */
public class HostPacer implements DownloadOptions.Gate {
	/**
	 * The default for {@code maxHosts}.
	 */
	public static final int DEFAULT_MAX_HOSTS = 1024;

	private final long delayMillis;
	private final Map<String, Long> nextSlot;

	/**
	 * Constructs a pacer with a {@link #DEFAULT_MAX_HOSTS} bound.
	 *
	 * @param delayMillis the minimum distance between two request starts to the same host
	 */
	public HostPacer(long delayMillis) {
		this(delayMillis, DEFAULT_MAX_HOSTS);
	}

	/**
	 * Constructs a pacer and a bound of the number of hosts to remember.
	 *
	 * @param delayMillis the minimum distance between two request starts to the same host
	 * @param maxHosts the maximum number of host entries to keep
	 */
	public HostPacer(long delayMillis, int maxHosts) {
		// A bound of zero would evict each entry right after it is put, so at least one host is
		// always kept.
		int hostLimit = Math.max(1, maxHosts);
		this.delayMillis = delayMillis;
		// Access order plus removeEldestEntry makes a bounded map that drops the least recently
		// touched host once more than hostLimit hosts are stored.
		this.nextSlot = new LinkedHashMap<>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
				return size() > hostLimit;
			}
		};
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Waits until the next request for the host may be sent. A URL without a host is not paced.
	 */
	@Override
	public void await(URL url) throws InterruptedException {
		await(url == null ? null : url.getHost());
	}

	/**
	 * Waits until the next request for the host may be sent.
	 *
	 * @param host the host name
	 * @throws InterruptedException if the thread is interrupted while waiting
	 */
	public void await(String host) throws InterruptedException {
		// A non-positive delay or a missing host disables pacing.
		if (delayMillis <= 0 || host == null || host.isEmpty()) {
			return;
		}
		// Host names are case-insensitive, so Example.org and example.org share one slot.
		String key = host.toLowerCase(Locale.ROOT);
		long waitNanos;
		synchronized (nextSlot) {
			long now = System.nanoTime();
			Long reserved = nextSlot.get(key);
			// A slot in the past is moved to now. Otherwise the caller takes the reserved slot and
			// the next one is pushed delayMillis later. Example: with a delay of 100 ms, three
			// simultaneous calls wait 0, 100 and 200 ms.
			long slot = reserved == null || reserved < now ? now : reserved;
			waitNanos = slot - now;
			nextSlot.put(key, slot + TimeUnit.MILLISECONDS.toNanos(delayMillis));
		}
		if (waitNanos > 0) {
			TimeUnit.NANOSECONDS.sleep(waitNanos);
		}
	}
}
