/*
 * Wraps a JSON record of a training run: its job, module, record range and count, status,
 * accuracy, timing and operation. Numeric getters parse the stored text, and nested values such as
 * the job and module are kept as objects holding an id.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

public class TrainingDetail extends EntityBeanObject {
		
	/**
	 * Accepts the job either as a nested object with an id or as a plain value. A nested object
	 * without an id gives null.
	 */
	public Long getJob() {
		Object job = getValue("job");
		if (job instanceof JSONObject) {
			JSONObject jobObj = (JSONObject) job;
			return !jobObj.isNull("id") ? jobObj.getLong("id") : null;
		}
		return getLongValue("job");
	}
	
	public void setJob(Long id) {
		JSONObject obj = new JSONObject();
		obj.put("id", id);
		put("job",obj);
	}
	
	public void setModuleId(Long id) {
		setSectionValue("zia_module","id",id);	
	}
	
	
	public Long getFirstRecord() {
		return getLongValue("first_record");
	}
	
	public void setFirstRecord(Long firstRecord) {
		put("first_record",firstRecord);
	}
	
	public Long getLastRecord() {
		return getLongValue("last_record");
	}

	public void setLastRecord(Long lastRecord) {
		put("last_record",lastRecord);
	}

	public Long getRecordCount() {
		return getLongValue("record_count");
	}
	
	public void setRecordCount(Long recordCount) {
		put("record_count",recordCount);
	}
	
	public String getStatus() {
		return optString("status");
	}
	
	public void setStatus(String status) {
		put("status", status);
	}

	public Integer getAccuracy() {
		return getIntValue("accuracy");
	}	

	public void setAccuracy(Integer accuracy) {
		put("accuracy", accuracy);
	}

	
	public void setStartTime(Long startTime) {
		put("start_time", startTime);
	}
	
	public void setEndTime(Long endTime) {
		put("end_time", endTime);
	}

	public Long getEndTime() {
		return optLong("end_time");
	}
		
	public String getOperation() {
		return optString("operation");
	}
	
	public void setOperation(String operation) {
		put("operation", operation);
	}
	
	/**
	 * Returns null when the attribute is missing or null; otherwise the parsed long is narrowed
	 * with intValue.
	 */
	private Integer getIntValue(String attributeName){
		Integer intValue = null;
		Long longValue = getLongValue(attributeName);
		if (longValue != null){
			intValue = longValue.intValue();
		}
		return intValue;
	}
	
	private Long getLongValue(String attributeName) {
		Object value = getValue(attributeName);
		if (value == null) {
			return null;
		}
		return new Long(value.toString());
	}
	
	private Object getValue(String attributeName) {
		if(has(attributeName) && !get(attributeName).equals(NULL)) {
			return opt(attributeName);
		}
		return null;	
	}
	
	/**
	 * Looks up attributeName inside the nested object named entity, and an id of 0 is returned as
	 * null.
	 */
	public Long getReferEntityID(String entity,String attributeName) 
	{
		EntityBeanObject beanObject = getEntityBeanObject(entity); 
		if (beanObject == null) {
			return null;
		}
		Long returnLong = beanObject.optLong(attributeName);
		if (returnLong != null && new Long(0).equals(returnLong)) {
			returnLong = null;
		}
		return returnLong;
	}
	/**
	 * Updates an existing section object, or creates one if none exists. With no section and a
	 * null value, nothing is written. A null or blank value is stored as JSON null, so
	 * setModuleId(null) on an existing zia_module leaves an id of null.
	 */
	private void setSectionValue(String sectionName, String attributeName, Object value) {
		JSONObject sectionObj = (JSONObject) getValue(sectionName);
		if (sectionObj == null){
			if (value == null) {
				return;
			}
			sectionObj = new JSONObject();
		}
		if (value == null || "".equals(value.toString().trim())) {
				sectionObj.put(attributeName, NULL);
		} else {
			sectionObj.put(attributeName, value);
		}
		put(sectionName,sectionObj);
	}
		
	
}
