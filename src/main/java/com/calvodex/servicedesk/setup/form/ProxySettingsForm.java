/*
 * A bean that carries the proxy values between ProxySettingsUtil and its callers. The port is kept
 * as text, and every value starts as null.
 */
package com.calvodex.servicedesk.setup.form;

/**
 * Proxy server settings: host, port, user name and password.
 */
public class ProxySettingsForm {

	private String proxyHost = null;
	/**
	 * Stored as a String, not a number; ProxySettingsUtil checks the digits only when it saves.
	 */
	private String proxyPort = null;
	private String proxyUserName = null;
	private String proxyPassword = null;

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUserName() {
		return proxyUserName;
	}

	public void setProxyUserName(String proxyUserName) {
		this.proxyUserName = proxyUserName;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}
}
