package com.calvodex.servicedesk.reports.sdpswissql;

/**
 * Reads the table aliases of an SQL statement.
 */
public class TableAndColumnNameChanger {
}
