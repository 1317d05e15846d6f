/*
 * Keeps three ways of bounding a request query, each set as a pair by one chained setter so that
 * both ends of a range change together.
 */
package com.calvodex.servicedesk.sdpai.utils;

/**
 * The range of requests read for AI training or a query: the last N days/weeks/months
 * (duration and its type), a creation time range (from and to, epoch ms) or a request id range.
 */
public class QueryInfo {

	private Integer duration = null;
	private String durationType = null;
	private Long fromDate = null;
	private Long toDate = null;
	private Long fromId = null;
	private Long toId = null;

	public Integer getDuration() {
		return duration;
	}

	/**
	 * Each range setter touches only its own pair. A later call of another setter therefore leaves
	 * earlier ranges in place, and several may be set at once; all values start null.
	 */
	public QueryInfo setDuration(Integer duration, String durationType) {
		this.duration = duration;
		this.durationType = durationType;
		return this;
	}

	public String getDurationType() {
		return durationType;
	}

	public Long getFromDate() {
		return fromDate;
	}

	public Long getToDate() {
		return toDate;
	}

	public QueryInfo setDateRange(Long fromDate, Long toDate) {
		this.fromDate = fromDate;
		this.toDate = toDate;
		return this;
	}

	public Long getFromId() {
		return fromId;
	}

	public Long getToId() {
		return toId;
	}

	public QueryInfo setIdRange(Long fromId, Long toId) {
		this.fromId = fromId;
		this.toId = toId;
		return this;
	}
}
