package ixvarex.worklist.util;

/**
 * Builds the URL of an external application from its base URL, path and query
 */
public class ExternalURLHelper
{
	/**
	 * Joins url and queryPath with exactly one '/' and appends queryParameter as query ("?" or, when the url already has
	 * one, "&"). Null or empty parts are left out.
	 */
	public static String createPathAndQueryFragment(String url, String queryPath, String queryParameter)
	{
		String base = url != null ? url : "";
		String query = null;
		int queryStart = base.indexOf('?');
		if (queryStart >= 0)
		{
			query = base.substring(queryStart + 1);
			base = base.substring(0, queryStart);
		}

		StringBuilder result = new StringBuilder(base);
		if (queryPath != null && queryPath.length() > 0)
		{
			String path = queryPath;
			while (result.length() > 0 && result.charAt(result.length() - 1) == '/')
			{
				result.setLength(result.length() - 1);
			}
			while (path.startsWith("/"))
			{
				path = path.substring(1);
			}
			result.append('/').append(path);
		}

		if (query != null)
		{
			result.append('?').append(query);
		}
		if (queryParameter != null)
		{
			String parameter = queryParameter;
			while (parameter.startsWith("?") || parameter.startsWith("&"))
			{
				parameter = parameter.substring(1);
			}
			if (parameter.length() > 0)
			{
				result.append(query != null ? '&' : '?').append(parameter);
			}
		}
		return result.toString();
	}
}
