// Stand-in for the Orchestra server's API (emds.*): hands out the host's timer services and stops them on shutdown.
package emds.epi.decl.server.timer;

import java.util.EnumMap;
import java.util.Map;

import emds.epi.decl.common.QualityOfService;

public class TimerFactory
{
	private final Map<QualityOfService, TimerService> services = new EnumMap<QualityOfService, TimerService>(QualityOfService.class);

	public synchronized TimerService lookupService(QualityOfService quality)
	{
		TimerService service = services.get(quality);
		if (service == null)
		{
			service = new TimerService(quality.name());
			services.put(quality, service);
		}
		return service;
	}

	/**
	 * Stops the timer threads; jobs registered so far do not run any more.
	 */
	public synchronized void shutdown()
	{
		for (TimerService service : services.values())
		{
			service.shutdown();
		}
		services.clear();
	}
}
