package egr.asotils.helper;

/**
 * The outcome of a download.
 *
 * @param method the method of the final request
 * @param status the HTTP status code of the final response, or null when no response could be
 *               received (DNS resolution failed, ...)
 * @param url the URL that was requested last
 * @param redirects the number of followed redirects
 * @param contentType the content type of the response if there was one
 * @param durationMillis the duration of the download, in milliseconds
 * @param error a description of the transport-level error by which the download aborted,
 *              null if the download terminated normally
 */
public record DownloadStatus(String method, Integer status, String url, int redirects, String contentType, long durationMillis, String error) {
	/**
	 * Returns whether the download received any answer.
	 *
	 * @return true if a {@link #status()} answer is available
	 */
	public boolean hasAnswer() {
		// A null status marks a download that received no HTTP response at all, so every status
		// check below tests this first.
		return status != null;
	}

	/**
	 * Returns whether the download succeeded.
	 *
	 * @return true if the download was successful
	 */
	public boolean isSuccessful() {
		// Testing hasAnswer first keeps the null status from being unboxed.
		return hasAnswer() && DownloadHelper.isSuccessful(status);
	}

	/**
	 * Returns whether the final answer was a redirect.
	 *
	 * @return whether the last answer was a redirect
	 */
	public boolean isRedirect() {
		return hasAnswer() && DownloadHelper.isRedirect(status);
	}
}
