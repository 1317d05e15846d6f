/*
 * Carries the values of one training history entry, filled by chained setters that each return the
 * same object, so a caller can build it in one expression. The ids and the operation stay null
 * until set, while the record count and the first and last record are primitive and read as 0 when
 * never set.
 */
package com.calvodex.servicedesk.sdpai.builder;

/**
 * Parameters of an AI training history entry: the AI module and training job, the number of
 * records trained and the first and last of them, the user and the operation.
 */
public class TrainingHistoryParameter {

	/**
	 * Unset Long ids read as null, unlike the long counts below, which default to 0, so a zero
	 * count cannot be told apart from an unset one.
	 */
	private Long moduleId = null;
	private Long jobId = null;
	private long recordCount = 0L;
	private long firstRecord = 0L;
	private long lastRecord = 0L;
	private Long userId = null;
	private String operation = null;

	public Long getModuleId() {
		return moduleId;
	}

	public TrainingHistoryParameter setModuleId(Long moduleId) {
		this.moduleId = moduleId;
		return this;
	}

	public Long getJobId() {
		return jobId;
	}

	public TrainingHistoryParameter setJobId(Long jobId) {
		this.jobId = jobId;
		return this;
	}

	public long getRecordCount() {
		return recordCount;
	}

	public TrainingHistoryParameter setRecordCount(long recordCount) {
		this.recordCount = recordCount;
		return this;
	}

	public long getFirstRecord() {
		return firstRecord;
	}

	public TrainingHistoryParameter setFirstRecord(long firstRecord) {
		this.firstRecord = firstRecord;
		return this;
	}

	public long getLastRecord() {
		return lastRecord;
	}

	public TrainingHistoryParameter setLastRecord(long lastRecord) {
		this.lastRecord = lastRecord;
		return this;
	}

	public Long getUserId() {
		return userId;
	}

	public TrainingHistoryParameter setUserId(Long userId) {
		this.userId = userId;
		return this;
	}

	public String getOperation() {
		return operation;
	}

	public TrainingHistoryParameter setOperation(String operation) {
		this.operation = operation;
		return this;
	}
}
