// Stand-in for the Orchestra server's API (emds.*): a reference known by its unique name "scenario:name".
package emds.epi.decl.modell;

public class NamedReference<T> extends Reference<T>
{
	private final String uniqueName;

	NamedReference(String uniqueName, String processScenarioID, String name)
	{
		super(processScenarioID, name);
		this.uniqueName = uniqueName;
	}

	public String getUniqueName()
	{
		return uniqueName;
	}
}
