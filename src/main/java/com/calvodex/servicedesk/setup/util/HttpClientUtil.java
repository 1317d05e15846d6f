/*
 * A static helper that asks ProxySettingsUtil first, so the proxy details are read only when a
 * host is set.
 */
package com.calvodex.servicedesk.setup.util;

import com.calvodex.servicedesk.setup.form.ProxySettingsForm;

import java.util.HashMap;

/**
 * HTTP client helpers: the configured proxy as a map (proxyHost, proxyPort, proxyUsername,
 * proxyPassword), or null when none is configured.
 */
public class HttpClientUtil {

	/**
	 * The private constructor leaves only static use.
	 */
	private HttpClientUtil() {
	}

	public static HashMap<String, String> fetchProxyDetails() throws Exception {
		if (!ProxySettingsUtil.getInstance().isProxyConfigured()) {
			return null;
		}
		ProxySettingsForm form = ProxySettingsUtil.getInstance().getProxyDetails();
		HashMap<String, String> proxy = new HashMap<>();
		proxy.put("proxyHost", form.getProxyHost());
		proxy.put("proxyPort", form.getProxyPort());
		// Missing credentials become empty strings, so callers can test for emptiness instead of
		// null. Host and port are copied as stored.
		proxy.put("proxyUsername", form.getProxyUserName() == null ? "" : form.getProxyUserName());
		proxy.put("proxyPassword", form.getProxyPassword() == null ? "" : form.getProxyPassword());
		return proxy;
	}
}
