/*
 * Adds derived fields to approval-level and approval JSON while API entities are transformed,
 * through one eagerly created singleton. For an approval level it fills type and associated_entity
 * when those fields are wanted. It also marks an approved or denied level as current when it is
 * the request's last level, caching that level ID on the APIRequest so the lookup runs once per
 * API request. For an approval it builds an approval_link, but only when the logged-in user is the
 * approver and the status is pending, and it creates the approval key when the key is absent.
 */
package com.calvodex.servicedesk.workorder.approval.transformer;

import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.MLAModuleTransformer;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RequestMLATransformer extends MLAModuleTransformer {
	
	private static RequestMLATransformer requestMLATransformer = null;
	
	private static Logger logger = Logger.getLogger(RequestMLATransformer.class.getName());

	public static RequestMLATransformer getInstance() {
		return requestMLATransformer;
	}

	static {
		// The instance is built in the static initializer, so getInstance never returns null once
		// the class is loaded.
		requestMLATransformer = new RequestMLATransformer();
	}

	private RequestMLATransformer() {

	}
	
	@Override
	public void transformJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo, String entityName) throws Exception {
		// This branch must be tested first: "approval_level" also contains "approval", so
		// reversing the order would send level entities down the approval branch.
		if(entityName.contains("approval_level")) {
			List<String> fieldsRequired = null;
			if(listInfo != null) {
				fieldsRequired = listInfo.getRequiredFields();
			}
			// A null field list, from no ListInfo or no required fields, means every field is
			// wanted.
			if(fieldsRequired == null || fieldsRequired.contains("value")) {
				entityJSON.put(Entity.getByName("approval_level").getFieldByName("type"), "template_configurations");
			}
			if(fieldsRequired == null || fieldsRequired.contains("associated_entity")) {
				entityJSON.put("associated_entity", "request");
			}
			JSONObject approvalLevelStatusJson = entityJSON.optJSONObject("status");
			if(approvalLevelStatusJson != null && (MultiLevelApprovalUtil.denied.equals(approvalLevelStatusJson.getLong("id")) || MultiLevelApprovalUtil.approved.equals(approvalLevelStatusJson.getLong("id")))){	//to calculate is_current for approved, denied approval levels
				Long approvalLevelId = entityJSON.getLong("id");
				APIRequest apiReq = APIContext.getAPIRequest();
				// The first approved or denied level in an API request computes the last level
				// from its request and stores it; later levels in the same API request reuse the
				// stored value.
				Long lastLevelId = (Long)apiReq.getTransientValue("lastLevelId");
				if(lastLevelId == null){
					lastLevelId = RequestMLAUtil.getInstance().getLastApprovalLevelId(entityJSON.getJSONObject("request").getLong("id"));
					apiReq.setTransientValue("lastLevelId", lastLevelId);
				}
				// Example: levels 11, 12 and 13, where 13 is the last and is approved, give
				// is_current true only on 13; the others are left without the field.
				if(lastLevelId.equals(approvalLevelId)) {
					entityJSON.put("is_current", true);
				}
			}
		}
		else if(entityName.contains("approval")) {	//set approval_link for pending approvals in approvals
			Long loggedInUser = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
			JSONObject approverJSON = entityJSON.optJSONObject("approver");
			if(approverJSON != null) {
				Long approver = approverJSON.getLong("id");
				// Only the approver viewing their own approval gets a link; approvals of other
				// users pass through unchanged.
				if(loggedInUser.equals(approver)) {
					JSONObject approvalStatus = entityJSON.getJSONObject("status");
					Long statusId = approvalStatus.getLong("id");
					if(RequestMLAUtil.getInstance().isStatusTypePending(statusId)) {
						JSONObject approvalLevelJSON = entityJSON.getJSONObject("approval_level");
				
						JSONObject requestJSON = approvalLevelJSON.getJSONObject("request");
						Long requestId = requestJSON.getLong("id");
						
						String key;
						// An existing non-empty key is reused; otherwise one is looked up and
						// written back so the output JSON and the link carry the same key.
						if(entityJSON.has("key") && !entityJSON.optString("key").isEmpty()){
							key = entityJSON.optString("key");
						}else{
							key = ApprovalUtil.getInstance().getApprovalKeyForId(entityJSON.getId());
							entityJSON.put("key", key);
						}
						// Example: request 5, key K, approver 7 gives
						// "/approval/Approve.jsp?ITEMID=5&woID=5&MODULE=Request&KEY=K&USERID=7&PORTALID="
						// followed by the helpdesk and "&approval_id=" with this approval's id;
						// the request id fills both ITEMID and woID.
						String val = "/approval/Approve.jsp?ITEMID="+requestId+"&woID="+requestId+"&MODULE=Request&KEY="+key+"&USERID="+approver+"&PORTALID="+MDHThreadLocal.getHelpdesk()+"&approval_id="+entityJSON.getLong("id");
						entityJSON.put("approval_link", val);
							
					}
					
				}
			}
		}
	}
}
