/*
 * Mutable, bean-style form of an escalation rule for the monitor, with a no-argument constructor
 * and a setter for every field. Unlike the model EscalationRule, it does no checks, so a null unit
 * or a negative time can be set.
 */
package ixvarex.worklist.monitor;

import java.io.Serializable;

/**
 * Escalation rule as the monitor shows it; type is "ABORT", "EMAIL" or "DELEGATE"
 */
public class EscalationRuleWorklist implements Serializable
{
	static final private long serialVersionUID = 1209744716630348051L;

	private String identifier;

	private int expirationTime;

	/**
	 * Uses the monitor's own TimeUnitWorklist, which has the same constants as the model TimeUnit;
	 * because the types differ, values must be mapped between the two enums.
	 */
	private TimeUnitWorklist unit;

	private String type;

	private String receiver;

	private String delegate;

	public String getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier(String identifier)
	{
		this.identifier = identifier;
	}

	public int getExpirationTime()
	{
		return expirationTime;
	}

	public void setExpirationTime(int expirationTime)
	{
		this.expirationTime = expirationTime;
	}

	public TimeUnitWorklist getUnit()
	{
		return unit;
	}

	public void setUnit(TimeUnitWorklist unit)
	{
		this.unit = unit;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getReceiver()
	{
		return receiver;
	}

	public void setReceiver(String receiver)
	{
		this.receiver = receiver;
	}

	public String getDelegate()
	{
		return delegate;
	}

	public void setDelegate(String delegate)
	{
		this.delegate = delegate;
	}
}
