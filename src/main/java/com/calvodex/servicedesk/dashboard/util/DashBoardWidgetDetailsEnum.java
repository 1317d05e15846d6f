package com.calvodex.servicedesk.dashboard.util;

/**
 * The widgets of the managerial dashboards.
 */
public enum DashBoardWidgetDetailsEnum {
	;
}
