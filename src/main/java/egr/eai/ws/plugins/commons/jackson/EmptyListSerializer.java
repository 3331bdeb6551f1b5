/*
 * Writes any list, whatever its contents, as an empty JSON array [], so no element ever reaches
 * the output.
 */
package egr.eai.ws.plugins.commons.jackson;

import java.util.List;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

public class EmptyListSerializer extends ValueSerializer<List<?>> {

    @Override
    public void serialize(List<?> value, JsonGenerator gen, SerializationContext ctxt) throws JacksonException {
        gen.writeStartArray();
        gen.writeEndArray();
    }
}
