package com.calvodex.servicedesk.sdpapi.request;

/**
 * Request operations of the old API: details, reply, conversations and notes.
 */
public class SDPAPIRequestUtil {

	private static SDPAPIRequestUtil instance = null;

	public static synchronized SDPAPIRequestUtil getInstance() {
		if (instance == null) {
			instance = new SDPAPIRequestUtil();
		}
		return instance;
	}
}
