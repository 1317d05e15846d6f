package com.calvodex.servicedesk.setup.util;

/**
 * Prefixes (delimiters) of the module ids shown to users.
 */
public class DelimiterUtil {

	private static DelimiterUtil instance = null;

	public static synchronized DelimiterUtil getInstance() {
		if (instance == null) {
			instance = new DelimiterUtil();
		}
		return instance;
	}
}
