/*
 * Keeps the notification templates of workflow statements in step with the statements. Before an
 * add or update of an Approval or Stage statement, addEditNotificationTemplate moves subject,
 * content and notify_to out of the bean (Approval) or out of each overriding status (Stage). It
 * queues them as sub-requests on the current API request that create a new
 * user_notification_template or edit the linked one. After an update or delete,
 * removeNotificationTemplate deletes templates no longer used, failing with error 4004 when a
 * delete fails.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatementListener implements EntityListener {
    private static final Logger LOGGER = Logger.getLogger(StatementListener.class.getName());

    /**
     * Runs before the write so template fields can be stripped from the bean and sub-requests
     * attached to the request before it is stored.
     */
    public void beforeDBEvent(EntityEvent event) throws Exception {
        if (EventType.ADD.equals(event.getType()) || EventType.UPDATE.equals(event.getType())) {
            String statementType = event.new_beanobj.getJSONObject("type").getString("name");
            if (Arrays.asList(new String[]{"Approval", "Stage"}).contains(statementType)) {
                addEditNotificationTemplate(event);
            }
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        // The type is read from the old bean, because a delete has only the old state and an
        // update may need to drop templates of old statuses.
        if (EventType.DELETE.equals(event.getType()) || EventType.UPDATE.equals(event.getType())) {
            String statementType = event.old_ro_beanobj.getJSONObject("type").getString("name");
            if (Arrays.asList(new String[]{"Approval", "Stage"}).contains(statementType)) {
                removeNotificationTemplate(event);
            }
        }
    }

    /**
     * Returns false, so no notification is requested when deleting a statement fails.
     */
    public boolean isNotificationNeededForDeleteFailure() {
        return false;
    }

    /**
     * Builds one template sub-request for an Approval statement, or one per status with
     * override_notification set for a Stage statement; each carries an existing notification
     * content id to edit, or module and type for a new template.
     */
    private static void addEditNotificationTemplate(EntityEvent event) throws Exception {
        APIRequest request = event.request;
        EventType eventType = event.getType();
        StatementBean newBean = (StatementBean) event.new_beanobj;
        StatementBean oldBean = (StatementBean) event.old_ro_beanobj;

        String statementType = newBean.getType().getString("name");
        // Only an update has an existing statement id to pass; on add it stays null.
        Long statementId = (eventType.equals(EventType.UPDATE) ? oldBean.getId() : null);

        if (statementType.equals("Approval")) {
            JSONObject inputJSON = new JSONObject();
            inputJSON.put("subject", newBean.optString("subject"));
            inputJSON.put("content", newBean.optString("content"));
            inputJSON.put("notify_to", newBean.optJSONObject("notify_to"));
            // The template fields are removed so they are not stored on the statement itself and
            // travel only through the sub-request.
            for (String field : new String[]{"subject", "content", "notify_to"}) {
                newBean.remove(field);
            }

            Long notificationContentId = null;
            // On add, or when the old bean has no notification_content_id, the id stays null and a
            // new template is created instead of edited.
            if (eventType.equals(EventType.UPDATE) && oldBean.has("notification_content_id")) {
                notificationContentId = oldBean.optLong("notification_content_id");
            }

            // A new template needs its module, mapped from the statement's module name, and a type
            // derived from the statement type; an edit sends neither.
            if (notificationContentId == null) {
                inputJSON.put("module", NotificationUtil.getNotificationModuleNameForEntityName(newBean.getJSONObject("module").getString("name")))
                        .put("type", WorkflowUtil.getNotificationTemplateType(statementType));
            }
            StatementListener.addNotificationContentSubRequest(event.request, statementId, inputJSON, notificationContentId);

        } else if (statementType.equals("Stage")) {
            // Each status is handled on its own; optBoolean treats a missing override_notification
            // as false, so such statuses get no template.
            JSONArray statuses = newBean.optJSONArray("statuses");
            for (int statusIndex = 0; statusIndex < statuses.length(); statusIndex++) {
                JSONObject statusNew = statuses.getJSONObject(statusIndex);
                Long statusId = statusNew.getLong("id");
                Boolean overrideNotification = statusNew.optBoolean("override_notification");

                if (overrideNotification) {
                    JSONObject inputJSON = new JSONObject();
                    // Unlike the Approval branch, subject and content are read with getString, so
                    // an overriding status must carry both or the JSON library throws.
                    inputJSON.put("subject", statusNew.getString("subject"));
                    inputJSON.put("content", statusNew.getString("content"));
                    inputJSON.put("notify_to", statusNew.optJSONObject("notify_to"));
                    statusNew.remove("subject");
                    statusNew.remove("content");
                    statusNew.remove("notify_to");

                    Long notificationContentId = null;
                    // On update the old status with the same id is looked up; its template is
                    // reused only if it also overrode the notification and recorded a
                    // notification_content_id, e.g. a status turning override on for the first
                    // time gets a new template.
                    if (eventType.equals(EventType.UPDATE)) {
                        JSONArray statusesOld = oldBean.optJSONArray("statuses");
                        JSONObject statusOld = null;
                        for (int oldStatusIndex = 0; oldStatusIndex < statusesOld.length(); oldStatusIndex++) {
                            if (statusesOld.getJSONObject(oldStatusIndex).getLong("id") == statusId) {
                                statusOld = statusesOld.getJSONObject(oldStatusIndex);
                                break;
                            }
                        }
                        if (statusOld != null && statusOld.optBoolean("override_notification") && statusOld.has("notification_content_id")) {
                            notificationContentId = statusOld.getLong("notification_content_id");
                        }
                    }

                    if (notificationContentId == null) {
                        // The template type here also depends on the status id, so each overriding
                        // status gets its own type.
                        inputJSON.put("module", NotificationUtil.getNotificationModuleNameForEntityName(newBean.getJSONObject("module").getString("name")))
                                .put("type", WorkflowUtil.getNotificationTemplateType(statementType, statusId));
                    }

                    // Every overriding status adds a separate sub-request, all sharing the same
                    // statementId.
                    StatementListener.addNotificationContentSubRequest(request, statementId, inputJSON, notificationContentId);
                }
            }
        }
    }

    /**
     * Wraps the template JSON as input for the user_notification_template entity, keyed by
     * notificationContentId when editing, and attaches it to the parent request under the
     * statement's notification_template field; the operation is set to ADD only when there is no
     * existing id.
     */
    private static void addNotificationContentSubRequest(APIRequest request,
            Long statementId, JSONObject inputJSON, Long notificationContentId) throws Exception {

        InputData inputDataNot = new InputData(inputJSON, Entity.getByName("user_notification_template"), notificationContentId);
        Field fieldNotif = EntityFields.getFieldByName(Entity.getByName("statement"), "notification_template");
        APIRequest subrequest = request.addSubRequest(fieldNotif, inputDataNot, true);
        if (notificationContentId == null) {
            subrequest.operation = EntityOperation.ADD;
        }
    }

    /**
     * On delete of an Approval statement, deletes its single linked template; an Approval update
     * removes nothing here. For a Stage statement, deletes every overriding status's template on
     * delete, and on update only those of old overriding statuses no longer overriding under the
     * same id in the new statuses.
     */
    private static void removeNotificationTemplate(EntityEvent event) throws Exception {
        EventType eventType = event.getType();
        StatementBean oldBean = (StatementBean) event.old_ro_beanobj;
        StatementBean newBean = (StatementBean) event.new_beanobj;
        String statementType = oldBean.getType().getString("name");

        if (eventType.equals(EventType.DELETE) && "Approval".equals(statementType)) {
            Long notificationContentId = null;
            if (oldBean.has("notification_content_id")) {
                notificationContentId = oldBean.optLong("notification_content_id");
            }

            if (notificationContentId != null) {
                APIResult result = NotificationUtil.deleteNotificationTemplate(notificationContentId);
                // A FAILED final status is logged and turned into an exception that propagates out
                // of afterDBEvent.
                if (result.er.getFinalStatus() == MessageType.FAILED) {
                    LOGGER.log(Level.SEVERE, "Error while deleting notification content: {0}", new Object[]{notificationContentId});
                    throw new SDPAPIException("sdp.admin.workflow.statement.deletenotificationcontenterror", 4004);
                }
            }
        } else if ("Stage".equals(statementType)) {
            if (eventType.equals(EventType.DELETE)) {
                JSONArray statusesOld = oldBean.optJSONArray("statuses");
                for (int oldStatusIndex = 0; oldStatusIndex < statusesOld.length(); oldStatusIndex++) {
                    Boolean oldOverrideNotification = statusesOld.getJSONObject(oldStatusIndex).optBoolean("override_notification");
                    if (oldOverrideNotification) {
                        // An overriding old status is expected to hold notification_content_id;
                        // getLong throws if it is absent.
                        Long notificationId = statusesOld.getJSONObject(oldStatusIndex).getLong("notification_content_id");
                        if (notificationId != null) {
                            APIResult result = NotificationUtil.deleteNotificationTemplate(notificationId);
                            if (result.er.getFinalStatus() == MessageType.FAILED) {
                                LOGGER.log(Level.SEVERE, "Error while deleting notification content: {0}", new Object[]{notificationId});
                                throw new SDPAPIException("sdp.admin.workflow.statement.deletenotificationcontenterror", 4004);
                            }
                        }
                    }
                }
            } else if (eventType.equals(EventType.UPDATE)) {
                JSONArray statusesOld = oldBean.optJSONArray("statuses");
                JSONArray statusesNew = newBean.optJSONArray("statuses");
                // For example, old status 7 with override and new status 7 without it leaves
                // toBeDeleted true and its template is deleted, while new status 7 still
                // overriding keeps it, matching the reuse in addEditNotificationTemplate.
                for (int oldStatusIndex = 0; oldStatusIndex < statusesOld.length(); oldStatusIndex++) {
                    Long oldStatusId = statusesOld.getJSONObject(oldStatusIndex).getLong("id");
                    Boolean oldOverrideNotification = statusesOld.getJSONObject(oldStatusIndex).optBoolean("override_notification");
                    if (oldOverrideNotification) {
                        boolean toBeDeleted = true;
                        // The scan stops as soon as a still-overriding match is found.
                        for (int newStatusIndex = 0; newStatusIndex < statusesNew.length() && toBeDeleted; newStatusIndex++) {
                            Long newStatusId = statusesNew.getJSONObject(newStatusIndex).getLong("id");
                            Boolean newOverrideNotification = statusesNew.getJSONObject(newStatusIndex).optBoolean("override_notification");
                            if (newStatusId.equals(oldStatusId) && newOverrideNotification) {
                                toBeDeleted = false;
                            }
                        }
                        if (toBeDeleted) {
                            Long notificationId = statusesOld.getJSONObject(oldStatusIndex).getLong("notification_content_id");
                            if (notificationId != null) {
                                APIResult result = NotificationUtil.deleteNotificationTemplate(notificationId);
                                if (result.er.getFinalStatus() == MessageType.FAILED) {
                                    LOGGER.log(Level.SEVERE, "Error while deleting notification content: {0}", new Object[]{notificationId});
                                    throw new SDPAPIException("sdp.admin.workflow.statement.deletenotificationcontenterror", 4004);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
