package ixvarex.worklist.util;

/**
 * Builds the URL of an external application from its base URL, path and query
 */
public class ExternalURLHelper
{
	/**
	 * Joins url and queryPath with exactly one '/' and appends queryParameter as query. Null or empty parts are left out.
	 */
	public static String createPathAndQueryFragment(String url, String queryPath, String queryParameter)
	{
		String result = url;
		if (queryPath != null && queryPath.length() > 0)
		{
			// Trailing slashes of url and leading ones of queryPath are dropped first, so "a/" and
			// "/b" give "a/b".
			result = result.replaceAll("/+$", "") + "/" + queryPath.replaceAll("^/+", "");
		}
		if (queryParameter != null && queryParameter.length() > 0)
		{
			result += "?" + queryParameter;
		}
		return result;
	}
}
