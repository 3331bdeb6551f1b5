// Stand-in for the host server (not the real one): reads and writes values in application data elements by slash-separated paths of element names.
package egr.eai.util.xml;

import java.text.ParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class AppDataAccess
{
    /** The text of the element at path below element, or null when there is none. */
    public String get(final Element element, final String path) throws ParseException
    {
        Element current = element;
        for (final String name : split(path)) {
            current = child(current, name);
            if (current == null)
                return null;
        }
        return current.getTextContent();
    }

    /** Sets the text of the element at path below element, creating the missing elements. */
    public void set(final Element element, final String path, final String value) throws ParseException
    {
        Element current = element;
        for (final String name : split(path)) {
            Element next = child(current, name);
            if (next == null)
                next = (Element) current.appendChild(current.getOwnerDocument().createElement(name));
            current = next;
        }
        current.setTextContent(value);
    }

    private static String[] split(final String path) throws ParseException
    {
        final String[] names = path == null ? new String[0] : path.split("/", -1);
        for (int i = 0; i < names.length; i++) {
            if (!names[i].matches("[A-Za-z_][A-Za-z0-9_.-]*"))
                throw new ParseException("not an app data path: " + path, i);
        }
        if (names.length == 0)
            throw new ParseException("empty app data path", 0);
        return names;
    }

    private static Element child(final Element element, final String name)
    {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element child && child.getTagName().equals(name))
                return child;
        }
        return null;
    }
}
