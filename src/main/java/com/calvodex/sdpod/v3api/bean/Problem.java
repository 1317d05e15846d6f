/*
 * Wraps a JSON record of a problem, reading and writing its attributes by key. Plain attributes go
 * through getValue, which treats missing keys and JSON nulls alike as null, and getLongValue and
 * getStringValue convert from there. References to other entities are nested objects with an id.
 * getReferEntityID reads that id, and setReferEntityID writes it, storing JSON null when the id is
 * null.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Problem extends DynamicEntityBean {	
	
	private static Logger logger = Logger.getLogger(Problem.class.getName());
	
	public static final String ID = "id";
	
	public Long getProbelmID() 
	{
		return getLongValue(ID);
	}
	
	public void setProblemID(Long problemID) 
	{
		put(ID, problemID);
	}
	
	/**
	 * Returns null both for a missing key and for a key set to JSON null, so callers cannot tell
	 * the two apart.
	 */
	private Object getValue(String attributeName) {
		if(has(attributeName) && !get(attributeName).equals(JSONObject.NULL)) {
			return opt(attributeName);
		}
		return null;	
	}
		
	//Category
	public Long getCategoryID() 
	{
		return getReferEntityID("category");
	}
	
	//Resolution
	public Long getResolutionID() 
	{
		// Unlike most lookups here, resolution and workaround are read as plain values rather than
		// as nested objects with an id.
		return getLongValue("resolution");
	}
	
	public Long getWorkaroundID() 
	{
		return getLongValue("workaround");
	}
	
	public Long getRootCauseID() 
	{
		return getReferEntityID("root_cause");
	}
	
	public Long getUrgencyID() 
	{
		return getReferEntityID("urgency");
	}
	
	public Long getPriorityID() 
	{
		return getReferEntityID("priority");
	}
	
	public Long getImpactID() 
	{
		return getReferEntityID("impact");
	}

	//Worklog
	public Long getWorklogID() 
	{
		return getReferEntityID("worklog");
	}

	//Services
	public JSONArray getServices() 
	{	
		// Throws ClassCastException if the attribute holds something other than a JSON array.
		return (JSONArray) getValue("affected_service");
	}
		
	//Asset
	public JSONArray getAsset() 
	{	
		return (JSONArray) getValue("associated_asset");
	}
		
	//Technician
	public Long getTechnicianID() 
	{
		return getReferEntityID("technician");
	}
		
	//Reported By
	public Long getReportedByID() 
	{
		return getReferEntityID("reported_by");
	}
	
	public Long getSiteID() 
	{
		return getReferEntityID("site");
	}
	
	public Long getGroupID() 
	{
		return getReferEntityID("group");
	}
		
	
	/**
	 * Reads the id from the nested object under attributeName, and an id of 0 is treated as unset
	 * and returned as null.
	 */
	public Long getReferEntityID(String attributeName) 
	{
		EntityBeanObject beanObject = getEntityBeanObject(attributeName);
		if (beanObject == null) {
			return null;
		}
		Long returnLong = beanObject.optLong("id");
		if (returnLong != null && new Long(0).equals(returnLong)) {
			returnLong = null;
		}
		return returnLong;
	}
	
	public void setClosedTime (Long time)
	{
		setValue("closed_time", time);
	}
	
	public String getDescription() 
	{
		return getStringValue("description");
	}
	
	public void setDescription(String description) 
	{
		setValue("description", description);
	}	
	
	public void setValue(String attributeName, Object value) {
		put(attributeName, value);
	}
	
	private String getStringValue(String attributeName) {
		Object returnVal = getValue(attributeName);
		return (returnVal != null) ? returnVal.toString() : null;
	}
	
	/**
	 * Parses the value's text, so both the number 12 and the string "12" give 12, while
	 * non-numeric text throws NumberFormatException.
	 */
	private Long getLongValue(String attributeName){
		Object value = getValue(attributeName);
		return (value != null) ? new Long(value.toString()) : null;
	}
	
	public Long getStatusID() 
	{
		return getReferEntityID("status");
	}
	
	public void setStatusID (Long statusID)
	{
		setReferEntityID("status", "status", statusID);
	}
	
	public void setTechnicianID (Long technicianid)
	{
		setReferEntityID("technician", "technician", technicianid);
	}
	
	public Long getSubCategoryID() 
	{
		return getReferEntityID("subcategory");
	}
	
	public Long getItemID() 
	{
		return getReferEntityID("item");
	}
	
	/**
	 * On failure the error is logged and the attribute keeps its previous value, so the setters
	 * built on this never throw.
	 */
	private void setReferEntityID(String attributeName, String entity, Long id) {
		if(id == null) {
			put(attributeName, NULL);
		} else {
			try {
				put(attributeName,EntityBeanUtil.getTempObject(entity, id));
			} catch(Exception ex) {
				logger.log(Level.SEVERE, "Error while setting refer Entity in Problem Bean", ex);
			}
		}
	}
	
	public void setItemID (Long itemID) 
	{
		setReferEntityID("item", "item", itemID);
	}
	
	public void setGroupID (Long groupID) 
	{
		setReferEntityID("group", "group", groupID);
	}
	
	public void setSubCategoryID (Long subCategoryID)
	{
		setReferEntityID("subcategory", "subcategory", subCategoryID);
	}
	
	public Long getTemplateID() 
	{
		return getReferEntityID("template");
	}
	
	public void setTemplateID (Long templateID) 
	{
		// The attribute is named template, but the object is built for the problem_template
		// entity.
		setReferEntityID("template", "problem_template", templateID);
	}
	
	public TemplateBean getTemplate() 
	{
		return (TemplateBean) (Object) getEntityBeanObject("template");
	}
	
	public void setProblemTemplateTaskIds(JSONArray problemTemplateTaskIds) 
	{
		setValue("problem_template_task_ids", problemTemplateTaskIds);
	}
	
	public JSONArray getProblemTemplateTaskIds() 
	{
		return (JSONArray)getValue("problem_template_task_ids");
	}
}
