package ixvarex.worklist.handler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.ActivationType;
import ixvarex.worklist.model.ExternalHTTPType;
import ixvarex.worklist.model.PredefinedSimpleFormular;
import ixvarex.worklist.model.WorkListEntry;
import ixvarex.worklist.model.WorkListEntryType;

/**
 * Activator for worklist entries. Handler is responsible to call the container
 * code, if a task is completed.
 */
public abstract class WorkListItemInstanceHandler
{

  /**
   * Picks the handler by activation type: simple formular, then external HTTP. Any other type,
   * including null, falls through to ResourceFormulaHandler. Each call returns a new handler
   * instance.
   */
  public static WorkListItemInstanceHandler getHandler(
      WorkListEntryType type)
  {

    ActivationType atype = type.getActivationType();

    if (atype instanceof PredefinedSimpleFormular)
    {
      return new SimpleFormularHandler();
    }

    if (atype instanceof ExternalHTTPType)
    {
      return new HTTPRedirectHandler();
    }
    
    return new ResourceFormulaHandler();
  }

  /**
   * Activate the work list entry
   * 
   * @param worklistEntry the entry instance
   * @param responseURL the response URL
   * @param type the type of entry
   * @param request the http servlet request
   * @param response the http response
   * @throws WorkListException if handling fails
   */
  abstract public void activateWorkListEntry(WorkListEntry worklistEntry,
      String responseURL, WorkListEntryType type, HttpServletRequest request,
      HttpServletResponse response) throws WorkListException;

  /**
   * Start the process
   *  
   * @param worklistEntryType the entry type
   * @param responseURL the response URL
   * @param request the http servlet request
   * @param response the http response
   * @throws WorkListException if handling fails
   */
  abstract public void start(WorkListEntryType worklistEntryType,
      String responseURL, HttpServletRequest request,
      HttpServletResponse response) throws WorkListException;

  /**
   * Finish the request by creating a final response in case of
   * http requests.
   *  
   * @param worklistEntry the entry instance
   * @param worklistEntryType the entry type
   * @param request the servlet request
   * @param response the servlet response
   * @throws WorkListException if handling fails
   */
  abstract public void finishWorkListEntry(WorkListEntry worklistEntry,
      WorkListEntryType worklistEntryType, HttpServletRequest request,
      HttpServletResponse response) throws WorkListException;

}
