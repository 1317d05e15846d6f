/*
 * Adapts the generic workflow rule handler to request custom triggers. The metainfo field list
 * leaves out module_type. Listing requires a search filter on a group field. The metainfo and
 * allowed-values convenience operations need the CommonRequestConfig role. Every API call first
 * sets the request's work order transient object to load "service" UDFs, and system log entries
 * are labelled "Custom Trigger".
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestCustomTriggerHandler extends WFRuleHandler
{
	public RequestCustomTriggerHandler(Entity entity) 
	{
		super(entity);
	}

	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) 
	{
		if("module_type".equals(field.getName()))
		{
			return false;
		}
		return super.includeFieldInMetainfo(field, inputData, parentInfo);
	}

	/**
	 * The skip-policy flag or a system user returns true regardless of the base check. Otherwise
	 * the base result stands, except that allowed_values, allowed_values_for_fields and metainfo
	 * calls are refused for users without CommonRequestConfig. Unlike business rules, there is no
	 * separate site admin refusal.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		Boolean isAuthorized =super.isAuthorized(info, definedRoles, eob, apiRequest);
		if(apiRequest.requestPolicy.skipAuthorization || HdServiceDeskUtil.getInstance().isSystemUserInAPI())
		{
			return true;
		}
		else
		{
			ArrayList defaultConvenienceOp = new ArrayList();
			defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES);
			defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS);
			defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.METAINFO);
			if(isAuthorized && apiRequest.convenienceOperationName != null && defaultConvenienceOp.contains(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName)) && !HdServiceDeskUtil.getInstance().isUserContainsRole("CommonRequestConfig", apiRequest.userId))
			{
				return false;
			}
			return isAuthorized;
		}
	}

	/**
	 * Logs only when system logging is enabled for the entity. Exceptions are printed and
	 * swallowed, so the operation itself never fails because of logging.
	 */
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) 
	{
		if (entity.isSysLogEnabled())
	    {
			try {
				RequestWorkFlowRuleUtil.getInstance().populateSystemLogForWFRule(resultJSON, operation, fieldDiff, "Custom Trigger");
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	}
	
	/**
	 * The search criteria must be present, and at least one criterion's field name must contain
	 * "group", so "group.id" qualifies. Otherwise error 4012 is thrown before any base scoping is
	 * applied.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		if(apiRequest.inputData.getListInfo().getSearchRule()==null)
		{
			throw new SDPAPIException(4012, "search_criteria");
		}
		JSONObject listInfo = apiRequest.inputData.getListInfo().getListInfo();
		Object searchObj = listInfo.get("search_criteria");
		Boolean isGroupPresent = false;
		if(searchObj instanceof JSONArray)
		{
			for(int i=0; i < ((JSONArray) searchObj).length(); i++)
			{
				JSONObject search = ((JSONArray) searchObj).optJSONObject(i);
				String fieldName = search.optString("field");
				if(fieldName != null && fieldName.contains("group"))
				{
					isGroupPresent = true;
					break;
				}
			}
			if(!isGroupPresent)
			{
				throw new SDPAPIException(4012, "group");
			}
		}
		else
		{
			String fieldName = ((JSONObject)searchObj).optString("field");
			if(fieldName != null && fieldName.contains("group"))
			{
			}
			else
			{
				throw new SDPAPIException(4012, "group");
			}
		}
		super.applyScopingRulesForSelectQuery(query, apiRequest);
	}	

	@Override
	public void handleAPICall(APIRequest request) throws Exception {
		// UDF loading is set to "service" before the base handler runs, so the setting applies to
		// every operation this handler serves.
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
		woTransObj.setLoadUdfFor("service");
		super.handleAPICall(request);
	}
}
