/*
 * Resolves a human-interaction identifier to an external URL string inside its own runtime
 * context. The interaction is loaded from its process scenario, and its external URL value names a
 * connection factory in the landscape directory. That factory's URL is then joined with the
 * interaction's query path and parameters.
 */
package ixvarex.worklist.controller;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.HumanInteraction;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.util.ExternalURLHelper;

/**
 * Service for the worklist component, which returns 
 * the external url, which can be used to identify
 * a human interaction / aufgabe.
 *
 */
public class ScenarioWorklistURLResolverImpl implements WorklistURLResolver {

	/**
	 * Loads the human interaction for the specified identifier and 
	 * returns its external url together with query path and parameters.
	 * @return
	 * @throws WorkListException
	 */
	public String getExternalURL(String identifier) throws WorkListException {
		// The context is committed on success, rolled back and wrapped on EpiBaseException, and
		// closed in every case by the finally block.
		RuntimeContextHandle contextHandle = RuntimeContext.createContext(true);
		
		try {
			PersistenceService persistenceService = 
				(PersistenceService)ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
			
			Reference<HumanInteraction> reference = 
				ReferenceFactory.createReferenceFromStringName(identifier, HumanInteraction.class);
			
			ProcessScenarioReader processScenario = persistenceService.getProcessScenarioReader(reference.getProcessScenarioID());
			HumanInteraction interaction = processScenario.load(reference);
			
			LandscapeDirectory landscape = 
				(LandscapeDirectory) ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
			
			// The interaction's external URL value serves as the landscape lookup key. The
			// factory's entry is cast to URLData, so an entry of another type throws a
			// ClassCastException, which skips the rollback but still reaches close.
			ConnectionFactory connectionFactory = 
				landscape.getConnectionFactory(interaction.getExternalURL(), ConnectionFactory.class);

			// retrieve the external url
			URLData urlData = (URLData) connectionFactory.getEntry();
			
			// The commit comes before the string is built because the last step uses only values
			// already loaded.
			contextHandle.commit();

			return ExternalURLHelper.createPathAndQueryFragment(urlData.getUrl().toExternalForm(), 
					interaction.getQueryPath(), interaction.getQueryParameter());
			
		} catch (EpiBaseException e) {
			contextHandle.rollback();
			throw new WorkListException("Failed to load external url for "+identifier, e, true);
		} finally {
			contextHandle.close();
		}
	}

}
