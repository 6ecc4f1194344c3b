package ixvarex.worklist;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import orchestra.host.OrchestraHost;

/**
 * Starts the host stand-in in-process with src/test/resources/host-test.xml, as the tests' host.
 * Each test class runs in a JVM of its own (surefire reuseForks=false), so the host's statics start fresh.
 */
public class TestHost
{
	public static final String DATABASE = "config/worklist_services.xml";
	public static final String IN_MEMORY = "config/worklist_services_nodb.xml";

	private static OrchestraHost host;
	private static int port;

	public interface Work<T>
	{
		T run() throws Exception;
	}

	/**
	 * Starts the host with the given service configuration and settings given as name, value pairs.
	 */
	public static int start(String services, String... settings) throws Exception
	{
		String template;
		try (InputStream in = TestHost.class.getResourceAsStream("/host-test.xml"))
		{
			template = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		StringBuilder extra = new StringBuilder();
		// Settings are name, value pairs, so an odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < settings.length; i += 2)
		{
			// Names and values go into the XML unescaped, so they must not hold '<' or '&'.
			extra.append("<setting><name>").append(settings[i]).append("</name><value>").append(settings[i + 1]).append("</value></setting>");
		}
		String config = template.replace("$(services)", services).replace("$(settings)", extra);
		host = new OrchestraHost();
		port = host.start(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
		return port;
	}

	public static void stop() throws Exception
	{
		if (host != null)
		{
			host.stop();
			// Clearing host makes a second stop do nothing.
			host = null;
		}
	}

	public static String url(String path)
	{
		return "http://localhost:" + port + "/worklist" + path;
	}

	public static <T> T service(String name, Class<T> type)
	{
		return ServiceRegistry.getServiceInstance(name, type);
	}

	/**
	 * Runs the work in a runtime context as the process engine would: commit when it succeeds, else roll back.
	 */
	public static <T> T inContext(Work<T> work) throws Exception
	{
		RuntimeContextHandle handle = RuntimeContext.createContext(true);
		try
		{
			// A failing commit is rolled back as well, since it runs inside the try.
			T result = work.run();
			handle.commit();
			return result;
		}
		catch (Exception e)
		{
			// Only Exceptions roll back; an Error such as a failed assertion skips rollback and
			// reaches just the close.
			handle.rollback();
			throw e;
		}
		finally
		{
			handle.close();
		}
	}
}
