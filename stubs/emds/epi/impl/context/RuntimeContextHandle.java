// Stand-in for the Orchestra server's API (emds.*): the opener's handle to commit, roll back and close a runtime context.
package emds.epi.impl.context;

public final class RuntimeContextHandle
{
	private final RuntimeContext context;
	private final boolean outermost;
	private boolean finished;
	private boolean closed;

	RuntimeContextHandle(RuntimeContext context, boolean outermost)
	{
		this.context = context;
		this.outermost = outermost;
	}

	/**
	 * Commits the transaction when this is the outermost handle; a nested handle only marks its part as done.
	 * @throws IllegalStateException when the commit fails or a nested context rolled the transaction back
	 */
	public void commit()
	{
		if (closed)
		{
			throw new IllegalStateException("The runtime context handle is already closed");
		}
		finished = true;
		context.commit(outermost);
	}

	/**
	 * Rolls the transaction back when this is the outermost handle; a nested handle makes it rollback-only.
	 */
	public void rollback()
	{
		if (closed)
		{
			return;
		}
		finished = true;
		context.rollback(outermost);
	}

	/**
	 * Closes the context; closing without commit is a rollback. Closing the outermost handle ends the transaction.
	 */
	public void close()
	{
		if (closed)
		{
			return;
		}
		closed = true;
		context.close(outermost, finished);
	}
}
