/*
 * Request payload for an export, with public nullable fields and plain getters. ExportHelper fills
 * defaults for a null preferred image column, internal notes column, image options, image columns,
 * calculation scheme and dateTimeLocale, while externalRefColumn stays null.
 */
package egr.eai.ws.plugins.commons.exports;

import java.util.List;
import java.util.UUID;

public class ExportRequestBody {
    public UUID sessionId;
    public UUID viewId;
    public UUID preferredImageColumn;
    public UUID externalRefColumn;
    public UUID internalNotesColumn;
    public String calculationScheme;
    public List<UUID> items;
    /**
     * Boxed, so null is a third state distinct from false.
     */
    public Boolean matchBasketItemIds;
    public List<String> imageOptions;
    public List<UUID> imageColumns;
    /**
     * When not blank, ExportHelper parses this with Locale.forLanguageTag, e.g. "fr-CH".
     */
    public String dateTimeLocale;
    
    public UUID getSessionId() {
        return sessionId;
    }
    
    public UUID getViewId() {
        return viewId;
    }
    
    public UUID getPreferredImageColumn() {
        return preferredImageColumn;
    }
    
    public UUID getExternalRefColumn() {
        return externalRefColumn;
    }
    
    public String getCalculationScheme() {
        return calculationScheme;
    }
    
    public List<UUID> getItems() {
        return items;
    }
    
    public Boolean getMatchBasketItemIds() {
        return matchBasketItemIds;
    }
    
    public List<String> getImageOptions() {
        return imageOptions;
    }
    
    public List<UUID> getImageColumns() {
        return imageColumns;
    }
    
    public UUID getInternalNotesColumn() {
        return internalNotesColumn;
    }
    
    public String getDateTimeLocale() {
        return dateTimeLocale;
    }
}
