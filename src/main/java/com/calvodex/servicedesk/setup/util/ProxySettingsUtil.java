/*
 * Reads and writes the proxy keys in the global configuration under one category. A proxy counts
 * as configured exactly when HOST holds non-blank text, and getProxyDetails copies all four values
 * into a ProxySettingsForm.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;

/**
 * The proxy server through which the server reaches outside services, kept in the global
 * configuration (category ProxySettings: HOST, PORT, USERNAME, PASSWORD).
 */
public class ProxySettingsUtil {

	public static final String CATEGORY = "ProxySettings";

	private static ProxySettingsUtil instance = null;

	public static synchronized ProxySettingsUtil getInstance() {
		if (instance == null) {
			instance = new ProxySettingsUtil();
		}
		return instance;
	}

	public boolean isProxyConfigured() throws Exception {
		// The null default means a HOST that was never saved reads as null. That counts as not
		// configured, and so does whitespace alone.
		String host = GlobalConfigUtil.getInstance().getGlobalConfigValue("HOST", CATEGORY, null);
		return host != null && !host.trim().isEmpty();
	}

	public ProxySettingsForm getProxyDetails() throws Exception {
		GlobalConfigUtil gc = GlobalConfigUtil.getInstance();
		ProxySettingsForm form = new ProxySettingsForm();
		form.setProxyHost(gc.getGlobalConfigValue("HOST", CATEGORY, null));
		form.setProxyPort(gc.getGlobalConfigValue("PORT", CATEGORY, null));
		// Credentials default to empty strings, while host and port default to null.
		form.setProxyUserName(gc.getGlobalConfigValue("USERNAME", CATEGORY, ""));
		form.setProxyPassword(gc.getGlobalConfigValue("PASSWORD", CATEGORY, ""));
		return form;
	}

	/**
	 * Saves the proxy given by the request parameters proxyHost, proxyPort, proxyUserName and
	 * proxyPassword; a port that is not a number is refused.
	 */
	public void addUpdateProxyDetails(SDRequestWrapper request) throws Exception {
		String host = request.getParameter("proxyHost");
		String port = request.getParameter("proxyPort");
		// After trimming, the port must be one to five digits, so "8080" passes while "80a" or
		// "123456" is refused.
		if (host == null || host.trim().isEmpty() || port == null || !port.trim().matches("\\d{1,5}")) {
			throw new IllegalArgumentException("Invalid proxy host or port");
		}
		GlobalConfigUtil gc = GlobalConfigUtil.getInstance();
		// Validation runs before any write, so a refused request changes nothing. Host and port
		// are saved trimmed.
		gc.addOrUpdateGlobalConfig("HOST", CATEGORY, host.trim());
		gc.addOrUpdateGlobalConfig("PORT", CATEGORY, port.trim());
		String user = request.getParameter("proxyUserName");
		String password = request.getParameter("proxyPassword");
		// User name and password are saved untrimmed. An absent parameter is stored as an empty
		// string, which clears any earlier credential.
		gc.addOrUpdateGlobalConfig("USERNAME", CATEGORY, user == null ? "" : user);
		gc.addOrUpdateGlobalConfig("PASSWORD", CATEGORY, password == null ? "" : password);
	}
}
