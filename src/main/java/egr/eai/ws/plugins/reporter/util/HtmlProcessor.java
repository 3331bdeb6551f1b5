/*
 * Converts an HTML fragment into an XSL-FO fragment for report output. Named entities are first
 * replaced by their characters, the text is wrapped in an XHTML document and transformed with the
 * stylesheet path from PluginDataManager, and the result is parsed back into a DOM. The single
 * block whose role is html:body is then stripped of role attributes and serialized alone without
 * an XML declaration. Any failure is reported as a warning through the helper, and the original
 * input comes back XML-escaped instead.
 */
package egr.eai.ws.plugins.reporter.util;

import egr.eai.ws.plugins.PluginDataManager;
import egr.eai.ws.plugins.reporter.ReportHelper;
import egr.generic.html.Entity;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class HtmlProcessor {

    /**
     * Built once per class load from the supported entity list: names of the form &name; except
     * the three XML escapes.
     */
    private static final List<Entity> ENTITIES = loadEntities();
    /**
     * The same entities in the form without a closing semicolon, again without &lt, &gt and &amp.
     */
    private static final List<Entity> UNCLOSED_ENTITIES = loadUnclosedEntities();

    private final ReportHelper helper;
    /**
     * The path is fixed at construction, but the stylesheet file is read and compiled again on
     * each htmlToFo call.
     */
    private final Path html2foStylesheet;
    private final XPath xpath;
    private final TransformerFactory tFactory;

    public HtmlProcessor(ReportHelper helper) {
        this.helper = helper;
        final XPathFactory xPathFactory = XPathFactory.newInstance();
        this.xpath = xPathFactory.newXPath();
        this.tFactory = TransformerFactory.newInstance();
        this.html2foStylesheet = PluginDataManager.getInstance().getHtml2FoStylesheet();
    }

    /**
     * Blank input returns "". Entities are replaced, and <br> forms become the character reference
     * &#10;, because an unclosed <br> would make the wrapped text malformed XML.
     */
    public String htmlToFo(String htmlString) {
        if (StringUtils.isBlank(htmlString)) {
            return "";
        }

        // Replace entities
        final String preparedHtml = replaceEntities(htmlString).replaceAll("<br>|<br />|<br/>", "&#10;");

        // Wrap html string in <html> tag for xsl transform
        final String htmlWrapper = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\">"
                + "<body>" + StringUtils.trim(preparedHtml) + "</body></html>";

        try {
            String xslFo;
            // The wrapped text must be well-formed XML: it is read by a namespace-aware SAX
            // reader, so a tag left unclosed raises SAXException and leads to the escaped
            // fallback.
            try (StringReader htmlReader = new StringReader(htmlWrapper);
                    StringWriter xslWriter = new StringWriter()) {
                Transformer transformer = this.tFactory.newTransformer(new StreamSource(this.html2foStylesheet.toFile()));
                transformer.transform(new SAXSource(newXmlReader(), new InputSource(htmlReader)), new StreamResult(xslWriter));
                xslFo = xslWriter.getBuffer().toString();
            }

            Document xslDoc;
            try (StringReader xslReader = new StringReader(xslFo)) {
                // External entities, external DTD loading and XInclude are switched off, matching
                // the SAX reader used for the first pass.
                final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                docFactory.setXIncludeAware(false);
                final DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                // Parsing the transformer output again gives a DOM that the XPath query below can
                // search.
                xslDoc = docBuilder.parse(new InputSource(xslReader));
            }

            // Locate the body block and strip the role attributes from it and its descendants
            final XPathExpression expr = xpath.compile("//*[local-name()='block' and @role='html:body']");
            // local-name() matches the block whatever namespace prefix the stylesheet output uses.
            final NodeList nodeList = (NodeList) expr.evaluate(xslDoc, XPathConstants.NODESET);

            // Zero or several body blocks throw IllegalStateException, which the outer catch turns
            // into the escaped fallback.
            if (nodeList.getLength() > 1) {
                throw new IllegalStateException("There should only ever be one body node! Cannot parse xsl fragment!");
            }
            if (nodeList.getLength() < 1) {
                throw new IllegalStateException("Could not find body block!");
            }

            final Node bodyNode = nodeList.item(0);
            removeRoleAttributes(bodyNode);

            try (StringWriter nodeWriter = new StringWriter()) {
                // An identity transformer writes just the body block element and its descendants,
                // not the whole FO document.
                Transformer transformer = this.tFactory.newTransformer();
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                transformer.transform(new DOMSource(bodyNode), new StreamResult(nodeWriter));
                return nodeWriter.getBuffer().toString();
            }

        } catch (RuntimeException | IOException | ParserConfigurationException | TransformerException | XPathExpressionException | SAXException ex) {
            // Example: "<b>x" fails to parse inside the wrapper, the warning is raised under the
            // key item-html-error, and the caller gets "&lt;b&gt;x".
            helper.supErrHandler.warn("item-html-error", "item", ex, "Failed to transform html to xsl-fo!");
            return StringEscapeUtils.escapeXml10(htmlString);
        }
    }

    private static XMLReader newXmlReader() throws ParserConfigurationException, SAXException {
        final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        parserFactory.setXIncludeAware(false);
        return parserFactory.newSAXParser().getXMLReader();
    }

    private static List<Entity> loadEntities() {
        return Entity.getSupportedEntities().stream().filter(HtmlProcessor::entityFilter).collect(Collectors.toList());
    }

    private static List<Entity> loadUnclosedEntities() {
        return Entity.getSupportedEntities().stream().filter(HtmlProcessor::unclosedEntityFilter).collect(Collectors.toList());
    }

    /**
     * &lt;, &gt; and &amp; are kept as escapes. Replacing them would turn escaped text into markup
     * or leave a bare '&' that breaks the XML parse.
     */
    private static boolean entityFilter(Entity entity) {
        String name = entity.getName().toString();
        return name.startsWith("&")
                && name.endsWith(";")
                && !name.equals("&lt;")
                && !name.equals("&gt;")
                && !name.equals("&amp;");
    }

    private static boolean unclosedEntityFilter(Entity entity) {
        String name = entity.getName().toString();
        return name.startsWith("&")
                && !name.endsWith(";")
                && !name.equals("&lt")
                && !name.equals("&gt")
                && !name.equals("&amp");
    }

    /**
     * Returns the text unchanged when it has no & followed by a word character. Closed forms go
     * first so that an entity written with its semicolon is replaced whole; running the unclosed
     * form of the same name first would match its prefix and leave the semicolon in the text.
     */
    private String replaceEntities(String text) {
        final Pattern entityPattern = Pattern.compile("&\\w+");
        final Matcher matcher = entityPattern.matcher(text);
        if (StringUtils.isBlank(text) || matcher.find() == false) {
            return text;
        }

        // Replace entities ending with a closing semicolon
        for (Entity entity : ENTITIES) {
            text = text.replaceAll(entity.getName().toString(), entity.getCharacters().toString());
        }

        // Replace entities without a closing semicolon
        for (Entity entity : UNCLOSED_ENTITIES) {
            text = text.replaceAll(entity.getName().toString(), entity.getCharacters().toString());
        }

        return text;
    }

    /**
     * Recurses through all child nodes; only element nodes carry attributes, so text and other
     * nodes are just walked.
     */
    private static void removeRoleAttributes(Node node) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element element = (Element) node;
            element.removeAttribute("role");
        }

        NodeList children = node.getChildNodes();
        // Removing attributes leaves the child list unchanged, so the index walk stays aligned.
        for (int i = 0; i < children.getLength(); i++) {
            removeRoleAttributes(children.item(i));
        }
    }

}
