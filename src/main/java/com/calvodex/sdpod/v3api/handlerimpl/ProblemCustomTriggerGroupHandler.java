/*
 * Workflow group handler for problem custom triggers that adds system logging and tighter
 * authorization. populateSystemLog logs an error for any failure while writing the entry and does
 * not rethrow it. isAuthorized runs the superclass check first and then returns true outright for
 * skipped authorization or the system user. For other users it keeps the superclass result, except
 * that the admin-only convenience operations are also denied to users without the SDAdmin role.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.util.ProblemWorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class ProblemCustomTriggerGroupHandler extends WFGroupHandler{

	private static Logger logger=Logger.getLogger(ProblemCustomTriggerGroupHandler.class.getName());
	public ProblemCustomTriggerGroupHandler(Entity entity) {
		super(entity);
		
	}
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff){
		if(entity.isSysLogEnabled()){
			try{
				ProblemWorkFlowRuleUtil.getInstance().populateSystemLogForWFGroup(resultJSON,operation,fieldDiff,"Problem Custom Trigger");
			}
			catch(Exception e){
				logger.log(Level.SEVERE,"Error while populating system log for Problem Custom Trigger" ,e);
			}
		}
	}
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)throws Exception{
		// The superclass check runs before the bypass test, so it runs even for requests that are
		// then granted anyway.
		Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		// This grant ignores the superclass result.
		if( apiRequest.requestPolicy.skipAuthorization || HdServiceDeskUtil.getInstance().isSystemUserInAPI() ) { 
			return true; 
		}
		// Meta information and allowed values are restricted to administrators
		ArrayList defaultConvenienceOp = new ArrayList();
		defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES);
		defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS);
		defaultConvenienceOp.add(PreDefaultEntityHandler.DefaultOperations.METAINFO);
		// SDAdmin is only checked when access was already granted and the convenience operation
		// name maps to one of these three operations; otherwise the superclass result stands.
		if(isAuthorized && apiRequest.convenienceOperationName != null && defaultConvenienceOp.contains(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName)))
		{
			if(!HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId)){
				return false;
			}
		}
		return isAuthorized;

	}
	
}
