/*
 * Runs a queued task or worklog notification job. It reads NOTIFY_FROM from the job input and the
 * objects stored with the job, then hands the beans and notification types to NotificationUtil.
 * Task jobs carry an EntityEvent, and both its new and old beans are passed. Worklog jobs carry
 * only the task bean, so null is passed in place of an old bean.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Sends the task and worklog notifications that TaskListener ("TaskAPI") and WorklogListener
 * ("WorklogAPI") queue as TASK_NOTIFICATION_JOB, with the event or bean and the notification types
 * they stored.
 */
public class TaskNotificationJobExecutor extends SDPJobExecutorImpl {
    Logger logger = Logger.getLogger(TaskNotificationJobExecutor.class.getName());

    public TaskNotificationJobExecutor(JobInfoObject jobInfoObject) {
        super(jobInfoObject);
    }

    @Override
    public void execute() throws Exception {
        logger.log(Level.FINE, "Started processing job: {0}", new Object[]{jobInfoObject.getJobId()});
        JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();
        JSONObject jobInputJSONObject = jobInfoObject.getJobInput().toJSONObject();
        // optString gives "" when NOTIFY_FROM is missing, so neither branch runs and the job still
        // logs success.
        String notifyFrom = jobInputJSONObject.optString("NOTIFY_FROM");
        // Read for both sources; the stored object must be an ArrayList or the cast throws
        // ClassCastException.
        ArrayList<String> notTypes = (ArrayList<String>) jobInputObjectStore.getObject("notTypes");

        if ("TaskAPI".equals(notifyFrom)) {
            EntityEvent event = (EntityEvent) jobInputObjectStore.getObject("event");
            NotificationUtil.getInstance().sendNotification(event.new_beanobj, event.old_ro_beanobj, notTypes);
        } else if ("WorklogAPI".equals(notifyFrom)) {
            EntityBeanObject eob = (EntityBeanObject) jobInputObjectStore.getObject("task_eob");
            NotificationUtil.getInstance().sendNotification(eob, null, notTypes);
        }
        logger.log(Level.FINE, "Successfully executed the job Id:: {0}; notifyFrom: {1}", new Object[]{jobInfoObject.getJobId(), notifyFrom});
    }
}
