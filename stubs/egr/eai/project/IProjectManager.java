// Stand-in for the host server (not the real one): the projects of a session.
package egr.eai.project;

import egr.eai.exceptions.ArgumentException;
import egr.eai.ofml.OFMLException;
import egr.generic.ObjectKey;

import java.nio.file.Path;

public interface IProjectManager
{
    IProject tryGetCurrentProject();

    /** The open project with the key, or null. */
    IProject tryGetProject(ObjectKey projectKey);

    IProject getCurrentProject();

    IProject getProject(ObjectKey projectKey) throws ArgumentException;

    /** Opens the project saved at path as a further project; name, when not null, replaces its project name. */
    IProject loadProject(String name, Path path) throws ProjectException, OFMLException;
}
