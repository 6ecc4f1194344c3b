// Stand-in for the Orchestra server's API (emds.*): gives access to one entry of the landscape directory.
package emds.epi.decl.server.landscape;

public class ConnectionFactory
{
	private final Object entry;

	public ConnectionFactory(Object entry)
	{
		this.entry = entry;
	}

	public Object getEntry()
	{
		return entry;
	}
}
