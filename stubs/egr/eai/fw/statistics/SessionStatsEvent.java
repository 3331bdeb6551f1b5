// Stand-in for the host server (not the real one): a statistics event of a session; subclasses add @GDCElement getters.
package egr.eai.fw.statistics;

import egr.generic.gdr.convert.annotation.GDCElement;

import java.util.UUID;

public class SessionStatsEvent
{
    private final UUID sessionId;

    public SessionStatsEvent(final UUID sessionId)
    {
        this.sessionId = sessionId;
    }

    /** Rebuilds an event from the values a converter filled into the factory. */
    protected SessionStatsEvent(final AbstractGDCFactory factory)
    {
        this.sessionId = factory.sessionId;
    }

    @GDCElement(id = 1, name = "sessionId")
    public UUID getSessionId() { return sessionId; }

    /** Filled by the converter with the element values, then asked for the event. */
    public abstract static class AbstractGDCFactory
    {
        public UUID sessionId;

        public abstract SessionStatsEvent createInstance();
    }
}
