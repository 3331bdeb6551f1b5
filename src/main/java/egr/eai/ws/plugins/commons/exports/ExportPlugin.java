/*
 * Export plugin entry point: on construction it gives the plugin's logger to the shared static
 * LOG, and it looks up the statistics event manager from the application on request.
 */
package egr.eai.ws.plugins.commons.exports;

import egr.asotils.eaiws.Plugin;
import egr.eai.fw.ILogger;
import egr.eai.fw.IPluginProxy;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.fw.statistics.IStatsEventManager;

public class ExportPlugin extends Plugin {
    /**
     * Static and shared by all instances; each new plugin replaces the logger it wraps.
     */
    public static final PluginLogger LOG = new PluginLogger();
    
    public ExportPlugin(IPluginProxy proxy
    ) throws ServiceNotSupportedException {
        super(proxy);
        LOG.setLogger(getLogger());
    }
    
    @Override
    public final ILogger getLogger() {
        return super.getLogger();
    }
    
    public final IStatsEventManager getStatsEventManager() {
        // Looked up again from the application on each call.
        return (IStatsEventManager) getApp().tryGetAppService(IStatsEventManager.class);
    }
}
