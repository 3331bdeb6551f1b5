// Stand-in for the host server (not the real one): a session held locked by its user until closed.
package egr.eai.server;

public final class LockedSession implements AutoCloseable
{
    private final IServerSession session;
    private final ISessionContext context;
    private Runnable release;

    /** release gives the lock, which the caller holds, back. */
    public LockedSession(final IServerSession session, final ISessionContext context, final Runnable release)
    {
        this.session = session;
        this.context = context;
        this.release = release;
    }

    public IServerSession getSession() { return session; }

    public ISessionContext getSessionContext() { return context; }

    /** Releases the lock; later calls do nothing. */
    @Override
    public synchronized void close()
    {
        if (release != null) {
            release.run();
            release = null;
        }
    }
}
