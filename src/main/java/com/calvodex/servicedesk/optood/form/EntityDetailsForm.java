/*
 * Holds the progress and definition of one entity in a migration run: counts, timings, status,
 * failed record IDs and key definitions, loaded from a persistence Row or filled through setters.
 * The setters that touch progress values append a name to modifiedList, so callers can read
 * getModifiedList to see which of those values were set after construction; the other setters
 * change the value without recording it. A separate transient map carries per-run values between
 * forms, such as a parent record key that a child entity's handler reads later.
 */
package com.calvodex.servicedesk.optood.form;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EntityDetailsForm{

	// Entity info columns
	private Long entityId;
	private String entityName;
	private String displayName;
	private Long totalCount;
	private Long processedCount;
	private Long lastProcessedID;
	private Long importFailedCount;
	/**
	 * Starts empty rather than null, so getFailedIDs and setFailedIDs can use it without null
	 * checks.
	 */
	private List<Long> failedIDs = new ArrayList<>();
	private Long failureCount;
	private Long startTime, endTime;
	private Integer status;

	private String primaryKeyDefinition, foreignKeyDefinition;
	private String parentEntityName = null;
	private Long primaryKeyValue;
	private String apiFW;
	private Long taskTempKeyValue;
	private Long helpdeskID;
	private Long order;
	/**
	 * Defaults to 1 for forms built with the no-argument constructor; the Row constructor
	 * overwrites it from OD_RELEASE_STATUS.
	 */
	private int odReleaseStatus = 1;
	private boolean isBulkOperation = false;
	private boolean isAdminEntity = false;
	private boolean isAccountEntity = false;
	/**
	 * Names appended by the recording setters in call order; a setter called twice adds its name
	 * twice, and nothing here clears the list.
	 */
	private ArrayList<String> modifiedList = new ArrayList<>();
	/**
	 * Kept out of Java serialization by the transient modifier; entries are added through
	 * setTransientValue and read through getTransientValue.
	 */
	private transient HashMap<String, Object> transientMap = new HashMap<>();
	
	public EntityDetailsForm() {
		
	}

	/**
	 * Copies each column by cast, so a column whose stored type differs from its cast throws
	 * ClassCastException; modifiedList stays empty because fields are assigned directly, not
	 * through setters.
	 */
	public EntityDetailsForm(Row entityInfoRow) {

		this.entityId = (Long) entityInfoRow.get("ENTITY_ID");
		this.entityName = (String) entityInfoRow.get("ENTITY_NAME");
		this.displayName = (String) entityInfoRow.get("DISPLAYNAME");
		this.isAdminEntity = entityInfoRow.getBoolean("ISADMINENTITY");
		this.totalCount = (Long) entityInfoRow.get("TOTAL_COUNT");
		this.processedCount = (Long) entityInfoRow.get("PROCESSED_COUNT");
		this.importFailedCount = (Long) entityInfoRow.get("IMPORT_FAILED_COUNT");
		// FAILED_RECORDS is a comma-separated list of IDs, e.g. "12,40,7" gives [12, 40, 7]; any
		// piece that is not a number, including the empty piece in "12,,7", makes Long.valueOf
		// throw NumberFormatException.
		if(entityInfoRow.get("FAILED_RECORDS") != null) {
			String[] strList = entityInfoRow.getString("FAILED_RECORDS").split(",");
			for(String str: strList) {
				failedIDs.add(Long.valueOf(str));
			}
		}
		this.failureCount = (Long) entityInfoRow.get("FAILURE_COUNT");
		this.lastProcessedID = (Long) entityInfoRow.get("LAST_PROCESSED_ID");
		this.startTime = (Long) entityInfoRow.get("START_TIME");
		this.endTime = (Long) entityInfoRow.get("END_TIME");
		this.status = (Integer) entityInfoRow.get("STATUS");
		this.primaryKeyDefinition = (String) entityInfoRow.get("PRIMARYKEYDEFINITION");
		this.apiFW = (String) entityInfoRow.get("APIFRAMEWORK");
		this.order = (Long) entityInfoRow.get("ORDERID");
		this.odReleaseStatus = entityInfoRow.getInt("OD_RELEASE_STATUS");
		this.helpdeskID = (Long) entityInfoRow.get("HELPDESKID");
		// Derived from the name rather than read from a column, and true only for these two exact
		// names.
		this.isAccountEntity = "account_udf_field".equals(this.entityName) || "account".equals(this.entityName);
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
		modifiedList.add("EntityId");
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
		modifiedList.add("EntityName");
	}

	public void setDisplayName(String text) {
		this.displayName = text;
	}

	/**
	 * Only the first non-zero value sticks: with totalCount null or 0, a call with 500 stores it
	 * and records TotalCount, but a later call with 600 is ignored and records nothing.
	 */
	public void setTotalCount(Long totalCount) {
		if (this.totalCount == null || this.totalCount == 0) {
			this.totalCount = totalCount;
			modifiedList.add("TotalCount");
		}
	}

	public void setProcessedCount(Long processedCount) {
		this.processedCount = processedCount;
		modifiedList.add("ProcessedCount");
	}

	public void setLastProcessedID(Long lastProcessedID) {
		this.lastProcessedID = lastProcessedID;
		modifiedList.add("LastProcessedID");
	}

	/**
	 * Same first-value rule as setTotalCount, so later calls cannot move a start time that is
	 * already set.
	 */
	public void setStartTime(Long startTime) {
		if (this.startTime == null || this.startTime == 0) {
			this.startTime = startTime;
			modifiedList.add("StartTime");
		}
	}

	public void setEndTime(Long endTime) {
		this.endTime = endTime;
		modifiedList.add("EndTime");
	}

	public void setStatus(Integer status) {
		this.status = status;
		modifiedList.add("Status");
	}

	public void setPrimaryKeyDefinition(String primaryKeyDefinition) {
		this.primaryKeyDefinition = primaryKeyDefinition;
	}

	public void setForeignKeyDefinition(String foreignKeyDefinition) {
		this.foreignKeyDefinition = foreignKeyDefinition;
	}

	/**
	 * A null name is ignored, so an earlier parent name survives.
	 */
	public void setParentEntityName(String name) {
		if(name != null) {
			this.parentEntityName = name;
		}
	}

	public void setPrimaryKeyValue(Long primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public void setApiFramework(String apiFW) {
		this.apiFW = apiFW;
	}

	public void setTaskTempKeyValue(Long taskTempKeyValue) {
		this.taskTempKeyValue = taskTempKeyValue;
	}

	public void setHelpdeskID(Long helpdeskID) {
		this.helpdeskID = helpdeskID;
	}

	public void setOrder(Long num) {
		this.order = num;
	}

	public void setIsBulkOperation(boolean isBulkOperation) {
		this.isBulkOperation = isBulkOperation;
	}
	
	public Long getEntityId() {
		return this.entityId;
	}

	public String getEntityName() {
		return this.entityName;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public Long getTotalCount() {
		return this.totalCount;
	}

	public Long getProcessedCount() {
		return this.processedCount;
	}

	public Long getLastProcessedID() {
		return this.lastProcessedID;
	}

	public Long getStartTime() {
		return this.startTime;
	}

	public Long getEndTime() {
		return this.endTime;
	}

	public Integer getStatus() {
		return this.status;
	}

	public String getPrimaryKeyDefinition() {
		return this.primaryKeyDefinition;
	}

	public String getForeignKeyDefinition() {
		return this.foreignKeyDefinition;
	}

	public String getParentEntityName() {
		return this.parentEntityName;
	}

	public Long getPrimaryKeyValue() {
		return this.primaryKeyValue;
	}

	public String getApiFramework() {
		return this.apiFW;
	}

	public Long getTaskTempKeyValue() {
		return this.taskTempKeyValue;
	}

	public Long getHelpdeskID() {
		return this.helpdeskID;
	}

	public Long getOrder() {
		return this.order;
	}

	public boolean isBulkOperation() {
		return this.isBulkOperation;
	}

	public int getOdReleaseStatus() {
		return this.odReleaseStatus;
	}

	/**
	 * Null keys are dropped silently; a null value is stored, and getTransientValue returns null
	 * both for it and for an absent key.
	 */
	public void setTransientValue(String key, Object value) {
		if (key != null) {
			transientMap.put(key, value);
		}
	}

	public Object getTransientValue(String key) {
		return transientMap.get(key);
	}
	
	public void setIsAdminEntity(boolean flag) {
		this.isAdminEntity = flag;
	}
	
	public boolean isAdminEntity() {
		return this.isAdminEntity;
	}
	
	public void setIsAccountEntity(boolean flag) {
		this.isAccountEntity = flag;
	}
	
	public boolean isAccountEntity() {
		return this.isAccountEntity;
	}
	
	public void setImportFailedCount(Long importFailedCount) {
		this.importFailedCount = importFailedCount;
		modifiedList.add("ImportFailedCount");
	}
	
	public Long getImportFailedCount() {
		return this.importFailedCount;
	}
	
	/**
	 * Returns the live list, so changes made by the caller show here without adding FailedIDs to
	 * modifiedList.
	 */
	public List<Long> getFailedIDs() {
		return this.failedIDs;
	}
	
	/**
	 * Null resets to an empty list; otherwise IDs are merged in, skipping ones already present,
	 * e.g. [3, 5] merged with [5, 9] gives [3, 5, 9]. The contains check scans the list, so
	 * merging m IDs into n costs about n times m comparisons. FailedIDs is recorded in both cases.
	 */
	public void setFailedIDs(List<Long> failedList) {
		if(failedList == null) {
			this.failedIDs = new ArrayList<>();
		}else {
			for(Long id: failedList) {
				if(!this.failedIDs.contains(id)) {
					this.failedIDs.add(id);
				}
			}
		}
		modifiedList.add("FailedIDs");
	}	
	
	public void setFailureCount(Long failureCount) {
		this.failureCount = failureCount;
		modifiedList.add("FailureCount");
	}

	public Long getFailureCount() {
		return this.failureCount;
	}
	
	/**
	 * Returns the live list, so a caller that clears or edits it changes the form's own record of
	 * modifications.
	 */
	public ArrayList<String> getModifiedList() {
		return this.modifiedList;
	}
	

}
