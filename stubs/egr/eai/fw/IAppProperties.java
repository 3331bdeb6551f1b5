// Stand-in for the host server (not the real one): the application's properties.
package egr.eai.fw;

import java.util.Optional;

public interface IAppProperties
{
    Optional<String> getProperty(String key);
}
