// Stand-in for the Orchestra server's API (emds.*): the host's settings, read from properties.
package emds.epi.decl.server.baseservices;

import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

public class EnvironmentSettingsService
{
	private static final Logger logger = Logger.getLogger("emds.runtime");

	private final Properties settings;

	public EnvironmentSettingsService(Properties settings)
	{
		this.settings = settings == null ? new Properties() : settings;
	}

	/**
	 * The value of the setting, or null when it is unset.
	 */
	public String getParameterValue(String name)
	{
		return settings.getProperty(name);
	}

	/**
	 * Converts a duration of the form "amount,UNIT" (SECOND, MINUTE, HOUR, DAY) to milliseconds.
	 * When the value is missing or invalid, the default (of the same form) is used.
	 */
	public long getMilliseconds(String name, String value, String defaultValue)
	{
		if (value != null)
		{
			Long millis = parseDuration(value);
			if (millis != null)
			{
				return millis;
			}
			logger.warning("Invalid duration '" + value + "' for " + name + ", using " + defaultValue);
		}
		Long millis = parseDuration(defaultValue);
		if (millis == null)
		{
			throw new IllegalArgumentException("Invalid default duration '" + defaultValue + "' for " + name);
		}
		return millis;
	}

	private static Long parseDuration(String text)
	{
		if (text == null)
		{
			return null;
		}
		String[] parts = text.split(",");
		if (parts.length != 2)
		{
			return null;
		}
		long amount;
		try
		{
			amount = Long.parseLong(parts[0].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		if (amount < 0)
		{
			return null;
		}
		switch (parts[1].trim().toUpperCase(Locale.ROOT))
		{
		case "SECOND":
			return amount * 1000L;
		case "MINUTE":
			return amount * 60L * 1000L;
		case "HOUR":
			return amount * 60L * 60L * 1000L;
		case "DAY":
			return amount * 24L * 60L * 60L * 1000L;
		default:
			return null;
		}
	}
}
