// Stand-in for the Orchestra server's API (emds.*): a user group of a process scenario, its description the mail address.
package emds.epi.decl.modell.security;

public class SecGroup
{
	private final String processScenarioID;
	private final String name;
	private final String description;

	public SecGroup(String processScenarioID, String name, String description)
	{
		this.processScenarioID = processScenarioID;
		this.name = name;
		this.description = description;
	}

	public String getProcessScenarioID()
	{
		return processScenarioID;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The group's mail address, or null.
	 */
	public String getDescription()
	{
		return description;
	}
}
