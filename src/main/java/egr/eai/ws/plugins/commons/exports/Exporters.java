/*
 * Generates a report by handing the request to the reporter plugin at runtime. It looks the plugin
 * up by qualified name, requires it to be enabled and backed by a Java implementation, then uses
 * reflection to call getReportService() and, on that service, a six-argument generateReport. Every
 * failure on the way is rethrown as ReporterException.
 */
package egr.eai.ws.plugins.commons.exports;

import egr.asotils.eaiws.Plugin;
import egr.eai.fw.IJavaPluginProxy;
import egr.eai.fw.IPlugin;
import egr.eai.fw.IPluginProxy;
import egr.eai.server.IHttpExchange;
import egr.eai.server.LockedSession;
import egr.eai.ws.plugins.reporter.ReporterException;
import egr.generic.ObjectKey;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Exporters {
    public static void generateReport(Plugin plugin, IHttpExchange exchange, LockedSession lockedSession,
                                      String exportRequest, ObjectKey projectKey, String templateKey,
                                      String outPath
    ) throws ReporterException {
        try {
            // locate the reporter plugin by its qualified name
            IPluginProxy reporterProxy = plugin.getApp()
                                               .getPluginManager()
                                               .getPlugin("eaiws::plugin::reporter");
            if(reporterProxy == null || !reporterProxy.isEnabled()) {
                throw new IllegalStateException(
                        "Reporter plugin is not available or enabled!");
            }
            
            // obtain the plugin implementation (IJavaPluginProxy) and then call
            // getReportService() via reflection
            IPlugin pluginImpl = null;
            // Only a Java plugin proxy exposes an implementation; any other proxy leaves
            // pluginImpl null and fails below.
            if(reporterProxy instanceof IJavaPluginProxy jReporterProxy) {
                pluginImpl = jReporterProxy.getImplementation();
            }
            
            if(pluginImpl == null) {
                throw new IllegalStateException(
                        "Could not find reporter plugin implementation!");
            }
            
            // getMethod finds only public methods, inherited ones included, so the no-argument
            // getReportService must be public.
            Method getReportService = pluginImpl.getClass()
                                                .getMethod("getReportService");
            Object reportService = getReportService.invoke(pluginImpl);
            if(reportService == null) {
                throw new IllegalStateException("Failed to retrieve ReportService");
            }
            
            // call the generateReport method on the ReportService instance via reflection
            Method generateReport = reportService.getClass()
                                                 .getMethod("generateReport",
                                                            IHttpExchange.class,
                                                            LockedSession.class,
                                                            String.class, ObjectKey.class,
                                                            String.class, String.class
                                                 );
            
            // The parameter types above must match the service's declared signature exactly, or
            // the lookup throws NoSuchMethodException; the return value is ignored, and exceptions
            // thrown inside arrive wrapped in InvocationTargetException.
            generateReport.invoke(reportService, exchange, lockedSession, exportRequest,
                                  projectKey, templateKey, outPath
            );
        }
        catch(RuntimeException | IllegalAccessException | NoSuchMethodException | InvocationTargetException ex) {
            // The IllegalStateExceptions thrown above are RuntimeExceptions, so they are wrapped
            // here too, with the original as the cause.
            throw new ReporterException("Failed to generate pdf report through ReportService!", ex);
        }
    }
}
