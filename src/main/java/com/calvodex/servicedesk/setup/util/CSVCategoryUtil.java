package com.calvodex.servicedesk.setup.util;

/**
 * Imports categories from CSV.
 */
public class CSVCategoryUtil {

	private static CSVCategoryUtil instance = null;

	public static synchronized CSVCategoryUtil getInstance() {
		if (instance == null) {
			instance = new CSVCategoryUtil();
		}
		return instance;
	}
}
