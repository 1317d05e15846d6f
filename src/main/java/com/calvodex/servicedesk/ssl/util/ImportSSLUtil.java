package com.calvodex.servicedesk.ssl.util;

/**
 * The server's SSL certificate.
 */
public class ImportSSLUtil {

	private static ImportSSLUtil instance = null;

	public static synchronized ImportSSLUtil getInstance() {
		if (instance == null) {
			instance = new ImportSSLUtil();
		}
		return instance;
	}
}
