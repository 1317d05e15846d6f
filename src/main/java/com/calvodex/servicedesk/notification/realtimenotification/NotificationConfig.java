/*
 * Keeps one shared settings object for live page notifications. getInstance creates it on first
 * use under the class lock. isPageNotificationsEnabled reads the global setting again on every
 * call, so a change takes effect without a restart. getColumnObject hands each caller its own copy
 * of a fixed table that maps a request history operation to a message type.
 */
package com.calvodex.servicedesk.notification.realtimenotification;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Settings of live page notifications: whether other viewers of a request page are told of changes
 * (global config PageNotifications in category Notification, on unless set to false), and which message
 * type each request history operation sends.
 */
public class NotificationConfig
{
    private static Logger logger = Logger.getLogger(NotificationConfig.class.getName());
    /**
     * Set on the first getInstance call; the synchronized getter keeps two threads from each
     * making an instance.
     */
    private static NotificationConfig notificationConfig = null;
    /**
     * Several operations share one type: CLOSE and RESOLVED both send request-close, and DELETE
     * and TRASH both send request-delete.
     */
    private final JSONObject columnObject = new JSONObject()
            .put("UPDATE", "request-update")
            .put("CLOSE", "request-close")
            .put("RESOLVED", "request-close")
            .put("REOPEN", "request-reopen")
            .put("ASSIGN", "request-assign")
            .put("NOTIFICATION", "reply-add")
            .put("DELETE", "request-delete")
            .put("TRASH", "request-delete");

    public static synchronized NotificationConfig getInstance()
    {
        if (notificationConfig == null) {
            notificationConfig = new NotificationConfig();
        }
        return notificationConfig;
    }

    public boolean isPageNotificationsEnabled()
    {
        try {
            // Only the text false, in any letter case, turns notifications off; a missing value or
            // any other value keeps them on.
            return !"false".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("PageNotifications", "Notification"));
        }
        catch (Exception e) {
            logger.log(Level.FINE, "No page notification setting", e);
            // A failed lookup also counts as enabled, so errors leave notifications running.
            return true;
        }
    }

    /** Request history operation to the page message type it sends. */
    public JSONObject getColumnObject()
    {
        // Rebuilding the object from its text gives the caller a separate copy, so changes the
        // caller makes never reach the shared table.
        return new JSONObject(columnObject.toString());
    }
}
