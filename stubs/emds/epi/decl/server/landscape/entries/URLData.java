// Stand-in for the Orchestra server's API (emds.*): a landscape entry holding a URL.
package emds.epi.decl.server.landscape.entries;

import java.net.URL;

public class URLData
{
	private final URL url;

	public URLData(URL url)
	{
		this.url = url;
	}

	public URL getUrl()
	{
		return url;
	}
}
