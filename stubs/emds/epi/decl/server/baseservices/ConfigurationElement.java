// Stand-in for the Orchestra server's API (emds.*): one element of a service's XML configuration.
package emds.epi.decl.server.baseservices;

import emds.epi.impl.util.XMLHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ConfigurationElement
{
	private final Element element;

	public ConfigurationElement(Element element)
	{
		this.element = element;
	}

	/**
	 * Parses an XML document and returns its root element.
	 */
	public static ConfigurationElement fromStream(InputStream in) throws Exception
	{
		return new ConfigurationElement(XMLHelper.getDocumentBuilder().parse(in).getDocumentElement());
	}

	/**
	 * The first child element with the given name, or null when there is none.
	 */
	public ConfigurationElement getChild(String name)
	{
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element && name.equals(nameOf((Element) node)))
			{
				return new ConfigurationElement((Element) node);
			}
		}
		return null;
	}

	/**
	 * All child elements with the given name, in document order.
	 */
	public List<ConfigurationElement> getChildElements(String name)
	{
		List<ConfigurationElement> result = new ArrayList<ConfigurationElement>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element && name.equals(nameOf((Element) node)))
			{
				result.add(new ConfigurationElement((Element) node));
			}
		}
		return result;
	}

	/**
	 * The trimmed text of the first child element with the given name, or null when there is none.
	 */
	public String getChildContent(String name)
	{
		ConfigurationElement child = getChild(name);
		return child == null ? null : child.getContent();
	}

	/**
	 * The trimmed text of this element.
	 */
	public String getContent()
	{
		return element.getTextContent().trim();
	}

	/**
	 * The value of the attribute, or null when the element has no such attribute.
	 */
	public String getAttribute(String name)
	{
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	private static String nameOf(Element e)
	{
		return e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
	}
}
