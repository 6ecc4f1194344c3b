// Stand-in for the Orchestra server's API (emds.*): the host's registry of its services by name.
package emds.epi.decl.server.baseservices;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceRegistry
{
	private static volatile ServiceRegistry instance;

	private final Map<String, Object> services = new ConcurrentHashMap<String, Object>();

	/**
	 * Creates the registry and makes it the current one.
	 */
	public static ServiceRegistry initialize()
	{
		ServiceRegistry registry = new ServiceRegistry();
		instance = registry;
		return registry;
	}

	public static void shutdown()
	{
		instance = null;
	}

	/**
	 * The current registry, or null while the host is not started.
	 */
	public static ServiceRegistry getInstance()
	{
		return instance;
	}

	public void register(String name, Object service)
	{
		services.put(name, service);
	}

	/**
	 * The service registered under the name, or null when there is no registry or no such service.
	 */
	public static <T> T getServiceInstance(String name, Class<T> type)
	{
		ServiceRegistry registry = instance;
		if (registry == null)
		{
			return null;
		}
		Object service = registry.services.get(name);
		if (service == null)
		{
			return null;
		}
		return type.cast(service);
	}
}
