/*
 * Defines an escalation rule kind that adds no fields to EscalationRule; both constructors simply
 * pass their arguments to the superclass.
 */
package ixvarex.worklist.model;

/**
 * Describes the Abort Escalation Rule
 * 
 * 
 */
public class AbortRule extends EscalationRule 
{
	static final private long serialVersionUID = 6185867208158329051L;

	public AbortRule(String id, int expirationTime, TimeUnit timeUnit) throws Exception 
	{
		super(id, expirationTime, timeUnit);
	}
	
	public AbortRule(AbortRule rule) 
	{
		super(rule);
	}
}
