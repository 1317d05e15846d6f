package com.calvodex.servicedesk.dashboard.query.util;

/**
 * Queries behind the dashboard widgets.
 */
public class DashBoardQueryUtil {
}
