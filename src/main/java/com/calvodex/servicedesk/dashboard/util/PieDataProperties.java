package com.calvodex.servicedesk.dashboard.util;

/**
 * One slice of a pie chart.
 */
public class PieDataProperties {
}
