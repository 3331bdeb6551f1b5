package egr.eai.ws.plugins.reporter.http;

import java.util.Map;
import java.util.UUID;

/**
 * Class to store parameter changes needed for report generation.
 */
public class ParameterUpdate {
    /**
     * Public fields with no defaults, so each stays null unless set.
     */
    public UUID sessionId;
    public Map<String, Object> parameters;
    public Map<String, String> pagebreaks;
}
