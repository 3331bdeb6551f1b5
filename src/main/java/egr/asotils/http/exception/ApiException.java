/*
 * Builds an HTTP error whose message is a JSON document. The constructors wrap id, type, code,
 * scopes and message in a JsonResponseBody that starts with an empty thread-safe cause list and an
 * empty information map. addCauseToResponse and addAdditionalInformationToReponse fill those two
 * containers, and getMessage serializes the whole body with Jackson on every call. The body's code
 * doubles as the HTTP status, and getResponseMessage returns the same JSON, so it reaches the
 * client even though the base constructor marks the message non-public.
 */
package egr.asotils.http.exception;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiException extends BaseException {

    private final static String[] emptyScopes = {};

    /**
     * Shape of the JSON error: Jackson writes the public fields, and the JsonCreator constructor
     * lets the same JSON be read back into a body.
     */
    public static class JsonResponseBody {
        public final String id;
        public final String type; 
        public final int code;
        public final String[] scopes;
        public final String message;
        public final List<String> cause;
        public final Map<String,Object> additionalInformation;

        @JsonCreator
        public JsonResponseBody(
                @JsonProperty("id") String id, 
                @JsonProperty("type") String type, 
                @JsonProperty("code") int code, 
                @JsonProperty("scopes") String[] scopes, 
                @JsonProperty("message") String message, 
                @JsonProperty("cause") List<String> cause, 
                @JsonProperty("additionalInformation") Map<String,Object> additionalInformation
            ) {
            this.id = id;
            this.type = type;
            this.code = code;
            this.scopes = scopes;
            this.message = message;
            this.cause = cause;
            this.additionalInformation = additionalInformation;
        }
    }

    private final static ObjectMapper mapper = new ObjectMapper();
    private final int statusCode;
    private final JsonResponseBody jsonResponseBody;

    public ApiException(String id, String type, int code, String[] scopes, String message) {
        // The cause list and information map are synchronized so several threads can add to the
        // same exception.
        this(new JsonResponseBody(
            id,
            type, 
            code, 
            scopes,
            message, 
            Collections.synchronizedList(new ArrayList<String>()), 
            Collections.synchronizedMap(new HashMap<String,Object>())));
    }

    public ApiException(String id, String type, int code, String message) {
        this(id, type, code, emptyScopes, message);
    }

    private ApiException(JsonResponseBody jsonResponseBody) {
        // Kept equal to the JSON code, so for example a 401 ApiException also reports status 401.
        statusCode = jsonResponseBody.code;
        this.jsonResponseBody = jsonResponseBody;
    }

    public static ApiException internal(Throwable cause) {
        // The message comes from the cause, and the cause's chain is then appended, so the cause's
        // own message is also the first cause entry.
        ApiException apiEx = new ApiException("internal-unknown", "internal", 500, cause.getMessage());
        apiEx.addCauseToResponse(cause);

        return apiEx;
    }

    @SuppressWarnings("null")
	public void addCauseToResponse(Throwable th) {
        Throwable cause = th;
        // The standard cause is set only on the first call; later calls still append messages but
        // keep that first cause.
        if (getCause() == null) {
            initCause(th);
        }
        // Walks the cause chain: a RuntimeException("save failed") wrapping an IOException("disk")
        // adds "save failed" then "disk", and a null message adds a null entry.
        while (cause != null) {
            jsonResponseBody.cause.add(cause.getMessage());
            cause = cause.getCause();
        }
    }

    public void addAdditionalInformationToReponse(Map<String,Object> additionalInformation) {
        jsonResponseBody.additionalInformation.putAll(additionalInformation);
    }
    
    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getMessage() {
        try {
            // Example: new ApiException("x", "request", 400, "Bad") gives
            // {"id":"x","type":"request","code":400,"scopes":[],"message":"Bad","cause":[],"additionalInformation":{}}.
            return mapper.writeValueAsString(jsonResponseBody);

		} catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to serialize ApiException", e);
        }
    }

    @Override
    public String getResponseMessage() {
        return getMessage();
    }

    public JsonResponseBody getJsonResponseBody() {
        return jsonResponseBody;
    }

}
