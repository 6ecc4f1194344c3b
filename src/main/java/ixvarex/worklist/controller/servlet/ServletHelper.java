package ixvarex.worklist.controller.servlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import ixvarex.worklist.util.ServletUtil;

public class ServletHelper {

    /**
     * Writes the error page with the given error text to the response.
     * @param resp the servlet response
     * @param errorText the text shown on the error page
     * @throws IOException 
     */
    public static void redirectError(HttpServletResponse resp, String errorText) throws IOException {
                
        // errorpage.html is resolved on this class's classpath, not in the web application's
        // document root.
        ClassLoader containerClassLoader = ServletHelper.class.getClassLoader();
        
        byte[] content = ServletUtil.readContent(containerClassLoader.getResourceAsStream("errorpage.html"));
        
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("errortext", errorText);
        
        // "errortext" is the placeholder name the template is filled from.
        byte[] parsedContent = ServletUtil.parsedBytes(content, params);
        
        // Always 500, whatever the cause. The length is taken from the filled bytes so it matches
        // the body written below.
        resp.setStatus(500);
        resp.setContentType("text/html");
        resp.setContentLength(parsedContent.length);
        resp.getOutputStream().write(parsedContent);
    }
}
