// Stand-in for the host server (not the real one): the projects of a session, read from basket files.
package egr.eai.project;

import egr.eai.basket.BasketSaveOptions;
import egr.eai.exceptions.ArgumentException;
import egr.eai.ofml.OFMLException;
import egr.generic.ObjectKey;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The current project is read from a basket file (JSON: {"project": {...}, "basket": {...}}, see etc/baskets/sample.json);
 * further ones are loaded from saved files.
 */
public final class StandInProjectManager implements IProjectManager
{
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Map<ObjectKey, StandInProject> projects = new ConcurrentHashMap<>();
    private final StandInProject current;

    public StandInProjectManager(final Path basketFile) throws IOException
    {
        try {
            current = read(basketFile);
        }
        catch (final RuntimeException ex) {
            throw new IOException("not a basket file: " + basketFile + ": " + ex.getMessage(), ex);
        }
    }

    private StandInProject read(final Path path) throws IOException
    {
        final JsonNode json = JSON.readTree(path.toFile());
        final StandInProject project = new StandInProject(this, json, path);
        projects.put(project.getProjectKey(), project);
        return project;
    }

    void forget(final StandInProject project)
    {
        projects.remove(project.getProjectKey());
    }

    /** Writes the project as a basket file, with the options' legacy calculation also that calculation's lines. */
    public void save(final IProject project, final Path target, final BasketSaveOptions options) throws IOException
    {
        JSON.writerWithDefaultPrettyPrinter().writeValue(target.toFile(), ((StandInProject) project).toJson(options));
    }

    @Override
    public IProject tryGetCurrentProject() { return current.isClosed() ? null : current; }

    @Override
    public IProject tryGetProject(final ObjectKey projectKey) { return projects.get(projectKey); }

    @Override
    public IProject getCurrentProject() { return current; }

    @Override
    public IProject getProject(final ObjectKey projectKey) throws ArgumentException
    {
        final IProject project = projects.get(projectKey);
        if (project == null)
            throw new ArgumentException("no open project " + projectKey);
        return project;
    }

    @Override
    public IProject loadProject(final String name, final Path path) throws ProjectException, OFMLException
    {
        try {
            final StandInProject project = read(path);
            if (name != null)
                project.rename(name);
            return project;
        }
        catch (final JsonProcessingException | RuntimeException ex) {
            throw new OFMLException("not a basket file: " + path + ": " + ex.getMessage());
        }
        catch (final IOException ex) {
            throw new ProjectException("cannot read " + path + ": " + ex.getMessage());
        }
    }
}
