// Stand-in for the Orchestra server's API (emds.*): a thread's transaction with its JDBC connection, members and post-processing steps.
package emds.epi.impl.context;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A context opened while another one is open on the same thread joins it: it shares the connection,
 * its commit and rollback only mark (a rollback makes the transaction rollback-only), and only the
 * outermost handle commits or rolls back. A context opened while the current one is closing (from a
 * member's close()) starts a transaction of its own.
 */
public final class RuntimeContext
{
	public static final String DATABASECONTEXT = "DATABASECONTEXT";

	private static final Logger logger = Logger.getLogger("emds.runtime");

	private static final ThreadLocal<Deque<RuntimeContext>> contexts = new ThreadLocal<Deque<RuntimeContext>>()
	{
		@Override
		protected Deque<RuntimeContext> initialValue()
		{
			return new ArrayDeque<RuntimeContext>();
		}
	};

	private static volatile String databaseURL;
	private static volatile String databaseUser;
	private static volatile String databasePassword;

	private final List<TransactionAdapter> members = new ArrayList<TransactionAdapter>();
	private final List<ContextExec> postProcessing = new ArrayList<ContextExec>();
	private Connection connection;
	private int openHandles;
	private boolean rollbackOnly;
	private boolean committed;
	private boolean closing;
	private boolean closed;

	private RuntimeContext()
	{
	}

	/**
	 * Tells how the DATABASECONTEXT connections are opened (DriverManager, auto-commit off).
	 */
	public static void setDatabase(String jdbcUrl, String user, String password)
	{
		databaseURL = jdbcUrl;
		databaseUser = user;
		databasePassword = password;
	}

	/**
	 * Opens a context on this thread. Both kinds join the transaction of a context that is already open.
	 */
	public static RuntimeContextHandle createContext(boolean transactional)
	{
		Deque<RuntimeContext> stack = contexts.get();
		RuntimeContext current = stack.peek();
		if (current != null && !current.closing)
		{
			current.openHandles++;
			return new RuntimeContextHandle(current, false);
		}
		RuntimeContext context = new RuntimeContext();
		context.openHandles = 1;
		stack.push(context);
		return new RuntimeContextHandle(context, true);
	}

	/**
	 * The innermost context open on this thread.
	 * @throws IllegalStateException when no context is open
	 */
	public static RuntimeContext obtainContext()
	{
		RuntimeContext current = currentContext();
		if (current == null)
		{
			throw new IllegalStateException("No runtime context is open on thread " + Thread.currentThread().getName());
		}
		return current;
	}

	/**
	 * The innermost context open on this thread, or null when there is none.
	 */
	public static RuntimeContext currentContext()
	{
		return contexts.get().peek();
	}

	/**
	 * The object of the context with the given name; "DATABASECONTEXT" is the context's JDBC connection,
	 * opened on first use.
	 */
	public <T> T getContextObject(String name, Class<T> type) throws EpiBaseException
	{
		if (!DATABASECONTEXT.equals(name))
		{
			throw new ConfigurationException("Unknown context object: " + name);
		}
		if (!type.isAssignableFrom(Connection.class))
		{
			throw new ConfigurationException("The context object " + name + " is a java.sql.Connection, not a " + type.getName());
		}
		if (closed)
		{
			throw new ConfigurationException("The runtime context is already closed");
		}
		if (connection == null)
		{
			String url = databaseURL;
			if (url == null)
			{
				throw new ConfigurationException("No database configured for the runtime context (RuntimeContext.setDatabase)");
			}
			try
			{
				Connection opened = DriverManager.getConnection(url, databaseUser, databasePassword);
				opened.setAutoCommit(false);
				connection = opened;
			}
			catch (SQLException e)
			{
				throw new TechnicalException(e, true);
			}
		}
		return type.cast(connection);
	}

	/**
	 * Adds a member whose close() runs when the outermost context closes.
	 */
	public void registerMember(TransactionAdapter member)
	{
		if (closed)
		{
			throw new IllegalStateException("The runtime context is already closed");
		}
		members.add(member);
	}

	/**
	 * Adds a step that runs after the outermost context has closed, outside it.
	 */
	public void addPostProcessing(ContextExec step)
	{
		if (closed)
		{
			throw new IllegalStateException("The runtime context is already closed");
		}
		postProcessing.add(step);
	}

	void commit(boolean outermost)
	{
		checkOpen();
		if (!outermost)
		{
			return;
		}
		if (rollbackOnly)
		{
			rollbackConnection();
			throw new IllegalStateException("The transaction was rolled back: a nested context rolled it back");
		}
		if (connection != null)
		{
			try
			{
				connection.commit();
			}
			catch (SQLException e)
			{
				rollbackConnection();
				throw new IllegalStateException("Commit failed: " + e.getMessage(), e);
			}
		}
		committed = true;
	}

	void rollback(boolean outermost)
	{
		if (closed)
		{
			return;
		}
		if (!outermost)
		{
			rollbackOnly = true;
			return;
		}
		rollbackConnection();
	}

	void close(boolean outermost, boolean finished)
	{
		if (closed)
		{
			return;
		}
		openHandles--;
		if (!outermost)
		{
			if (!finished)
			{
				// closing without commit is a rollback
				rollbackOnly = true;
			}
			return;
		}
		if (openHandles > 0)
		{
			logger.warning("Runtime context closed while " + openHandles + " nested context(s) are still open");
		}
		closeOutermost();
	}

	private void closeOutermost()
	{
		closing = true;
		int state = committed ? TransactionAdapter.STATE_COMMITTED : TransactionAdapter.STATE_ROLLED_BACK;
		try
		{
			// members may register further members or post-processing steps while they run
			for (int i = 0; i < members.size(); i++)
			{
				TransactionAdapter member = members.get(i);
				member.setProtocollState(state);
				try
				{
					member.close();
				}
				catch (RuntimeException e)
				{
					logger.log(Level.SEVERE, "A transaction member failed at the end of the runtime context", e);
				}
			}
		}
		finally
		{
			releaseConnection();
			closed = true;
			Deque<RuntimeContext> stack = contexts.get();
			stack.remove(this);
			if (stack.isEmpty())
			{
				contexts.remove();
			}
		}
		for (ContextExec step : postProcessing)
		{
			try
			{
				step.executeMethod();
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "A post-processing step of the runtime context failed", e);
			}
		}
	}

	private void checkOpen()
	{
		if (closed)
		{
			throw new IllegalStateException("The runtime context is already closed");
		}
	}

	private void rollbackConnection()
	{
		if (connection != null)
		{
			try
			{
				connection.rollback();
			}
			catch (SQLException e)
			{
				logger.log(Level.SEVERE, "Rollback of the runtime context's connection failed", e);
			}
		}
	}

	private void releaseConnection()
	{
		if (connection == null)
		{
			return;
		}
		// whatever was not committed is rolled back
		rollbackConnection();
		try
		{
			connection.close();
		}
		catch (SQLException e)
		{
			logger.log(Level.WARNING, "Closing the runtime context's connection failed", e);
		}
		connection = null;
	}
}
