package egr.eai.ws.plugins.reporter;

import egr.eai.exceptions.ArgumentException;
import egr.eai.server.IHttpExchange;
import egr.eai.server.LockedSession;
import egr.eai.ws.plugins.commons.exceptions.ExportException;
import egr.eai.ws.plugins.commons.exceptions.ViewNotFoundException;
import egr.generic.ObjectKey;

import java.text.ParseException;

/**
 * Contract for producing one report from a stored request id and a template key, in a given view
 * and language; implementations come from a ReportServiceProvider.
 */
public interface ReportService
{
	/**
	 * Generates a report.
	 *
	 * @param exchange        The HTTP-exchange
	 * @param lockedSession   The locked session
	 * @param reportRequestId The report request id
	 * @param templateKey     The template key
	 * @param view            The view type
	 * @param language        The required language.
	 * @throws IllegalArgumentException The argument exception
	 * @throws ExportException          The export exception
	 */
	void generateReport(IHttpExchange exchange, LockedSession lockedSession,
						String reportRequestId, ObjectKey templateKey,
						String view, String language)
			throws IllegalArgumentException, ExportException, ParseException, ViewNotFoundException,
			ArgumentException;
}
