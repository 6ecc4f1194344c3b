// Stand-in for the Orchestra server's API (emds.*): DOM helpers to build, write, parse and walk XML.
package emds.epi.impl.util;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class XMLHelper
{
	/**
	 * A new empty document.
	 */
	public static Document newDocument()
	{
		try
		{
			return getDocumentBuilder().newDocument();
		}
		catch (ParserConfigurationException e)
		{
			throw new IllegalStateException("No XML parser available", e);
		}
	}

	/**
	 * A namespace-aware document builder (so that getLocalName() answers) that refuses DOCTYPE declarations.
	 */
	public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setExpandEntityReferences(false);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder();
	}

	/**
	 * Appends an element with the given name and text content (none when content is null) to the parent.
	 */
	public static Element createChildElementAndContent(Document doc, Element parent, String name, String content)
	{
		Element child = doc.createElement(name);
		if (content != null)
		{
			child.appendChild(doc.createTextNode(content));
		}
		parent.appendChild(child);
		return child;
	}

	/**
	 * Writes the node as XML in the given encoding, not indented.
	 */
	public static void writeNode(OutputStream out, Node node, String encoding, boolean indent) throws IOException
	{
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, node instanceof Document ? "no" : "yes");
			transformer.transform(new DOMSource(node), new StreamResult(out));
			out.flush();
		}
		catch (TransformerException e)
		{
			throw new IOException("Writing XML failed: " + e.getMessage(), e);
		}
	}

	/**
	 * The first child element, or null (the callers ask for any name, "*").
	 */
	public static Element getFirstChildElement(Element parent, String name)
	{
		return findElement(parent.getFirstChild());
	}

	/**
	 * The next sibling element, or null (the callers ask for any name, "*").
	 */
	public static Element getNextSiblingElement(Element element, String name)
	{
		return findElement(element.getNextSibling());
	}

	/**
	 * The text content of the element (of all its descendants).
	 */
	public static String getTextContent(Element element)
	{
		return element.getTextContent();
	}

	private static Element findElement(Node start)
	{
		for (Node node = start; node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				return (Element) node;
			}
		}
		return null;
	}
}
