/*
 * Supplies the release-module versions of the workflow hooks, tracking each release's statement
 * and approval ids in a ReleaseWorkflowStatement row that the first read creates and later updates
 * overwrite. History, notification content and approval lookups go through ReleaseUtil.
 * afterStatusUpdate does nothing, getStatusIdFromInternalName returns null and getCABMembers
 * returns an empty array, so callers get no release data from them.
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
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseWFProcessor implements ModuleWFProcessor {

	/**
	 * Single shared instance, built in the static block; the private constructor prevents others.
	 */
	private static ReleaseWFProcessor releaseWfProc = null;

	static {
		releaseWfProc = new ReleaseWFProcessor();
	}

	private ReleaseWFProcessor() {
	}

	public static ModuleWFProcessor getInstance() {
		return releaseWfProc;
	}

	@Override
	public void afterStatusUpdate(EntityBeanObject releaseBean, Long statusOfNextStage) throws Exception {

	}

	@Override
	public void handleHistoryOnFailure(Long releaseId, String message, String errorCode, String cause, String field) throws Exception {
		// Unlike the change version, the message and error key are passed as plain strings.
		ReleaseUtil.getInstance().addHistoryEntryForFailure(releaseId, "WF_EXECUTION_FAILURE", message, "Error in workflow Execution", "WF_Error", errorCode, cause, field);
	}

	@Override
	public HashMap getCurrentStatementAndApprovalIdFromDB(Long releaseId, Long statementId, Long approvalId) throws Exception {
		DataObject stmtDO = getCurrentStatementDO(releaseId);
		Row stmtRow = stmtDO.getRow("ReleaseWorkflowStatement");
		HashMap releaseWFDetails = null;
		if (stmtRow != null) {
			statementId = stmtRow.getLong("STATEMENTID");
			approvalId = stmtRow.getLong("APPROVALID");
			releaseWFDetails = new HashMap();
			releaseWFDetails.put("stmt", statementId);
			releaseWFDetails.put("approval", approvalId);
		} else {
			addReleaseStatementRow(releaseId);
		}
		return releaseWFDetails;
	}

	private DataObject getCurrentStatementDO(Long releaseId) throws Exception {
		Long statementId = null;
		SelectQueryImpl releaseStmt = new SelectQueryImpl(Table.getTable("ReleaseWorkflowStatement"));
		releaseStmt.addSelectColumn(Column.getColumn("ReleaseWorkflowStatement", "*"));
		Criteria releaseCrit = new Criteria(Column.getColumn("ReleaseWorkflowStatement", "RELEASEID"), releaseId, 0);
		releaseStmt.setCriteria(releaseCrit);
		DataObject stmtDO = DataAccessUtil.getInstance().get(releaseStmt);
		return stmtDO;
	}

	private void addReleaseStatementRow(Long releaseId) throws Exception {
		Row stmtRow = new Row("ReleaseWorkflowStatement");
		stmtRow.set("RELEASEID", releaseId);
		DataObject DO = DataAccessUtil.getInstance().constructDataObject();
		DO.addRow(stmtRow);
		DataAccessUtil.getInstance().add(DO);
	}

	@Override
	public void updateCurrentStatementAndApprovalId(Long entityId, Long statementId, Long approvalId) throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("ReleaseWorkflowStatement");
		updateQuery.setUpdateColumn("STATEMENTID", statementId);
		updateQuery.setUpdateColumn("APPROVALID", approvalId);
		updateQuery.setCriteria(new Criteria(Column.getColumn("ReleaseWorkflowStatement", "RELEASEID"), entityId, 0));
		DataAccessUtil.getInstance().update(updateQuery);
	}

	@Override
	public Long getStatusIdFromInternalName(String statusInternalName, Long stageId) throws Exception {
		return null;
	}

	@Override
	public JSONObject getDefaultStatusNotificationDetails(Long statusId) throws Exception {
		// Loads the release status through the generic entity GET and returns its
		// notification_template object.
		JSONObject statusObj = SDPAPIUtil.getJSONObjectForEntity("release_status", statusId, EntityOperation.GET, null, null, true, null);
		return statusObj.getJSONObject("notification_template");
	}

	@Override
	public void sendMail(EntityBeanObject releaseBean, JSONObject notificationContent, List<Long> users, List<String> emails, boolean isStatusNotification, boolean isWfTriggeredStatusNotification) throws Exception {
		// ReleaseUtil performs the placeholder replacement; the body comes back under
		// "description", and optString yields an empty string if either key is absent.
		JSONObject replacedNotifyContent = ReleaseUtil.getInstance().getReleaseNotificationContent(releaseBean, notificationContent.getString("subject"), notificationContent.getString("content"));
		String subject = replacedNotifyContent.optString("subject");
		String content = replacedNotifyContent.optString("description");
		// Status notifications use Release_Status; other notifications use the template's type. No
		// intelligent-notification filter is applied here.
		String notifyType = isStatusNotification ? "Release_Status" : notificationContent.getString("type");
		ReleaseUtil.getInstance().notify(releaseBean.getId(), String.join(",", emails), null, subject, content, ServiceDeskUtil.getInstance().getSystemUser(), notifyType, "E-Mail");

	}

	@Override
	public JSONArray getCABMembers(Long entityId) throws Exception {
		return new JSONArray();
	}

	@Override
	public boolean sendAutomaticRecoMailOrNot() throws Exception {
		return Boolean.parseBoolean(ReleaseUtil.getInstance().getReleaseConfig("ReleaseApprovals", "SendRecomailAutomatically"));
	}

	@Override
	public void deleteApprovalLevelsOfAStage(Long releaseID, Long stageID) throws Exception {
		// Each level found for the stage is deleted as the system user through a URL such as the
		// release path + "/42/approval_levels/7".
		JSONArray approvalLevels = ReleaseUtil.getInstance().getApprovalsForAStage(releaseID, stageID).optJSONArray("approval_levels");
		for (Object approvalLevel : approvalLevels) {
			long approvalID = ((JSONObject) approvalLevel).getLong("id");
			String url = Entity.getByName("release").getPath() + "/" + releaseID + "/" + "approval_levels" + "/" + approvalID;
			SDPAPIUtil.invokeDeleteAPI("release_approval_level", approvalID, url, ServiceDeskUtil.getInstance().getSystemUser(), false, false, true, null);
		}


	}
}
