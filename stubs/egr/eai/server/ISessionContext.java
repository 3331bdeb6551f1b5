// Stand-in for the host server (not the real one): what a client addresses within its session.
package egr.eai.server;

import egr.generic.ObjectKey;

public interface ISessionContext
{
    /** The key of the addressed project, or null for the current one. */
    ObjectKey getProjectKey();
}
