package ixvarex.worklist.model;

/**
 * describes the delegation escalationrule
 * 
 * 
 */
public class DelegationRule extends EscalationRule
{
	static final private long serialVersionUID = 4634711886737646326L;

	/**
	 * Only meaningful for delegation. The rule hands the item to the credential with this ID.
	 */
	private String delegateID;

	public DelegationRule(String id, int expirationTime, TimeUnit timeUnit, String delegateID) throws Exception
	{
		super(id, expirationTime, timeUnit);
		this.delegateID = delegateID;
	}

	/**
	 * Copy constructor. The delegate ID is an immutable String, so sharing the reference does not
	 * tie the copy to the source rule.
	 */
	public DelegationRule(DelegationRule rule)
	{
		super(rule);
		this.delegateID = rule.getDelegate();
	}

	/**
	 * Returns the ID of the delegate.
	 * 
	 * @return the delegate
	 */
	public String getDelegate()
	{
		return delegateID;
	}

	/**
	 * Sets the ID of the delegate
	 * 
	 * @param delegate
	 *            the delegate to set
	 */
	public void setDelegate(String delegate)
	{
		this.delegateID = delegate;
	}

}
