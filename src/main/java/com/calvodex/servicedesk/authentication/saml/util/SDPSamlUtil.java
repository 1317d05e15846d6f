package com.calvodex.servicedesk.authentication.saml.util;

/**
 * SAML sign-in helpers.
 */
public class SDPSamlUtil {

	private static SDPSamlUtil instance = null;

	public static synchronized SDPSamlUtil getInstance() {
		if (instance == null) {
			instance = new SDPSamlUtil();
		}
		return instance;
	}
}
