/*
 * Shared helpers of the old API. getXMLDoc turns request text into a DOM document, and
 * wrapOperationElement puts a result element, such as the one from SDPAPIXMLUtil.getResultElement,
 * into the response envelope. logAndThrowAPIException logs and then fails, and sendAttachement
 * streams a server file to the client. The methods share no state besides the logger and the
 * singleton.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.calvodex.servicedesk.sdpapi.SDPAPIException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Common helpers of the old API: parsing of XML input, the operation envelope of responses,
 * logged API failures and file downloads.
 */
public class SDPAPIUtil {

	private static final Logger LOGGER = Logger.getLogger(SDPAPIUtil.class.getName());

	private static SDPAPIUtil instance = null;

	public static synchronized SDPAPIUtil getInstance() {
		if (instance == null) {
			instance = new SDPAPIUtil();
		}
		return instance;
	}

	/**
	 * Parses XML text; external entities and DTDs are refused.
	 */
	public Document getXMLDoc(String xml) throws Exception {
		if (xml == null || xml.trim().isEmpty()) {
			// Null or blank text fails with code 4000 before a parser is made.
			throw new SDPAPIException("Input data is empty", 4000);
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With this feature any document that carries a DOCTYPE fails to parse.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// The text is encoded as UTF-8 bytes before the parser reads it.
		return builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Wraps a result element into the operation envelope of the old API.
	 */
	public String wrapOperationElement(String resultElement, String operationName) {
		// Only the operation name is escaped; resultElement is inserted as it is and must already
		// be well-formed XML.
		return "<API version=\"1.0\"><response><operation name=\"" + SDPAPIXMLUtil.escape(operationName) + "\">" + resultElement + "</operation></response></API>";
	}

	public void logAndThrowAPIException(Level level, String message) throws SDPAPIException {
		LOGGER.log(level, message);
		// Always throws after logging, so a caller's code after this call never runs.
		throw new SDPAPIException(message);
	}

	/**
	 * Sends a file of the server as an attachment download of the given type.
	 */
	public void sendAttachement(String filePath, HttpServletRequest request, HttpServletResponse response, String fileName, String fileType) throws Exception {
		File file = new File(filePath);
		if (!file.isFile()) {
			// A missing path or a directory gets 404, and no headers or body are written.
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String contentType = "XLS".equalsIgnoreCase(fileType) ? "application/vnd.ms-excel" : "application/octet-stream";
		response.setContentType(contentType);
		// Double quotes are removed from the name so the quoted filename parameter cannot be ended
		// early.
		response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName.replace("\"", "") + "\"");
		response.setContentLengthLong(file.length());
		// try-with-resources closes the response stream once the file has been copied.
		try (OutputStream out = response.getOutputStream()) {
			Files.copy(file.toPath(), out);
		}
	}
}
