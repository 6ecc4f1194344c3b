package ixvarex.worklist.controller;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.security.TwoWayPassword;
import emds.epi.impl.util.Base64;
import emds.epi.impl.util.XMLHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ixvarex.worklist.failure.WorkListException;

/**
 * The class encrypts a map with key-value pairs,
 * while preserving the internal structure of the map.
 * The class is used to encrypt a list of request parameters,
 * so that they can be passed as single parameter via the 
 * url and then properly decoded.
 *
 */
public class RequestTokenManager {

	/**
	 * Generates a request token out of the given values.
	 * @param properties
	 * @return
	 */
	public static String createRequestToken(Map<String, String> properties) throws 
		WorkListException {
		
		ByteArrayOutputStream writer = new ByteArrayOutputStream();
		
		Document doc = XMLHelper.newDocument();
		// Each map key becomes a child element of the "rqt" root, so keys must be valid XML
		// element names. decodeRequestToken reads them back by local name.
		Element root = doc.createElement("rqt");
		
		try {
			doc.appendChild(root);
			for (Map.Entry<String, String> prop : properties.entrySet()) {
				XMLHelper.createChildElementAndContent(doc, root, prop.getKey(), prop.getValue());
			}
			
			// parse to string
			XMLHelper.writeNode(writer, doc, "UTF-8", false);
			
			// BASE64-encode the xml and encrypt it
			return TwoWayPassword.createFromData(Base64.encodeBytes(writer.toByteArray(), 10)).getEncryptedPassword();
			
		} catch (Exception ex) {
			throw new WorkListException("Failed to generate request token", ex, true);
		} finally {
			try {
				writer.close();
			} catch (IOException e) {
			}
		}
		
	}
	
	public static Map<String, String> decodeRequestToken(String token) throws WorkListException {
		
		// Only a null token is rejected up front. A wrong key, bad Base64 or malformed XML all
		// surface as "Failed to parse request token".
		if (token == null) {
			throw new WorkListException("Invalid request token received.", true);
		}
		Document doc = null;
		Element child = null;
		Map<String, String> result = new HashMap<String, String>();
		
		try {
			String base64 = TwoWayPassword.createFromEncryptedData(token).getPassword();
			
			byte[] data = Base64.decode(base64);
			
			ByteArrayInputStream bIn = new ByteArrayInputStream(data);
			doc = XMLHelper.getDocumentBuilder().parse(bIn);
			child = XMLHelper.getFirstChildElement(doc.getDocumentElement(), "*");
			while (child != null) {
				// A repeated element name keeps the last value, and the map does not keep element
				// order.
				result.put(child.getLocalName(), XMLHelper.getTextContent(child));
				child = XMLHelper.getNextSiblingElement(child, "*");
			}
			return result;
			
		} catch (Exception e) {
			throw new WorkListException("Failed to parse request token", e, false);
		}
	}

	/**
	 * Prints a token for sample data and its decoded map, as a round-trip check.
	 */
	public static void main(String[] args) throws WorkListException, EpiBaseException {
		Map<String, String> data = new HashMap<String, String>();
		data.put("user", "sdafasdfsdasdaf654654654654654654654654654654654654654654654654654654654654654dddddd");
		data.put("id", "sdafasdfsdasdaf654654654654654654654654654654654654654654654654654654654654654dddddd");
		data.put("user1", "sdafasdfsdasdaf654654654654654654654654654654654654654654654654654654654654654dddddd");
		data.put("id2", "sdafasdfsdasdaf654654654654654654654654654654654654654654654654654654654654654dddddd");
		
		String token = RequestTokenManager.createRequestToken(data);
		
		System.out.println( token);
		System.out.println( decodeRequestToken(token));
	}
}
