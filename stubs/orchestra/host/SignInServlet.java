// Stand-in for the Orchestra server's sign-in: names a known user, no password, and tells sign-outs to the worklist.
package orchestra.host;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.decl.server.security.UserInfo;
import emds.epi.decl.server.security.UserPrincipal;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import ixvarex.worklist.controller.SecurityEventHandler;

/**
 * GET /signin?user=NAME signs a user of scenario WORKLIST in and answers the local session identifier;
 * /signin?logout ends the HTTP session.
 */
public class SignInServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	static final String PRINCIPALS = "ORCHESTRA.PRINCIPALS";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		if (req.getParameter("logout") != null)
		{
			HttpSession session = req.getSession(false);
			if (session != null)
			{
				session.invalidate();
			}
			resp.setContentType("text/plain");
			resp.getWriter().print("signed out");
			return;
		}
		String user = req.getParameter("user");
		SecurityService security = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
		Credential credential = null;
		try
		{
			NamedReference<Credential> reference = user == null ? null : security.lookupCredential("WORKLIST", user);
			credential = reference == null ? null : security.lookupCredential(reference);
		}
		catch (Exception e)
		{
			credential = null;
		}
		if (credential == null)
		{
			resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Unknown user");
			return;
		}
		HttpSession session = req.getSession(true);
		@SuppressWarnings("unchecked")
		Map<String, UserPrincipal> principals = (Map<String, UserPrincipal>) session.getAttribute(PRINCIPALS);
		if (principals == null)
		{
			principals = new HashMap<String, UserPrincipal>();
		}
		String localIdentifier = UUID.randomUUID().toString().replace("-", "");
		UserInfo info = new UserInfo(credential.getNamedReference().getUniqueName(), credential.getName(), true);
		principals.put(localIdentifier, new UserPrincipal(info));
		session.setAttribute(PRINCIPALS, principals);
		resp.setContentType("text/plain");
		resp.getWriter().print(localIdentifier);
	}

	/**
	 * Tells the worklist of each local session of an HTTP session that ends.
	 */
	public static class SignOutListener implements HttpSessionListener
	{
		@Override
		public void sessionCreated(HttpSessionEvent event)
		{
		}

		@Override
		public void sessionDestroyed(HttpSessionEvent event)
		{
			@SuppressWarnings("unchecked")
			Map<String, UserPrincipal> principals = (Map<String, UserPrincipal>) event.getSession().getAttribute(PRINCIPALS);
			if (principals != null)
			{
				for (String localIdentifier : principals.keySet())
				{
					SecurityEventHandler.detachSession(localIdentifier);
				}
			}
		}
	}
}
