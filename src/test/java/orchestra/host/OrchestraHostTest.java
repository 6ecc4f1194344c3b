/*
 * Checks the embedded host through two JUnit tests. The first starts TestHost with a database and
 * checks that the three work-list services can be looked up by name. It then requests a work-item
 * entry page without a session and expects HTTP 500 with a session error in the body. The second
 * needs ServiceRegistry to have no instance, so the first stops its host in a finally block.
 */
package orchestra.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.server.baseservices.ServiceRegistry;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletContextEvent;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.junit.Test;

import ixvarex.worklist.TestHost;
import ixvarex.worklist.controller.WorkListActionService;
import ixvarex.worklist.controller.WorkListAdministrationService;
import ixvarex.worklist.controller.WorkListService;
import ixvarex.worklist.controller.listener.WorkListContainerState;

public class OrchestraHostTest
{
	@Test
	public void hostLoadsTheServicesTellsStartupAndServesTheWebApp() throws Exception
	{
		TestHost.start(TestHost.DATABASE);
		try
		{
			assertNotNull(TestHost.service("WorkListService", WorkListService.class));
			assertNotNull(TestHost.service("WorkListActionService", WorkListActionService.class));
			assertNotNull(TestHost.service("WorkListAdministrationService", WorkListAdministrationService.class));

			HttpURLConnection page = (HttpURLConnection) new URL(TestHost.url("/workitem/entry/none/none/")).openConnection();
			assertEquals(500, page.getResponseCode());
			// When the status is an error, HttpURLConnection gives the body through
			// getErrorStream; getInputStream would throw instead.
			String body = new String(page.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(body, body.contains("No user session available."));
		}
		finally
		{
			TestHost.stop();
		}
	}

	@Test
	public void webAppRefusesToStartWithoutHost()
	{
		assertEquals(null, ServiceRegistry.getInstance());
		try
		{
			// A Jetty ContextHandler supplies a servlet context without a running server.
			new WorkListContainerState().contextInitialized(new ServletContextEvent(new ContextHandler().getServletContext()));
			fail("started without a host");
		}
		catch (RuntimeException e)
		{
			// Matching the exact message shows the failure came from the missing-host check and
			// not from some other RuntimeException.
			assertEquals("Only possible in embedded orchestra mode", e.getMessage());
		}
	}
}
