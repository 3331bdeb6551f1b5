// Stand-in for the host server (not the real one): the state of a project.
package egr.eai.project;

public enum ProjectState
{
    Open, Ordered, Closed
}
