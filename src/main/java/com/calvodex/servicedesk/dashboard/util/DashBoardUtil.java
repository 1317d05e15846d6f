package com.calvodex.servicedesk.dashboard.util;

/**
 * Dashboard widgets and user preferences.
 */
public class DashBoardUtil {
}
