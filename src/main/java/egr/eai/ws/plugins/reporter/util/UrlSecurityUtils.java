/*
 * Helpers for fetching remote content: a URL passes only if it parses as an HTTP URL and its host
 * is accepted by the public-host check. Download options get one timeout for connecting and
 * reading plus an HTTP-allowing policy, and content types are matched against an allow-list.
 */
package egr.eai.ws.plugins.reporter.util;

import egr.asotils.helper.DownloadOptions;
import egr.asotils.helper.IpAddressHelper;
import egr.asotils.helper.UrlHelper;
import egr.asotils.helper.UrlPolicy;
import egr.asotils.http.exception.ForbiddenException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public final class UrlSecurityUtils {

    private UrlSecurityUtils() {

    }

    /**
     * Null or blank input gives false, and the input is trimmed before parsing; parse errors,
     * forbidden hosts and unresolvable hosts all give false rather than throwing.
     */
    public static boolean isSafeRemoteUrl(String urlString) {
        if (StringUtils.isBlank(urlString)) {
            return false;
        }

        final URL url;
        try {
            url = UrlHelper.parseHttpUrl(urlString.trim());
        } catch (MalformedURLException ex) {
            return false;
        }

        try {
            IpAddressHelper.requirePublicHost(url.getHost());
            return true;
        } catch (ForbiddenException | UnknownHostException ex) {
            return false;
        }
    }

    /**
     * Null gives false; otherwise the URI's string form goes through the same check.
     */
    public static boolean isSafeRemoteUrl(URI uri) {
        return uri != null
                && UrlSecurityUtils.isSafeRemoteUrl(uri.toString());
    }

    public static DownloadOptions newDownloadOptions(int timeoutMillis) {
        DownloadOptions options = new DownloadOptions();
        options.connectionTimeout = timeoutMillis;
        options.readTimeout = timeoutMillis;
        options.policy = UrlPolicy.builder()
                .http(UrlPolicy.HttpRule.ALLOWED)
                .build();

        return options;
    }

    public static boolean matchesMimeType(String contentTypeHeader, Collection<String> allowedMimeTypes) {
        if (StringUtils.isBlank(contentTypeHeader)
                || allowedMimeTypes == null
                || allowedMimeTypes.isEmpty()) {
            return false;
        }

        // Each ;-separated part is trimmed and looked up; for "text/html; charset=UTF-8" a list
        // holding "text/html" matches.
        return Arrays.stream(contentTypeHeader.split(";"))
                .map(String::trim)
                .anyMatch(allowedMimeTypes::contains);
    }

}
