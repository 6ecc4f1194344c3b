// Stand-in for the Orchestra server's API (emds.*): the worklist's SQL statements, read once from /sql/worklist_statements.properties.
package emds.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class SQLStatementRepository
{
	public static final String RESOURCE = "/sql/worklist_statements.properties";

	private static Properties statements;

	/**
	 * The statement stored under the key.
	 * @throws IllegalStateException when the statement file or the key is missing
	 */
	public static String get(String key)
	{
		String statement = load().getProperty(key);
		if (statement == null || statement.trim().length() == 0)
		{
			throw new IllegalStateException("No SQL statement for the key " + key + " in " + RESOURCE);
		}
		return statement.trim();
	}

	private static synchronized Properties load()
	{
		if (statements == null)
		{
			Properties loaded = new Properties();
			try (InputStream in = SQLStatementRepository.class.getResourceAsStream(RESOURCE))
			{
				if (in == null)
				{
					throw new IllegalStateException("The SQL statement file " + RESOURCE + " is not on the class path");
				}
				loaded.load(in);
			}
			catch (IOException e)
			{
				throw new IllegalStateException("Reading the SQL statement file " + RESOURCE + " failed", e);
			}
			statements = loaded;
		}
		return statements;
	}
}
