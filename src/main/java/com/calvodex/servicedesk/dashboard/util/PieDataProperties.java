/*
 * Carries one chart slice; toString gives "label=value", printing null fields as "null".
 */
package com.calvodex.servicedesk.dashboard.util;

/**
 * One slice of a pie chart: its label and value.
 */
public class PieDataProperties {

	public String label = null;
	public Object value = null;

	@Override
	public String toString() {
		return label + "=" + value;
	}
}
