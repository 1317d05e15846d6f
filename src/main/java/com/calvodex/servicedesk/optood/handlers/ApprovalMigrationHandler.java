/*
 * Migrates request approval levels and their approvals by fetching each record as JSON and
 * reshaping it for the target format. getData reads an organisation-role table from the parent
 * form's transient values and fetches the record: levels through OPtoODMigrationUtil, single
 * approvals through an in-process API GET. It then passes the record to getTransformedEntityData.
 * During transformation, entityName is swapped to the short name approval_level or approval, so
 * this class and the superclass pick the matching branch and attribute map; the name is restored
 * afterwards. A level's form must be handled before its approvals, since it stores REQUEST_ID and
 * the role table that they read.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.ApprovalReminderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalMigrationHandler extends DefaultEntityMigrationHandler {
	private static Logger logger = Logger.getLogger(ApprovalMigrationHandler.class.getName());
	
	/**
	 * Replaced on every getData call from the parent form and read by transformApprovals, so a
	 * transform sees the table from the most recent getData call.
	 */
	private JSONObject orgRolesFromOD;
	
	public ApprovalMigrationHandler() {
		logger.log(Level.INFO, "ApprovalMigrationHandler instantiated");
	}

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {  
		
		logger.log(Level.FINE,"Get Approval JSON in OP Format");
		JSONObject resultJSON = new JSONObject();
		orgRolesFromOD = (JSONObject) parentEntityDetails.getTransientValue("orgRolesFromOD");
		
		if(entityName.equals("request_approval_level")) {

			// Passing the role table and request ID to this level's form lets the approvals under
			// it, whose parent form is this one, read them in the request_approval branch.
			entityDetails.setTransientValue("orgRolesFromOD", orgRolesFromOD);
			
			Long parentID = parentEntityDetails.getPrimaryKeyValue();
			
			entityDetails.setTransientValue("REQUEST_ID", parentID);
			
			JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(), parentID, null, null, entityDetails.getApiFramework());
			// Swapped so getTransformedEntityData and getOPtoODAtrributeMap take their
			// approval_level branch; the next line after the transform restores the original name.
			entityName = "approval_level";
			resultJSON = getTransformedEntityData(entityData);
			entityName = "request_approval_level";
			
		} else if (entityName.equals("request_approval")){
			
			Entity entity = Entity.getByName(entityName);
			// Read from the parent level form, where the request_approval_level branch stored it.
			Long requestId = (Long)parentEntityDetails.getTransientValue("REQUEST_ID");
			Long entityId = entityDetails.getPrimaryKeyValue();
			JSONObject entityData;
			try {
				InputData inputData = new InputData(null, entity, entityId, true);
				// For example, request 100, level 7 and approval 42 give
				// /requests/100/approval_levels/7/approvals/42.
				NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo("/requests/" + requestId + "/approval_levels/" + parentEntityDetails.getPrimaryKeyValue() + "/approvals/" + entityId);
				APIRequest apiRequest = APIRequest.getInstance(inputData, navigationInfo, true, EntityOperation.GET);
				APIHandler handler = apiRequest.getAPIHandler();
				handler.handleAPICall(apiRequest);
				APIResult result = new APIResult(apiRequest.er);
				// Strips internal fields from the handler's result object, when there is one,
				// before the JSON is read.
				if (apiRequest.result != null) {
					apiRequest.result.removeInternalFields(apiRequest.entity);
				}
				entityData = result.getResultJSON(EntityOperation.GET);
			}
			catch (Exception e) {
				// Only the message is logged and the cause is not chained, so callers see just the
				// generic message.
				logger.log(Level.INFO, "Error occurred while getting response json via OD FW {0}",new Object[] {e.getMessage()});
				throw new Exception("Error occurred while getting response json via OD FW");
			}
			
			entityName = "approval";
			resultJSON = getTransformedEntityData(entityData);
			entityName = "request_approval";
		}

		// Any other entity name returns the empty object created at the start.
		return resultJSON;
		
	}

	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception 
	{
		logger.log(Level.FINE,"Transform Approval JSON to OD Format");
		// The superclass return value is discarded; entityData is edited in place below and
		// returned.
		super.getTransformedEntityData(entityData);
		
		JSONObject entityJSON = (JSONObject)entityData.get(entityName);			
		if ("approval_level".equals(entityName)) 
		{
			entityJSON.put("associated_entity", "request");			
			// Each approval needs an obo_approver key, because get throws JSONException when it is
			// absent; its value moves to original_approver.
			JSONArray approvals = entityJSON.getJSONArray("approvals");
			for(int i =0; i<approvals.length(); i++) {
				JSONObject approval = approvals.getJSONObject(i);
				approval.put("original_approver", approval.get("obo_approver"));
				approval.remove("obo_approver");
				transformApprovals(approval);
			}
			
			JSONObject statusJSON = entityJSON.getJSONObject("status");
			Long statusId = statusJSON.getLong("id");
			
			// A level awaiting clarification is sent with plain pending status instead.
			if(MultiLevelApprovalUtil.pending_clarification.equals(statusId)) {
				statusJSON = ApprovalUtil.getInstance().getApprovalStatusAsJSON(MultiLevelApprovalUtil.pending,false);
				entityJSON.put("status", statusJSON);
			}
		} 
		else if ("approval".equals(entityName)) 
		{			
			transformApprovals(entityJSON);
		}		

		logger.log(Level.FINE,"entityData after Transforming into OD Format:: {0}",entityData);

		return entityData;
	}	

	private void transformApprovals(JSONObject entityJSON) throws Exception 
	{
			entityJSON.put("is_api", Boolean.TRUE);

			JSONObject statusJSON = (JSONObject) entityJSON.get("status");
			Long statusId = statusJSON.getLong("id");
			// optString returns an empty string for a missing key, so an approved or denied
			// approval without comments gets the localized default in the system user's locale.
			String comments = entityJSON.optString("comments");
			if((MultiLevelApprovalUtil.approved.equals(statusId)) || (MultiLevelApprovalUtil.denied.equals(statusId))){
				if(comments == null || "".equals(comments)) {
					Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getSystemUser());
					SDResourceBundle bnd = new SDResourceBundle(locale);
					// Default comment is stored by the block below
					comments = bnd.getString("admin.optood.approval.comment");
				}
			}
							
			if(comments != null){
					// Capped at 1000 characters before the safe-string conversion, e.g. a
					// 1500-character comment keeps its first 1000.
					comments = comments.substring(0, Math.min(comments.length(), 1000));
					comments = super.convertToODSDPSafeString(comments);
					entityJSON.put("comments", comments);
			}
			
			JSONObject approvalLevel = (JSONObject)entityJSON.get("approval_level");
			Long level = approvalLevel.getLong("level");
			// The level number selects a notification type from apprLevelNotiftypeMap; that type's
			// NotificationContent row supplies the template, which is attached as partial
			// reference data.
			DataObject dob = NotificationUtil.getInstance().getNotificationDetails(RequestMLAUtil.apprLevelNotiftypeMap.get(level.intValue()));
			Row nRow = dob.getRow("NotificationContent");
			Long approvalNotificaionId = (Long) nRow.get("NOTIFICATIONCONTENTID");
			if(approvalNotificaionId != null) {
				JSONObject notificationTemplateJSON = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("notification_template"), approvalNotificaionId);
				entityJSON.put("notification_templates",notificationTemplateJSON);
			}			
			// The reminder count is looked up by this approval's own id.
			entityJSON.put("approval_reminder_count", ApprovalReminderUtil.getInstance().getApprovalReminderCount(Long.valueOf(entityJSON.getLong("id"))));
			
			JSONObject approverJSON = entityJSON.optJSONObject("approver");
			if (approverJSON != null) {
				entityJSON.put("email", approverJSON.optString("email_id"));
			}	
			JSONObject orgRoleJSON = entityJSON.optJSONObject("org_role");
			JSONObject xpathJSON = null;
			// When the role has no name, ids 1 and 2 map to fixed names; any other id leaves the
			// name empty, and the empty string is then used as the lookup key.
			if (orgRoleJSON != null ) {
					String orgRoleName = orgRoleJSON.optString("name");
					if(!"".equals(orgRoleName)) {
						orgRoleName = super.convertToODSDPSafeString(orgRoleName);
					}else {
						Long orgRoleId = orgRoleJSON.getLong("id");
						if(orgRoleId.longValue() == 1L) {
							orgRoleName = "DEPT HEAD";
						}else if(orgRoleId.longValue() == 2L) {
							orgRoleName = "REPORTING TO";
						}
					}			
						
					// Only roles found in the role table become an xpath object holding their path
					// and display name; an approval without an approver then gets the placeholder
					// user $DEPT_HEAD$.
					if (!orgRolesFromOD.isNull(orgRoleName))
					{
						String pathName = orgRolesFromOD.getJSONObject(orgRoleName).get("xpath").toString();
						xpathJSON = new JSONObject();
						xpathJSON.put("path", pathName);
						xpathJSON.put("display_name", orgRoleName);
						
						if(approverJSON == null) {
							Long dummyDeptHeadId = ServiceDeskUtil.getInstance().getUserID("$DEPT_HEAD$", true);
							EntityBeanObject deptHead =  UserAPIUtil.getInstance().getUserPartialData(dummyDeptHeadId, "user");
							entityJSON.put("approver", deptHead);
						}
			       }
			}
			// With no matched role, xpathJSON is null, and org.json's put with a null value
			// removes any xpath key; org_role is dropped in every case.
			entityJSON.put("xpath", xpathJSON);
			entityJSON.remove("org_role");
			
			if(MultiLevelApprovalUtil.pending_clarification.equals(statusId)) {
				statusJSON = ApprovalUtil.getInstance().getApprovalStatusAsJSON(MultiLevelApprovalUtil.pending,false);
				entityJSON.put("status", statusJSON);
			}
	}
	
	@Override
	public Map<String, String> getOPtoODAtrributeMap() throws Exception {
		
		// These are the short names set during transformation in getData, not the
		// request_-prefixed names.
		if(entityName.equals("approval_level")) {
			Map<String, String> attributesMap = new HashMap<>();
	    	attributesMap.put("created_on","created_time");
			return attributesMap;
		}else if(entityName.equals("approval")) {
			Map<String, String> attributesMap = new HashMap<>();
	    	attributesMap.put("obo_approver","original_approver");
			return attributesMap;
		}
		
		return super.getOPtoODAtrributeMap();
	}
	
	@Override
	public String getPluralName() throws Exception {
		
		// request_approval_level maps to approval_levels; every other name, including
		// request_approval, gives approvals.
		if(entityName.equals("request_approval_level")) {
			return "approval_levels";
		}
		return "approvals";
	}
	
}
