// Stand-in for the host server (not the real one): opens the client sessions and hands them out.
package egr.eai.server;

import egr.eai.basket.BasketInitializationException;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.LocaleInitializationException;
import egr.eai.fw.StartupFileException;
import egr.eai.fw.fscache.FileCacheConfigurationException;
import egr.eai.fw.licensing.LicenseManagementException;
import egr.eai.project.ProjectInitializationException;
import egr.generic.Pair;

import java.util.List;
import java.util.UUID;

public interface ISessionManager
{
    /** Opens a session; the arguments name its basket file as ("basket", path). */
    UUID openSession(List<Pair<String, String>> args)
        throws LicenseManagementException, SessionInitializationException, FileCacheConfigurationException,
            BasketInitializationException, ArgumentException, SessionLimitException, StartupFileException,
            LocaleInitializationException, DataRegistrationException, ProjectInitializationException,
            SessionOpenDeniedException;

    /** The session, locked for the caller until the result is closed. */
    LockedSession acquireSession(UUID id) throws UnknownSessionException, SessionResumeException;
}
