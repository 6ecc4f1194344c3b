// Stand-in for the Orchestra server's API (emds.*): a thread's transaction with its JDBC connection, members and post-processing steps.
package emds.epi.impl.context;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A context opened while another one is open on the same thread joins it: it shares the connection and the
 * transaction, and only the outermost handle commits or rolls back.
 */
public final class RuntimeContext
{
	private static final Logger logger = Logger.getLogger("emds.runtime");

	private static final ThreadLocal<RuntimeContext> contexts = new ThreadLocal<RuntimeContext>();

	private static volatile String databaseURL;
	private static volatile String databaseUser;
	private static volatile String databasePassword;

	private final List<TransactionAdapter> members = new ArrayList<TransactionAdapter>();
	private final List<ContextExec> postProcessing = new ArrayList<ContextExec>();
	private Connection connection;
	private boolean committed;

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
		RuntimeContext current = contexts.get();
		if (current != null)
		{
			return new RuntimeContextHandle(current, false);
		}
		RuntimeContext context = new RuntimeContext();
		contexts.set(context);
		return new RuntimeContextHandle(context, true);
	}

	/**
	 * The context open on this thread.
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
	 * The context open on this thread, or null when there is none.
	 */
	public static RuntimeContext currentContext()
	{
		return contexts.get();
	}

	/**
	 * The context's JDBC connection (the object named "DATABASECONTEXT"), opened on first use.
	 */
	public <T> T getContextObject(String name, Class<T> type) throws EpiBaseException
	{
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
		members.add(member);
	}

	/**
	 * Adds a step that runs after the outermost context has closed, outside it.
	 */
	public void addPostProcessing(ContextExec step)
	{
		postProcessing.add(step);
	}

	void commit()
	{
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

	void close()
	{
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
			contexts.remove();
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

	void rollbackConnection()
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
