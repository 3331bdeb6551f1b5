/*
 * Runnable that builds the article list and report parameters from a ReportHelper and then renders
 * the template to outPath. A volatile cancel flag, set through FutureReportTask.cancel, is checked
 * before any work and again before rendering. A cancelled task therefore skips generation, but a
 * render already in progress is not stopped. Checked errors are rethrown unchecked so the future
 * records them for the executor's afterExecute log, and taskInfo supplies the text of those log
 * lines.
 */
package egr.eai.ws.plugins.reporter.concurrent;

import egr.eai.basket.InconsistentStateException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.server.IServerSession;
import egr.eai.ws.plugins.commons.exceptions.ViewNotFoundException;
import egr.eai.ws.plugins.reporter.ArticleList;
import egr.eai.ws.plugins.reporter.ArticleListBuilder;
import egr.eai.ws.plugins.reporter.ReportFactory;
import egr.eai.ws.plugins.reporter.ReportHelper;
import egr.eai.ws.plugins.reporter.fop.FopTemplate;
import egr.eai.ws.plugins.reporter.template.ReportException;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Wrapper class for report generation.
 * It builds the report data and generates the report; it can be canceled before generation starts.
 * <p>
 * Works closely with {@link FutureReportTask}, build by {@link ReporterThreadPoolExecutor}.
 */
public class ReportTask implements Runnable
{
	/**
	 * Volatile so that a cancel made from another thread is seen by the worker running run().
	 */
	private volatile boolean canceled = false;

	private final String id;
	private final ReportHelper helper;
	private final String outPath;
	private final FopTemplate template;

	public ReportTask(ReportHelper helper, String outPath)
	{
		// The random id tells tasks apart in the log text built by taskInfo.
		this.id = UUID.randomUUID().toString();
		this.helper = helper;
		this.outPath = outPath;
		this.template = helper.template;
	}

	@Override
	public void run()
	{
		if (canceled)
		{
			return;
		}

		ArticleList articleList = null;
		Map<String, Object> parameters = null;
		try
		{
			articleList = ArticleListBuilder.build(helper, this);
			parameters = ReportFactory.getReportParameters(helper, articleList);
			// Second check, so that a cancel arriving while the data was being built skips the
			// render.
			if (canceled)
			{
				return;
			}
			helper.template.generate(articleList.getArticles(), parameters, outPath, helper);
		}
		catch (InconsistentStateException | ViewNotFoundException | ArgumentException | NameNotFoundException | ReportException | MalformedURLException ex)
		{
			// run cannot throw checked exceptions, so they are wrapped; FutureTask stores the
			// wrapper and afterExecute later logs it.
			throw new RuntimeException(ex);
		}
		finally
		{
			// Runs after success, cancel or failure alike, and empties the article list and
			// parameter map once the render no longer needs them.
			if (articleList != null && articleList.getArticles() != null)
			{
				articleList.getArticles().clear();
			}
			if (parameters != null)
			{
				parameters.clear();
			}
		}
	}

	public void cancel()
	{
		this.canceled = true;
	}

	public boolean canceled()
	{
		return this.canceled;
	}

	public String getId()
	{
		return this.id;
	}

	public FopTemplate getTemplate()
	{
		return this.template;
	}

	public IServerSession getSession()
	{
		return this.helper.session;
	}

	public String taskInfo(Thread thread)
	{
		String key = getTemplate().getUniqueKey();
		String name = getTemplate().getName(Locale.ENGLISH);
		String isOWDS = Boolean.toString(getTemplate().getRemoteTemplateData() != null);
		String version = getTemplate().getVersion();
		if (version == null)
		{
			version = "N/A";
		}
		String threadName = "N/A";
		String threadId = "N/A";
		if (thread != null)
		{
			threadId = Long.toString(thread.threadId());
			threadName = thread.getName();
		}
		String sessionId = getSession().getSessionId().toString();
		String lineBreak = "";
		// Joins 36 single spaces with an empty separator, so each field below starts on a new line
		// indented by 36 spaces.
		lineBreak = String.join(lineBreak, Collections.nCopies(12 * 3, " "));
		lineBreak = "\n" + lineBreak;
		return String.format("%skey: %s;%sname: %s;%sis-owds-template: %s;%sversion: %s;%ssession-id: %s;%stask-id: " +
						"%s;%sthread-id: %s;%sthread-name: %s;",
				lineBreak, key, lineBreak, name, lineBreak, isOWDS, lineBreak, version, lineBreak, sessionId,
				lineBreak, getId(), lineBreak, threadId, lineBreak, threadName);
	}
}
