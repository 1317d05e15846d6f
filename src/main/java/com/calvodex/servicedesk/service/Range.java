/*
 * An immutable inclusive span of Long ids whose ends are fixed at construction; RangeComparator
 * reads its bounds to match single ids against it.
 */
package com.calvodex.servicedesk.service;

/**
 * A run of consecutive column ids, min to max inclusive, that map to the same modules.
 */
public class Range {

	private final Long min;
	private final Long max;

	public Range(Long min, Long max) {
		this.min = min;
		this.max = max;
	}

	public Long getMin() {
		return min;
	}

	public Long getMax() {
		return max;
	}

	/** Whether the id lies in this run. */
	public boolean contains(Long id) {
		// A null id lies outside every range. With min 10 and max 20, both 10 and 20 are
		// contained.
		return id != null && id >= min && id <= max;
	}

	@Override
	public String toString() {
		return "[" + min + "-" + max + "]";
	}
}
