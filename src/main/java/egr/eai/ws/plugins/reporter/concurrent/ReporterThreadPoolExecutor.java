/*
 * Thread pool for report tasks that wraps each submitted task in a FutureReportTask. Around each
 * run it logs the task's details from taskInfo and whether the task started, completed or failed.
 * Threads come from a NamedThreadFactory named "reporter-pdf-pool".
 */
package egr.eai.ws.plugins.reporter.concurrent;

import egr.eai.ws.plugins.ReporterPlugin;
import egr.asotils.helper.NamedThreadFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ReporterThreadPoolExecutor extends ThreadPoolExecutor
{
	public ReporterThreadPoolExecutor(int corePoolSize,
									  int maximumPoolSize,
									  long keepAliveTime,
									  TimeUnit unit,
									  BlockingQueue<Runnable> workQueue,
									  RejectedExecutionHandler handler
	)
	{
		super(corePoolSize, corePoolSize, keepAliveTime, unit, workQueue,
				new NamedThreadFactory("reporter-pdf-pool"), handler);
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable)
	{
		// submit() goes through newTaskFor, so submitted tasks become FutureReportTask; a runnable
		// passed straight to execute() is not wrapped, and beforeExecute logs that it cannot
		// identify it.
		return new FutureReportTask<>(callable);
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value)
	{
		return new FutureReportTask<>(runnable, value);
	}

	@Override
	protected void beforeExecute(Thread thread, Runnable runnable)
	{
		super.beforeExecute(thread, runnable);

		ReportTask task = null;
		if (runnable instanceof FutureReportTask futureTask)
		{
			task = futureTask.getTask();
		}
		if (task == null)
		{
			ReporterPlugin.LOG.err("beforeExecute() failed to identify task!!!");
			return;
		}
		ReporterPlugin.LOG.info("Report task started! %s", task.taskInfo(thread));
	}

	@Override
	protected void afterExecute(Runnable runnable, Throwable error)
	{
		super.afterExecute(runnable, error);

		// afterExecute runs on the worker thread that ran the task, so this thread is the one
		// shown in the log.
		Thread thread = Thread.currentThread();
		FutureReportTask futureTask = null;
		if (runnable instanceof FutureReportTask futureReportTask)
		{
			futureTask = futureReportTask;
		}
		if (futureTask == null)
		{
			ReporterPlugin.LOG.err("afterExecute() failed to identify task!!!");
			return;
		}
		final ReportTask task = futureTask.getTask();
		// errors of the task are kept by the future, try to retrieve them
		if (error == null)
		{
			// FutureTask catches the task's exception itself, so error arrives null and the
			// outcome is read from the finished future. An ExecutionException yields the exception
			// thrown by run, and a cancel yields the CancellationException.
			try
			{
				futureTask.get();
			}
			catch (ExecutionException ex)
			{
				error = ex.getCause();
			}
			catch (CancellationException ex)
			{
				error = ex;
			}
			catch (InterruptedException ignored)
			{
			}
		}
		if (error != null)
		{
			ReporterPlugin.LOG.err(error, "Report task failed! %s", task.taskInfo(thread));
		}
		else
		{
			ReporterPlugin.LOG.info("Report task completed! %s", task.taskInfo(thread));
		}
	}
}
