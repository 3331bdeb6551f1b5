// Stand-in for the host server (not the real one): the languages and locale of a session.
package egr.eai.server;

import egr.generic.LanguageList;

import java.util.Locale;

public interface ISessionLocale
{
    /** The user interface languages, best first. */
    LanguageList getUILanguages();

    Locale getJavaLocale();
}
