/*
 * Holds a text item as a Serializable value: its id, type, display name, plain value and HTML
 * rendering. The PMLText constructor derives the plain value from the text and builds the HTML in
 * convertToHtml. Non-IML text is escaped for XML, IML content goes through an IML-to-HTML
 * converter, and failed conversion falls back to escaped plain text.
 */
package egr.eai.ws.plugins.commons.exports.model;

import egr.eai.exceptions.ArgumentException;
import egr.eai.iml.IIMLConverter;
import egr.eai.iml.IMLConverterFactory;
import egr.eai.types.FormattedText;
import egr.eai.types.PMLText;
import egr.eai.types.TextFormat;

import java.io.Serializable;

import org.apache.commons.text.StringEscapeUtils;

public class Text implements Serializable {

  private final String displayName;
  private final String id;
  private final String type;
  private final String value;
  private final String html;

  /**
   * The given value is also used as the HTML, unchanged and unescaped.
   */
  @Deprecated
  public Text(String id, String type, String displayName, String value) {
    this.id = id;
    this.type = type;
    this.displayName = displayName;
    this.value = value;
    this.html = value;
  }

  public Text(String id, String type, String displayName, PMLText pmlText) {

    this.id = id;
    this.type = type;
    this.displayName = displayName;

    // A null pmlText leaves both value and html null.
    value = pmlText != null ? pmlText.toPlainString() : null;
    html = this.convertToHtml(pmlText);
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getId() {
    return id;
  }

  public String getType() {
    return type;
  }

  public String getValue() {
    return value;
  }

  public String getHtml() {
    return html;
  }

  private String convertToHtml(PMLText pmlText) {

    if (pmlText == null) {
      return null;
    }

    if (!pmlText.isIMLText()) {
      // Plain text is escaped by XML 1.0 rules; for example "a < b" becomes "a &lt; b".
      return StringEscapeUtils.escapeXml10(pmlText.toPlainString());
    }

    final String imlString = pmlText.toIMLString();

    // A null IML string yields null HTML rather than the escaped plain-text fallback.
    if (imlString == null) {
      return null;
    }

    // otherwise convert to HTML and return
    try {
      final IIMLConverter imlConverter = IMLConverterFactory.newInstance();

      return imlConverter
          .convert(new FormattedText(TextFormat.IML, imlString), TextFormat.HTML)
          .getText();

    } catch (NullPointerException | ArgumentException | AssertionError ex) {
    }

    // This is reached only when the converter threw one of the caught errors; the escaped plain
    // text is then used instead.
    return StringEscapeUtils.escapeXml10(pmlText.toPlainString());
  }
}
