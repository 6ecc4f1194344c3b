// Stand-in for the Orchestra server's API (emds.*): an object that the host configures from its XML element.
package emds.epi.decl.server.baseservices;

public interface ConfigurableObject
{
	void loadConfiguration(ConfigurationElement configurationElement) throws Exception;
}
