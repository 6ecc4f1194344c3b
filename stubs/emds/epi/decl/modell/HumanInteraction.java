// Stand-in for the Orchestra server's API (emds.*): a human interaction (task) of a process scenario.
package emds.epi.decl.modell;

public class HumanInteraction
{
	private final String externalURL;
	private final String queryPath;
	private final String queryParameter;

	/**
	 * @param externalURL the name of the landscape entry holding the external URL
	 */
	public HumanInteraction(String externalURL, String queryPath, String queryParameter)
	{
		this.externalURL = externalURL;
		this.queryPath = queryPath;
		this.queryParameter = queryParameter;
	}

	public String getExternalURL()
	{
		return externalURL;
	}

	public String getQueryPath()
	{
		return queryPath;
	}

	public String getQueryParameter()
	{
		return queryParameter;
	}
}
