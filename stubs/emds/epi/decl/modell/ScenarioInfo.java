// Stand-in for the Orchestra server's API (emds.*): the deployment state of a process scenario.
package emds.epi.decl.modell;

public class ScenarioInfo
{
	private final boolean active;

	public ScenarioInfo(boolean active)
	{
		this.active = active;
	}

	public boolean isActive()
	{
		return active;
	}
}
