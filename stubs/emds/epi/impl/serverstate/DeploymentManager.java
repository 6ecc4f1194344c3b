// Stand-in for the Orchestra server's API (emds.*): the host's deployment manager handed to server action listeners (none of its members is used here).
package emds.epi.impl.serverstate;

public class DeploymentManager
{
}
