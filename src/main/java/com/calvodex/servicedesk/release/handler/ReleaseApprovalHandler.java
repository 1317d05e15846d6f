/*
 * Supplies the release-specific side of approval handling: who may view, add, change, approve or
 * delete approval levels and approvals on a release stage, plus notification text, approval links,
 * history entries and query pieces for listing approvals across releases. Most authorization entry
 * points pass into isApprovalAuthorized, which loads the parent release and applies checks in a
 * fixed order. That order is system user, read access, workflow-managed releases, trashed or
 * closed releases, crossed stages, then edit and approve permissions chosen by operation and
 * entity. authorizeOtherConvenienceOperations follows a similar order, but it reads the stage from
 * the stored level instead of the request. One shared instance holds static references to the
 * release utilities.
 */
package com.calvodex.servicedesk.release.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides hooks of the base approval handler so that its shared logic runs against releases,
 * their stages and the ReleaseDetails table.
 */
public class ReleaseApprovalHandler extends MLAModuleHandler {

	/**
	 * Stays null until the first getInstance call.
	 */
	private static ReleaseApprovalHandler releaseApprovalHandler = null;
	/**
	 * These are static but are assigned only by the constructor, so they are set whenever any
	 * instance exists, and every instance method here relies on them.
	 */
	protected static ReleaseUtil releaseUtil = null;
	private static ReleaseAuthUtil releaseAuthUtil = null;
	/**
	 * This field is static, so a value set through any instance is seen by all of them.
	 */
	private static String stageColumn;

	/**
	 * Each construction reassigns the shared static utilities.
	 */
	protected ReleaseApprovalHandler() {
		releaseUtil = ReleaseUtil.getInstance();
		releaseAuthUtil = ReleaseAuthUtil.getInstance();
	}

	/**
	 * Builds the instance on the first call and returns that same object on later calls.
	 */
	public static ReleaseApprovalHandler getInstance() {
		if(releaseApprovalHandler == null) {
			releaseApprovalHandler = new ReleaseApprovalHandler();
		}
		return releaseApprovalHandler;
	}

	@Override
	public String getModuleMappingTable() {
		// getModuleModifiedJoinForAllApprovals joins this same table under an alias.
		return "ReleaseApprovalLevel";
	}

	public String getStageColumn() {
		return stageColumn;
	}

	public void setStageColumn(String stageColumn) {
		ReleaseApprovalHandler.stageColumn = stageColumn;
	}

	/**
	 * On an UPDATE, checks the bean as it was before the change instead of the incoming one, and
	 * definedRoles is not consulted. The bean matters only when an approval level is being
	 * deleted.
	 */
	public boolean approvalAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
		EntityBeanObject bean;
		bean = (authInfo.originalEntityOperation == EntityOperation.UPDATE) ? authInfo.oldBean : beanObject;

		return isApprovalAuthorized(apiRequest, bean);
	}

	/**
	 * Uses the same bean choice and the same checks as approvalAuthorization.
	 */
	public boolean approvalLevelAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
		EntityBeanObject bean;
		bean = (authInfo.originalEntityOperation == EntityOperation.UPDATE) ? authInfo.oldBean : beanObject;
		return isApprovalAuthorized(apiRequest, bean);
	}

	/**
	 * Throws error 4002 instead of returning false when no outgoing mail server is configured, so
	 * the caller gets a mail-server error and not a plain denial.
	 */
	public boolean authorizeSendForRecommendation(APIRequest apiRequest) throws Exception {
		if(!HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
			throw new SDPAPIException("sdp.common.mail.serverErr", 4002);
		}
		return isApprovalAuthorized(apiRequest, null);
	}


	/**
	 * These wrappers pass no bean; isApprovalAuthorized reads the bean only when deleting an
	 * approval level.
	 */
	public boolean authorizeApprovalActions(APIRequest apiRequest) throws Exception {
		return isApprovalAuthorized(apiRequest, null);
	}

	public boolean authorizeApprovalLevelActions(APIRequest apiRequest) throws Exception {
		return isApprovalAuthorized(apiRequest, null);
	}

	public boolean authorizeApprovalSummary(APIRequest apiRequest) throws Exception {
		return isApprovalAuthorized(apiRequest, null);
	}

	public boolean authorizeResetApprovalLevels(APIRequest apiRequest) throws Exception {
		return isApprovalAuthorized(apiRequest, null);
	}

	/**
	 * Needs only view access, and takes the release id from the transient approval_module_id value
	 * instead of the parent-release lookup used elsewhere.
	 */
	public boolean authorizeApprovalHistory(APIRequest apiRequest) throws Exception {
		Long releaseID = (Long) apiRequest.getTransientValue("approval_module_id");
		return releaseAuthUtil.canView(releaseID, apiRequest.userId);
	}

	/**
	 * Earlier checks win: each one returns at once, so moving a check changes who gets through.
	 * eobToCheck is read only in the approval-level DELETE branch.
	 */
	private boolean isApprovalAuthorized(APIRequest apiRequest, EntityBeanObject eobToCheck) throws Exception {
		EntityBeanObject release = releaseUtil.getParentReleaseObject(apiRequest);
		String convenienceOperation = apiRequest.convenienceOperationName;
		Long userId = apiRequest.userId;
		long stageId = 0;
		final boolean isApproveReject = "approve".equals(convenienceOperation) || "reject".equals(convenienceOperation);

		// This runs before the null-release check, so an allowed_values request on users is
		// granted exactly when the user may edit at least one stage of the release.
		if (apiRequest.entity.getName().equals("user") && convenienceOperation.equals("allowed_values")) {
			List<Long> editPermittedStageIds = ReleaseAuthUtil.getInstance().getEditPermittedStageIds(release, apiRequest.userId);
			if (!editPermittedStageIds.isEmpty()) {
				return true;
			} else {
				return false;
			}
		}

		if (release == null) {
			return false;
		}

		// The system user skips every check that follows, including the trashed, closed and
		// crossed-stage checks.
		if (ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
			return true;
		}

		// Reads need only view permission, whatever the stage or state of the release.
		if (EntityOperation.GET.equals(apiRequest.operation)) {
			return releaseAuthUtil.canView(release, userId);
		}

		// Once a release has a workflow, approval levels, or entities under them, cannot be added
		// through this path.
		if (!release.isNull("workflow") && apiRequest.entity.isDescendantOf(Entity.getByName("approval_level")) && EntityOperation.ADD.equals(apiRequest.operation)) {
			return false;
		}

		// Trashed or closed/completed releases allow no approval changes, and this holds even for
		// holders of approve permission.
		if (releaseUtil.isTrashed(release) || releaseUtil.isClosed_Completed(release)) {
			return false;
		}
		// Every operation except reset_levels needs the transient stageid value; it is parsed
		// through toString, so a Long or a numeric String both work. Deletes are still allowed on
		// a stage the release has already crossed.
		if (!"reset_levels".equals(convenienceOperation)) {
			stageId = Long.parseLong(apiRequest.getTransientValue("stageid").toString());
			if (!EntityOperation.DELETE.equals(apiRequest.operation)) {
				if (releaseUtil.isStageCrossed(release, stageId)) {
					return false;
				}
			}
		}

		// Because && binds tighter than ||, this grants approve/reject on approval entities, plus
		// any reset_levels request; both have already passed the state checks above.
		if (isApproveReject && apiRequest.entity.isDescendantOf(Entity.getByName("approval")) || "reset_levels".equals(convenienceOperation)) {
			return true;
		}

		boolean hasEditPermission = releaseAuthUtil.canEditStage(release, stageId, userId);
		boolean hasApprovePermission = releaseAuthUtil.canApprove(release, userId, stageId);
		// When the AllowUserAsApprover setting is true, edit permission on the stage also counts
		// as approve permission.
		if (canUserApprove()) {
			hasApprovePermission = hasEditPermission || hasApprovePermission ;
		}
		// Adding, or sending notifications, needs either edit or approve permission.
		if (EntityOperation.ADD.equals(apiRequest.operation) || "send_notification".equals(convenienceOperation)) {
			return hasEditPermission || hasApprovePermission;
		}

		if (isApproveReject && apiRequest.entity.isDescendantOf(Entity.getByName("approval_level"))) {
			return hasApprovePermission;
		}

		// An editor may change a level only when it is not the current level. For example, with
		// edit=true and approve=false, a non-current level gives true and the current level gives
		// false.
		if (EntityOperation.UPDATE.equals(apiRequest.operation) && ("approval_level".equals(apiRequest.getEntityOrRelationshipName()) || "release_approval_level".equals(apiRequest.getEntityOrRelationshipName()))) {

			if (!(hasEditPermission || hasApprovePermission)) {
				return false;
			}

			boolean isCurrentLevel = MultiLevelApprovalUtil.getInstance().isCurrentLevel(apiRequest, release.getId(), apiRequest.entityId, "release", false);

			return !isCurrentLevel || hasApprovePermission;
		}

		// Changes to status or comments are limited to the approval's own approver, loaded fresh
		// by entity id. Any other change to an approval needs edit permission only.
		if (EntityOperation.UPDATE.equals(apiRequest.operation) && ("approval".equals(apiRequest.getEntityOrRelationshipName()) || "release_approval".equals(apiRequest.getEntityOrRelationshipName()))) {
			JSONObject approval = apiRequest.inputData.getBeanObjectInInput().getJSONObject("approval");
			if (approval.has("status") || approval.has("comments")) {
				Long approverId = SDPAPIUtil.getEntityBeanObject("release_approval", apiRequest.entityId).getEntityBeanObject("approver").getId();
				return userId.equals(approverId);
			}
			return hasEditPermission;
		}

		// An already-deleted level cannot be deleted again. A level still in to_be_sent status can
		// be removed by anyone with either permission, while any other status needs approve
		// permission.
		if (EntityOperation.DELETE.equals(apiRequest.operation) && ("approval_level".equals(apiRequest.getEntityOrRelationshipName()) || "release_approval_level".equals(apiRequest.getEntityOrRelationshipName()))) {

			if (!(hasEditPermission || hasApprovePermission)) {
				return false;
			}

			if (eobToCheck.getBoolean("deleted")) {
				return false;
			}

			Long status = eobToCheck.getJSONObject("status").getLong("id");
			return MultiLevelApprovalUtil.to_be_sent.equals(status) || hasApprovePermission;
		}

		if (EntityOperation.DELETE.equals(apiRequest.operation) && ("approval".equals(apiRequest.getEntityOrRelationshipName()) || "release_approval".equals(apiRequest.getEntityOrRelationshipName()))) {

			if (!(hasEditPermission || hasApprovePermission)) {
				return false;
			}

			// The approval is fetched through its parent level id from the navigation path, not
			// taken from eobToCheck.
			JSONObject approval = MultiLevelApprovalUtil.getInstance().getApproval(release.getId(), "release", apiRequest.navigationInfo.getParentId(), apiRequest, apiRequest.entityId);

			if (approval.getBoolean("deleted")) {
				return false;
			}

			Long status = approval.getJSONObject("status").getLong("id");
			return MultiLevelApprovalUtil.to_be_sent.equals(status) || hasApprovePermission;
		}

		// Any remaining operation falls back to approve permission.
		return hasApprovePermission;
	}

	public boolean canUserApprove() {
		// Boolean.parseBoolean returns true only for "true" in any letter case; any other value,
		// null included, gives false.
		return Boolean.parseBoolean(ReleaseUtil.getInstance().getReleaseConfig("ReleaseApprovals", "AllowUserAsApprover"));
	}

	public boolean authorizeDeleteOnActionTakens(APIRequest apiRequest) throws Exception {
		return true;
	}

	@Override
	public boolean authorizeOtherConvenienceOperations(AuthInfo authInfo, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
		String convenienceOperationName = apiRequest.convenienceOperationName;
		if("allowed_values".equals(convenienceOperationName)){
			return isApprovalAuthorized(apiRequest, beanObject);
		}
		EntityBeanObject release = releaseUtil.getParentReleaseObject(apiRequest, authInfo);
		EntityOperation operation = authInfo.originalEntityOperation;
		String entityName = authInfo.originalEntity.getName();

		EntityBeanObject entityBeanToCheck;
		// On an UPDATE, checks the pre-change bean, the same way approvalAuthorization does.
		entityBeanToCheck = (operation == EntityOperation.UPDATE) ? authInfo.oldBean : beanObject;

		// Reads are checked before the trashed/closed check, so closed releases stay viewable.
		if (EntityOperation.GET.equals(operation)) {
			return releaseAuthUtil.canView(release, apiRequest.userId);
		}
		if(releaseUtil.isTrashed(release) || releaseUtil.isClosed_Completed(release)){
			return false;
		}
		if ((!release.isNull("workflow")) && (entityName.equals("release_approval_level")) && (EntityOperation.ADD.equals(operation))) {
			return false;
		}
		// For a level, the stage is looked up from the stored level; with no bean it becomes -1.
		// For an approval, the level id comes from the parent path, and its stage is looked up
		// from that.
		Long stageId = null;
		if(entityName.equals("release_approval_level")) {
			if(entityBeanToCheck!=null)
				stageId = MultiLevelApprovalUtil.getInstance().getStageIdFromDB(entityBeanToCheck.getId());
			else stageId = -1L;
		}
		else{
			Long levelId = authInfo.parentInfo.getEntityIdInPath("release_approval_level");
			stageId = MultiLevelApprovalUtil.getInstance().getStageIdFromDB(levelId);
		}
		// A stage of -1 skips the crossed-stage check, and so does any delete.
		if(!stageId.equals(-1L) && !EntityOperation.DELETE.equals(operation)) {
			if(releaseUtil.isStageCrossed(release, stageId)){
				return false;
			}
		}
		boolean hasEditPermission = releaseAuthUtil.canEditStage(release, stageId, apiRequest.userId);
		boolean hasApprovePermission = releaseAuthUtil.canApprove(release, apiRequest.userId, stageId);

		if (canUserApprove()) {
			hasApprovePermission = hasEditPermission || hasApprovePermission ;
		}

		// Reads authInfo.operationName here, not the request's convenienceOperationName.
		boolean isApproveReject = "approve".equals(authInfo.operationName) || "reject".equals(authInfo.operationName);

		if(isApproveReject && (entityName.equals("release_approval_level"))){
			return hasApprovePermission;
		}

		// Approving or rejecting one approval is limited to its recorded approver, who is loaded
		// from storage by the bean's id.
		if(isApproveReject && (entityName.equals("release_approval"))){
			Long approverId = SDPAPIUtil.getEntityBeanObject("release_approval", entityBeanToCheck.getId()).getEntityBeanObject("approver").getId();
			return apiRequest.userId.equals(approverId);
		}

		return hasEditPermission || hasApprovePermission;
	}

	/**
	 * Returns null when the site cannot be read for any reason, because the exception is
	 * swallowed.
	 */
	public Long getSiteIdForEntity(Long entityId) {
		try {
			return releaseUtil.getReleaseBeanWithReqFields(entityId, Collections.singletonList("site")).getEntityBeanObject("site").getId();
		} catch (Exception e) {
			// site could not be read
		}
		return null;
	}

	/**
	 * Builds a release detail URL such as <scheme>://<web
	 * url>/ui/releases?entity_id=42&mode=detail. Returns two versions: the content with links
	 * filled in, and a copy passed through MailAPI.removeApprovalLink for the Release module.
	 */
	public String[] replaceApprovalLink(String content, Long entityId, String key, Long userId, JSONObject levelJSON, Long approvalId) throws Exception {
		StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme())
				.append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl());
		String url;
		String[] contents = new String[2];
		link.append("/ui/releases?entity_id=").append(entityId).append("&mode=detail");
		// When the template already holds anchors, any opening <a ...> tag that mentions
		// approval_link (with either letter case on the first letters), and does not cross a
		// closing </a>, is replaced by an anchor to the release. Bare ${approval_link}
		// placeholders then get the plain URL.
		if (content.contains("href")) {
			url = "<a href='" + link.toString() + "' target='_blank' rel='noopener noreferrer' >";
			content = content.replaceAll("<a((?!</a>).)*?[Aa]pproval_[Ll]ink.*?>", url);
			content = content.replaceAll("\\$\\{[Aa]pproval_[Ll]ink}", link.toString());
		} else {
			// Without anchors in the template, each placeholder becomes a full anchor whose
			// visible text is the URL itself.
			url = "<a href='" + link.toString() + "' target='_blank' rel='noopener noreferrer' >" + link.toString() + "</a>";
			content = content.replaceAll("\\$\\{[Aa]pproval_[Ll]ink}", url);
		}
		contents[0] = content;
		contents[1] = MailAPI.getInstance().removeApprovalLink(content,"Release");
		return contents;
	}

	public JSONObject getNotificationJSON(Long entityId, Long userId) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		JSONObject notificationMap;
		// Workflow-triggered approvals bring their own subject and description in the transient
		// workflowApproval map, under the keys PARENT_BEAN, SUBJECT and DESCRIPTION. Other
		// approvals use the Approval_Release template for the release.
		if(apiRequest.getTransientValue("workflowApproval")!=null) {
			Map wfApprovalNotifContent = (Map)apiRequest.getTransientValue("workflowApproval");
			notificationMap = releaseUtil.getReleaseNotificationContent((EntityBeanObject)wfApprovalNotifContent.get("PARENT_BEAN"),(String)wfApprovalNotifContent.get("SUBJECT"), (String)wfApprovalNotifContent.get("DESCRIPTION"));
		}
		else {
			notificationMap = releaseUtil.getReleaseNotificationContent(entityId, "Approval_Release");
		}
		String subject = (String) notificationMap.get("subject");
		String description = (String) notificationMap.get("description");
		JSONObject notificationContent = new JSONObject();
		notificationContent.put("title", subject);
		notificationContent.put("description", description);
		// Approval variables are substituted inside notificationContent in place, after the
		// subject has been renamed to title.
		MultiLevelApprovalUtil.getInstance().replaceApprovalVariables(apiRequest,notificationContent, entityId);
		return notificationContent;
	}

	/**
	 * Records an approval addition against the release, always under release_approval_add. The
	 * release id is the grandparent's parent id in the navigation path, and the level is found by
	 * the parent id within the transient stageid.
	 */
	public void addHistoryForApprovalOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {

		List<String> diffFields = Arrays.asList("approver", "approval_level", "stage");
		EntityBeanObject historyData = newBean.clone();

		APIRequest apiRequest = APIContext.getAPIRequest();
		JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("id", info.getParentId(), "=");
		JSONArray levelArray = MultiLevelApprovalUtil.getInstance().getApprovalLevels("release", info.getGrandParentInfo().getParentId(), (Long)apiRequest.getTransientValue("stageid") , searchCriteria, null, apiRequest, null);

		// The id criteria match one level, so the first entry supplies that level's name and stage
		// id for the history record.
		historyData.put("approval_level", levelArray.getJSONObject(0).get("name"));
		historyData.put("stage", levelArray.getJSONObject(0).getJSONObject("stage").getLong("id"));

		// When the parent request is flagged fromWorkflow, the description is replaced with
		// history.byworkflow, so the entry is attributed to the workflow.
		if (apiRequest.isSubRequest() && Boolean.TRUE.equals(((APIRequest.SubApiRequest) apiRequest).getParentRequest().getTransientValue("fromWorkflow"))) {
			desc = "history.byworkflow";
		}

		releaseUtil.addReleaseHistoryForChildOperation(newdo, info.getGrandParentInfo().getParentId(), Entity.getByName("release_approval"), "release_approval_add", historyData, diffFields, desc);
	}

	public void addHistoryForApprovalDeletion(APIRequest apiRequest) throws Exception {

		// Only top-level requests record deletion history; sub-requests return without writing
		// anything.
		if (apiRequest instanceof APIRequest.SubApiRequest)
			return;

		List<String> diffFields = Arrays.asList("approver", "approval_level", "stage");

		NavigationInfo info = apiRequest.navigationInfo;
		// The history snapshot is the pre-delete bean, so it still holds the approver that was
		// removed.
		EntityBeanObject historyData = apiRequest.authInfo.oldBean.clone();

		JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("id", info.getParentId(), "=");
		JSONArray levelArray = MultiLevelApprovalUtil.getInstance().getApprovalLevels("release", info.getGrandParentInfo().getParentId(), (Long)apiRequest.getTransientValue("stageid"), searchCriteria, null, apiRequest, null);

		historyData.put("approval_level", levelArray.getJSONObject(0).get("name"));
		historyData.put("stage", levelArray.getJSONObject(0).getJSONObject("stage").getLong("id"));

		if (apiRequest.authInfo != null) {
			releaseUtil.addReleaseHistoryForChildOperation(apiRequest.navigationInfo.getGrandParentInfo().getParentId(), Entity.getByName("release_approval"), "release_approval_delete", historyData, diffFields, null);
		}
	}

	public Long getCurrentStageId(Long entityId) throws Exception {
		// A workflow request takes its stage from the transient stageid. Otherwise a cached
		// PARENT_RELEASE_JSON bean is used when it has a stage, and if not, the release is loaded
		// with its required fields.
		if (APIContext.getAPIRequest() != null) {
			APIRequest apiRequest = APIContext.getAPIRequest();
			if (apiRequest.getTransientValue("fromWorkflow") != null) {
				return (Long) apiRequest.getTransientValue("stageid");
			}
		}

		EntityBeanObject releaseObj = (EntityBeanObject)APIContext.getAPIRequest().getTransientValue("PARENT_RELEASE_JSON");
		if(releaseObj == null || !releaseObj.has("stage")) {
			releaseObj = releaseUtil.getReleaseBeanWithReqFields(entityId);
		}
		return releaseObj.getEntityBeanObject("stage").getId();
	}

	@Override
	public boolean autoApproveLevelCriteria(APIRequest apiRequest, String operation, Long levelId, Long userId, Long moduleId, String module, Long statusId, JSONObject approvalLevel, String configuredRule) throws Exception {

		// Only numeric rules are passed to the base auto-approve logic; any other rule never
		// auto-approves.
		if(StringUtil.isNumeric(configuredRule)) {
			return super.autoApproveLevelCriteria(apiRequest, operation, levelId, userId, moduleId, module, statusId, approvalLevel, configuredRule);
		}

		return false;
	}

	@Override
	public boolean allowRemovalOfInProgressOrCompletedApprovalLevel(APIRequest apiRequest) throws Exception {

		// The system user may remove in-progress or completed levels when
		// DeleteWorkflowApprovalLevels is exactly "true". This is a case-sensitive equals, unlike
		// the parseBoolean used in canUserApprove; everyone else falls back to the base rule.
		if (ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId)  && ReleaseUtil.getInstance().getReleaseConfig("ReleaseApprovals", "DeleteWorkflowApprovalLevels").equals("true")) {
			return true;
		}

		return super.allowRemovalOfInProgressOrCompletedApprovalLevel(apiRequest);
	}

	@Override
	public JSONObject transformHistoryDiffJson(JSONObject histDiff) {
		JSONObject modifiedHistDiff = super.transformHistoryDiffJson(histDiff);
		String fieldName = modifiedHistDiff.getJSONObject("field").getString("name");

		// Adds a display name for the stage field only when the base transform did not already
		// supply one.
		if ("stage".equals(fieldName) && !modifiedHistDiff.getJSONObject("field").has("display_name")) {
			modifiedHistDiff.getJSONObject("field").put("display_name", SDPAPIUtil.getI18NString("sdp.admin.change.stage"));
		}

		return modifiedHistDiff;
	}

	public String getBaseTableName() {
		return "ReleaseDetails";
	}

	public String getBaseColumnName() {
		return "RELEASEID";
	}

	/**
	 * Clarification on release approvals is always denied.
	 */
	public boolean approvalClarificationAuthorization(AuthInfo authInfo, JSONArray jsonArray, EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
		return false;
	}

	public Criteria getModuleCriteriaForAllApprovals(Criteria baseCriteria, String filterName) throws Exception {
		// The alias approval_level_release_ReleaseDetails must match the one in
		// getModuleModifiedJoinForAllApprovals, or these columns resolve to nothing.
		Criteria moduleNotNullcrit = new Criteria(Column.getColumn("approval_level_release_ReleaseDetails", "RELEASEID"), null, 1);
		Criteria crit2 = new Criteria(Column.getColumn("approval_level_release_ReleaseDetails", "DELETEDTIME"), null, 0);
		// For my_pending_approvals, unless all pending approvals are shown, adds a STATUSID
		// condition against the close-stage statuses whose type is Success, Failed or Cancelled.
		if ("my_pending_approvals".equals(filterName) && !ApprovalUtil.getInstance().showAllPendingApproval()) {
			Long compSgId = ReleaseAdminUtil.getInstance().getStageId(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName());
			Criteria statusCriteria = new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STATUSTYPE"), new String[]{"Success", "Failed", "Cancelled"}, 8);
			ArrayList<Long> statusIds = ReleaseAdminUtil.getInstance().getReleaseStatuses(compSgId, statusCriteria);
			crit2 = crit2.and(new Criteria(Column.getColumn("approval_level_release_ReleaseDetails", "STATUSID"), statusIds.toArray(), 9));
		}
		moduleNotNullcrit = moduleNotNullcrit.and(crit2);
		return moduleNotNullcrit;

	}

	/**
	 * Joins ReleaseApprovalLevel to ReleaseDetails on entity id and release id, plus a stage
	 * comparison whose comparator differs for my_pending_approvals. It replaces any earlier
	 * ReleaseDetails entry in the passed map, and returns that same map.
	 */
	public HashMap<String, Join> getModuleModifiedJoinForAllApprovals(SelectQuery query, HashMap<String, Join> modifiedJoins, String filterName) throws Exception {
		Criteria crit1 = new Criteria(Column.getColumn("approval_level_ReleaseApprovalLevel", "EntityID"), Column.getColumn("approval_level_release_ReleaseDetails", "RELEASEID"), 0);
		if ("my_pending_approvals".equals(filterName)) {
			crit1 = crit1.and(new Criteria(Column.getColumn("approval_level_ReleaseApprovalLevel", "StageID"), Column.getColumn("approval_level_release_ReleaseDetails", "STAGEID"), 0));
		} else {
			crit1 = crit1.and(new Criteria(Column.getColumn("approval_level_ReleaseApprovalLevel", "StageID"), Column.getColumn("approval_level_release_ReleaseDetails", "STAGEID"), 6));
		}
		Criteria crit = crit1;
		Join j = new Join("ReleaseApprovalLevel", "approval_level_ReleaseApprovalLevel", "ReleaseDetails", "approval_level_release_ReleaseDetails", crit, 1);
		modifiedJoins.put("ReleaseDetails", j);
		return modifiedJoins;
	}


}
