/*
 * Converts a LanguageList to and from a flat JSON array of strings for Jackson, e.g. ["en","de"].
 * The nested Serializer and Deserializer are independent of each other and work without shared
 * state. The deserializer rebuilds the list through the LanguageList constructor, so any checks
 * that constructor makes also apply to JSON input.
 */
package egr.asotils.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import egr.generic.LanguageList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LanguageListConverter {

  public static class Serializer extends StdSerializer<LanguageList> {
    public Serializer() {
      super(LanguageList.class);
    }

    @Override
    public void serialize(LanguageList value, JsonGenerator gen, SerializerProvider provider)
        throws IOException {
      // Normal JSON arrays start with..
      gen.writeStartArray();
      // Entries are written in the list's own iteration order, each as a plain JSON string.
      for (String entry : value) {
        gen.writeString(entry);
      }
      gen.writeEndArray();
    }
  }

  public static class Deserializer extends StdDeserializer<LanguageList> {
    public Deserializer() {
      super(LanguageList.class);
    }

    @Override
    public LanguageList deserialize(JsonParser parser, DeserializationContext ctxt)
        throws IOException {
      // handling is fairly trivial: first, verify we might
      // be looking at an array
      if (parser.currentToken() != JsonToken.START_ARRAY) {
        // If not, fail as a "general" error
        throw new IOException("Expected start of array, got: " + parser.currentToken());
      }
      List<String> entries = new ArrayList<String>();
      // main loop: read string values from array
      while (parser.nextToken() != JsonToken.END_ARRAY) {
        // reportInputMismatch always throws a MismatchedInputException, so a number, null or
        // nested value such as [1] stops parsing here and the add below only ever sees string
        // tokens.
        if (parser.currentToken() != JsonToken.VALUE_STRING) {

          ctxt.reportInputMismatch(LanguageList.class,
              "Expected a language code as string, got: %s",
              parser.currentToken());
        }
        entries.add(parser.getText());
      }
      // An IllegalArgumentException from the LanguageList constructor is rethrown as a
      // JsonMappingException naming LanguageList, with the original exception as its cause.
      try {
        return new LanguageList(entries);
      } catch (IllegalArgumentException ex) {
        throw ctxt.instantiationException(LanguageList.class, ex);
      }
    }
  }
}
