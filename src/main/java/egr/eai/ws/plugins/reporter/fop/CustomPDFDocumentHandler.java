/*
 * Extends FOP's PDF document handler so that the configurator it supplies builds its custom fonts
 * from a list given at construction.
 */
package egr.eai.ws.plugins.reporter.fop;

import java.util.List;

import org.apache.fop.fonts.EmbedFontInfo;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandlerConfigurator;
import org.apache.fop.render.pdf.PDFDocumentHandler;
import org.apache.fop.render.pdf.PDFRendererConfig;

public class CustomPDFDocumentHandler extends PDFDocumentHandler {

    private final List<EmbedFontInfo> customFonts;

    public CustomPDFDocumentHandler(IFContext context, List<EmbedFontInfo> customFonts) {
        super(context);
        this.customFonts = customFonts;
    }

    @Override
    public IFDocumentHandlerConfigurator getConfigurator() {
        // A new configurator is made on each call, and each one shares the same font list
        // reference.
        return new CustomPDFRendererConfigurator(getUserAgent(), new PDFRendererConfig.PDFRendererConfigParser(), customFonts);
    }
}
