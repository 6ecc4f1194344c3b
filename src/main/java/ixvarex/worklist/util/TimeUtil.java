package ixvarex.worklist.util;

import ixvarex.worklist.model.TimeUnit;

/**
 * Converts escalation times to milliseconds
 */
public class TimeUtil
{
	private static final long MILLIS_PER_SECOND = 1000L;

	private static final long MILLIS_PER_MINUTE = 60L * MILLIS_PER_SECOND;

	private static final long MILLIS_PER_HOUR = 60L * MILLIS_PER_MINUTE;

	private static final long MILLIS_PER_DAY = 24L * MILLIS_PER_HOUR;

	/**
	 * Returns the milliseconds of the amount of units; a month counts 30 days, a year 365 days
	 */
	public static long getTimeInMillis(int amount, TimeUnit unit)
	{
		switch (unit)
		{
			case SECOND:
				return amount * MILLIS_PER_SECOND;
			case MINUTE:
				return amount * MILLIS_PER_MINUTE;
			case HOUR:
				return amount * MILLIS_PER_HOUR;
			case DAY:
				return amount * MILLIS_PER_DAY;
			case MONTH:
				return amount * 30L * MILLIS_PER_DAY;
			case YEAR:
				return amount * 365L * MILLIS_PER_DAY;
			default:
				throw new IllegalArgumentException("Unknown time unit " + unit);
		}
	}
}
