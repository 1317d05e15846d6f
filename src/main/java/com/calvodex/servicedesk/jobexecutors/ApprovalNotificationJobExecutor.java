/*
 * Runs a scheduled job that picks its work from the ENTITY_NAME field of the job's JSON input. Ids
 * and flags come from that JSON, while the payloads (notification data, mail fields, user and
 * config ids) come from the job's object store under fixed keys. When the store holds a
 * helpdeskId, it is put into MDHThreadLocal before any branch runs, so the called utilities work
 * in that helpdesk. An unrecognised entity name, or a BackUp_Approver_Config operation other than
 * add or _cancel, does nothing beyond the two log lines.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.helpdesk.util.BackupApproverUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ApprovalNotificationJobExecutor extends SDPJobExecutorImpl {

	Logger logger = Logger.getLogger(ApprovalNotificationJobExecutor.class.getName());

	public ApprovalNotificationJobExecutor(JobInfoObject jobInfoObject) {
		super(jobInfoObject);
	}

	public void execute() throws Exception {
		JobInput jobInput = jobInfoObject.getJobInput();
		JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();

		JSONObject jobInputJSONObject = jobInput.toJSONObject();
		logger.log(Level.INFO, "Started processing ApprovalNotificationJob: {0}", jobInfoObject.getJobId());

		String entityName = jobInputJSONObject.optString("ENTITY_NAME");
		Long entityId = jobInputJSONObject.optLong("ENTITY_ID");
		String notifyFrom = jobInputJSONObject.optString("NOTIFY_FROM");
		// This is set before dispatch so the utilities below see the job's helpdesk; when the key
		// is absent the thread-local value is not touched.
		if(jobInputObjectStore.getObject("helpdeskId") != null) {
			MDHThreadLocal.setHelpdeskId((Long) jobInputObjectStore.getObject("helpdeskId"));
		}
		// Approval and approval-clarification entities both go through the same immediate
		// multi-level approval send, with null as the last argument.
		if ("approval_clarification".equals(entityName) || "approval".equals(entityName)) {
			JSONObject data = (JSONObject) jobInputObjectStore.getObject("data");
			String module = (String) jobInputObjectStore.getObject("module");
			Long moduleID = (Long) jobInputObjectStore.getObject("moduleId");
			MultiLevelApprovalUtil.getInstance().sendApprovalNotificationImmediately(data, module, moduleID, null);
		} else if ("BackUp_Approving".equals(entityName)) {
			String to =(String) jobInputObjectStore.getObject("email");
			String sub = (String) jobInputObjectStore.getObject("subject");
			String des = (String) jobInputObjectStore.getObject("description");
			// The mail body is sent as HTML; the recipient, subject and body all come straight
			// from the object store.
			NotificationFactory.getInstance().sendMailNotification(to,sub,des, null,"text/html");
		} else if ("BackUp_Approver_Config".equals(entityName)) {
			String operation = (String) jobInputObjectStore.getObject("operation");
			// Add reads its three ids from the keys userId, configId and from, and passes them to
			// movePendingIfRequired in the order primaryUser, configID, backupUser.
			if ("add".equals(operation)) {
				Long configID = (Long) jobInputObjectStore.getObject("userId");
				Long primaryUser = (Long) jobInputObjectStore.getObject("configId");
				Long backupUser = (Long) jobInputObjectStore.getObject("from");
				BackupApproverUtil.getInstance().movePendingIfRequired(primaryUser, configID, backupUser);
			}
			else if ("_cancel".equals(operation)) {
				// Cancel reads only userId and backupUserId, and passes them backup user first.
				Long configID = (Long) jobInputObjectStore.getObject("userId");
				Long backupUser = (Long) jobInputObjectStore.getObject("backupUserId");
				BackupApproverUtil.getInstance().movePendingApprovalsToAppropriateApprover(backupUser, configID);
			}

		}

		logger.log(Level.INFO, "Successfully executed the job Id::{0}; notifyFrom:{1} ",
                new Object[]{jobInfoObject.getJobId(), notifyFrom});
	}
}
