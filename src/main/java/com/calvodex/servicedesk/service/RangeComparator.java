/*
 * Compares two keys by their spans, treating a single Long as a span of one id. Disjoint spans are
 * ordered by position, and overlapping spans compare equal.
 */
package com.calvodex.servicedesk.service;

import java.util.Comparator;

/**
 * Orders keys that are either a single column id (Long) or a run of ids (Range). An id inside a run
 * compares equal to it, so a sorted map keyed by both finds the run of an id.
 */
public class RangeComparator implements Comparator<Object> {

	@Override
	public int compare(Object first, Object second) {
		long firstMin = min(first), firstMax = max(first);
		long secondMin = min(second), secondMax = max(second);
		// Any overlap returns 0: id 15 against range [10-20] gives 0, while 25 against it gives 1
		// because 25 > 20.
		if (firstMax < secondMin) {
			return -1;
		}
		if (firstMin > secondMax) {
			return 1;
		}
		return 0;
	}

	private static long min(Object key) {
		// A key that is neither a Range nor a Number throws ClassCastException here.
		return key instanceof Range ? ((Range) key).getMin() : ((Number) key).longValue();
	}

	private static long max(Object key) {
		return key instanceof Range ? ((Range) key).getMax() : ((Number) key).longValue();
	}
}
