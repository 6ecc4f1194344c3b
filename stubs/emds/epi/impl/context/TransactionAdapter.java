// Stand-in for the Orchestra server's API (emds.*): a member told when the runtime context's transaction ends.
package emds.epi.impl.context;

public abstract class TransactionAdapter
{
	public static final int STATE_OPEN = 0;
	public static final int STATE_COMMITTED = 1;
	public static final int STATE_ROLLED_BACK = 2;

	private int protocollState = STATE_OPEN;

	/**
	 * Called when the outermost context closes, while that context is still current.
	 */
	public abstract void close();

	/**
	 * 1 when the transaction was committed, 2 when it was rolled back, 0 while it is open.
	 */
	public int getProtocollState()
	{
		return protocollState;
	}

	void setProtocollState(int protocollState)
	{
		this.protocollState = protocollState;
	}
}
