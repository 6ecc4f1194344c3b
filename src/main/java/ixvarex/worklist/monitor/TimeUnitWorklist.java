package ixvarex.worklist.monitor;

/**
 * Time units of escalation rules as the monitor shows them
 */
public enum TimeUnitWorklist
{
	SECOND, MINUTE, HOUR, DAY, MONTH, YEAR
}
