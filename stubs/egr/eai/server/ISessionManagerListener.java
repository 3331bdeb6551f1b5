// Stand-in for the host server (not the real one): is told of the sessions being opened, resumed and closed.
package egr.eai.server;

import egr.generic.Pair;

import java.util.List;
import java.util.UUID;

public interface ISessionManagerListener
{
    void aboutToOpenSession(UUID id, List<Pair<String, String>> args) throws SessionOpenDeniedException;

    void sessionOpened(IServerSession session);

    void sessionResumed(IServerSession session);

    void sessionClosed(UUID id);
}
