// Stand-in for the host server (not the real one): a text of the product data, plain or IML (paragraphs, one a line).
package egr.eai.types;

public final class PMLText
{
    private final TextFormat format;
    private final String text;

    private PMLText(final TextFormat format, final String text)
    {
        this.format = format;
        this.text = text;
    }

    public static PMLText of(final TextFormat format, final String text)
    {
        return new PMLText(format, text);
    }

    public boolean isIMLText() { return format == TextFormat.IML; }

    /** The IML source; null for a text in another format. */
    public String toIMLString() { return isIMLText() ? text : null; }

    /** The text without markup. */
    public String toPlainString()
    {
        if (text == null || format != TextFormat.HTML)
            return text;
        return text.replaceAll("</p>\\s*<p>", "\n").replaceAll("<[^>]*>", "")
                   .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    @Override
    public String toString() { return toPlainString(); }
}
