// Stand-in for the host server (not the real one): a text together with its format.
package egr.eai.types;

public final class FormattedText
{
    private final TextFormat format;
    private final String text;

    public FormattedText(final TextFormat format, final String text)
    {
        this.format = format;
        this.text = text;
    }

    public TextFormat getFormat() { return format; }

    public String getText() { return text; }
}
