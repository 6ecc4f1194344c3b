// Stand-in for the Orchestra server's API (emds.*): runs registered jobs periodically on a daemon thread.
package emds.epi.decl.server.timer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

public class TimerService
{
	private static final Logger logger = Logger.getLogger("emds.runtime");

	private final ScheduledExecutorService executor;

	TimerService(final String name)
	{
		this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "Timer " + name);
			thread.setDaemon(true);
			return thread;
		});
	}

	/**
	 * Runs the job's execute() endlessly, one interval apart, each run in a context of its own: committed when the run
	 * succeeds, rolled back when it fails.
	 */
	public void registerTimerJob(final TimerJob job, PeriodicallyTimer timer) throws EpiBaseException
	{
		long interval = timer.getInterval().toMillis();
		executor.scheduleWithFixedDelay(() -> execute(job), interval, interval, TimeUnit.MILLISECONDS);
	}

	void shutdown()
	{
		executor.shutdownNow();
	}

	private static void execute(TimerJob job)
	{
		RuntimeContextHandle handle = RuntimeContext.createContext(true);
		try
		{
			job.execute();
			handle.commit();
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Timer job " + job.getIdentifier() + " (" + job.getDescription() + ") failed", e);
			handle.rollback();
		}
		finally
		{
			handle.close();
		}
	}
}
