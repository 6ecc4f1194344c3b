package ixvarex.worklist.failure;

/**
 * Thrown when a work list item does not exist.
 */
public class WorkListItemNotFoundException extends WorkListException
{
	static final private long serialVersionUID = 7021535980348815276L;

	public WorkListItemNotFoundException(String msg, boolean retryAllowed)
	{
		super(msg, retryAllowed);
	}
}
