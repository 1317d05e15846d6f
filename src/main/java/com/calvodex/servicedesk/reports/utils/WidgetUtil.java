package com.calvodex.servicedesk.reports.utils;

/**
 * Report widgets offered on the dashboards.
 */
public class WidgetUtil {

	private static WidgetUtil instance = null;

	public static synchronized WidgetUtil getInstance() {
		if (instance == null) {
			instance = new WidgetUtil();
		}
		return instance;
	}
}
