// Stand-in for the Orchestra server's API (emds.*): a span of time in milliseconds.
package emds.util;

import java.io.Serializable;

public final class Duration implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final long millis;

	private Duration(long millis)
	{
		this.millis = millis;
	}

	public static Duration fromMillis(long millis)
	{
		return new Duration(millis);
	}

	public long toMillis()
	{
		return millis;
	}
}
