/*
 * Handles the POST that returns after a process-start page or external site. It decodes the
 * RESPONSE.ID token, resolves the worklist type named in it and attaches the session. It then
 * converts the submitted fields to typed values and passes them to
 * WorkListActionService.onWorklistStarted. Afterwards it either redirects to a resource formular's
 * finish resource or writes the bundled started.html page. The work runs inside a runtime context
 * that is committed only after the response is produced; any exception rolls it back, logs it and
 * redirects to the error page, and the finally block closes the context and detaches the session
 * on both paths.
 */
package ixvarex.worklist.controller.servlet;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ixvarex.worklist.controller.RequestTokenManager;
import ixvarex.worklist.controller.WorkListActionService;
import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.handler.HTTPActivationTypeHandler;
import ixvarex.worklist.model.ParameterDeclaration;
import ixvarex.worklist.model.ParameterType;
import ixvarex.worklist.model.ResourceFormular;
import ixvarex.worklist.model.WorkListEntryType;
import ixvarex.worklist.repositories.RepositoryManager;
import ixvarex.worklist.repositories.WorkListTypeRepository;
import ixvarex.worklist.util.ServletUtil;

/**
 * Servlet processing the response from an external http response during starting of processes
 * 
 */
public class WorkListServletStartProcess extends HttpServlet 
{

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by all instances and written to only when doPost fails.
	 */
	private static Logger logger = Logger.getLogger("emds.epi");
	
	/**
	 * Obtained from the RepositoryManager singleton when the servlet instance is created, then
	 * reused for every request.
	 */
	private WorkListTypeRepository typeRepository =  RepositoryManager.getInstance().getWorkListTypeRepository();
	
	/**
	 * Builds the submit path for a type. For example, context path "/app" and type "T1" give
	 * "/app/submitStartRequest/type/T1/". The type identifier is appended as is, without encoding.
	 */
	public static String constructURIFagment(HttpServletRequest req, String worklistEntryType)
	{
	  StringBuilder builder = new StringBuilder();
	  builder.append(req.getContextPath());
	  builder.append("/submitStartRequest/type/");
	  builder.append(worklistEntryType);
	  builder.append("/");
	  return builder.toString();
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
	
			
		// Opened with argument false. It is committed at the end of the try block, rolled back in
		// the catch block and closed in the finally block.
		RuntimeContextHandle handle = RuntimeContext.createContext(false);
		try
		{
		  // This is the token built by HTTPActivationTypeHandler.createRequestIdentifier, posted
		  // back as a hidden field or URL parameter.
		  String requestToken = req.getParameter("RESPONSE.ID");
		  
      if (requestToken == null || requestToken.length() == 0)
      {
        throw new WorkListException("Request token is missing", true);
      }
      
      // The decoded map carries the ENTRY_ID, LOCAL_SESSION, TIMESTAMP and CREDENTIAL_ID keys
      // written when the token was created.
      Map<String, String> dataProps = RequestTokenManager.decodeRequestToken(requestToken);
      
      String worklistType = dataProps.get("ENTRY_ID");
      if (worklistType == null || worklistType.length() == 0)
      {
        throw new WorkListException("Worklist type identifier could not be found", false);
      }
      
      
      WorkListEntryType entryType;
      
      // Repository failures become a ServletException. The outer catch(Exception) still catches
      // it, so it takes the same rollback and error-redirect path.
      try {
        entryType = typeRepository.getWorkListType(worklistType);
      } catch (WorkListException e1) {
        throw new ServletException(e1);
      }
      if (entryType == null)
      {
        throw new WorkListException("Could not find type with identifier " + worklistType,false); 
      }
      
      // The third argument is true when the type has external HTTP settings. A false result means
      // the session arrived through an HTTP redirect rather than the local session.
      boolean isLocalSession = SecurityContext.attachHttpSession(req.getSession(), dataProps.get("LOCAL_SESSION"),entryType.getExtHttp() != null);
   
      if (isLocalSession == false)
      {
          // if it is not a local session -> session attached by http redirect
          // -> timeout has to be checked
          HTTPActivationTypeHandler.isTokenOverTime(dataProps); 
      }
		  
		  // retrieve variable names supported by worklist declaration
		  
		  Map<String,Object>               result  = new HashMap<String,Object>();
		  
		  // Indexes the declared parameters by name so each request field can be matched in one
		  // lookup. With duplicate names, the last declaration wins.
		  Map<String, ParameterDeclaration>  paramDecls = new HashMap<String, ParameterDeclaration>();
		  
		  for (ParameterDeclaration decl : entryType.getParameters())
		  {
		    paramDecls.put(decl.getName(), decl);
		  }
		  
		  Enumeration<String> names = req.getParameterNames();
		  while (names.hasMoreElements())
		  {
		    final String name = names.nextElement();
		    // RESULT (the pressed button on the simple formular) and RESPONSE.ID are control
		    // fields and never become process variables.
		    if (name.equals("RESULT") == false &&
		         name.equals("RESPONSE.ID") == false)
		    {
		      if (paramDecls.containsKey(name))
		      {
		        ParameterDeclaration parameterDeclaration = paramDecls.get(name);
		        try
		        {
  		        // Converts by declared type. For example, Integer "42" gives 42 and Double "3.5"
  		        // gives 3.5. Boolean "true" gives true, and any other text gives false, because
  		        // parseBoolean does not throw.
  		        if (parameterDeclaration.getType().equals(ParameterType.Boolean))
  		        {
  		          result.put(name, Boolean.parseBoolean(req.getParameter(name)));
  		        } else
  		          if (parameterDeclaration.getType().equals(ParameterType.Double))
  		          {
  		            result.put(name, Double.parseDouble(req.getParameter(name)));
  		          } else
  		            if (parameterDeclaration.getType().equals(ParameterType.Integer))
  		            {
  		              result.put(name, Integer.parseInt(req.getParameter(name)));
  		            } else
  		            {
  		              result.put(name, req.getParameter(name));              
  		            }
		        } catch (Exception e)
		        {
		          // A failed conversion, such as Integer "abc", keeps the raw string instead of
		          // rejecting the request.
		          result.put(name, req.getParameter(name));            
		        }
		      } else
		      {
		         // Fields that have no declaration are passed through as strings.
		         result.put(name, req.getParameter(name)); 
		      }
		    }
		  }
		  
      WorkListActionService worklistService = (WorkListActionService)
      ServiceRegistry.getServiceInstance("WorkListActionService",
          WorkListActionService.class);
		  
  		// The user reference is read from the session attached above, so this call must come
  		// before detachCurrentSession in the finally block.
  		worklistService.onWorklistStarted(worklistType, result, SecurityContext.obtainUserReference());
  		
  		// Resource formulars end on their own finish resource; every other activation type gets
  		// the generic started.html page.
  		if (entryType.getActivationType() instanceof ResourceFormular)
  		{
        ResourceFormular httpFormular =
            (ResourceFormular) entryType.getActivationType();
  		  /*
  		   * Redirect to finish resource of resource formular
  		   */
        String redirectURI = WorkListResourceServlet.constructURIFagment(
            req,
            SecurityContext.obtainLocalSessionIdentifier(),
            httpFormular.getResourceBundle(),
            httpFormular.getFinishResource());
        /*
         * Send resource to the requester
         */
        resp.sendRedirect(redirectURI);
  		} else
  		{
        ClassLoader containerClassLoader = WorkListServletStartProcess.class
            .getClassLoader();
  		  byte[] content = ServletUtil.readContent(containerClassLoader.getResourceAsStream("started.html"));
  		  resp.setContentType("text/html");
  		  resp.setContentLength(content.length);
  		  resp.getOutputStream().write(content);
  		  resp.setStatus(HttpServletResponse.SC_OK);
  		}
  		
  		// Committed only after the response has been written. A failure while writing lands in the
  		// catch block and rolls back instead.
  		handle.commit();
		} catch (Exception e)
		{
	    // Also reached for the wrapped ServletException and for runtime failures such as a
	    // non-numeric TIMESTAMP.
	    handle.rollback();
	    
	    logger.log(Level.SEVERE, "Failed to start process", e);
	    
	    ServletHelper.redirectError(resp, e.getMessage());
	    
	    return;
		} finally
		{
		  // Runs on both the success and failure paths, so the context is closed and the session
		  // attached above is detached either way.
		  handle.close();
		  SecurityContext.detachCurrentSession();
		}
	}

}
