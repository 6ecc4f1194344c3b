/*
 * Returns the stored parameters of a worklist entry as a form-encoded body. doGet decodes the
 * RESPONSE.ID token and attaches the user for its LOCAL_SESSION value; an external session is
 * accepted, and then the token time check runs. It loads the entry named by ENTRY_ID and writes
 * its parameters through buildFormEncodedData. The runtime context is committed after the body is
 * written, rolled back and logged on any exception, which becomes the HTML error page, and always
 * closed together with the thread's session.
 */
package ixvarex.worklist.controller.servlet;

import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.handler.HTTPActivationTypeHandler;
import ixvarex.worklist.model.ParameterInstance;
import ixvarex.worklist.model.WorkListEntry;
import ixvarex.worklist.repositories.RepositoryManager;
import ixvarex.worklist.repositories.WorkListItemRepository;

/**
 * A worklist lookup servlet which can be used to lookup worklist properties. Requires an attached local or external
 * user session.
 *
 */
public class WorkListLookupServlet  extends HttpServlet {
	
    private static final long serialVersionUID = 1L;
    
    /**
	 * Logger for this servlet
	 */
	private static Logger logger = Logger.getLogger("emds.epi");
	
	/**
	 * Stores the specified worklist entries.
	 */
	private WorkListItemRepository repository;
	

	/**
	 * Constructs a lookup servlet.
	 */
	public WorkListLookupServlet() {	    
		super();

		this.repository = RepositoryManager.getInstance().getWorkListItemRepository();		
	}		

	/**
	 * Builds up a form data object representing the worklist entry parameters.
	 * @param worklistEntry
	 * @throws UnsupportedEncodingException 
	 */
	private byte[] buildFormEncodedData(WorkListEntry worklistEntry) throws UnsupportedEncodingException{
		
		StringBuilder postData = new StringBuilder();

		// Pairs are joined with & in the order getParameters returns them, names and values
		// URL-encoded as UTF-8: a parameter a with value x y and a parameter b with null give
		// a=x+y&b. An entry without parameters yields an empty body.
		for(ParameterInstance parameter: worklistEntry.getParameters()){
			if(postData.length() != 0){
				postData.append('&');
			}
			postData.append(URLEncoder.encode(parameter.getParameterName(), "UTF-8"));
			if(parameter.getValue() != null){
				postData.append('=');
				// String.valueOf turns non-string values into their text form before encoding.
				postData.append(URLEncoder.encode(String.valueOf(parameter.getValue()), "UTF-8"));
			}					
		}
		return postData.toString().getBytes("UTF-8");
	}		
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		RuntimeContextHandle handle = RuntimeContext.createContext(false);

		try {//perform extraction from session			
		    String requestToken = req.getParameter("RESPONSE.ID");
		    Map<String, String> properties = HTTPActivationTypeHandler.decodeRequestIdentifier(requestToken);
			
            String entryIdentifier = properties.get("ENTRY_ID");
            // Authentication happens before the entry identifier is checked, so a caller without a
            // session gets the error page even when ENTRY_ID is missing.
            boolean isLocalSession = SecurityContext.attachHttpSession(req.getSession(), 
                    properties.get("LOCAL_SESSION"), true);
            if(!isLocalSession){//check if the token is overtime
                HTTPActivationTypeHandler.isTokenOverTime(properties);
            }

            if(entryIdentifier == null || entryIdentifier.length() == 0){
				throw new WorkListException("Could not find entry id in request url", true);				
			}
			
            WorkListEntry entry = repository.getWorkListEntry(entryIdentifier);
			
			if(entry == null){
				throw new WorkListException("Could not find entry with id " + entryIdentifier, false);				
			}
			
			byte[] result = buildFormEncodedData(entry);			
			resp.setContentType("application/x-www-form-urlencoded");
			// The content length is the UTF-8 byte count of the encoded body, not its character
			// count.
			resp.setContentLength(result.length);
			resp.getOutputStream().write(result);
					
			handle.commit();
			
		} catch (Exception e){
		    
			handle.rollback();
			logger.log(Level.SEVERE, "Failed to lookup worklist properties", e);			
			ServletHelper.redirectError(resp, e.getMessage());
			
		} finally {
		    handle.close();
		    SecurityContext.detachCurrentSession();
		}					
	}
}
