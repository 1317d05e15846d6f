package com.calvodex.servicedesk.dashboard.util;

/**
 * Managerial dashboards: views, widgets, customization and permissions.
 */
public class ManagerialDashBoardUtil {
}
