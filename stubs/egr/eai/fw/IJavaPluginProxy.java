// Stand-in for the host server (not the real one): the proxy of a plug-in written in Java.
package egr.eai.fw;

public interface IJavaPluginProxy extends IPluginProxy
{
    /** The plug-in object, or null while it is not loaded. */
    IPlugin getImplementation();
}
