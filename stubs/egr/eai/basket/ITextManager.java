// Stand-in for the host server (not the real one): the texts of the basket's articles, by text id ("@add" additional text, "71" special model info, ...).
package egr.eai.basket;

import egr.eai.exceptions.ArgumentException;
import egr.eai.types.PMLText;
import egr.generic.LanguageList;

import java.util.List;

public interface ITextManager
{
    /** The item's text with that id, or null. */
    PMLText getText(IBasketViewItem item, String textId, LanguageList languages, TMProductTextMode mode)
        throws InconsistentStateException, ArgumentException;

    List<TMRow> getTableRows(IBasketViewItem item) throws InconsistentStateException;
}
