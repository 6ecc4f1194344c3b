/*
 * Serves as the shared base for the HTTP activation handlers. It maps the three
 * WorkListItemInstanceHandler entry points onto abstract handle, start and finish methods, and
 * offers static helpers to the subclasses and the start servlet. createRequestIdentifier packs the
 * user reference, the entry or type identifier, the local session identifier and the current time
 * into a token through RequestTokenManager. The start servlet unpacks that token, and
 * isTokenOverTime compares its TIMESTAMP against a timeout read from the environment settings. The
 * credential helper reads from SecurityContext, so a session must be attached before these helpers
 * are used.
 */
package ixvarex.worklist.handler;

import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.UserPrincipal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ixvarex.worklist.controller.RequestTokenManager;
import ixvarex.worklist.controller.servlet.SecurityContext;
import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.WorkListEntry;
import ixvarex.worklist.model.WorkListEntryType;

public abstract class HTTPActivationTypeHandler extends WorkListItemInstanceHandler 
{
  /**
   * Subclasses call this once per placeholder, and each call goes back to SecurityContext.
   */
  public static UserPrincipal obtainCredential() 
    throws WorkListException
  {
    return SecurityContext.obtainUserPrinicipal();
  }
  
  /**
   * Applies form encoding in UTF-8, so "a b&c" becomes "a+b%26c". If UTF-8 is reported
   * unsupported, the parameter is returned unchanged.
   */
  public static String encodeQueryParameter(String parameter)
  {
    try
    {
      return URLEncoder.encode(parameter, "UTF-8");
    } catch (UnsupportedEncodingException e)
    {
      return parameter;
    }
  }
  
  /**
   * Reads the setting on every call. When it is unset, the result is 300000 ms (1000 * 60 * 5).
   */
  private static long getTokenTimeout()
  {
     EnvironmentSettingsService environmentService =
            (EnvironmentSettingsService)ServiceRegistry.getServiceInstance("EnvironmentSettingsService",
            EnvironmentSettingsService.class);
     
     String attrValue = environmentService.getParameterValue("Worklist.token.expiration");
     if (attrValue != null)
     {
       // When the setting is present, its name, raw value and the fallback text "60,SECOND" are
       // handed to getMilliseconds, which does the conversion.
       return environmentService
           .getMilliseconds("Worklist.token.expiration",
               attrValue,
               "60,SECOND");
     }
     
     return 1000 * 60 * 5;
  }

  /**
   * Signals an expired token by throwing rather than by returning a value. With the default
   * timeout, a timestamp of 1000 checked at 301001 gives an age of 300001, which exceeds 300000
   * and is rejected; an age of exactly 300000 passes.
   */
  public static void isTokenOverTime(Map<String, String> props)
    throws WorkListException
  {
      if (props.containsKey("TIMESTAMP") == false)
      {
        throw new WorkListException("No timestamp in token set", false);
      } 
      
      // A non-numeric TIMESTAMP raises NumberFormatException here, not a WorkListException.
      long timeStamp = Long.parseLong(props.get("TIMESTAMP"));
      if ((System.currentTimeMillis() - timeStamp) > getTokenTimeout())
      {
          throw new WorkListException("Request token is not valid. Please reload the page", false);
      }
 
  }
  
  /**
   * Rejects a null principal with "Not authenticated." before any token is created.
   */
  public static String createRequestIdentifier(UserPrincipal principal, String identifier)
    throws WorkListException
  {
    
    Map<String, String> props = new HashMap<String, String>();
    if (principal == null)
    {
      throw new WorkListException("Not authenticated.", true);
    }
    
    props.put("CREDENTIAL_ID", principal.getUserReference());
    
    props.put("ENTRY_ID", identifier);
    
    // Lets the start servlet re-attach the session that issued the token.
    props.put("LOCAL_SESSION", SecurityContext.obtainLocalSessionIdentifier());
    
    // Stored as decimal milliseconds text, which isTokenOverTime parses back.
    props.put("TIMESTAMP", ""+System.currentTimeMillis());
    
    return RequestTokenManager.createRequestToken(props);
  }
  
  public static Map<String, String> decodeRequestIdentifier(String requestIdentifier)
    throws WorkListException
  {
   
    return RequestTokenManager.decodeRequestToken(requestIdentifier);
  }
  
  
  /**
   * Each of the three overrides forwards to one abstract method, so subclasses implement only
   * handle, start and finish.
   */
  @Override
  public void activateWorkListEntry(WorkListEntry worklistEntry,
      String responseURL,WorkListEntryType type, HttpServletRequest request,
      HttpServletResponse response) throws WorkListException {
    
    /*
     * Activation might be meaning http redirect or process of internal request
     */
    handleActivationRequest(responseURL, worklistEntry, type,request,response);
  }
  
  @Override
  public void start(WorkListEntryType worklistEntryType, String responseURL,
      HttpServletRequest request, HttpServletResponse response) throws WorkListException
  {
    
    /*
     * Activation might be meaning http redirect or process of internal request
     */
    startActivationRequest(responseURL, worklistEntryType, request,response);
  }
  
  @Override
  public void finishWorkListEntry(WorkListEntry worklistEntry,
      WorkListEntryType worklistEntryType, HttpServletRequest request,
      HttpServletResponse response) throws WorkListException {
    
    finishActivationRequest(worklistEntry, worklistEntryType, request,response);
  }
  
  abstract public void handleActivationRequest(String responseURL,
      WorkListEntry worklistEntry,
      WorkListEntryType type, 
      HttpServletRequest request,
      HttpServletResponse response) throws WorkListException;

  abstract public void finishActivationRequest(
      WorkListEntry worklistEntry,
      WorkListEntryType type, 
      HttpServletRequest request,
      HttpServletResponse response) throws WorkListException;
  
  abstract public void startActivationRequest(String responseURL,
      WorkListEntryType type, 
      HttpServletRequest request,
      HttpServletResponse response) throws WorkListException;
  
}
