/*
 * Serves the predefined simple formular: a generated HTML page with a caption, info text and up to
 * three submit buttons. writeFormular builds it for both entry activation and process start. The
 * form posts a hidden RESPONSE.ID token and the pressed button's text as RESULT to the response
 * URL; these are the two fields the start servlet excludes from process variables. Finishing
 * writes the bundled endresource.html page.
 */
package ixvarex.worklist.handler;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ixvarex.worklist.controller.listener.WorkListContainerState;
import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.PredefinedSimpleFormular;
import ixvarex.worklist.model.WorkListEntry;
import ixvarex.worklist.model.WorkListEntryType;
import ixvarex.worklist.util.ServletUtil;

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
    // The token carries the entry identifier.
    writeFormular(responseURL, createRequestIdentifier(obtainCredential(),
        entry.getIdentifier()), type, res);
  }

  @Override
  public void finishActivationRequest(WorkListEntry worklistEntry,
      WorkListEntryType type, HttpServletRequest req, HttpServletResponse res)
      throws WorkListException
  {
    /*
     * Send default end page
     */
    ClassLoader containerClassLoader = WorkListContainerState.class
        .getClassLoader();

    try
    {
      // Same class loader and resource as the default end page of ResourceFormulaHandler.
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

  @Override
  public void startActivationRequest(String responseURL,
      WorkListEntryType type, HttpServletRequest req, HttpServletResponse res)
      throws WorkListException
  {
    // The token carries the type identifier because no entry exists yet.
    writeFormular(responseURL, createRequestIdentifier(obtainCredential(),
        type.getIdentifier()), type, res);
  }

  /**
   * Sends caption, info text and a submit button for each button text set,
   * posting RESULT and RESPONSE.ID to the response URL.
   */
  private void writeFormular(String responseURL, String requestId,
      WorkListEntryType type, HttpServletResponse res) throws WorkListException
  {
    PredefinedSimpleFormular formular = (PredefinedSimpleFormular) type
        .getActivationType();

    StringBuilder html = new StringBuilder();
    // Every inserted value is escaped, and the caption is used twice, once as the title and once
    // as the heading.
    html.append("<!DOCTYPE html>\n<html>\n<head><meta charset=\"UTF-8\"><title>")
        .append(escapeMarkup(formular.getCaption()))
        .append("</title></head>\n<body>\n<h1>")
        .append(escapeMarkup(formular.getCaption()))
        .append("</h1>\n<p>")
        .append(escapeMarkup(formular.getInfoText()))
        .append("</p>\n<form method=\"post\" action=\"")
        .append(escapeMarkup(responseURL))
        .append("\">\n<input type=\"hidden\" name=\"RESPONSE.ID\" value=\"")
        .append(escapeMarkup(requestId))
        .append("\">\n");
    // Null or empty button texts are skipped, so a formular without any yields a form with no
    // submit button. Only the clicked button's value is posted as RESULT.
    for (String button : new String[] { formular.getButton1(),
        formular.getButton2(), formular.getButton3() })
    {
      if (button != null && button.length() > 0)
      {
        html.append("<input type=\"submit\" name=\"RESULT\" value=\"")
            .append(escapeMarkup(button)).append("\">\n");
      }
    }
    html.append("</form>\n</body>\n</html>\n");

    try
    {
      // Encoded as UTF-8 to match the meta tag and the content-type header. The content length is
      // the byte count.
      byte[] content = html.toString().getBytes("UTF-8");
      res.setContentType("text/html; charset=UTF-8");
      res.setContentLength(content.length);
      res.getOutputStream().write(content);
    } catch (IOException e)
    {
      throw new WorkListException(e, true);
    }
  }

  /**
   * Maps null to an empty string so the page never shows the text "null"; other values go through
   * ResourceFormulaHandler.escapeMarkup.
   */
  private static String escapeMarkup(String text)
  {
    return text == null ? "" : (String) ResourceFormulaHandler.escapeMarkup(text);
  }

}
