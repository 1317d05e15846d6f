package com.calvodex.servicedesk.reports.data;

/**
 * Report data maintenance.
 */
public class ReportDataUtil {

	private static ReportDataUtil instance = null;

	public static synchronized ReportDataUtil getInstance() {
		if (instance == null) {
			instance = new ReportDataUtil();
		}
		return instance;
	}
}
