package egr.asotils.helper;

import java.net.InetAddress;
import java.net.URL;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Configurable limits and knobs for {@link DownloadHelper}.
 * <p>
 * The defaults are conservative: HTTPS only, a 5 s connect timeout and 30 s read timeout,
 * up to five redirects, public addresses only and no retries. Settings are mutable public fields.
 */
public class DownloadOptions {
	/**
	 * Status codes indicating that the target does not understand a HEAD request but might handle GET.
	 */
	public static final Set<Integer> HEAD_NOT_SUPPORTED = Set.of(400, 403, 405, 406, 501);

	/**
	 * Status codes which indicate a transient condition worth retrying.
	 */
	public static final Set<Integer> DEFAULT_RETRY_STATUS = Set.of(408, 429, 503);

	/** The timeout, in milliseconds, used while establishing the socket connection. */
	public int connectionTimeout = 5000;
	/** The timeout, in milliseconds, used while waiting for data after the connection was established. */
	public int readTimeout = 30000;
	/**
	 * The maximum number of consecutive HTTP redirects.
	 */
	public int maxRedirects = 5;
	/**
	 * The maximum number of downloaded body bytes to keep.
	 */
	public long maxSize = 0;
	/** Controls which URLs the helper is willing to fetch. */
	public UrlPolicy policy = UrlPolicy.DEFAULT;
	/**
	 * Decides which addresses may be fetched. The default allows only publicly routable addresses.
	 */
	Predicate<InetAddress> addressFilter = IpAddressHelper::isPublic;
	/** Optional additional request headers in {@code name:value} form. */
	public String[] headers = null;
	/**
	 * The request method. Leave it to {@code null} to let the helper choose it from
	 * {@link #body} and {@link #contentType}. A given value overrides this choice.
	 */
	public String method = null;
	/** Optional {@code User-Agent} header value. */
	public String userAgent = null;
	/**
	 * The statuses after which a HEAD request is considered unsupported. Leave it to {@code null}
	 * to use {@link DownloadOptions#HEAD_NOT_SUPPORTED}.
	 */
	public Set<Integer> headFallbackStatus = null;
	/**
	 * Optional request body bytes. See {@link #method} for the request method used with a body.
	 */
	public byte[] body = null;
	/**
	 * Optional {@code Content-Type} header value for the {@link #body}. It might also
	 * influence the derived {@code method}, see {@link #method}.
	 */
	public String contentType = null;
	/** The number of retries for a failed or transient request. */
	public int retries = 0;
	/**
	 * The delay before the first retry, in milliseconds.
	 */
	public long retryDelay = 500;
	/**
	 * Multiplier to compute the delay between two retries. A value of 1 results in a constant delay
	 * of {@code retryDelay} milliseconds between requests.
	 */
	public double retryBackoff = 2;
	/** The maximum delay between retries, in milliseconds. */
	public long maxRetryDelay = 30000;
	/**
	 * The status codes for which a request is retried, see {@link #DEFAULT_RETRY_STATUS}.
	 */
	public Set<Integer> retryStatus = DEFAULT_RETRY_STATUS;
	/**
	 * Optional hook called before every request, for example a {@link HostPacer}.
	 */
	public Gate beforeRequest = null;

	/**
	 * A hook called before each request, for example to keep the request rate under control.
	 */
	public interface Gate {
		/**
		 * Waits until the request for the given URL may be sent.
		 *
		 * @param url the URL about to be requested
		 * @throws InterruptedException if the thread is interrupted while waiting
		 */
		void await(URL url) throws InterruptedException;
	}
}
