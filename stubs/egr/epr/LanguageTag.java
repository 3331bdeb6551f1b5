// Stand-in for the host server (not the real one): a BCP 47 language tag.
package egr.epr;

import java.util.Locale;

public final class LanguageTag
{
    private final String tag;

    private LanguageTag(final String tag)
    {
        this.tag = tag;
    }

    /** Accepts "de", "de-AT" and the Java form "de_AT". */
    public static LanguageTag getInstance(final String text)
    {
        return getInstance(Locale.forLanguageTag(text.trim().replace('_', '-')));
    }

    public static LanguageTag getInstance(final Locale locale)
    {
        return new LanguageTag(locale.toLanguageTag());
    }

    @Override
    public boolean equals(final Object other)
    {
        return other instanceof LanguageTag language && tag.equals(language.tag);
    }

    @Override
    public int hashCode() { return tag.hashCode(); }

    @Override
    public String toString() { return tag; }
}
