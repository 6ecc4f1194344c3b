package ixvarex.worklist.controller.servlet;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ixvarex.worklist.TestHost;

/**
 * One request to the web app (redirects not followed) and its status, Location, Content-Type and body.
 */
class Web
{
	int status;
	String location;
	String type;
	String body;

	static Web get(String path, String cookie) throws Exception
	{
		return send(path, cookie, null);
	}

	/**
	 * Posts the form when one is given.
	 */
	static Web send(String path, String cookie, String form) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(TestHost.url(path)).openConnection();
		// Redirects are not followed, so tests can check a 302 and its Location.
		c.setInstanceFollowRedirects(false);
		if (cookie != null)
		{
			c.setRequestProperty("Cookie", cookie);
		}
		if (form != null)
		{
			// A non-null form, even an empty one, turns the request into a POST.
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		Web web = new Web();
		web.status = c.getResponseCode();
		web.location = c.getHeaderField("Location");
		web.type = c.getContentType();
		// For error statuses, HttpURLConnection throws from getInputStream, so the body is read
		// from the error stream.
		web.body = new String((web.status >= 400 ? c.getErrorStream() : c.getInputStream()).readAllBytes(), StandardCharsets.UTF_8);
		return web;
	}

	/**
	 * Signs anna in: answers her JSESSIONID cookie and local session id.
	 */
	static String[] signIn() throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(TestHost.url("/signin?user=anna")).openConnection();
		String session = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The part of Set-Cookie before ';' is the name=value pair, which can be sent back as a
		// Cookie header.
		return new String[] { c.getHeaderField("Set-Cookie").split(";")[0], session };
	}

	/**
	 * The RESPONSE.ID of a page's form, form-encoded.
	 */
	static String token(String page) throws Exception
	{
		// The token is generated per page, so it has to be read from the page. A page without the
		// field fails at group().
		Matcher m = Pattern.compile("name=\"RESPONSE.ID\" value=\"([^\"]+)\"").matcher(page);
		m.find();
		// Encoded, so the result can be appended to a form body as it stands.
		return "RESPONSE.ID=" + URLEncoder.encode(m.group(1), "UTF-8");
	}
}
