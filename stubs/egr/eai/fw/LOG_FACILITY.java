// Stand-in for the host server (not the real one): the log facility of the framework package.
package egr.eai.fw;

public final class LOG_FACILITY
{
    private static final LogFacility FACILITY = new LogFacility(LOG_FACILITY.class.getPackageName());

    private LOG_FACILITY() {}

    public static LogFacility get() { return FACILITY; }
}
