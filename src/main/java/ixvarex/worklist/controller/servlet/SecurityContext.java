package ixvarex.worklist.controller.servlet;

import emds.epi.decl.server.security.UserInfo;
import emds.epi.decl.server.security.UserPrincipal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import ixvarex.worklist.controller.SecurityEventHandler;
import ixvarex.worklist.failure.WorkListException;

/**
 * This utility class is responsible for resolving the UserPrinciple/User reference from the current Http Session if
 * user is logged in. Each thread operates with it's own context using the thread local variable.
 */
public class SecurityContext {
	/**
	 * Holds the currently attached session in the thread Local.
	 */
	public static ThreadLocal<SessionContext> currentSession = new ThreadLocal<SessionContext>();
	
	/**
	 * Stores external user principals by their local session identifier.
	 */
	private static Map<String, UserPrincipal> mapOfExternalSessions = new ConcurrentHashMap<String, UserPrincipal>();
	
	static {
		// Registered once, when the class loads, so that detaching a session also drops its
		// external principal. Otherwise the entry would stay in the static map and could still be
		// attached later.
		SecurityEventHandler.registerHandler(new SecurityEventHandler.SecurityEvent() {

            @Override
            public void onDetachSession(String sessionIdentifier) {
                                    
                clearExternalSession(sessionIdentifier);
            }
        });
	}	
	
	/**
	 * Pairs the local session identifier with its principal for one thread. Both fields are set
	 * only in the constructor.
	 */
	private static class SessionContext {
	    
	    private String localIdentifier;	    
	    private UserPrincipal userPrincipal;

        /**
         * Constructs a thread local session context using the provided userPrincipal and the local session identifier.
         */
        public SessionContext(String localIdentifier, UserPrincipal userPrincipal) {
            super();
            
            this.localIdentifier = localIdentifier;
            this.userPrincipal = userPrincipal;
        }

        public UserPrincipal getUserPrincipal() {
            return userPrincipal;
        }

        public String getLocalIdentifier() {
            return localIdentifier;
        }  
	}

	/**
	 * Publishes the principal of the session attached to this thread under its local identifier. A
	 * later request carrying that identifier but no local principal can then attach it. Throws if
	 * no session is attached to this thread.
	 */
	public static void attachExternalSession() throws WorkListException {

		mapOfExternalSessions.put(obtainLocalSessionIdentifier(), obtainUserPrinicipal());
    }

	/**
	 * Removes the external session stored under the given local session identifier. 
	 * @param sessionIdentifier The Session Identifier
	 */
	public static void clearExternalSession(String sessionIdentifier) {
		
		// ConcurrentHashMap rejects a null key, so a null identifier throws NullPointerException
		// here. Removing an unknown identifier does nothing.
		mapOfExternalSessions.remove(sessionIdentifier);
	}

	/**
	 * Extracts the UserPrincipal from the current http session.
	 * @return User principal or null
	 */
	private static UserPrincipal getUserPrincipal(HttpSession httpSession, String localIdentifier) {
		// The session attribute maps local identifiers to principals, so one HTTP session can hold
		// several principals. An attribute of any other type fails this cast with
		// ClassCastException.
		Map<String, UserPrincipal> currentPrincipals = (Map<String, UserPrincipal>) 
				httpSession.getAttribute("ORCHESTRA.PRINCIPALS"); 		
		if(currentPrincipals == null){
			return null;
		}		
		return currentPrincipals.get(localIdentifier);		
	}

	/**
	 * Attaches the state to this thread which is stored in the given session. An exception is thrown in case
	 * there is no session to attach.
	 * @param session The http session
	 * @param localSessionIdentifier the local session identifier
	 * @param externalAllowed Whether or not an external session may be attached if no local one is found.
	 * @throws WorkListException 
	 * @return true if local session is returned.
	 */
	public static boolean attachHttpSession(HttpSession session, 
	        String localSessionIdentifier, boolean externalAllowed) throws WorkListException {
				
		UserPrincipal userPrincipal = getUserPrincipal(session, localSessionIdentifier);
		boolean isLocalSession = true;
		
		//attach local
		SecurityContext.currentSession.set(null);
		// The thread-local was cleared just above. If this lookup fails, a principal left on a
		// pooled thread by an earlier request is never reused.
		if(userPrincipal != null){
			SecurityContext.currentSession.set(new SessionContext(localSessionIdentifier, userPrincipal));
			isLocalSession = true;
		} else {
		    // Reported as not local even when external sessions are not allowed or none is found.
		    // In those cases nothing is attached and the check below throws.
		    isLocalSession = false;
			
			userPrincipal = mapOfExternalSessions.get(localSessionIdentifier);			
			if(externalAllowed && userPrincipal != null){
				SecurityContext.currentSession.set(new SessionContext(localSessionIdentifier, userPrincipal));
			}			
		}
		
		// With nothing attached, obtainUserPrinicipal throws its own exception (flag false) before
		// the null check is reached.
		ensureUserIsAuthenticated();		
		return isLocalSession;
	}
	
	/**
	 * Detaches the session which is currently attached to this thread.
	 */
	public static void detachCurrentSession(){		
		// Must run on every request path, since container threads are reused and the thread-local
		// would otherwise carry this user into the next request.
		SecurityContext.currentSession.set(null);		
	}
	
	/**
	 * Returns the current thread local session context.
	 */
	private static SessionContext getCurrentSessionContext() {
		
		return SecurityContext.currentSession.get();
	}	
	
	/**
	 * Raises an exception if no user session is available.
	 * @throws WorkListException
	 */
	public static void ensureUserIsAuthenticated() throws WorkListException {
		
		UserPrincipal principal = obtainUserPrinicipal();
		if(principal == null){
			throw new WorkListException("No user session available.", true);
		}
	}
	
	/**
	 * Returns the local session identifier.
	 * @throws WorkListException
	 */
	public static String obtainLocalSessionIdentifier() throws WorkListException {
		// Throws instead of returning null, so callers need no null check.
		if(getCurrentSessionContext() == null){
			throw new WorkListException("No user session available.", false);
		}
		return getCurrentSessionContext().getLocalIdentifier();				
	}
	
	/**
	 * Returns the current user principal or raises an exception if not found.
	 * @throws WorkListException 
	 */
	public static UserPrincipal obtainUserPrinicipal() throws WorkListException{		
		
		if(getCurrentSessionContext() == null){
			throw new WorkListException("No user session available.", false);
		}
		
		return getCurrentSessionContext().getUserPrincipal();		
	}
	
	/**
	 * Returns the current user reference or raises an exception if not found.
	 * @throws WorkListException 
	 */
	public static UserInfo obtainUserReference() throws WorkListException{		
		
		if(getCurrentSessionContext() == null){ 
			throw new WorkListException("No user session available.", false);
		}		
		// Contexts are only created with a non-null principal, so this call chain has no null
		// principal to guard against.
		return getCurrentSessionContext().getUserPrincipal().getUserInfo();		
	}	
}
