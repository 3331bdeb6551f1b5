/*
 * FutureTask that remembers the ReportTask it wraps, so the executor's hooks can describe it and
 * cancelling the future also sets the task's own cancel flag.
 */
package egr.eai.ws.plugins.reporter.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Future class for {@link java.util.concurrent.Callable} and {@link java.lang.Runnable} tasks.
 *
 * @param <V> The callable return type
 */
public class FutureReportTask<V> extends FutureTask<V>
{
	private final ReportTask task;

	public FutureReportTask(Callable<V> callable)
	{
		super(callable);
		// A Callable carries no ReportTask, so getTask returns null for futures built this way.
		task = null;
	}

	public FutureReportTask(Runnable runnable, V result)
	{
		super(runnable, result);
		if (runnable instanceof ReportTask reportTask)
		{
			this.task = reportTask;
		}
		else
		{
			this.task = null;
		}
	}

	public ReportTask getTask()
	{
		return task;
	}

	@Override
	public boolean cancel(final boolean mayInterruptIfRunning)
	{
		// task.cancel runs even when super.cancel returns false, so a task that is already running
		// still sees the flag at its next check.
		boolean isCanceled = super.cancel(mayInterruptIfRunning);
		if (task != null)
		{
			task.cancel();
		}
		return isCanceled;
	}
}
