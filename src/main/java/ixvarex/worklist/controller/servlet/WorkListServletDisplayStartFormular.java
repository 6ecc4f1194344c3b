/*
 * Shows the start form of a worklist entry type. doGet reads the session identifier and the type
 * identifier from the segments after /session and /type in the path info and attaches the
 * principal stored in this HTTP session under that identifier. It then looks up the type and lets
 * its UI handler render the start form with a response URL built by WorkListServletStartProcess. A
 * runtime context wraps the work: committed on success, rolled back and logged on any exception,
 * which becomes the HTML error page, and always closed together with the thread's session.
 */
package ixvarex.worklist.controller.servlet;

import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.handler.WorkListItemInstanceHandler;
import ixvarex.worklist.model.WorkListEntryType;
import ixvarex.worklist.repositories.RepositoryManager;
import ixvarex.worklist.repositories.WorkListTypeRepository;

/**
 * A worklist servlet implementation which displays the start formular of a worklist entry type. 
 *
 */
public class WorkListServletDisplayStartFormular extends HttpServlet {
	
    private static final long serialVersionUID = 1L;
    
    /**
	 * Logger for this servlet
	 */
	private static Logger logger = Logger.getLogger("emds.epi");
	
	/**
	 * Stores the specified worklist configurations.
	 */
	private WorkListTypeRepository configurationRepositroy;

	/**
	 * Constructs a start formular servlet.
	 */
	public WorkListServletDisplayStartFormular() {	    
		super();
		
		this.configurationRepositroy = RepositoryManager.getInstance().getWorkListTypeRepository();
	}
	
	/**
	 * Extracts the requested worklist entry type from the path segment following /type.
	 * @param req
	 */
	public String extractWorklistEntryType(HttpServletRequest req) {
	    
	    // Returns the segment right after the first /type in the path info. For
	    // /session/s1/type/T1/ the rest after /type is /T1/, the next slash sits at index 3 and T1
	    // is returned; without the trailing slash, /T1 also yields T1.
	    int beginIdx = req.getPathInfo().indexOf("/type");
	    String pathInfo = req.getPathInfo().substring(beginIdx + "/type".length());
	    
	    int endIdx = pathInfo.indexOf('/', 1);
	    if(endIdx > 0){
	        return pathInfo.substring(1, endIdx);
	    }
	    return pathInfo.substring(1);
	}
	
	/**
	 * Extracts the session identifier from the path segment following /session.
	 * @param req
	 */
	public String extractSessionIdentifier(HttpServletRequest req) {
	    
        // Same scheme on the /session marker: /session/s1/type/T1/ leaves /s1/type/T1/ and returns
        // s1. Since both markers are found by indexOf, /type/T1/session/s1 works as well.
        int beginIdx = req.getPathInfo().indexOf("/session");
        String pathInfo = req.getPathInfo().substring(beginIdx + "/session".length());
        
        int endIdx = pathInfo.indexOf('/', 1);
        if(endIdx > 0){
            return pathInfo.substring(1, endIdx);
        }
        return pathInfo.substring(1);
    }
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		String entryTypeID = null;
		WorkListEntryType declaration = null;
		WorkListItemInstanceHandler uiHandler = null;

		RuntimeContextHandle handle = RuntimeContext.createContext(false);

		try {			
		    // The session is attached before the type is read, so a request without a user fails
		    // before any repository access; external sessions are not allowed here.
		    SecurityContext.attachHttpSession(req.getSession(), extractSessionIdentifier(req), false);
		    entryTypeID = extractWorklistEntryType(req);
						
			if(entryTypeID == null){
				throw new WorkListException("Could not find entry type in request url", false);
			}

			declaration = configurationRepositroy.getWorkListType(entryTypeID);
			
			if(declaration == null){
				throw new WorkListException("Work list entry type with id " + entryTypeID + " not found", false);
			}
			
			uiHandler = WorkListItemInstanceHandler.getHandler(declaration);
 
			if(uiHandler == null){
				throw new WorkListException("No UI handler found for this type(" + declaration.getIdentifier() + ")", false);				
			}
			
		    String responseURL = WorkListServletStartProcess.constructURIFagment(req, entryTypeID);
			
			// The UI handler receives the type, the response URL built from the request and type
			// identifier, and the request and response to render into.
			uiHandler.start(declaration, responseURL, req, resp);
			
			handle.commit();			
		} catch(Exception e) {
		    handle.rollback();
			logger.log(Level.SEVERE, "Failed to display start formular", e);
			ServletHelper.redirectError(resp, e.getMessage());			
		} finally {
		    handle.close();
		    // Detaching in finally keeps the principal from staying on the thread after this
		    // request.
		    SecurityContext.detachCurrentSession();
		}		
	}
}
