// Stand-in for the host server (not the real one): a text of an article as the text manager lists it.
package egr.eai.basket;

import egr.generic.LanguageList;

public interface TMRow
{
    TMTextType getTextType();

    String getTextId();

    String getDisplayName(LanguageList languages);
}
