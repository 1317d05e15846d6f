/*
 * Fills notification templates and related lists, mostly by delegating. The template texts come
 * from NotificationFactory, the on/off check and the $COLUMN replacement from NotificationUtil,
 * and the option lists from DBUtilities. getNotificationString gathers the columns of each table's
 * row in a record's DataObject before handing the template over, while getRejectNotificationString
 * replaces variables itself from a map. notifyRequesterAccountAutoAssociation reads the
 * RequesterAccountAutoAssociation texts and mails them through NotificationFactory.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Fills notification templates: $COLUMN variables from a record's rows, user variables of
 * rejection mails, and the options offered for a kind of value.
 */
public class NotificationStringParser {

    private static NotificationStringParser notificationStringParser = null;

    private NotificationStringParser() {
    }

    public static synchronized NotificationStringParser getInstance() {
        if (notificationStringParser == null) {
            notificationStringParser = new NotificationStringParser();
        }
        return notificationStringParser;
    }

    /**
     * String.valueOf turns the type object into the lookup key, so a null type looks up the text
     * "null".
     */
    public String getSubjectConfiguration(Object notificationType) throws Exception {
        return NotificationFactory.getInstance().getSubjectConfiguration(String.valueOf(notificationType));
    }

    public String getContentConfiguration(Object notificationType) throws Exception {
        return NotificationFactory.getInstance().getContentConfiguration(String.valueOf(notificationType));
    }

    public boolean isNotificationEnabled(String notificationType) throws Exception {
        return NotificationUtil.getInstance().isNotificationEnabled(notificationType);
    }

    /** The template with each $COLUMN replaced by the value of that column in the record's rows. */
    public String getNotificationString(DataObject recordDO, String template, boolean html, Long userId, String module) throws Exception {
        // A null template or record returns the template unchanged, so null in gives null out.
        if (template == null || recordDO == null) {
            return template;
        }
        ArrayList columns = new ArrayList();
        // getRow takes one row per table, so only the first row of each table contributes column
        // names; tables without rows are skipped.
        for (String table : recordDO.getTableNames()) {
            Row row = recordDO.getRow(table);
            if (row != null) {
                columns.addAll(row.getColumns());
            }
        }
        return NotificationUtil.getInstance().getReplacedString(template, recordDO, columns, html);
    }

    /** The rejection text with $subject, $first_name, $middle_name and $last_name filled. */
    public String getRejectNotificationString(String template, HashMap values) {
        if (template == null) {
            return null;
        }
        String text = template;
        // Each key is replaced as "$" plus the key, at every occurrence, and a null value removes
        // the variable. Example: {first_name: null} turns "Dear $first_name" into "Dear ".
        for (Object key : values.keySet()) {
            Object value = values.get(key);
            text = text.replace("$" + key, value == null ? "" : value.toString());
        }
        return text;
    }

    public ArrayList getOptionsForType(HttpServletRequest request, String type) throws Exception {
        return getOptionsForType(request, type, false);
    }

    /** The options of a kind of value ("Change_Status": the change statuses) as list items. */
    public ArrayList getOptionsForType(HttpServletRequest request, String type, boolean withEmpty) throws Exception {
        HashMap options = new HashMap();
        // Only "Change_Status" (case ignored) reads Change_StatusDefinition keyed by WFSTATUSID;
        // every other type, null included, gets StatusDefinition keyed by STATUSID.
        if ("Change_Status".equalsIgnoreCase(type)) {
            options.putAll(DBUtilities.getInstance().getKeyValueListAsHashtable("Change_StatusDefinition", null, "WFSTATUSID", "STATUSNAME"));
        } else {
            options.putAll(DBUtilities.getInstance().getKeyValueListAsHashtable("StatusDefinition", null, "STATUSID", "STATUSNAME"));
        }
        ArrayList list = ServiceDeskUtil.getAsArrayList(options);
        // The blank item goes in at index 0 so it comes before all statuses.
        if (withEmpty) {
            CommonListForm none = new CommonListForm();
            none.setId("");
            none.setName("");
            list.add(0, none);
        }
        return list;
    }

    /** Tells the requester that they were put in an account (mail of RequesterAccountAutoAssociation). */
    public void notifyRequesterAccountAutoAssociation(JSONObject user) throws Exception {
        // Without an email_id key, optString returns the null default and no mail is sent.
        String mail = user.optString("email_id", null);
        if (mail == null) {
            return;
        }
        String[] text = NotificationFactory.getInstance().getNotificationContent("RequesterAccountAutoAssociation", null);
        // Sent only when the type has a configured subject; a missing content is sent as an empty
        // body. Passing null Properties leaves the texts unreplaced.
        if (text[0] != null) {
            NotificationFactory.getInstance().sendMailNotification(mail, text[0], text[1] == null ? "" : text[1]);
        }
    }
}
