package com.calvodex.servicedesk.asset.util;

/**
 * Settings and checks of the endpoint management server integration.
 */
public class DCBundlingUtil {

	private static DCBundlingUtil instance = null;

	public static synchronized DCBundlingUtil getInstance() {
		if (instance == null) {
			instance = new DCBundlingUtil();
		}
		return instance;
	}
}
