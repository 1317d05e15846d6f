package com.calvodex.servicedesk.setup.util;

/**
 * Proxy server settings.
 */
public class ProxySettingsUtil {

	private static ProxySettingsUtil instance = null;

	public static synchronized ProxySettingsUtil getInstance() {
		if (instance == null) {
			instance = new ProxySettingsUtil();
		}
		return instance;
	}
}
