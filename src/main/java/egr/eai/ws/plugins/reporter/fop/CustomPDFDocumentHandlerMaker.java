/*
 * Plugs CustomPDFDocumentHandler into FOP's handler-maker mechanism, handing each new handler the
 * font list given to the constructor.
 */
package egr.eai.ws.plugins.reporter.fop;

import java.util.List;

import org.apache.fop.fonts.EmbedFontInfo;
import org.apache.fop.render.intermediate.IFContext;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.pdf.PDFDocumentHandlerMaker;

/**
 * PDF handler maker that creates {@link CustomPDFDocumentHandler}s, all sharing the font list
 * passed in here.
 */
public class CustomPDFDocumentHandlerMaker extends PDFDocumentHandlerMaker {

    /**
     * Kept by reference, not copied; every handler made here receives this same list.
     */
    private final List<EmbedFontInfo> customFonts;

    public CustomPDFDocumentHandlerMaker(List<EmbedFontInfo> customFonts) {
        this.customFonts = customFonts;
    }

    @Override
    public IFDocumentHandler makeIFDocumentHandler(IFContext ifContext) {
        // A new handler per call, built with the rendering context FOP supplies.
        return new CustomPDFDocumentHandler(ifContext, customFonts);
    }
}
