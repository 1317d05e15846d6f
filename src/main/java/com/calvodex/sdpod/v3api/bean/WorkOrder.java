/*
 * Wraps a work-order record as a JSON object and gives typed getters and setters over its keys.
 * References to other entities are stored as temporary entity objects built by
 * EntityBeanUtil.getTempObject and read back by their "id". Nested sections such as resolution,
 * closure_info, udf_fields, onhold_scheduler, copied_from and linked_to_request are read with
 * getSectionValue and written with setSectionValue, which writes the whole section back under its
 * key. Every write through setValue or put passes through the overridden put, which, during a
 * non-GET request in APIContext, rewrites date values and identifier-only references with the
 * entity's transformer. merge handles the resources section on its own during workflow field
 * updates, combining it key by key instead of replacing it.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every typed accessor below reads or writes keys of this object itself, so the JSON content is
 * the only state apart from the cached linked-request id.
 */
public class WorkOrder extends DynamicEntityBean {

	/**
	 * Receives the messages of exceptions caught while building reference values; only
	 * ex.getMessage() is logged, at SEVERE, without the stack trace.
	 */
	private static Logger logger = Logger.getLogger(WorkOrder.class.getName());
	
	@Deprecated
	public WorkOrder() {
		super();
	}
	
	/**
	 * Treats an absent key and an explicit JSONObject.NULL alike and returns Java null for both.
	 * get is only called after has confirms the key, so it does not fail on a missing key.
	 */
	private Object getValue(String attributeName){
		Object returnVal = null;
		if(has(attributeName)&& !get(attributeName).equals(JSONObject.NULL) ) {
			returnVal=opt(attributeName);
		}
		return returnVal;
	}
	
	/**
	 * Turns any stored type into text, so a stored Long 5 comes back as "5" and a nested object
	 * comes back as its JSON text.
	 */
	private String getStringValue(String attributeName){
		Object returnVal = getValue(attributeName);
		return (returnVal!=null?returnVal.toString():null);
	}

	/**
	 * Parses the text form of the stored value, so both a number 12 and a string "12" give 12L.
	 * Text that is not an integer, such as "1.5", makes the Long constructor throw
	 * NumberFormatException.
	 */
	private Long getLongValue(String attributeName) {
		Object value = getValue(attributeName);
		return (value != null ? new Long(value.toString()) : null);
	}

	/**
	 * Unlike the private getters, this does no JSONObject.NULL check of its own and relies on how
	 * optBoolean treats missing or null keys. The getters declared as primitive boolean unbox its
	 * result.
	 */
	protected Boolean getBooleanValue(String attributeName) {
		return optBoolean(attributeName);
	}
	
	public Long getWorkOrderID(){
		return getLongValue("id");
	}
	
	public void setWorkOrderID(Long workOrderID){
		put("id", workOrderID);
	}

	/**
	 * Reads the nested reference object for the attribute and takes its "id". An id of 0 is
	 * treated as no reference, so {"id":0} gives null, the same result as a missing or null
	 * reference.
	 */
	public Long getReferEntityID(String attributeName) {
		EntityBeanObject beanObject = getEntityBeanObject(attributeName);
		if (beanObject == null) {
			return null;
		}
		Long returnLong = beanObject.optLong("id");
		
		if (returnLong != null && new Long("0").equals(returnLong)) {
			returnLong = null;
		}

		return returnLong;
	}
	
	/**
	 * A null id writes JSONObject.NULL, which clears the reference explicitly, and getValue then
	 * reads it as null. Otherwise the attribute's Field is looked up on this entity's definition,
	 * and a temporary object for the target entity and id is stored under it. If the entity or
	 * field lookup throws, only the message is logged and the attribute keeps its old value.
	 */
	public void setReferEntityID(String attributeName, String entity, Long id){
		if(id == null){
			put(attributeName, JSONObject.NULL);
		}
		else{
			try{
				Entity idParentEntity = Entity.getByName(getEntityOrRelationName());
				Field idField = idParentEntity.getFieldByName(attributeName);
				put(idField, EntityBeanUtil.getTempObject(entity, id));
			}
			catch(Exception ex){
				logger.log(Level.SEVERE, ex.getMessage());
			}
		}
	}

	/**
	 * Expects the section to be a JSON object; any other stored type makes the cast fail. An
	 * attribute counts as present only when its text form, once trimmed, is not empty, so
	 * {"content":"  "} gives null, while nested objects and arrays pass because their JSON text is
	 * never empty.
	 */
	protected Object getSectionValue(String sectionName, String attrName) {
		JSONObject sectionObj = (JSONObject) getValue(sectionName);
		if (sectionObj == null) {
			return null;
		}
		else if(sectionObj.has(attrName) && !sectionObj.get(attrName).equals(JSONObject.NULL) && !"".equals(sectionObj.optString(attrName).trim())){
			return sectionObj.opt(attrName);
		} else {
			return null;
		}
	}

	/**
	 * Public alias for put, so values written here also go through the put override and its
	 * request-time transformation.
	 */
	public void setValue(String attributeName, Object value) {
		put(attributeName, value);
	}
	
	/**
	 * A null value on a missing section creates nothing. Otherwise a missing section is created.
	 */
	private void setSectionValue(String sectionName, String attributeName, Object value) {
		JSONObject sectionObj = (JSONObject) getValue(sectionName);
		if (sectionObj == null) {
			if(value == null){
				return;
			}
			else{
				sectionObj = new JSONObject();
			}
		}
		
		// Blank text is normalised to JSONObject.NULL, so setting "  " and later calling
		// getSectionValue gives null. A JSON object value such as {"value":5} is kept, because its
		// text is not blank.
		if(value == null || "".equals(value.toString().trim())){
			sectionObj.put(attributeName, JSONObject.NULL);
		}
		else{
			sectionObj.put(attributeName, value);
		}
		// The section is written back through setValue so that a newly created section is stored
		// at all, and so that the put override sees it.
		setValue(sectionName, sectionObj);
	}

	/**
	 * Expects the attribute to hold an EntityBeanObject, as setSectionReferEntityID stores it.
	 * Unlike getReferEntityID, this does not map an id of 0 to null.
	 */
	private Long getSectionReferEntityID(String sectionName, String attributeName) {
		JSONObject sectionObj = (JSONObject) getValue(sectionName);
		if (sectionObj == null) {
			return null;
		}
		Object toRet = sectionObj.opt(attributeName);
		if(toRet != null && toRet != JSONObject.NULL) {
			EntityBeanObject beanObject = (EntityBeanObject) toRet;
			return beanObject.optLong("id");
		}
		return null;
	}
	
	/**
	 * Uses the same creation rule as setSectionValue: clearing an id on a missing section is a
	 * no-op. When the section exists, clearing marks the attribute JSONObject.NULL in that section
	 * object.
	 */
	private void setSectionReferEntityID(String sectionName, String attributeName, String entity, Long id) {
		JSONObject sectionObj = (JSONObject) getValue(sectionName);
		if (sectionObj == null) {
			if(id == null){
				return;
			}
			else{
				sectionObj = new JSONObject();
			}
		}
		if(id == null){
			sectionObj.put(attributeName, JSONObject.NULL);
		}
		else{
			try{
				// The temporary reference is stored and the section is put before the handler
				// lookup. Because of that order, an exception from getByName or getPartialData,
				// which is only logged, still leaves the bare reference in place.
				sectionObj.put(attributeName, EntityBeanUtil.getTempObject(entity, id));
				put(sectionName, sectionObj);
				APIHandler handler = Entity.getByName(entity).getHandlerInstance();
				// Only entities whose handler is a PreDefaultEntityHandler can supply fuller data.
				// The section is already stored, so replacing the attribute here changes the
				// stored section in place.
				if(handler instanceof PreDefaultEntityHandler){
					EntityBeanObject partialJSON = ((PreDefaultEntityHandler)handler).getPartialData(id);
					// Empty or NULL partial data is ignored, and the temporary object set above is
					// kept.
					if(partialJSON != null && ! partialJSON.isEmpty() && ! partialJSON.equals(JSONObject.NULL)){
						sectionObj.put(attributeName, partialJSON);
					}
				}
			}
			catch(Exception ex){
				logger.log(Level.SEVERE, ex.getMessage());
			}
		}
	}
	
	// On non-GET operations, values given only by identifier or raw date value are run through the entity transformer
	@Override
	public JSONObject put(String key, Object value) {
		
		try{
			
		// Resolves the field definition for this key. Keys with no field, null values, a missing
		// current request or a GET operation all skip the transformation and are stored unchanged.
		Entity requestEntity = Entity.getByName(this.getEntityOrRelationName());
		Field field = requestEntity.getFieldByName(key);
		APIRequest apiReq = APIContext.getAPIRequest(); 
		if(field != null  && value != null && apiReq != null && apiReq.operation != null && apiReq.operation != EntityOperation.GET){
			if("datetime".equals(field.getType()) || "date".equals(field.getType())){
				// Only a date object that has a raw "value" and no "display_value" is transformed.
				// For example, {"value":1234} is passed to the transformer, while an object that
				// already has a display_value, or whose value is 0L, is left as it is.
				if(value instanceof JSONObject && !((JSONObject)value).has("display_value") && ((JSONObject)value).has("value") && !((JSONObject)value).get("value").equals(0L)){
					
					EntityTransformer transformer = requestEntity.getTransformer();
					Object  transformedValue = transformer.getTransformedValue(field, ((JSONObject)value).get("value"), null);
					// A null result from the transformer keeps the original value rather than
					// storing null.
					if (transformedValue != null) {
						value = transformedValue;
					}
				}
			}
			else if(field.getRefEntity() != null){
				// A reference given as a single-key EntityBeanObject that holds only the
				// referenced entity's identifier field is replaced by the transformer's result.
				// Objects with more keys pass through untouched.
				if(value instanceof EntityBeanObject && ((JSONObject)value).length() == 1 && ((EntityBeanObject)value).has(field.getRefEntity().getIdentifierField())){
					
					EntityTransformer transformer = requestEntity.getTransformer();
					Object  transformedValue = transformer.getTransformedValue(field, ((EntityBeanObject)value).get(field.getRefEntity().getIdentifierField()), null);
					if (transformedValue != null) {
						value = transformedValue;
					}
					
				}
				else if(field.isCollection() && value instanceof JSONArray){
					
					JSONArray valueArr = (JSONArray) value;
					if(	valueArr.length() >0 && valueArr.get(0) instanceof EntityBeanObject){
						
						JSONArray transformedValueArr = new JSONArray();
						EntityTransformer transformer = requestEntity.getTransformer();

						for(int i = 0 ; i < valueArr.length() ; i++){
							
							EntityBeanObject valueObj = (EntityBeanObject) valueArr.get(i);
							// Identifier-only elements are transformed. Array results are
							// flattened into the output, and null results drop the element. For
							// example, [idOnlyA, fullB], where A transforms to [x, y], becomes [x,
							// y, fullB].
							if(valueObj != null && valueObj.length() ==1 && valueObj.has(field.getRefEntity().getIdentifierField())){
								
								Object  transformedValue = transformer.getTransformedValue(field, valueObj.get(field.getRefEntity().getIdentifierField()), null);
								if (transformedValue != null) {
									
									if(transformedValue instanceof JSONArray){
										JSONArray valueArray = (JSONArray) transformedValue;
										for(int j=0;j<valueArray.length();j++){
											Object valueObject = valueArray.get(j);
											transformedValueArr.put(valueObject);
										}
									}
									else{
										transformedValueArr.put(transformedValue);
									}
								}
							} else {
								transformedValueArr.put(valueObj);
							}
						}
						
						// If every element was dropped, the original array is stored instead of an
						// empty one.
						if(transformedValueArr.length() > 0){
							value = transformedValueArr;
						}
					}
				}
			}
		
		}
		}
		catch (Exception e) {
			// Any failure during lookup or transformation is only printed. The value then holds
			// whatever it had before the failing step, and the put still goes ahead.
			e.printStackTrace();
		}
		
		
		return super.put(key, value);
	}
	@Override
	public void setDateTimeValue(String fieldName,Long val){
		if(val == null){
			put(fieldName, JSONObject.NULL);
		}
		else{
			super.setDateTimeValue(fieldName,val);
		}
	}
	/**
	 * Builds {"hours","minutes","value"} only when both hours and mins are given. For example, (2,
	 * 30, 90) stores {"hours":2,"minutes":30,"value":90}. If either is null, Java null is passed
	 * to put for the field.
	 */
	public void setTimeDiffValue(String fieldName,Long hours,Long mins,Long value){
		JSONObject timeDiffObj=null;
		if(hours != null && mins != null){
			 timeDiffObj = new JSONObject();
			timeDiffObj.put("hours", hours);
			timeDiffObj.put("minutes", mins);
			timeDiffObj.put("value", value);
	
		}
		put(fieldName, timeDiffObj);
	}
	/**
	 * Returns the stored time-difference object only when the field holds a JSON object that
	 * passes the hours and minutes checks. A missing or non-object value gives null.
	 */
	public JSONObject getTimeDiffValue(String fieldName){
		JSONObject timeDiffObj = optJSONObject(fieldName);
		if(timeDiffObj != JSONObject.NULL && timeDiffObj != null){
			Long hours = timeDiffObj.optLong("hours");
			Long mins = timeDiffObj.optLong("minutes");
			if(hours != null && mins != null){
				return timeDiffObj;
			}
		}
		return null;
	}
	public Long getRequesterID() {
		return getReferEntityID("requester");
	}

	public Long getCreatedByID() {
		return getReferEntityID("created_by");
	}

	/**
	 * The attribute name and the referenced entity name are passed separately because they can
	 * differ: group points to support_group and template points to request_template.
	 */
	public void setRequesterID(Long requesterID) {
		setReferEntityID("requester", "user", requesterID);
	}
	
	public Long getTemplateID() {
		return getReferEntityID("template");
	}
	
	public void setTemplateID(Long templateID) {
		setReferEntityID("template", "request_template", templateID);
	}
	
	public RequestTemplateBean getTemplate(){
		return (RequestTemplateBean)getEntityBeanObject("template");
	}

	public void setDepartmentID(Long departmentID) {
		setReferEntityID("department", "department", departmentID);
	}
	
	public Long getCancelRequestedTime(){
		return getDateTimeValue("cancel_requested_time");
	}
	
	public void setCancelRequestedTime(Long resolvedTime){
		setDateTimeValue("cancel_requested_time", resolvedTime);
	}
	
	public Long getCancelRequestedBy(){
		return getReferEntityID("cancel_requested_by");
	}
	
	public void setCancelRequestedBy(Long userId) {
		setReferEntityID("cancel_requested_by", "user", userId);
	}
	
	/**
	 * Returns a primitive, so the Boolean from getBooleanValue is unboxed here.
	 */
	public boolean getIsCancelRequested(){
		return getBooleanValue("cancel_requested");
	}

	public void setIsCancelRequested(Boolean requestedForCancel) {
		put("cancel_requested", requestedForCancel);
	}
	
	public boolean getIsCancelRequestedIsPending(){
		return getBooleanValue("cancel_requested_is_pending");
	}

	public void setIsCancelRequestedIsPending(Boolean requestedForCancelIsPending) {
		put("cancel_requested_is_pending", requestedForCancelIsPending);
	}
	
	public boolean getIsServiceRequest(){
		return getBooleanValue("is_service_request");
	}
	
	public void setIsServiceRequest(Boolean is_service_request){
		put("is_service_request", is_service_request);
	}
	
	public Long getSiteID() {
		return getReferEntityID("site");
	}

	public void setCreatedByID(Long createdById) {
		setReferEntityID("created_by", "user", createdById);
	}

	public void setSubmittedByID(Long submittedById) {
		setReferEntityID("submitted_by", "user", submittedById);
	}
	
	public void setSiteID(Long siteID) {
		setReferEntityID("site", "site", siteID);
	}

	public Long getGroupID() {
		return getReferEntityID("group");
	}

	public void setGroupID(Long groupID) {
		setReferEntityID("group", "support_group", groupID);
	}

	public Long getTechnicianID() {
		return getReferEntityID("technician");
	}

	public void setTechnicianID(Long technicianID) {
		setReferEntityID("technician", "user", technicianID);
	}
	
	public Long getSLAViolatedGroupID() {
		return getReferEntityID("sla_violated_group");
	}

	public void setSLAViolatedGroupID(Long slaViolatedgroupID) {
		setReferEntityID("sla_violated_group", "support_group", slaViolatedgroupID);
	}

	public Long getSLAViolatedTechnicianID() {
		return getReferEntityID("sla_violated_technician");
	}

	public void setSLAViolatedTechnicianID(Long slaViolatedtechnicianID) {
		setReferEntityID("sla_violated_technician", "user", slaViolatedtechnicianID);
	}
	
	public Long getFRSLAViolatedGroupID() {
		return getReferEntityID("fr_sla_violated_group");
	}

	public void setFRSLAViolatedGroupID(Long frslaViolatedgroupID) {
		setReferEntityID("fr_sla_violated_group", "support_group", frslaViolatedgroupID);
	}

	public Long getFRSLAViolatedTechnicianID() {
		return getReferEntityID("fr_sla_violated_technician");
	}

	public void setFRSLAViolatedTechnicianID(Long frslaViolatedtechnicianID) {
		setReferEntityID("fr_sla_violated_technician", "user", frslaViolatedtechnicianID);
	}
	
	
	
	public Boolean getIsOverdue(){
		return getBooleanValue("is_overdue");
	}
	
	public Boolean getIsFROverdue(){
		return getBooleanValue("is_first_response_overdue");
	}
	
	public Boolean getIsOLAOverdue(){
		return getBooleanValue("is_current_ola_violated");
	}
	
	
	public Long getServiceCategoryID() {
		return getReferEntityID("service_category");
	}
	
	public void setServiceCategoryID(Long serviceId) {
		setReferEntityID("service_category", "service_category", serviceId);
	}

	/**
	 * Like every getReferEntityID caller, this gives null both for a missing status and for one
	 * stored with id 0.
	 */
	public Long getStatusID() {
		return getReferEntityID("status");
	}

	public void setStatusID(Long siteID) {
		setReferEntityID("status", "status", siteID);
	}
	
	public void setModeID(Long modeID) {
		setReferEntityID("mode", "mode", modeID);
	}
	
	
	public Long getModeID() {
		return getReferEntityID("mode");
	}
	
	/**
	 * Blank resolution content reads as null because of the trimming rule in getSectionValue.
	 */
	public String getResolution() {
		return (String) getSectionValue("resolution", "content");
	}

	/**
	 * Unlike setSectionValue, this always creates the section and stores "" for null instead of
	 * JSONObject.NULL. getResolution still reads that "" back as null.
	 */
	public void setResolutionContent(String value) {
		JSONObject sectionObj = (JSONObject) getValue("resolution");
		if (sectionObj == null) {
			sectionObj = new JSONObject();
		}
		if(value == null){
			sectionObj.put("content","");
		}
		else{
			sectionObj.put("content",value);
		}
		setValue("resolution",sectionObj);
	}

	/**
	 * The time is wrapped as {"value": millis}, the same raw date shape that setUDFFieldValue
	 * builds. A null time clears the entry, or does nothing when there is no resolution section.
	 */
	public void setResolutionSubmittedOn(Long value) {
		if(value != null){
			JSONObject dateTimeObj = new JSONObject();
			dateTimeObj.put("value",value);
			setSectionValue("resolution", "submitted_on", dateTimeObj);
		}
		else{
			setSectionValue("resolution", "submitted_on", value);
		}
	}
	
	public void setResolutionSubmittedBy(Long value){
		setSectionReferEntityID("resolution", "submitted_by", "user", value);
	}

	public String getClosureComments() {
		return (String) getSectionValue("closure_info", "closure_comments");
	}

	public void setClosureComments(String value) {
		setSectionValue("closure_info", "closure_comments", value);
	}

	/**
	 * Expects closure_code to be a JSON object. As in getReferEntityID, an id of 0 is reported as
	 * null.
	 */
	public Long getClosureCodeID() {
		JSONObject closureCodeJSON = (JSONObject) getSectionValue("closure_info", "closure_code");
		if(closureCodeJSON != null){
			Long returnLong = closureCodeJSON.optLong("id");
			
			if (returnLong != null && new Long("0").equals(returnLong)) {
				returnLong = null;
			}
			return returnLong;
		}
		return null;
	}

	/**
	 * Uses the same creation rule as the other section setters: clearing the code on a missing
	 * closure_info section is a no-op.
	 */
	public void setClosureCode(Long value) {
		JSONObject sectionObj = (JSONObject) getValue("closure_info");
		if (sectionObj == null) {
			if(value == null){
				return;
			}
			else{
				sectionObj = new JSONObject();
			}
		}

		try{
			if(value == null){
				sectionObj.put("closure_code", JSONObject.NULL);
			}
			else{	
				sectionObj.put("closure_code", EntityBeanUtil.getTempObject("request_closure_code", value));
			}
		}
		catch(Exception ex){
			logger.log(Level.SEVERE, ex.getMessage());
		}

		// A section left empty is stored as JSONObject.NULL instead of {}. For example, a new
		// section whose temporary-object build threw clears closure_info entirely.
		if (sectionObj != null && !"".equals(sectionObj.toString().trim()) && sectionObj.length() != 0) {
			setValue("closure_info", sectionObj);
		}
		else {
			setValue("closure_info", JSONObject.NULL);
		}

	}

	public String getRequesterAckComments() {
		return (String) getSectionValue("closure_info", "requester_ack_comments");
	}

	public void setRequesterAckComments(String value) {
		setSectionValue("closure_info", "requester_ack_comments", value);
	}
	
	public Boolean getIsFCR() {
		return getBooleanValue("is_fcr");
	}

	public void setIsFCR(Boolean value) {
		setValue("is_fcr", value);
	}
	
	public void setTemplateFields(JSONObject templateFields){
		put("template_fields", templateFields);
	}
	
	/**
	 * Reads udf_fields entries with the same blank-to-null rule as getUDFFieldValue.
	 */
	public Object getUDFValue(String udfField){
		return getSectionValue("udf_fields", udfField);
	}
	
	public Long getCategoryID()
	{
		return getReferEntityID("category");
	}
	
	public Long getSubCategoryID()
	{
		return getReferEntityID("subcategory");
	}
	
	public Long getItemID()
	{
		return getReferEntityID("item");
	}
	
	public void setCategoryID(Long categoryID){
		setReferEntityID("category", "category", categoryID);
	}
	
	public void setSubCategoryID(Long subCategoryID){
		setReferEntityID("subcategory", "subcategory", subCategoryID);
	}
	
	public void setItemID(Long itemID){
		setReferEntityID("item", "item", itemID);
	}
	
	public void setRequestTypeID(Long requestTypeID){
		setReferEntityID("request_type", "request_type", requestTypeID);
	}
	
	public String getDescription(){
		return getStringValue("description");
	}
	
	public void setDescription(String description){
		setValue("description", description);
	}
	
	public String getSubject(){
		return getStringValue("subject");
	}
	
	public void setSubject(String subject){
		setValue("subject", subject);
	}
	
	public String getShortDescription(){
		return getStringValue("short_description");
	}
	
	public void setShortDescription(String shortDescription){
		setValue("short_description", shortDescription);
	}
	
	public JSONObject getUDFFieldSection(){
		return optJSONObject("udf_fields");
	}
	
	public void setUDFFieldSection(JSONObject udfSection){
		setValue("udf_fields", udfSection);
	}
	
	public Object getUDFFieldValue(String fieldName){
		return getSectionValue("udf_fields", fieldName);
	}
	
	public void setUDFFieldValue(String fieldName,Object value){
		// Only Long values for fields whose names start with udf_date are wrapped. For example,
		// ("udf_date1", 1000L) stores {"value":1000}, while an Integer or a ready-made JSON object
		// is stored as given.
		if(fieldName.startsWith("udf_date") && value != null && value instanceof Long){
			value = new JSONObject().put("value", value);
		}
		setSectionValue("udf_fields",fieldName,value);
	}
	
	/**
	 * The date and duration getters and setters below go through the inherited getDateTimeValue
	 * and setDateTimeValue, and a null set is routed through the override above.
	 */
	public Long getCompletedTime(){
		return getDateTimeValue("completed_time");
	}
	
	public Long getCreatedTime(){
		return getDateTimeValue("created_time");
	}
	
	public void setCreatedTime(Long createdTime){
		setDateTimeValue("created_time", createdTime);
	}

	public void setCompletedTime(Long completedTime) {
		setDateTimeValue("completed_time", completedTime);
	}
	
	public Long getTimeSpentOnReq() {
		return getDateTimeValue("time_elapsed");
	}

	public void setTimeSpentOnReq(Long value) {
		setDateTimeValue("time_elapsed", value);
	}
	
	public Long getTotalUnassignedTime() {
		return getDateTimeValue("total_unassigned_time");
	}

	public void setTotalUnassignedTime(Long value) {
		setDateTimeValue("total_unassigned_time", value);
	}
	
	public Long getOnHoldTime() {
		return getDateTimeValue("onhold_time");
	}

	public void setOnHoldTime(Long value) {
		setDateTimeValue("onhold_time", value);
	}
	
	public Long getAgeAfterViolation() {
		return getDateTimeValue("age_after_violation");
	}

	public void setAgeAfterViolation(Long value) {
		setDateTimeValue("age_after_violation", value);
	}
	
	public Long getAgeAfterSLAResponseViolation() {
		return getDateTimeValue("age_after_sla_response_violation");
	}

	public void setAgeAfterSLAResponseViolation(Long value) {
		setDateTimeValue("age_after_sla_response_violation", value);
	}
	
	public Long getRespondedTime(){
		return getDateTimeValue("responded_time");
	}
	
	public void setRespondedTime(Long respondedTime){
		setDateTimeValue("responded_time", respondedTime);
	}
	
	public Long getResolvedTime(){
		return getDateTimeValue("resolved_time");
	}
	
	public void setResolvedTime(Long resolvedTime){
		setDateTimeValue("resolved_time", resolvedTime);
	}
	
	public Long getLastUpdatedTime(){
		return getDateTimeValue("last_updated_time");
	}
	
	public boolean getIsRead(){
		return getBooleanValue("is_read");
	}
	
	public void setIsRead(Boolean is_read){
		setValue("is_read", is_read);
	}
	
	public Long getAssignedTime(){
		return getDateTimeValue("assigned_time");
	}
	
	public void setAssignedTime(Long assignedTime){
		setDateTimeValue("assigned_time", assignedTime);
	}
	
	public Long getDueByTime(){
		return getDateTimeValue("due_by_time");
	}
	
	public void setDueByTime(Long dueByTime){
		setDateTimeValue("due_by_time", dueByTime);
	}
	
	public Long getFRDueByTime(){
		return getDateTimeValue("first_response_due_by_time");
	}
	
	public void setFRDueByTime(Long frDueByTime){
		setDateTimeValue("first_response_due_by_time", frDueByTime);
	}
	
	/**
	 * The email list getters cast whatever is stored, so a non-array value under these keys makes
	 * the cast fail, while missing or NULL keys give null.
	 */
	public JSONArray getEmailCC(){
		return (JSONArray)getValue("email_cc");
	}
	
	public void setEmailCC(JSONArray emailCC){
		setValue("email_cc", emailCC);
	}
	
	public JSONArray getEmailBCC(){
		return (JSONArray)getValue("email_bcc");
	}
	
	public void setEmailBCC(JSONArray emailBCC){
		setValue("email_bcc", emailBCC);
	}
	
	public JSONArray getEmailTO(){
		return (JSONArray)getValue("email_to");
	}
	
	public void setEmailTO(JSONArray emailTO){
		setValue("email_to", emailTO);
	}
	
	public JSONArray getEmailIdsToNotify(){
		return (JSONArray) getValue("email_ids_to_notify");
	}
	
	public void setEmailIdsToNotify(JSONArray emailIdsToNotify){
		setValue("email_ids_to_notify", emailIdsToNotify);
	}
	
	public String getCallBackURL(){
		return getStringValue("callback_url");
	}
	
	public void setCallBackURL(String callBackURL){
		setValue("callback_url", callBackURL);
	}
	
	public Long getEditorID(){
		return getReferEntityID("editor");
	}
	
	public void setEditorID(Long editorID){
		setReferEntityID("editor", "user", editorID);
	}

	public Boolean getIsEditingCompleted(){
		return getBooleanValue("is_editing_completed");
	}

	public void setIsEditingCompleted(Boolean is_editing_completed){
		setValue("is_editing_completed", is_editing_completed);
	}
	
	public Boolean getIsTrashed(){
		return getBooleanValue("is_trashed");
	}
	
	public void setIsTrashed(Boolean value){
		setValue("is_trashed", value);
	}

	public Boolean getIsUnknownRequest(){
		return getBooleanValue("is_unknown");
	}

	public void setIsUnknownRequest(Boolean value){
		setValue("is_unknown", value);
	}
	
	public String getStatusChangeComments(){
		return getStringValue("status_change_comments");
	}
	
	public void setStatusChangeComments(String value){
		setValue("status_change_comments", value);
	}
	
	/**
	 * The onhold_scheduler section holds its target status as a nested reference object, read
	 * through getSectionReferEntityID.
	 */
	public Long getScheduledStatusID(){
		return getSectionReferEntityID("onhold_scheduler", "change_to_status");
	}
	
	public JSONObject getOnHoldScheduler(){
		return (JSONObject)getValue("onhold_scheduler");
	}
	
	public String getOnHoldSchedulerComments(){
		return (String) getSectionValue("onhold_scheduler", "comments");
	}
	
	public Long getOnHoldSchedulerTime(){
		// Only a scheduled_time stored as a JSON object yields a time, taken from its "value"
		// entry. A bare number stored there gives null.
		Object onHoldSchedulerTimeJSON = getSectionValue("onhold_scheduler","scheduled_time");
		if(onHoldSchedulerTimeJSON instanceof JSONObject && onHoldSchedulerTimeJSON != JSONObject.NULL && onHoldSchedulerTimeJSON != null){
			return ((JSONObject)onHoldSchedulerTimeJSON).optLong("value");
		}
		else{
			return null;
		}
	}

	public void setHeldBy(Long userID) {
		setSectionReferEntityID("onhold_scheduler", "held_by", "user", userID);
	}
	
	public Long getHeldBy(){
		return getSectionReferEntityID("onhold_scheduler", "held_by");
	}
	
	public JSONArray getAssets() {
		return (JSONArray) getValue("assets");
	}
	
	public String getUpdateReason() {
		return getStringValue("update_reason");
	}
	
	public void setUpdateReason(String updateReason) {
		setValue("update_reason", updateReason);
	}
	
	public JSONArray getAttachments(){
		return (JSONArray)getValue("attachments");
	}
	
	public void setAttachments(JSONArray attachments){
		setValue("attachments", attachments);
	}
	
	public void setDeletedAssets(JSONArray deleted_assets){
		setValue("deleted_assets", deleted_assets);
	}
	
	public void setDeletedBy(JSONObject deleted_by){
		setValue("deleted_by", deleted_by);
	}
	
	public void setDeletedOn(JSONObject deleted_on){
		setValue("deleted_on", deleted_on);
	}
	
	public Boolean getIsActiveRequest(){
		return getBooleanValue("is_active_request");
	}
	
	public Boolean getHasDependency(){
		return getBooleanValue("has_dependency");
	}
	
	public void setAssets(JSONArray assets){
		setValue("assets", assets);
	}
	
	public JSONObject getLinkedRequest(){
		return (JSONObject) getSectionValue("linked_to_request", "request");
	}
	
	public void setLinkedToRequest(JSONObject linkedToRequest){
		setValue("linked_to_request", linkedToRequest);
	}
	
	/**
	 * An Integer is returned as is. Any other non-null value is parsed from its text, so a Long 2
	 * gives 2, and non-numeric text throws NumberFormatException. A missing or NULL value falls
	 * back to the NOT_CONFIGURED editing status.
	 */
	public Integer getEditingStatus() {
		Object editingStatus = getValue("editing_status");
		if(editingStatus instanceof Integer){
			return (Integer) editingStatus;
		}
		else if(editingStatus != null){
			return Integer.parseInt(editingStatus.toString());
		}
		else{
			return WorkOrderAPIUtil.EDITOR_EDITING_STATUS.NOT_CONFIGURED.val();
		}
	}
	
	public void setEditingStatus(Integer editingStatus) {
		setValue("editing_status", editingStatus);
	}
	
	public Long getSLAId(){
		return getReferEntityID("sla");
	}
	
	public SCTemplateSLAAssociationBean getServiceSLA() {
		return (SCTemplateSLAAssociationBean) this.getEntityBeanObject("service_sla");
	}
	
	public void setServiceSLA(SCTemplateSLAAssociationBean serviceTmplAssn) {
		this.put("service_sla",serviceTmplAssn);
	}
	
	public Long getServiceSLAId(){
		return getReferEntityID("service_sla");
	}
	
	public void setServiceSLAId(Long serviceSLAId) {
		setReferEntityID("service_sla","service_template_sla_association", serviceSLAId);
	}
	
	/**
	 * Reads through optString with a null default instead of getStringValue.
	 */
	public String getServiceSlaUpdateComments(){
		return optString("sla_update_comments",null);
	}
	
	public String getImpactDetails(){
		return getStringValue("impact_details");
	}
	
	public void setImpactDetails(String value) {
		setValue("impact_details", value);
	}

	public void setPriorityColor(String value) {
		setSectionValue("priority", "color", value);
	}

	public void setStatusColor(String value) {
		setSectionValue("status", "color", value);
	}

	public String getPriorityColor() {
		return (String) getSectionValue("priority", "color");
	}

	public String getStatusColor() {
		return (String) getSectionValue("status", "color");
	}
	
	public void setPriorityID(Long value){
		setReferEntityID("priority","priority",value);
	}
	
	public Long getPriorityID(){
		return getReferEntityID("priority");
	}
	
	public void setLevelID(Long value){
		setReferEntityID("level","level",value);
	}
	
	public Long getLevelID(){
		return getReferEntityID("level");
	}
	
	public Long getUrgencyID(){
		return getReferEntityID("urgency");
	}
	
	public void setUrgencyID(Long value){
		setReferEntityID("urgency", "urgency", value);
	}
	
	public Long getImpactID(){
		return getReferEntityID("impact");
	}
	
	public void setImpactID(Long value){
		setReferEntityID("impact", "impact", value);
	}
	
	
	public void setResolutionAttachments(JSONArray attachments){
		setSectionValue("resolution", "resolution_attachments", attachments);
	}
	
	public JSONArray getResolutionAttachments(){
		return (JSONArray) getSectionValue("resolution", "resolution_attachments");		
	}
	
	public void setServiceApprovers(JSONObject serviceApprovers) {
		setValue("service_approvers", serviceApprovers);
	}
	
	/**
	 * getApprovalStatus and getReqApprovalStatus read the same approval_status reference.
	 */
	public Long getApprovalStatus() {
		return getReferEntityID("approval_status");
	}
	
	public Long getReqApprovalStatus() {
		return getReferEntityID("approval_status");
	}
	
	public JSONObject getServiceApprovers() {
		return (JSONObject)getValue("service_approvers");
	}

	/**
	 * The primitive is boxed, and its text "true" or "false" is never blank, so both values are
	 * stored rather than cleared.
	 */
	public void setRequester_Ack_Resolution(boolean value) {
		setSectionValue("closure_info", "requester_ack_resolution", value);
	}

	public Boolean getRequester_Ack_Resolution() {
		return (Boolean) getSectionValue("closure_info", "requester_ack_resolution");
	}
	
	public JSONObject getClosureInfo(){
		return (JSONObject) getValue("closure_info");
	}
	
	public JSONObject getResources(){
		return (JSONObject) getValue("resources");
	}
	
	public void setResources(JSONObject resources) {
		setValue("resources", resources);
	}

	public Long getOBOUserId(){
		return getReferEntityID("on_behalf_of");
	}

	public void setRequestTemplateTaskIds(JSONArray requestTemplateTaskIds) {
		setValue("request_template_task_ids", requestTemplateTaskIds);
	}
	
	public JSONArray getRequestTemplateTaskIds() {
		return (JSONArray) getValue("request_template_task_ids");
	}


	/**
	 * Holds the last id passed to setLinkedRequestID. The setter writes a reference at the
	 * top-level linked_to_request key, but the getter reads the nested "request" entry, so this
	 * cached id is returned when that nested entry is absent.
	 */
	private Long linkedToRequest = null;
	public void setLinkedRequestID(Long linkedRequestID){
		setReferEntityID("linked_to_request", "request", linkedRequestID);
		// The id is cached even when setReferEntityID fails and only logs.
		linkedToRequest = linkedRequestID;
	}

	/**
	 * The section entry takes precedence. The cached id is used only when the section gives null.
	 */
	public Long getLinkedRequestID(){
		Long id =  getSectionReferEntityID("linked_to_request", "request");
		if(id == null && linkedToRequest!=null){
			return linkedToRequest;
		}
		return id;

	}

	private Long copiedFromModuleID = null;
	public void setCopiedFromModuleId(Long copiedFromModuleID){
		// A null id on a missing copied_from section creates nothing, and blank values are stored
		// as NULL.
		setSectionValue("copied_from", "id", copiedFromModuleID);
	}

	/**
	 * Reads copied_from.id and, when it is missing, falls back to the copiedFromModuleID field.
	 */
	public Long getCopiedFromModuleId(){
		Long id = (Long) getSectionValue("copied_from", "id");
		if(id == null && copiedFromModuleID!=null){
			return copiedFromModuleID;
		}
		return id;
	}

	private String copiedFromModule = null;
	public void setCopiedFromModule(String copiedFromModule){
		setSectionValue("copied_from", "module", copiedFromModule);
	}

	/**
	 * Reads copied_from.module and, when it is missing, falls back to the copiedFromModule field.
	 */
	public String getCopiedFromModule(){
		String id = (String) getSectionValue("copied_from", "module");
		if(id == null && copiedFromModule!=null){
			return copiedFromModule;
		}
		return id;
	}

	/**
	 * Reads the submitter stored in the resolution section by setResolutionSubmittedBy, which may
	 * be partial entity data rather than a bare reference.
	 */
	public Long getSubmittedBy(){
		return getSectionReferEntityID("resolution", "submitted_by");
	}
	
	public void setOperationFrom(String operationFrom) {
		setValue("operation_from", operationFrom);
	}

	public String getLinkComment(){
		return (String) getSectionValue("linked_to_request", "link_comments");
	}
	
	/**
	 * Uses getBoolean rather than the optBoolean used by getHasNotes, so a missing key is not
	 * defaulted here.
	 */
	public boolean getHasAttachments(){
		return getBoolean("has_attachments");
	}

	public Long getCurrentTransitionID(){
		return getLongValue("current_transition_id");
	}
	
	public void setCurrentTransitionID(Long currentTransitionID) {
		setValue("current_transition_id", currentTransitionID);
	}
	
	public Long getLifeCycleID() {
		return getReferEntityID("lifecycle");
	 }
	
	public void setLifeCycleID(Long lifeCycleID) {
		setReferEntityID("lifecycle", "lifecycle", lifeCycleID);
	 }

	public boolean getHasResolutionAttachments(){
		return getBoolean("has_resolution_attachments");
	}


	public boolean getHasNotes() {
		return optBoolean("has_notes");
	}

	public boolean getHasLinkedRequests() {
		return optBoolean("has_linked_requests");
	}

	public String getNotificationStatus() {
		return (String)getValue("notification_status");
	}

	public void setIsTrimmedDescription(Boolean isTrimmedDescription){
		setValue("is_trimmed_description",isTrimmedDescription);
	}

	public void setHasConversation (Boolean hasConversation){
		setValue("has_conversation",hasConversation);
	}

	public void setHasNotes(Boolean hasNotes){
		setValue("has_notes",hasNotes);
	}

	public void setHasResolutionAttachments (Boolean hasResolutionAttachment){
	setValue("has_resolution_attachments",hasResolutionAttachment);
	}

	public JSONArray getAssociatedSolutionIds() {
		return (JSONArray) this.getSectionValue("resolution",
				"associated_solution_ids");
	}

	public void setAssociatedSolutionIds(JSONArray associatedSolutionIds) {
		this.setSectionValue("resolution",
				"associated_solution_ids", associatedSolutionIds);
	}
	
	public Boolean getAddToLinkedRequest() {
		return (Boolean) this.getSectionValue("resolution",
				"add_to_linked_requests");
	}

	public void setAddToLinkedRequests(Boolean add_to_linked_requests) {
		this.setSectionValue("resolution",
				"add_to_linked_requests", add_to_linked_requests);
	}
	
	public Long getOLADueTime(){
		return getDateTimeValue("ola_due_by_time");
	}
	
	public void setOLADueTime(Long olaDueTime){
		setDateTimeValue("ola_due_by_time", olaDueTime);
	}
	
	public void setIsCurrentOLAViolated(Boolean isCurrentOLAViolated) {
		setValue("is_current_ola_violated",isCurrentOLAViolated);
	}
	
	public void setScheduledStartTime(Long scheduledEndTime) {
		setDateTimeValue("scheduled_start_time",scheduledEndTime);
	}
	
	public Long getScheduledStartTime() {
		return getDateTimeValue("scheduled_start_time");
	}
	
	public void setScheduledEndTime(Long scheduledEndTime) {
		setDateTimeValue("scheduled_end_time",scheduledEndTime);
	}
	
	public Long getScheduledEndTime() {
		return getDateTimeValue("scheduled_end_time");
	}
	
	public Long getResponseTimeElapsed() {
		return getDateTimeValue("response_time_elapsed");
	}

	public void setResponseTimeElapsed(Long value) {
		setDateTimeValue("response_time_elapsed", value);
	}

	public void setChatType(Integer chatType){
		setValue("chat_type",chatType);
	}

	public void setPrimaryAsset(JSONObject primaryAsset){
		setValue("primary_asset",primaryAsset);
	}

	public JSONObject getPrimaryAsset(){
		return (JSONObject) getValue("primary_asset");
	}

	public void setNoteComments(JSONObject noteCommentJSON) {
		setValue("note_comments",noteCommentJSON);
	}

	public JSONObject getNoteComments(){
		return (JSONObject) getValue("note_comments");
	}

	public JSONObject getAssignComments(){
		return (JSONObject) getValue("assign_comments");
	}

	/**
	 * Parses the text form of the stored value, so an Integer 12 or the string "12" gives 12.0.
	 */
	private Double getDoubleValue(String attributeName) {
		Object value = getValue(attributeName);
		return (value != null ? Double.valueOf(value.toString()) : null);
	}

	public Double getServiceCost() {
		return getDoubleValue("service_cost");
	}

	public Double getTotalCost() {
		return getDoubleValue("total_cost");
	}

	public void setServiceCost(Double value){
		setValue("service_cost", value);
	}

	public void setTotalCost(Double value){
		setValue("total_cost", value);
	}

	@Override
	public void merge(JSONObject inputData) throws SDPAPIException {
		
		// Workflow handling applies only when the current request carries a workflow transient
		// object whose field-update validation is present.
		WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
		boolean fromWF = wfTransObj != null && wfTransObj.validationForFieldUpdateAction.isPresent();
		
		JSONObject newResourceData = null;
		
		
		// In WorkFlow Rule Resources value should be merge rather than replace, So special handling is done for this
		if(fromWF && inputData != null && inputData.has("resources")){
			// Resources are taken out of the input so that super.merge does not replace the
			// existing resources section wholesale.
			newResourceData = inputData.optJSONObject("resources");
			inputData.remove("resources");
		}
		
		super.merge(inputData);
		
		if(fromWF && newResourceData != null){
			
			// Combines the two section by section. In a section both sides have, each new question
			// key overwrites the old one and other old keys stay. Sections only in the new data
			// are added whole. For example, old {"s1":{"q1":a,"q2":b}} plus new
			// {"s1":{"q2":c},"s2":{...}} gives {"s1":{"q1":a,"q2":c},"s2":{...}}.
			if(this.has("resources") ){
				// The existing resources object is changed in place, so no put is needed
				// afterwards. getJSONObject throws if any new or matching old section is not a
				// JSON object.
				JSONObject oldResourceData = this.optJSONObject("resources");
				Iterator resourceKeys = newResourceData.keys();
				
				while(resourceKeys.hasNext()){
					String resourceKey = (String)resourceKeys.next();
					JSONObject resourceSectionData = newResourceData.getJSONObject(resourceKey);
					
					
					if(oldResourceData.has(resourceKey)){
						JSONObject oldResourceSectionData = oldResourceData.getJSONObject(resourceKey);
						
						Iterator questionKeys = resourceSectionData.keys();
						
						while(questionKeys.hasNext()){
							
							String questionkey = (String)questionKeys.next();
							oldResourceSectionData.put(questionkey, resourceSectionData.get(questionkey));
						}
					}
					else{
						// A section added here is the same object as in newResourceData, which is
						// also put back into inputData below, so later changes to one show in the
						// other.
						oldResourceData.put(resourceKey, resourceSectionData);
					}
				}
				
			}
			else{
				// Without existing resources, the new section is stored through put, so the
				// request-time transformation applies to it.
				this.put("resources",newResourceData);
			}

			// Restore the resources section in the input
			inputData.put("resources", newResourceData);
		}
	}


	/**
	 * Spaces are stored under the singular key "space".
	 */
	public JSONArray getSpaces() {
		return (JSONArray) this.getValue("space");
	}
	
	public void setSpaces(JSONArray spaces) {
		this.setValue("space", spaces);
	}

	public void setMaintenance(JSONObject maintenanceObj) {
		this.setValue("maintenance", maintenanceObj);
	}

}
