// Stand-in for the host server (not the real one): a country subdivision (ISO 3166-2) with its names per language.
package egr.epr.iso3166;

import egr.epr.LanguageTag;

import java.util.List;

public final class Subdivision
{
    private final String code;
    private final List<String> names;
    private final List<LanguageTag> languages;

    Subdivision(final String code, final List<String> names, final List<LanguageTag> languages)
    {
        this.code = code;
        this.names = names;
        this.languages = languages;
    }

    /** The ISO 3166-2 code, e.g. "DE-BY". */
    public String getCode() { return code; }

    /** The names, each in the language at the same index of getLanguages(). */
    public List<String> getNames() { return names; }

    public List<LanguageTag> getLanguages() { return languages; }
}
