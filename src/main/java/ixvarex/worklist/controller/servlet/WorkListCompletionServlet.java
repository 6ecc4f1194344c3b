/*
 * Handles the form post that completes a worklist entry. doPost decodes the RESPONSE.ID token into
 * properties and attaches the user for its LOCAL_SESSION value through SecurityContext, falling
 * back to an external session, which also triggers the token time check. It then loads the entry
 * and its type, converts the posted parameters against the type's parameter declarations and
 * reports them to the WorkListActionService before the type's UI handler renders the finish page.
 * The work runs in a runtime context that is committed on success and rolled back on any
 * exception, which becomes the HTML error page. The context is closed and the thread's session
 * detached in every case.
 */
package ixvarex.worklist.controller.servlet;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ixvarex.worklist.controller.WorkListActionService;
import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.handler.HTTPActivationTypeHandler;
import ixvarex.worklist.handler.WorkListItemInstanceHandler;
import ixvarex.worklist.model.ParameterDeclaration;
import ixvarex.worklist.model.ParameterType;
import ixvarex.worklist.model.WorkListEntry;
import ixvarex.worklist.model.WorkListEntryType;
import ixvarex.worklist.repositories.RepositoryManager;
import ixvarex.worklist.repositories.WorkListItemRepository;
import ixvarex.worklist.repositories.WorkListTypeRepository;

/**
 * A worklist servlet which is used to mark a worklist entry as completed.
 *
 */
public class WorkListCompletionServlet  extends HttpServlet {
	
	private static final long serialVersionUID = 1L;       
    
	/**
	 * Stores the specified worklist entries.
	 */
	private WorkListItemRepository repository;
	
	/**
	 * Stores the specified worklist configurations.
	 */
	private WorkListTypeRepository typeRepository;
	
	
	/**
	 * Constructs a completion servlet.
	 */
	public WorkListCompletionServlet() {	    
		super();

		// Both repositories are fetched from the RepositoryManager singleton once per servlet
		// instance and then used by every request that instance serves.
		this.repository = RepositoryManager.getInstance().getWorkListItemRepository();
		this.typeRepository = RepositoryManager.getInstance().getWorkListTypeRepository();
	}		

	
	/**
	 * Contructs a URI fragment (stating with the context path) like /completion/entry/[entryidentifier]/ for comming up with the completion link.
	 * @param req
	 * @param worklistEntryIdentifier
	 */
	public static String constructURIFagment(HttpServletRequest req, String worklistEntryIdentifier){
		
		// Example: context path /wl and identifier 42 give /wl/completion/entry/42/;
		// WorkListEntryServlet passes this string to the UI handler as the response URL.
		StringBuilder builder = new StringBuilder();
		
		builder.append(req.getContextPath());		
		builder.append("/completion/entry/");		
		builder.append(worklistEntryIdentifier);
		builder.append("/");
		
		return builder.toString();		
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		RuntimeContextHandle handle = RuntimeContext.createContext(true);		
		
		try {
		    String requestToken = req.getParameter("RESPONSE.ID");
		    Map<String, String> properties = HTTPActivationTypeHandler.decodeRequestIdentifier(requestToken);
		    
		    Map<String, String> resultProps = new HashMap<String, String>();
			
    		String entryIdentifier = properties.get("ENTRY_ID");
            // Attaching comes before any check on the entry, so a request without a user fails
            // here: attachHttpSession throws when neither the HTTP session nor, since external
            // sessions are allowed, the external session map holds a principal for this
            // identifier. It returns false when the principal came from the external map.
            boolean isLocalSession = SecurityContext.attachHttpSession(req.getSession(), properties.get("LOCAL_SESSION"), true);
            // Only an external session triggers the token time check; a principal found in the
            // HTTP session itself skips it.
            if(!isLocalSession){//check if the token is overtime
                HTTPActivationTypeHandler.isTokenOverTime(properties);
            }
    		
            if(entryIdentifier == null || entryIdentifier.length() == 0){
                throw new WorkListException("Could not find entry id in request url", true);                
            }
    		
    		WorkListEntry entry = null;
    		try {
                entry = repository.getWorkListEntry(entryIdentifier);
            } catch (WorkListException e1) {
                // The wrapping exception is still caught by the outer catch below, so a repository
                // failure also rolls back and ends in the error page.
                throw new ServletException(e1);
            }
    		
    		if(entry == null){
    		    throw new WorkListException("Could not find entry with id " + entryIdentifier, false);                
    		}
    		
            WorkListEntryType type = typeRepository.getWorkListType(entry.getWorkListEntryTypeID());
    		
    	    if(type == null){
                throw new WorkListException("Could not find work list entry type from entry with id " + entryIdentifier, false);                
            }
    	    
            Map<String, Object> result = new HashMap<String, Object>();

            Enumeration<String> names = req.getParameterNames();

            Map<String, ParameterDeclaration> paramDecls = new HashMap<String, ParameterDeclaration>();
    		
    		// Indexing declarations by name gives each posted parameter its declared type in one
    		// lookup; a later declaration with the same name replaces an earlier one.
    		for(ParameterDeclaration decl : type.getParameters()) {
                paramDecls.put(decl.getName(), decl);
    		}
    		
    		while(names.hasMoreElements()){
    		    String name = names.nextElement();
    		    
    		    //dont take request default parameters.
    		    if(name.equals("RESULT") || name.equals("RESPONSE.ID") || name.equals("SUBMIT")){
    		        // RESULT is passed on separately as the action name and RESPONSE.ID only
    		        // carries the token, so neither lands in the result map.
    		        continue;
    		    }
    		    if(paramDecls.containsKey(name)){
    		        ParameterDeclaration decl = paramDecls.get(name);

    		        try{
    		            // Conversion follows the declared type. A declared Integer posted as 7 is
    		            // stored as Integer 7, while 3.5 makes parseInt throw and is stored as the
    		            // string 3.5 by the catch below. Boolean.parseBoolean never throws and
    		            // yields false for anything but true in any letter case, so yes becomes
    		            // false.
    		            if(decl.getType().equals(ParameterType.Boolean)){
        		            result.put(name, Boolean.parseBoolean(req.getParameter(name)));
        		        } else if(decl.getType().equals(ParameterType.Double)){
        		            result.put(name,Double.parseDouble(req.getParameter(name)));
        		        } else if(decl.getType().equals(ParameterType.Integer)){
        		            result.put(name,Integer.parseInt(req.getParameter(name)));
        		        } else{ //for the rest take it as string
        		            result.put(name,req.getParameter(name));
        		        } 		            
    		        } catch(Exception e){
    		            //just take it as string
                        result.put(name,req.getParameter(name));    		            
    		        }    	
    		    } else {//for request parameters which are not in the parameter declaration set, treat them as string
    		        // Undeclared names are kept as strings too, so the map holds every posted name
    		        // except the three skipped ones; for a repeated name getParameter yields only
    		        // its first value.
    		        result.put(name,req.getParameter(name));
    		    }
    		}
    		
            WorkListActionService worklistService = (WorkListActionService) ServiceRegistry.getServiceInstance("WorkListActionService", WorkListActionService.class);
    		
    		// The caller's address and host reach the action service as result properties kept
    		// apart from the form values.
    		resultProps.put("REMOTEADR", req.getRemoteAddr());
            resultProps.put("REMOTEHOST", req.getRemoteHost());
            
    		// When no RESULT parameter was posted, SUBMIT is passed as the result; the user
    		// reference comes from the session attached above.
    		worklistService.onWorklistItemCompleted(entryIdentifier, result, resultProps, 
    		        SecurityContext.obtainUserReference(), 0, req.getParameter("RESULT") == null ? "SUBMIT" : req.getParameter("RESULT"));    		
    		
    		// The handler is looked up only after the completion was reported; if none exists, the
    		// exception leads to the rollback in the catch below.
    		WorkListItemInstanceHandler uiHandler = WorkListItemInstanceHandler.getHandler(type);
    		if(uiHandler == null){                
    		    throw new WorkListException("Could not find ui handler", false); 
    		}
    		
    		uiHandler.finishWorkListEntry(entry, type, req, resp);
    		resp.setStatus(HttpServletResponse.SC_OK);
    		
    		// Commit is the last step of the try, so any earlier exception skips it and takes the
    		// rollback path.
    		handle.commit();
    		
    	} catch (Exception e){
    		handle.rollback();
    		ServletHelper.redirectError(resp, e.getMessage());
    	} finally {
    	    handle.close();
    	    // Clearing the thread local keeps the attached principal from staying on a container
    	    // thread that later serves other requests.
    	    SecurityContext.detachCurrentSession();
    	}		    		
	}

}
