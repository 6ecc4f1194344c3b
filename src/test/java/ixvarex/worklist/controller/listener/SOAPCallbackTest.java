/*
 * Starts a local HTTP server on a free port that records every request it gets, then starts the
 * test host from a copy of the SOAP services configuration whose $(endpoint) placeholder is
 * replaced by that server's address. Each record holds the request path, the SOAP operation with
 * its first argument, and the decoded Basic credentials, so whole calls can be compared as
 * strings. The status field sets the HTTP status of every reply, which lets a test make a callback
 * fail. Before each test the records are emptied and the status is set back to 200.
 */
package ixvarex.worklist.controller.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import emds.epi.decl.server.security.PrincipalReferenceImpl;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ixvarex.worklist.TestHost;
import ixvarex.worklist.controller.WorkListActionServiceImpl;
import ixvarex.worklist.controller.WorkListService;
import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.HandlingPermission;
import ixvarex.worklist.model.PredefinedSimpleFormular;
import ixvarex.worklist.model.WorkListEntryType;

public class SOAPCallbackTest
{
	private static final PrincipalReferenceImpl ANNA = new PrincipalReferenceImpl("WORKLIST:anna", "Anna Berg", true);
	/**
	 * The handler runs on server threads while the test reads these, hence a concurrent list and a
	 * volatile status.
	 */
	private static final List<String> calls = new CopyOnWriteArrayList<String>();
	private static volatile int status;
	private static HttpServer server;
	private static String endpoint;
	private static WorkListService service;
	private static WorkListActionServiceImpl action;

	@BeforeClass
	public static void start() throws Exception
	{
		// Port 0 lets the system pick a free port, read back for the endpoint below.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange ->
		{
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Captures the element name after the ns: prefix and the text of the first arg0;
			// DOTALL lets the match span lines, and without a match the whole body is recorded.
			Matcher call = Pattern.compile("<ns:(\\w+) .*?<arg0>([^<]*)<", Pattern.DOTALL).matcher(body);
			// substring(6) drops the "Basic " prefix before decoding user:password.
			String user = new String(Base64.getDecoder().decode(exchange.getRequestHeaders().getFirst("Authorization").substring(6)), StandardCharsets.UTF_8);
			calls.add(exchange.getRequestURI().getPath() + " " + (call.find() ? call.group(1) + " " + call.group(2) : body) + " " + user);
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		endpoint = "http://localhost:" + server.getAddress().getPort();
		String services;
		try (InputStream in = SOAPCallbackTest.class.getResourceAsStream("/config/worklist_services_soap.xml"))
		{
			services = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("$(endpoint)", endpoint);
		}
		// TestHost.start takes a path, so the rewritten configuration is written to a temporary
		// file.
		Path file = Files.createTempFile("worklist_services_soap", ".xml");
		Files.writeString(file, services);
		TestHost.start(file.toString());
		service = TestHost.service("WorkListService", WorkListService.class);
		action = TestHost.service("WorkListActionService", WorkListActionServiceImpl.class);
		TestHost.inContext(() ->
		{
			service.installWorklistEntryType(new WorkListEntryType("Soap", "", "soap", true, true, new PredefinedSimpleFormular("c", "i", "OK", null, null), "Soap"));
			service.addHandlingPermission(new HandlingPermission(true, "soap-anna", "WORKLIST:anna", "soap"));
			return null;
		});
	}

	@AfterClass
	public static void stop() throws Exception
	{
		TestHost.stop();
		server.stop(0);
	}

	@Before
	public void reset()
	{
		calls.clear();
		status = 200;
	}

	private static String create(String callback) throws Exception
	{
		// The callback id decides which handler is called on completion.
		return TestHost.inContext(() -> service.createWorklistEntry("anna", "soap", "", 1, new HashMap<String, Object>(), () -> callback, "Soap", null));
	}

	private static void complete(String id) throws Exception
	{
		TestHost.inContext(() ->
		{
			action.onWorklistItemCompleted(id, new HashMap<String, Object>(), null, ANNA, 0, "done");
			return null;
		});
	}

	private static boolean pending(String id) throws Exception
	{
		return service.getPendingWorklistEntries("WORKLIST:anna").stream().anyMatch(entry -> entry.getIdentifier().equals(id));
	}

	@Test
	public void b10ConfiguredHandlersCallTheirEndpoint() throws Exception
	{
		// The id "engine" is served by a configured handler that posts to /callback with
		// engine:secret, and the start goes to /start. The calls are recorded in that order.
		String id = create("engine");
		complete(id);
		action.onWorklistStarted("soap", new HashMap<String, Object>(), ANNA);
		assertEquals(List.of("/callback onSuccess " + id + " engine:secret", "/start onStart soap engine:secret"), calls);
		assertFalse(pending(id));
	}

	@Test
	public void b10RegisteredSoapCallbackFailsTheCompletionOnAnError() throws Exception
	{
		// Adds a handler for id "app" posting to /app with user app and password pw.
		action.registerSoapCallback("app", endpoint + "/app", "app", "pw");
		String id = create("app");
		// A 500 reply makes the completion fail with WorkListException, and the item stays
		// pending.
		status = 500;
		try
		{
			complete(id);
			fail();
		}
		catch (WorkListException expected)
		{
		}
		assertTrue(pending(id));
		status = 200;
		complete(id);
		assertFalse(pending(id));
		String call = "/app onSuccess " + id + " app:pw";
		// One identical call is recorded per attempt: the failed one and the retry.
		assertEquals(List.of(call, call), calls);
	}
}
