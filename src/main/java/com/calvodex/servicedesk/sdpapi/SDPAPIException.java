/*
 * Checked exception carrying a caller-facing message and an integer status code, which is 4000
 * unless the two-argument constructor sets another; SDPAPIRequestUtil uses 4001 for a bad request
 * id.
 */
package com.calvodex.servicedesk.sdpapi;

/**
 * Failure of an operation of the old (XML/JSON) and v2 APIs. The message is shown to the caller;
 * the code is the API status code (4000 when none is given).
 */
public class SDPAPIException extends Exception {

	private int errorCode = 4000;

	public SDPAPIException(String message) {
		super(message);
	}

	public SDPAPIException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
