/*
 * Displays a single worklist entry to its user. doGet takes the session identifier and entry
 * identifier from the path after /entry/, attaches only the principal stored in this HTTP session
 * under that identifier, loads the entry and its type, and lets the type's UI handler render the
 * entry with a completion link built by WorkListCompletionServlet. The work runs in a runtime
 * context that is committed on success and rolled back on any exception, which is logged and
 * turned into the HTML error page. The context is closed and the session detached in every case.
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
import ixvarex.worklist.model.WorkListEntry;
import ixvarex.worklist.model.WorkListEntryType;
import ixvarex.worklist.repositories.RepositoryManager;
import ixvarex.worklist.repositories.WorkListItemRepository;
import ixvarex.worklist.repositories.WorkListTypeRepository;

/**
 * A worklist servlet which displays a work list entry.
 *
 */
public class WorkListEntryServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Logger for this servlet
     */
    private static Logger logger = Logger.getLogger("emds.epi");

    /**
     * Positions of the session identifier and the entry identifier in the array returned by
     * splitUpPathAndExtract.
     */
    private static final int IDX_SESSIONID = 0;
    private static final int IDX_ENTRYID = 1;
    
    /**
     * Stores the specified worklist entries.
     */
    private WorkListItemRepository repository;

    /**
     * Stores the specified worklist configurations.
     */
    private WorkListTypeRepository configurationRepositroy;

    /**
     * Constructs an entry servlet.
     */
    public WorkListEntryServlet() {
        super();
        this.repository = RepositoryManager.getInstance().getWorkListItemRepository();
        this.configurationRepositroy = RepositoryManager.getInstance().getWorkListTypeRepository();
    }
    
    /**
     * Splits the path info after /entry/ into the session identifier and the entry identifier.
     */
    public String[] splitUpPathAndExtract(HttpServletRequest req) throws WorkListException{
        
        // Path info is expected to start with /entry/, whose seven characters are cut off. For
        // /entry/abc/42/ this leaves abc/42/, which split turns into [abc, 42] because trailing
        // empty strings are dropped; further segments stay in the array but doGet reads only the
        // first two.
        String pathInfo = req.getPathInfo().substring("/entry/".length());
        
        String[] result = pathInfo.split("/");
        
        // /entry/abc yields a single element and is rejected here.
        if(result.length < 2){
            throw new WorkListException("Invalid request received. ", false); 
        }
        // /entry//42 splits into an empty session identifier and 42 and is rejected here.
        if(result[IDX_SESSIONID].length() == 0
           || result[IDX_ENTRYID].length() == 0){            
            throw new WorkListException("Invalid request received. ", false);
        }        
        return result;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        String entryInstance = null;
        WorkListEntry worklistEntry = null;
        WorkListEntryType declaration = null;
        WorkListItemInstanceHandler uiHandler = null;
        
        RuntimeContextHandle handle = RuntimeContext.createContext(false);
        
        try {
            
            String[] pathElements = splitUpPathAndExtract(req);
            // External sessions are not allowed, so only a principal stored in the HTTP session
            // under the identifier from the path is accepted; otherwise attachHttpSession throws
            // and the error page is shown.
            SecurityContext.attachHttpSession(req.getSession(), pathElements[IDX_SESSIONID], false);

            entryInstance = pathElements[IDX_ENTRYID];
            
            if(entryInstance == null){
                throw new WorkListException("Could not find entry in request url", false);
            }

            worklistEntry = repository.getWorkListEntry(entryInstance);
            if(worklistEntry == null){
                throw new WorkListException("Could not find work list entry with id " + entryInstance, false);
            }
            
            declaration = configurationRepositroy.getWorkListType(worklistEntry.getWorkListEntryTypeID());
            if(declaration == null){
                throw new WorkListException("Work List entry has no type set", false);
            }
            
            uiHandler = WorkListItemInstanceHandler.getHandler(declaration);

            if(uiHandler == null){
                throw new WorkListException("No UI handler found for this type(" + declaration.getIdentifier() + ")", false);
            }
            
            // For context path /wl and entry 42 the completion link is /wl/completion/entry/42/.
            String responseURL = WorkListCompletionServlet.constructURIFagment(req, worklistEntry.getIdentifier());            
            uiHandler.activateWorkListEntry(worklistEntry, responseURL, declaration, req, resp);

            handle.commit();            
        } catch (Exception e) {
            
            handle.rollback();
            
            // The exception is logged in full before only its message is written into the error
            // page with status 500.
            logger.log(Level.SEVERE, "Failed to obtain resources from worklist server", e);
            ServletHelper.redirectError(resp, e.getMessage());            

        } finally {
            handle.close();            
            // Detaching in finally keeps the principal from remaining on the thread after this
            // request.
            SecurityContext.detachCurrentSession();
        }
    }
}
