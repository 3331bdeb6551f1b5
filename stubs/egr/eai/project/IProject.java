// Stand-in for the host server (not the real one): a project: its settings and its basket.
package egr.eai.project;

import egr.eai.basket.IBasket;
import egr.generic.LanguageList;
import egr.generic.ObjectKey;

import java.net.URI;

public interface IProject extends IProjectData
{
    IBasket getBasket();

    /** The languages of the project's product data, best first. */
    LanguageList getEffectiveLanguages();

    boolean isClosed();

    void setURI(URI uri);

    /** Closes the project; its project manager forgets it. */
    void close();

    ObjectKey getProjectKey();
}
