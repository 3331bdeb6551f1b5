// Stand-in for the host server (not the real one): knows the loaded plug-ins by their qualified names.
package egr.eai.fw;

public interface IPluginManager
{
    /** The plug-in loaded under the name, or null. */
    IPluginProxy getPlugin(String qualifiedName);
}
