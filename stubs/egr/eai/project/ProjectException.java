// Stand-in for the host server (not the real one): a project could not be loaded or saved.
package egr.eai.project;

public class ProjectException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ProjectException(final String message)
    {
        super(message);
    }
}
