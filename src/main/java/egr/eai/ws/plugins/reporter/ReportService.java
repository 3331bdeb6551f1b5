package egr.eai.ws.plugins.reporter;

import egr.eai.exceptions.ArgumentException;
import egr.eai.server.IHttpExchange;
import egr.eai.server.LockedSession;
import egr.eai.ws.plugins.commons.exceptions.ExportException;
import egr.eai.ws.plugins.commons.exceptions.ViewNotFoundException;
import egr.generic.ObjectKey;

import java.text.ParseException;

/**
 * Contract for producing one report from an export request and a template key into a file;
 * implementations come from a ReportServiceProvider.
 */
public interface ReportService
{
	/**
	 * Generates a report.
	 *
	 * @param exchange        The HTTP-exchange
	 * @param lockedSession   The locked session
	 * @param exportRequest   The export request JSON (sessionId, viewId, ...)
	 * @param projectKey      The project key
	 * @param templateKey     The template key
	 * @param outPath         The path of the PDF file to write
	 * @throws IllegalArgumentException The argument exception
	 * @throws ExportException          The export exception
	 */
	void generateReport(IHttpExchange exchange, LockedSession lockedSession,
						String exportRequest, ObjectKey projectKey,
						String templateKey, String outPath)
			throws IllegalArgumentException, ExportException, ParseException, ViewNotFoundException,
			ArgumentException;
}
