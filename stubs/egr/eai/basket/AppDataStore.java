// Stand-in for the host server (not the real one): the application data of a basket item or project.
package egr.eai.basket;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One DOM element a key, kept in a basket file as a JSON object (elements with child elements become objects, others
 * their text).
 */
public final class AppDataStore
{
    private final Document document;
    private final Map<String, Element> elements = new LinkedHashMap<>();

    /** Reads the app data from an object node (null for none). */
    public AppDataStore(final JsonNode json)
    {
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        catch (final ParserConfigurationException ex) {
            throw new IllegalStateException(ex);
        }
        if (json != null)
            json.properties().forEach(entry -> fill(get(entry.getKey(), true), entry.getValue()));
    }

    /** The element stored under key; with create an empty one is added when there is none, otherwise null. */
    public Element get(final String key, final boolean create)
    {
        if (create)
            return elements.computeIfAbsent(key, k -> document.createElement("appdata"));
        return elements.get(key);
    }

    public ObjectNode toJson()
    {
        final ObjectNode json = JsonNodeFactory.instance.objectNode();
        elements.forEach((key, element) -> json.set(key, toJson(element)));
        return json;
    }

    private void fill(final Element element, final JsonNode json)
    {
        if (!json.isObject()) {
            element.setTextContent(json.asText());
            return;
        }
        json.properties().forEach(entry -> fill((Element) element.appendChild(document.createElement(entry.getKey())), entry.getValue()));
    }

    private static JsonNode toJson(final Element element)
    {
        final ObjectNode json = JsonNodeFactory.instance.objectNode();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element child)
                json.set(child.getTagName(), toJson(child));
        }
        return json.isEmpty() && element.getParentNode() != null ? JsonNodeFactory.instance.textNode(element.getTextContent()) : json;
    }
}
