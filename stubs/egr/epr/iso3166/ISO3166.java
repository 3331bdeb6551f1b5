// Stand-in for the host server (not the real one): country and subdivision names, from the JDK's locale data.
package egr.epr.iso3166;

import egr.epr.LanguageTag;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ISO3166
{
    private ISO3166() {}

    /** Alpha-2 country code to the country's name in the given language. */
    public static Map<String, String> getCountryNames(final LanguageTag language)
    {
        final Locale inLocale = Locale.forLanguageTag(language.toString());
        final Map<String, String> names = new HashMap<>();
        for (final String country : Locale.getISOCountries())
            names.put(country, Locale.of("", country).getDisplayCountry(inLocale));
        return Collections.unmodifiableMap(names);
    }

    /**
     * The subdivision with the given code, which may be given with or without its country prefix
     * ("BY" or "DE-BY"). The JDK holds no subdivision names, so it has none.
     */
    public static Subdivision getSubdivision(final String countryCode, final String regionCode)
    {
        final String country = countryCode.trim().toUpperCase(Locale.ROOT);
        String code = regionCode.trim().toUpperCase(Locale.ROOT);
        if (!code.startsWith(country + "-"))
            code = country + "-" + code;
        return new Subdivision(code, List.of(), List.of());
    }

    /** Subdivision code to name in the given language: empty, as the JDK holds no such names. */
    public static Map<String, String> getSubdivisionNames(final String countryCode, final LanguageTag language)
    {
        return Collections.emptyMap();
    }
}
