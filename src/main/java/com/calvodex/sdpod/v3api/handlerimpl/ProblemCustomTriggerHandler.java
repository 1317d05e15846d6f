/*
 * Rule handler for problem custom triggers. Listing is allowed only when the search rule carries a
 * criterion on a group field; only after that check passes is the superclass scoping applied. The
 * handler also writes system log entries, adjusts allow_empty in criteria metadata to the problem
 * module's setting, and keeps module_type out of metainfo.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.util.ProblemWorkFlowRuleUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemCustomTriggerHandler extends WFRuleHandler{

	private static Logger logger=Logger.getLogger(ProblemCustomTriggerHandler.class.getName());
	public ProblemCustomTriggerHandler(Entity entity) {
		super(entity);
		
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception{
		// A request with no search rule fails with error 4012 naming "search_criteria".
		if(apiRequest.inputData.getListInfo().getSearchRule()==null){
			throw(new SDPAPIException(4012,"search_criteria"));
		}
		// Listing is allowed only when the search criteria filters by group
		JSONObject listInfo = apiRequest.inputData.getListInfo().getListInfo();
		Object searchObj = listInfo.get("search_criteria");
		Boolean isGroupPresent=false;
		// For an array of criteria, one entry whose field name contains "group" is enough, since
		// this is a substring match; if none has one, error 4012 names "group".
		if(searchObj instanceof JSONArray){
			for(int i=0;i<((JSONArray)searchObj).length();i++){
				JSONObject search = ((JSONArray)searchObj).optJSONObject(i);
				String fieldName = search.optString("field");
				if (fieldName != null && fieldName.contains("group")) {
					isGroupPresent=true;
					break;
				}
			} 
			if(isGroupPresent==false){
				throw(new SDPAPIException(4012,"group"));
			}
		}
		else{
			// A single criteria object must itself have a field name containing "group".
			String fieldName = ((JSONObject) searchObj).optString("field");
			if (fieldName == null || !fieldName.contains("group")) {
				throw(new SDPAPIException(4012,"group"));
			}
		}
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		
	}
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff){
		if(entity.isSysLogEnabled()){
			try{
				ProblemWorkFlowRuleUtil.getInstance().populateSystemLogForWFRule(resultJSON,operation,fieldDiff,"Problem Custom Trigger");
			}
			catch(Exception e){
				// A logging failure is recorded at SEVERE and does not fail the request.
				logger.log(Level.SEVERE,"Error while populating system log for Problem Custom Trigger" ,e);
			}
		}
	}
	@Override
	protected void modifyCriteriaMeta(APIRequest apiRequest, JSONObject metaInfoObj, Field criteriaField, RuleConfig ruleConf) throws Exception {
		super.modifyCriteriaMeta(apiRequest, metaInfoObj, criteriaField, ruleConf);
		JSONObject criteriaMeta = metaInfoObj.getJSONObject("fields").optJSONObject(criteriaField.getName());
		// allow_empty is only revisited where the superclass set it true, so it can be turned off
		// by the module setting but never turned on.
		if(criteriaMeta != null && criteriaMeta.has("allow_empty") && criteriaMeta.getBoolean("allow_empty"))
		{
			criteriaMeta.put("allow_empty",ServiceDeskUtil.getInstance().isCustomTriggerEmptyCritAllowed("problem"));
		}
	}
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		// module_type is left out of metainfo whatever the superclass would decide.
		if("module_type".equals(field.getName())) {
			return false;
		}
		return super.includeFieldInMetainfo(field, inputData, parentInfo);
	}

	
}
