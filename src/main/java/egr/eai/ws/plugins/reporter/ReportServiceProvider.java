/*
 * Supplies the ReportService implementation that produces reports.
 */
package egr.eai.ws.plugins.reporter;

public interface ReportServiceProvider
{
	ReportService getReportService();
}
