// Stand-in for the Orchestra server's API (emds.*): runs registered jobs periodically on a daemon thread.
package emds.epi.decl.server.timer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

public class TimerService
{
	private static final Logger logger = Logger.getLogger("emds.runtime");

	private final ScheduledExecutorService executor;
	private final Map<String, ScheduledRun> runs = new ConcurrentHashMap<String, ScheduledRun>();

	TimerService(final String name)
	{
		this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "Timer " + name);
			thread.setDaemon(true);
			return thread;
		});
	}

	/**
	 * Runs the job's execute() as the timer says, each run in a context of its own: committed when the run
	 * succeeds, rolled back when it fails. A job registered again under the same identifier replaces the earlier one.
	 */
	public void registerTimerJob(TimerJob job, PeriodicallyTimer timer) throws EpiBaseException
	{
		if (job == null || timer == null || timer.getInterval() == null)
		{
			throw new ConfigurationException("Timer job, timer and interval are required");
		}
		long interval = timer.getInterval().toMillis();
		if (interval <= 0)
		{
			throw new ConfigurationException("Interval of timer " + timer.getName() + " is not positive");
		}
		if (timer.getRepetitions() == 0)
		{
			return;
		}
		ScheduledRun run = new ScheduledRun(job, timer.getRepetitions(), interval);
		ScheduledRun earlier = runs.put(job.getIdentifier(), run);
		if (earlier != null)
		{
			earlier.cancel();
		}
		try
		{
			run.scheduleNext();
		}
		catch (RejectedExecutionException e)
		{
			runs.remove(job.getIdentifier(), run);
			throw new ConfigurationException("Timer service is shut down, job " + job.getIdentifier() + " not registered");
		}
	}

	void shutdown()
	{
		for (ScheduledRun run : runs.values())
		{
			run.cancel();
		}
		runs.clear();
		executor.shutdownNow();
	}

	private class ScheduledRun implements Runnable
	{
		private final TimerJob job;
		private final long interval;
		private int remaining;
		private volatile boolean cancelled;
		private volatile ScheduledFuture<?> future;

		ScheduledRun(TimerJob job, int repetitions, long interval)
		{
			this.job = job;
			this.remaining = repetitions;
			this.interval = interval;
		}

		void scheduleNext()
		{
			if (!cancelled)
			{
				future = executor.schedule(this, interval, TimeUnit.MILLISECONDS);
			}
		}

		void cancel()
		{
			cancelled = true;
			ScheduledFuture<?> current = future;
			if (current != null)
			{
				current.cancel(false);
			}
		}

		@Override
		public void run()
		{
			if (cancelled)
			{
				return;
			}
			boolean succeeded;
			try
			{
				succeeded = executeInContext();
			}
			catch (RuntimeException e)
			{
				logger.log(Level.SEVERE, "Context of timer job " + job.getIdentifier() + " failed", e);
				succeeded = false;
			}
			if (succeeded || !job.reExecuteOnError())
			{
				if (remaining > 0)
				{
					remaining--;
				}
			}
			if (remaining != 0)
			{
				try
				{
					scheduleNext();
				}
				catch (RejectedExecutionException e)
				{
					cancelled = true;
				}
			}
			if (remaining == 0 || cancelled)
			{
				runs.remove(job.getIdentifier(), this);
			}
		}

		private boolean executeInContext()
		{
			RuntimeContextHandle handle = RuntimeContext.createContext(true);
			try
			{
				job.execute();
				handle.commit();
				return true;
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "Timer job " + job.getIdentifier() + " (" + job.getDescription() + ") failed", e);
				handle.rollback();
				return false;
			}
			finally
			{
				handle.close();
			}
		}
	}
}
