/*
 * Export helper for template-driven reports that combines the inherited export context with the
 * FOP template, merged template options and report-specific image and calculation utilities. Its
 * overrides expose the request as a ReportRequest and answer the base class's hooks from the
 * template descriptor and the options.
 */
package egr.eai.ws.plugins.reporter;

import egr.eai.exceptions.ArgumentException;
import egr.eai.server.IHttpExchange;
import egr.eai.server.LockedSession;
import egr.eai.ws.plugins.ReporterPlugin;
import egr.eai.ws.plugins.commons.exceptions.ViewNotFoundException;
import egr.eai.ws.plugins.commons.exports.ExportHelper;
import egr.eai.ws.plugins.commons.exports.model.ExportArticle;
import egr.eai.ws.plugins.commons.exports.utils.AbstractImageUtil;
import egr.eai.ws.plugins.reporter.fop.FopTemplate;
import egr.eai.ws.plugins.reporter.http.TemplateOptions;
import egr.eai.ws.plugins.reporter.util.CalculationUtil;
import egr.eai.ws.plugins.reporter.util.ImageUtil;
import egr.generic.ObjectKey;

import java.text.ParseException;
import java.util.Collections;
import java.util.List;

public class ReportHelper extends ExportHelper
{
	public final FopTemplate template;
	public final TemplateOptions templateOptions;
	private final ImageUtil imageUtil;
	private final CalculationUtil calculationUtil;

	public ReportHelper(ReporterPlugin plugin, IHttpExchange exchange, LockedSession lockedSession,
						ReportRequest exportRequest, FopTemplate template)
			throws ViewNotFoundException, ArgumentException, ParseException
	{
		this(plugin, exchange, lockedSession, exportRequest, null, template);
	}

	public ReportHelper(ReporterPlugin plugin, IHttpExchange exchange, LockedSession lockedSession,
						ReportRequest exportRequest, ObjectKey projectKey, FopTemplate template)
			throws ViewNotFoundException, ArgumentException
	{
		super(plugin, exchange, lockedSession, exportRequest, projectKey);
		this.template = template;
		// Built from the request's option overrides, the template's own options and the session,
		// with the inherited supErrHandler; a null template throws here.
		this.templateOptions = new TemplateOptions(
				exportRequest.templateOptions, template.getTemplateOptions(), lockedSession, supErrHandler);
		// template and templateOptions are assigned first, so both are already set when this
		// helper is passed to ImageUtil and CalculationUtil.
		this.imageUtil = new ImageUtil(this);
		this.calculationUtil = new CalculationUtil(this);
	}

	@Override
	public ReportRequest getExportRequest()
	{
		// The constructor passes a ReportRequest to the base class, so this cast holds for the
		// stored request.
		return (ReportRequest) exportRequest;
	}

	@Override
	public AbstractImageUtil getImageUtil()
	{
		return this.imageUtil;
	}

	@Override
	public egr.eai.ws.plugins.commons.exports.calc.CalculationUtil getCalculationUtil()
	{
		return this.calculationUtil;
	}

	@Override
	public boolean hideArticleCalculation(ExportArticle article)
	{
		// Hidden only for a set-article part that is not a subtotal, and only when the option to
		// show set child prices is off; a subtotal line keeps its calculation.
		return !article.getIsSubTotal() && article.getIsSetArticlePart() && !templateOptions.isShowSetChildPrices();
	}

	@Override
	public boolean ignoreFallbackTexts()
	{
		return template.getDescriptor().isIgnoreFallbackTexts();
	}

	public List<PageBreak> getPageBreaks()
	{
		if (getExportRequest().pageBreaks == null)
		{
			// A request without page breaks yields an immutable empty list, so callers can iterate
			// without a null check.
			return Collections.emptyList();
		}
		return getExportRequest().pageBreaks;
	}
}
