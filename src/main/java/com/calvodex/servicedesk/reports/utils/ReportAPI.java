package com.calvodex.servicedesk.reports.utils;

/**
 * Report modules and columns.
 */
public class ReportAPI {

	private static ReportAPI instance = null;

	public static synchronized ReportAPI getInstance() {
		if (instance == null) {
			instance = new ReportAPI();
		}
		return instance;
	}
}
