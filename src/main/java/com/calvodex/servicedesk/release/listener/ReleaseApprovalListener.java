/*
 * Listens to release approval events: it records release history for approvals, refreshes the
 * approver users kept in the release role cache, and re-runs the release workflow after approval
 * changes. triggerWorkflowExecution is the shared step. It loads the release, runs the workflow
 * statements on it, and marks the response with is_workflow_updated when the status id changed.
 * Level actions and approvals call it directly, and so does deleting an approval through
 * afterDBEvent. The approved and rejected status lists come from ReleaseAdminUtil.
 */
package com.calvodex.servicedesk.release.listener;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.workflow.builder.WorkflowProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseApprovalListener extends  MLAModuleListener {
	/**
	 * Created lazily by getInstance, whose constructor also sets the static releaseUtil used by
	 * every history and workflow call here.
	 */
	private static ReleaseApprovalListener releaseApprovalListener = null;
	private static final Logger LOGGER = Logger.getLogger(ReleaseApprovalListener.class.getName());
	private static ReleaseUtil releaseUtil = null;
	
	ReleaseApprovalListener() {
		releaseUtil = ReleaseUtil.getInstance();
	}
		
	public static ReleaseApprovalListener getInstance() {
		if (releaseApprovalListener == null) {
			releaseApprovalListener = new ReleaseApprovalListener();
		}
		return releaseApprovalListener;
	}
	
	@Override
	public void  postApprovalLevelAction (APIRequest apiRequest, String operation, String comments, Long userId, Long moduleId, String module, Long statusId) {
		try {
			// History is only written when the request targets release_approval_level; workflow
			// re-execution below does not depend on this check.
			if(apiRequest.getEntityOrRelationshipName().equals("release_approval_level")) {
				addHistoryForApprovalLevelAction(moduleId, apiRequest);
			}
			// Any non-null fromWorkflow value, or a postApprovalLevelAction value of true, ends
			// processing after history, so the workflow is not run again for such requests.
			if(apiRequest.getTransientValue("fromWorkflow") != null || ((apiRequest.getTransientValue("postApprovalLevelAction") != null) && (boolean)(apiRequest.getTransientValue("postApprovalLevelAction")))) {
				return;
			}
			triggerWorkflowExecution(apiRequest, moduleId);
		}
		catch(Exception e) {
			e.printStackTrace();
			// Failures in history or workflow are logged but never passed to the caller.
			LOGGER.log(Level.SEVERE, "Exception while performing postApprovalLevelAction");
		}
	}

	private void addHistoryForApprovalLevelAction(Long moduleId, APIRequest apiRequest) throws Exception {
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo("/releases/"+moduleId+"/"+"approval_levels");
		// The approval level is fetched by GET under /releases/{moduleId}/approval_levels with the
		// request's entity id, so history records its current name, stage, level and comments.
		APIRequest approvalLevelReq = SDPAPIUtil.invokeAPICall("release_approval_level",apiRequest.entityId, EntityOperation.GET, null, navInfo, true, null);
		EntityBeanObject approvalLevelBean = (EntityBeanObject)approvalLevelReq.result.getResultJSON(EntityOperation.GET).getJSONObject("approval_level");

		// Only a fromWorkflow value of Boolean.TRUE marks the history entry as done by workflow;
		// any other value leaves the description null.
		String desc = Boolean.TRUE.equals(apiRequest.getTransientValue("fromWorkflow")) ? "history.byworkflow" : null;
		if(apiRequest.convenienceOperationName.equals("approve")) {
			releaseUtil.addReleaseHistoryForChildOperation(moduleId, apiRequest.entity, "release_approval_level_approve", approvalLevelBean, Arrays.asList(new String[] {"name", "stage", "level", "comments"}), desc);
		} else if(apiRequest.convenienceOperationName.equals("reject")) {
			releaseUtil.addReleaseHistoryForChildOperation(moduleId, apiRequest.entity, "release_approval_level_reject", approvalLevelBean, Arrays.asList(new String[] {"name", "stage", "level", "comments"}), desc);
		}
	}
	
	@Override
	public void  postApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module, JSONObject approvalLevel, Long statusId)
	{
		try
		{
			triggerWorkflowExecution(apiRequest, moduleId);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void triggerWorkflowExecution(APIRequest apiRequest, Long moduleId) throws Exception {
		EntityBeanObject releaseBean = releaseUtil.getReleaseBeanWithReqFields(moduleId);
		// The status id is read before and after the workflow run on the same bean, so a status
		// change made by the workflow shows up as a different id.
		Long oldStatusId = releaseBean.getEntityBeanObject("status").getId();
		WorkflowProcessor.getInstance().exectuteStatements(releaseBean, false, false, false);
		Long newStatusId = releaseBean.getEntityBeanObject("status").getId();
		if(!oldStatusId.equals(newStatusId)) {
			EntityOrRelationshipResponse entityResponse = apiRequest.er;
			JSONObject response = new JSONObject();
			// The response data is set to an object holding only is_workflow_updated true, and is
			// left untouched when the status is the same.
			response.put("is_workflow_updated", Boolean.TRUE);
			entityResponse.setData(response);
		}
	}
	
	public void postDB(APIRequest apiRequest ,List<Long> approvalIds,Long levelId, Long moduleId,Long userId, String module ,String convenienceOperation ,Map<String, List<String>> unresolvedRoles)
	{
		// Only send_notification is handled; the approval ids whose mail was sent are read back
		// from the response data already set on the request.
		if(convenienceOperation.equals("send_notification")) {
			JSONArray successIds=new JSONObject(apiRequest.er.getData().toString()).getJSONArray("mail_sent_success_approvals");
			List<String> diffFields = new ArrayList<String>(Arrays.asList("approval_level","approver","stage"));
			// For module 12 and level 3 this gives "/releases/12/approval_levels/3/approvals",
			// used both to fetch each approval and to build navigation info.
			String getUrl="/releases/"+moduleId+"/"+"approval_levels"+"/"+levelId+"/"+"approvals";
			for(int i=0;i<successIds.length();i++) {
				Long approvalId= successIds.getLong(i);
				try {
					APIRequest approvalRequest = SDPAPIUtil.invokeGetAPI("release_approval", approvalId, getUrl, null, true, true, false, null);
					EntityBeanObject approvalJSON = (EntityBeanObject) approvalRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("approval");
					String desc = Boolean.TRUE.equals(apiRequest.getTransientValue("fromWorkflow")) ? "history.byworkflow" : null;
					// The clone, not the fetched bean, receives the level name and stage id, so
					// only the history record carries those added values.
					EntityBeanObject historyData = approvalJSON.clone();
					NavigationInfo navInfo= SDPAPIUtil.getNavigationInfo(getUrl);
					JSONObject searchCriteria=MultiLevelApprovalUtil.getInstance().getSearchCriteria("id", navInfo.getParentId(), "=");
					// The search criteria match the level id taken from the URL, and the first
					// level returned supplies the name and stage id written into history.
					JSONArray levelArray= MultiLevelApprovalUtil.getInstance().getApprovalLevels("release",navInfo.getGrandParentInfo().getParentId(),(Long)apiRequest.getTransientValue("stageid"),searchCriteria, null, apiRequest, null);
					historyData.put("approval_level",levelArray.getJSONObject(0).get("name"));
					historyData.put("stage",levelArray.getJSONObject(0).getJSONObject("stage").getLong("id"));
					releaseUtil.addReleaseHistoryForChildOperation(moduleId, Entity.getByName("release_approval"), "release_approval_notification_sent", historyData, diffFields, desc);
				}
				catch(Exception e) {
					// Each approval is handled in its own try, so one failure does not stop
					// history for the rest.
					e.printStackTrace();
				}
			}

		}
	}

	public void afterDBEvent(EntityEvent event) throws Exception
	{
		try
		{
			String entityName = event.getEntity().getName();
			// Adding an approval, or marking one deleted, records its approver from new_beanobj as
			// a changed user in the release role cache.
			if(entityName.equals("release_approval") && (event.isMarkedAsDeleted() || event.getType().equals(EventType.ADD))) {
				HashSet<Long> modifiedApprovers = new HashSet<>();
				Long userId = event.new_beanobj.getEntityBeanObject("approver").getId();
				modifiedApprovers.add(userId);
				ReleaseAuthUtil.getInstance().updateReleaseRoleModifiedUsersInCache(modifiedApprovers);
			}
			if(entityName.equals("release_approval_level") && EventType.DELETE.equals(event.getType()))
			{
				// Deleting a level reads all of its approvals from the old bean, so every approver
				// of that level is refreshed in the cache at once.
				JSONArray approvalArray = event.old_ro_beanobj.getJSONArray("approvals");
				HashSet<Long> modifiedApprovers = new HashSet<>();
				for(Object approval : approvalArray)
				{
					JSONObject approvalJSON = (JSONObject)approval;
					Long userId = (approvalJSON.getJSONObject("approver")).getLong("id");
					modifiedApprovers.add(userId);
				}
				ReleaseAuthUtil.getInstance().updateReleaseRoleModifiedUsersInCache(modifiedApprovers);
				
			}
			// This runs after the cache update for the same event, and only for deletions, with
			// the release id resolved from the request's navigation info.
			if(entityName.equals("release_approval") && event.isMarkedAsDeleted()) {
				APIRequest apiRequest = event.request;
				Long moduleId = MultiLevelApprovalUtil.getInstance().getModuleId(entityName, apiRequest.navigationInfo);
				triggerWorkflowExecution(event.request, moduleId);
			}
			
		}
		catch(Exception e)
		{
			// Exceptions are printed and swallowed, so callers never see them even though the
			// method declares Exception.
			e.printStackTrace();
		}
	}
	
	@Override
	public String getApprovalReplyInfo() throws Exception
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("Approval_Release","ApprovalEmailReplyAction");
	}
	
	@Override
	protected ArrayList<Long> stageApprovalStatuses() throws Exception
	{
		// Both status lookups pass null to ReleaseAdminUtil and return whatever list it gives
		// back.
		return ReleaseAdminUtil.getInstance().getAllApprovedStatuses(null);
	}

	@Override
	protected ArrayList<Long> stageRejectedStatuses() throws Exception
	{
		return ReleaseAdminUtil.getInstance().getAllRejectedStatuses(null);
	}
}
