/*
 * Turns the server's XML registration reply into a RegistrationResponse. It parses the string with
 * DOM and reads the Status attribute, ClientToken and Message from the first RegistrationResponse
 * element. It then hands the first subscription element found anywhere in the document to
 * SyncXMLProcessor for decoding. A reply that cannot be parsed yields null, while well-formed XML
 * without that element or its Status attribute yields a response with STATUS_ERROR.
 */
package com.melrator.viira_android.sync;

import com.melrator.viira_android.Util;
import com.melrator.viira_android.ViiraLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RegistrationResponseParser {
	private final String ELEMENT_REG_RESPONSE = "RegistrationResponse";
	private final String ELEMENT_CLIENT_TOKEN = "ClientToken";
	private final String ATTRIB_REG_STATUS = "Status";
	private final String ELEMENT_MESSAGE = "Message";
	
	public RegistrationResponseParser() {
	}
	
	public RegistrationResponse parseRegistrationResponse(String serverResponseStr) {
		RegistrationResponse response = new RegistrationResponse();
		
		InputStream xmlDataInputStream = null;
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Refuse DOCTYPE declarations where the parser supports it, so no external entities are resolved
		try {
			// Factories that do not recognise this feature throw, and the empty catch lets parsing
			// continue without the restriction.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException ignored) {
		}
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The string is encoded to UTF-8 bytes for the parser; a null input throws inside this
			// try and so also ends in the null return.
			xmlDataInputStream = new ByteArrayInputStream(serverResponseStr.getBytes("UTF-8"));
			doc = db.parse(xmlDataInputStream);
			
		} catch (Exception ex) {
			ViiraLog.getInstance().logException("Error parsing sync registration response", ex);
			// Callers must tell this null apart from STATUS_ERROR, which means the XML parsed but
			// had the wrong shape.
			return null;
		}
		
		NodeList nodeList = doc.getElementsByTagName(ELEMENT_REG_RESPONSE);
		
		if (nodeList.getLength() < 1) {
			ViiraLog.getInstance().error("Error extracting registration response. XML: " + serverResponseStr);
			response.setStatus(RegistrationResponse.STATUS_ERROR);
		}else {
			// Only the first matching element is read; any later ones are ignored.
			Element responseEl = (Element) nodeList.item(0);
			
			Node statusAttrNode = responseEl.getAttributes().getNamedItem(ATTRIB_REG_STATUS);
			if (statusAttrNode == null) {
				ViiraLog.getInstance().error("Invalid response XML: Missing attribute " + ATTRIB_REG_STATUS + ". XML: " + serverResponseStr);
				response.setStatus(RegistrationResponse.STATUS_ERROR);
			} else {
				// The attribute must be a decimal integer, e.g. Status="1" gives STATUS_OK; a
				// non-numeric value makes parseInt throw NumberFormatException, which is not
				// caught in this method.
				response.setStatus(Integer.parseInt(statusAttrNode.getNodeValue()));
				response.setClientToken(Util.extractTextNodeValue(responseEl, ELEMENT_CLIENT_TOKEN));
				response.setMessage(Util.extractTextNodeValue(responseEl, ELEMENT_MESSAGE));
				
				// The search covers the whole document, not just responseEl, and SyncXMLProcessor
				// is built with null properties for this single decode call.
				NodeList subsStatusNodeList = doc.getElementsByTagName(SyncXMLProcessor.ELEMENT_SUBSCRIPTION);
				if (subsStatusNodeList.getLength() > 0) {
					Node subsStatusNode = subsStatusNodeList.item(0);
					SyncXMLProcessor xmlProcessor = new SyncXMLProcessor(null);
					SubscriptionStatusResponse subsStatus = xmlProcessor.decodeSubscriptionStatusResponse((Element)subsStatusNode);
					response.setSubscriptionStatusResponse(subsStatus);
					
				}
			}

		}

		return response;
	}


}
