package com.calvodex.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Keeps the cached unread bell notification counts (USER_NOTIFICATION_COUNT) in step when notifications
 * are added, and hands the added notifications on to the phones.
 */
public class NotificationOperationHandler
{
    private static Logger logger = Logger.getLogger(NotificationOperationHandler.class.getName());
    private static NotificationOperationHandler notificationOperationHandler = null;

    public static synchronized NotificationOperationHandler getInstance()
    {
        if (notificationOperationHandler == null) {
            notificationOperationHandler = new NotificationOperationHandler();
        }
        return notificationOperationHandler;
    }

    /**
     * Raises the cached unread count of each user who got one of the added notifications
     * (UserNotifications rows), and pushes each added notification (DynamicNotifications row) to
     * its users' phones.
     */
    public void updateUserNotificationsCache(DataObject addedDO) throws Exception
    {
        for (Iterator it = addedDO.getRows("DynamicNotifications"); it.hasNext();) {
            NotificationActionInvoker.getInstance().pushNotification((Long) ((Row) it.next()).get("DYNAMICNOTIFICATIONID"));
        }
        HashMap counts = CacheUtil.getFromCache("USER_NOTIFICATION_COUNT");
        if (counts == null || !addedDO.containsTable("UserNotifications")) {
            return;
        }
        for (Iterator it = addedDO.getRows("UserNotifications"); it.hasNext();) {
            Row row = (Row) it.next();
            Object userId = row.get("USERID");
            Object count = counts.get(userId);
            counts.put(userId, count == null ? Integer.valueOf(1) : Integer.valueOf(((Number) count).intValue() + 1));
        }
        List<String> tables = new ArrayList<>();
        tables.add("UserNotifications");
        CacheUtil.addToCache("USER_NOTIFICATION_COUNT", counts, tables);
    }
}
