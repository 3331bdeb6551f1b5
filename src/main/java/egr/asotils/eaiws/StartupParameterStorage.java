/*
 * Captures prefixed startup arguments when a session is about to open and keeps them per session
 * ID. Data first goes into a pending map stamped with its announcement time. It moves to the
 * session map on the opened or resumed event and is dropped on close. Pending entries older than
 * the timeout are purged only when another session is announced. Lookups check established data
 * before pending data.
 */
package egr.asotils.eaiws;

import egr.eai.server.IServerSession;
import egr.eai.server.ISessionManagerListener;
import egr.eai.server.SessionOpenDeniedException;
import egr.generic.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class StartupParameterStorage implements ISessionManagerListener
{
  // Duration that prevents opening new sessions from occupying more and more
  // resources because storage slots for previously opened sessions were never
  // freed.
  private static final long PENDING_TIMEOUT_NANOS = TimeUnit.MINUTES.toNanos(1L);

  private final String argumentPrefix;
  private final long pendingTimeoutNanos; // time until a pending start session is considered failed
  private final Map<UUID, Map<String, String>> sessionMap = new ConcurrentHashMap<>();
  private final Map<UUID, PendingSession> pendingMap = new ConcurrentHashMap<>();

  public StartupParameterStorage(final String argumentPrefix)
  {
    this(argumentPrefix, PENDING_TIMEOUT_NANOS);
  }

  /**
   * The timeout is given in nanoseconds; the public constructor uses one minute.
   */
  StartupParameterStorage(final String argumentPrefix, final long pendingTimeoutNanos)
  {
      this.argumentPrefix = argumentPrefix;
      this.pendingTimeoutNanos = pendingTimeoutNanos;
  }

  /**
   * Established data is checked first, so pending data is visible even before the opened event
   * arrives.
   */
  public Optional<Map<String, String>> getDataMap(final UUID sessionId)
  {
      final Map<String,String> data = sessionMap.get(sessionId);
      if (data != null)
          return Optional.of(data);

      final PendingSession pending = pendingMap.get(sessionId);
      if (pending != null)
          return Optional.of(pending.data);

      return Optional.empty();
  }

  public Optional<String> getData(
          final UUID sessionId,
          final String key)
  {
      final Optional<Map<String, String>> data = getDataMap(sessionId);
      if (data.isPresent())
      {
          return Optional.ofNullable(data.get().get(key));
      }
      else
      {
          return Optional.empty();
      }
  }

  @Override
  public void aboutToOpenSession(
          final UUID sessionId,
          final List<Pair<String,String>> args)
      throws SessionOpenDeniedException
  {
      // Purging happens only here, so stale pending entries remain until the next session is
      // announced.
      removeAbandonedEntries();

      final Map<String,String> data = new HashMap<>();

      // Copy all prefixed parameters with a value into the data map
      for (final Pair<String,String> arg : args)
      {
          // A null argument name throws NullPointerException here.
          if (!arg.getFirst().startsWith(argumentPrefix))
              continue;

          final String argValue = arg.getSecond();
          if (argValue == null || argValue.isEmpty())
              continue;

          // With prefix "app.", the argument "app.lang"="de" is stored as "lang"→"de". Null or
          // empty values are skipped, and for a repeated name the later value wins.
          final String argKey = arg.getFirst().substring(argumentPrefix.length());
          data.put(argKey, argValue);
      }

      // We do all the work, regardless whether we'll see a sessionOpened event
      // for this session ID or not
      if (!data.isEmpty())
          pendingMap.put(sessionId, new PendingSession(Collections.unmodifiableMap(data)));
  }

  @Override
  public void sessionOpened(final IServerSession session)
  {
      this.establishSession(session.getSessionId());
  }

  @Override
  public void sessionResumed(final IServerSession session)
  {
      // A resumed session without a pending entry keeps any data already established.
      this.establishSession(session.getSessionId());
  }

  @Override
  public void sessionClosed(final UUID sessionId)
  {
      sessionMap.remove(sessionId);
      pendingMap.remove(sessionId);
  }

  private void establishSession(final UUID sessionId)
  {
      final PendingSession pending = pendingMap.remove(sessionId);
      if (pending != null)
          sessionMap.put(sessionId, pending.data);
  }

  private void removeAbandonedEntries()
  {
      if (pendingMap.isEmpty())
          return; // Nothing to do

      final long now = System.nanoTime();
      final Iterator<PendingSession> iterator = pendingMap.values().iterator();
      while (iterator.hasNext())
      {
          final PendingSession session = iterator.next();
          // Comparing the difference of nanoTime values stays correct even if the counter wraps.
          if (now - session.announced >= this.pendingTimeoutNanos)
              iterator.remove();
      }
  }

  private static final class PendingSession {
      private final Map<String,String> data;
      private final long announced;

      PendingSession(final Map<String,String> data)
      {
          this.data = data;
          this.announced = System.nanoTime();
      }
  }
}
