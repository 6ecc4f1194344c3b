// Stand-in for the Orchestra server's API (emds.*): a proxy that sends each call of an interface as a SOAP 1.1 request to an endpoint.
package emds.webservice.factory;

import emds.epi.impl.util.XMLHelper;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Only void calls. The request body holds an element named after the method (namespace "urn:" + interface name)
 * with one child per argument: arg0, arg1, ... A string, number or boolean is the element's text; a Map gives entry
 * elements with key and value; an exception gives type and message; any other object its bean properties;
 * null is marked xsi:nil="true". An HTTP error status or a SOAP Fault in the answer makes the call throw.
 */
public final class WSServiceAnalyzer
{
	private static final String SOAP_ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

	private WSServiceAnalyzer()
	{
	}

	public static <T> T createProxy(URL endpoint, Class<T> iface, String user, String password)
	{
		return iface.cast(Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface },
				new SOAPInvocationHandler(endpoint, iface.getName(), user, password)));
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
		public Object invoke(Object proxy, Method method, Object[] args) throws Exception
		{
			byte[] request = buildRequest(method, args);
			HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", method.getName());
			if (user != null && user.length() > 0)
			{
				String credentials = user + ":" + (password == null ? "" : password);
				connection.setRequestProperty("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			}
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(request);
			}
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300)
			{
				throw new IllegalStateException("SOAP call " + method.getName() + " to " + endpoint + " failed: HTTP " + status);
			}
			byte[] response;
			try (InputStream in = connection.getInputStream())
			{
				response = in.readAllBytes();
			}
			if (response.length > 0 && isFault(response))
			{
				throw new IllegalStateException("SOAP call " + method.getName() + " to " + endpoint + " answered a SOAP fault");
			}
			return null;
		}

		private byte[] buildRequest(Method method, Object[] args) throws Exception
		{
			Document doc = XMLHelper.newDocument();
			Element envelope = doc.createElementNS(SOAP_ENVELOPE_NS, "soapenv:Envelope");
			envelope.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsi", XSI_NS);
			doc.appendChild(envelope);
			Element body = doc.createElementNS(SOAP_ENVELOPE_NS, "soapenv:Body");
			envelope.appendChild(body);
			Element call = doc.createElementNS("urn:" + interfaceName, "ns:" + method.getName());
			body.appendChild(call);
			for (int i = 0; i < args.length; i++)
			{
				write(doc, call, "arg" + i, args[i]);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			XMLHelper.writeNode(out, doc, "UTF-8", false);
			return out.toByteArray();
		}
	}

	private static boolean isFault(byte[] response) throws Exception
	{
		try
		{
			Document answer = XMLHelper.getDocumentBuilder().parse(new ByteArrayInputStream(response));
			return answer.getElementsByTagNameNS(SOAP_ENVELOPE_NS, "Fault").getLength() > 0;
		}
		catch (SAXException e)
		{
			return false;
		}
	}

	private static void write(Document doc, Element parent, String name, Object value) throws Exception
	{
		Element element = doc.createElement(name);
		parent.appendChild(element);
		if (value == null)
		{
			element.setAttributeNS(XSI_NS, "xsi:nil", "true");
		}
		else if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean)
		{
			element.setTextContent(String.valueOf(value));
		}
		else if (value instanceof Throwable)
		{
			write(doc, element, "type", value.getClass().getName());
			write(doc, element, "message", ((Throwable) value).getMessage());
		}
		else if (value instanceof Map)
		{
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
			{
				Element entryElement = doc.createElement("entry");
				element.appendChild(entryElement);
				write(doc, entryElement, "key", entry.getKey());
				write(doc, entryElement, "value", entry.getValue());
			}
		}
		else
		{
			for (PropertyDescriptor property : Introspector.getBeanInfo(value.getClass(), Object.class).getPropertyDescriptors())
			{
				Method getter = property.getReadMethod();
				if (getter != null)
				{
					getter.setAccessible(true);
					write(doc, element, property.getName(), getter.invoke(value));
				}
			}
		}
	}
}
