// Stand-in for the host server (not the real one): the part of the system a log message comes from.
package egr.eai.fw;

public final class LogFacility
{
    private final String name;

    LogFacility(final String name)
    {
        this.name = name;
    }

    public static LogFacility get(final Class<?> clazz)
    {
        return new LogFacility(clazz.getName());
    }

    @Override
    public String toString() { return name; }
}
