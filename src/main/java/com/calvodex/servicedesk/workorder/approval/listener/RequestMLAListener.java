/*
 * Connects the request module to the shared multi-level approval framework as one listener
 * instance. It reacts to database events on approval levels, approvals and approval
 * clarifications. Before a delete it records data on the API request as transient values, and
 * after an event it passes the work to RequestMLAUtil to write history and sync the request's
 * approval status. The send-notification hooks share state through transient values:
 * approverListForRecommendation stores approvalsForAutomation and preDB stores count, level_name
 * and operation, and postDB reads all of them. The last-level facts written by preApprovalAction
 * or beforeDBEvent are read later by postApprovalLevelAction.
 */
package com.calvodex.servicedesk.workorder.approval.listener;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestDetailsBean;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The framework gets the single instance through getInstance. The private constructor keeps other
 * code from creating more instances.
 */
public class RequestMLAListener extends MLAModuleListener{
    private static RequestMLAListener requestMLAListener = null;
	private static final Logger logger = Logger.getLogger(RequestMLAListener.class.getName());
    static {
		// The instance is built eagerly when the class loads, so getInstance returns the same
		// object on every call.
		requestMLAListener = new RequestMLAListener();
	}
    public static RequestMLAListener getInstance(){
		return requestMLAListener;
	}
    private RequestMLAListener(){
		super();
	}

	/**
	 * Collects data about a delete while the level and approval rows can still be read, and stores
	 * it on the request for the handlers that run after the delete.
	 */
	public void beforeDBEvent(EntityEvent event) throws Exception {
		Entity entity = event.getEntity();
		if("request_approval_level".equals(entity.getName())){
			if(EventType.DELETE.equals(event.getType())){
				// For a level delete, the request id is resolved from the request_approval_level
				// entity name and the navigation path.
				Long requestId = MultiLevelApprovalUtil.getInstance().getModuleId("request_approval_level",event.getNavigationInfo());
				Boolean reqTemplateChanged = (Boolean) event.request.getTransientValue("template_change");
				// Boolean.TRUE.equals treats a missing template_change value as false, so an
				// ordinary level delete skips this history capture.
				if(Boolean.TRUE.equals(reqTemplateChanged)){
					JSONArray approvalsArray=new JSONArray();
					// LEVEL_IDS is expected to be present whenever template_change is true. The
					// loop below iterates it directly.
					Long[] approvalLevelIds = (Long[]) event.request.getTransientValue("LEVEL_IDS");
					// Flattens the approvals of every removed level into one array in level order.
					// For example, two levels holding 2 and 3 approvals give 5 entries.
					for(Long approvalLevelId : approvalLevelIds){
						JSONArray approvalArray = MultiLevelApprovalUtil.getInstance().getApprovalsAPI(requestId, "request",event.request, approvalLevelId);
						for (int index = 0; index < approvalArray.length(); index++) {
							approvalsArray.put(approvalArray.get(index));
						}
					}
					event.request.setTransientValue("APPROVALS_FOR_HISTORY", approvalsArray);
				}
			}
		}else if("request_approval".equals(entity.getName())){
			if(EventType.DELETE.equals(event.getType())) {
				// Sub-requests return early, so only the top-level request computes the last-level
				// flags.
				if(event.request.isSubRequest()) {
					return;
				}
				Long requestId = MultiLevelApprovalUtil.getInstance().getModuleId("approval", event.getNavigationInfo());
				Long levelId = MultiLevelApprovalUtil.getInstance().getApprovalLevelId("approval");
				Row lastLevelRow = RequestMLAUtil.getInstance().getLastApprovalLevelRow(requestId);
				if(lastLevelRow!=null){
					// Compares this approval's level with the request's last level. For example,
					// if the last level row has id 301 and the approval sits under level 301,
					// isLastLevel is true. When no last level row exists, neither transient value
					// is set.
					boolean isLastLevel = lastLevelRow.getLong("id").equals(levelId);
					event.request.setTransientValue("isLastLevel",isLastLevel);
					event.request.setTransientValue("lastLevelNo", lastLevelRow.getInt("level"));
				}
			}
		}
	} 

	public void afterDBEvent(EntityEvent event) throws Exception {
		Entity entity = event.getEntity();
		// The request id and level id are resolved once from the entity name and shared by all
		// branches below.
		Long requestId = MultiLevelApprovalUtil.getInstance().getModuleId(entity.getName(), event.getNavigationInfo());
		Long levelId = MultiLevelApprovalUtil.getInstance().getApprovalLevelId(entity.getName());

		if("request_approval_level".equals(entity.getName())){
			if(EventType.ADD.equals(event.getType())){
				JSONObject approvalLevelJson = event.new_beanobj;
				RequestMLAUtil.getInstance().postApprovalLevelAdd(requestId, approvalLevelJson, event.request);
			}else if(EventType.UPDATE.equals(event.getType()) && 
				Boolean.parseBoolean((String)event.request.getTransientValue("from_delete_user"))){
				JSONObject approvalLevelJson = event.new_beanobj;
				RequestMLAUtil.getInstance().updateRequestApprovalStatus(requestId, approvalLevelJson.getJSONObject("status").getLong("id"));
			}else if(EventType.MARKED_AS_DELETED.equals(event.getType())){
				RequestMLAUtil.getInstance().postApprovalLevelDelete(requestId, levelId,event.request);
			}
		}else if("request_approval".equals(entity.getName())){
			if(EventType.MARKED_AS_DELETED.equals(event.getType())){
				EntityOrRelationshipResponse er = event.request.er;
				// Approval-delete follow-up runs only when the overall response ended in SUCCESS.
				if (MessageType.SUCCESS.equals(er.getFinalStatus())){
					APIRequest request = event.request;
					if(request.isSubRequest()) {
						return;
					}
					EntityBeanObject approvalLevelPartialBean = event.new_beanobj.getEntityBeanObject("approval_level");
					// Uses the level JSON already computed earlier in the request when there is
					// one. Otherwise it reloads the level with its approvals, using the request
					// from APIContext.
					JSONObject approvalLevelBean = (JSONObject) request.getTransientValue("updatedLevelJSON");
					if (approvalLevelBean == null) {
						APIRequest apiRequest = APIContext.getAPIRequest();
						Long moduleId = MultiLevelApprovalUtil.getInstance().getModuleId(entity.getName(), apiRequest.navigationInfo);
						String module = MultiLevelApprovalUtil.getInstance().getModule(entity.getName(), apiRequest.navigationInfo);
						approvalLevelBean = MultiLevelApprovalUtil.getInstance().getApprovalLevelWithApprovalsAPI(moduleId, module, approvalLevelPartialBean.getId(), apiRequest);
					}
					// Merges the full level JSON into the partial approval_level bean of the event
					// before the delete is post-processed.
					approvalLevelPartialBean.merge(approvalLevelBean);
					RequestMLAUtil.getInstance().postApprovalDelete(requestId, levelId, request);
				}
			}
		}else if("approval_clarification".equals(entity.getName())){
			// operation stays null for other event types and for updates that leave content
			// unchanged, and a null operation means no history entry is written.
			Long approvalId = MultiLevelApprovalUtil.getInstance().getApprovalId(entity.getName());
			String oldComment = null;
			String operation = null;
			CommentBean commentBean = (CommentBean) event.new_beanobj;
			String newComment = commentBean.getContent();
			if(EventType.ADD.equals(event.getType())){
				// A parent id marks the comment as a reply to an existing clarification rather
				// than a new clarification.
				if(commentBean.getParentID()!=null){
					operation = "ADD_REPLY";
				}else{
					operation = "ADD_CLARIFICATION";
					APIRequest apiRequest = event.request;
					Long currentLevelStatusId;
					// Only a new top-level clarification re-syncs the request status. The status
					// comes from the transient approval_level JSON when present, otherwise from
					// the stored level.
					if(apiRequest.getTransientValue("approval_level")!=null){
						currentLevelStatusId = ((JSONObject) apiRequest.getTransientValue("approval_level")).getJSONObject("status").getLong("id");
					}else{
						currentLevelStatusId = RequestMLAUtil.getInstance().getLevelStatusId(levelId);
					}
					RequestMLAUtil.getInstance().updateRequestApprovalStatus(requestId,currentLevelStatusId);
				}
			}else if(EventType.UPDATE.equals(event.getType()) && event.differingValues.containsKey("content")){
				operation = "UPDATE_CLARIFICATION";
				CommentBean beforeUpdate = (CommentBean) event.old_ro_beanobj;
				oldComment = beforeUpdate.getContent();
				// The old bean's parent id decides between the clarification and reply forms of
				// the update operation.
				if(beforeUpdate.getParentID()!=null){
					operation = "UPDATE_REPLY";
				}
			}

			if(operation != null) {
				RequestMLAUtil.getInstance().addHisForApprovalClarification(requestId, levelId, approvalId, operation, oldComment, newComment, event.request);
			}
		}
	}

	/**
	 * After a bulk add of approvals, gathers the response data into one array for postApprovalAdd.
	 */
	public void bulkCompletionEvent(EntityEvent event) throws Exception {
		Entity entity = event.getEntity();
		if("request_approval".equals(entity.getName())){
			Long requestId = MultiLevelApprovalUtil.getInstance().getModuleId("approval", event.getNavigationInfo());
			JSONObject[] approvals = null;
			JSONArray approvalsArray=new JSONArray();
			try{
				// Bulk adds return an array of approval objects, and null entries are skipped. If
				// getData returns null, reading length throws, the catch runs, and the array stays
				// empty.
				approvals = (JSONObject[]) event.request.er.getData();
				for (int index=0;index < approvals.length;index++){
					JSONObject approval = approvals[index];
					if(approval!=null){
						approvalsArray.put(approval);
					}
				}
			}catch(Exception e){
				// Single approval response instead of an array
				JSONObject approval = (JSONObject) event.request.er.getData();
				if(approval!=null){
					approvalsArray.put(approval);
				}
			}
			RequestMLAUtil.getInstance().postApprovalAdd(requestId, approvalsArray, event.request);
		}
	}

	@Override
	public String getLevelAutoApproveMsg(APIRequest apiRequest) throws Exception {
		// For an approval delete the message uses the approve comment. When the level is left
		// empty, it passes a null operation to get the generic level comment instead. Other cases
		// use the framework's default message.
		if("request_approval".equals(apiRequest.entity.getName()) && EntityOperation.DELETE.equals(apiRequest.operation)) {
			String operation = "approve";
			Boolean isEmptyLevel = (Boolean) apiRequest.getTransientValue("isEmptyLevel");
			if(Boolean.TRUE.equals(isEmptyLevel)) {
				operation = null;
			}
			return RequestMLAUtil.getInstance().getApprovalLevelActionComment(operation);
		} else {
			return super.getLevelAutoApproveMsg(apiRequest);
		}
	}

	/**
	 * Org roles resolve against the getOboId user when it is set, otherwise against the requester.
	 * The level and module arguments do not affect the result.
	 */
	public Long getUserIdForOrgRoles(APIRequest apiRequest, String module, Long moduleId,JSONObject level) throws Exception {
		RequestDetailsBean reqDetailsBean = RequestMLAUtil.getInstance().getRequestDetailsBean(moduleId);
		if(reqDetailsBean.getOboId()!=null){
			return reqDetailsBean.getOboId();
		}
		return reqDetailsBean.getRequesterId();
	}

	/**
	 * Org-role queue resolution uses the request's group id.
	 */
	public Long getQueueIdForOrgRoles(APIRequest apiRequest, String module, Long moduleId) throws Exception {
		return RequestMLAUtil.getInstance().getRequestDetailsBean(moduleId).getGroupId();
	}

	/**
	 * Joins the role names with commas, so ["A","B"] gives "A,B". An empty list leaves the string
	 * null.
	 */
	public void notifyUsersWhenOrgRoleNotResolved(Long moduleId, String levelName, List unresolvedRoles) throws Exception {
		String unresolvedRolesStr=null;
		for (int index=0;index < unresolvedRoles.size();index++){
			String roleName = (String) unresolvedRoles.get(index);
			if(unresolvedRolesStr ==null) {
				unresolvedRolesStr= roleName;
			} else {
				unresolvedRolesStr=unresolvedRolesStr+","+roleName;
			}
		}
		Map<String,Object> inputData =new HashMap<>();
		inputData.put("UnresolvedRoles",unresolvedRolesStr);
		inputData.put("ApprovalLevelName",levelName);
		// A notification failure is written to the system log and the logger and is not rethrown,
		// so approval processing continues.
		try {
			WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null,inputData, moduleId, null, "NotifyOnOrgRoleUnResolved",null);
		} catch (Exception e) {
			String fail="Failed to send approval notification to  due to " + e.getMessage();
			ServiceDeskUtil.getInstance().populateSystemLog("Request", "Approval","Failed to send approval notification",fail,1,1);
			logger.log(Level.SEVERE, "Failed to send approval notification",e);
		}
	}

	/**
	 * Collects the approvals to recommend for the level. Approvals that can be automated are stored
	 * as a transient value; if not all approvers must approve, an empty list is returned.
	 */
	@Override
	public ArrayList<Long> approverListForRecommendation(APIRequest apiRequest,List<Long> approvalIds,Long levelId,Long moduleId,Long userId,String module,String convenienceOperation) throws Exception {
		// An empty approvalIds list means the whole level. It is filled in place from the
		// transient levelJSON, which must be set, so the caller's list changes too.
		if(approvalIds.isEmpty()) {
			JSONObject levelJSON = (JSONObject) apiRequest.getTransientValue("levelJSON");
			JSONArray approvalsArray = levelJSON.getJSONArray("approvals");
			for (int index =0 ; index < approvalsArray.length() ; index++) {
				JSONObject approval = (JSONObject) approvalsArray.get(index);
				approvalIds.add(approval.getLong("id"));
			}
		}
		ArrayList<Long> approvalListForRecommendation=null;
		if(!approvalIds.isEmpty()) {
			HashMap<Long, JSONObject> approverToBackupApproverMap = (HashMap<Long, JSONObject>) apiRequest.getTransientValue("APPROVER_TO_BACKUP_APPROVER_MAP");
			// Works on a copy, so the removals below leave approvalIds untouched.
			approvalListForRecommendation = new ArrayList<>(approvalIds);
			JSONObject approvalsForAutomation = RequestMLAUtil.getInstance().getApprovalsForAutomation(moduleId,levelId,approvalListForRecommendation,approverToBackupApproverMap);
			if(approvalsForAutomation!=null){
				JSONArray alreadyApprovedList = approvalsForAutomation.getJSONArray("ApproveIfAlreadyApproved");
				JSONArray requesterIsApprList = approvalsForAutomation.getJSONArray("ApproveIfRequesterIsAppr");
				// When no approval qualifies for automation, the copy is returned unchanged. When
				// any approval qualifies and not every approver must approve, an empty list is
				// returned. Otherwise the qualifying ids are removed and the rest stay
				// recommended.
				if(!alreadyApprovedList.isEmpty() || !requesterIsApprList.isEmpty()){
					boolean allShouldApprove = RequestMLAUtil.getInstance().getRequestDetailsBean(moduleId).isAllShouldApprove();
					if(!allShouldApprove){
						approvalListForRecommendation = new ArrayList<>();
					}else{
						for(int index=0;index<alreadyApprovedList.length();index++){
							// remove(Object) drops the first element equal to the array entry.
							approvalListForRecommendation.remove(alreadyApprovedList.get(index));
						}
						for(int index=0;index<requesterIsApprList.length();index++){
							approvalListForRecommendation.remove(requesterIsApprList.get(index));
						}
					}
					// Stored for postDB, which runs automateApprovals after the notifications go
					// out.
					apiRequest.setTransientValue("approvalsForAutomation",approvalsForAutomation);
				}
			}
		}
		// Returns null when the level has no approvals even after the fill above.
		return approvalListForRecommendation;
	}

	public void preDB(APIRequest apiRequest,List<Long> approvalIds,Long levelId,Long moduleId,Long userId,String module,String convenienceOperation) {
		try{
			JSONObject levelJSON = (JSONObject) apiRequest.getTransientValue("levelJSON");
			// Any non-null isLevelApproved value triggers the call. For level 3 it passes 3 as the
			// current level and 2 as the previous level.
			if(apiRequest.getTransientValue("isLevelApproved")!=null) {
				int currentLevelVal = levelJSON.getInt("level");
				RequestMLAUtil.getInstance().invokeCTAfterApproval(moduleId,WorkOrderAPIUtil.INTERNAL_OPERATIONS.APPROVAL_ACTION,currentLevelVal,currentLevelVal-1);
			}
			JSONArray approvalsArray = levelJSON.getJSONArray("approvals");
			// count is the number of non-deleted approvals targeted: all of them when approvalIds
			// is empty, otherwise only the listed ones. action becomes REQAPPROVAL if any listed
			// approval has no sent_on. For example, approvals A sent, B unsent and C deleted with
			// approvalIds [B] give count 1 and REQAPPROVAL. With an empty approvalIds the action
			// stays RESENDAPPROVAL.
			int count = 0;
			String action = "RESENDAPPROVAL";
			for (int index =0 ; index < approvalsArray.length() ; index++) {
				JSONObject approval = (JSONObject) approvalsArray.get(index);
				if(!approval.getBoolean("deleted")){
					Long approvalId = approval.getLong("id");
					JSONObject sentTime = approval.optJSONObject("sent_on");
					if(approvalIds.isEmpty() || approvalIds.contains(approvalId)){
						count++;
					}
					if(sentTime == null && approvalIds.contains(approvalId)){
						action = "REQAPPROVAL";
					}
				}
			}
			// postDB reads these three values to write history and to choose its path.
			apiRequest.setTransientValue("level_name",levelJSON.getString("name"));
			apiRequest.setTransientValue("count",count);
			apiRequest.setTransientValue("operation",action);
			// A server-side send_notification started by a non-system user outside
			// submit_for_approval continues as the system user.
			if(!ServiceDeskUtil.getInstance().getSystemUser().equals(userId) && !apiRequest.requestPolicy.fromClient && "send_notification".equals(apiRequest.convenienceOperationName) && apiRequest.getTransientValue("submit_for_approval")==null) {
				apiRequest.userId = ServiceDeskUtil.getInstance().getSystemUser();
			}
		}catch (Exception ex) {
			// Errors are logged at INFO and swallowed, so the notification flow is not interrupted
			// here.
			logger.log(Level.INFO,"Exception in preDB method:: {0}, requestId::{1}, levelId:: {2}, approvalIds:: {3}", new Object[] {ex.getMessage(),moduleId,levelId,approvalIds});
		}
	}

	public String getApprovalReplyInfo() throws Exception {
		// The reply action is read from global configuration under Approval_Request.
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("Approval_Request", "ApprovalEmailReplyAction");
	}	

	public boolean canMarkActionedLevelAsPending (Long requestId, Long approvalLevelId, String configuredRule, Long currentLevelStatusId) throws Exception {
		// Only approvalLevelId and configuredRule affect the result. The level is pending-eligible
		// when the recalculated status is of pending type.
		Long levelStatusId = RequestMLAUtil.getInstance().calculateApprovalLevelStatus(approvalLevelId,configuredRule);
		return RequestMLAUtil.getInstance().isStatusTypePending(levelStatusId);
	}

	public boolean ignoreNotificationFailure(JSONObject sendNotificationResponseJson) throws Exception {
		boolean ignoreNotificationFailure = true;
		// A null response counts as ignorable. The result is false only when the empty-email,
		// failed and success lists are all empty, that is when no approval got any notification
		// outcome. All three keys must be present.
		if (sendNotificationResponseJson != null) {
			JSONArray emptyMailArray = (JSONArray) sendNotificationResponseJson.get("empty_email_approvals");
			JSONArray mailSentFailedArray = (JSONArray) sendNotificationResponseJson.get("mail_sent_failed_approvals");
			JSONArray mailSentSuccessArray = (JSONArray) sendNotificationResponseJson.get("mail_sent_success_approvals");
			if (emptyMailArray.isEmpty() && mailSentFailedArray.isEmpty() && mailSentSuccessArray.isEmpty()) {
				ignoreNotificationFailure = false;
			}
		}
		return ignoreNotificationFailure;
	}

	public boolean ignoreApprovalDeletedExceptionForResend() {
		// Resending always proceeds past approvals that were deleted.
		return true;
	}

	public void postDB(APIRequest apiRequest,List<Long> approvalIds,Long levelId,Long moduleId,Long userId,String module,String convenienceOperation,Map<String,List<String>> unresolvedRoles) {
		try{
			int approvalCount= (int) apiRequest.getTransientValue("count");
			String levelName= (String) apiRequest.getTransientValue("level_name");
			// A count of zero means no approval was targeted. The system user records the level as
			// skipped and approves it with the generic level comment.
			if(approvalCount==0){
				RequestMLAUtil.getInstance().addHistoryForSkippedLevel(moduleId, levelName,ServiceDeskUtil.getInstance().getSystemUser());
				String levelMessage = RequestMLAUtil.getInstance().getApprovalLevelActionComment(null);
				RequestMLAUtil.getInstance().takeApprovalLevelAction(moduleId, levelId, "approve", levelMessage);
			}else{
				JSONObject responseObj = (JSONObject) apiRequest.er.getData();
				JSONArray notificationSuccessApprovals = new JSONArray();
				JSONArray notificationFailureApproverNames = new JSONArray();
				JSONArray unresolvedRoleIds = new JSONArray();
				if (responseObj != null) {
					notificationSuccessApprovals = responseObj.optJSONArray("mail_sent_success_approvals");
					notificationFailureApproverNames = responseObj.optJSONArray("mail_sent_failed_approvals");
					unresolvedRoleIds = responseObj.optJSONArray("unresolved_org_roles");
					//Approvers with an email address alone are not returned in the success or failure lists; add them to the failure list.
					if (approvalCount > notificationFailureApproverNames.length() + notificationSuccessApprovals.length() + unresolvedRoleIds.length()){
						JSONArray emailIdAloneApprovers = RequestMLAUtil.getInstance().getEmailIdAloneApprovers(levelId, approvalIds);
						for (int index = 0; index < emailIdAloneApprovers.length(); index++){
							notificationFailureApproverNames.put(emailIdAloneApprovers.get(index));
						}
						responseObj.put("mail_sent_failed_approvals", notificationFailureApproverNames);
					}
				}

				JSONObject updatedLevelJSON= (JSONObject) apiRequest.getTransientValue("updatedLevelJSON");
				// Prefers the level status computed during this request, otherwise reads it from
				// the stored level.
				Long levelStatus = updatedLevelJSON!=null ? updatedLevelJSON.getJSONObject("status").getLong("id") :
					RequestMLAUtil.getInstance().getLevelStatusId(levelId); 
				// When only unresolved roles came back, the request status is synced but no
				// history is written. Any success or failure leads to history, a status sync and a
				// last-update time.
				if((notificationFailureApproverNames.isEmpty() && notificationSuccessApprovals.isEmpty()) && !unresolvedRoleIds.isEmpty()){
					RequestMLAUtil.getInstance().updateRequestApprovalStatus(moduleId, levelStatus);
				}else if(!notificationFailureApproverNames.isEmpty() || !notificationSuccessApprovals.isEmpty()){
					String operation = (String) apiRequest.getTransientValue("operation");
					String notificationFailureApproverNamesStr = null;
					if(!notificationFailureApproverNames.isEmpty()){
						notificationFailureApproverNamesStr = RequestMLAUtil.getInstance().getJSONArrayAsString(notificationFailureApproverNames);
					}

					Long[] notifSuccessApprovalIds = null;
					JSONArray notifSuccessApprovals = null;
					// Builds the success approval objects in the order of the success list. It
					// takes them from updatedLevelJSON and skips ids that are not in that level.
					// Without that JSON it fetches the same ids with approver, obo_approver,
					// org_role and email fields, limited to successCount rows.
					if(!notificationSuccessApprovals.isEmpty()){
						notifSuccessApprovals = new JSONArray();
						int successCount = notificationSuccessApprovals.length();							
						HashMap<Long, Object> allApprovals = new HashMap<>();
						boolean hasApprovals = false;
						if (updatedLevelJSON != null) {
							JSONArray approvals = updatedLevelJSON.getJSONArray("approvals");
							for(Object approval : approvals) {
								allApprovals.put(((JSONObject) approval).optLong("id"), approval);
							}
							hasApprovals = true;
						}
						notifSuccessApprovalIds = new Long[successCount];
						for (int index = 0; index < successCount; index++) {
							notifSuccessApprovalIds[index] = notificationSuccessApprovals.getLong(index);
							if (hasApprovals && allApprovals.containsKey(notifSuccessApprovalIds[index])) {
								notifSuccessApprovals.put(allApprovals.get(notifSuccessApprovalIds[index]));
							}
						}
						if (!hasApprovals) {
							JSONObject listInfo = new JSONObject();
							JSONArray fields_required = new JSONArray().put("approver").put("obo_approver")
									.put("org_role").put("email");
							listInfo.put("fields_required", fields_required);
							listInfo.put("row_count", successCount);
							notifSuccessApprovals = RequestMLAUtil.getInstance().getApprovals(moduleId, levelId, notifSuccessApprovalIds, listInfo);
						}
					}
					boolean predictedByZia = false;
					// The prediction flag is true only when the input has a non-null approval
					// object whose flag key is present and true.
					if (apiRequest != null && apiRequest.inputData.getInputJSON()!=null && apiRequest.inputData.getInputJSON().isNull("approval")==false){
						predictedByZia = apiRequest.inputData.getInputJSON().getJSONObject("approval").isNull("fromZia")==false && apiRequest.inputData.getInputJSON().getJSONObject("approval").optBoolean("fromZia");
					}
					RequestMLAUtil.getInstance().addHistoryEntryForApprovalOperation(moduleId, levelName, operation, notifSuccessApprovals, userId, notificationFailureApproverNamesStr, predictedByZia);
					RequestMLAUtil.getInstance().updateRequestApprovalStatus(moduleId, levelStatus);
					// A failure to update the last-update time is only logged, so history and
					// status changes made above stay in place.
					try{
						WorkOrderUtil.getInstance().setLastUpdateTimeInDB(moduleId,WorkOrderUtil.WOAction.TECH_APPROVAL);
					}catch(Exception e){
						logger.log(Level.SEVERE, "Exception while updateing Last updated time",e);
					}
				}
				//update the frontend
				JSONObject approvalsForAutomation = (JSONObject) apiRequest.getTransientValue("approvalsForAutomation");
				// After automation, if the level now reads as approved, its name is added to a
				// list kept on the request. That list builds up across levels handled in the same
				// request and replaces the response data.
				if(approvalsForAutomation!=null){
					RequestMLAUtil.getInstance().automateApprovals(moduleId,levelId,approvalsForAutomation);
					if(MultiLevelApprovalUtil.approved.equals(RequestMLAUtil.getInstance().getLevelStatusId(levelId))){
						JSONArray levelNames = (JSONArray) apiRequest.getTransientValue("level_automated_by_system");
						if(levelNames==null){
							levelNames=new JSONArray();
						}
						levelNames.put(levelName);
						apiRequest.setTransientValue("level_automated_by_system",levelNames);
						JSONObject automationResponse = new JSONObject();
						automationResponse.put("level_automated_by_system", levelNames);
						apiRequest.er.setData(automationResponse);
					}
				}
			}
		}catch (Exception ex) {
			// Every failure in postDB is logged and not rethrown.
			logger.log(Level.SEVERE,"Exception while performing post DB operation",ex);
		}
	}

	public void preApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId,String module, JSONObject approvalLevel, Long statusId) {
		try{
			Boolean isApprovalAutomation = (Boolean) apiRequest.getTransientValue("isApprovalAutomation");
			// For automated approvals the acting user becomes the approver of the matching
			// approval. If none matches, the empty object makes getJSONObject throw, the catch
			// logs it, and the last-level lookup below is skipped.
			if(Boolean.TRUE.equals(isApprovalAutomation)){
				JSONArray approvals = approvalLevel.getJSONArray("approvals");
				JSONObject approval = new JSONObject();
				for(int i = 0; i<approvals.length();i++){
					Long currentId = approvals.getJSONObject(i).getLong("id");
					if(currentId.equals(approvalId)){
						approval = approvals.getJSONObject(i);
						break;
					}
				}
				userId = approval.getJSONObject("approver").getLong("id");
			}
			Long levelId = MultiLevelApprovalUtil.getInstance().getApprovalLevelId("approval");
			// Records the same last-level flags as beforeDBEvent for the approval-action path.
			// postApprovalLevelAction reads them later.
			Row lastLevelRow = RequestMLAUtil.getInstance().getLastApprovalLevelRow(moduleId);
			if(lastLevelRow!=null){
				boolean isLastLevel = lastLevelRow.getLong("id").equals(levelId);
				apiRequest.setTransientValue("isLastLevel",isLastLevel);
				apiRequest.setTransientValue("lastLevelNo", lastLevelRow.getInt("level"));
			}
		}catch(Exception ex){
			logger.log(Level.SEVERE, "Exception during preApprovalAction for Approval: {0}, in request: {1}, Exception: {2}",new Object[]{approvalId,moduleId,ex.getMessage()});
		}
	}

	public void postApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId,String module, JSONObject approvalLevel, Long statusId) {
		// A null status id makes this a no-op.
		if(statusId != null) {
			try {
				String status;
				WorkOrderAPIUtil.INTERNAL_OPERATIONS operationType;
				// Only the denied status maps to Reject and APPROVAL_DENIAL. Every other status is
				// treated as Approve.
				if(MultiLevelApprovalUtil.denied.equals(statusId)) {
					status = "Reject";
					operationType = WorkOrderAPIUtil.INTERNAL_OPERATIONS.APPROVAL_DENIAL;
				} else {
					status = "Approve";
					operationType = WorkOrderAPIUtil.INTERNAL_OPERATIONS.APPROVAL_ACTION;
				}
				String description = "";
				boolean isApprovalAutomation = false;
				if (apiRequest.getTransientValue("isApprovalAutomation") != null) {
					isApprovalAutomation = (boolean) apiRequest.getTransientValue("isApprovalAutomation");
				}
				// When the system user acted, the history names the approver of the matching
				// approval. Otherwise it names the acting user. Automated actions append the
				// comments, as in "<name>(<comments>)".
				if (ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
					JSONArray approvals = approvalLevel.getJSONArray("approvals");
					for (int index = 0; index < approvals.length(); index++) {
						JSONObject approvalJSON = approvals.getJSONObject(index);
						if (approvalId.equals(approvalJSON.getLong("id"))) {
							Long approverId = approvalJSON.getJSONObject("approver").getLong("id");
							description = ServiceDeskUtil.getInstance().getUserName(approverId);
							break;
						}
					}
				} else {
					description = ServiceDeskUtil.getInstance().getUserName(userId);
				}
				if(isApprovalAutomation) {
					description = description + "(" + comments + ")";
				}
				boolean predictedByZia = false;
				if (apiRequest != null && apiRequest.inputData.getInputJSON()!=null && apiRequest.inputData.getInputJSON().isNull("approval")==false){
					predictedByZia = apiRequest.inputData.getInputJSON().getJSONObject("approval").isNull("fromZia")==false && apiRequest.inputData.getInputJSON().getJSONObject("approval").optBoolean("fromZia");
				}
				// The history entry is always attributed to the system user, with the actor's name
				// in the description.
				RequestMLAUtil.getInstance().addHistoryEntryForApprovalOperation(moduleId, null,status, null,ServiceDeskUtil.getInstance().getSystemUser(), description, predictedByZia);

				boolean isLevelApproved = false;
				if (apiRequest.getTransientValue("isLevelApproved") != null) {
					isLevelApproved = (boolean) apiRequest.getTransientValue("isLevelApproved");
				}
				// While the level is not yet approved, the level status is recalculated from its
				// rule value. isLevelApproved is false inside this branch, so for level 2 the call
				// receives 2 and 0.
				if(!isLevelApproved) {
					String configuredRule = approvalLevel.getJSONObject("rule").getString("value");
					Long levelId = approvalLevel.getLong("id");
					RequestMLAUtil.getInstance().updateLevelPostApprovalAction(moduleId, levelId, configuredRule, statusId);
					int currentLevelVal = approvalLevel.getInt("level");
					int approvedLevelVal = Boolean.TRUE.equals(isLevelApproved) ? currentLevelVal : 0;
					RequestMLAUtil.getInstance().invokeCTAfterApproval(moduleId,operationType,currentLevelVal,approvedLevelVal);
				}
				WorkOrderUtil.getInstance().setLastUpdateTimeInDB(moduleId,WorkOrderUtil.WOAction.TECH_APPROVAL);
			} catch (Exception ex) {
				logger.log(Level.SEVERE ,"Exception occurred in post approval action:",ex);
			}
		}
	}

	public void postApprovalLevelAction(APIRequest apiRequest,String operation,String comments,Long userId,Long moduleId,String module,Long statusId){
		try{
			// isLastLevel comes from preApprovalAction or beforeDBEvent. A denied status runs the
			// overall post actions on any level. An approved status runs them only on the last
			// level, and it also passes lastLevelNo as both the current and approved level.
			Boolean isLastLevel = (Boolean) apiRequest.getTransientValue("isLastLevel");

			long approvallevelid = MultiLevelApprovalUtil.getInstance().getApprovalLevelId(apiRequest.entity.getName());
			if(MultiLevelApprovalUtil.denied.equals(statusId)) {
				RequestMLAUtil.getInstance().overAllRequestApprovalPostActions(apiRequest, moduleId, null, approvallevelid, statusId);
			}else if(isLastLevel){
				RequestMLAUtil.getInstance().overAllRequestApprovalPostActions(apiRequest, moduleId, null, approvallevelid, statusId);
				Integer currentLevelVal = (Integer) apiRequest.getTransientValue("lastLevelNo");
				RequestMLAUtil.getInstance().invokeCTAfterApproval(moduleId,WorkOrderAPIUtil.INTERNAL_OPERATIONS.APPROVAL_ACTION,currentLevelVal,currentLevelVal);
			}
		}catch(Exception ex) {
			logger.log(Level.SEVERE ,"Exception occurred in post approvallevel action:",ex);
		}
	}

	public void postResetLevels(APIRequest apiRequest, String module,Long moduleId) {
		try {
			// After levels are reset, the request's approval status goes back to to_be_sent.
			RequestMLAUtil.getInstance().updateRequestApprovalStatus(moduleId, MultiLevelApprovalUtil.to_be_sent);
		} catch (Exception ex) {
			logger.log(Level.SEVERE ,"Exception occurred in post Reset Levels:",ex);
		}

	}

	public JSONObject replaceModuleVariables(JSONObject notificationJSON,Long requestId) {
		try{
			// title and description must both be present. They are replaced using the request
			// loaded on system scope. On any error the same JSON object is still returned.
			String subject = notificationJSON.getString("title");
			String description = notificationJSON.getString("description");
			RequestNotificationAPIUtil.getInstance().getReplacedDollarContent(description, subject, WorkOrderAPIUtil.getInstance().getWorkOrderOnSystemScope(requestId),notificationJSON,"E-Mail");
		}catch (Exception e) {
			logger.log(Level.SEVERE ,"Exception when replacing request module related variables ",e);
		}
		return notificationJSON;
	}

	public String getNotificationTemplate(String notifType) {
		// Maps the three generic clarification notification names to request-specific template
		// names. Any other name passes through unchanged.
		if("notify-clarification-add".equals(notifType)) {
			notifType = "NotifyReqOnApprovalClarificationAdd";
		} else if("notify-user-on-clarification-reply".equals(notifType)) {
			notifType ="NotifyReqOnApprovalClarificationReply";
		} else if("notify-approver-on-clarification-reply".equals(notifType)) {
			notifType ="NotifyApprOnApprovalClarificationReply";
		}
		return notifType;
	}

	public void postApprovalClarificationAction(Long clarificationId, APIRequest apiRequest) {
		try {
			// The ids come from transient values that must already be set on the request. The
			// clarification is reloaded by id, and its content is recorded with the convenience
			// operation name as the history operation.
			Long requestId = (Long) apiRequest.getTransientValue("approval_module_id");
			Long approvalLevelId = (Long) apiRequest.getTransientValue("level_id");
			Long approvalId = (Long) apiRequest.getTransientValue("approval_id");
			Long currentLevelStatusId = RequestMLAUtil.getInstance().getLevelStatusId(approvalLevelId);
			RequestMLAUtil.getInstance().updateRequestApprovalStatus(requestId, currentLevelStatusId);
			CommentBean commentBean = (CommentBean)SDPAPIUtil.getEntityBeanObject("approval_clarification",clarificationId);
			RequestMLAUtil.getInstance().addHisForApprovalClarification(requestId, approvalLevelId, approvalId, apiRequest.convenienceOperationName, null, commentBean.getContent(), apiRequest);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception during post Approval Clarification Action ",e);
		}
	}

	@Override
	public String getNotificationType(String moduleName){
		// Returns "approval" for every module name.
		return "approval";
	}
}
