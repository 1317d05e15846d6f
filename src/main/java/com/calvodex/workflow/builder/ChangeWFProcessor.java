/*
 * Supplies the change-module hooks a workflow engine calls while it runs a change. The engine's
 * position, a statement id and an approval id, is stored in one ChangeWorkflowStatement row per
 * change, which is created on first read and then updated. Status lookups and their notification
 * templates come from the change admin utility. Emails are built by replacing placeholders from
 * the change data object and may be dropped by the intelligent-notification filter. Other hooks
 * list CAB approvers, delete a stage's approval levels through the delete API, add support-group
 * technicians to empty role lookups, and select approval attachments that fit under a size limit.
 */
package com.calvodex.workflow.builder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.XPathEvaluator;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.approvals.CMApprovalUtil;
import com.calvodex.servicedesk.changes.listener.ChangeApprovalListener;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeWFProcessor implements ModuleWFProcessor {

	/**
	 * Single shared instance, created in the static block; it is the only instance, because the
	 * constructor is private.
	 */
	private static ChangeWFProcessor changeWfProc = null;
	/**
	 * Shared by every hook that notifies or checks closure rules; if getInstance fails, the error
	 * is logged and this field stays null.
	 */
	private static ChangeODAPIUtil chgODUtil;

	static {
		changeWfProc = new ChangeWFProcessor();
		try {
			chgODUtil = ChangeODAPIUtil.getInstance();
		} catch (Exception ex) {
			Logger log = Logger.getLogger(ChangeWFProcessor.class.getName());
			log.log(Level.SEVERE, "Error getting instance of utils: {0}", ex.getMessage());
		}
	}

	private final Logger logger = Logger.getLogger(ChangeWFProcessor.class.getName());

	/**
	 * Returns the instance built during class initialisation, so callers never construct their
	 * own.
	 */
	public static ModuleWFProcessor getInstance() {
		return changeWfProc;
	}

	private ChangeWFProcessor() {
	}

	@Override
	public void afterStatusUpdate(EntityBeanObject changeBean, Long statusOfNextStage) throws Exception {
		// Logs the change id, then runs the closure-mandatory rule check against the status of the
		// next stage, passing true as the last flag.
		logger.log(Level.INFO, "afterStatusUpdate(), change id: {0}", changeBean.getId());
		chgODUtil.checkForClosureMandatoryRules(changeBean, statusOfNextStage, true);
	}

	@Override
	public void handleHistoryOnFailure(Long changeId, String message, String errorCode, String cause, String field) throws Exception {
		// Wraps the message and the "WF_Error" key in single-element arrays because the change
		// history API takes string arrays.
		ChangeOldUIUtil.getInstance().addHistoryEntryForFailure(changeId, "WF_EXECUTION_FAILURE", new String[]{message}, "Error in workflow Execution", new String[]{"WF_Error"}, errorCode, cause, field);
	}

	@Override
	public HashMap getCurrentStatementAndApprovalIdFromDB(Long changeId, Long statementId, Long approvalId) throws Exception {
		// Returns a map with "stmt" and "approval" when the change already has a statement row;
		// otherwise it inserts an empty row and returns null. The first call for a new change
		// therefore returns null, and later calls find the row.
		DataObject stmtDO = getCurrentStatementDO(changeId);
		Row stmtRow = stmtDO.getRow("ChangeWorkflowStatement");
		HashMap changeWFDetails = null;
		if (stmtRow != null) {
			// Reassigning the parameters only feeds the map; the caller reads the values from the
			// returned HashMap.
			statementId = stmtRow.getLong("STATEMENTID");
			approvalId = stmtRow.getLong("APPROVALID");
			changeWFDetails = new HashMap();
			changeWFDetails.put("stmt", statementId);
			changeWFDetails.put("approval", approvalId);
		} else {
			addChangeStatementRow(changeId);
		}
		return changeWFDetails;
	}

	/**
	 * Selects every column of the ChangeWorkflowStatement rows whose CHANGEID criterion matches
	 * the given id.
	 */
	private DataObject getCurrentStatementDO(Long changeId) throws Exception {
		Long statementId = null;
		SelectQueryImpl changeStmt = new SelectQueryImpl(Table.getTable("ChangeWorkflowStatement"));
		changeStmt.addSelectColumn(Column.getColumn("ChangeWorkflowStatement", "*"));
		Criteria changeCrit = new Criteria(Column.getColumn("ChangeWorkflowStatement", "CHANGEID"), changeId, 0);
		changeStmt.setCriteria(changeCrit);
		DataObject stmtDO = DataAccessUtil.getInstance().get(changeStmt);
		return stmtDO;
	}

	/**
	 * Inserts a row that sets only CHANGEID, so STATEMENTID and APPROVALID stay unset until
	 * updateCurrentStatementAndApprovalId writes them.
	 */
	private void addChangeStatementRow(Long changeId) throws Exception {
		Row stmtRow = new Row("ChangeWorkflowStatement");
		stmtRow.set("CHANGEID", changeId);
		DataObject DO = DataAccessUtil.getInstance().constructDataObject();
		DO.addRow(stmtRow);
		DataAccessUtil.getInstance().add(DO);
	}

	@Override
	public void updateCurrentStatementAndApprovalId(Long entityId, Long statementId, Long approvalId) throws Exception {
		logger.log(Level.INFO, "updateCurrentStatementAndApprovalId(), entityId: {0}, statementId: {1}", new Object[]{entityId, statementId});
		UpdateQuery updateQuery = new UpdateQueryImpl("ChangeWorkflowStatement");
		updateQuery.setUpdateColumn("STATEMENTID", statementId);
		updateQuery.setUpdateColumn("APPROVALID", approvalId);
		updateQuery.setCriteria(new Criteria(Column.getColumn("ChangeWorkflowStatement", "CHANGEID"), entityId, 0));
		DataAccessUtil.getInstance().update(updateQuery);
	}

	@Override
	public Long getStatusIdFromInternalName(String statusInternalName, Long stageId) throws Exception {
		JSONObject statusJson = ChangeAdminODAPIUtil.getInstance().getChangeStatusJsonFromInternalName(statusInternalName, stageId);
		// Takes the id of the first entry in change_statuses; org.json throws if the array is
		// absent or empty.
		return statusJson.getJSONArray("change_statuses").getJSONObject(0).getLong("id");
	}

	@Override
	public JSONObject getDefaultStatusNotificationDetails(Long statusId) throws Exception {
		JSONObject changeStatus = ChangeAdminODAPIUtil.getInstance().getChangeStatus(statusId);
		return changeStatus.getJSONObject("notification_template");
	}

	@Override
	public void sendMail(EntityBeanObject changeBean, JSONObject notificationContent, List<Long> users, List<String> emails, boolean isStatusNotification, boolean isWfTriggeredStatusNotification) throws Exception {
		String content = notificationContent.getString("content");
		String subject = notificationContent.getString("subject");

		ArrayList replaceList = NotificationUtil.getInstance().getReplaceListForChange();

		DataObject dObject = null;
		Long changeId = changeBean.getId();
		String comments = "";
		APIRequest apiRequest = APIContext.getAPIRequest();
		Long user = null;
		// Scoping is skipped only while the change data object is loaded for placeholder
		// replacement, and the flag is cleared straight after.
		apiRequest.setTransientValue("SKIP_SCOPING_FOR_NOTIFICATION", Boolean.TRUE);
		dObject = ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(changeId.toString());
		apiRequest.setTransientValue("SKIP_SCOPING_FOR_NOTIFICATION", null);
		String notifyType = null;
		// Status notifications use the Change_Status type. A workflow-triggered change is
		// attributed to the system user with a localised "by workflow" comment; otherwise it is
		// attributed to the current thread's user with the bean's comment. Other notifications
		// take their type from the template.
		if (isStatusNotification) {
			notifyType = "Change_Status";
			if (isWfTriggeredStatusNotification) {
				user = ServiceDeskUtil.getInstance().getSystemUser();
				comments = SDPAPIUtil.getI18NString("sdp.changedetails.comment.byworkflow");
			} else {
				user = MDHThreadLocal.getUserId();
				comments = changeBean.optString("comment");
			}

		} else {
			notifyType = notificationContent.getString("type");
		}
		// The final flag is false for the subject and true for the body, so the two are replaced
		// differently.
		subject = ChangeManagementUtil.getInstance().getReplacedString(notificationContent.getString("subject"), dObject, replaceList, comments, user, false);
		content = ChangeManagementUtil.getInstance().getReplacedString(notificationContent.getString("content"), dObject, replaceList, comments, user, true);

		LinkedList navInfo = new LinkedList();
		HashMap parent = new HashMap();
		parent.put("entity", changeBean.getEntityOrRelationName());
		parent.put("id", changeId);
		navInfo.add(parent);
		HashMap entityDetails = new HashMap();
		entityDetails.put("entity", "notifications");
		navInfo.add(entityDetails);

		JSONObject input = new JSONObject();
		JSONObject notification = new JSONObject();
		notification.put("type", notifyType);

		notification.put("attachments", new JSONArray());

		input.put("notification", notification);
		input.put("fromID", ServiceDeskUtil.getInstance().getSystemUser());
		JSONObject conv = null;
		// A null email list joins to null; the filter below may also return null, and in either
		// case no mail is sent.
		String csvEmail = StringUtils.join(emails, ',');
		csvEmail = HdServiceDeskUtil.getInstance().checkForIntelligentNotification(csvEmail, notifyType, "E-Mail");

		if (csvEmail != null) {
			JSONArray join = new JSONArray(csvEmail.split(","));


			// Rewrites links in the subject and body for the system user before they are handed to
			// notify.
			Hashtable replacedText = ChangeManagementUtil.getInstance().replaceLink(subject, content, ServiceDeskUtil.getInstance().getSystemUser(), changeId);
			subject = (String) replacedText.get("subject");
			content = (String) replacedText.get("content");

			logger.log(Level.INFO, "sendMail(), users: {0}, entityId: {1}", new Object[]{users, changeBean.getId()});
			// Sends HTML or plain text depending on the global notification setting.
			String contentType = HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification() ? "text/html" : "text/plain";
			chgODUtil.notify(changeId, csvEmail, null, subject, content, ServiceDeskUtil.getInstance().getSystemUser(), notifyType, "CHANGE", "E-Mail", contentType, Boolean.FALSE, Boolean.TRUE);
		}
	}

	@Override
	public JSONArray getCABMembers(Long entityId) throws Exception {
		DataObject approvalsDO = CMApprovalUtil.getInstance().getApprovalsDOForEntity(entityId, "change");
		Iterator<Row> iter = approvalsDO.getRows("ApprovalDetails");
		JSONArray cabs = new JSONArray();

		while (iter.hasNext()) {
			Row row = iter.next();
			JSONObject user = new JSONObject();
			user.put("id", row.get("APPROVERID"));
			user.put("email_id", row.get("EMAIL"));
			cabs.put(user);
		}
		return cabs;
	}

	@Override
	public void deleteApprovalLevelsOfAStage(Long changeId, Long stageId) throws Exception {
		JSONObject approvalLevelResult = CMApprovalUtil.getInstance().getApprovalsForAStage(changeId, stageId);
		JSONArray apprLevels = approvalLevelResult.optJSONArray("approval_levels");
		for (Object approvalLevel : apprLevels) {
			Long approvalId = ((JSONObject) approvalLevel).getLong("id");
			// Builds the approval-level URL, for example the change path +
			// "/42/approval_levels/7", then deletes it as the system user.
			String url = Entity.getByName("change").getPath() + "/" + changeId + "/" + "approval_levels" + "/" + approvalId;
			SDPAPIUtil.invokeDeleteAPI("change_approval_level", approvalId, url, ServiceDeskUtil.getInstance().getSystemUser(), false, false, true, null);
		}
	}

	@Override
	public JSONArray evaluateXPath(EntityBeanObject moduleBean, String xpath) throws Exception {
		JSONArray result = ModuleWFProcessor.super.evaluateXPath(moduleBean, xpath);
		// Falls back to groups only when the normal role evaluation finds no users and the path is
		// a change role path.
		if (result.isEmpty() && xpath.startsWith("change.roles")) {
			/*If the evaluated role users is empty, check if evaluated role resource is a Group and get users */
			String groupXPath = xpath.replace("user", "group");
			JSONArray groups = XPathEvaluator.evaluate(moduleBean, groupXPath);
			Long[] groupIds = new Long[groups.length()];
			for (int i = 0; i < groups.length(); i++) {
				JSONObject group = groups.getJSONObject(i);
				groupIds[i] = group.getLong("id");
			}
			JSONObject groupRule = RuleParser.getCriteriaObject("support_group.id", groupIds, 8);
			// Fetches technicians whose support group is any of the found group ids, 100 per page.
			JSONObject listInfo = (new JSONObject()).put("search_criteria", groupRule).put("row_count", 100);
			// The technician list is fetched as the system user
			Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
			int startIndex = 1;
			try {
				boolean hasMoreRows;
				// Pages start at 1, 101, ... 1001, so at most 11 pages (1100 technicians) are
				// appended. After the page at 901, startIndex becomes 1001, which still passes;
				// after 1001 it becomes 1101 and the loop stops.
				do {
					listInfo.put("start_index", startIndex);
					APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("technician", new JSONObject().put("list_info", listInfo), null, null, null, systemUser, Boolean.valueOf(true), Boolean.valueOf(false), null, null, null, Boolean.valueOf(true));
					JSONObject resultJSON = apiRequest.er.getResultJSON(EntityOperation.GET);
					JSONArray technicians = resultJSON.getJSONArray(apiRequest.entity.getPluralName());
					technicians.forEach(result::put);
					hasMoreRows = resultJSON.getJSONObject("list_info").getBoolean("has_more_rows");
					startIndex += 100;
				} while (hasMoreRows && startIndex <= 1001);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while fetching users associated to support group.");
			}

		}
		return result;
	}

	@Override
	public JSONArray getAttachmentsForNotification(EntityBeanObject moduleBean, String notificationType) throws Exception {
		JSONArray attachments = null;
		String stage = moduleBean.getJSONObject("stage").getString("internal_name");
		if ("approval".equals(notificationType) && stage.equals("Approval")) {
			attachments = new JSONArray();

			logger.log(Level.INFO, "getAttachmentsForNotification(), change id: {0}", moduleBean.getId());

			// Converts the configured megabyte limit to bytes, for example 10 gives 10485760.
			Long allowedSize = Long.valueOf(ServiceDeskUtil.getInstance().getFileAttachmentSize()) * 1024 * 1024;
			TreeMap<String, HashMap> attchList = AccessTheChange.getInstance().getAllAttachments(moduleBean.getId());
			if (attchList != null) {
				Long totalSize = 0L;
				// Entries come in TreeMap key order, and the loop stops at the first attachment
				// that pushes the running total past the limit. For example, with a 10 MB limit
				// and sizes 4, 5 and 3 MB, the first two are kept at 9 MB, and the third (12 MB)
				// ends the loop.
				for (Map.Entry<String, HashMap> attachmentMap : attchList.entrySet()) {
					HashMap currentAttch = attachmentMap.getValue();
					totalSize += (Long) currentAttch.get("Size");
					if (totalSize > allowedSize) {
						logger.log(Level.INFO, "getAttachmentsForNotification(), size exceeded");
						break;
					}
					JSONObject attachment = new JSONObject();
					attachment.put("id", Long.valueOf(attachmentMap.getKey()));
					attachments.put(attachment);
				}
			}
		}
		return attachments;
	}

	@Override
	public boolean sendAutomaticRecoMailOrNot() throws Exception {
		// parseBoolean is true only for "true", ignoring case, so a missing setting means no
		// automatic recommendation mail.
		return Boolean.parseBoolean(ChangeODAPIUtil.getInstance().getChangeConfigParamValue("ChangeApprovals", "SendRecomailAutomatically"));
	}
}
