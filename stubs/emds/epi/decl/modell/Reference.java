// Stand-in for the Orchestra server's API (emds.*): a reference to a model object "scenario:name" of a process scenario.
package emds.epi.decl.modell;

public class Reference<T>
{
	private final String processScenarioID;
	private final String name;

	Reference(String processScenarioID, String name)
	{
		this.processScenarioID = processScenarioID;
		this.name = name;
	}

	public String getProcessScenarioID()
	{
		return processScenarioID;
	}

	public String getName()
	{
		return name;
	}
}
