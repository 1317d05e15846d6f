/*
 * Runs scheduled mail-notification jobs. execute reads plain values from the job's JSON input and
 * objects from its object store. It then picks one handler by ENTITY_NAME (work orders,
 * timesheets, announcements, note mentions, integration keys), or else by NOTIFY_FROM for space
 * supervisors, and hands the values to that module's notification utility. Jobs flagged
 * EXECUTE_USING_ACTION_DISPATCHER skip this routing and go to a workflow rule utility chosen by
 * EXECUTOR_MODULE. The job creator must put beans, data objects and maps in the store under the
 * same keys read here. The timeout and failure hooks only log before delegating to the base
 * executor.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.AnnouncementUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.TimesheetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailNotificationJobExecutor extends SDPJobExecutorImpl {

    Logger logger = Logger.getLogger(MailNotificationJobExecutor.class.getName());

    public MailNotificationJobExecutor(JobInfoObject jobInfoObject) {
        super(jobInfoObject);
        logger.log(Level.FINE, "Constructor called with jobInfoObject: {0}", this.jobInfoObject);
    }

    @Override
    public void execute() throws Exception {

        logger.log(Level.INFO, "Started processing job Id::{0}",jobInfoObject.getJobId());
        logger.log(Level.FINE, "jobInfoObject: {0}",jobInfoObject);

        // The JSON carries scalar values, while the object store holds objects looked up by key
        // and cast to their expected types in the branches below.
        JobInput jobInput = jobInfoObject.getJobInput();
        JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();
        JSONObject jobInputJSONObject = jobInput.toJSONObject();

        logger.log(Level.FINE, "execute:::jobInput: {0}; jobInputObjectStore: {1}", new Object[]{jobInput, jobInputObjectStore});

        // optLong yields 0 when USER_ID is absent or not numeric, so 0 is mapped to null; a job
        // without USER_ID passes a null user to the handlers.
        Long userId = jobInputJSONObject.optLong("USER_ID");
        if (userId == 0) {
            userId = null;
        }
        // optBoolean returns false for an absent key, so the unboxing in the if below never meets
        // a null.
        Boolean executeUsingActionDispatcher = jobInputJSONObject.optBoolean("EXECUTE_USING_ACTION_DISPATCHER");
        if (executeUsingActionDispatcher) {
            String module = jobInputJSONObject.optString("EXECUTOR_MODULE");
            // getInstance returns an Optional, so nothing runs when no utility exists for the
            // module. The early return also skips the success log.
            WorkFlowRuleUtil.getInstance(module).ifPresent(util -> util.executeNotificationActionJob(jobInputJSONObject));
            return;
        }
        // For absent keys optString gives an empty string and optLong gives 0, so missing values
        // fall through the equality checks below rather than throwing.
        String entityName = jobInputJSONObject.optString("ENTITY_NAME");
        Long entityId = jobInputJSONObject.optLong("ENTITY_ID");
        String notificationType = jobInputJSONObject.optString("NOTIFY_TYPE");
        String notifyFrom = jobInputJSONObject.optString("NOTIFY_FROM");
        Long helpdeskId = jobInputJSONObject.optLong("HELPDESKID");
        String updateRequestProperties = jobInputJSONObject.optString("UPDATED_REQUEST_PROPERTIES");
        if ("WORKORDER".equals(entityName)) {
            // On this path userId goes as the sixth argument and the second is left null, unlike
            // the other two work-order paths. No beans are taken from the store, and the whole job
            // JSON is passed under UPDATED_REQUEST_PROPERTIES.
            if ("QUEUEUTIL".equals(notifyFrom)) {
                String operationDetail = jobInputJSONObject.optString("OPERATIONDETAIL");
                Map<String, Object> inputData = new HashMap<String, Object>();
                inputData.put("UPDATED_REQUEST_PROPERTIES", jobInputJSONObject);
                WorkOrderAPIUtil.getInstance().notifyOnRequestSynchronousUsingAPI(entityId, null, notificationType, null, inputData, userId, helpdeskId, null, operationDetail);
            } else if("WORKORDERUTIL".equals(notifyFrom)){
                // Unchecked cast; if no Notification_Input was stored, notifyInput stays null and
                // is passed on as null.
                Map<String, Object> notifyInput = (Map<String, Object>) jobInputObjectStore.getObject("Notification_Input");
                if(updateRequestProperties != null && notifyInput != null){
                    notifyInput.put("UPDATED_REQUEST_PROPERTIES",updateRequestProperties);
                }
                String operationDetail = jobInputJSONObject.optString("OPERATIONDETAIL");
                NotificationBean notificationBean = null;
                // A notification bean is built only when a CONV_DO data object was stored;
                // otherwise null is passed.
                if((DataObject) jobInputObjectStore.getObject("CONV_DO") != null){
                    notificationBean = WorkOrderAPIUtil.getInstance().getNotifyBeanBasedOnDO((DataObject) jobInputObjectStore.getObject("CONV_DO"));
                }
                // LOGGED_IN_USER_ID is passed as read, so an absent value arrives as 0, not null.
                WorkOrderAPIUtil.getInstance().notifyOnRequestSynchronousUsingAPI(entityId, userId, notificationType, notificationBean, notifyInput, jobInputJSONObject.optLong("LOGGED_IN_USER_ID"), helpdeskId, null, operationDetail);
            } else {
                Map<String, Object> notifyInput = (Map<String, Object>) jobInputObjectStore.getObject("Notification_Input");
                if(updateRequestProperties != null && notifyInput != null){
                    notifyInput.put("UPDATED_REQUEST_PROPERTIES",updateRequestProperties);
                }
                // This default path expects a prebuilt WorkOrder under woBean and a
                // NotificationBean under notifyBean; either is null if not stored.
                WorkOrder woBean = (WorkOrder) jobInputObjectStore.getObject("woBean");
                NotificationBean notificationBean = (NotificationBean) jobInputObjectStore.getObject("notifyBean");
                helpdeskId = jobInputJSONObject.optLong("HELPDESKID");
                String operationDetail = jobInputJSONObject.optString("OPERATIONDETAIL");
                WorkOrderAPIUtil.getInstance().notifyOnRequestSynchronousUsingAPI(entityId, userId, notificationType, notificationBean, notifyInput, jobInputJSONObject.optLong("LOGGED_IN_USER_ID"), helpdeskId, woBean, operationDetail);
            }
        } else if ("TIMESHEET".equals(entityName)) {
            logger.log(Level.INFO, "Executing the job Id:: {0}; notifyFrom: {1}",new Object[]{jobInfoObject.getJobId(),notifyFrom});
            // The timesheet data object must be stored under TIMESHEET_DO.
            DataObject timeSheetDo = (DataObject) jobInputObjectStore.getObject("TIMESHEET_DO");
            TimesheetUtil.getInstance().notifyOnTimeSheet(entityId, userId, notificationType, timeSheetDo, jobInputJSONObject.optLong("LOGGED_IN_USER_ID"));
        } else if ("ANNOUNCEMENT".equals(entityName)) {
            // getJSONObject throws JSONException when ANNOUNCEMENT_OBJ is missing, which fails the
            // job. An absent email_ids gives a null array.
            JSONObject announcementObj = jobInputJSONObject.getJSONObject("ANNOUNCEMENT_OBJ");
            JSONArray emailID = announcementObj.optJSONArray("email_ids");
            AnnouncementUtil.getInstance().mailUser(emailID, announcementObj);

        }else if("NOTES".equals(entityName)){
            DataObject notesDO  = (DataObject) jobInputObjectStore.getObject("NotesDO");
            String toAddress = jobInputJSONObject.optString("MENTION_EMAILS");
            JSONObject extraParams = jobInputJSONObject.optJSONObject("MENTION_EXTRA_PARAM");
            String parentEntity = jobInputJSONObject.optString("PARENT_ENTITY");
            Long parentEntityId = jobInputJSONObject.optLong("PARENT_ENTITY_ID");
            String template = jobInputJSONObject.optString("NOTIFY_TEMPLATE");
            String baseTable = jobInputJSONObject.optString("BASE_TABLE");
            String noteEntity = jobInputJSONObject.optString("NOTE_ENTITY");
            // The mention mail goes out first over the E-Mail channel, with the note entity
            // resolved by name through Entity.getByName.
            NotesAPIUtil.getInstance(parentEntity).sendImmediateMentionNotification(template,toAddress,"E-Mail",notesDO,extraParams,parentEntity,parentEntityId,baseTable, Entity.getByName(noteEntity));

            // The space notification is sent second; its type and module are derived from the
            // parent entity.
            String notifyType = NotesAPIUtil.getInstance(parentEntity).getNotifyTypeForDynamicNotification(parentEntity);
            String module = NotesAPIUtil.getInstance(parentEntity).getModuleNameForDynamicNotification(parentEntity);
            JSONArray mentionUsers = jobInputJSONObject.optJSONArray("MENTION_USERS");
            ArrayList<Long> mentions = new ArrayList<>();
            // Each MENTION_USERS element is read with getLong, which throws if an element is not
            // numeric. An absent or empty array leaves mentions empty, and the empty list is still
            // passed on.
            if(mentionUsers != null && mentionUsers.length() > 0){
                for(int i=0;i<mentionUsers.length();i++){
                    mentions.add(mentionUsers.getLong(i));
                }
            }
            NotesAPIUtil.getInstance(parentEntity).sendTechSpaceNotification(notifyType,module,parentEntityId,mentions);
        }else if("integration_key".equals(entityName)){
            IntegrationKeyUtil.getInstance().sendIntegrationKeyEmailNotification(jobInputJSONObject);
        }else if("SPACEUTIL".equals(notifyFrom)){
            String toUsers = jobInputJSONObject.optString("TO_ADDRESS");
            EntityBeanObject eob = (EntityBeanObject) jobInputObjectStore.getObject("BeanObject");
            JSONArray diffFieldArr = (JSONArray) jobInputObjectStore.getObject("DiffFieldArray");
            SpaceUtil.sendNotificationToSupervisors(entityId, entityName, eob, notificationType, toUsers,diffFieldArr);


        }
        // Reached whenever no exception is thrown, including when no branch matched and nothing
        // was sent.
        logger.log(Level.INFO, "Successfully executed the job Id:: {0}; notifyFrom: {1}",new Object[]{jobInfoObject.getJobId(),notifyFrom});
    }

    @Override
    public void onJobExecutionTimeOut(TimeoutException toe) throws Exception {
        // Logs at SEVERE, then leaves timeout handling to the base executor.
        logger.log(Level.SEVERE, "onJobExecutionTimeOut handling for the jobId: {0}",jobInfoObject.getJobId());
        super.onJobExecutionTimeOut(toe);
    }

    @Override
    public void onJobExecutionFailure(Exception e) throws Exception {
        // Logs at SEVERE, then leaves failure handling, including any rethrow, to the base
        // executor.
        logger.log(Level.SEVERE,"onJobExecutionFailure for JobId:: {0}",jobInfoObject.getJobId());
        super.onJobExecutionFailure(e);
    }
}
