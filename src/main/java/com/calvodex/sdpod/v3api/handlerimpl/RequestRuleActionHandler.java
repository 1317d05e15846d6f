/*
 * Keeps the user-defined-field loading mode consistent between a rule request and its action
 * sub-requests, and cleans up business-rule notification templates after an action is deleted.
 * handleAPICall copies the parent request's mode onto the sub-request before the parent handler
 * runs. List conversion forces the mode to service. Deletion runs the parent delete first and the
 * template cleanup after it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class RequestRuleActionHandler extends RuleActionHandler {
	

	public RequestRuleActionHandler(Entity entity) {
		super(entity);
	}

	private static Logger logger = Logger.getLogger(RequestRuleActionHandler.class.getName());
	
	@Override
	public void handleAPICall(APIRequest request) throws Exception {
		
		// For a sub-request, the action's transient work-order object takes loadUdfFor from the
		// parent rule request's object, before the parent handler runs, so the handler sees the
		// copied value.
		if(request instanceof APIRequest.SubApiRequest) {
			APIRequest ruleRequest = ((APIRequest.SubApiRequest)request).getParentRequest();
			WorkOrderTransientObject woTransObjOfRule = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(ruleRequest);
			WorkOrderTransientObject woTransObjOfAction = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
			woTransObjOfAction.setLoadUdfFor(woTransObjOfRule.getLoadUdfFor());
		}
		super.handleAPICall(request);
	}
	
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		
		WorkOrderTransientObject woTransObjOfAction = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
		// Before list conversion the mode is set to service, regardless of any value copied
		// earlier.
		woTransObjOfAction.setLoadUdfFor("service");
		
		return super.converToJSONArray(apiRequest, query, listInfo);
	}
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {

		// Template cleanup runs only after the parent delete returns; if that delete throws,
		// nothing is cleaned.
		super.handleDelete(entityDO, apiRequest, entityJSON);
		
		try {
			if (apiRequest.isSubRequest()) {
				APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
				String entityName = parentRequest.entity.getName();
				// Cleanup applies only when the action is deleted within a request_business_rule
				// request and the deleted action's bean is present.
				if ("request_business_rule".equals(entityName) && entityJSON != null) {
					
					RequestWorkFlowRuleUtil.getInstance().deleteBRNotificationTemplates(entityJSON);
				}
			}
		} catch (Exception e) {
			// Cleanup failures are logged and not rethrown, so the delete call still completes
			// normally.
			logger.log(Level.SEVERE, "Exception occurred while deleting notification template configured in business rule: {0}", new Object[] { e });
			e.printStackTrace();
		}
	}
	
}
