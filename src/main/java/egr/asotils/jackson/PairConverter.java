/*
 * Writes any Pair as a JSON object {"first": ..., "second": ...} and reads such an object back as
 * a Pair of two strings. Serialization hands each component to Jackson's normal value
 * serialization. Deserialization reads the whole object as a tree, checks its shape and turns each
 * scalar into its text form, so {"first": 1, "second": true} comes back as a Pair of "1" and
 * "true".
 */
package egr.asotils.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import egr.generic.Pair;

import java.io.IOException;

public class PairConverter {

  public static class Serializer extends StdSerializer<Pair<?, ?>> {

    @SuppressWarnings("unchecked")
    public Serializer() {
      // The double cast is needed because Pair.class is a raw Class and cannot be converted
      // directly to Class<Pair<?, ?>>.
      super((Class<Pair<?, ?>>) (Class<?>) Pair.class);
    }

    @Override
    public void serialize(Pair<?, ?> pair, JsonGenerator gen, SerializerProvider provider)
        throws IOException {
      gen.writeStartObject();
      gen.writeObjectField("first", pair.getFirst());
      gen.writeObjectField("second", pair.getSecond());
      gen.writeEndObject();
    }
  }

  public static class Deserializer extends StdDeserializer<Pair<String, String>> {
    public Deserializer() {
      super(Pair.class);
    }

    @Override
    public Pair<String, String> deserialize(JsonParser parser, DeserializationContext ctxt)
        throws IOException {
      JsonNode node = parser.getCodec().readTree(parser);
      // reportInputMismatch always throws, so a top-level array or scalar ends the read here.
      if (!node.isObject()) {
        ctxt.reportInputMismatch(Pair.class, "Expected an object, got: %s", node.getNodeType());
      }
      JsonNode firstNode = node.get("first");
      JsonNode secondNode = node.get("second");
      // A field given as JSON null is present as a NullNode and passes this check; only a key that
      // is absent fails.
      if (firstNode == null || secondNode == null) {
        throw new IOException(
            "Deserialization failed: missing required fields 'first' or 'second'");
      }
      return new Pair<>(readValue(ctxt, "first", firstNode), readValue(ctxt, "second", secondNode));
    }

    private static String readValue(DeserializationContext ctxt, String field, JsonNode node)
        throws IOException {
      // JSON null maps to a null value
      if (node.isNull()) {
        return null;
      }
      // Numbers and booleans pass and become their text; a nested array or object makes
      // reportInputMismatch throw.
      if (!node.isValueNode()) { // only scalar values are accepted
        ctxt.reportInputMismatch(Pair.class,
            "Expected a scalar value for '%s', got: %s", field, node.getNodeType());
      }
      return node.asText();
    }
  }
}
