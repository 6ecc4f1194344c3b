/*
 * Starts the worklist service when the server reports startup. Every server action is logged and
 * the registered worklist service is looked up, but only the "STARTUP" action calls its startup. A
 * worklist failure there is rethrown as a configuration exception.
 */
package ixvarex.worklist.controller;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.serverstate.ServerActionListener;

import java.util.Map;
import java.util.logging.Logger;

import ixvarex.worklist.failure.WorkListException;

public class WorklistServiceStateListener implements ServerActionListener {

	private static Logger logger = Logger.getLogger("emds.runtime");
	
	@Override
	public void notifyServerAction(String action, Map<String, Object> details,
			DeploymentManager deploymentManager) throws EpiBaseException {
		logger.info("notifyServerAction:" + action + 
				" to service : "+this.getClass().getSimpleName());
		
		// The lookup and cast run for every action, not only startup, and assume the registry
		// hands back the implementation class.
		WorkListServiceImpl worklistServiceImpl = (WorkListServiceImpl)
				ServiceRegistry.getServiceInstance("WorkListService", WorkListServiceImpl.class);
		
		if (action.equals("STARTUP")) {
			//startup => Now the initialization of the worklist
			try {
				worklistServiceImpl.startup();
			} catch (WorkListException e) {
				throw new ConfigurationException(e);
			}
		}
	}
}
