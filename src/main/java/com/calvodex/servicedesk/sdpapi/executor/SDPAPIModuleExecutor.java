/*
 * Holds the operation name and technician id that each concrete executor gets at construction, and
 * leaves the work to performOperation. Subclasses get a token count check and XML parsing through
 * SDPAPIUtil.
 */
package com.calvodex.servicedesk.sdpapi.executor;

import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.util.ArrayList;

import org.w3c.dom.Document;

/**
 * Base of the old API's module executors: an executor runs one named operation for a
 * technician, with the input (XML or JSON text), the URL tokens after the module and the format.
 */
public abstract class SDPAPIModuleExecutor {

	protected String operationName = null;
	protected Long technicianID = null;

	protected SDPAPIModuleExecutor(String operationName, Long technicianID) {
		this.operationName = operationName;
		this.technicianID = technicianID;
	}

	public abstract Object performOperation(Object inputData, ArrayList<String> urlTokenList, String format) throws SDPAPIException, Exception;

	/**
	 * Whether the URL gives exactly the expected number of tokens.
	 */
	protected boolean isURLTokenCountValid(ArrayList<String> urlTokenList, int expectedCount) {
		// A null list is invalid, and the count must match exactly, so the tokens ("12", "notes")
		// fail a check for one token.
		return urlTokenList != null && urlTokenList.size() == expectedCount;
	}

	protected Document convertToDocument(String xmlString) throws Exception {
		return SDPAPIUtil.getInstance().getXMLDoc(xmlString);
	}
}
