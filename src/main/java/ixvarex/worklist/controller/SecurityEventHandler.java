package ixvarex.worklist.controller;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Passes the host's security events (a session signed out) on to the registered handlers.
 */
public class SecurityEventHandler
{
	private static final Logger logger = Logger.getLogger("emds.runtime");

	private static final List<SecurityEvent> handlers = new CopyOnWriteArrayList<SecurityEvent>();

	public interface SecurityEvent
	{
		void onDetachSession(String sessionIdentifier);
	}

	private SecurityEventHandler()
	{
	}

	public static void registerHandler(SecurityEvent handler)
	{
		if (handler != null)
		{
			handlers.add(handler);
		}
	}

	/**
	 * Called by the host's sign-out: tells every registered handler that the session is gone.
	 */
	public static void detachSession(String sessionIdentifier)
	{
		for (SecurityEvent handler : handlers)
		{
			try
			{
				handler.onDetachSession(sessionIdentifier);
			}
			catch (RuntimeException e)
			{
				logger.log(Level.WARNING, "Security event handler failed on detaching session " + sessionIdentifier, e);
			}
		}
	}
}
