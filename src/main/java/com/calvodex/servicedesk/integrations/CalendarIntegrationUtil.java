/*
 * Connects an external calendar service with technician leave records, in both directions.
 * Incoming webhook calls reach msCalendar through handleRequest; it answers subscription
 * validation, lets admins rebuild or drop subscriptions, refreshes the access token, or queues
 * each change notification as a background job that names readEvents. readEvents fetches the
 * event, and all-day out-of-office events become leave rows through updateLeave, linked by
 * "Calendar" fields data keyed on the event id. In the other direction, calendarInegration pushes
 * leave creates, updates and deletes to the technician's calendar. userHandle, userSubscription
 * and subscriptionAction keep one subscription per technician as "user" fields data, and
 * getAccessToken stores a fresh token in all four service actions so callers can retry once.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.LeaveUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-call state, so one shared instance serves every request and job; the only shared
 * lock is the instance monitor used in readEvents.
 */
public class CalendarIntegrationUtil implements AppIntegrationHandler {

    /**
     * Created on the first getInstance call and reused after that; readEvents synchronizes on this
     * object.
     */
    private static CalendarIntegrationUtil ciUtil;

    public static CalendarIntegrationUtil getInstance() throws Exception {
        if (ciUtil == null) {
            ciUtil = new CalendarIntegrationUtil();
        }
        return ciUtil;
    }

    /**
     * An empty body becomes "{}" so the JSONObject constructor still gets a valid object. The type
     * argument is not used.
     */
    @Override
    public JSONObject handleRequest(HttpServletRequest request, String body, String type) throws Exception {
        return msCalendar(request, new JSONObject(body.isEmpty() ? "{}" : body));
    }

    /**
     * The branches are tested in order and the first match wins, so a validationToken parameter is
     * answered even when the body also carries notifications. Every branch except the notification
     * one returns a JSON object whose "content" holds either text or a serialized JSON string.
     */
    public JSONObject msCalendar(HttpServletRequest request, JSONObject body) throws Exception {
        JSONObject result = new JSONObject();
        // Stays "" when no branch matches, or when a non-admin sends createSubscription or
        // deleteSubscription, so those calls get an empty content.
        String data = "";
        // A fixed success envelope, serialized into "content" for the admin subscription actions
        // and for a successful token refresh.
        JSONObject responseObject = new JSONObject("{\"response_status\":{\"messages\":[{\"status_code\":\"200\",\"type\":\"success\",\"message\":\"success\"}],\"status\":\"success\"}}");

        // The validation token is echoed back as plain text, which completes the subscription
        // handshake.
        if (request.getParameter("validationToken") != null) {
            data = request.getParameter("validationToken");
        } else if (request.getParameter("createSubscription") != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            subscriptionAction("delete");
            subscriptionAction("create");
            data = responseObject.toString();
        } else if (request.getParameter("deleteSubscription") != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            subscriptionAction("delete");
            data = responseObject.toString();
        } else if (request.getParameter("getAccessToken") != null) {
            result = getAccessToken();
            if (result.has("access_token")) {
                data = responseObject.toString();
            } else if (result.has("error_description")) {
                data = result.getString("error_description");
            }
        } else if (body.has("value")) {
            JSONArray notifications = body.getJSONArray("value");
            for (int i = 0; i < notifications.length(); i++) {
                JSONObject jobInputJson = new JSONObject();
                //Adding the api details in the input
                jobInputJson.put("moduleId", notifications.getJSONObject(i));
                jobInputJson.put("EXECUTORTYPE", "external_integration");
                jobInputJson.put("service", "mscalendar");
                jobInputJson.put("action", "readEvents");
                jobInputJson.put("module", "events");
                // Create a job - Process the notificaion event in background
                JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
            }
            // Returns 202 as soon as the jobs are queued, before any event is read; no "content"
            // key is set on this path.
            return new JSONObject().put("status", 202).put("content", "Accepted");
        }
        result.put("content", data);
        return result;
    }

    /**
     * Three modes. "delete" sends cancel notifications, removes the leave rows and returns null.
     * "update" reloads the existing TechUnavailability row and rebuilds its day rows. Any other
     * action creates a new leave. Create and update return the leave id, and any exception caught
     * at the outer level gives 0, which readEvents checks before saving a link.
     */
    private Long updateLeave(JSONObject leaveObject, Long leaveId, String action) {
       
        // Captured before anything changes, so every finally block below can restore the caller's
        // user and validation flag after notifications run as the system user.
        Long oldUserID = MDHThreadLocal.getUserId();
        Boolean skipUserValidation = MDHThreadLocal.skipUserValidation();
        try {
            Row leaveRow = null;
            HashMap map = new HashMap();

            // Set only when apply notifications should go out. A create always sets it; an update
            // sets it only when the date range moved.
            Boolean UpdateNotification = false;

            if ("delete".equals(action)) {
                // Cancel notifications run as the system user with validation skipped. They are
                // sent while the leave rows still exist, because the row removal comes afterwards
                // in finally.
                try {                    
                    MDHThreadLocal.setUserSkipValidation(true);
                    MDHThreadLocal.setUserId(ServiceDeskUtil.getInstance().getSystemUser());

                    if (LeaveUtil.getInstance().isLeaveNotificationEnabled("LeaveQueueNotification", "QueueCancelLeave")) {
                        QueueUtil.getInstance().notifyQueueLeave(leaveId, "Cancel");
                    }
                    if (LeaveUtil.getInstance().isLeaveNotificationEnabled("LeaveListNotification", "CancelLeave")) {
                        QueueUtil.getInstance().notifyListLeave(leaveId, "Cancel");
                    }
                }catch (Exception e) {
                    // A notification failure is only printed. The finally block still restores the
                    // thread-local state and removes the rows.
                    e.printStackTrace();
                } finally {
                    MDHThreadLocal.setUserId(oldUserID);
                    MDHThreadLocal.setUserSkipValidation(skipUserValidation);
                    Criteria crit = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEID"), leaveId, 0);
                    crit = new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), leaveId, 0);
                    // Runs in finally, so the rows are removed whether or not notifications
                    // succeeded.
                    ResourcesUtil.getInstance().delete(crit);
                }
                // readEvents ignores the result of a delete.
                return null;
            }

            DataObject leaveDO;
            // getLeaveDetails is read first so its FROM and TO strings can be compared with the
            // new dates. The old DateUnAvailability rows are removed before the loop below adds
            // the new range, which keeps the day rows from repeating.
            if ("update".equals(action)) {
                map = LeaveUtil.getInstance().getLeaveDetails(leaveId);
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TechUnavailability"));
                sql.addSelectColumn(Column.getColumn("TechUnavailability", "*"));
                sql.setCriteria(new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), leaveId, 0));
                leaveDO = DataAccessUtil.getInstance().get(sql);
                leaveRow = leaveDO.getRow("TechUnavailability");                
                Criteria crit = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEID"), leaveId, 0);
                ResourcesUtil.getInstance().delete(crit);
            } else {
                // A new leave names the event owner as both technician and backup technician, and
                // also as its creator.
                leaveDO = ResourcesUtil.getInstance().constructDataObject();
                leaveRow = new Row("TechUnavailability");
                leaveRow.set("TECHNICIANID", Long.valueOf(leaveObject.getLong("userId")));
                leaveRow.set("BACKUPTECHNICIANID", Long.valueOf(leaveObject.getLong("userId")));
                List tableNames = new ArrayList();
                tableNames.add("LeaveTypeDefinition");
                // Leave types are read from the cache. On a miss, getAllLeaveTypes is called to
                // fill it and the cache is read again; the first entry of the list is used as the
                // leave type.
                JSONArray allLeaveTypes = (JSONArray) CacheManager.getCacheRepository().getFromCache("SDP_LeaveObjects", tableNames, true);
                if (allLeaveTypes == null) {
                    LeaveUtil.getInstance().getAllLeaveTypes();
                    allLeaveTypes = (JSONArray) CacheManager.getCacheRepository().getFromCache("SDP_LeaveObjects", tableNames, true);
                }
                leaveRow.set("LEAVETYPEID", allLeaveTypes.get(0));
                leaveRow.set("CREATEDBY", leaveObject.getLong("userId"));
                leaveRow.set("CREATEDDATE", System.currentTimeMillis());
            }

            // The event subject becomes the leave comment in both modes, ahead of the matching
            // updateRow or addRow.
            leaveRow.set("COMMENTS", leaveObject.getString("title"));
            if ("update".equals(action)) {
                leaveDO.updateRow(leaveRow);
            } else {
                leaveDO.addRow(leaveRow);
            }
            // Adds one DateUnAvailability row per calendar day from startDate up to, but not
            // including, endDate. For example, an event from midnight of day D to midnight of day
            // D+2 adds rows for D and D+1. When endDate is not after startDate, no day rows are
            // added.
            long toDate;
            long fromDate = leaveObject.getLong("startDate");
            toDate = leaveObject.getLong("endDate");

            // Calendar.add steps by calendar day instead of a fixed 86,400,000 ms, so days stay
            // aligned when a daylight-saving shift falls inside the range.
            Calendar cal = Calendar.getInstance();
            while (fromDate < toDate) {
                Row unRow = new Row("DateUnAvailability");
                unRow.set("LEAVEID", leaveRow.get("LEAVEID"));
                unRow.set("LEAVEDATE", fromDate);
                leaveDO.addRow(unRow);
                cal.setTimeInMillis(fromDate);
                cal.add(Calendar.DATE, 1);
                fromDate = cal.getTimeInMillis();
            }
            // The event end is exclusive, so one day is subtracted to get the last leave day. For
            // example, an end at midnight of D+2 gives D+1, which is what the stored TO holds for
            // a leave ending on D+1.
            if ("update".equals(action)) {
                cal.setTimeInMillis(leaveObject.getLong("endDate"));
                cal.add(Calendar.DATE, -1);
                toDate = cal.getTimeInMillis();
                // The stored FROM and TO are "dd MMM yyyy" strings from getLeaveDetails, parsed
                // back to millis for the comparison.
                long fromOld = DateTime.dateInLong((String) map.get("FROM"), "dd MMM yyyy");
                long toOld = DateTime.dateInLong((String) map.get("TO"), "dd MMM yyyy");
                // Apply notifications are sent again only when either boundary changed; a
                // title-only change skips them.
                UpdateNotification = fromOld != leaveObject.getLong("startDate") || toOld != toDate;

                ResourcesUtil.getInstance().update(leaveDO);
            } else {
                ResourcesUtil.getInstance().add(leaveDO);
                // The id is read back from the DataObject after add, so the create path returns
                // the id that was stored.
                leaveId = (Long) leaveDO.getFirstValue("TechUnavailability", "LEAVEID");
                UpdateNotification = true;
            }
            // The same system-user swap as the delete path. Restoring in finally keeps the
            // caller's identity even when a notification throws.
            if (UpdateNotification) {
                try {
                // Invoking the Leave Notification Here
                    MDHThreadLocal.setUserSkipValidation(true);
                    MDHThreadLocal.setUserId(ServiceDeskUtil.getInstance().getSystemUser());
                    if (LeaveUtil.getInstance().isLeaveNotificationEnabled("LeaveQueueNotification", "QueueApplyLeave")) {
                        QueueUtil.getInstance().notifyQueueLeave(leaveId, "Apply");
                    }
                    if (LeaveUtil.getInstance().isLeaveNotificationEnabled("LeaveListNotification","ApplyLeave")) {
                        QueueUtil.getInstance().notifyListLeave(leaveId, "Apply");
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }finally {
                    MDHThreadLocal.setUserId(oldUserID);
                    MDHThreadLocal.setUserSkipValidation(skipUserValidation);
                }
            }
            return leaveId;
        } catch (Exception e) {
            // Every failure ends here and the method returns 0 instead of throwing, so one bad
            // event does not fail the whole job.
            e.printStackTrace();
        }
        return new Long("0");
    }

    /**
     * Handles one queued notification object: it maps the subscription to a user, fetches the
     * event, then creates, updates or removes the linked leave. The lookups in this method read
     * link data that userSubscription and calendarInegration save.
     */
    public void readEvents(JSONObject resource) throws Exception {
        IntegrationUtil integUtil = IntegrationUtil.getInstance();
        JSONObject serviceObject = integUtil.getIntegrationService("msCalendar");
        // Notifications that arrive while the integration is missing or disabled are dropped
        // without effect.
        if (serviceObject == null || !serviceObject.getBoolean("isEnabled")) {
            return;
        }
        // The reverse field data is indexed by stored value id. Under msCalendar.user, a
        // subscription id leads back to the user whose link userSubscription saved, and the first
        // entry's moduleId is that user's id.
        JSONObject data = integUtil.getReverseFieldData();

        // Getting information from API
        String subscriptionId = resource.getString("subscriptionId");

        // A notification for a subscription that has no stored link is ignored.
        if (data.optJSONObject("msCalendar") == null || data.optJSONObject("msCalendar").optJSONObject("user") == null || !data.optJSONObject("msCalendar").optJSONObject("user").has(subscriptionId)) {
            return;
        }
        String userId = data.optJSONObject("msCalendar").optJSONObject("user").getJSONArray(subscriptionId).getJSONObject(0).getString("moduleId");

        // Skipping Portal users
        Long oldHelpDesk = MDHThreadLocal.getHelpdesk();
        // The portal-requester check needs a helpdesk, so the default one is set only when none is
        // present, and the original value is restored in finally. If the check throws, the error
        // is printed and processing continues.
        try {
            if (oldHelpDesk == null) {
                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            }
            if (MDHUsers.getInstance().isPortalRequester(Long.valueOf(userId))) {
                return;
            }                                               
        }catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            MDHThreadLocal.setHelpdeskId(oldHelpDesk);
        }
        JSONObject value = new JSONObject();
        // The event id is the key of the "Calendar" link data, whose entries hold {"id": leaveId,
        // "userId": ...} under "value", along with their fieldsDataID.
        String eventId = resource.getJSONObject("resourceData").getString("id");
        String response;
        Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
        integUtil.getActionID("readEvents", serviceID);
        JSONObject payload = new JSONObject();
        JSONObject url = new JSONObject();
        // The event is read from the resource path that the notification carries, passed as the
        // request URL configuration.
        url.put("url", new JSONObject().put("resource", String.valueOf(resource.get("resource"))));
        payload.put("request_configs", url);
        response = integUtil.executeIntegrationServiceAction("readEvents", serviceID, payload);
        // getting response details
        JSONObject responseObject = new JSONObject(response);
        // An empty object is used when there are no links, so the has checks below simply fail.
        JSONObject fieldsData = integUtil.getFieldsData("msCalendar", "Calendar");
        if (fieldsData == null) {
            fieldsData = new JSONObject();
        }

        // checking id authentication id is invalid et accesstoken
        if (responseObject.has("error") && responseObject.getJSONObject("error").getString("code").equals("InvalidAuthenticationToken")) {
            // An expired token is refreshed once and the same read is repeated; a second failure
            // is handled by the error branch below.
            getAccessToken();
            response = integUtil.executeIntegrationServiceAction("readEvents", serviceID, payload);
            responseObject = new JSONObject(response);
        }
        if (!responseObject.has("error")) {

            // && binds tighter than ||. The test is: (isAllDay is present and false, or showAs is
            // not "oof"), and the change is an update, and the event is already linked. So an
            // event that stopped being an all-day out-of-office event cancels its leave and drops
            // the link.
            if ((responseObject.has("isAllDay") && responseObject.get("isAllDay").toString().equals("false") || !responseObject.getString("showAs").equals("oof")) && resource.getString("changeType").contains("update") && fieldsData.has(eventId)) {
                JSONObject fieldObject = fieldsData.getJSONObject(eventId);
                Long leaveId = fieldObject.getJSONObject("value").getLong("id");
                updateLeave(null, leaveId, "delete");
                integUtil.deleteFieldsData(fieldObject.getLong("fieldsDataID"));
                return;
            } else if (responseObject.get("isAllDay").toString().equals("false") || !responseObject.getString("showAs").equals("oof")) {
                return;
            }

            // startDate and endDate come from the event's dateTime strings parsed with
            // "yyyy-MM-dd". The end stays exclusive, which updateLeave's day loop relies on.
            JSONObject leaveObject = new JSONObject();
            leaveObject.put("title", responseObject.optString("subject"));
            leaveObject.put("endDate", DateTime.dateInLong(responseObject.getJSONObject("end").getString("dateTime"), "yyyy-MM-dd"));
            leaveObject.put("startDate", DateTime.dateInLong(responseObject.getJSONObject("start").getString("dateTime"), "yyyy-MM-dd"));
            leaveObject.put("email", responseObject.getJSONObject("organizer").getJSONObject("emailAddress").getString("address"));
            leaveObject.put("allDay", responseObject.get("isAllDay").toString());

            // getting user_id/email as moduleID
            leaveObject.put("userId", userId);

            // Locking the shared instance serializes check-then-create across jobs in this
            // process. The links are read again inside the lock, so two notifications for the same
            // new event create only one leave.
            synchronized (this) {//No I18n
                fieldsData = integUtil.getFieldsData("msCalendar", "Calendar");
                if (fieldsData == null) {
                    fieldsData = new JSONObject();
                }
                // An unlinked event becomes a new leave on either create or update. The link is
                // saved only when updateLeave returns a non-zero id.
                if (!fieldsData.has(eventId) && (resource.getString("changeType").contains("create") || resource.getString("changeType").contains("update"))) {
                    Long leaveId = updateLeave(leaveObject, null, "create");
                    if (leaveId != 0) {
                        value.put("id", leaveId);
                        value.put("userId", userId);
                        integUtil.saveFieldsData(serviceID, "Calendar", eventId, value.toString());
                    }
                }
            }
            // fieldsData here is the copy read before any create above, so an event linked just
            // now is not updated a second time.
            if (resource.getString("changeType").contains("update") && fieldsData.has(eventId)) {
                JSONObject fieldObject = fieldsData.getJSONObject(eventId);
                Long leaveId = fieldObject.getJSONObject("value").getLong("id");

                HashMap map = LeaveUtil.getInstance().getLeaveDetails(leaveId);
                // An empty map means the linked leave no longer exists. A new leave is created and
                // the old link is replaced with one pointing to it.
                if (map.size() == 0) {
                    Long newLeaveId = updateLeave(leaveObject, null, "create");
                    if (newLeaveId != 0) {
                        integUtil.deleteFieldsData(fieldObject.getLong("fieldsDataID"));
                        value.put("id", newLeaveId);
                        value.put("userId", userId);
                        integUtil.saveFieldsData(serviceID, "Calendar", eventId, value.toString());
                    }
                } else {
                    // Otherwise the existing leave is rewritten in place with the event's current
                    // title and dates.
                    updateLeave(leaveObject, leaveId, "update");
                }
            }
        } else if (responseObject.getJSONObject("error").getString("code").equals("ErrorItemNotFound")) {
            //Event Delete
            synchronized (this) {//No I18n
                // The event was not found, which is treated as a deletion. The linked leave is
                // cancelled and its link removed under the same lock as creation.
                fieldsData = integUtil.getFieldsData("msCalendar", "Calendar");
                if (fieldsData == null) {
                    fieldsData = new JSONObject();
                }
                if (fieldsData.has(eventId)) {
                    JSONObject fieldObject = fieldsData.getJSONObject(eventId);
                    Long leaveId = fieldObject.getJSONObject("value").getLong("id");
                    updateLeave(null, leaveId, "delete");
                    integUtil.deleteFieldsData(fieldObject.getLong("fieldsDataID"));
                }
            }
        }
    }

    /**
     * Keeps a user's subscription in step with user changes. For "create" the third argument is
     * the email; for "update" it is the new email; for "delete" the stored subscription id is used
     * instead.
     */
    public void userHandle(String action, Long userId, String email_id) throws Exception {
        IntegrationUtil integUtil = IntegrationUtil.getInstance();
        JSONObject serviceObject = integUtil.getIntegrationService("msCalendar");

        // For change_as_user, the Calendar link rows whose VALUE is matched against the text
        // "userId":"<id>" are deleted. This runs before the enabled check, so it happens even when
        // the integration is off.
        if (action.equals("change_as_user")) {
            Criteria crit1 = new Criteria(Column.getColumn("ServiceActionFieldsData", "VALUE"), "\"userId\":\"" + userId + "\"", 12, false);
            ResourcesUtil.getInstance().delete(crit1);
        }
        if (serviceObject == null || !serviceObject.getBoolean("isEnabled")) {
            return;
        }
        //create
        if (action.equals("create")) {
            // Both a null email and the literal text "null" skip the subscription.
            if (email_id != null && !email_id.equals("null")) {
                userSubscription("create", userId.toString(), email_id);
            }
            return;
        } else {
            //Get previous Entry
            JSONObject fieldsData = integUtil.getFieldsData("msCalendar", "user", userId.toString());
            // Holds the user's stored subscription id, or stays null when the user has no
            // subscription.
            String data = null;
            if (fieldsData != null) {
                data = fieldsData.getJSONObject("value").getString("id");
            }
            // An email change deletes the old subscription, when there is one, before creating a
            // new one for the new address.
            if (action.equals("update") && email_id != null && !email_id.isEmpty()) {
                if (data != null) {
                    userSubscription("delete", userId.toString(), data);
                }
                userSubscription("create", userId.toString(), email_id);
            }
            if (data != null && (action.equals("delete"))) {
                userSubscription("delete", userId.toString(), data);
            }
            return;
        }
    }

    /**
     * data is the email for "create" and the subscription id for "renew" and "delete". The result
     * is the parsed service response, or an empty object when the response was empty or an
     * exception was caught.
     */
    public JSONObject userSubscription(String action, String userId, String data) throws Exception {
        JSONObject responseObject = new JSONObject();
        Long oldHelpDesk = MDHThreadLocal.getHelpdesk();
        try {
            if (oldHelpDesk == null) {
                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            }
            // Portal requesters cannot hold a subscription, so any action for them becomes a
            // delete.
            if (MDHUsers.getInstance().isPortalRequester(Long.valueOf(userId))) {
                action = "delete";
            }
            IntegrationUtil integUtil = IntegrationUtil.getInstance();
            String response = "";
            Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
            Long actionID = integUtil.getActionID("subscriptionAction", serviceID);
            JSONObject req_payload = new JSONObject();
            JSONObject payload = new JSONObject();
            JSONObject actionDetails = integUtil.getFullActionDetails(actionID);

            // The expiry is now plus 2 days and 23 hours, which is 71 hours. Setting UTC
            // afterwards does not move the instant that toInstant returns.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new java.util.Date());
            cal.add(Calendar.DATE, 2);
            cal.add(Calendar.HOUR, 23);
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The stored request template is filled with the expiry, and its ${user_mail}
            // placeholder is replaced with the user's email.
            if ("create".equals(action) && data != null) {
                req_payload = actionDetails.getJSONObject("request_configs").getJSONObject("request_payload").getJSONObject("data");
                req_payload.put("expirationDateTime", cal.toInstant());
                req_payload.put("resource", req_payload.getString("resource").replace("${user_mail}", data.toString()));//No I18n
                payload.put("content", req_payload);
                response = integUtil.executeIntegrationServiceAction("subscriptionAction", serviceID, payload);
            } else if (action.equals("renew") || action.equals("delete")) {
                // Renew and delete append the subscription id to the configured URL. Renew sends a
                // PATCH with the new expiry and delete sends a DELETE with no content; both go
                // through the renewSubscription action.
                String url = actionDetails.getJSONObject("request_configs").getJSONObject("request_params").getString("url") + data;//No I18n
                String method = "PATCH";//No I18n
                if (action.equals("delete")) {
                    method = "DELETE";//No I18n
                } else {
                    req_payload.put("expirationDateTime", cal.toInstant());
                    payload.put("content", req_payload);
                }
                payload.put("request_params", new JSONObject().put("http_method", method).put("url", url));//No I18n
                response = integUtil.executeIntegrationServiceAction("renewSubscription", serviceID, payload);
            }
            // A delete can return an empty body. In that case responseObject stays empty, so the
            // checks below find nothing.
            if (!"".equals(response)) {
                responseObject = new JSONObject(response);
            }
            // getAuthentication id is invalid et accesstoken
            if (responseObject.has("error") && responseObject.getJSONObject("error").getString("code").equals("InvalidAuthenticationToken")) {//No I18n
                // After a token refresh the same payload is sent once more, through the
                // subscriptionAction action.
                getAccessToken();
                response = IntegrationUtil.getInstance().executeIntegrationServiceAction("subscriptionAction", serviceID, payload);//No I18n
                responseObject = new JSONObject(response);
            }
            // The service no longer knows this subscription, so the user's stored link is removed.
            // A failure here is only printed.
            if (responseObject.has("error") && responseObject.getJSONObject("error").optString("code", "").equals("ResourceNotFound")) {//No I18n
                try {
                    integUtil.deleteFieldsData(serviceID, "user", userId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Create responses carry the new subscription id, which is saved as the user's link.
            // Renew keeps the existing link.
            if (responseObject.has("id") && !"renew".equals(action)) {
                JSONObject value = new JSONObject().put("id", responseObject.getString("id"));//No I18n
                integUtil.saveFieldsData(serviceID, "user", userId.toString(), value.toString());
            }
            // for delete
            if ("delete".equals(action)) {
                // A delete always drops the stored link, even when the remote call failed.
                integUtil.deleteFieldsData(serviceID, "user", userId.toString());
            }
        } catch (Exception e) {
            // Errors are printed instead of thrown, so subscriptionAction keeps going through the
            // remaining users after one failure.
            e.printStackTrace();
        } finally {
            MDHThreadLocal.setHelpdeskId(oldHelpDesk);
        }
        return responseObject;
    }

    /**
     * Runs the subscription lifecycle for all users: "create", "renew", "delete", or "reupdate",
     * which is delete followed by create. It returns false only when the service is disabled for a
     * non-delete action, when reupdate's own steps return false, or when renew is skipped; caught
     * errors still return true.
     */
    public Boolean subscriptionAction(String action) {
        Long oldHelpDesk = MDHThreadLocal.getHelpdesk();
        try {
            // The default helpdesk is always forced here, unlike userSubscription, which sets it
            // only when none is present.
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            IntegrationUtil integUtil = IntegrationUtil.getInstance();
            JSONObject serviceObject = integUtil.getIntegrationService("msCalendar");
            // Delete is still allowed while the integration is disabled, so subscriptions can be
            // removed after switching it off.
            if ((serviceObject == null || !serviceObject.getBoolean("isEnabled")) && !"delete".equals(action)) {
                return false;
            }
            if ("reupdate".equals(action)) {
                return subscriptionAction("delete") && subscriptionAction("create");
            }
            Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
            integUtil.getActionID("subscriptionAction", serviceID);
            if (action.equals("create")) {
                DataObject doWO = getAllActiveUsers();
                Iterator it = doWO.getRows("AaaContactInfo");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    // Each contact row is mapped back to its user through AaaUserContactInfo. Only
                    // technicians get a subscription, using the contact's EMAILID.
                    Long userId = (Long) doWO.getValue("AaaUserContactInfo", "USER_ID", new Criteria(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"), row.get("CONTACTINFO_ID"), 0));
                    if (UserAdminUtil.getInstance().isTechnician(userId)) {
                        userSubscription("create", userId.toString(), row.get("EMAILID").toString());
                    }
                }

            } else if (action.equals("renew") || action.equals("delete")) {
                // Renewals within two days of the last one are skipped. For example, 36 hours
                // gives 129,600,000 ms / 86,400,000 = 1.5 days, which is under 2, so the method
                // returns false.
                if (action.equals("renew")) {
                    if (serviceObject.getJSONObject("configuration").has("last_renew_time")) {
                        Long lastTime = serviceObject.getJSONObject("configuration").optLong("last_renew_time");
                        Long currentTime = System.currentTimeMillis();
                        Double diff = new Double(currentTime - lastTime) / (1000 * 60 * 60 * 24);
                        if (diff < 2) {
                            return false;
                        }
                    }
                }
                //get all fields data
                JSONObject fieldsData = integUtil.getFieldsData("msCalendar", "user");
                // Every stored user link is renewed or deleted with its subscription id. The keys
                // of fieldsData are user ids.
                if (fieldsData != null) {
                    Iterator i = fieldsData.keys();
                    while (i.hasNext()) {
                        String userId = i.next().toString();
                        String data = fieldsData.getJSONObject(userId).getJSONObject("value").getString("id");
                        userSubscription(action, userId.toString(), data);
                    }
                }
                //if Renew
                if (action.equals("renew")) {
                    // The renew time is recorded only after all users were processed, which is the
                    // time the two-day check above reads.
                    serviceObject = integUtil.getIntegrationServiceConfiguration("msCalendar");
                    serviceObject.put("last_renew_time", System.currentTimeMillis());
                    integUtil.updateIntegrationServiceConfiguration(serviceObject, serviceID);
                }
            }
        } catch (Exception e) {
            // The helpdesk is restored here as well as in finally; the method still returns true.
            e.printStackTrace();
            MDHThreadLocal.setHelpdeskId(oldHelpDesk);
        } finally {
            MDHThreadLocal.setHelpdeskId(oldHelpDesk);
        }
        return true;
    }

    private DataObject getAllActiveUsers() throws Exception {

        // Selects users, together with their contact rows, whose STATUS is ACTIVE and that also
        // meet a condition on EMAILID. SDUser is joined to AaaUserContactInfo on USERID to
        // USER_ID, then to AaaContactInfo on CONTACTINFO_ID.
        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("SDUser"));
        sqImpl.addSelectColumn(Column.getColumn("SDUser", "*"));
        sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        String userContactID[] = {"CONTACTINFO_ID"};
        String userContactUserID[] = {"USER_ID"};
        String sdUserTable[] = {"USERID"};
        String userContactTable[] = {"CONTACTINFO_ID"};

        Join join = new Join("SDUser", "AaaUserContactInfo", sdUserTable, userContactUserID, 2);
        sqImpl.addJoin(join);
        Join join1 = new Join("AaaUserContactInfo", "AaaContactInfo", userContactID, userContactTable, 2);
        sqImpl.addJoin(join1);

        Criteria crit = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
        Criteria crit2 = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "", 1);
        sqImpl.setCriteria(crit.and(crit2));
        return DataAccessUtil.getInstance().get(sqImpl);
    }

    /**
     * Runs the getAccessToken action with no payload. On success, the new token is stored in
     * auth_details for the subscribe, renew, read and crud actions, and "encrypt_me" names its
     * path. The raw response is returned so msCalendar can look at access_token or
     * error_description.
     */
    private JSONObject getAccessToken() throws Exception {
        IntegrationUtil integUtil = IntegrationUtil.getInstance();
        Long serviceID = integUtil.getIntegrationServiceID("msCalendar");
        String response = integUtil.executeIntegrationServiceAction("getAccessToken", serviceID, null);
        JSONObject responseObject = new JSONObject(response);
        if (!responseObject.has("error")) {
            Long subscriptionactionID = integUtil.getActionID("subscriptionAction", serviceID);
            Long renewsubscriptionactionID = integUtil.getActionID("renewSubscription", serviceID);
            Long readEventsactionID = integUtil.getActionID("readEvents", serviceID);
            Long crudEventssactionID = integUtil.getActionID("crudEvents", serviceID);
            JSONObject reqConfig = new JSONObject();
            JSONObject authObject = new JSONObject();
            authObject.put("accessToken", responseObject.getString("access_token"));
            reqConfig.put("auth_details", authObject);
            reqConfig.put("encrypt_me", new JSONArray().put("auth_details.accessToken"));

            integUtil.saveServiceActionReqConfigDetails(readEventsactionID, reqConfig);
            integUtil.saveServiceActionReqConfigDetails(crudEventssactionID, reqConfig);
            integUtil.saveServiceActionReqConfigDetails(subscriptionactionID, reqConfig);
            integUtil.saveServiceActionReqConfigDetails(renewsubscriptionactionID, reqConfig);
        }
        return responseObject;
    }

    /**
     * Pushes one leave to the technician's calendar: "create" posts a new event and saves its
     * link, "update" patches the linked event, and "delete" removes it and drops the link. Every
     * error is printed, and nothing is thrown.
     */
    public void calendarInegration(String actionName, Long leaveId) {
        try {
            Long userId = null, fieldsDataId = null, serviceID, actionID;
            String email = null, eventId = null, response = null, url = null;
            HashMap leaveObject = new HashMap();

            IntegrationUtil integUtil = IntegrationUtil.getInstance();
            JSONObject serviceObject = integUtil.getIntegrationService("msCalendar");
            if (serviceObject == null || !serviceObject.getBoolean("isEnabled")) {
                return;
            }
            // Leave details are read for create and update only, since a deleted leave may no
            // longer have details to read.
            if (!actionName.equals("delete")) {
                leaveObject = LeaveUtil.getInstance().getLeaveDetails(leaveId);
                userId = (Long) leaveObject.get("TECHNICIANID");
            }
            if (!actionName.equals("create")) {
                // The reverse Calendar data is indexed by leave id. Its first entry gives the
                // linked event id (moduleId), the link's fieldsDataID and the stored userId.
                JSONObject data = integUtil.getReverseFieldData();
                data = data.optJSONObject("msCalendar").optJSONObject("Calendar");
                if (data != null && data.optJSONArray(leaveId.toString()) != null) {
                    data = data.getJSONArray(leaveId.toString()).getJSONObject(0);
                    eventId = data.optString("moduleId");
                    fieldsDataId = data.optLong("fieldsDataID");
                    userId = data.optJSONObject("value").optLong("userId");
                }
                // A delete with no linked event has nothing to remove, and an update with no link
                // is sent as a create.
                if (eventId == null && actionName.equals("delete")) {
                    return;
                }
                if (eventId == null && actionName.equals("update")) {
                    actionName = "create";
                }
            }
            // The push happens only when a user id is known and that user holds a stored
            // subscription.
            if (userId == null) {
                return;
            }
            JSONObject fieldsData = integUtil.getFieldsData("msCalendar", "user", userId.toString());
            if (fieldsData == null) {
                return;
            }
            JSONObject searchCriteria = new JSONObject();
            searchCriteria.put("field", "id");
            searchCriteria.put("condition", "is");
            searchCriteria.put("values", userId);
            // The user is fetched through the list API by id to get an email for the request URL;
            // a user without email_id is skipped.
            APIResult apiResult = SDPAPIUtil.invokeListAPICall("user", new JSONObject().put("search_criteria", searchCriteria), null, null, false, false).result;
            JSONObject resultJSON = apiResult.getResultJSON(EntityOperation.GET);
            if (!resultJSON.getJSONArray("users").getJSONObject(0).has("email_id")) {
                return;
            }
            serviceID = integUtil.getIntegrationServiceID("msCalendar");
            actionID = integUtil.getActionID("crudEvents", serviceID);

            JSONObject actionDetails = integUtil.getFullActionDetails(actionID);
            JSONObject req_config = actionDetails.getJSONObject("request_configs");
            JSONObject req_payload = req_config.getJSONObject("request_payload").getJSONObject("data");
            JSONObject payload = new JSONObject();
            JSONObject responseObject = new JSONObject();
            Calendar cal = Calendar.getInstance();
            String defaultFormat = ServiceDeskUtil.getInstance().getDateFormatForUser(MDHUsers.getInstance().getUserId());
            // Whatever the user's preference, the format ends up as "yyyy.MM.dd", and the same
            // pattern is used to write and to parse the dates below.
            if (!defaultFormat.equals("yyyy.MM.dd")) {
                defaultFormat = "yyyy.MM.dd";
            }
            SimpleDateFormat sdf = new SimpleDateFormat(defaultFormat);
            // When the leave details carry millis, FROM and TO are rebuilt as text in that
            // pattern.
            if (leaveObject.get("fromLong") != null) {
                Long fromLong = (Long) leaveObject.get("fromLong");
                Long toLong = (Long) leaveObject.get("toLong");

                String fromDate = sdf.format(new java.util.Date(fromLong));
                String toDate = sdf.format(new java.util.Date(toLong));
                leaveObject.put("FROM", fromDate);
                leaveObject.put("TO", toDate);
            }
            sdf = new SimpleDateFormat(defaultFormat);
            email = resultJSON.getJSONArray("users").getJSONObject(0).getString("email_id");
            switch (actionName) {
                case "create":
                    // The stored TO is the last leave day, but the event end is exclusive, so one
                    // day is added. For example, a leave whose TO is day D is sent with its end at
                    // day D+1.
                    cal.setTimeInMillis(DateTime.dateInLong((String) leaveObject.get("TO"), defaultFormat));
                    cal.add(Calendar.DATE, 1);
                    leaveObject.put("TO", sdf.format(new java.util.Date(cal.getTimeInMillis())));
                    req_payload.put("subject", leaveObject.get("COMMENTS"));
                    req_payload.getJSONObject("start").put("dateTime", leaveObject.get("FROM"));
                    req_payload.getJSONObject("end").put("dateTime", leaveObject.get("TO"));
                    payload.put("content", req_payload);
                    url = req_config.getJSONObject("request_params").getString("url").replace("${user}", email);
                    payload.put("request_params", new JSONObject().put("http_method", "POST").put("url", url));
                    response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
                    responseObject = new JSONObject(response);

                    // Any error on create triggers one token refresh and retry. The delete path
                    // retries only on InvalidAuthenticationToken.
                    if (responseObject.has("error")) {
                        getAccessToken();
                        response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
                        responseObject = new JSONObject(response);
                    }
                    // The new event id becomes the link key, with the leave id and user id as the
                    // value, which readEvents later matches.
                    if (responseObject.has("id")) {
                        JSONObject serviceValue = new JSONObject();
                        serviceValue.put("id", leaveId);
                        serviceValue.put("userId", userId);
                        integUtil.saveFieldsData(serviceID, "Calendar", responseObject.getString("id"), serviceValue.toString());
                    }
                    break;
                case "update":
                    cal.setTimeInMillis(DateTime.dateInLong((String) leaveObject.get("TO"), defaultFormat));
                    cal.add(Calendar.DATE, 1);
                    leaveObject.put("TO", sdf.format(new java.util.Date(cal.getTimeInMillis())));
                    req_payload.put("subject", leaveObject.get("COMMENTS"));
                    req_payload.getJSONObject("start").put("dateTime", leaveObject.get("FROM"));
                    req_payload.getJSONObject("end").put("dateTime", leaveObject.get("TO"));
                    payload.put("content", req_payload);
                    url = req_config.getJSONObject("request_params").getString("url").replace("${user}", email);
                    // Updates and deletes address the linked event by appending its id to the
                    // events URL.
                    url += "/" + eventId;
                    payload.put("request_params", new JSONObject().put("http_method", "PATCH").put("url", url));
                    response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
                    responseObject = new JSONObject(response);

                    if (responseObject.has("error")) {
                        getAccessToken();
                        response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
                    }
                    break;
                case "delete":
                    url = req_config.getJSONObject("request_params").getString("url").replace("${user}", email);//No I18n
                    url += "/" + eventId;
                    payload.put("request_params", new JSONObject().put("http_method", "DELETE").put("url", url));//No I18n
                    response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
                    if (!"".equals(response)) {
                        responseObject = new JSONObject(response);
                    }
                    if (responseObject.has("error") && responseObject.getJSONObject("error").getString("code").equals("InvalidAuthenticationToken")) {//No I18n
                        getAccessToken();
                        response = integUtil.executeIntegrationServiceAction("crudEvents", serviceID, payload);
                    }
                    // The link is removed after the delete call whatever its outcome.
                    integUtil.deleteFieldsData(new Long(fieldsDataId));
                    break;
            }
        } catch (Exception e) {
            // Failures are only printed, so a calendar error never interrupts the leave operation
            // that called this method.
            e.printStackTrace();
        }
    }

    /**
     * Returns the key used to throttle incoming webhook calls. It is the subscription id of the
     * first notification when that subscription is known, otherwise the validation token,
     * otherwise "".
     */
    public String getMSCalendarDynamicThrottleKey(HttpServletRequest request) throws Exception {
        IntegrationUtil integUtil = IntegrationUtil.getInstance();
        JSONObject serviceObject = integUtil.getIntegrationService("msCalendar");
        if (serviceObject == null || !serviceObject.getBoolean("isEnabled")) {
            return "";
        }
//        handle post call
        Object requestBody = MDHThreadLocal.getAdditionalInfo("requestBody");
        // The request body is taken from the thread-local additional info, not from the request
        // stream. Only the first notification in "value" is used.
        if (requestBody != null && !requestBody.toString().isEmpty()) {

            JSONObject body = new JSONObject(requestBody.toString());
            JSONObject resource = body.optJSONArray("value").getJSONObject(0);
            JSONObject data = integUtil.getReverseFieldData();
            // Getting information from API
            String subscriptionId = resource.getString("subscriptionId");
            if (data.optJSONObject("msCalendar") == null || data.optJSONObject("msCalendar").optJSONObject("user") == null || !data.optJSONObject("msCalendar").optJSONObject("user").has(subscriptionId)) {
                return "";
            }
            return subscriptionId;

        } else if (request.getParameter("validationToken") != null) {
            // During the validation handshake the token itself becomes the throttle key.
            return request.getParameter("validationToken");
        }

        return "";
    }
}
