/*
 * Starts the database-backed host with Worklist.token.expiration at two seconds and installs one
 * external HTTP entry type permitted to anna, so the test can watch request tokens lapse through
 * the web endpoints.
 */
package ixvarex.worklist.controller.servlet;

import static ixvarex.worklist.controller.WorkListFixtures.install;
import static ixvarex.worklist.controller.WorkListFixtures.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ixvarex.worklist.TestHost;
import ixvarex.worklist.model.ExternalHTTPType;
import ixvarex.worklist.model.WorkListEntryType;

public class TokenExpiryTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		TestHost.start(TestHost.DATABASE, "Worklist.token.expiration", "2,SECOND");
		install(new WorkListEntryType("External", "", "WORKLIST:external", true, false, new ExternalHTTPType("", 0), ""), "WORKLIST:anna");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		TestHost.stop();
	}

	private static void assertError(Web page, String reason)
	{
		// The body is passed as the assertion message, so a failure shows the page.
		assertEquals(500, page.status);
		assertTrue(page.body, page.body.contains("<p>" + reason));
	}

	// a token of an external session expires after Worklist.token.expiration, one of the local session does not;
	// signing out ends the external session
	@Test
	public void externalSessionTokensExpire() throws Exception
	{
		// signIn[0] is passed as the session of later requests, and signIn[1] goes into the entry
		// path.
		String[] signIn = Web.signIn();
		String id = item("anna", "WORKLIST:external", "web", Map.of());
		String location = Web.get("/workitem/entry/" + signIn[1] + "/" + id + "/", signIn[0]).location;
		// Takes the text between the first '=' and the first '&' of the redirect location and
		// looks it up without a session.
		String lookup = "/lookup/?RESPONSE.ID=" + location.substring(location.indexOf('=') + 1, location.indexOf('&'));
		assertEquals(200, Web.get(lookup, null).status);
		// 2100 ms passes the two-second expiry by 100 ms.
		Thread.sleep(2100);
		assertError(Web.get(lookup, null), "Request token is not valid. Please reload the page");
		// substring(9) drops "/lookup/?", leaving "RESPONSE.ID=..." as the sent body.
		assertError(Web.send("/completion/entry/" + id + "/", null, lookup.substring(9)), "Request token is not valid. Please reload the page");
		assertEquals(200, Web.get(lookup, signIn[0]).status);
		Web.get("/signin?logout", signIn[0]);
		// After logout a sessionless lookup reports that no user session is left.
		assertError(Web.get(lookup, null), "No user session available.");
	}
}
