/*
 * Handles request-scoped notifications and drafts in the v3 API by overriding hooks of the base
 * notification handler around load, query scoping, authorization, HTML and mail content, meta info
 * and URL building. Most methods call the base implementation and then adjust the result, or
 * adjust first and then call it. A per-request NotificationTransientObject, fetched from the
 * APIRequest through NotificationV3APIUtil, carries state between hooks: authorization stores the
 * work order queue id on it, the sender lookup sets its system-sender flag, setInReplyTo stores
 * the in-reply-to message id, and the approval branch after notify rewrites its stored
 * description. Parent request ids come from the request's navigation info or auth parent info, and
 * work order rows are read through the work order utilities.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.notification.NotificationConvenienceOperations;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.mailutils.ApprovalMailHandler;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.utils.MSUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RequestNotificationHandler extends NotificationHandler{

    /**
     * Shared logger used by the draft image, adaptive card and inline media hooks; add() creates
     * its own logger under the same class name.
     */
    private static Logger logger = Logger.getLogger(RequestNotificationHandler.class.getName());
    /**
     * The entity given here is what applyScopingRulesForSelectQuery and propagateHistoryToParent
     * compare by name against request_notification and request_draft.
     */
    public RequestNotificationHandler(Entity entity){
        super(entity);
    }
        
    /**
     * Loads the notification through the base handler, then, when no RequestNotificationToDesc
     * rows came back, builds one in memory from the older description tables so callers always
     * find the description under the same table name; nothing here writes that row to the
     * database.
     */
    @Override
    public DataObject getEntityDO(Long id) throws Exception {
        DataObject entityDO = super.getEntityDO(id);
        if(!entityDO.containsTable("RequestNotificationToDesc")){
//            No description row present, so read it from the older description tables.
            Long oldId = id;
            String  tableName="NotificationToDesc", columnName="NOTIFICATIONID";
            String notificationType = (String) entityDO.getFirstValue("RequestNotification", "NOTIFICATIONTYPE");
            // Matching ignores case, so any capitalisation of conversation switches the lookup to
            // ConversationDescription keyed by the OLD_CONV_ID value.
            if(notificationType.equalsIgnoreCase("conversation")){
                oldId = (Long) entityDO.getFirstValue("RequestNotification", "OLD_CONV_ID");
                tableName = "ConversationDescription";
                columnName = "CONVERSATIONID";
            }
            // The comparator code passed is the same one used for the single-id lookups elsewhere
            // in this class.
            Criteria notifCriteria = new Criteria(Column.getColumn(tableName, columnName), oldId, 0);
            DataObject dObj = ResourcesUtil.getInstance().get(tableName, notifCriteria);
            // With no legacy row the DataObject is returned unchanged and still has no description
            // table.
            if(!dObj.isEmpty()){
                // getRow returns the first row of the table, so if several legacy rows match only
                // the first supplies the description.
                Row row = dObj.getRow(tableName);
                String desc = (String) row.get("DESCRIPTION");
                Long attachmentId = (Long) row.get("ATTACHMENTID");
                Row tempRow = new Row("RequestNotificationToDesc");
                // The synthesized row takes the current notification id, not oldId, so it lines up
                // with the RequestNotification row already in the DataObject.
                tempRow.set("NOTIFICATIONID", id);
                tempRow.set("DESCRIPTION", desc);
                // The attachment column is set only when the legacy row has one, so it stays unset
                // otherwise.
                if (attachmentId != null) {
                    tempRow.set("ATTACHMENTID", attachmentId);
                }
                entityDO.addRow(tempRow);
            }
        }
        return entityDO;
    }
    
    @Override
    public void add(APIRequest apiRequest) {
        super.add(apiRequest);
        try {
            // ifPresent applies the callback only when one was registered.
            WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(f->f.apply(null));
            // The callback is cleared right after it runs, so a later pass over the same transient
            // object does not fire it again.
            WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
        } catch (Exception ex) {
            Logger.getLogger(RequestNotificationHandler.class.getName()).log(Level.SEVERE,null,ex);
        }
        
    }
    
    /**
     * Delegates type mapping to the request utility with its flag set to true.
     */
    protected void replaceNotificationTypes(NotificationBean notifyBean) {
        RequestNotificationAPIUtil.getInstance().replaceNotificationTypes(notifyBean, true);
    }
    
    @Override
    protected void modifySubjectAndContentDetails(APIRequest apiRequest, NotificationBean notifyBean,
            NotificationTransientObject notifyTrans) {
        // Base subject/content handling runs first; the request pass then works on its output
        // using the parent request id from the navigation info.
        super.modifySubjectAndContentDetails(apiRequest, notifyBean, notifyTrans);
        RequestNotificationAPIUtil.getInstance().modifySubjectAndContentDetails(notifyBean,
                apiRequest.navigationInfo.getParentId(), notifyTrans);
    }
    
    /**
     * Records history on the parent request only when the entity being served is
     * request_notification, so draft operations add none, and only when the transient object asks
     * for module history.
     */
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject notifDO, NavigationInfo navigationInfo, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
        if ("request_notification".equals(apiRequest.entity.getName())) {
            if (notifyTrans.getIsModuleHistoryNeeded()) {
                ((DefaultEntityHandler) Entity.getByName("request").getHandlerInstance()).addHistoryForChildOperation(apiRequest.authInfo.parentInfo.getParentId(), this.entity, operation, desc, partialObj, notifDO, entityIDMap);
            }
        }
    }
    
    /**
     * Adds recipient rows to RequestNotification_Recipients for each of to, cc and bcc present in
     * the bean, tagged TO, CC or BCC, in that order; absent keys add nothing.
     */
    protected void addRecipientDetails(DataObject notifyDO, NotificationBean notifyBean) throws Exception {
        if (notifyBean.has("to")) {
            NotificationV3APIUtil.getInstance().addNotificationRecipientsInTable("RequestNotification", "RequestNotification_Recipients", notifyBean, notifyDO, "TO");
        }
        if (notifyBean.has("cc")) {
            NotificationV3APIUtil.getInstance().addNotificationRecipientsInTable("RequestNotification", "RequestNotification_Recipients", notifyBean, notifyDO, "CC");
        }
        if (notifyBean.has("bcc")) {
            NotificationV3APIUtil.getInstance().addNotificationRecipientsInTable("RequestNotification", "RequestNotification_Recipients", notifyBean, notifyDO, "BCC");
        }
    }
    
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        Criteria draftCriteria = null;
        if ("request_notification".equals(this.entity.getName())) {
            draftCriteria = new Criteria(Column.getColumn("RequestNotification", "IS_DRAFT"), false, 0);
        } else if ("request_draft".equals(this.entity.getName())) {
            draftCriteria = new Criteria(Column.getColumn("RequestNotification", "IS_DRAFT"), true, 0);
        }
        // Any criteria already set, including those from the base scoping call above, are ANDed
        // with the draft filter rather than replaced.
        Criteria queryCriteria = query.getCriteria();
        if (queryCriteria != null) {
            queryCriteria = queryCriteria.and(draftCriteria);
        } else {
            queryCriteria = draftCriteria;
        }
        query.setCriteria(queryCriteria);
    }
    
    @Override
    public void handleDataAfterNotify(NotificationBean notificationBean, NotificationTransientObject notifyTrans) throws Exception {
        String notifyType = notifyTrans.getOriginalNotificationType();
        if ((notifyType != null) && ("RequesterInfo".equals(notifyType)) && (notificationBean.getMessageID() != null)) {
            String content = notificationBean.getDescription();
            content = HtmlParser.getInstance().disableClickableActionForAnchorTag(content, ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/sd/SurveyDetails.sd?action=loadSurvey&surveyData");
            
            notificationBean.setDescription(content);
        }
        else if ((notifyTrans.getRequestMailProperties() != null) && ("notifyReqOnRequestMove".equals(notifyType)))
        {
            HashMap<String, Object> mailProperty = notifyTrans.getRequestMailProperties();
            if (!"retain".equals(mailProperty.get("move_configuration"))) {
                notificationBean.remove("request");
            }
        }
        else if ("survey".equals(notifyType))
        {
            HashMap<String, Object> mailProperty = notifyTrans.getRequestMailProperties();
            // Both replacement URLs must be present; if either is missing the survey description
            // is left unchanged.
            if ((mailProperty.containsKey("replaceURL1")) && (mailProperty.containsKey("replaceURL2")))
            {
                String content = notificationBean.getDescription();
                content = HtmlParser.getInstance().disableClickableActionForAnchorTag(content, (String)mailProperty.get("replaceURL1"));
                content = HtmlParser.getInstance().disableClickableActionForAnchorTag(content, (String)mailProperty.get("replaceURL2"));
                notificationBean.setDescription(content);
            }
        }
        else if ("DCTaskUpdate".equals(notifyType))
        {
            // DCTaskUpdate notifications always drop the request object.
            notificationBean.remove("request");
        }
        else if (ApprovalMailHandler.getInstance().isApprovalNotificationType(notifyType))
        {
            // Approval mails strip the approval link from the stored description, or from the bean
            // description when none is stored, and save the result back so the override below
            // copies it into the bean.
            String content = notifyTrans.getDbDescription();
            if (content == null) {
                content = notificationBean.getDescription();
            }
            content = MailAPI.getInstance().removeApprovalLink(content, "Request");
            notifyTrans.setDbDescription(content);
        }
        // A null, empty or whitespace-only stored description leaves the bean description as it
        // is.
        if ((notifyTrans.getDbDescription() != null) && (!"".equalsIgnoreCase(notifyTrans.getDbDescription().trim()))) {
            notificationBean.setDescription(notifyTrans.getDbDescription());
        }
        super.handleDataAfterNotify(notificationBean, notifyTrans);
    }
    @Override
    protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest, Map<String,FieldDiff> fieldDiff) throws Exception {
        NotificationBean notifyBean = (NotificationBean) entityJSON;
        if(notifyBean.getIsDraft()) {
            String description = notifyBean.getDescription();
            if(description != null) {
                Document htmlDoc = Jsoup.parse(description);
                Elements imageElements = htmlDoc.getElementsByTag("img");
                ArrayList<Long> mediaIDs = new ArrayList<>(); //To update the module details
                for (Element img : imageElements) {
                    String imageSrc = img.attr("src");
                    // Only images of this parent request are changed; with parent 42,
                    // /api/v3/requests/42/notifications/images/77 becomes
                    // /api/v3/requests/42/drafts/images/77 and 77 is collected, while other paths
                    // keep their src.
                    if (imageSrc.startsWith("/api/v3/requests/" + apiRequest.navigationInfo.getParentId() + "/notifications/images/")) {
                        // The media id is the text after the last slash; a non-numeric tail makes
                        // Long.valueOf throw, and this happens outside the try below.
                        Long mediaID = Long.valueOf(imageSrc.substring(imageSrc.lastIndexOf("/") + 1));
                        imageSrc = "/api/v3/requests/" + apiRequest.navigationInfo.getParentId() +"/drafts/images/"+mediaID;
                        img.attr("src", imageSrc);
                        mediaIDs.add(mediaID);
                    }
                }
                // The document is re-serialized only when at least one image was repointed;
                // otherwise the description text is not touched.
                if(mediaIDs.size() > 0) {
                    htmlDoc = StringUtil.getInstance().getStringBasedOnJSOUPPrettyPrint(htmlDoc, false);
                    description = htmlDoc.body().html();
                    try {
                        // Sets MEDIADETAILS.MODULE for every collected MEDIAID in one update,
                        // matching against the id array with the comparator code passed.
                        UpdateQuery updateQuery = new UpdateQueryImpl("MEDIADETAILS");
                        updateQuery.setUpdateColumn("MODULE", entity.getName());
                        updateQuery.setCriteria(new Criteria(Column.getColumn("MEDIADETAILS", "MEDIAID"), mediaIDs.toArray(), 8));
                        DataAccessUtil.getInstance().update(updateQuery);
                        // The rewritten description is stored on the bean only after the media
                        // update succeeds; on failure it is logged and the bean keeps its original
                        // image URLs.
                        notifyBean.setDescription(description);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while saving draft images");
                    }
                }
            }
        }
        // The base HTML handling runs in every case, after any draft rewriting.
        super.handleHTMLContent(entityJSON, dobj, apiRequest,fieldDiff);
    }
    
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Holds the base result, which is true from here on unless a rule below sets it to false.
        Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if (!isAuthorized) {
            return false;
        }
        if (!apiRequest.requestPolicy.skipAuthorization && !HdServiceDeskUtil.getInstance().isSystemUserInAPI())
        {
            String convenienceOpName = apiRequest.convenienceOperationName;
            if (convenienceOpName != null) {
                // Meta info is allowed outright for users with the CommonRequestConfig role.
                if ((PreDefaultEntityHandler.DefaultOperations.METAINFO.equals(PreDefaultEntityHandler.DefaultOperations.getOperation(convenienceOpName)) && (ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("CommonRequestConfig")))) {
                    return true;
                }
                // Allowed values are allowed for that role, or for technicians when the referring
                // field is recipient.
                if (PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.equals(PreDefaultEntityHandler.DefaultOperations.getOperation(convenienceOpName))) {
                    if (ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("CommonRequestConfig")) {
                        return true;
                    } else if (ServiceDeskUtil.getInstance().isTechnicianInAPIContext() && apiRequest.navigationInfo.getRefField().getName().equals("recipient")) {
                        return true;
                    }
                }
                // Upload is always allowed at this point, without the work order checks below.
                if("upload".equals(convenienceOpName)){
                    return true;
                }
            } 
            NotificationBean reqNotifyBean = (NotificationBean) eob;
            Long woID = null;
            NavigationInfo navInfo = apiRequest.navigationInfo;
            if (navInfo != null) {
                String navInfoStr = navInfo.toString();
                // The work order id is the navigation parent, unless the navigation text contains
                // attachments or the referring field refers to media, in which case it is the
                // grandparent's parent id; with no navigation info it stays null.
                if(!navInfoStr.contains("attachments") && !info.referringField.getRefEntityName().equals("media")){
                    woID = navInfo.getParentId();
                    
                    }else{
                        woID = navInfo.getGrandParentInfo().getParentId();
                    }
            }
            if ((apiRequest.inputData != null)) {
                Map inputMap = apiRequest.inputData.getParams();
                // An APPROVAL_KEY parameter decides on its own: canViewApproval failing throws
                // error 4002, and passing returns true before any rule below; a null first value
                // falls through.
                if ((inputMap != null) && (inputMap.containsKey("APPROVAL_KEY"))) {
                    String[] approvalKeyArr = (String[]) inputMap.get("APPROVAL_KEY");
                    if (approvalKeyArr[0] != null) {
                        if (!WorkOrderAPIUtil.getInstance().canViewApproval(woID, approvalKeyArr[0])) {
                            WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation for approval is unauthorized");
                            throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
                        }
                        return true;
                    }
                }
            }
            DataObject woDO = null;
            // The minimal work order is read for every operation except GET, so on GET woDO stays
            // null and no queue id is set.
            if (!EntityOperation.GET.equals(apiRequest.operation)) {
                woDO = WorkOrderAuthorizationUtil.getInstance().getMinimalWorkOrderDO(woID);
            }
            if ("request_notification".equals(apiRequest.entity.getName())) {
                NotificationTransientObject notifTransientObj = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
                // The work order's queue id is saved on the transient object for later steps of
                // the same request.
                if (woDO != null && woDO.containsTable("WorkOrder_Queue")) {
                    Long queueId = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
                    notifTransientObj.setQueueId(queueId);
                }
                // Rules for adding a request notification; a recommended template not allowed for
                // this work order denies at once.
                if (EntityOperation.ADD.equals(apiRequest.operation) && reqNotifyBean != null) {
                    if (reqNotifyBean.getRecommendTemplateId() != null) {
                        if (!ServiceCatalogUtil.getInstance().checkRecommendTemplateAllowed(woID, reqNotifyBean.getRecommendTemplateId(), woDO)) {
                            return false;
                        }
                    }
                    if ("conversation".equalsIgnoreCase(reqNotifyBean.getNotificationType())) {
                        // Conversations: a technician must pass the conversation check for the
                        // sender, requester and owner; a non-technician must pass the reopen check
                        // against the status and completion time.
                        if (ServiceDeskUtil.getInstance().isTechnicianInAPIContext()
                                && !RequestNotificationAPIUtil.getInstance().checkForPossiblityOfConvType(notifTransientObj.getFromUserId(),
                                    (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID"),
                                    (Long) woDO.getFirstValue("WorkOrderStates", "OWNERID"))) {
                            isAuthorized = false;
                        } else if (!ServiceDeskUtil.getInstance().isTechnicianInAPIContext() && !RequestNotificationAPIUtil.getInstance().validateReOpenForRequester((Long) woDO.getFirstValue("WorkOrderStates", "STATUSID"), notifTransientObj, (Long) woDO.getFirstValue("WorkOrder", "COMPLETEDTIME"))) {
                            isAuthorized = false;
                        }
                    } else if (ServiceDeskUtil.getInstance().isTechnicianInAPIContext() && apiRequest.userId.equals(woDO.getFirstValue("WorkOrder", "REQUESTERID"))) {
                        if ((("reply".equalsIgnoreCase(reqNotifyBean.getNotificationType())) && (!RequestNotificationAPIUtil.getInstance().validateReOpenForRequester((Long) woDO.getFirstValue("WorkOrderStates", "STATUSID"), notifTransientObj, (Long) woDO.getFirstValue("WorkOrder", "COMPLETEDTIME"))))) {
                            isAuthorized = false;
                        }
                    } else if (!ServiceDeskUtil.getInstance().isTechnicianInAPIContext()) {
                        isAuthorized = false;
                    }
                }
            } else if (("request_draft".equals(apiRequest.entity.getName())) && ((EntityOperation.UPDATE.equals(apiRequest.operation)) || (EntityOperation.DELETE.equals(apiRequest.operation)))) {
                isAuthorized = NotificationV3APIUtil.getInstance().validateDraftOperation((NotificationBean) info.oldBean, apiRequest.userId);
            }
            return isAuthorized;
        }
        return true;
    }
    
    @Override
    protected void sendMailNotification(NotificationBean notifyBean, NotificationTransientObject notifyTrans) throws Exception {
        if ((notifyTrans != null) && (notifyTrans.getIsSystemNotification()) && (notifyTrans.getModuleId() != null)) {
            String adpativeCardJSONStr = notifyBean.getDescription();
            try {
                JSONObject entityInfoObj = new JSONObject();
                // The type gets an _E-Mail suffix, so an original type reply is sent as
                // reply_E-Mail.
                entityInfoObj.put("notify_type", notifyTrans.getOriginalNotificationType() + "_E-Mail");
                entityInfoObj.put("module_id", notifyTrans.getModuleId().toString());
                entityInfoObj.put("module", "request");
                adpativeCardJSONStr = MSUtil.getInstance().getAdaptiveCardJSONStr(notifyBean.getDescription(), notifyBean.getRecipientID(), null, "outlookOffice", entityInfoObj);
                notifyBean.setDescription(adpativeCardJSONStr);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while constructing Actionable Card for the workorderId::{0}", notifyTrans.getModuleId());
            }
        }
        super.sendMailNotification(notifyBean, notifyTrans);
    }
    
    /**
     * Bean prepared by the notification utility for module path requests and entity
     * request_notification; getReplyOrNotificationContent uses it as the template target.
     */
    protected NotificationBean getNotificationBean() throws Exception{
        return NotificationV3APIUtil.getInstance().getNotificationBean("requests", "request_notification");
    }
    
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        String refname = referringField.getName();
        if ("sender".equals(refname)) {
            Boolean isSystemUserInAPI = ServiceDeskUtil.getInstance().isSystemUserInAPI();
            if (isSystemUserInAPI) {
                return null;
            }
            Long userId = null;
            // JSONObject.NULL.equals treats both a null reference and JSONObject.NULL as absent,
            // so either skips the id read.
            if ((!JSONObject.NULL.equals(referEntJSON)) && (referEntJSON.has("id")) && (referEntJSON.opt("id") != null)) {
                if ((referEntJSON.get("id") instanceof Long)) {
                    userId = (Long) referEntJSON.get("id");
                } else {
                    // Non-Long ids are parsed from their text, so an Integer 5 or the string 5
                    // both give 5L, and non-numeric text throws.
                    userId = new Long(referEntJSON.get("id").toString());
                }
            }
            if ((userId != null) && (userId.equals(ServiceDeskUtil.getInstance().getSystemUser()))) {
                NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
                // Marks the transient object so later steps know the sender is the system user.
                notifyTrans.setIsSystemUserForSender(true);
                return null;
            }
        }
        return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, referringEntityId, referringField, referEntJSON, currentValueInDB, apiRequest);
    }
    /**
     * Returns reply or notification template content for the parent request: the template id comes
     * from the convenience parameter or, for notification_templates, from input naming a module
     * and type; with no id it throws 4007.
     */
    public APIResult getReplyOrNotificationContent(APIRequest apiRequest) throws Exception {
        Long replyOrNotifyTemplateID = apiRequest.convenienceOperationParam != null ? Long.parseLong(apiRequest.convenienceOperationParam) : null;
        String convOpName = apiRequest.convenienceOperationName;
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse entityResponse = new EntityOrRelationshipResponse(convOpName);
        if ((replyOrNotifyTemplateID == null) && ("notification_templates".equalsIgnoreCase(convOpName))) {
            JSONObject input_data = apiRequest.inputData.getInputJSON() != null ? apiRequest.inputData.getInputJSON().getJSONObject("notification_template") : null;
            // Missing input, or input lacking module or type, throws 4012 naming both keys.
            if ((input_data == null) || (!input_data.has("module")) || (!input_data.has("type"))) {
                throw new SDPAPIException(4012, Arrays.asList(new String[]
                {
                    "module", "type"
                }));
            }
            replyOrNotifyTemplateID = RequestNotificationAPIUtil.getInstance().getNotificationTemplateIDBasedOnInputData(input_data);
        }
        if (replyOrNotifyTemplateID != null) {
            NotificationBean notifyBean = getNotificationBean();
            WorkOrder woBean = WorkOrderAPIUtil.getInstance().getWorkOrderBean(apiRequest.navigationInfo.getParentId());
            // The response is keyed by the singular form, notification_template or reply_template.
            String opName = "notification_templates".equalsIgnoreCase(convOpName) ? "notification_template" : "reply_template";
            JSONObject inputData = apiRequest.inputData != null ? apiRequest.inputData.getInputJSON() : null;
            // The type defaults to reply, is taken from notification_template.type or else the for
            // parameter, and becomes forward when blank; input {"for":"forward"} with no
            // notification_template takes the else branch and gives forward.
            String templateType = "reply";
            if (!JSONObject.NULL.equals(inputData)) {
                JSONObject templateObj = inputData.optJSONObject("notification_template");
                if ((!JSONObject.NULL.equals(templateObj)) && (templateObj.optString("type") != null)) {
                    templateType = templateObj.optString("type");
                } else {
                    templateType = inputData.optString("for");
                }
            }
            templateType = (templateType == null) || ("".equals(templateType.trim())) ? "forward" : templateType;
            JSONObject replyOrNotifyTemplateJson = RequestNotificationAPIUtil.getInstance().getReplyOrNotificationContent(notifyBean, opName, woBean, replyOrNotifyTemplateID, templateType);
            // optString returns an empty string for a missing key, so the replacement steps also
            // run when the template has no description.
            String description = replyOrNotifyTemplateJson.optString("description");
            if (description != null) {
                description = RequestNotificationAPIUtil.getInstance().replaceConversationDetails(description, notifyBean, replyOrNotifyTemplateJson, woBean, templateType, false);
                replyOrNotifyTemplateJson.put("description", description);                
                // Dollar variables are resolved on the whole template JSON, after the conversation
                // details were put into its description.
                WorkOrderAPIUtil.getInstance().replaceAdditionalDollarVariables(null, replyOrNotifyTemplateJson, apiRequest.navigationInfo.getParentId(), woBean, MDHThreadLocal.getHelpdesk(), apiRequest.userId, notifyBean, convOpName, false);
            }
            entityResponse.setData(replyOrNotifyTemplateJson);
            entityResponse.addMessages(em);
            return new APIResult(entityResponse);
        }
        throw new SDPAPIException(4007);
    }

    @Override
    protected APIResult handleNotificationConvenienceOperation(NotificationConvenienceOperations notifyConvenienceOperation,APIRequest apiRequest) throws SDPAPIException, Exception {
            EntityOperation entityOperation = apiRequest.operation;
            switch(entityOperation){
                case UPDATE:
                    switch (notifyConvenienceOperation) {
                        case SPLIT_AS_NEW_REQUEST:
                            return RequestNotificationAPIUtil.getInstance().splitAsNewRequest(apiRequest);
                        default: return super.handleNotificationConvenienceOperation(notifyConvenienceOperation,apiRequest);
                    }
                case GET:
                    switch (notifyConvenienceOperation) {
                        case GET_RESEND_MAIL_CONTENT:
                            return RequestNotificationAPIUtil.getInstance().getResendMailContent(apiRequest);
                        default: return super.handleNotificationConvenienceOperation(notifyConvenienceOperation,apiRequest);
                    }
            }
            return super.handleNotificationConvenienceOperation(notifyConvenienceOperation, apiRequest);

    }
    
    /**
     * Sets the in-reply-to message id: from the MESSAGEID of the notification named in copied_from
     * when its module is request_notification, otherwise from the WO_TO_MESSAGEID row of the
     * parent work order.
     */
    public void setInReplyTo(APIRequest apiRequest, NotificationTransientObject notifyTrans) throws Exception {
        NotificationBean notifyBean = (NotificationBean) apiRequest.inputData.getCurrentBeanObject();
        JSONObject copiedFromObj = notifyBean.optJSONObject("copied_from");
        Long copiedFromModuleID = null;
        String copiedFromModule = null;
        if (copiedFromObj != null) {
            // optLong gives 0 when copied_from has no id.
            copiedFromModuleID = copiedFromObj.optLong("id");
            copiedFromModule = copiedFromObj.optString("module");
        }
        if ("request_notification".equals(copiedFromModule)) {
            DataObject notifDO = DataAccessUtil.getInstance().get("RequestNotification", new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONID"), copiedFromModuleID, 0));
            // A null MESSAGEID becomes the text null through String.valueOf; with no matching row
            // the transient object is left unchanged.
            if (notifDO.containsTable("RequestNotification")) {
                String inReplyTo = String.valueOf(notifDO.getRow("RequestNotification").get("MESSAGEID"));
                notifyTrans.setInReplyTo(inReplyTo);
            }
        } else {
            // Without auth parent info the work order id is null, and the lookup runs with null.
            Long woId = (apiRequest.authInfo != null) && (apiRequest.authInfo.parentInfo != null) ? apiRequest.authInfo.parentInfo.getParentId() : null;
            DataObject wo_to_messageidDO = DataAccessUtil.getInstance().get("WO_TO_MESSAGEID", new Criteria(new Column("WO_TO_MESSAGEID", "WORKORDERID"), woId, 0));
            if (!wo_to_messageidDO.isEmpty()) {
                String inReplyTo = String.valueOf(wo_to_messageidDO.getRow("WO_TO_MESSAGEID").get("MESSAGEID"));
                notifyTrans.setInReplyTo(inReplyTo);
            }
        }
    }
    
    @Override
    public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String,String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        NotificationTransientObject notificationTransientObject = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);
        logger.log(Level.INFO, "Inside canCopyInlineMedia method");
        if (notificationTransientObject != null) {
            if (notificationTransientObject.getIsFromConversationMail() && !imgSrcVsToken.containsKey(imageUrl)) {
                return false;
            }
            if (notificationTransientObject.getIsSystemNotification()) {
                ArrayList<String> allowedEntitiesForInlineMedia = new ArrayList<>(Arrays.asList(new String[] {"request", "request_note", "notification_template", "request_notification"}));
                if(!allowedEntitiesForInlineMedia.contains(mediaNavigationInfo.getParentEntity().getName())) {
                    return false;
                }
                return true;
            }
        }
        return super.canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo, userId);
    }
    
     @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
        JSONObject fields = metaInfo.optJSONObject("fields");
        String forStr = apiRequest.inputData.getContextParam();
        if (forStr != null) {
            // In criteria contexts each of to, cc and bcc gains a nested email_id string field, so
            // rules can test recipient addresses.
            if (("notification_business_rule.criteria".equals(forStr)) || ("notification_custom_trigger.criteria".equals(forStr))) {
                String[] recipientFields = {"to", "cc", "bcc"};
                for (String field : recipientFields) {
                    JSONObject fieldJson = fields.optJSONObject(field);
                    if (fieldJson != null) {
                        JSONObject subFields = new JSONObject();
                        subFields.put("display_type", "Single Line");
                        subFields.put("type", "string");
                        subFields.put("searchable", Boolean.valueOf(false));
                        subFields.put("display_name", SDPAPIUtil.getI18NString("sdp.admin.usermerge.display.emailid"));
                        subFields.put("display_key", "sdp.admin.usermerge.display.emailid");
                        fieldJson.put("fields", new JSONObject().put("email_id", subFields));
                    }
                }
            }
            // For field updates, to, cc and bcc become multi-select user lookups, and is_public is
            // made editable.
            if ("notification_business_rule.field_update".equals(forStr)) {
                String[] recipientFields = {"to", "cc", "bcc"};
                for (String field : recipientFields) {
                    JSONObject fieldJson = fields.optJSONObject(field);
                    if (fieldJson != null) {
                        fieldJson.put("display_type", "MultiSelect");
                        fieldJson.put("type", "lookup");
                        fieldJson.put("lookup_entity", "user");
                        fieldJson.put("lookup_field", "name");
                        fieldJson.put("href", "/users");
                        fieldJson.put("multiple", true);
                        
                        JSONObject constraints = new JSONObject();
                        // Existing constraints are kept and extended, and maxValues is overwritten
                        // with the string 25.
                        if (!fieldJson.isNull("constraints")) {
                            constraints = fieldJson.optJSONObject("constraints");
                        }
                        constraints.put("maxValues", "25");
                        fieldJson.putOpt("constraints", constraints);
                        
                        JSONObject updateConfig = WorkFlowRuleUtil.getMultiSelectUpdateConfigMeta();
                        // The to field loses the update option keyed by REMOVE_ALL's config value;
                        // cc and bcc keep it.
                        if ("to".equals(field)) {
                            updateConfig.remove(WorkFlowConfig.FieldUpdateConfigType.REMOVE_ALL.getUpdateConfigValue());
                        }
                        fieldJson.put("update_config", updateConfig);
                    }
                }
                JSONObject isPublicFieldJson = fields.optJSONObject("is_public");
                isPublicFieldJson.putOpt("read_only", false);
            }
        }
        return metaInfo;
    }

    /**
     * Fields offered in the two criteria contexts; includeFieldInMetainfo filters by it before
     * getMetaInfoFor reshapes the recipient fields.
     */
    private static final Set<String> VALID_FIELDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("to", "cc", "bcc", "description", "has_attachments", "is_public", "subject", "sender", "request")));

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        String forStr = inputData.getContextParam();
        String fieldName = field.getName();
        if (forStr != null) {
            if ("notification_business_rule.field_update".equals(forStr)) {
                return ("to".equals(fieldName)) || ("cc".equals(fieldName)) || ("bcc".equals(fieldName)) || ("is_public".equals(fieldName));
            }
            if ((forStr.equals("notification_business_rule.criteria")) || (forStr.equals("notification_custom_trigger.criteria"))) {
                return VALID_FIELDS.contains(fieldName);
            }
        }
        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }
    
    @Override
    public String getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean) {
        String url = super.getAPIURLPath(operationType, bean);
        if (operationType.equals(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.UPDATE)) {
            WorkOrder woBean = (WorkOrder) bean.getEntityBeanObject("request");
            if (woBean != null)
                return "/requests/" + woBean.getId() + url;
        }
        return "/requests" + url;
    }
    
    public boolean isAuthorizedForNonLoginAttachment(AuthInfo parentInfo, EntityBeanObject parentBean, APIRequest apiRequest)
    {
        return true;
    }
}
