/*
 * Runs a scheduled job that sends change-module notifications by mail or SMS and records what was
 * sent. Nothing happens unless ENTITY_NAME is Change. NOTIFY_FROM then picks one of three paths: a
 * project-association notice handed to ProjectChangeAssociationUtil, a ProblemAndChangeUtil path
 * that sends the message and then fills in and saves notification rows supplied in the object
 * store, or a default path through notifyAndPopulateDo. Payloads arrive in the object store under
 * ProjectForm, Change_DO or Data, while ids and flags come from the JSON input. The timeout and
 * failure callbacks only log before deferring to the base class.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.servicedesk.common.util.GlobalVariablesUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;

import java.util.HashMap;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ChangeNotificationJobExecutor extends SDPJobExecutorImpl {

    Logger logger = Logger.getLogger(ChangeNotificationJobExecutor.class.getName());

    public ChangeNotificationJobExecutor(JobInfoObject jobInfoObject) {
        super(jobInfoObject);
    }

    @Override
    public void execute() throws Exception {
        logger.log(Level.FINE, "Started processing job: {0};", new Object[]{jobInfoObject.getJobId()});
        JobInput jobInput = jobInfoObject.getJobInput();
        JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();

        JSONObject jobInputJSONObject = jobInput.toJSONObject();
        String module = jobInputJSONObject.optString("ENTITY_NAME");
        Long moduleId = jobInputJSONObject.optLong("ENTITY_ID");
        Long userID = jobInputJSONObject.optLong("USER_ID");
        // optLong returns 0 when USER_ID is absent, so 0 becomes null; only the default path uses
        // this value, as sender and SMS user.
        if (userID.longValue() == 0) {
            userID = null;
        }
        String notifyType = jobInputJSONObject.optString("NOTIFY_TYPE");
        String notifyFrom = jobInputJSONObject.optString("NOTIFY_FROM");

        if ("Change".equals(module)) {
            if ("ProjectChangeAssociationUtil".equals(notifyFrom)) {
                String emailId = jobInputJSONObject.optString("EMAIL_ID");
                ProjectForm projectForm = (ProjectForm) jobInputObjectStore.getObject("ProjectForm");
                DataObject change_DO = (DataObject) jobInputObjectStore.getObject("Change_DO");
                ProjectChangeAssociationUtil.getInstance().sendChangeNotification(moduleId, projectForm, notifyType, change_DO, emailId);
            } else if ("ProblemAndChangeUtil".equals(notifyFrom)) {
                // This Data map uses camelCase keys (toAddress, entityID, sendPartial), unlike the
                // lowercase keys the default path reads.
                HashMap data = (HashMap) jobInputObjectStore.getObject("Data");
                String messageId = null;
                // optString gives an empty string when NOTIFY_TYPE is absent, so neither branch
                // runs, messageId stays null and nothing is recorded.
                if(notifyType.equals("mail")){
                    messageId = NotificationFactory.getInstance().sendMailNotification(null, (String) data.get("toAddress"), (String)data.get("title"),
                            (String) data.get("subject") , (String) data.get("ccAddress"), (String) data.get("contentType"), 
                            null, null, null, null, null, (String) data.get("module"), (Long) data.get("entityID"), (Boolean) data.get("sendPartial"));
                }else if(notifyType.equals("sms")){
                    // The SMS user id here comes from the Data map, not from the job's USER_ID.
                    messageId = NotificationFactory.getInstance().sendSMSNotification((String) data.get("module"), (Long) data.get("entityID"), 
                            (String)data.get("toAddress"), (String) data.get("title"), (String) data.get("subject"), (Long) data.get("userID"));
                }
                // Only a send that returned a message id is recorded, and Data must then also
                // carry notifyRow and notifyDO.
                if (messageId != null) {
                    Row newRow = (Row) data.get("notifyRow");
                    DataObject notifyDO = (DataObject) data.get("notifyDO");
                    newRow.set("MESSAGEID", messageId);
                    long currentTime = System.currentTimeMillis();
                    // NOTIFICATIONDATE is the send time in epoch milliseconds.
                    newRow.set("NOTIFICATIONDATE", new Long(currentTime));
                    String notificationTitle = newRow.get("NOTIFICATIONTITLE").toString();
                    // The title goes through GlobalVariablesUtil.replace with both flags false,
                    // while the description below gets true as the last flag.
                    notificationTitle = GlobalVariablesUtil.replace(notificationTitle, false, false);
                    newRow.set("NOTIFICATIONTITLE", notificationTitle);
                    notifyDO.updateRow(newRow);
                    // The description row is fetched from the same data object by the
                    // NotificationToDesc name, so the object must already hold that row.
                    newRow = notifyDO.getRow("NotificationToDesc");
                    String description = newRow.get("DESCRIPTION").toString();
                    description = GlobalVariablesUtil.replace(description, false, true);
                    newRow.set("DESCRIPTION", description);
                    notifyDO.updateRow(newRow);
                    // Both updated rows are saved together by adding the whole data object.
                    notifyDO = ResourcesUtil.getInstance().add(notifyDO);
                }
            } else {
                // The default path reads lowercase keys (mode, entityid, toaddress, contenttype,
                // sendpartial) and passes the job's USER_ID, possibly null, as userID.
                HashMap data = (HashMap) jobInputObjectStore.getObject("Data");
                notifyAndPopulateDo((String) data.get("mode"), (String) data.get("module"), (Long) data.get("entityid"),
                        (String) data.get("toaddress"), (String) data.get("ccaddress"), (String) data.get("subject"),
                        (String) data.get("content"), userID, (String) data.get("contenttype"),
                        (String) data.get("notifyTemplate"), (Boolean) data.get("sendpartial"));
            }
        }
        logger.log(Level.FINE, "Successfully executed the job Id: {0}; notifyFrom: {1}",
                new Object[]{jobInfoObject.getJobId(), notifyFrom});
    }

    @Override
    public void onJobExecutionTimeOut(TimeoutException toe) throws Exception {
        logger.log(Level.SEVERE, "Handling onJobExecutionTimeOut for jobId: {0}", jobInfoObject.getJobId());
        super.onJobExecutionTimeOut(toe);
    }

    @Override
    public void onJobExecutionFailure(Exception e) throws Exception {
        logger.log(Level.SEVERE, "Handling onJobExecutionFailure for JobId: {0}", jobInfoObject.getJobId());
        super.onJobExecutionFailure(e);
    }

    /**
     * Sends one notification and, when a message id comes back, builds an OutgoingMail from the
     * same fields and hands it to populateNotificationWithModule so it is recorded. Mode E-Mail
     * sends mail as the system user. Any other mode, including another spelling, sends an SMS with
     * subject as title and content as body. Every exception is printed and swallowed, a null mode
     * included, so a failed send never reaches execute or onJobExecutionFailure.
     */
    private void notifyAndPopulateDo(String mode, String msgModule, Long id, String toaddress, String ccaddress, String subject,
            String content, Long userID, String contentType, String notifyTemplate, Boolean sendPartial) throws Exception {
        try {
            String messageId = null;
            if (mode.equals("E-Mail")) {
                messageId = NotificationFactory.getInstance().sendMailNotification(null, toaddress, subject, content, ccaddress, contentType, 
                        null, ServiceDeskUtil.getInstance().getSystemUser(), null, null, null, msgModule, id, sendPartial); //No I18N
            } else {
                messageId = NotificationFactory.getInstance().sendSMSNotification(msgModule, id, toaddress, subject, content, userID); //No I18N
            }
            if (messageId != null) {
                OutgoingMailBuilder builder = new OutgoingMailBuilder();
                // The sender recorded on the mail is userID, which is null when the job had no
                // USER_ID.
                OutgoingMail mail = builder.setSenderId(userID).setTitle(subject).setDescription(content).setNotificationType(notifyTemplate).setMessageId(messageId).setToAddress(toaddress).setCcAddress(ccaddress).setModule(msgModule).setModuleId(id).buildForNotification();
                NotificationFactory.getInstance().populateNotificationWithModule(mail);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
