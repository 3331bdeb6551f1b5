// Stand-in for the host server (not the real one): the statistics manager refused a request.
package egr.eai.fw.statistics;

public class StatsManagerException extends Exception
{
    private static final long serialVersionUID = 1L;

    public StatsManagerException(final String message)
    {
        super(message);
    }
}
