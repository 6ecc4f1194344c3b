package ixvarex.worklist.model;

/**
 * Units of escalation times
 */
public enum TimeUnit
{
	SECOND, MINUTE, HOUR, DAY, MONTH, YEAR
}
