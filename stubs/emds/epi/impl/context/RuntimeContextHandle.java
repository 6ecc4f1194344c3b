// Stand-in for the Orchestra server's API (emds.*): the opener's handle to commit, roll back and close a runtime context.
package emds.epi.impl.context;

public final class RuntimeContextHandle
{
	private final RuntimeContext context;
	private final boolean outermost;
	private boolean closed;

	RuntimeContextHandle(RuntimeContext context, boolean outermost)
	{
		this.context = context;
		this.outermost = outermost;
	}

	/**
	 * Commits the transaction when this is the outermost handle; a nested handle leaves that to the outermost one.
	 * @throws IllegalStateException when the commit fails
	 */
	public void commit()
	{
		if (outermost)
		{
			context.commit();
		}
	}

	/**
	 * Rolls the transaction back when this is the outermost handle; a nested handle leaves that to the outermost one.
	 */
	public void rollback()
	{
		if (outermost)
		{
			context.rollbackConnection();
		}
	}

	/**
	 * Closing the outermost handle ends the transaction; whatever it did not commit is rolled back.
	 */
	public void close()
	{
		if (outermost && !closed)
		{
			closed = true;
			context.close();
		}
	}
}
