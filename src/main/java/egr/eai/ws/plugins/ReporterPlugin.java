/*
 * Reporter plugin entry point: constructing it with a plugin proxy sets up logging, creates the
 * shared PluginDataManager, registers a stats event type and publishes an HTTP request handler
 * whose report factory becomes the plugin's ReportService. All setup runs inside the constructor,
 * so getReportService returns the service once construction has finished.
 */
package egr.eai.ws.plugins;

import egr.asotils.helper.DebugConfigFactory;
import egr.eai.fw.IPluginProxy;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.fw.statistics.IStatsEventManager;
import egr.eai.fw.statistics.StatsManagerException;
import egr.eai.ws.plugins.commons.exports.ExportPlugin;
import egr.eai.ws.plugins.reporter.ReportService;
import egr.eai.ws.plugins.reporter.ReportServiceProvider;
import egr.eai.ws.plugins.reporter.Settings;
import egr.eai.ws.plugins.reporter.http.RequestHandler;
import egr.eai.ws.plugins.reporter.model.ReporterStatsEvent;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReporterPlugin extends ExportPlugin implements ReportServiceProvider {
  /**
   * Static, so it exists before any instance; PluginDataManager reads the i18n directory from it
   * while it is being built.
   */
  public static final Settings PLUGIN_SETTINGS = DebugConfigFactory.create(Settings.class);

  /**
   * Held here, because java.util.logging keeps loggers only weakly and would lose the level set on
   * a collected one.
   */
  private static final Logger FOP_FONTS_LOGGER = Logger.getLogger("org.apache.fop.complexscripts.fonts");

  private ReportService reportService;

  public ReporterPlugin(IPluginProxy proxy) throws ServiceNotSupportedException {
    super(proxy);
    init();
  }

  @Override
  public ReportService getReportService() {
      return reportService;
  }

  /**
   * The data manager singleton is created before the request handler, because
   * PluginDataManager.getInstance throws until initInstance has run.
   */
  private void init() {
    LOG.setPrefix("[REPORTER] ");

    // silence the java.util.logging output of org.apache.fop.complexscripts.fonts
    FOP_FONTS_LOGGER.setLevel(Level.OFF);

    // init singleton instance used internally
    PluginDataManager.initInstance(this);

    // Register stats events
    IStatsEventManager eventManager = getStatsEventManager();
    // Registration is skipped when no stats manager is available, and a failure is only logged so
    // the plugin still starts.
    if (eventManager != null) {
      try {
        eventManager.registerEventTypes(Arrays.asList(
            ReporterStatsEvent.class));
      } catch (RuntimeException | StatsManagerException ex) {
        LOG.err(ex, "Failed to register ReporterStatsEvent");
      }
    }

    // register the request handler
    RequestHandler handler = new RequestHandler(this);
    // The service field is taken from the handler before the handler is published under the
    // Reporter path.
    this.reportService = handler.getReportFactory();
    this.addService("/EAIWS/plugins/Reporter/", handler);
  }
}
