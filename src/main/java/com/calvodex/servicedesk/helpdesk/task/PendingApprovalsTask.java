/*
 * Scheduled task that pushes each logged-in user's pending approval count to that user over the
 * real-time notification channel. For every user id from NotificationUtil, it asks
 * MultiLevelApprovalUtil for the count, wraps the count as text in a Message and sends it through
 * NotificationServlet. Any exception stops the loop for the remaining users and is written both to
 * the logger and to the system log.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PendingApprovalsTask implements Task {

    private static Logger logger = Logger.getLogger(PendingApprovalsTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) {
        logger.log(Level.INFO,"Thread name executing executing task PendingApprovals is : {0}",Thread.currentThread().getName());
        try
        {
               // Entries are treated as user ids in String form; a non-String entry fails the cast
               // and a non-numeric one fails parseLong, and either ends the loop.
               ArrayList intimate_tech_list=NotificationUtil.getInstance().getLoggedInUsers();
                for(int i=0;i<intimate_tech_list.size();i++)
                {
                    Long pendingApprovalsCount = (long) MultiLevelApprovalUtil.getInstance().getPendingApprovalsCountForUser(Long.parseLong((String) intimate_tech_list.get(i)));
                    Message notifCountMessage = new Message(pendingApprovalsCount.toString(),0l,"Approvals", "GeneralNotifications", "PendingApprovalsCount",null);
                    // The same list entry, as a string, serves as the recipient key for
                    // sendUserMessage.
                    NotificationServlet.sendUserMessage(intimate_tech_list.get(i).toString(), notifCountMessage);
                }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception executing task PendingApprovals", e);
            try {
                // Writing to the system log can fail too; that failure is only logged, so the task
                // still returns normally.
                ServiceDeskUtil.getInstance().populateSystemLog("Pending Approvals","Schedule","Error while fetching pending approvals count for a user"+e,"ERROR",1,4);
            } catch (Exception e1) {
                logger.log(Level.SEVERE,"Exception while populating systemlogs for fetching pending approvals count",e1);
            }
        }
    }

    @Override
    public void stopTask() {
        logger.log(Level.INFO, "PendingApprovals ---> stopTask() called ... ");
    }
}
