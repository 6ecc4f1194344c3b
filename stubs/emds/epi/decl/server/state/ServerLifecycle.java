// Stand-in for the Orchestra server's API (emds.*): whether the host is up and running.
package emds.epi.decl.server.state;

public class ServerLifecycle
{
	private volatile boolean running;

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public boolean isRunning()
	{
		return running;
	}
}
