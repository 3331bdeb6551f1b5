// Stand-in for the host server (not the real one): a reference that is given up with dispose().
package egr.generic;

public final class DispRef<T>
{
    private T object;

    private DispRef(final T object)
    {
        this.object = object;
    }

    public static <T> DispRef<T> wrap(final T object)
    {
        return new DispRef<>(object);
    }

    public synchronized T get()
    {
        if (object == null)
            throw new ObjectDisposedException("reference was disposed");
        return object;
    }

    public synchronized void dispose()
    {
        object = null;
    }
}
