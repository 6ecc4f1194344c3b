/*
 * Abstract base that holds the identifier, expiration time and unit of an escalation rule. The
 * checking constructor rejects bad values, while the copy constructor takes another rule's values
 * as they are. Only the identifier can be changed afterwards.
 */
package ixvarex.worklist.model;

import java.io.Serializable;

/**
 * Common part of the escalation rules: what happens when an entry is not handled in time
 */
public abstract class EscalationRule implements Serializable
{
	static final private long serialVersionUID = 7781204683012654390L;

	private String identifier;

	private int expirationTime;

	private TimeUnit unit;

	/**
	 * Throws IllegalArgumentException for a null unit or a negative time, so zero is allowed: a
	 * time of -1 with HOUR fails, and a time of 0 passes. The id itself is not checked.
	 */
	public EscalationRule(String id, int expirationTime, TimeUnit unit) throws Exception
	{
		if (unit == null)
		{
			throw new IllegalArgumentException("Escalation rule " + id + " has no time unit");
		}
		if (expirationTime < 0)
		{
			throw new IllegalArgumentException("Escalation rule " + id + " has a negative expiration time: " + expirationTime);
		}
		this.identifier = id;
		this.expirationTime = expirationTime;
		this.unit = unit;
	}

	public EscalationRule(EscalationRule rule)
	{
		this.identifier = rule.getIdentifier();
		this.expirationTime = rule.getExpirationTime();
		this.unit = rule.getUnit();
	}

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

	public TimeUnit getUnit()
	{
		return unit;
	}
}
