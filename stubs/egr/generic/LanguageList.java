// Stand-in for the host server (not the real one): an ordered list of language codes, best first.
package egr.generic;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class LanguageList extends AbstractList<String>
{
    /** The language a list falls back to when none of its own is available. */
    private static final String DEFAULT_LANGUAGE = "en";

    private final List<String> languages;

    public LanguageList(final List<String> languages)
    {
        for (final String language : languages) {
            if (language == null || language.isBlank())
                throw new IllegalArgumentException("blank language code in " + languages);
        }
        this.languages = List.copyOf(languages);
    }

    @Override
    public String get(final int index) { return languages.get(index); }

    @Override
    public int size() { return languages.size(); }

    /** This list with the default language appended unless it holds it already. */
    public LanguageList withDefault()
    {
        if (languages.contains(DEFAULT_LANGUAGE))
            return this;
        final List<String> result = new ArrayList<>(languages);
        result.add(DEFAULT_LANGUAGE);
        return new LanguageList(result);
    }
}
