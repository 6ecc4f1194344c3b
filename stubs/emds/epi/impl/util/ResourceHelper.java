// Stand-in for the Orchestra server's API (emds.*): closes JDBC statements and result sets quietly.
package emds.epi.impl.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ResourceHelper
{
	private static final Logger logger = Logger.getLogger("emds.runtime");

	public static void close(Statement statement)
	{
		if (statement == null)
		{
			return;
		}
		try
		{
			statement.close();
		}
		catch (SQLException e)
		{
			logger.log(Level.FINE, "Closing a statement failed", e);
		}
	}

	public static void close(ResultSet resultSet)
	{
		if (resultSet == null)
		{
			return;
		}
		try
		{
			resultSet.close();
		}
		catch (SQLException e)
		{
			logger.log(Level.FINE, "Closing a result set failed", e);
		}
	}
}
