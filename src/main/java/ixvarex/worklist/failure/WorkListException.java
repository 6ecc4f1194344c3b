/*
 * Checked exception for worklist failures that carries, next to the message and cause, a retry
 * flag that every constructor sets.
 */
package ixvarex.worklist.failure;

/**
 * Failure of the worklist; the flag tells whether a retry is allowed.
 */
public class WorkListException extends Exception
{
	static final private long serialVersionUID = 3348217650913426871L;

	/**
	 * The flag is final and set once, so a thrown instance cannot change whether a retry is
	 * allowed.
	 */
	private final boolean retryAllowed;

	public WorkListException(String msg, boolean retryAllowed)
	{
		super(msg);
		this.retryAllowed = retryAllowed;
	}

	public WorkListException(Throwable cause, boolean retryAllowed)
	{
		super(cause);
		this.retryAllowed = retryAllowed;
	}

	public WorkListException(String msg, Throwable cause, boolean retryAllowed)
	{
		super(msg, cause);
		this.retryAllowed = retryAllowed;
	}

	public boolean isRetryAllowed()
	{
		return retryAllowed;
	}
}
