/*
 * pushNotification only queues a one-time job with the notification id as its entity.
 * getNotificationJSON assembles that notification's data from DYNAMICNOTIFICATIONS and its
 * recipient user ids from USERNOTIFICATIONS. The instance is a lazily created singleton that keeps
 * no state.
 */
package com.calvodex.servicedesk.notification.plugin;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobQueue;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands bell notifications on to the users' phones: queues a push notification job for each, and
 * gathers what the job needs from it: the record it is about, its type and time, and the users to
 * notify.
 */
public class NotificationActionInvoker
{
    private static Logger logger = Logger.getLogger(NotificationActionInvoker.class.getName());
    private static NotificationActionInvoker notificationActionInvoker = null;

    public static synchronized NotificationActionInvoker getInstance()
    {
        if (notificationActionInvoker == null) {
            notificationActionInvoker = new NotificationActionInvoker();
        }
        return notificationActionInvoker;
    }

    /** The bell notification (DynamicNotifications row) with its recipients, as the push job reads it. */
    public JSONObject getNotificationJSON(Long notificationId) throws Exception
    {
        // The id is stored as text, and both queries below run on the one connection opened here.
        JSONObject json = new JSONObject().put("notificationid", String.valueOf(notificationId));
        JSONArray users = new JSONArray();
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(
                    "SELECT \"MODULE\", \"MODULEID\", \"NOTIFY_TYPE\", \"NOTIFY_TIME\", \"OWNERID\" FROM \"DYNAMICNOTIFICATIONS\" WHERE \"DYNAMICNOTIFICATIONID\" = ?")) {
                ps.setLong(1, notificationId);
                try (ResultSet rs = ps.executeQuery()) {
                    // Only the first row is read. With no row, the result carries just the id and
                    // the user list.
                    if (rs.next()) {
                        json.put("module", rs.getString(1));
                        // String.valueOf turns a NULL module id into the text null instead of
                        // leaving the key out.
                        json.put("moduleid", String.valueOf(rs.getObject(2)));
                        json.put("notificationtype", rs.getString(3));
                        // These values are put as they come. org.json's put removes the key when
                        // given null, so a NULL time or owner leaves its key absent.
                        json.put("notifytime", rs.getObject(4));
                        json.put("ownerid", rs.getObject(5));
                    }
                }
            }
            try (PreparedStatement ps = con.prepareStatement("SELECT \"USERID\" FROM \"USERNOTIFICATIONS\" WHERE \"DYNAMICNOTIFICATIONID\" = ?")) {
                ps.setLong(1, notificationId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Every recipient row adds its user id, so an unknown notification, or one
                        // without recipients, gives an empty users array.
                        users.put(rs.getLong(1));
                    }
                }
            }
        }
        json.put("users", users);
        logger.log(Level.FINE, "Push data of notification {0}: {1}", new Object[] { notificationId, json });
        return json;
    }

    /** Queues the push of the bell notification (a DynamicNotifications row) to its users' phones. */
    public void pushNotification(Long notificationId)
    {
        // Nothing is read here. Only the entity name and the id go into the job input, so this
        // call does no database work.
        JobQueue.addOneTimeJobToQueue(new JobInput(new JSONObject().put("ENTITY_NAME", "PUSHNOTIFICATION").put("ENTITY_ID", notificationId)), null,
                JobExecutorEnum.PUSH_NOTIFICATION_JOB);
    }
}
