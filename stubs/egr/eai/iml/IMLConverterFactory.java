// Stand-in for the host server (not the real one): creates text converters.
package egr.eai.iml;

import egr.eai.exceptions.ArgumentException;
import egr.eai.types.FormattedText;
import egr.eai.types.PMLText;
import egr.eai.types.TextFormat;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.List;

/** IML here is text with one paragraph a line; its JSON form is an array of the paragraphs; HTML has a p element a paragraph. */
public final class IMLConverterFactory
{
    private static final ObjectMapper JSON = new ObjectMapper();

    private IMLConverterFactory() {}

    public static IIMLConverter newInstance()
    {
        return (text, format) -> {
            if (text == null || text.getText() == null || text.getFormat() == null || format == null)
                throw new ArgumentException("no text or format to convert");
            final List<String> paragraphs = paragraphs(text);
            final String result = switch (format) {
                case Plain, IML -> String.join("\n", paragraphs);
                case HTML -> paragraphs.stream().map(paragraph -> "<p>" + escape(paragraph) + "</p>").reduce("", String::concat);
                case JSON -> write(paragraphs);
            };
            return new FormattedText(format, result);
        };
    }

    private static List<String> paragraphs(final FormattedText text) throws ArgumentException
    {
        return switch (text.getFormat()) {
            case Plain, IML -> Arrays.asList(text.getText().split("\r?\n", -1));
            case HTML -> Arrays.asList(PMLText.of(TextFormat.HTML, text.getText()).toPlainString().split("\n", -1));
            case JSON -> {
                try {
                    yield Arrays.asList(JSON.readValue(text.getText(), String[].class));
                }
                catch (final JsonProcessingException ex) {
                    throw new ArgumentException("not an IML text in JSON form: " + ex.getOriginalMessage(), ex);
                }
            }
        };
    }

    private static String write(final List<String> paragraphs)
    {
        try {
            return JSON.writeValueAsString(paragraphs);
        }
        catch (final JsonProcessingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String escape(final String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
