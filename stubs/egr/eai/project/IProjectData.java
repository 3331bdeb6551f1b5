// Stand-in for the host server (not the real one): the header data of a project.
package egr.eai.project;

import java.net.URI;
import java.time.Instant;

public interface IProjectData
{
    IProjectSettings getProjectSettings();

    ProjectState getProjectState();

    Instant getCreateDate();

    Instant getLastModifiedDate();

    URI getURI();

    String getProjectGroup();

    String getPriceList();
}
