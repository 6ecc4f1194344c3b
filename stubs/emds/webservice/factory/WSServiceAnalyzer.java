// Stand-in for the Orchestra server's API (emds.*): a proxy that sends each call of an interface as a SOAP 1.1 request to an endpoint.
package emds.webservice.factory;

import emds.epi.impl.util.XMLHelper;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The request body holds an element named after the method (namespace "urn:" + interface name) with one
 * child per argument: arg0, arg1, ... A simple value is the element's text; a Map gives
 * entry elements with key and value; a collection or array gives item elements; an exception gives
 * type and message; any other object its bean properties; null is marked xsi:nil="true".
 */
public final class WSServiceAnalyzer
{
	public static final String SOAP_ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 60000;
	private static final int MAX_DEPTH = 8;

	private WSServiceAnalyzer()
	{
	}

	public static <T> T createProxy(URL endpoint, Class<T> iface, String user, String password)
	{
		if (endpoint == null)
		{
			throw new IllegalArgumentException("No endpoint given");
		}
		if (!iface.isInterface())
		{
			throw new IllegalArgumentException(iface.getName() + " is not an interface");
		}
		ClassLoader loader = iface.getClassLoader() != null ? iface.getClassLoader() : WSServiceAnalyzer.class.getClassLoader();
		Object proxy = Proxy.newProxyInstance(loader, new Class<?>[] { iface },
				new SOAPInvocationHandler(endpoint, iface.getName(), user, password));
		return iface.cast(proxy);
	}

	private static final class SOAPInvocationHandler implements InvocationHandler, Serializable
	{
		private static final long serialVersionUID = 1L;

		private final URL endpoint;
		private final String interfaceName;
		private final String user;
		private final String password;

		SOAPInvocationHandler(URL endpoint, String interfaceName, String user, String password)
		{
			this.endpoint = endpoint;
			this.interfaceName = interfaceName;
			this.user = user;
			this.password = password;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			if (method.getDeclaringClass() == Object.class)
			{
				switch (method.getName())
				{
					case "equals":
						return Boolean.valueOf(proxy == args[0]);
					case "hashCode":
						return Integer.valueOf(System.identityHashCode(proxy));
					default:
						return "SOAP proxy of " + interfaceName + " at " + endpoint;
				}
			}
			try
			{
				String answer = call(method, args);
				return toReturnValue(method, answer);
			}
			catch (IOException e)
			{
				for (Class<?> declared : method.getExceptionTypes())
				{
					if (declared.isAssignableFrom(IOException.class))
					{
						throw e;
					}
				}
				throw new UncheckedIOException(e);
			}
		}

		private String call(Method method, Object[] args) throws IOException
		{
			byte[] request = buildRequest(method, args);
			HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
			try
			{
				connection.setConnectTimeout(CONNECT_TIMEOUT);
				connection.setReadTimeout(READ_TIMEOUT);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				connection.setRequestProperty("SOAPAction", method.getName());
				if (user != null && user.length() > 0)
				{
					String credentials = user + ":" + (password == null ? "" : password);
					connection.setRequestProperty("Authorization",
							"Basic " + java.util.Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
				}
				connection.setFixedLengthStreamingMode(request.length);
				try (OutputStream out = connection.getOutputStream())
				{
					out.write(request);
				}
				int status = connection.getResponseCode();
				boolean success = status >= 200 && status < 300;
				InputStream in = success ? connection.getInputStream() : connection.getErrorStream();
				byte[] response = in == null ? new byte[0] : readAll(in);
				// a void call may be answered by any 2xx body; a value must come in a SOAP body
				Element body = response.length == 0 ? null : findBody(response, success && method.getReturnType() != void.class);
				if (body != null)
				{
					Element fault = firstChildElement(body);
					if (fault != null && "Fault".equals(fault.getLocalName()) && SOAP_ENVELOPE_NS.equals(fault.getNamespaceURI()))
					{
						throw new IOException("SOAP fault from " + endpoint + " calling " + method.getName() + ": "
								+ faultText(fault) + " (HTTP " + status + ")");
					}
				}
				if (!success)
				{
					throw new IOException("SOAP call " + method.getName() + " to " + endpoint + " failed: HTTP " + status
							+ " " + connection.getResponseMessage());
				}
				if (method.getReturnType() == void.class)
				{
					return null;
				}
				if (body == null)
				{
					throw new IOException("SOAP call " + method.getName() + " to " + endpoint + " answered no SOAP body");
				}
				Element wrapper = firstChildElement(body);
				Element result = wrapper == null ? null : firstChildElement(wrapper);
				if (result == null || "true".equals(result.getAttributeNS(XSI_NS, "nil")))
				{
					return null;
				}
				return result.getTextContent();
			}
			finally
			{
				connection.disconnect();
			}
		}

		private byte[] buildRequest(Method method, Object[] args) throws IOException
		{
			try
			{
				Document doc = XMLHelper.newDocument();
				Element envelope = doc.createElementNS(SOAP_ENVELOPE_NS, "soapenv:Envelope");
				envelope.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsi", XSI_NS);
				doc.appendChild(envelope);
				Element body = doc.createElementNS(SOAP_ENVELOPE_NS, "soapenv:Body");
				envelope.appendChild(body);
				Element call = doc.createElementNS("urn:" + interfaceName, "ns:" + method.getName());
				body.appendChild(call);
				if (args != null)
				{
					for (int i = 0; i < args.length; i++)
					{
						Element arg = doc.createElement("arg" + i);
						call.appendChild(arg);
						writeValue(doc, arg, args[i], 0, new IdentityHashMap<Object, Object>());
					}
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				XMLHelper.writeNode(out, doc, "UTF-8", false);
				return out.toByteArray();
			}
			catch (Exception e)
			{
				throw new IOException("Building the SOAP request for " + method.getName() + " failed: " + e.getMessage(), e);
			}
		}

		private Element findBody(byte[] response, boolean required) throws IOException
		{
			Document doc;
			try
			{
				doc = XMLHelper.getDocumentBuilder().parse(new java.io.ByteArrayInputStream(response));
			}
			catch (Exception e)
			{
				if (required)
				{
					throw new IOException("The answer of " + endpoint + " is not XML: " + e.getMessage(), e);
				}
				return null;
			}
			Element envelope = doc.getDocumentElement();
			if (!"Envelope".equals(envelope.getLocalName()) || !SOAP_ENVELOPE_NS.equals(envelope.getNamespaceURI()))
			{
				if (required)
				{
					throw new IOException("The answer of " + endpoint + " is not a SOAP 1.1 envelope");
				}
				return null;
			}
			for (Element child = firstChildElement(envelope); child != null; child = nextSiblingElement(child))
			{
				if ("Body".equals(child.getLocalName()) && SOAP_ENVELOPE_NS.equals(child.getNamespaceURI()))
				{
					return child;
				}
			}
			if (required)
			{
				throw new IOException("The answer of " + endpoint + " has no SOAP body");
			}
			return null;
		}
	}

	private static Object toReturnValue(Method method, String text)
	{
		Class<?> type = method.getReturnType();
		if (type == void.class)
		{
			return null;
		}
		if (text == null)
		{
			if (type.isPrimitive())
			{
				throw new IllegalStateException("The SOAP call " + method.getName() + " answered no value for a " + type.getName());
			}
			return null;
		}
		String value = text.trim();
		if (type == String.class || type == Object.class)
		{
			return text;
		}
		if (type == int.class || type == Integer.class)
		{
			return Integer.valueOf(value);
		}
		if (type == long.class || type == Long.class)
		{
			return Long.valueOf(value);
		}
		if (type == boolean.class || type == Boolean.class)
		{
			return Boolean.valueOf(value);
		}
		if (type == double.class || type == Double.class)
		{
			return Double.valueOf(value);
		}
		throw new IllegalStateException("The SOAP proxy can not convert an answer to a " + type.getName()
				+ " (method " + method.getName() + ")");
	}

	private static void writeValue(Document doc, Element target, Object value, int depth, Map<Object, Object> seen)
	{
		if (value == null)
		{
			target.setAttributeNS(XSI_NS, "xsi:nil", "true");
			return;
		}
		if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean
				|| value instanceof Character || value instanceof Enum)
		{
			target.setTextContent(String.valueOf(value));
			return;
		}
		if (value instanceof Date)
		{
			target.setTextContent(((Date) value).toInstant().toString());
			return;
		}
		if (value instanceof byte[])
		{
			target.setTextContent(java.util.Base64.getEncoder().encodeToString((byte[]) value));
			return;
		}
		if (depth >= MAX_DEPTH || seen.containsKey(value))
		{
			target.setTextContent(String.valueOf(value));
			return;
		}
		seen.put(value, value);
		try
		{
			if (value instanceof Throwable)
			{
				Throwable error = (Throwable) value;
				appendValue(doc, target, "type", error.getClass().getName(), depth, seen);
				appendValue(doc, target, "message", error.getMessage(), depth, seen);
			}
			else if (value instanceof Map)
			{
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
				{
					Element entryElement = doc.createElement("entry");
					target.appendChild(entryElement);
					appendValue(doc, entryElement, "key", entry.getKey(), depth + 1, seen);
					appendValue(doc, entryElement, "value", entry.getValue(), depth + 1, seen);
				}
			}
			else if (value instanceof Collection)
			{
				for (Object item : (Collection<?>) value)
				{
					appendValue(doc, target, "item", item, depth, seen);
				}
			}
			else if (value.getClass().isArray())
			{
				for (int i = 0; i < Array.getLength(value); i++)
				{
					appendValue(doc, target, "item", Array.get(value, i), depth, seen);
				}
			}
			else
			{
				writeBean(doc, target, value, depth, seen);
			}
		}
		finally
		{
			seen.remove(value);
		}
	}

	private static void writeBean(Document doc, Element target, Object value, int depth, Map<Object, Object> seen)
	{
		BeanInfo info;
		try
		{
			info = Introspector.getBeanInfo(value.getClass(), Object.class);
		}
		catch (IntrospectionException e)
		{
			target.setTextContent(String.valueOf(value));
			return;
		}
		boolean written = false;
		for (PropertyDescriptor property : info.getPropertyDescriptors())
		{
			Method getter = property.getReadMethod();
			if (getter == null || getter.getParameterCount() != 0)
			{
				continue;
			}
			Object propertyValue;
			try
			{
				getter.setAccessible(true);
				propertyValue = getter.invoke(value);
			}
			catch (Exception e)
			{
				continue;
			}
			appendValue(doc, target, property.getName(), propertyValue, depth, seen);
			written = true;
		}
		if (!written)
		{
			target.setTextContent(String.valueOf(value));
		}
	}

	private static void appendValue(Document doc, Element parent, String name, Object value, int depth, Map<Object, Object> seen)
	{
		Element child = doc.createElement(name);
		parent.appendChild(child);
		writeValue(doc, child, value, depth + 1, seen);
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		try (InputStream stream = in)
		{
			return stream.readAllBytes();
		}
	}

	private static String faultText(Element fault)
	{
		StringBuilder text = new StringBuilder();
		for (Element child = firstChildElement(fault); child != null; child = nextSiblingElement(child))
		{
			String name = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
			if ("faultcode".equals(name) || "faultstring".equals(name))
			{
				if (text.length() > 0)
				{
					text.append(" - ");
				}
				text.append(child.getTextContent().trim());
			}
		}
		return text.length() > 0 ? text.toString() : fault.getTextContent().trim();
	}

	private static Element firstChildElement(Element parent)
	{
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				return (Element) node;
			}
		}
		return null;
	}

	private static Element nextSiblingElement(Element element)
	{
		for (Node node = element.getNextSibling(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				return (Element) node;
			}
		}
		return null;
	}
}
