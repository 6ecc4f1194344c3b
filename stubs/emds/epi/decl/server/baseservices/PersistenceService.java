// Stand-in for the Orchestra server's API (emds.*): the deployed process scenarios and their human interactions.
package emds.epi.decl.server.baseservices;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.HumanInteraction;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioInfo;

public class PersistenceService
{
	private final Map<String, ScenarioInfo> scenarios = new ConcurrentHashMap<String, ScenarioInfo>();
	private final Map<String, Map<String, HumanInteraction>> interactions =
			new ConcurrentHashMap<String, Map<String, HumanInteraction>>();

	public void addScenario(String id, boolean active)
	{
		scenarios.put(id, new ScenarioInfo(active));
	}

	/**
	 * @param scenarioAndName "scenario:name" of the human interaction
	 * @param externalURL the name of the landscape entry holding the external URL
	 */
	public void addHumanInteraction(String scenarioAndName, String externalURL, String queryPath, String queryParameter)
	{
		int idx = scenarioAndName.indexOf(':');
		interactions.computeIfAbsent(scenarioAndName.substring(0, idx), k -> new ConcurrentHashMap<String, HumanInteraction>())
				.put(scenarioAndName.substring(idx + 1), new HumanInteraction(externalURL, queryPath, queryParameter));
	}

	public ScenarioInfo getScenarioInfo(String id) throws EpiBaseException
	{
		ScenarioInfo info = id == null ? null : scenarios.get(id);
		if (info == null)
		{
			throw new ConfigurationException("Unknown process scenario " + id);
		}
		return info;
	}

	public ProcessScenarioReader getProcessScenarioReader(final String scenarioID) throws EpiBaseException
	{
		if (!scenarios.containsKey(scenarioID) && !interactions.containsKey(scenarioID))
		{
			throw new ConfigurationException("Unknown process scenario " + scenarioID);
		}
		return new ProcessScenarioReader()
		{
			@Override
			public HumanInteraction load(Reference<HumanInteraction> reference) throws EpiBaseException
			{
				Map<String, HumanInteraction> ofScenario = interactions.get(scenarioID);
				HumanInteraction interaction = ofScenario == null ? null : ofScenario.get(reference.getName());
				if (interaction == null)
				{
					throw new ConfigurationException("Unknown human interaction " + scenarioID + ":" + reference.getName());
				}
				return interaction;
			}
		};
	}
}
