// Stand-in for the Orchestra server's API (emds.*): told of the server's lifecycle actions (e.g. "STARTUP").
package emds.epi.impl.serverstate;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

public interface ServerActionListener
{
	void notifyServerAction(String action, Map<String, Object> details, DeploymentManager deploymentManager)
			throws EpiBaseException;
}
