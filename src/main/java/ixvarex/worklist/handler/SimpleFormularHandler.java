package ixvarex.worklist.handler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.WorkListEntry;
import ixvarex.worklist.model.WorkListEntryType;

/**
 * Activation handler for simple predefined formulars
 */
public class SimpleFormularHandler extends HTTPActivationTypeHandler
{

  @Override
  public void handleActivationRequest(String responseURL, WorkListEntry entry,
      WorkListEntryType type, HttpServletRequest req, HttpServletResponse res)
      throws WorkListException
  {
  }

  @Override
  public void finishActivationRequest(WorkListEntry worklistEntry,
      WorkListEntryType type, HttpServletRequest req, HttpServletResponse res)
      throws WorkListException
  {
  }

  @Override
  public void startActivationRequest(String responseURL,
      WorkListEntryType type, HttpServletRequest req, HttpServletResponse res)
      throws WorkListException
  {
  }

}
