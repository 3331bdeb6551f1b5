/*
 * Holds three URI lists named both, prepend and append, and offers a check that turns a relative
 * attachment path into a normalized URI or null.
 */
package egr.eai.ws.plugins.reporter.fop;

import egr.eai.ws.plugins.commons.exports.ExportPlugin;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TemplateAttachments {
    private List<URI> both;
    private List<URI> prepend;
    private List<URI> append;

        public TemplateAttachments(List<URI> both, List<URI> prepend, List<URI> append) {
            this.both = both;
            this.prepend = prepend;
            this.append = append;
        }

        public List<URI> getBoth() {
            return both;
        }

        public void setBoth(List<URI> both) {
            this.both = both;
        }

        public List<URI> getPrepend() {
            return prepend;
        }

        public void setPrepend(List<URI> prepend) {
            this.prepend = prepend;
        }

        public List<URI> getAppend() {
            return append;
        }

        public void setAppend(List<URI> append) {
            this.append = append;
        }

        public static URI validateRelativePath(final String filePath) {
            try {
                // Rejects blank paths, paths not ending in the lowercase .pdf suffix, and any dot
                // before that suffix. So a.pdf passes, while ../a.pdf, v1.2.pdf and A.PDF return
                // null.
                if (StringUtils.isBlank(filePath) || !filePath.endsWith(".pdf") || filePath.substring(0, filePath.lastIndexOf(".pdf")).contains(".")) {
                    return null;
                }
                URI relativeFileUri = new URI(filePath);
                final URI normalizedUri = relativeFileUri.normalize();
                // Repeats the dot check on the normalized form, cutting at the index found in the
                // original string.
                if (normalizedUri.toString().substring(0, filePath.lastIndexOf(".pdf")).contains(".")) {
                    return null;
                }
                return normalizedUri;
            } catch (RuntimeException | URISyntaxException ex) {
                ExportPlugin.LOG.err(ex, "Not a valid template attachment path: %s", filePath);
                return null;
            }
        }
    }
