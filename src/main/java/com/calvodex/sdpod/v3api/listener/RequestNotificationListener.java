/*
 * Adjusts and follows up on notifications (replies, conversations, drafts) posted against a parent
 * request. On add, beforeDBEvent fixes the sender, the reopen flag, the queue and sometimes the
 * notification type before the write. It stores these decisions on a notification transient object
 * kept on the API request. afterDBEvent reads the same object after the write to update the
 * request, run a custom trigger, refresh the search index and send a page message; on delete it
 * runs post-delete actions and removes the index row. The other protected overrides keep the
 * request's draft flag, draft deletion, system-notification marking and default visibility in
 * step.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.notification.realtimenotification.NotificationConfig;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Specialises NotificationListener for notifications whose parent is a work order. The parent id
 * is taken from the request's auth parent info or navigation info.
 */
public class RequestNotificationListener extends NotificationListener {
    /**
     * Only ADD events are changed here. Every decision goes into the bean or the shared transient
     * object before super.beforeDBEvent runs, so the base processing sees the final sender and
     * type.
     */
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception{
        if (EventType.ADD.equals(event.getType())) {
            NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(event.request);
            NotificationBean notificationBean =  (NotificationBean)event.new_beanobj;
            // When a draft is saved, getOldDraftForDeletion is called for this user and this
            // parent request.
            if (notificationBean.getIsDraft()) {
                RequestNotificationAPIUtil.getInstance().getOldDraftForDeletion(event.request.userId, event.request.navigationInfo.getParentId(),event.request);
            }
            boolean isTech = HdServiceDeskUtil.getInstance().isTechnicianInAPIContext();
            // A conversation posted outside technician context sends no outgoing notification.
            if(isTech == false && "conversation".equalsIgnoreCase(notificationBean.getNotificationType())){
                notifyTrans.setSkipSendNotification(Boolean.TRUE);
            }
            // For a real, non-system sender, the sender is changed only during a move (from_move
            // in the thread-local info) and only when a from-user is known. A system sender
            // becomes the system user, unless it is a chat conversation with a known from-user,
            // which keeps that user as sender.
            if(!ServiceDeskUtil.getInstance().isSystemUserInAPI() && !notifyTrans.getIsSystemUserForSender()){
                if(MDHThreadLocal.getAdditionalInfo("from_move") != null) {
                    if (notifyTrans.getFromUserId() != null) {
                        notificationBean.setSenderID(notifyTrans.getFromUserId());
                    }
                }
            } else {
               String notificationType = notificationBean.getNotificationType();
                if("chat_conversation".equals(notificationType) && notifyTrans.getFromUserId() != null) {
                    notificationBean.setSenderID(notifyTrans.getFromUserId());
                } else {
                    notificationBean.setSenderID(ServiceDeskUtil.getInstance().getSystemUser());
                }
            }
            // Records the acting user as from-user for published replies and conversations by a
            // non-system user. This is skipped for system notifications, merges, or when a
            // from-user is already set. Example: user 42 posts a non-draft reply with nothing
            // preset, so fromUserId becomes 42.
            if(notificationBean.getIsDraft() == false && ("reply".equalsIgnoreCase(notificationBean.getNotificationType()) || "conversation".equalsIgnoreCase(notificationBean.getNotificationType())) &&
                    !ServiceDeskUtil.getInstance().getSystemUser().equals(event.request.userId) &&
                    notifyTrans.getIsSystemNotification() == false && !notifyTrans.getIsFromMergeRequest() && notifyTrans.getFromUserId() == null) {
                notifyTrans.setFromUserId(event.request.userId);
            }
            WorkOrder woBean = null;
            // The work order is loaded with system scope only when no parent bean was preset and
            // the call is not from a merge. If a parent bean already exists, woBean stays null and
            // the two blocks below are skipped.
            if(notifyTrans.getParentBean() == null) {
                Long woID =event.request.authInfo!=null && event.request.authInfo.parentInfo!=null?event.request.authInfo.parentInfo.getParentId():null;
                if(woID!=null && !notifyTrans.getIsFromMergeRequest()) {
                    woBean = WorkOrderAPIUtil.getInstance().getWorkOrderOnSystemScope(woID);
                    notifyTrans.setParentBean(woBean);
                }
            }
            if (woBean != null) {
                // Mail-originated conversations never set the reopen flag. In technician context,
                // a reply reopens only when the acting user is the requester and
                // validateReOpenForRequester accepts the status and completed time. Outside that
                // context, every conversation sets the flag.
                if (!notifyTrans.getIsFromConversationMail()) {
                    if (HdServiceDeskUtil.getInstance().isTechnicianInAPIContext()) {
                        if ("reply".equalsIgnoreCase(notificationBean.getNotificationType()) && event.request.userId.equals(woBean.getRequesterID()) && (RequestNotificationAPIUtil.getInstance().validateReOpenForRequester(woBean.getStatusID(), null, woBean.getCompletedTime()))) {
                            notifyTrans.setReOpenFlag(Boolean.TRUE);
                        }
                    } else if ("conversation".equalsIgnoreCase(notificationBean.getNotificationType())) {
                        notifyTrans.setReOpenFlag(Boolean.TRUE);
                    }
                    // The queue defaults to the request's group unless one is already set or
                    // sending is skipped.
                    if (notifyTrans.getQueueId() == null && notifyTrans.getSkipSendNotification() == false) {
                        notifyTrans.setQueueId(woBean.getGroupID());
                    }
                }
            }
            if (woBean != null){
                Long fromUserId = notifyTrans.getFromUserId();
                // Falls back to the acting user when no from-user was recorded.
                fromUserId = fromUserId==null?event.request.userId:fromUserId;
                // A reply may be reclassified as a conversation based on sender, requester and
                // technician. The trigger flag set here is what lets afterDBEvent run the
                // custom-trigger workflow.
                if("reply".equals(notificationBean.getNotificationType()) && RequestNotificationAPIUtil.getInstance().checkForPossiblityOfConvType(fromUserId, woBean.getRequesterID(),woBean.getTechnicianID()) ) {
                    notificationBean.setNotificationType("conversation");
                    notifyTrans.setIsTriggerCanBeInvoked(Boolean.TRUE);
                }
                notifyTrans.setModule("request");
            }
        }
        // Called last so the base class works on the adjusted bean and transient object.
        super.beforeDBEvent(event);
    }

    /**
     * A published notification whose sender is the system user is marked as a system notification.
     * Chat conversations and conversations stay unmarked even then.
     */
    protected void setIsSystemNotificationInInput(NotificationBean notifyBean) throws Exception {
        if(notifyBean.getIsDraft() == false && HdServiceDeskUtil.getInstance().getSystemUser().equals(notifyBean.getSenderID())){
            if(!"chat_conversation".equalsIgnoreCase(notifyBean.getNotificationType()) && !"conversation".equalsIgnoreCase(notifyBean.getNotificationType())) {
                notifyBean.setIsSystemNotification(Boolean.TRUE);
            }
        }
    }

    /**
     * The current input bean is read before super.afterDBEvent runs, and its id is kept as
     * conversationId for index work. getLong throws if that JSON has no id.
     */
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        APIRequest apiRequest = event.request;
        JSONObject conversationJson = (JSONObject) apiRequest.inputData.getCurrentBeanObject();
        Long conversationId = null;
        if(conversationJson != null){
            conversationId = conversationJson.getLong("id");
        }
        NotificationBean reqNotifyBean = null;
        reqNotifyBean = (NotificationBean) event.new_beanobj;
        // The same transient object that beforeDBEvent filled; its flags drive most branches
        // below.
        NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(event.request);
        super.afterDBEvent(event);
        String notificationType = null;
        if(reqNotifyBean != null) {
            notificationType = reqNotifyBean.getNotificationType();
        }
        // ADD follow-up runs only for the request_notification entity and returns at once when
        // there is no parent request id.
        if("request_notification".equals(event.request.entity.getName()) && event.getType().equals(EventType.ADD)) {

                Long woID = apiRequest.authInfo != null && apiRequest.authInfo.parentInfo != null ? apiRequest.authInfo.parentInfo.getParentId() : null;
                if (woID == null) {
                    return;
                }
                apiRequest.inputData.getInputJSON().optJSONObject("notification");
                JSONObject requestJson = null;
                if (reqNotifyBean.getRecommendTemplateId() != null) {
                    // JSONObject.NULL.equals(null) is true, so a null requestJson becomes an empty
                    // object here. As a result, requestJson is non-null only when a recommended
                    // template was given.
                    if (JSONObject.NULL.equals(requestJson)) {
                        requestJson = new JSONObject();
                    }
                    JSONObject recommendTemplateJson = new JSONObject();
                    recommendTemplateJson.put("id", reqNotifyBean.getRecommendTemplateId());
                    requestJson.put("recommend_template", recommendTemplateJson);
                    // Writes a RECOMMEND_TEMPLATE history entry. When the chosen template equals
                    // the one from getZiaRecommendTemplateId, the suggestion is also recorded
                    // against that entry's HISTORYID.
                    DataObject historyObject = WorkOrderUtil.getInstance().addWOHistory(HdServiceDeskUtil.getInstance().getUserId(), woID, "RECOMMEND_TEMPLATE", reqNotifyBean.getRecommendTemplateId().toString());
                    Long ziaRecommendTemplateId = reqNotifyBean.getZiaRecommendTemplateId();
                    if (ziaRecommendTemplateId != null && ziaRecommendTemplateId.equals(reqNotifyBean.getRecommendTemplateId())) {
                        AIUtil.recommendAISuggestion(woID, reqNotifyBean.getRecommendTemplateId(), "template", (Long) historyObject.getFirstValue("WorkOrderHistory", "HISTORYID"));
                    }
                }
                // Parent bean set in beforeDBEvent or preset by the caller; it may be null.
                WorkOrder bean = (WorkOrder) notifyTrans.getParentBean();
                // Only replies push the recommended template to the request. This is done through
                // an internal update call as the acting user, with authorization, basic validation
                // and key tracking skipped. The work-order transient object makes that update skip
                // the template's mandatory-field checks.
                if (requestJson != null && "reply".equals(notificationType)) {
                    WorkOrderTransientObject woTrans = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(event.request);
                    woTrans.setSkipTemplateMandatoryFieldsCheck(Boolean.TRUE);
                    HashMap transObj = new HashMap();
                    transObj.put("WORKORDER_TRANSIENT_OBJECT", woTrans);
                    InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(Entity.getByName("request"), woID, requestJson).setUserId(apiRequest.userId).setSkipAuthorization(true).setSkipBasicValidation(true).setTransientObj(transObj).setTrackKeys(Boolean.FALSE).setAPIURL("/requests/" + woID).buildAndInvoke();
                    // On success, a localized update message is added to the outer response;
                    // otherwise the inner call's messages are copied over, so failures still reach
                    // the caller.
                    if (internalAPICallResult.isAPICallSuccessfull()) {
                        EntityMessages messages = new EntityMessages();
                        messages.addLocalizedSuccessMessage("sdp.requests.newrequest.updatesuccessmsg");
                        event.request.er.addMessages(messages);
                    } else {
                        event.request.er.addMessages(internalAPICallResult.getApiRequest().er.getMessages());
                    }
                }


                if ("conversation".equals(notificationType)) {
                    // True only when beforeDBEvent turned a reply into a conversation.
                    if (notifyTrans.getIsTriggerCanBeInvoked()) {
                        // Run the custom trigger with a fresh workflow transient object, then restore the original one
                        WorkFlowTransientObject workFlowTransientObject =  WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
                        try {
                            // The restore sits in finally, so it happens even if invokeWorkFlow
                            // throws, and also when bean is null and nothing runs.
                            if (bean != null) {
                                WorkFlowTransientObject reqWFTransientObject = new WorkFlowTransientObject();
                                apiRequest.setTransientValue("WORKFLOW_TRANSIENT_OBJECT", reqWFTransientObject);
                                RequestWorkFlowRuleUtil.getInstance().invokeWorkFlow(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, WorkFlowConfig.WorkFlowInvocationType.POST_DB, bean, null, EntityOperation.UPDATE, WorkOrderAPIUtil.INTERNAL_OPERATIONS.REPLY_TO_REQUEST);
                            }
                        } finally {
                            apiRequest.setTransientValue("WORKFLOW_TRANSIENT_OBJECT", workFlowTransientObject);
                        }
                    }
                }


                // System notifications and approver replies skip handleRequestData.
                if (notifyTrans.getIsSystemNotification() == false && !"approver_reply".equals(notificationType)) {
                    RequestNotificationAPIUtil.getInstance().handleRequestData(reqNotifyBean, woID, bean);
                }


                if ("conversation".equals(notificationType) || "reply".equals(notificationType)) {
                    RequestNotificationAPIUtil.getInstance().handleConversationRelatedNotifications(reqNotifyBean, woID, bean, notifyTrans);
                    // Reloads the saved notification with its work-order link, title and
                    // description, limited to non-system notifications, and adds the result to the
                    // Lucene index.
                    if (conversationId != null) {
                        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
                        Join join = new Join("Notify_WorkOrder", "RequestNotification", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
                        sql.addJoin(join);
                        join = new Join("RequestNotification", "RequestNotificationToDesc", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
                        sql.addJoin(join);
                        sql.addSelectColumn(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"));
                        sql.addSelectColumn(Column.getColumn("Notify_WorkOrder", "WORKORDERID"));
                        sql.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONID"));
                        sql.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONTITLE"));
                        sql.addSelectColumn(Column.getColumn("RequestNotification", "HELPDESKID"));
                        sql.addSelectColumn(Column.getColumn("RequestNotificationToDesc", "NOTIFICATIONID"));
                        sql.addSelectColumn(Column.getColumn("RequestNotificationToDesc", "DESCRIPTION"));
                        Criteria crit = new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONID"), conversationId, 0);
                        crit = crit.and(new Criteria(Column.getColumn("RequestNotification", "IS_SYSTEM_NOTIFICATION"), Boolean.FALSE, 0));
                        sql.setCriteria(crit);
                        DataObject convDO = DataAccessUtil.getInstance().get(sql);
                        LuceneIndexUtil.getInstance().addToIndexRecord(convDO);
                    }
                }

                // Bounced incoming mail never reopens the request. The bounce flag is read only
                // when the mail properties hold an incomingMail entry.
                Boolean isBouncedMail = Boolean.FALSE;
                HashMap mailProperties = notifyTrans.getRequestMailProperties();
                if (mailProperties != null && mailProperties.containsKey("incomingMail")) {
                    IncomingMail incomingMail = (IncomingMail) mailProperties.get("incomingMail");
                    isBouncedMail = incomingMail.isBouncedMail;
                }
                if (notifyTrans.getReOpenFlag() && !isBouncedMail) {
                    RequestNotificationAPIUtil.getInstance().setParentRequestPropertiesOnBean(bean, reqNotifyBean.getDescription(), event.request, notifyTrans.getReOpenFlag(), notifyTrans);
                }
                // Merge history is written only for merge-originated notifications that name the
                // merged request.
                if (notifyTrans.getIsFromMergeRequest() && reqNotifyBean.getMergedWOID() != null) {
                    RequestNotificationAPIUtil.getInstance().populateMergeInNotificationHistory(reqNotifyBean.getNotificationID(), reqNotifyBean.getMergedWOID(), apiRequest.userId);
                }

                // When page notifications are enabled, a reply-end page message for this request
                // goes to the acting user after a reply, conversation or approver reply.
                if (NotificationConfig.getInstance().isPageNotificationsEnabled() && ("reply".equals(reqNotifyBean.getNotificationType()) || "conversation".equals(reqNotifyBean.getNotificationType()) || "approver_reply".equals(reqNotifyBean.getNotificationType()))) {
                    Message messageObj = new Message(ServiceDeskUtil.getInstance().getUserNameFromAPIContext(), 5000L, ServiceDeskUtil.getInstance().getUserIdFromAPIContext().toString(), "request", "reply-end", woID.toString());
                    NotificationServlet.sendUserPageMessage(ServiceDeskUtil.getInstance().getUserIdFromAPIContext().toString(), messageObj, "request", woID.toString());
                }


        }else if(event.getType().equals(EventType.DELETE) && "request_notification".equals(event.request.entity.getName())){
            // The delete follow-up also needs a parent request id and does nothing without one.
            Long woID =event.request.authInfo!=null && event.request.authInfo.parentInfo!=null?event.request.authInfo.parentInfo.getParentId():null;
            if(woID==null){
                return;
            }
            // The deleted notification comes from old_ro_beanobj. The index removal below still
            // uses the type and id read at the top of the method.
            reqNotifyBean = (NotificationBean) event.old_ro_beanobj;
            RequestNotificationAPIUtil.getInstance().postDeleteActions(woID,reqNotifyBean);

            if ("conversation".equals(notificationType) || "reply".equals(notificationType)) {
                Long convIdArr[] = {conversationId};
                LuceneIndexUtil.getInstance().deleteIndexRow(convIdArr, "RequestNotification","NOTIFICATIONID");
            }
        }
    }


    /**
     * Keeps the work order's HASDRAFT flag in step. Adding always sets it true. Otherwise it is
     * cleared only when getIsDraftAvailable finds no request_draft for this user. Example:
     * moduleID 17 checks "/requests/17/drafts".
     */
    protected void updateModuleMappedFields(EntityEvent event, Long moduleID, boolean isAdd) throws Exception{
        if(!isAdd)
        {
            String apiURL = "/requests/"+moduleID+"/drafts";
            if(!NotificationV3APIUtil.getInstance().getIsDraftAvailable("request_draft", moduleID, apiURL, event.request.userId))
            {
                WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASDRAFT", Boolean.FALSE.booleanValue(), moduleID.longValue());
            }
        }else {
            WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASDRAFT", Boolean.TRUE.booleanValue(), moduleID.longValue());
        }
    }

    /**
     * When a non-system sender publishes a notification, the drafts on this request are deleted
     * and HASDRAFT is cleared. System notifications, merges, mail-originated notifications and
     * conversations leave drafts in place.
     */
    protected void deleteDrafts(EntityEvent event, Long moduleID) throws Exception{
        NotificationBean reqNotifyBean = null;
        reqNotifyBean = (NotificationBean) event.new_beanobj;
        if (!HdServiceDeskUtil.getInstance().getSystemUser().equals(reqNotifyBean.getSenderID())) {
            NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(event.request);
            if (notifyTrans.getIsSystemNotification() == false && !notifyTrans.getIsFromMergeRequest() && !notifyTrans.getIsFromConversationMail() && !"conversation".equals(reqNotifyBean.getNotificationType())) {
                Join moduleJoin = new Join("RequestNotification", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 2);
                Criteria moduleCriteria = new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), moduleID, 0);
                NotificationV3APIUtil.getInstance().deleteDrafts("RequestNotification", event.getNavigationInfo().getParentEntity().getPluralName(),moduleJoin, moduleCriteria, Entity.getByName("request_draft"), moduleID);
                WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASDRAFT", Boolean.FALSE.booleanValue(), moduleID.longValue());

            }
        }
    }

    /**
     * Removes the earlier draft id recorded on the transient object for this parent. This is
     * skipped for system, merge and mail-originated notifications.
     */
    protected void deleteExistingDraft(APIRequest apiRequest) throws Exception {
        NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
        NotificationBean notificationBean = (NotificationBean) apiRequest.inputData.getCurrentBeanObject();
        if (notifyTrans.getIsSystemNotification() == false && !notifyTrans.getIsFromMergeRequest() && !notifyTrans.getIsFromConversationMail()) {
            RequestNotificationAPIUtil.getInstance().deleteExistingDraftForUser(notifyTrans.getOldDraftId(), apiRequest.navigationInfo.getParentId());
        }
    }

    /**
     * is_public is set only when the input omits it and the operation is ADD. Conversations
     * default to public; other types take getVisibilityMode's answer. Updates leave the field
     * unset.
     */
    protected void setVisibilityMode(NotificationBean notifyBean) throws Exception{
        if(notifyBean!=null && !notifyBean.has("is_public")){
            Boolean isPublic = Boolean.FALSE;
            if(EntityOperation.ADD.equals(APIContext.getAPIRequest().operation)){
                if("conversation".equals(notifyBean.getNotificationType())){
                    isPublic = Boolean.TRUE;
                }else{
                    isPublic = RequestNotificationAPIUtil.getInstance().getVisibilityMode(notifyBean);
                }
                notifyBean.setIsPublic(isPublic);
            }
        }
    }



}
