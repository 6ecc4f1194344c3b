// Stand-in for the Orchestra server's API (emds.*): hands out identifiers unique also across restarts.
package emds.epi.decl.server.identityservice;

import java.util.concurrent.atomic.AtomicLong;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;

public class IdentityService
{
	/**
	 * A way of creating identifiers.
	 */
	public interface IdentityStrategy
	{
		String getStringIdentifier(String sequenceName, String category) throws EpiBaseException;
	}

	private final String startStamp;
	private final AtomicLong counter = new AtomicLong();
	private final IdentityStrategy hilo;

	/**
	 * Identifiers are the start time of this service in base 36 and a counter ("kx2a9f1c-1b"): a later start on the
	 * same database begins with a later start time.
	 */
	public IdentityService()
	{
		long start = System.currentTimeMillis();
		this.startStamp = Long.toString(start, 36);
		this.hilo = (sequenceName, category) -> startStamp + "-" + Long.toString(counter.incrementAndGet(), 36);
	}

	public IdentityStrategy getStrategy(String name) throws EpiBaseException
	{
		if (!"HILO".equals(name))
		{
			throw new ConfigurationException("Unknown identity strategy " + name);
		}
		return hilo;
	}
}
