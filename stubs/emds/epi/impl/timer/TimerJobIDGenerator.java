// Stand-in for the Orchestra server's API (emds.*): unique timer job ids (start time in base 36, a random part and a counter).
package emds.epi.impl.timer;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

public final class TimerJobIDGenerator
{
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36) + "_"
			+ Integer.toString(new SecureRandom().nextInt(36 * 36 * 36 * 36), 36);
	private static final AtomicLong counter = new AtomicLong();

	public static String generateID(String prefix)
	{
		return (prefix == null ? "" : prefix) + RUN + "_" + Long.toString(counter.incrementAndGet(), 36);
	}
}
