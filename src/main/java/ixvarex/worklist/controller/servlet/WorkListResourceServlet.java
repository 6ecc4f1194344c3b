/*
 * Delivers a stored resource from a resource bundle to a logged-in user. GET and POST are handled
 * alike: the path info is split into session identifier, bundle identifier and resource name, and
 * the principal stored in this HTTP session under that identifier is attached. The resource found
 * in the bundle is then written with its own content type and length. Any exception rolls back the
 * runtime context, is logged and becomes the HTML error page; the context is closed and the
 * session detached in every case.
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
import ixvarex.worklist.model.Resource;
import ixvarex.worklist.model.ResourceBundle;
import ixvarex.worklist.repositories.RepositoryManager;
import ixvarex.worklist.repositories.ResourceRepository;

/**
 * A worklist servlet which can be used to deliver ressources.
 *
 */
public class WorkListResourceServlet  extends HttpServlet {
	
	private static final long serialVersionUID = 1L;       
    
	/**
	 * Stores the resource bundles.
	 */
	private ResourceRepository ressourceRepository;


	/**
	 * Logger for this servlet
	 */
	private static Logger logger = Logger.getLogger("emds.epi");
	
	/**
	 * Constructs a resource servlet.
	 */
	public WorkListResourceServlet() {	    
		super();

		this.ressourceRepository = RepositoryManager.getInstance().getResourceRepository();		
	}		

	@Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // POST requests take exactly the GET path.
        doGet(req, resp);
    }	
	
	/**
	 * Contructs a URI fragment like /resources/[sessionidentifier]/specified/title.png for a given session  
	 * @param req
	 * @param sessionIdentifier
	 * @param ressourcBunde
	 * @param resource
	 */
	public static String constructURIFagment(HttpServletRequest req, String sessionIdentifier, String ressourcBunde, String resource){
		
		// For context path /wl, session s1, bundle b and resource title.png this yields
		// /wl/resources/s1/b/title.png; each part is appended as given, without URL encoding.
		StringBuilder builder = new StringBuilder();
		
		builder.append(req.getContextPath());
		builder.append("/resources/");		
		builder.append(sessionIdentifier);
		builder.append("/");				
		builder.append(ressourcBunde);
		builder.append("/");
		builder.append(resource);
		
		return builder.toString();
	}
	
	/**
	 * Splits the path info into session identifier, resource bundle id and resource name.
	 */
	public String[] splitUpPathAndExtract(HttpServletRequest req) throws WorkListException{
	    
	    // Path info is expected as /session/bundle/resource: /s1/b/title.png loses its leading
	    // slash and splits into [s1, b, title.png]. Only two segments are required here; a missing
	    // resource name is rejected in doGet.
	    String pathInfo = req.getPathInfo().substring(1);
	    
	    String[] result = pathInfo.split("/");
	    
	    if(result.length < 2){
	        throw new WorkListException("Invalid request received. ", false); 
	    }
	    if(result[0].isEmpty()
        || result[1].isEmpty()){            
            throw new WorkListException("Invalid request received. ", false);
        }
        return result;
    }	
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		String ressourceBundleID = null;
		String ressourceName = null;
		ResourceBundle ressourceBundle = null;
		String[] pathElements = null;
		
		RuntimeContextHandle handle = RuntimeContext.createContext(false);

		try {    
		    
		    pathElements = splitUpPathAndExtract(req);
		    // External sessions are not accepted for resources, so the first path segment must
		    // name a principal stored in this HTTP session.
		    SecurityContext.attachHttpSession(req.getSession(), pathElements[0], false);
						
			ressourceBundleID = pathElements[1];			
			// A path with two segments leaves the name null, which the next check rejects;
			// segments after the third are ignored, so /s1/b/img/x.png looks up a resource named
			// img.
			ressourceName = pathElements.length > 2 ? pathElements[2] : null;
			
			if(ressourceBundleID == null || ressourceBundleID.isEmpty() || 
					ressourceName == null || ressourceName.isEmpty()){
				throw new WorkListException("Could not find resource bundle id and resource name in request url", false);				
			}
			
			ressourceBundle = ressourceRepository.getResourceBundle(ressourceBundleID);
			
			if(ressourceBundle == null){
				throw new WorkListException("Could not find resource bundle with id " + ressourceBundleID, false);				
			}
						
			Resource ressource = ressourceBundle.findResource(ressourceName);			
			if(ressource == null){
				throw new WorkListException("Could not find resource with name " + ressourceName, false);				
			}					
			
			// Content type and length come from the resource itself, so the stored bytes are sent
			// unchanged.
			resp.setContentType(ressource.getContentType());			
			resp.setContentLength(ressource.getContent().length);			
			resp.getOutputStream().write(ressource.getContent());
						
			handle.commit();			
		} catch(Exception e) {
		    handle.rollback();
			logger.log(Level.SEVERE, "Failed to obtain resources", e);
			ServletHelper.redirectError(resp, e.getMessage());		
		} finally {
		    handle.close();
		    SecurityContext.detachCurrentSession();
		}
	}	
}
