/*
 * Works with notification templates kept in NotificationContent: reading one by type or id,
 * telling whether a type is on, deleting one with an API result, and naming modules and types. To
 * fill a template, the getReplaceListFor methods give the column names a notification may use as $
 * variables. getReplacedString then puts each used variable's value from a DataObject into the
 * text, and replaceLink puts in the record's web link. One lazily created instance serves the
 * instance methods; the static ones need none.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notification templates of the helpdesk (NotificationContent): their texts and switches, the
 * $variables each kind of notification may use, and filling those into a template.
 */
public class NotificationUtil {

    private static Logger logger = Logger.getLogger(NotificationUtil.class.getName());

    private static NotificationUtil notificationUtil = null;

    private NotificationUtil() {
    }

    public static synchronized NotificationUtil getInstance() {
        if (notificationUtil == null) {
            notificationUtil = new NotificationUtil();
        }
        return notificationUtil;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /** The template of the notification type. */
    public DataObject getNotificationDetails(String notificationType) throws Exception {
        // Returns every NotificationContent row of the type together as one DataObject.
        return DataAccess.get("NotificationContent", eq("NotificationContent", "NOTIFICATIONTYPE", notificationType));
    }

    /** Whether the notification type is switched on (an unknown type is on). */
    public boolean isNotificationEnabled(String notificationType) throws Exception {
        Row row = DBUtilities.getInstance().getTheFirstRow("NotificationContent", eq("NotificationContent", "NOTIFICATIONTYPE", notificationType));
        // On unless ISENABLED is an explicit FALSE; no row and a null flag both count as on.
        return row == null || !Boolean.FALSE.equals(row.get("ISENABLED"));
    }

    /** The template as {id, subject, content, module, type, enabled, notify_to: {users, xpaths}}. */
    public static JSONObject getNotificationTemplateDetails(Long contentId) throws Exception {
        Row row = DBUtilities.getInstance().getTheFirstRow("NotificationContent", eq("NotificationContent", "NOTIFICATIONCONTENTID", contentId));
        if (row == null) {
            // Null, not an empty object, when the id matches no template.
            return null;
        }
        // whom it goes to: its escalation rows, a user each or an xpath each
        JSONArray users = new JSONArray();
        JSONArray xpaths = new JSONArray();
        // A template without ESCALATETOID leaves both lists empty and runs no query.
        Iterator rows = row.get("ESCALATETOID") == null ? null : DataAccess.get("EscalateToN", eq("EscalateToN", "ESCALATETOID", row.get("ESCALATETOID"))).getRows("EscalateToN");
        while (rows != null && rows.hasNext()) {
            Row to = (Row) rows.next();
            // XPATH wins when a row has both, and a row with neither is left out.
            if (to.get("XPATH") != null) {
                xpaths.put(new JSONObject().put("xpath", to.get("XPATH")));
            } else if (to.get("USERID") != null) {
                Long userId = (Long) to.get("USERID");
                // Each user is written with the id as a string, plus a name and mail address
                // looked up for that user alone.
                users.put(new JSONObject().put("id", userId.toString()).put("name", ServiceDeskUtil.getInstance().getUserName(userId)).put("email_id", ServiceDeskUtil.getInstance().getUserEMailID(userId)));
            }
        }
        // Columns are copied as stored; org.json drops any key put with a null value, such as a
        // missing subject.
        return new JSONObject().put("id", contentId).put("subject", row.get("SUBJECT")).put("content", row.get("CONTENT"))
                .put("module", row.get("MODULE")).put("type", row.get("NOTIFICATIONTYPE")).put("enabled", row.get("ISENABLED"))
                .put("notify_to", new JSONObject().put("users", users).put("xpaths", xpaths));
    }

    /** Deletes the template; the result fails when there was none. */
    public static APIResult deleteNotificationTemplate(Long contentId) throws Exception {
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("notification_template");
        EntityMessages messages = new EntityMessages(contentId);
        Criteria criteria = eq("NotificationContent", "NOTIFICATIONCONTENTID", contentId);
        // Checked first so that an unknown id gives a not-found failure message instead of a
        // delete that quietly matches nothing.
        if (DataAccess.get("NotificationContent", criteria).isEmpty()) {
            messages.addLocalizedMesasge(MessageType.FAILED, "sdp.api.error.resource.notfound");
        } else {
            DataAccess.delete(criteria);
            messages.addLocalizedSuccessMessage("sdp.api.notification.template.deleted");
        }
        response.addMessages(messages);
        return new APIResult(response);
    }

    /** The notification module of an API entity ("request" gives "Request"). */
    public static String getNotificationModuleNameForEntityName(String entityName) {
        // Null and empty come back unchanged.
        if (entityName == null || entityName.isEmpty()) {
            return entityName;
        }
        // Drops one trailing s and raises the first letter: "changes" gives "Change" and "problem"
        // gives "Problem".
        String name = entityName.replaceAll("s$", "");
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /** The type a template of the record takes ("Approval_Statement" of statement 42 gives "Approval_Statement_42"). */
    public String getNotificationTypeName(String type, Long parentId) {
        // A null parent id leaves the type as it is.
        return parentId == null ? type : type + "_" + parentId;
    }

    /** Variables of change notifications. */
    public ArrayList getReplaceListForChange() {
        // A new list on each call, so a caller may add to it without affecting other callers.
        return new ArrayList(Arrays.asList("CHANGEID", "TITLE", "DESCRIPTION", "CHANGETYPEID", "PRIORITYID", "IMPACTID", "URGENCYID", "RISKID",
                "SCHEDULEDSTARTTIME", "SCHEDULEDENDTIME", "WFSTATUSID", "WFSTAGEID", "TECHNICIANID", "INITIATORID", "SITEID", "CREATEDTIME"));
    }

    /** Variables of problem notifications. */
    public ArrayList getReplaceListForProblem() {
        return new ArrayList(Arrays.asList("PROBLEMID", "TITLE", "DESCRIPTION", "PRIORITYID", "IMPACTID", "URGENCYID", "STATUSID",
                "TECHNICIANID", "SITEID", "REPORTEDTIME", "DUEBYTIME"));
    }

    /** Variables of approval notifications. */
    public ArrayList getReplaceListForRequestApproval() {
        return new ArrayList(Arrays.asList("WORKORDERID", "TITLE", "DESCRIPTION", "REQUESTERID", "CREATEDTIME", "APPROVERID", "STATUSID", "COMMENTS"));
    }

    /** The text with each $VARIABLE replaced by the value of that column in the DataObject's rows. */
    public String getReplacedString(String text, DataObject dataObject, ArrayList variables, boolean html) throws Exception {
        // Null text or a null DataObject returns the text unchanged.
        if (text == null || dataObject == null) {
            return text;
        }
        String result = text;
        for (Object variable : variables) {
            String column = variable.toString();
            // Variables that do not appear in the text are skipped without any lookup.
            if (!result.contains("$" + column)) {
                continue;
            }
            Object value = null;
            // Looks at the first row of each table in the DataObject's order. The first row that
            // holds the column gives the value, so a column present in two tables takes the
            // earlier table's value.
            for (String table : dataObject.getTableNames()) {
                Row row = dataObject.getRow(table);
                if (row != null && row.hasValue(column)) {
                    value = row.get(column);
                    break;
                }
            }
            // Null becomes empty. A column ending in TIME with a Long value, such as CREATEDTIME,
            // is shown as formatted time instead of milliseconds; anything else uses toString.
            String shown = value == null ? "" : (column.endsWith("TIME") && value instanceof Long
                    ? ServiceDeskUtil.getTimeAsString(null, (Long) value, "") : value.toString());
            // A literal replace of every occurrence, so $TITLE also matches the start of any
            // longer $TITLE... word. With html set, the value is escaped first, so < and & in
            // record text show as text.
            result = result.replace("$" + column, html ? StringEscapeUtils.escapeHtml4(shown) : shown);
        }
        return result;
    }

    /** The text with $Link replaced by the link to the record of the module. */
    public String replaceLink(String text, Long id, String module) {
        if (text == null) {
            return null;
        }
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // Change and Problem, in any letter case, pick their detail pages; any other module, null
        // included, gets the request page. Problem with id 7 gives ProblemDetails.cc?PROBLEMID=7.
        String page = "Change".equalsIgnoreCase(module) ? "/ChangeDetails.cc?CHANGEID=" : "Problem".equalsIgnoreCase(module)
                ? "/ProblemDetails.cc?PROBLEMID=" : "/WorkOrder.do?woMode=viewWO&woID=";
        logger.log(Level.FINEST, "Link of {0} {1}", new Object[]{module, id});
        return text.replace("$Link", sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + page + id);
    }
}
