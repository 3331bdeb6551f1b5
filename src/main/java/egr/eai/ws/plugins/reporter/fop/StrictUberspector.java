/*
 * Velocity introspector that adds a name-based block list to SecureUberspector. Templates cannot
 * read the class property or call any method whose name is listed, on any object. A blocked lookup
 * is logged as a warning and returns null, leaving Velocity to treat the reference as unresolved.
 */
package egr.eai.ws.plugins.reporter.fop;

import egr.eai.ws.plugins.commons.exports.ExportPlugin;

import java.util.Set;

import org.apache.velocity.util.introspection.Info;
import org.apache.velocity.util.introspection.SecureUberspector;
import org.apache.velocity.util.introspection.VelMethod;
import org.apache.velocity.util.introspection.VelPropertyGet;

public class StrictUberspector extends SecureUberspector {
    /**
     * Matching is by exact, case-sensitive name on any type. Set.of rejects duplicates, so adding
     * a name already present fails class initialization.
     */
    private static final Set<String> BLOCKED_METHODS = Set.of(
            "getClass",
            "forName",
            "getConstructor",
            "getConstructors",
            "getDeclaredConstructor",
            "getMethod",
            "getMethods",
            "getDeclaredMethod",
            "getDeclaredField",
            "getDeclaredFields",
            "setAccessible",
            "newInstance",
            "openConnection",
            "getRuntime",
            "exec",
            "exit",
            "halt",
            "sleep",
            "interrupt",
            "setContextClassLoader",
            "getDeclaredClasses",
    	    "getClassLoader"
    );

    @Override
    public VelPropertyGet getPropertyGet(Object obj, String identifier, Info info) {
        // Catches $obj.class style property access, which would otherwise resolve to getClass
        // through the property getter.
        if ("class".equals(identifier)) {
            logWarn("Blocked access to .class via: " + obj);
            return null;
        }
        return super.getPropertyGet(obj, identifier, info);
    }

    @Override
    public VelMethod getMethod(Object obj, String methodName, Object[] args, Info info) {
        if (BLOCKED_METHODS.contains(methodName)) {
            logWarn("Blocked reflection method: " + methodName + " on " + obj.getClass().getName());
            return null;
        }
        return super.getMethod(obj, methodName, args, info);
    }

    private void logWarn(String msg) {
        ExportPlugin.LOG.warn("[StrictUberspector] " + msg);
    }
}
