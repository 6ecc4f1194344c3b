// Stand-in for the Orchestra server's API (emds.*): runs a job endlessly, one interval apart.
package emds.epi.decl.server.timer;

import emds.util.Duration;

public class PeriodicallyTimer
{
	private final Duration interval;

	/**
	 * @param interval the time before the first run and between two runs
	 */
	public PeriodicallyTimer(String name, int repetitions, Duration interval)
	{
		this.interval = interval;
	}

	public Duration getInterval()
	{
		return interval;
	}
}
