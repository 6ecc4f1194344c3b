package ixvarex.worklist.model;

/**
 * describes the EMail escalationrule
 * 
 * 
 */
public class EMailRule extends EscalationRule
{
	static final private long serialVersionUID = 2073440747652781845L;

	private String receiver;

	public EMailRule(String id, int expirationTime, TimeUnit timeUnit, String receiver) throws Exception
	{
		super(id, expirationTime, timeUnit);
		this.receiver = receiver;
	}

	/**
	 * Copy constructor. The receiver is an immutable String, so sharing the reference does not tie
	 * the copy to the source rule.
	 */
	public EMailRule(EMailRule rule)
	{
		super(rule);
		this.receiver = rule.getReceiver();
	}

	/**
	 * Returns the receiver
	 * 
	 * @return the receiver
	 */
	public String getReceiver()
	{
		return receiver;
	}

	/**
	 * Sets receiver
	 * 
	 * @param receiver
	 *            the receiver to set
	 */
	public void setReceiver(String receiver)
	{
		this.receiver = receiver;
	}
}
