// Stand-in for the Orchestra server's API (emds.*): the localized strings of one language, read from an XML file of <string name="..." lang="...">text</string> entries.
package emds.util;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.impl.util.XMLHelper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * For every name the entry of the requested language is kept; without one, the entry without a
 * lang attribute, else the first entry of that name.
 */
public final class LocalizedStringRepository
{
	private static final Map<String, String> strings = new HashMap<String, String>();

	private LocalizedStringRepository()
	{
	}

	public static void initializeFromStream(String lang, InputStream in) throws ConfigurationException
	{
		if (in == null)
		{
			throw new ConfigurationException("No localized strings to read (the resource is missing)");
		}
		Element root;
		try
		{
			root = XMLHelper.getDocumentBuilder().parse(in).getDocumentElement();
		}
		catch (Exception e)
		{
			throw new ConfigurationException(e);
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (java.io.IOException e)
			{
				// the content is read already
			}
		}
		Map<String, String> chosen = new HashMap<String, String>();
		Map<String, Integer> rank = new HashMap<String, Integer>();
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() != Node.ELEMENT_NODE || !"string".equals(localName(node)))
			{
				continue;
			}
			Element entry = (Element) node;
			String name = entry.getAttribute("name");
			if (name.length() == 0)
			{
				throw new ConfigurationException("A localized string without a name");
			}
			String entryLang = entry.hasAttribute("lang") ? entry.getAttribute("lang") : null;
			int entryRank = entryLang == null ? 1 : (lang != null && lang.equalsIgnoreCase(entryLang) ? 2 : 0);
			Integer known = rank.get(name);
			if (known == null || entryRank > known.intValue())
			{
				rank.put(name, Integer.valueOf(entryRank));
				chosen.put(name, entry.getTextContent());
			}
		}
		synchronized (strings)
		{
			strings.clear();
			strings.putAll(chosen);
		}
	}

	private static String localName(Node node)
	{
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}
}
