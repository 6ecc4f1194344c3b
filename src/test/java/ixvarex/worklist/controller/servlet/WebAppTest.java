/*
 * Drives the work-list web app end to end over HTTP, on a database-backed host. The class setup
 * signs the test user in and registers a Recorder as both the "web" completion callback and the
 * start listener. It also installs a resource bundle and three entry types. Most tests create an
 * item through the fixtures, fetch its page with Web, take the RESPONSE.ID token out of the page's
 * form and post it back. They then check the status, headers, body or what the Recorder captured.
 * The static fields are the only channel from the listeners to the assertions, and each callback
 * overwrites them.
 */
package ixvarex.worklist.controller.servlet;

import static ixvarex.worklist.controller.WorkListFixtures.install;
import static ixvarex.worklist.controller.WorkListFixtures.item;
import static ixvarex.worklist.controller.WorkListFixtures.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.server.security.PrincipalReference;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ixvarex.worklist.TestHost;
import ixvarex.worklist.controller.CallbackInfo;
import ixvarex.worklist.controller.WorkListActionService;
import ixvarex.worklist.controller.WorkListActionServiceImpl;
import ixvarex.worklist.controller.WorkListItemStartListener;
import ixvarex.worklist.controller.WorkListItemStateListener;
import ixvarex.worklist.model.ExternalHTTPType;
import ixvarex.worklist.model.ParameterDeclaration;
import ixvarex.worklist.model.ParameterType;
import ixvarex.worklist.model.PredefinedSimpleFormular;
import ixvarex.worklist.model.Resource;
import ixvarex.worklist.model.ResourceBundle;
import ixvarex.worklist.model.ResourceFormular;
import ixvarex.worklist.model.WorkListEntryType;

public class WebAppTest
{
	/**
	 * The JSESSIONID cookie, sent with every request that should count as signed in; session is
	 * the local session id that entry, resource and start-form paths carry as a segment.
	 */
	private static String cookie;
	private static String session;
	/**
	 * Written by onSuccess and replaced by every later completion, so a test must assert them
	 * right after its own post.
	 */
	private static Map<String, Object> results;
	private static Map<String, String> control;
	/**
	 * Holds the started type and the principal id as one string, for example "simple
	 * WORKLIST:anna", so d8 checks both in a single assertEquals.
	 */
	private static String started;
	private static Map<String, Object> params;
	private static String label;

	/**
	 * Hears the completions of callback "web" and the starts.
	 */
	static class Recorder implements WorkListItemStateListener, WorkListItemStartListener
	{
		/**
		 * Returns the same name under which start() registers the callback and which the tests
		 * pass to item as the callback id.
		 */
		public String getIdentifier()
		{
			return "web";
		}

		public void onSuccess(String id, Map<String, Object> result, CallbackInfo info, int code, String label, Map<String, String> props)
		{
			results = result;
			control = props;
			WebAppTest.label = label;
		}

		/**
		 * Failures are not recorded, so a failed completion leaves results, control and label as
		 * the previous success left them.
		 */
		public void onFailure(String id, String description, Exception e, CallbackInfo info)
		{
		}

		public void onStart(String type, Map<String, Object> params, PrincipalReference principal)
		{
			started = type + " " + principal.getPrincipalIdentifier();
			WebAppTest.params = params;
		}
	}

	@BeforeClass
	public static void start() throws Exception
	{
		// The host must be running before signIn, since signIn issues a real request to it.
		TestHost.start(TestHost.DATABASE);
		String[] signIn = Web.signIn();
		cookie = signIn[0];
		session = signIn[1];
		// Two separate Recorder instances are registered, but both write the same static fields,
		// so the role they play makes no difference to the assertions.
		WorkListActionServiceImpl actions = (WorkListActionServiceImpl) TestHost.service("WorkListActionService", WorkListActionService.class);
		actions.registerCallback("web", new Recorder());
		actions.setStartCallback(new Recorder());
		// The root page of the form type: $(amount) takes the item's input value, which d1 shows
		// HTML-escaped, and the INT: placeholders take the completion URL, the request token and
		// the current user's name and id.
		String page = "<p>$(amount)</p><form action=\"$(INT:RESPONSE.URL)\"><input name=\"RESPONSE.ID\" value=\"$(INT:RESPONSE.ID)\"></form>$(INT:CURRENT.USER.NAME)|$(INT:CURRENT.USER.ID)";
		TestHost.inContext(() ->
		{
			// The install runs inside a host context; the lambda returns null because inContext
			// expects a result.
			service().installResourceBundle(new ResourceBundle("bundle", "pages", Arrays.asList(
					new Resource("form.html", "text/html", page.getBytes("UTF-8")), new Resource("style.css", "text/css", "b{}".getBytes("UTF-8")))));
			return null;
		});
		// "amount" is the only input and is required. The three outputs are Boolean, Integer and
		// Double, so the completion tests can check that posted text is converted by declared
		// type.
		List<ParameterDeclaration> params = Arrays.asList(new ParameterDeclaration("amount", "in", true, ParameterType.String),
				new ParameterDeclaration("ok", "out", false, ParameterType.Boolean), new ParameterDeclaration("count", "out", false, ParameterType.Integer),
				new ParameterDeclaration("rate", "out", false, ParameterType.Double));
		// The resource formular names form.html as the root and style.css as the page shown at the
		// end; the completion and start redirects in d4 and d8 point at style.css.
		WorkListEntryType form = new WorkListEntryType("Form", "", "form", true, true, new ResourceFormular("html", "bundle", "form.html", "style.css"), "");
		form.setParameters(params);
		install(form, "WORKLIST:anna");
		// The caption and info contain HTML special characters to check escaping. The null between
		// "Yes" and "No" gives no button, so assertSimpleForm expects exactly two submit buttons.
		WorkListEntryType simple = new WorkListEntryType("Simple", "", "simple", true, true, new PredefinedSimpleFormular("Approve <it>", "Tom & Jerry", "Yes", null, "No"), "");
		simple.setParameters(params);
		install(simple, "WORKLIST:anna");
		// An entry type whose activation is an external HTTP type; d2 expects opening its items to
		// redirect rather than render a page.
		install(new WorkListEntryType("External", "", "WORKLIST:external", true, false, new ExternalHTTPType("", 0), ""), "WORKLIST:anna");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		TestHost.stop();
	}

	/**
	 * The trailing slash makes relative resources such as style.css resolve under the item;
	 * servletsParseShortPaths checks the path without it.
	 */
	private static String entry(String id)
	{
		return "/workitem/entry/" + session + "/" + id + "/";
	}

	private static void assertSimpleForm(Web page, String action)
	{
		// Spaces are removed and the header is lower-cased, so both "text/html; charset=UTF-8" and
		// "text/html;charset=utf-8" pass.
		assertEquals("text/html;charset=utf-8", page.type.replace(" ", "").toLowerCase());
		assertTrue(page.body, page.body.contains("<h1>Approve &lt;it&gt;</h1>\n<p>Tom &amp; Jerry</p>\n<form method=\"post\" action=\"" + action + "\">"));
		assertTrue(page.body, page.body.endsWith("<input type=\"submit\" name=\"RESULT\" value=\"Yes\">\n<input type=\"submit\" name=\"RESULT\" value=\"No\">\n</form>\n</body>\n</html>\n"));
	}

	@Test
	public void d1ResourceFormularFillsItsRootAndServesFurtherResources() throws Exception
	{
		String id = item("anna", "form", "web", Map.of("amount", "<b>5</b>"));
		Web root = Web.get(entry(id), cookie);
		assertEquals(200, root.status);
		assertEquals("text/html", root.type);
		// substring(12) drops the 12-character prefix "RESPONSE.ID=" that Web.token adds, leaving
		// the encoded token to compare with the one filled into the page.
		assertEquals("<p>&lt;b&gt;5&lt;/b&gt;</p><form action=\"/worklist/completion/entry/" + id + "/\"><input name=\"RESPONSE.ID\" value=\""
				+ Web.token(root.body).substring(12) + "\"></form>Anna Berg|WORKLIST:anna", root.body);
		// A further resource of the bundle is served from the item's own entry path.
		Web css = Web.get(entry(id) + "style.css", cookie);
		assertEquals("text/css", css.type);
		assertEquals("b{}", css.body);
	}

	@Test
	public void d2ExternalActivationRedirectsToTheResolvedURL() throws Exception
	{
		String id = item("anna", "WORKLIST:external", "web", Map.of());
		Web page = Web.get(entry(id), cookie);
		assertEquals(302, page.status);
		// The expected back parameter is the absolute completion URL of the item, URL-encoded and
		// placed last in the redirect.
		String back = "&back=" + URLEncoder.encode(TestHost.url("/completion/entry/" + id + "/"), "UTF-8");
		assertTrue(page.location, page.location.startsWith("http://localhost:9/app/approve?token=") && page.location.endsWith(back));
		// The token is the text between the first '=' and the first '&'. A lookup with it
		// answering 200 shows that the redirect carries a valid request token.
		String token = page.location.substring(page.location.indexOf('=') + 1, page.location.indexOf('&'));
		assertEquals(200, Web.get("/lookup/?RESPONSE.ID=" + token, cookie).status);
	}

	@Test
	public void d3SimpleFormularShowsCaptionInfoAndButtons() throws Exception
	{
		String id = item("anna", "simple", "web", Map.of());
		// The action carries the /worklist context prefix, unlike the paths passed to Web, which
		// TestHost.url completes.
		assertSimpleForm(Web.get(entry(id), cookie), "/worklist/completion/entry/" + id + "/");
	}

	@Test
	public void d4CompletionHandsTypedResultsToTheCallbackThenTheFinishPage() throws Exception
	{
		String id = item("anna", "form", "web", Map.of("amount", "5"));
		String token = Web.token(Web.get(entry(id), cookie).body);
		// Output values are posted as text, together with the token and a RESULT button.
		Web done = Web.send("/completion/entry/" + id + "/", cookie, token + "&ok=true&count=7&rate=1.5&RESULT=Yes");
		assertEquals(302, done.status);
		// A resource formular ends with a 302 to the bundle's second resource, style.css.
		assertEquals(TestHost.url("/resources/" + session + "/bundle/style.css"), done.location);
		// The callback receives typed values: "true" becomes Boolean true, "7" Integer 7 and "1.5"
		// Double 1.5, while RESULT and RESPONSE.ID are not among them.
		assertEquals(Map.of("ok", true, "count", 7, "rate", 1.5), results);
		assertEquals("127.0.0.1", control.get("REMOTEADR"));
		assertEquals("WORKLIST:anna", control.get("CREDENTIAL_ID"));

		String simple = item("anna", "simple", "web", Map.of());
		token = Web.token(Web.get(entry(simple), cookie).body);
		done = Web.send("/completion/entry/" + simple + "/", cookie, token + "&RESULT=No");
		// A simple formular ends on a 200 finish page instead, and the callback's label is the
		// value of the pressed button.
		assertEquals(200, done.status);
		assertEquals("No", label);
		assertTrue(done.body, done.body.contains("The work item has been completed."));
		// the item is gone
		String gone = Web.get(entry(simple), cookie).body;
		assertTrue(gone, gone.contains("No work list item with id " + simple + " found"));
	}

	@Test
	public void d5LookupAnswersTheParametersFormEncoded() throws Exception
	{
		String id = item("anna", "form", "web", Map.of("amount", "a b&c"));
		// The lookup takes the token in the query string in the form Web.token produces.
		Web lookup = Web.get("/lookup/?" + Web.token(Web.get(entry(id), cookie).body), cookie);
		assertEquals("application/x-www-form-urlencoded", lookup.type);
		// The input "a b&c" comes back form-encoded: the space as '+' and '&' as %26.
		assertEquals("amount=a+b%26c", lookup.body);
	}

	@Test
	public void d6ResourceServletServesABundlesResource() throws Exception
	{
		Web css = Web.get("/resources/" + session + "/bundle/style.css", cookie);
		assertEquals(200, css.status);
		assertEquals("text/css", css.type);
		assertEquals("b{}", css.body);
	}

	@Test
	public void d7StartTypeShowsItsForm() throws Exception
	{
		// Starting a type renders the same simple form, but posting to submitStartRequest instead
		// of completion.
		assertSimpleForm(Web.get("/startform/session/" + session + "/type/simple/", cookie), "/worklist/submitStartRequest/type/simple/");
	}

	@Test
	public void d8StartRequestHandsTypedParametersToTheStartListener() throws Exception
	{
		String token = Web.token(Web.get("/startform/session/" + session + "/type/simple/", cookie).body);
		// Only count is posted besides the button, so the listener should see just one parameter.
		Web done = Web.send("/submitStartRequest/type/simple/", cookie, token + "&RESULT=Yes&count=12");
		assertEquals(200, done.status);
		assertTrue(done.body, done.body.contains("The process has been started."));
		assertEquals("simple WORKLIST:anna", started);
		// RESULT is not passed on as a parameter, and "12" arrives as Integer 12.
		assertEquals(Map.of("count", 12), params);

		token = Web.token(Web.get("/startform/session/" + session + "/type/form/", cookie).body);
		done = Web.send("/submitStartRequest/type/form/", cookie, token);
		// Starting the form type redirects to style.css, as a form completion does.
		assertEquals(TestHost.url("/resources/" + session + "/bundle/style.css"), done.location);
		assertEquals("form WORKLIST:anna", started);
	}

	@Test
	public void d9ErrorsShowTheErrorPageWithTheReason() throws Exception
	{
		String id = item("anna", "form", "web", Map.of());
		// The three cases are no cookie, a path ending after the session id and a token that
		// cannot be parsed. Each should give a 500 error page with the reason in a paragraph.
		String[][] cases = { { entry(id), null, "No user session available." }, { "/workitem/entry/" + session, cookie, "Invalid request received." },
				{ "/lookup/?RESPONSE.ID=garbage", cookie, "Failed to parse request token" } };
		for (String[] c : cases)
		{
			Web page = Web.get(c[0], c[1]);
			assertEquals(500, page.status);
			assertEquals("text/html", page.type);
			assertTrue(page.body, page.body.contains("<p>" + c[2]));
		}
	}

	// completion: the servlet parses by declared type, the service trims, reads "1,5", drops what fails and sets defaults;
	// start: the servlet's parsing only
	@Test
	public void postedValuesAreConvertedByTheirDeclaredTypes() throws Exception
	{
		String id = item("anna", "form", "web", Map.of());
		String token = Web.token(Web.get(entry(id), cookie).body);
		// Traced: "TRUE" becomes true, "+7+" decodes to " 7 " and is trimmed to 7, and "1%2C5"
		// decodes to "1,5" and is read as 1.5. The undeclared "note" stays the string "x", and
		// SUBMIT is dropped.
		Web.send("/completion/entry/" + id + "/", cookie, token + "&ok=TRUE&count=+7+&rate=1%2C5&note=x&SUBMIT=Go");
		assertEquals(Map.of("ok", true, "count", 7, "rate", 1.5, "note", "x"), results);

		token = Web.token(Web.get("/startform/session/" + session + "/type/form/", cookie).body);
		// No count is posted here, so unlike a completion no count key appears; "2.5" becomes
		// Double 2.5.
		Web.send("/submitStartRequest/type/form/", cookie, token + "&ok=true&rate=2.5&note=x");
		assertEquals(Map.of("ok", true, "rate", 2.5, "note", "x"), params);
	}

	// each servlet's path parsing on a short path
	@Test
	public void servletsParseShortPaths() throws Exception
	{
		String id = item("anna", "form", "web", Map.of("amount", "1"));
		// The entry path without its trailing slash is still served.
		assertTrue(Web.get("/workitem/entry/" + session + "/" + id, cookie).body.startsWith("<p>1</p>"));
		// Further resources of a type's bundle are also served under the start-form path.
		assertEquals("b{}", Web.get("/startform/session/" + session + "/type/form/style.css", cookie).body);
		// The cases are an empty session segment, a resources path with no bundle, a bundle with
		// no resource name, an empty type id (hence two spaces in the message), an unknown type
		// with a trailing resource, and posts whose form holds no token.
		String[][] cases = { { "/workitem/entry//" + id + "/", "Invalid request received." }, { "/resources/" + session, "Invalid request received." },
				{ "/resources/" + session + "/bundle", "Could not find resource bundle id and resource name in request url" },
				{ "/startform/session/" + session + "/type/", "No work list entry type with id  existing!" },
				{ "/startform/session/" + session + "/type/none/x", "No work list entry type with id none existing!" },
				{ "/completion/entry/" + id + "/", "Invalid request token received.", "" }, { "/submitStartRequest/type/form/", "Request token is missing", "" } };
		for (String[] c : cases)
		{
			// A third element marks a POST with that form body, here empty; two elements mean a
			// GET.
			Web page = Web.send(c[0], cookie, c.length > 2 ? c[2] : null);
			assertEquals(500, page.status);
			assertTrue(page.body, page.body.contains("<p>" + c[1]));
		}
	}
}
