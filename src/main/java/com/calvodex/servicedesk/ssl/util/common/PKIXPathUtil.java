package com.calvodex.servicedesk.ssl.util.common;

/**
 * Certificate path checks and custom trust stores of outside connections.
 */
public class PKIXPathUtil {

	private static PKIXPathUtil instance = null;

	public static synchronized PKIXPathUtil getInstance() {
		if (instance == null) {
			instance = new PKIXPathUtil();
		}
		return instance;
	}
}
