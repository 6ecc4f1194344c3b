// Stand-in for the Orchestra server's API (emds.*): reads the localized strings, an XML file of <string name="..." lang="...">text</string> entries; nothing here asks for them.
package emds.util;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.impl.util.XMLHelper;

import java.io.InputStream;

public final class LocalizedStringRepository
{
	public static void initializeFromStream(String lang, InputStream in) throws ConfigurationException
	{
		try (InputStream stream = in)
		{
			XMLHelper.getDocumentBuilder().parse(stream);
		}
		catch (Exception e)
		{
			throw new ConfigurationException(e);
		}
	}
}
