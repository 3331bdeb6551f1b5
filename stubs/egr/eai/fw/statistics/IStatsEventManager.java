// Stand-in for the host server (not the real one): collects the statistics events of the sessions.
package egr.eai.fw.statistics;

import java.util.Collection;

public interface IStatsEventManager
{
    /** Makes the event classes known; each must carry @GDCType. */
    void registerEventTypes(Collection<Class<? extends SessionStatsEvent>> eventTypes) throws StatsManagerException;

    /** Takes an event of a registered type. */
    void postEvent(SessionStatsEvent event);
}
