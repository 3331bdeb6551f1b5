/*
 * Request body for a report that adds an output filename, page breaks, links to prepend and
 * append, template option overrides and free data to the export request.
 */
package egr.eai.ws.plugins.reporter;

import egr.eai.ws.plugins.commons.exports.ExportRequestBody;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ReportRequest extends ExportRequestBody
{
	public String filename;
	public List<PageBreak> pageBreaks;
	/**
	 * Both link lists default to immutable empty lists, so replace them rather than add to them;
	 * pageBreaks and templateOptions stay null unless they are set.
	 */
	public List<String> prependLinks = Collections.emptyList();
	public List<String> appendLinks = Collections.emptyList();
	/**
	 * The template options
	 */
	public Map<String, String> templateOptions;
	public Map<String, Object> data;

	public String getFilename()
	{
		return filename;
	}

	public List<PageBreak> getPageBreaks()
	{
		return pageBreaks;
	}

	public Map<String, String> getTemplateOptions()
	{
		return templateOptions;
	}

	public List<String> getPrependLinks()
	{
		return prependLinks;
	}

	public List<String> getAppendLinks()
	{
		return appendLinks;
	}
}
