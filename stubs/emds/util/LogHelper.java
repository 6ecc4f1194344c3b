// Stand-in for the Orchestra server's API (emds.*): logs errors through java.util.logging.
package emds.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogHelper
{
	private static final Logger logger = Logger.getLogger("emds.runtime");

	public static void logError(String message, Throwable error)
	{
		logger.log(Level.SEVERE, message, error);
	}
}
