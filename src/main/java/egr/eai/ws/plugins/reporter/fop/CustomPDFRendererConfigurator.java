/*
 * PDF renderer configurator whose custom font collection comes from a list passed in by the
 * document handler rather than from renderer configuration.
 */
package egr.eai.ws.plugins.reporter.fop;

import java.util.List;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.io.InternalResourceResolver;
import org.apache.fop.fonts.EmbedFontInfo;
import org.apache.fop.fonts.FontCollection;
import org.apache.fop.render.RendererConfig;
import org.apache.fop.render.pdf.PDFRendererConfigurator;

public class CustomPDFRendererConfigurator extends PDFRendererConfigurator {

    private final List<EmbedFontInfo> customFonts;

    public CustomPDFRendererConfigurator(FOUserAgent userAgent, RendererConfig.RendererConfigParser rendererConfigParser, List<EmbedFontInfo> customFonts) {
        super(userAgent, rendererConfigParser);
        this.customFonts = customFonts;
    }

    @Override
    protected FontCollection getCustomFontCollection(InternalResourceResolver resolver, String mimeType) throws FOPException {
        return createCollectionFromFontList(resolver, customFonts);
    }
}
