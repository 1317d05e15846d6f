package com.calvodex.servicedesk.sdpapi.v2.framework;

/**
 * Input checks of the v2 API.
 */
public class SDInputValidations {

	private static SDInputValidations instance = null;

	public static synchronized SDInputValidations getInstance() {
		if (instance == null) {
			instance = new SDInputValidations();
		}
		return instance;
	}
}
