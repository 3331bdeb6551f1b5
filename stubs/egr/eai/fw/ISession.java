// Stand-in for the host server (not the real one): a client session.
package egr.eai.fw;

import egr.eai.server.ServerBase;

import java.net.URI;

public interface ISession
{
    /** The URL of an object the session generated or imported ("gen:" or "imp:" URI), or null. */
    URI getCachedObjectURL(URI uri, ServerBase serverBase);
}
