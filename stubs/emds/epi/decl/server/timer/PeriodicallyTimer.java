// Stand-in for the Orchestra server's API (emds.*): runs a job a number of times (-1: endlessly), one interval apart.
package emds.epi.decl.server.timer;

import emds.util.Duration;

public class PeriodicallyTimer
{
	private final String name;
	private final int repetitions;
	private final Duration interval;

	/**
	 * @param repetitions how often the job runs; -1 for endlessly
	 * @param interval the time before the first run and between two runs
	 */
	public PeriodicallyTimer(String name, int repetitions, Duration interval)
	{
		this.name = name;
		this.repetitions = repetitions;
		this.interval = interval;
	}

	public String getName()
	{
		return name;
	}

	public int getRepetitions()
	{
		return repetitions;
	}

	public Duration getInterval()
	{
		return interval;
	}
}
