// Stand-in for the host server (not the real one): general helpers of the application.
package egr.eai.util;

import egr.eai.fw.IApplication;
import egr.eai.fw.statistics.IStatsEventManager;
import egr.eai.fw.statistics.SessionStatsEvent;

import java.util.function.Supplier;

public final class Funcs
{
    private Funcs() {}

    /** Posts the event to the application's statistics manager; without one, the event is not made. */
    public static void postStatisticsEvent(final IApplication app, final Supplier<? extends SessionStatsEvent> eventFactory)
    {
        final IStatsEventManager manager = (IStatsEventManager) app.tryGetAppService(IStatsEventManager.class);
        if (manager != null)
            manager.postEvent(eventFactory.get());
    }
}
