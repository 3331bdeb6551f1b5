/*
 * Finds the project a locked session addresses: the project keyed by its session context, or the
 * current project when there is no context or key. The result is null when the project is missing
 * or closed.
 */
package egr.asotils.eaiws;

import egr.eai.project.IProject;
import egr.eai.project.IProjectManager;
import egr.eai.server.ISessionContext;
import egr.eai.server.LockedSession;
import egr.generic.ObjectKey;

public abstract class SessionHelper
{
  public static IProject getAddressedProject(final LockedSession handle)
  {
      final IProjectManager projectManager = handle.getSession().getProjectManager();
      final ISessionContext context = handle.getSessionContext();
      final ObjectKey projectKey = context == null ? null : context.getProjectKey();
      final IProject proj = projectKey == null
              ? projectManager.tryGetCurrentProject()
              : projectManager.tryGetProject(projectKey);
      return proj == null || proj.isClosed() ? null : proj;
  }
}
