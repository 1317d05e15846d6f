/*
 * Turns a stored notification row, plus an optional description row, into the v3 JSON shape
 * through a lazily created shared instance. The caller chooses whether the sent time is the raw
 * stored value or the object built by SDPAPIUtil.getDateTimeObject.
 */
package com.calvodex.servicedesk.api.v3.util.notification;

import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Notifications (mails sent or received on a record) as v3 JSON.
 */
public class NotificationAPIUtil
{
    private static Logger logger = Logger.getLogger(NotificationAPIUtil.class.getName());
    private static NotificationAPIUtil notificationAPIUtil = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized NotificationAPIUtil getInstance()
    {
        if (notificationAPIUtil == null) {
            notificationAPIUtil = new NotificationAPIUtil();
        }
        return notificationAPIUtil;
    }

    /**
     * The notification row (and its description row, when given) as JSON: id, subject, type, sender, sent
     * time, message id, whether it has attachments and its description; times in the API's date form when
     * formatted.
     */
    public JSONObject notificationRowToJSONObject(Row notificationRow, Row descriptionRow, boolean formatted)
    {
        JSONObject json = new JSONObject();
        json.put("id", notificationRow.get("NOTIFICATIONID"));
        json.put("subject", notificationRow.get("NOTIFICATIONTITLE"));
        json.put("type", notificationRow.get("NOTIFICATIONTYPE"));
        json.put("message_id", notificationRow.get("MESSAGEID"));
        // Only a stored Boolean true gives true; null or any other value gives false.
        json.put("has_attachments", Boolean.TRUE.equals(notificationRow.get("HASATTACHMENT")));
        Object sender = notificationRow.get("SENDERID");
        // A missing sender is written as JSON null rather than left out, and a present one is
        // wrapped as {id} with the id as a string.
        json.put("from", sender == null ? JSONObject.NULL : new JSONObject().put("id", sender.toString()));
        Object date = notificationRow.get("NOTIFICATIONDATE");
        if (formatted) {
            JSONObject time = SDPAPIUtil.getDateTimeObject(date);
            json.put("sent_time", time == null ? JSONObject.NULL : time);
        }
        else {
            json.put("sent_time", date == null ? JSONObject.NULL : date);
        }
        // Without a description row the key is left out entirely, unlike the null-valued keys
        // above.
        if (descriptionRow != null) {
            json.put("description", descriptionRow.get("DESCRIPTION"));
        }
        return json;
    }
}
