// Stand-in for the host server (not the real one): what the host calls on a plug-in.
package egr.eai.fw;

import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.server.SendMessageException;
import egr.generic.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public interface IPlugin
{
    /** Called once after the plug-in was constructed. */
    void initialize() throws OperationNotSupportedException;

    Collection<String> getConfigurationKeys();

    Map<String, String> getConfigurationValues(Collection<String> keys);

    /** A message from a client or another plug-in; the answer, if any. */
    Optional<List<Pair<String, String>>> sendMessage(UUID sessionId, String messageId, List<Pair<String, String>> data)
        throws SendMessageException;
}
