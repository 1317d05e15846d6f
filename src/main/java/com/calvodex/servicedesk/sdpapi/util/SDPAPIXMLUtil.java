/*
 * Reads the parameters of the first element with a given tag into properties and writes the XML
 * result element of a response, escaping its text through escape, which SDPAPIUtil also uses for
 * the operation name.
 */
package com.calvodex.servicedesk.sdpapi.util;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML input and output of the old API: the parameters of an input element as properties
 * (&lt;parameter&gt;&lt;name/&gt;&lt;value/&gt;&lt;/parameter&gt; entries or plain child elements) and the
 * result element of a response.
 */
public class SDPAPIXMLUtil {

	private static SDPAPIXMLUtil instance = null;

	public static synchronized SDPAPIXMLUtil getInstance() {
		if (instance == null) {
			instance = new SDPAPIXMLUtil();
		}
		return instance;
	}

	public Properties getElementAsProperties(Document doc, String elementName) {
		Properties props = new Properties();
		NodeList elements = doc.getElementsByTagName(elementName);
		if (elements.getLength() == 0) {
			return props;
		}
		// Only the first element of that name is read; when there is none, the properties stay
		// empty.
		NodeList children = elements.item(0).getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element el = (Element) child;
			if ("parameter".equalsIgnoreCase(el.getTagName())) {
				String name = childText(el, "name");
				if (name != null) {
					// A parameter without a name child is skipped, and one without a value child
					// gets an empty value; a repeated name keeps its last value.
					props.setProperty(name, childText(el, "value") == null ? "" : childText(el, "value"));
				}
			} else {
				// Any other child element maps its tag name to its trimmed text, which includes
				// the text of nested elements.
				props.setProperty(el.getTagName(), el.getTextContent().trim());
			}
		}
		return props;
	}

	public String getResultElement(String status, String message, int statusCode, Long technicianID) {
		return "<result><statuscode>" + statusCode + "</statuscode><status>" + escape(status) + "</status><message>" + escape(message) + "</message></result>";
	}

	private String childText(Element el, String tag) {
		NodeList list = el.getElementsByTagName(tag);
		// Searches all descendants, so the first name or value at any depth is taken.
		return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
	}

	static String escape(String value) {
		if (value == null) {
			return "";
		}
		// & is replaced first so the entities produced by the later replacements are not escaped
		// again; null gives an empty string.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
