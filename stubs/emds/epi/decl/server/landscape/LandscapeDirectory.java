// Stand-in for the Orchestra server's API (emds.*): the named external systems (here: URLs) the host knows.
package emds.epi.decl.server.landscape;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.landscape.entries.URLData;

public class LandscapeDirectory
{
	private final Map<String, ConnectionFactory> entries = new ConcurrentHashMap<String, ConnectionFactory>();

	public void addURL(String name, String url)
	{
		try
		{
			entries.put(name, new ConnectionFactory(new URLData(new URL(url))));
		}
		catch (MalformedURLException e)
		{
			throw new IllegalArgumentException("Invalid URL for landscape entry " + name + ": " + url, e);
		}
	}

	public <T extends ConnectionFactory> T getConnectionFactory(String name, Class<T> type) throws EpiBaseException
	{
		ConnectionFactory factory = name == null ? null : entries.get(name);
		if (factory == null)
		{
			throw new ConfigurationException("Unknown landscape entry " + name);
		}
		return type.cast(factory);
	}
}
