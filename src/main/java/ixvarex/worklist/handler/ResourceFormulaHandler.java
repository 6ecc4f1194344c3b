/*
 * Serves resource formulars, which are files stored in a bundle of the ResourceRepository. The
 * activation and start paths take a resource name from the request path and fall back to the
 * type's root resource when none is given. The root resource is filled in as a template by
 * handleRootResource; any other resource is streamed unchanged by handleResource. The template
 * receives the entry parameters, a new request token, the response URL and the user's name and
 * reference, HTML-escaped when the content type mentions html. Finishing redirects to the
 * formular's finish resource under the resources path, or writes the bundled endresource.html when
 * none is set.
 */
package ixvarex.worklist.handler;

import emds.util.ParameterParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ixvarex.worklist.controller.listener.WorkListContainerState;
import ixvarex.worklist.controller.servlet.SecurityContext;
import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.ParameterInstance;
import ixvarex.worklist.model.Resource;
import ixvarex.worklist.model.ResourceBundle;
import ixvarex.worklist.model.ResourceFormular;
import ixvarex.worklist.model.WorkListEntry;
import ixvarex.worklist.model.WorkListEntryType;
import ixvarex.worklist.repositories.RepositoryManager;
import ixvarex.worklist.repositories.ResourceRepository;
import ixvarex.worklist.util.ServletUtil;

/***
 * HTTP-Request processing for HttpFormular.
 * 
 */
public class ResourceFormulaHandler extends HTTPActivationTypeHandler
{

  /**
   * Obtained from the RepositoryManager singleton when the handler is constructed.
   */
  private ResourceRepository resourceRepository = RepositoryManager
      .getInstance().getResourceRepository();

  public ResourceFormulaHandler()
  {
  }

  /**
   * Parse the request and extract the resource location
   * 
   * @param req
   *          the request
   * @return the path of the resource or null if this is a request for a root
   *         resource
   */
  public String extractResourceLocation(HttpServletRequest req)
  {

    /*
     * Get Path -> because we are in a servlet, the first two path elements are
     * already processed
     */
    String pathInfo = req.getPathInfo().substring(
        "/entry/".length());

    // The substring above drops the first seven characters, the length of "/entry/". For example,
    // "/entry/E1/S1/page.html" becomes "E1/S1/page.html", which splits into [E1, S1, page.html]
    // and yields "page.html".
    String[] params = pathInfo.split("/");

    // Two or fewer segments mean a root request. Segments after the third are ignored, so
    // "a/b/c/d" yields "c".
    if (params.length <= 2)
    {
      return null;
    }

    return params[2];

  }
  
  public String extractResourceLocationStart(HttpServletRequest req)
  {

    /*
     * Get Path -> the part after the type identifier names the resource
     */
    
    final String CONST_RESOURCE_PATH = "/type";
    
    // Locates "/type" in the path. For example, "/type/T1/img/logo.png" leaves "/T1/img/logo.png"
    // after the marker.
    int beginIdx = req.getPathInfo().indexOf(CONST_RESOURCE_PATH);
    
    String pathInfo = req.getPathInfo().substring(
        beginIdx + CONST_RESOURCE_PATH.length());

    // The search starts at index 1 to skip the leading slash. In the example, endIdx is 3, so the
    // result is "img/logo.png", nested slashes included. "/T1" gives null, and "/T1/" gives an
    // empty string, which the caller treats as the root.
    int endIdx = pathInfo.indexOf('/',1);
    
    if (endIdx > 0)
    {
      return pathInfo.substring(endIdx + 1);
    }
    return null;

  }

  @Override
  public void handleActivationRequest(String responseURL, 
      WorkListEntry entry, 
      WorkListEntryType type, 
      HttpServletRequest req,
      HttpServletResponse res) throws WorkListException
  {
  
    ResourceBundle resourceBundle = null;
    String resourceBundleID = null;
    String rootResource = null;
    String resourceName = null;

    // Both helpers cast the activation type to ResourceFormular.
    resourceBundleID = getResourceBundle(type);
    rootResource = getRootRessource(type);

    /*
     * Find resource bundle
     */
    resourceBundle = resourceRepository.getResourceBundle(resourceBundleID);
    /*
     * Find resource inside the resource bundle
     */
    resourceName = extractResourceLocation(req);

    // A path with no resource name selects the root resource.
    if (resourceName == null || resourceName.length() == 0)
    {
      resourceName = rootResource;
    }

    try
    {
      // Equality with the root name chooses the template path. Naming the root resource explicitly
      // in the path therefore also gets placeholder substitution.
      if (resourceName.equals(rootResource))
      {
        handleRootResource(responseURL,entry, type, req, res, resourceName,
            resourceBundle);
      } else
      {
        handleResource(entry, type, req, res, resourceName, resourceBundle);
      }
    } catch (Exception e)
    {
      throw new WorkListException(e,true);
    }
  }
  
  @Override
  public void startActivationRequest(String responseURL, 
      WorkListEntryType type, 
      HttpServletRequest req,
      HttpServletResponse res) throws WorkListException
  {
  
    ResourceBundle resourceBundle = null;
    String resourceBundleID = null;
    String rootResource = null;
    String resourceName = null;

    resourceBundleID = getResourceBundle(type);
    rootResource = getRootRessource(type);

    /*
     * Find resource bundle
     */
    resourceBundle = resourceRepository.getResourceBundle(resourceBundleID);
    /*
     * Find resource inside the resource bundle
     */
    resourceName = extractResourceLocationStart(req);

    if (resourceName == null || resourceName.length() == 0)
    {
      resourceName = rootResource;
    }

    try
    {
      if (resourceName.equals(rootResource))
      {
        // With no entry, handleRootResource builds the token from the type identifier instead.
        handleRootResource(responseURL,null, type, req, res, resourceName,
            resourceBundle);
      } else
      {
        handleResource(null, type, req, res, resourceName, resourceBundle);
      }
    } catch (Exception e)
    {
      throw new WorkListException(e,true);
    }
  }

  @Override
  public void finishActivationRequest(WorkListEntry worklistEntry,
      WorkListEntryType type, HttpServletRequest req, HttpServletResponse res)
      throws WorkListException
  {

    // The cast requires a ResourceFormular activation type, as the start servlet also checks
    // before redirecting.
    ResourceFormular httpFormular = (ResourceFormular) type.getActivationType();

    if (httpFormular.getFinishResource() != null)
    {
      try
      {

        // Builds the path context/resources/<local session id>/<bundle>/<finish resource>.
        res.sendRedirect(req.getContextPath()
            + "/resources/"
            + SecurityContext.obtainLocalSessionIdentifier() + "/"
            + httpFormular.getResourceBundle() + "/"
            + httpFormular.getFinishResource());
      } catch (IOException e)
      {
        throw new WorkListException(e, true);
      }
    } else
    {
      /*
       * Redirect to default end page
       */
      ClassLoader containerClassLoader = WorkListContainerState.class
          .getClassLoader();

      try
      {
        // Loaded through the class loader of WorkListContainerState, the same page
        // SimpleFormularHandler writes on finish.
        byte[] content = ServletUtil.readContent(containerClassLoader
            .getResourceAsStream("endresource.html"));
        res.setContentType("text/html");
        res.setContentLength(content.length);
        res.getOutputStream().write(content);
        res.setStatus(HttpServletResponse.SC_OK);
      } catch (IOException e)
      {
        throw new WorkListException(e, true);
      }

    }
  }

  public void handleRootResource(String responseURL,
      WorkListEntry worklistEntry, 
      WorkListEntryType type, 
      HttpServletRequest req,
      HttpServletResponse resp, String resourceName, ResourceBundle resourceBundle) 
          throws Exception
  {

    // The resource bytes are decoded as UTF-8 before parsing.
    Resource rootResource = resourceBundle.findResource(resourceName);

    String content = new String(rootResource.getContent(), "UTF-8");

    ParameterParser parser = new ParameterParser(content);

    // For example, "text/HTML; charset=UTF-8" counts as markup because of the lower-casing; a null
    // content type means values are inserted raw.
    boolean markup = isMarkup(rootResource.getContentType());

    Map<String, Object> data = new HashMap<String, Object>();

    // Entry parameters go in first under their own names. The INT: keys are put afterwards and so
    // replace any parameter with the same name.
    if (worklistEntry != null)
    {
      for (ParameterInstance param : worklistEntry
          .getParameters())
      {
        data.put(param.getParameterName(),
            markup ? escapeMarkup(param.getValue()) : param.getValue());
      }

      data.put("INT:RESPONSE.ID", markup ? escapeMarkup(createRequestIdentifier(obtainCredential(),
          worklistEntry.getIdentifier())) : createRequestIdentifier(obtainCredential(),
          worklistEntry.getIdentifier()));
    }
    
    // With no entry, the token uses the type identifier. When both are null, no INT:RESPONSE.ID
    // value is supplied.
    if (worklistEntry == null && type != null)
    {
      String requestId = createRequestIdentifier(obtainCredential(),
          type.getIdentifier());
      data.put("INT:RESPONSE.ID", markup ? escapeMarkup(requestId) : requestId);
    }
    
    // The response URL is inserted as given, not made absolute as in the redirect handler.
    data.put("INT:RESPONSE.URL", markup ? escapeMarkup(responseURL) : responseURL);
    
    String userName = obtainCredential().getUserName();
    String userId = obtainCredential().getUserReference();
    data.put("INT:CURRENT.USER.NAME", markup ? escapeMarkup(userName) : userName);
    data.put("INT:CURRENT.USER.ID", markup ? escapeMarkup(userId) : userId);

    content = parser.buildText(data);

    // The content length is set from the encoded byte count, not the character count; for example,
    // "ä" takes 2 bytes.
    byte[] result = content.getBytes("UTF-8"); // FIXME: Encoding derive from
                                               // resource;

    resp.setContentLength(result.length);
    resp.setContentType(rootResource.getContentType());
    resp.getOutputStream().write(result);
  }

  /**
   * Streams the stored bytes unchanged, with no placeholder substitution.
   */
  public void handleResource(WorkListEntry entry, 
      WorkListEntryType declaration,
      HttpServletRequest req, HttpServletResponse resp, String ressourceName,
      ResourceBundle resourceBundle) throws Exception
  {

    Resource resource = resourceBundle.findResource(ressourceName);
    resp.setContentType(resource.getContentType());
    resp.setContentLength(resource.getContent().length);
    resp.getOutputStream().write(resource.getContent());
  }

  private static boolean isMarkup(String contentType)
  {
    return contentType != null
        && contentType.toLowerCase(Locale.ROOT).contains("html");
  }

  /**
   * Example: "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;". Null stays null, and other types are
   * converted with toString. It is package-private so SimpleFormularHandler can reuse it.
   */
  static Object escapeMarkup(Object value)
  {
    if (value == null)
    {
      return null;
    }
    String text = value.toString();
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Casts the activation type; a type that is not a ResourceFormular raises ClassCastException.
   */
  public String getResourceBundle(WorkListEntryType type)
  {
    ResourceFormular uiModell = (ResourceFormular) type
        .getActivationType();
    return uiModell.getResourceBundle();
  }

  public String getRootRessource(WorkListEntryType type)
  {
    ResourceFormular uiModell = (ResourceFormular) type
        .getActivationType();
    return uiModell.getRootResource();
  }

}
