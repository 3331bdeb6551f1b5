// Stand-in for the host server (not the real one): a project could not be set up for a session.
package egr.eai.project;

public class ProjectInitializationException extends Exception
{
    private static final long serialVersionUID = 1L;
}
