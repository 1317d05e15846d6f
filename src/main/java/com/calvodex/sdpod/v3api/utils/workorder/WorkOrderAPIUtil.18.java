package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.mailutils.ApprovalMailHandler;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class WorkOrderAPIUtil {

    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());

    /**
     * Builds the CC string from the bean's notify list and, when the CC list feature is on, from
     * its CC and TO arrays too. Every address goes through checkAndIncludeInEmailCCStr, so that
     * call decides format and duplicates. If every array is null or empty, the result stays null.
     */
    public String getEmailCCOverBean(WorkOrder woBean) throws Exception {
        String emailIds = null;
        JSONArray emailIdsToNotify = woBean.getEmailIdsToNotify();
        if (emailIdsToNotify != null) {
            for (int i = 0; i < emailIdsToNotify.length(); i++) {
                String email = emailIdsToNotify.optString(i);
                emailIds = WorkOrderUtil.getInstance().checkAndIncludeInEmailCCStr(email, emailIds);
            }
        }

        if (WorkOrderUtil.getInstance().isCCListEnabled()) {
            JSONArray emailCC = woBean.getEmailCC();
            if (emailCC != null) {
                for (int i = 0; i < emailCC.length(); i++) {
                    String email = emailCC.optString(i);
                    emailIds = WorkOrderUtil.getInstance().checkAndIncludeInEmailCCStr(email, emailIds);
                }
            }

            JSONArray emailTo = woBean.getEmailTO();
            if (emailTo != null) {
                for (int i = 0; i < emailTo.length(); i++) {
                    String email = emailTo.optString(i);
                    emailIds = WorkOrderUtil.getInstance().checkAndIncludeInEmailCCStr(email, emailIds);
                }
            }
        }

        return emailIds;
    }

    /**
     * Passes the edit diff as inputData for dollar-variable replacement. It sends no old bean and
     * no logged-in user, and uses the helpdesk already on the current thread.
     */
    public void sendIMEditorNotification(Long woId, String notify, WorkOrder woBean, Long userId, HashMap<String, Object> updatedDiffData) {
        notifyOnRequestSynchronousUsingAPI(woId, userId, notify, null, updatedDiffData, null, MDHThreadLocal.getHelpdesk(), woBean, null);
    }

    /**
     * Sends one notification per mode, E-Mail first and then SMS, through the internal
     * request_notification add API. Any exception is logged and swallowed, so callers get no
     * signal of failure.
     */
    public void notifyOnRequestSynchronousUsingAPI(Long woId, Long userId, String notify, NotificationBean notifyOldBean, Map<String, Object> inputData, Long loggedInUserId, Long helpdeskId, WorkOrder woBean, String operationDetail) {
        logger.log(Level.FINE, "Inside notifyOnRequestSynchronousUsingAPI method for notifyType : {0} for workorder : {1}", new Object[]{notify, woId});
        try {
            // The helpdesk must be on the thread before the bean lookup and the template lookups
            // below, since they run in this thread's context.
            MDHThreadLocal.setHelpdeskId(helpdeskId);

            // If the caller passed no bean, it is fetched with the request GET API as the system
            // user.
            if (woBean == null) {
                woBean = (WorkOrder) ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"), woId)
                        .setUserId(ServiceDeskUtil.getInstance().getSystemUser()))
                        .buildAndInvoke()
                        .getOutputData();
            }
            if (woBean == null) {
                logger.log(Level.FINE, "No request object available. Hence not sending notification for woId : {0}", new Object[]{woId});
                return;
            } 

            Vector modeVec = new Vector();
            modeVec.add("E-Mail");
            modeVec.add("SMS");
            for (int i = 0; i < modeVec.size(); i++) {
                String mode = (String) modeVec.get(i);
                Boolean notificationEnabled = WorkOrderUtil.getInstance().checkNotifyEnabled(notify, mode, woId);
                logger.log(Level.FINE,  " checkNotifyEnabled : {0} for   userID= {1} mode:: {2}", new Object[]{notificationEnabled, userId, mode});
                // A true spam filter result suppresses the notification for this mode.
                if (notificationEnabled && !checkNotificationSpamFilter(woBean)) {
                    // Queue notifications need an active group. This returns from the whole
                    // method, so the SMS mode is skipped as well.
                    if ((notify.equals("UnpickedQueueReqTechNotify") || notify.equals("QueueReqTechNotify") || notify.equals("EditQueueReqTechNotify")) && (woBean.getGroupID() == null || !QueueUtil.getInstance().isActiveGroup(woBean.getGroupID()))) {
                        logger.log(Level.FINE, "Group id is null. Hence not sending queue related notifications for woID : {0}", new Object[]{woId});
                        return;
                    }

                    JSONObject notificationObject = new JSONObject();
                    // The template key is normally the type plus the mode, e.g. "RequesterAck"
                    // with "E-Mail" gives "RequesterAck_E-Mail".
                    String notifyTypeToCheck = notify + "_" + mode;
                    // These types are looked up by their bare name, without a mode suffix.
                    if (notify.startsWith("Auto_IM_") || notify.equals("NotifyReqOnRequestApproveOrReject") || notify.equals("ApproveAction_Request") || notify.equals("ApproveIfAlreadyApproved") || notify.equals("ApproveIfRequesterIsAppr") || notify.equals("notifyReqOnRequestMove") || notify.equals("NotifyNewReqOnPendingClarification") || notify.equals("DCTaskUpdate")) {
                        notifyTypeToCheck = notify;
                    }
                    String notifyModule = "request";
                    //Check Request Approval Notify Type 
                    if (notify.equals("ApproveIfAlreadyApproved") || notify.equals("ApproveIfRequesterIsAppr")) {
                        notifyModule = "Approval";
                    }
                    if (notify.equals("NotifyOnOrgRoleUnResolved")) {
                        // This type always uses the "_Email" key, even when the mode is SMS.
                        notifyTypeToCheck = "NotifyOnOrgRoleUnResolved_Email";
                    }
                    //Check Zia Approval Notify Type
                    if (ApprovalMailHandler.getInstance().isApprovalNotificationType(notify)) {
                        notifyTypeToCheck = notify;
                        notifyModule = "Zia_Approval";
                    }

                    APIRequest replyOrNotifyTemplateRequest = NotificationV3APIUtil.getInstance()
                            .invokeReplyOrNotificationTemplateAPI(
                                    "notification_template",
                                    null,
                                    notifyModule,
                                    notifyTypeToCheck,
                                    true
                            );
                    
                    if (SDPAPIUtil.isAPICallSuccessfull(replyOrNotifyTemplateRequest)) {
                        JSONObject[] resultArr = (JSONObject[]) replyOrNotifyTemplateRequest.er.getData();
                        if (resultArr != null && resultArr.length > 0) {
                            NotificationTemplateBean notifTemplateBean = (NotificationTemplateBean) (Object) resultArr[0];
                            logger.log(Level.FINE, "Notification template bean : {0}", new Object[]{notifTemplateBean});
                            String title = notifTemplateBean.getSubject();
                            String content = notifTemplateBean.getContent();
                            if (!HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification() && title != null && content != null) {    //Replace special characters only when notification is not html enabled
                                title = title.replace("&quot;", "\"").replace("&#39;", "'");
                                content = content.replace("&quot;", "\"").replace("&#39;", "'");
                                notifTemplateBean.put("subject", title);
                                // The operation prefix is added only in this plain-text branch,
                                // and only when both subject and content exist.
                                if (operationDetail != null && !operationDetail.trim().equals("")) {
                                    String operation_detail = "OPERATION: " + operationDetail + "\n";
                                    content = operation_detail + content;
                                }
                                notifTemplateBean.put("content", content);
                            }
                            title = title.trim();
                            Document htmlDoc = Jsoup.parse(title);
                            title = htmlDoc.text();
                            // Fills notificationObject from the template subject and content with
                            // the request's dollar values. Until this call the object is empty.
                            RequestNotificationAPIUtil.getInstance().getReplacedDollarContent(notifTemplateBean.getContent(), notifTemplateBean.getSubject(), woBean, notificationObject, "reply", notifyOldBean, mode);
                            JSONObject copiedFrom = new JSONObject();
                            copiedFrom.put("module", "request");
                            copiedFrom.put("id", woId);
                            notificationObject.put("copied_from", copiedFrom);

                            // HTML encoding of replaced values is off for SMS and for plain-text
                            // notifications.
                            boolean canEncode = true; 
                            if(!ServiceDeskUtil.getInstance().isHtmlEnabledForNotification() || mode.equals("SMS")){
                                canEncode = false;
                            }

                            // Extra dollar variables are replaced before the addresses are added.
                            replaceAdditionalDollarVariables(inputData, notificationObject, woId, woBean, helpdeskId, userId, notifyOldBean, notify, canEncode);

                            populateNotificationAddressesForNotifyType(notify, mode, userId, notificationObject, woBean, loggedInUserId, inputData);
                            notificationObject.put("mode", mode);
                            if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                                notificationObject.put("content_type", "text/html");
                            }
                        }
                    } else {
                        logger.log(Level.SEVERE,"Failed while trying to get response for notify type : {0}. Reason : {1}", new Object[] {notify, replyOrNotifyTemplateRequest.er.getMessages()});
                    }

                    // An empty object means no template was found or the template call failed. In
                    // that case the loop moves on to the next mode.
                    if (JSONObject.NULL.equals(notificationObject) || notificationObject.length() == 0) {
                        logger.log(Level.INFO, "Notification object is empty. Hence not sending mail....");
                        continue;
                    }

                    String urlPath = "/requests/"+woId+"/notifications";
                    NotificationTransientObject notifyTrans = new NotificationTransientObject();
                    HashMap transientMap = new HashMap();
                    notifyTrans.setIsModuleHistoryNeeded(Boolean.FALSE);
                    notifyTrans.setModule("Request");
                    notifyTrans.setModuleId(woId);
                    notifyTrans.setQueueId(woBean.getGroupID());
                    notifyTrans.setOriginalNotificationType(notify);
                    // The move configuration reaches the mailer only through the request mail
                    // properties.
                    if("notifyReqOnRequestMove".equals(notify) && inputData != null && inputData.containsKey("move_configuration")) {
                        HashMap mailProperties = new HashMap<>();
                        mailProperties.put("move_configuration", inputData.get("move_configuration"));
                        notifyTrans.setRequestMailProperties(mailProperties);
                    }
                    if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                        String modifiedContent = notificationObject.optString("description");
                        if((modifiedContent != null && "RequesterAck".equals(notify) && modifiedContent.indexOf("cid:AnnounceIcn")>0) || modifiedContent.indexOf("cid:SolnIcn")>0) {
                            HashMap inlineAttachments = new HashMap();
                            String rootPath = SDDataManager.getInstance().getRootDir();
                            // Maps each content-id marker found in the HTML body to an image file
                            // under the root directory, so it can be sent inline.
                            if (modifiedContent.indexOf("cid:AnnounceIcn")>0) {
                                inlineAttachments.put("AnnounceIcn",rootPath.concat("webapps/ROOT/images/search-annuncmnt-icn.png"));
                            }
                            if (modifiedContent.indexOf("cid:SolnIcn")>0) {
                                inlineAttachments.put("SolnIcn",rootPath.concat("webapps/ROOT/images/search-solutin-icn.png"));
                            }
                            logger.log(Level.FINE, "inlineAttachments:: {0}", inlineAttachments);
                            notifyTrans.setInlineAttachments(inlineAttachments);
                        }
                    }
                    // Content was already replaced above. The notification is sent as a system
                    // notification and must not invoke triggers.
                    notifyTrans.setSkipReplaceNotificationTypes(Boolean.TRUE);
                    notifyTrans.setIsSystemNotification(Boolean.TRUE);
                    notifyTrans.setIsTriggerCanBeInvoked(Boolean.FALSE);
                    transientMap.put("notification_transient_object", notifyTrans);
                    
                    // SLA escalation details for the bell and mobile notifications are read from
                    // inputData under the keys "escalationModule" and "esclationLevel". inputData
                    // must not be null for these types.
                    if (ServiceDeskUtil.isMSPOrSCP() && FeatureConfigurator.IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED && (notify.equals("TechSLAEscalation") || notify.equals("TechFRSLAEscalation"))) {
                        HashMap slaEscalationDetials = new HashMap();
                        slaEscalationDetials.put("woId", woId);
                        slaEscalationDetials.put("escalationType", inputData.get("escalationModule"));
                        slaEscalationDetials.put("esclationLevel", inputData.get("esclationLevel"));
                        transientMap.put("slaEscalationDetials",slaEscalationDetials);
                    }

                    // Nothing is sent without a TO address.
                    if (notificationObject.has("to")) {
                        logger.log(Level.FINE, "Notification bean before API call : {0}", new Object[]{notificationObject});

                        InternalAPICallDetail.InternalAPICallResult internalAPICallResult = ((InternalAPICallDetail.CRUDAPICallBuilder) ((InternalAPICallDetail.CRUDAPICallBuilder) ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request_notification"), notificationObject)
                                .setAPIURL(urlPath))
                                .setTransientObj(transientMap))
                                .setUserId(HdServiceDeskUtil.getInstance().getSystemUser()))
                                .buildAndInvoke();
                        if (internalAPICallResult.isAPICallSuccessfull()) {
                            NotificationBean addedObj = (NotificationBean) internalAPICallResult.getOutputData();
                            String messageID = addedObj.getMessageID();

                            logger.log(Level.INFO, "Notification successfully sent for notifyType : {0} for woID : {1} with messageId : {2}", new Object[]{notify, woId, messageID});

                            // These follow-up updates run only after a successful send.
                            // RequesterInfo sets SURVEYSTATUS to 1, UnpickedQueueReqTechNotify
                            // marks the queue row escalated, and QueueReqTechNotify notifies the
                            // support group through the bot.
                            if ("RequesterInfo".equals(notify)) {
                                WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("SURVEYSTATUS", 1, woId.longValue());
                            } else if ("UnpickedQueueReqTechNotify".equals(notify)) {
                                UpdateQueryImpl upSQL = new UpdateQueryImpl("WorkOrder_Queue");
                                Criteria c = new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woId, 0);
                                upSQL.setCriteria(c);

                                upSQL.setUpdateColumn("ISESCALATED", Boolean.TRUE);
                                ResourcesUtil.getInstance().update(upSQL);
                            } else if ("QueueReqTechNotify".equals(notify)) {
                                SDPBotUtil.getInstance().notifySupportGroup("request", woId, "QueueReqTechNotify_E-Mail", woBean.getGroupID());
                            }

                        } else {
                            // A failed send is logged and also written to the system log as a
                            // request system notification.
                            String errorMsg = "Sending notification failed for notifyType : " + notify + " for woID : " + woId
                                    + " Reason : " + internalAPICallResult.getApiResult().er.getResultJSON(EntityOperation.GET);
                            logger.log(Level.SEVERE, errorMsg);
                            ServiceDeskUtil.getInstance().populateSystemLog("Request", "System Notification", errorMsg, "", 1, 1);
                        }
                    } else {
                        logger.log(Level.INFO, "No TO Address. So mail is not sent");
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to send notification ");
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the request matches the configured notification spam filter. The filter is
     * the saved query whose id is stored in GlobalConfig under Helpdesk_Filter/NotifyFilter. It is
     * converted once to a rule object and cached against the GlobalConfig table.
     */
    public boolean checkNotificationSpamFilter(WorkOrder woBean) throws Exception {
        //Get Criteria Object from Cache
        JSONObject criteriaObj = (JSONObject) CacheUtil.getFromCache("request_notification_spam");
        if (criteriaObj == null || JSONObject.NULL.equals(criteriaObj)) {
            // Criteria for CATEGORY = Helpdesk_Filter
            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Helpdesk_Filter", 0);
            // Criteria for PARAMETER = NotifyFilter
            criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "NotifyFilter", 0));
            DataObject gDO = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
            Row row = gDO.getRow("GlobalConfig", criteria);
            // With no filter row, nothing is cached, so the lookup repeats on every call and the
            // result is false.
            if (row != null) {
                // PARAMVALUE must be a numeric string. A bad value throws out of this method,
                // because it sits outside the inner try.
                Long queryID = new Long((String) row.get("PARAMVALUE"));
                SelectQuery sq = QueryUtil.getSelectQuery(queryID);
                Criteria queryCriteria = sq.getCriteria();
                try {
                    //Set AdditionalInfo that the criteria Set is used only for checking Spam Filter
                    MDHThreadLocal.setAdditionalInfo("isForReqSpamFilter", "true");
                    DefaultEntityHandler handler = (DefaultEntityHandler) EntityLocator.getEntityHandler(Entity.getByName("request"));
                    criteriaObj = handler.getCriteriaAsRuleObject(queryCriteria, true);
                    //Replace Star in Values Array
                    removeStarInValuesArr(criteriaObj);
                    List tableLst = new ArrayList(1);
                    tableLst.add("GlobalConfig");
                    CacheUtil.addToCache("request_notification_spam", criteriaObj, tableLst);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while trying to check for spam notification filter");
                    e.printStackTrace();
                } finally {
                    //Remove the additionalinfo
                    MDHThreadLocal.removeAdditionalInfo("isForReqSpamFilter");
                }
            }
        }

        if (criteriaObj != null && !JSONObject.NULL.equals(criteriaObj)) {
            Rule rule = RuleParser.getRule(criteriaObj);
            EntityDOHolder holder = new EntityDOHolder(Entity.getByName("request"), null, woBean);
            return rule.eval(holder);
        } else {
            return false;
        }
    }

    /**
     * Rewrites wildcard values in "contains" and "not contains" nodes, then recurses into
     * children. "*abc*" becomes "abc" and keeps its condition. "*abc" becomes "abc" with "ends
     * with". "abc*" becomes "abc" with "starts with".
     */
    public void removeStarInValuesArr(JSONObject criteriaObj) throws Exception {
        try {
            if (!JSONObject.NULL.equals(criteriaObj)) {
                String condition = criteriaObj.optString("condition");
                if (condition != null && ("contains".equals(condition) || "not contains".equals(condition))) {
                    // values must be an Object[] of strings. Anything else throws, and the
                    // exception is logged below with this node and its children left unchanged.
                    Object[] values = (Object[]) criteriaObj.opt("values");
                    if (values != null) {
                        String[] valuesArr = Arrays.copyOf(values, values.length, String[].class);
                        if (valuesArr[0] instanceof String) {
                            JSONArray modifieldValues = new JSONArray();
                            for (int j = 0; j < valuesArr.length; j++) {
                                String valueStr = valuesArr[j];
                                if (valueStr != null) {
                                    // The condition is shared by all values in the node, so the
                                    // last one-sided star value decides it.
                                    if (valueStr.startsWith("*") && valueStr.endsWith("*")) {    //Contains
                                        valueStr = valueStr.substring(1, valueStr.length() - 1);
                                    } else if (valueStr.startsWith("*")) {    //EndsWith
                                        valueStr = valueStr.substring(1, valueStr.length());
                                        condition = "ends with";
                                    } else if (valueStr.endsWith("*")) {   //StartsWith
                                        valueStr = valueStr.substring(0, valueStr.length() - 1);
                                        condition = "starts with";
                                    }
                                    modifieldValues.put(valueStr);
                                } else {
                                    // Null values keep their position as JSONObject.NULL.
                                    modifieldValues.put(JSONObject.NULL);
                                }
                            }
                            criteriaObj.put("values", modifieldValues);
                            criteriaObj.put("condition", condition);
                        }
                    }
                }
                if (criteriaObj.has("children")) {
                    JSONArray childrenArr = criteriaObj.optJSONArray("children");
                    if (childrenArr != null) {
                        for (int i = 0; i < childrenArr.length(); i++) {
                            JSONObject childrenObj = childrenArr.optJSONObject(i);
                            if (!JSONObject.NULL.equals(childrenObj)) {
                                removeStarInValuesArr(childrenObj);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to replace star values");
            e.printStackTrace();
        }
    }

    /**
     * Wraps the single id in a list for the multi-request overload.
     */
    public void sendNotificationUsingAPI(NotificationBean notifyBean, Map<String, Object> inputData, Long woId, Long userID, String notify, WorkOrder woBean) {
        ArrayList woIds = new ArrayList();
        woIds.add(woId);
        sendNotificationUsingAPI(notifyBean, inputData, woIds, userID, notify, woBean);
    }

    public void sendNotificationUsingAPI(NotificationBean notifyBean, Map<String, Object> inputData, ArrayList woIds, Long userID, String notify, WorkOrder woBean) {
        sendNotificationUsingAPI(notifyBean, inputData, woIds, userID, notify, woBean, null);
    }

}
