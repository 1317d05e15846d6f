/*
 * Runs project and milestone notification jobs. execute reads ENTITY_NAME, NOTIFY_TYPE and
 * NOTIFY_FROM from the job JSON and, only for Project or Milestone entities, picks a sender by
 * NOTIFY_FROM. Forms and events come from the job's object store by key. Notification types come
 * either as the single NOTIFY_TYPE or as the NOTIFY_TYPES array. Any other entity name or source
 * sends nothing but still logs success.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.project.form.ProjectForm;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProjectNotificationJobExecutor extends SDPJobExecutorImpl{
    Logger logger = Logger.getLogger(ProjectNotificationJobExecutor.class.getName());

    public ProjectNotificationJobExecutor(JobInfoObject jobInfoObject) {
        super(jobInfoObject);
    }

    @Override
    public void execute() throws Exception{
        logger.log(Level.FINE, "Started processing job: {0}; jobInfoObject: {1}", new Object[]{jobInfoObject.getJobId(),jobInfoObject});
        JobInput jobInput = jobInfoObject.getJobInput();
        JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();
        JSONObject jobInputJSONObject = jobInput.toJSONObject();

        logger.log(Level.FINE, "execute:::jobInput: {0}; jobInputObjectStore: {1}", new Object[]{jobInput, jobInputObjectStore});

        String entityName = jobInputJSONObject.optString("ENTITY_NAME");
        String notificationType = jobInputJSONObject.optString("NOTIFY_TYPE");
        String notifyFrom = jobInputJSONObject.optString("NOTIFY_FROM");
        if("Project".equals(entityName) || "Milestone".equals(entityName))
        {
            // Wraps the single NOTIFY_TYPE in a one-element list and sends it for the ProjectForm
            // taken from the store.
            if("ProjectChangeAssociationUtil".equals(notifyFrom))
            {
                Long entityId = jobInputJSONObject.optLong("ENTITY_ID");
                Long userId = jobInputJSONObject.optLong("USER_ID");
                if (userId == 0) {
                    userId = null;
                }
                ArrayList notificationTypes =  new ArrayList();
                notificationTypes.add(notificationType);
                ProjectForm projectForm = (ProjectForm) jobInputObjectStore.getObject("ProjectForm");
                NotifyUtil.getInstance().sendNotification(projectForm, notificationTypes);
            }
            else if("ProjectAPI".equals(notifyFrom)){
                // The event must be stored under event, or reading its bean fields throws
                // NullPointerException. Both the new bean and the read-only old bean are passed
                // with the stored type list.
                EntityEvent event = (EntityEvent) jobInputObjectStore.getObject("event");
                ArrayList notTypes = (ArrayList) jobInputObjectStore.getObject("notTypes");
                NotificationUtil.getInstance().sendNotification(event.new_beanobj,event.old_ro_beanobj,notTypes);
            }

            else if("ProjectUtil".equals(notifyFrom) || "MilestoneUtil".equals(notifyFrom))
            {
                // getJSONArray throws if NOTIFY_TYPES is absent; the converted list is cast to
                // ArrayList.
                ArrayList notifyTypes = (ArrayList)jobInfoObject.getJobInput().toJSONObject().getJSONArray("NOTIFY_TYPES").toList();
                // The store key is built from the entity name: Milestone gives MILESTONEFORM and
                // Project gives PROJECTFORM.
                SDPBaseForm form = (SDPBaseForm)jobInputObjectStore.getObject(entityName.toUpperCase()+"FORM");
                NotifyUtil.getInstance().sendNotification(form, notifyTypes);
            }
        }
        logger.log(Level.FINE, "Successfully executed the job Id:: {0}; notifyFrom: {1}", new Object[]{jobInfoObject.getJobId(),notifyFrom});
    }

}
