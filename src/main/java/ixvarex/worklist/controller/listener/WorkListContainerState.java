package ixvarex.worklist.controller.listener;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.util.LocalizedStringRepository;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Servlet context listener of the worklist UI. It requires the service registry
 * of an embedding orchestra server, keeps the servlet context and initializes
 * the localized strings.
 *
 */
public class WorkListContainerState implements ServletContextListener {

	private static Logger logger = Logger.getLogger("emds.runtime");

	/**
	 * This is static, so the context is shared by all users of this class. It is assigned only
	 * after the registry check passes.
	 */
	private static ServletContext servletContext;

	public void contextInitialized(ServletContextEvent surroundingContextEvent) {

		ServiceRegistry registry = ServiceRegistry.getInstance();
		//at this point it checks whether it was started from the embedded runner;
		//if no, it will not run
		logger.info("====== Worklist ui ================================================");
		logger.info("  Trying to start worklist ui");
		// A null registry means there is no embedding server. The exception reaches the servlet
		// container, so the web application does not start.
		if (registry == null){
			logger.info("Start of worklist ui not possible. It can only run embedded within an orchestra server");
			throw new RuntimeException("Only possible in embedded orchestra mode");
		}

		// The context is stored before the localized strings are loaded, so a string failure below
		// still leaves it available.
		WorkListContainerState.servletContext =
				surroundingContextEvent.getServletContext();
		
		// --- Init Localized Strings -------------------------------------------------------------
		EnvironmentSettingsService service = (EnvironmentSettingsService)
				ServiceRegistry.getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);
		// This value selects the language passed to LocalizedStringRepository.
		String lang = service.getParameterValue("Worklist.language");
		try {
			// The XML is read from the class path. A ConfigurationException is only logged, so
			// startup continues without those strings.
			LocalizedStringRepository.initializeFromStream(lang,
					WorkListContainerState.class.getClassLoader().getResourceAsStream("config/worklist_localized_strings.xml"));
		} catch (ConfigurationException e) {
			logger.log(Level.WARNING, "Error at initializing localized strings", e);
		}
	}

	
	public void contextDestroyed(ServletContextEvent surroundingContextEvent) {
	}

	/**
	 * Returns the servlet context stored at initialization.
	 * 
	 * @return the servlet context, <code>null</code> before initialization
	 */
	public static ServletContext getServletContext(){
		return WorkListContainerState.servletContext;
	}
}
