// Stand-in for the Orchestra server's API (emds.*): a configurable service that the host releases on shutdown.
package emds.epi.decl.server.baseservices;

public interface Service extends ConfigurableObject
{
	void releaseService();
}
