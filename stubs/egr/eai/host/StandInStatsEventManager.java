// Stand-in for the host server (not the real one): logs the statistics events posted for registered event types.
package egr.eai.host;

import egr.eai.fw.ILogger;
import egr.eai.fw.statistics.IStatsEventManager;
import egr.eai.fw.statistics.SessionStatsEvent;
import egr.eai.fw.statistics.StatsManagerException;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInStatsEventManager implements IStatsEventManager
{
    private final ILogger log;
    private final Map<String, Class<? extends SessionStatsEvent>> types = new ConcurrentHashMap<>();

    public StandInStatsEventManager(final ILogger log)
    {
        this.log = log;
    }

    @Override
    public void registerEventTypes(final Collection<Class<? extends SessionStatsEvent>> eventTypes) throws StatsManagerException
    {
        for (final Class<? extends SessionStatsEvent> type : eventTypes) {
            final GDCType gdcType = type.getAnnotation(GDCType.class);
            if (gdcType == null)
                throw new StatsManagerException(type.getName() + " has no @GDCType");
            final Class<? extends SessionStatsEvent> known = types.putIfAbsent(gdcType.uuid(), type);
            if (known != null && known != type)
                throw new StatsManagerException(type.getName() + " has the uuid of " + known.getName());
        }
    }

    /** Logs the event as a record of its @GDCElement values, by element name; unregistered types are dropped. */
    @Override
    public void postEvent(final SessionStatsEvent event)
    {
        final GDCType gdcType = event.getClass().getAnnotation(GDCType.class);
        if (gdcType == null || types.get(gdcType.uuid()) != event.getClass()) {
            log.warn("Dropped statistics event of unregistered type %s", event.getClass().getName());
            return;
        }
        final List<Method> getters = new ArrayList<>();
        for (final Method method : event.getClass().getMethods()) {
            if (method.isAnnotationPresent(GDCElement.class))
                getters.add(method);
        }
        getters.sort(Comparator.comparingInt(method -> method.getAnnotation(GDCElement.class).id()));
        final Map<String, Object> record = new LinkedHashMap<>();
        record.put("type", gdcType.uuid());
        try {
            for (final Method getter : getters)
                record.put(getter.getAnnotation(GDCElement.class).name(), getter.invoke(event));
        } catch (ReflectiveOperationException ex) {
            log.warn(ex, "Dropped statistics event %s", event.getClass().getName());
            return;
        }
        log.info("Statistics event %s", record);
    }
}
