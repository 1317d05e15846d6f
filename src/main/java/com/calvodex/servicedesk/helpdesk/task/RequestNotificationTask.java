/*
 * Sends the notifications of one task engine job. The task reads the user object map once, then
 * calls notifyOnRequestSynchronousUsingAPI for each request id in WOIDFINAL, in list order. Every
 * call gets the same user, notify type, beans, input and operation detail. The map's keys are the
 * only link with the code that schedules the task, so a renamed key becomes a null argument or a
 * ClassCastException at the casts.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The task of the RequestNotificationTemplate schedule: sends the request notifications that
 * WorkOrderAPIUtil.sendNotificationUsingAPI hands to the task engine when the job scheduler is not
 * running. The user object is the map it builds (WOIDFINAL, HELPDESKID, USERIDFINAL, NOTIFYFINAL,
 * OPERATIONDETAILFINAL, woBean, notifyBean, Notification_Input); each request gets its
 * notification as the mail notification job would send it.
 */
public class RequestNotificationTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(RequestNotificationTask.class.getName());

    @Override
    public void executeTask(TaskContext context) throws TaskExecutionException {
        // These casts run before the try, so a value of another type, such as a helpdesk id stored
        // as an Integer, throws ClassCastException unwrapped rather than TaskExecutionException.
        Map userObject = (Map) context.getUserObject();
        List woIds = (List) userObject.get("WOIDFINAL");
        Long helpdeskId = (Long) userObject.get("HELPDESKID");
        Long userId = (Long) userObject.get("USERIDFINAL");
        String notify = (String) userObject.get("NOTIFYFINAL");
        String operationDetail = (String) userObject.get("OPERATIONDETAILFINAL");
        WorkOrder woBean = (WorkOrder) userObject.get("woBean");
        NotificationBean notifyBean = (NotificationBean) userObject.get("notifyBean");
        Map<String, Object> inputData = (Map<String, Object>) userObject.get("Notification_Input");
        LOGGER.log(Level.FINE, "Sending {0} notification for requests {1}", new Object[]{notify, woIds});
        try {
            // The first failing request ends the loop, and the ids after it get no notification. A
            // missing WOIDFINAL also fails here, inside the try, and is wrapped the same way.
            for (Object woId : woIds) {
                WorkOrderAPIUtil.getInstance().notifyOnRequestSynchronousUsingAPI((Long) woId, userId, notify, notifyBean, inputData, null, helpdeskId, woBean, operationDetail);
            }
        } catch (Exception e) {
            throw new TaskExecutionException(e.getMessage(), e);
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
