/*
 * Resolves the resources FOP asks for while rendering. Temporary URIs go to FOP's default
 * resolver, http and https URLs are fetched through the download helper with download options and
 * a timeout, and any other scheme is opened through PathManager. Output streams are always
 * delegated to the default resolver.
 */
package egr.eai.ws.plugins.reporter.fop;

import egr.asotils.helper.DownloadHelper;
import egr.asotils.helper.UrlHelper;
import egr.asotils.http.exception.BaseException;
import egr.eai.ws.plugins.ReporterPlugin;
import egr.eai.ws.plugins.commons.exports.utils.PathManager;
import egr.eai.ws.plugins.reporter.util.UrlSecurityUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;

import org.apache.fop.apps.io.ResourceResolverFactory;
import org.apache.xmlgraphics.io.Resource;
import org.apache.xmlgraphics.io.ResourceResolver;
import org.apache.xmlgraphics.io.TempResourceURIGenerator;

public class ReporterResourceResolver implements ResourceResolver {

    private final ResourceResolver delegate = ResourceResolverFactory.createDefaultResourceResolver();

    private static boolean isTempURI(URI uri) {
        return TempResourceURIGenerator.isTempURI(uri);
    }

    @Override
    public Resource getResource(URI uri) throws IOException {
        // Temporary resources are written by the default resolver through getOutputStream, so they
        // are read back through it too.
        if (isTempURI(uri)) {
            return delegate.getResource(uri);
        }
        final String scheme = uri.getScheme();
        // The cast binds before the multiplication, so the setting is truncated to int and then
        // scaled by 1000; a setting of 30 gives 30000.
        final int connectionTimeout = (int) ReporterPlugin.PLUGIN_SETTINGS.reportTaskTimeout() * 1000;
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            try {
                final URL url = UrlHelper.parseHttpUrl(uri.toString());
                return new Resource(DownloadHelper.getInputStream(url, UrlSecurityUtils.newDownloadOptions(connectionTimeout)));
            } catch (BaseException baseException) {
                throw new IOException("Resolution of external resource is not allowed: " + uri, baseException);
            }
        }
        return new Resource(PathManager.openStream(uri.toURL(), connectionTimeout));
    }

    @Override
    public OutputStream getOutputStream(URI uri) throws IOException {
        return delegate.getOutputStream(uri);
    }
}
