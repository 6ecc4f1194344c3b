// Stand-in for the Orchestra server itself: the host's part of starting the worklist, and no more.
package orchestra.host;

import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.decl.server.state.ServerLifecycle;
import emds.epi.decl.server.timer.TimerFactory;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.util.ClassLoaderHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import ixvarex.worklist.controller.WorklistServiceStateListener;

/**
 * Starts the host stand-in: its services, the worklist's services, STARTUP, and the web app on localhost.
 * Usage: OrchestraHost [host configuration file]; without one, orchestra/host/host.xml from the class path.
 */
public class OrchestraHost
{
	private static Logger logger = Logger.getLogger("emds.runtime");

	private Server server;
	private TimerFactory timerFactory;

	public static void main(String[] args) throws Exception
	{
		OrchestraHost host = new OrchestraHost();
		host.start(args.length > 0 ? new FileInputStream(args[0]) : OrchestraHost.class.getResourceAsStream("host.xml"));
		host.server.join();
	}

	/**
	 * Starts the host from the given host configuration; answers the port that the web app listens on.
	 */
	public int start(InputStream hostConfiguration) throws Exception
	{
		ConfigurationElement config = ConfigurationElement.fromStream(hostConfiguration);
		hostConfiguration.close();

		Properties settings = new Properties();
		try (InputStream in = OrchestraHost.class.getClassLoader().getResourceAsStream("config/worklist_settings.properties"))
		{
			settings.load(in);
		}
		for (ConfigurationElement setting : config.getChildElements("setting"))
		{
			settings.setProperty(setting.getChildContent("name"), setting.getChildContent("value"));
		}

		String database = config.getChildContent("database");
		RuntimeContext.setDatabase(database, "sa", "");
		createSchema(database);

		ServiceRegistry registry = ServiceRegistry.initialize();
		registry.register("EnvironmentSettingsService", new EnvironmentSettingsService(settings));
		SecurityService security = new SecurityService();
		for (ConfigurationElement group : config.getChildElements("group"))
		{
			security.addGroup(group.getChildContent("name"), group.getChildContent("mail"));
		}
		for (ConfigurationElement user : config.getChildElements("user"))
		{
			List<String> groups = new ArrayList<String>();
			for (ConfigurationElement group : user.getChildElements("group"))
			{
				groups.add(group.getContent());
			}
			security.addUser(user.getChildContent("name"), user.getChildContent("displayName"), user.getChildContent("mail"), groups);
		}
		registry.register("SecurityService", security);
		PersistenceService persistence = new PersistenceService();
		for (ConfigurationElement scenario : config.getChildElements("scenario"))
		{
			persistence.addScenario(scenario.getChildContent("id"), Boolean.parseBoolean(scenario.getChildContent("active")));
		}
		for (ConfigurationElement interaction : config.getChildElements("humanInteraction"))
		{
			persistence.addHumanInteraction(interaction.getChildContent("name"), interaction.getChildContent("landscapeEntry"),
					interaction.getChildContent("queryPath"), interaction.getChildContent("queryParameter"));
		}
		registry.register("PersistenceService", persistence);
		LandscapeDirectory landscape = new LandscapeDirectory();
		for (ConfigurationElement entry : config.getChildElements("landscape"))
		{
			landscape.addURL(entry.getChildContent("name"), entry.getChildContent("url"));
		}
		registry.register("LandscapeDirectory", landscape);
		registry.register("IdentityService", new IdentityService());
		timerFactory = new TimerFactory();
		registry.register("TimerService", timerFactory);
		ServerLifecycle lifecycle = new ServerLifecycle();
		registry.register("ServerLifecycle", lifecycle);

		loadServices(registry, config.getChildContent("services"));
		lifecycle.setRunning(true);
		new WorklistServiceStateListener().notifyServerAction("STARTUP", new HashMap<String, Object>(), new DeploymentManager());
		logger.info("Worklist services loaded, STARTUP told");

		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		connector.setPort(Integer.parseInt(config.getChildContent("port")));
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext(config.getChildContent("webapp"), "/worklist");
		webapp.setParentLoaderPriority(true);
		webapp.addServlet(SignInServlet.class, "/signin");
		webapp.getSessionHandler().addEventListener(new SignInServlet.SignOutListener());
		server.setHandler(webapp);
		server.start();
		int port = connector.getLocalPort();
		logger.info("Worklist web app on http://localhost:" + port + "/worklist/");
		return port;
	}

	/**
	 * Stops the web app and the timer, and forgets the registry.
	 */
	public void stop() throws Exception
	{
		server.stop();
		timerFactory.shutdown();
		ServiceRegistry.shutdown();
	}

	private void createSchema(String database) throws Exception
	{
		String script;
		try (InputStream in = OrchestraHost.class.getClassLoader().getResourceAsStream("sql/worklist_schema.sql"))
		{
			script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Connection connection = DriverManager.getConnection(database, "sa", ""); Statement statement = connection.createStatement())
		{
			for (String sql : script.split(";\\s*(\\R|$)"))
			{
				if (sql.trim().length() > 0)
				{
					statement.execute(sql);
				}
			}
		}
	}

	private void loadServices(ServiceRegistry registry, String resource) throws Exception
	{
		ConfigurationElement services;
		File file = new File(resource);
		try (InputStream in = file.isFile() ? new FileInputStream(file) : OrchestraHost.class.getClassLoader().getResourceAsStream(resource))
		{
			services = ConfigurationElement.fromStream(in);
		}
		for (ConfigurationElement element : services.getChildElements("service"))
		{
			registry.register(element.getAttribute("name"), ClassLoaderHelper.loadTypedClassFromConfiguration(element, Service.class));
		}
	}
}
