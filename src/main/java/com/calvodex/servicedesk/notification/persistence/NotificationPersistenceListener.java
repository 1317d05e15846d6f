/*
 * Once subscribed through start, it receives every persistence operation and ignores all but
 * inserts that touch Notify_WorkOrder or WorkOrderHistory. Those rows go to one shared
 * WorkOrderNotifHandler, which fills an empty DataObject. That object is stored, and sent to the
 * users' notification cache, only when it holds DynamicNotifications rows.
 */
package com.calvodex.servicedesk.notification.persistence;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.workorder.util.WorkOrderNotifHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands the request rows the program writes (a request's conversations, Notify_WorkOrder, and its
 * history, WorkOrderHistory) to the request's notification handler as they are written (the
 * persistence topic), and records the bell notifications it makes of them.
 */
public class NotificationPersistenceListener implements MessageListener
{
    private static Logger logger = Logger.getLogger(NotificationPersistenceListener.class.getName());

    /**
     * One handler instance serves every message this listener receives.
     */
    private final CustomNotificationHandler requestHandler = new WorkOrderNotifHandler();

    /** Subscribes a listener to the writes of the persistence layer. */
    public static void start()
    {
        // Each call subscribes another listener, so calling it twice would process every write
        // twice.
        Messenger.subscribe(DataAccess.TOPIC, new NotificationPersistenceListener(), true, null);
    }

    @Override
    public void onMessage(Object message)
    {
        OperationInfo operationInfo = (OperationInfo) message;
        DataObject written = operationInfo.getDataObject();
        // Updates, deletes and inserts of unrelated tables return at once without any database
        // work.
        if (operationInfo.getOperation() != ActionInfo.INSERT || !(written.containsTable("Notify_WorkOrder") || written.containsTable("WorkOrderHistory"))) {
            return;
        }
        try {
            DataObject notifications = DataAccess.constructDataObject();
            requestHandler.handleDataObject(written, notifications);
            if (notifications.containsTable("DynamicNotifications")) {
                // Rows are stored before the cache is updated, so if the add fails the cache is
                // not touched.
                DataAccess.add(notifications);
                NotificationOperationHandler.getInstance().updateUserNotificationsCache(notifications);
            }
        } catch (Exception e) {
            // A failure of the handler, the add or the cache update is logged and not rethrown.
            logger.log(Level.SEVERE, "Could not record the notifications of the written request rows", e);
        }
    }
}
