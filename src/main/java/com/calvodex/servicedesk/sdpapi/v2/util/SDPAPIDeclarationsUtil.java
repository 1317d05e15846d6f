/*
 * Holds one lazily created shared instance, reached only through the synchronized getInstance
 * because the constructor is private.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

/**
 * Declarations of the v2 API's refer-entity handling, shared by the refer-entity utilities.
 */
public class SDPAPIDeclarationsUtil {

	private static SDPAPIDeclarationsUtil instance = null;

	private SDPAPIDeclarationsUtil() {
	}

	public static synchronized SDPAPIDeclarationsUtil getInstance() {
		if (instance == null) {
			instance = new SDPAPIDeclarationsUtil();
		}
		return instance;
	}
}
