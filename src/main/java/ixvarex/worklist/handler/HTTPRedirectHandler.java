/*
 * Activates entries and process starts by redirecting the browser to an external URL. Both
 * activation paths fetch a URL template from the WorkListService's WorklistURLResolver. They
 * replace the $(INT:...) placeholders with the absolute response URL, a new request token and the
 * current user's name and reference. Entry activation also replaces $(name) for each entry
 * parameter. The session is marked external just before the redirect, any failure is rethrown as
 * WorkListException, and finishing writes nothing.
 */
package ixvarex.worklist.handler;

import emds.epi.decl.server.baseservices.ServiceRegistry;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ixvarex.worklist.controller.WorkListService;
import ixvarex.worklist.controller.WorklistURLResolver;
import ixvarex.worklist.controller.servlet.SecurityContext;
import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.WorkListEntry;
import ixvarex.worklist.model.WorkListEntryType;

/**
 * Activation handler performing http redirects
 */
public class HTTPRedirectHandler extends HTTPActivationTypeHandler
{

  @Override
  public void handleActivationRequest(String responseURL,
      WorkListEntry entry, 
      WorkListEntryType type, 
      HttpServletRequest req,
      HttpServletResponse res) throws WorkListException 
  {
    
    try
    {

      String externalURL = getActivationURL(type);
      // The response URL is made absolute because the external site must call back to this server,
      // and it is encoded as a query parameter.
      externalURL =
          externalURL.replace("$(INT:RESPONSE.URL)",
              encodeQueryParameter(buildAbsoluteResponseURL(req, responseURL)));
      // The token carries the entry identifier here; startActivationRequest uses the type
      // identifier instead.
      externalURL =
          externalURL.replace("$(INT:RESPONSE.ID)",
              createRequestIdentifier(obtainCredential(),
                  entry.getIdentifier()));
      externalURL =
          externalURL.replace("$(INT:CURRENT.USER.NAME)",
              encodeQueryParameter(obtainCredential().getUserName()));
      externalURL =
          externalURL.replace("$(INT:CURRENT.USER.ID)",
              encodeQueryParameter(obtainCredential().getUserReference()));
      
      // Each "$(name)" is replaced by the parameter's encoded value. For example, parameter
      // amount=12 turns "$(amount)" into "12", and a null value becomes an empty string, so the
      // placeholder disappears.
      if (entry != null)
      {
        for (int i = 0; i < entry.getParameters().size(); i++)
        {
          String value = "";
          if (entry.getParameters().get(i).getValue() != null)
          {
            value = entry.getParameters().get(i).getValue().toString();
          }
          externalURL =
              externalURL.replace("$("
                  + entry.getParameters().get(i).getParameterName() + ")",
                  encodeQueryParameter(value));
        }
      }

      // Reached only after every substitution has succeeded, so a failure while building the URL
      // never marks the session external.
      SecurityContext.attachExternalSession();
      res.sendRedirect(externalURL);
      return;
    } catch (Exception e)
    {
      // Any exception, including an IOException from sendRedirect, is wrapped with flag true.
      throw new WorkListException(e, true);
    }
  }

  /**
   * Intentionally empty: in the redirect flow this handler produces no finish response.
   */
  @Override
  public void finishActivationRequest(WorkListEntry worklistEntry,
      WorkListEntryType type, HttpServletRequest req,
      HttpServletResponse res) throws WorkListException
  {

  }
  
  private String buildAbsoluteResponseURL(HttpServletRequest req, String fragment)
  {
    
    StringBuilder urlFragment = new StringBuilder();
    
    try
    {
    URL url = new URL(req.getRequestURL().toString());
    urlFragment.append(url.getProtocol());
    urlFragment.append("://");
    urlFragment.append(url.getHost());
    if (url.getPort() > 0)
    {
      urlFragment.append(":");
      urlFragment.append(url.getPort());
    }
    urlFragment.append(fragment);
    return urlFragment.toString();
    } catch (MalformedURLException e1)
    {
      return fragment;
    }
  }

  /**
   * Same substitutions as handleActivationRequest, but with no entry parameters and a token built
   * from the type identifier.
   */
  @Override
  public void startActivationRequest(String responseURL, WorkListEntryType type,
      HttpServletRequest req, HttpServletResponse res) throws WorkListException
  {
    try
    {

      String externalURL = getActivationURL(type);
      externalURL =
          externalURL.replace("$(INT:RESPONSE.URL)",
              encodeQueryParameter(buildAbsoluteResponseURL(req, responseURL)));
      externalURL =
          externalURL.replace("$(INT:RESPONSE.ID)",
              createRequestIdentifier(obtainCredential(),
                  type.getIdentifier()));
      externalURL =
          externalURL.replace("$(INT:CURRENT.USER.NAME)",
              encodeQueryParameter(obtainCredential().getUserName()));
      externalURL =
          externalURL.replace("$(INT:CURRENT.USER.ID)",
              encodeQueryParameter(obtainCredential().getUserReference()));
      
      SecurityContext.attachExternalSession();
      res.sendRedirect(externalURL);
      return;
    } catch (Exception e)
    {
      throw new WorkListException(e, true);
    }
  }

  /**
   * Looks up the service on each call. A missing resolver raises an exception naming the type
   * identifier.
   */
  private String getActivationURL(WorkListEntryType type)
      throws WorkListException
  {

    WorkListService service = (WorkListService) ServiceRegistry
      .getServiceInstance("WorkListService", WorkListService.class);

    WorklistURLResolver urlCallback = service.getWorklistURLResover();

    if (urlCallback == null)
    {
      throw new WorkListException("Failed to obtain URL for external resource "
          + type.getIdentifier(), true);
    }
    return urlCallback.getExternalURL(type.getIdentifier());
  }
}
