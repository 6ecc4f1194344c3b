package ixvarex.worklist.controller;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the host's security events (a session signed out) on to the registered handlers.
 */
public class SecurityEventHandler {

	private static final List<SecurityEvent> handlers = new CopyOnWriteArrayList<SecurityEvent>();

	public interface SecurityEvent {
		void onDetachSession(String sessionIdentifier);
	}

	public static void registerHandler(SecurityEvent handler) {
		handlers.add(handler);
	}

	/**
	 * Called by the host's sign-out: tells every registered handler that the session is gone.
	 */
	public static void detachSession(String sessionIdentifier) {
		for (SecurityEvent handler : handlers) {
			handler.onDetachSession(sessionIdentifier);
		}
	}
}
