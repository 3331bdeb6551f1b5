/*
 * Prepares outside text and throwables for log and error messages, replacing control characters
 * and bounding length.
 */
package egr.asotils.helper;

/**
 * A helper for strings put into log and error messages.
 */
public abstract class StringHelper {
	/**
	 * Makes a string from outside safe to put into a message: control characters become `?` and a
	 * string longer than `maxLength` is cut and ends in "...".
	 *
	 * @param value     the string, may be null
	 * @param maxLength the longest length kept
	 * @return the safe string, "null" for null
	 */
	public static String forLog(String value, int maxLength) {
		if (value == null) {
			return "null";
		}
		// Cutting comes before the replacement and the suffix after it, so a cut result is
		// maxLength plus three chars; "ab\ncd" with maxLength 3 becomes "ab?...". A negative
		// maxLength makes substring throw.
		final boolean cut = value.length() > maxLength;
		final StringBuilder result = new StringBuilder(cut ? value.substring(0, maxLength) : value);
		for (int i = 0; i < result.length(); i++) {
			if (Character.isISOControl(result.charAt(i))) {
				result.setCharAt(i, '?');
			}
		}
		return cut ? result.append("...").toString() : result.toString();
	}

	/**
	 * Describes a throwable by its class and message, e.g. "java.net.UnknownHostException: host".
	 *
	 * @param throwable the throwable, may be null
	 * @return the description, null for null
	 */
	public static String describeThrowable(Throwable throwable) {
		// Throwable.toString gives the class name, plus ": " and the localized message when there
		// is one, unless a subclass overrides it.
		return throwable == null ? null : throwable.toString();
	}
}
