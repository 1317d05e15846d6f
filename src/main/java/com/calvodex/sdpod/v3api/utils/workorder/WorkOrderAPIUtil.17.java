package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.mailutils.ApprovalMailHandler;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());

    /**
     * Returns false when either ID is null or empty, or when either fails Long.parseLong; the
     * parse error is caught and logged here.
     */
    private boolean checkSiteGroupMap(String siteId, String groupId) throws Exception {
        logger.log(Level.INFO, "Inside checkSiteGroupMap method");
        try {
            if(siteId != null && groupId != null && !"".equals(siteId) && !"".equals(groupId)){
                return HdServiceDeskUtil.getInstance().testGroupInSite(Long.parseLong(groupId), Long.parseLong(siteId));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception ocurred inside checkSiteGroupMap method");
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * The model is keyed by group ID as a string, and each value is an array of technician IDs
     * read as Long. A non-numeric techId or a non-Long element is caught and gives false.
     */
    private boolean checkGroupTechMap(String groupId, String techId) throws Exception {
        boolean isGroupCompatible = false;
        try {
            JSONObject allGroupJSON = WorkOrderUtil.getInstance().getGroupTechModel();
            if (allGroupJSON != null) {
                Iterator i1 = allGroupJSON.keys();
                while (i1.hasNext()) {
                    String groupName = (String) i1.next();
                    if (groupName.equals(groupId)) {
                        JSONArray arrGroups = allGroupJSON.getJSONArray(groupName);
                        for (int i = 0; i < arrGroups.length(); i++) {
                            Long tech = (Long) arrGroups.get(i);
                            if (tech.equals(new Long(techId))) {
                                isGroupCompatible = true;
                                // This only leaves the inner loop; the remaining group keys are
                                // still scanned.
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred inside checkGroupTechMap method");
            ex.printStackTrace();
        }
        return isGroupCompatible;
    }

    /**
     * Every requested ID gets an entry, with a null value when it has no project row. If no ID has
     * a project row, the map comes back empty. Duplicate IDs collapse into one key.
     */
    public HashMap getRequestProjectAssociationMap(ArrayList<Long> requestids) throws Exception {
        HashMap<Long, Long> woProjectAssoMap = new HashMap<Long, Long>();
        Criteria cri = new Criteria(Column.getColumn("WOToProjects", "WORKORDERID"), requestids.toArray(), 8);
        DataObject wotoprojectsDO = DataAccessUtil.getInstance().get("WOToProjects", cri);
        if (wotoprojectsDO != null && !wotoprojectsDO.isEmpty()) {
            Iterator<Long> it = requestids.iterator();
            while (it.hasNext()) {
                Long projectid = null;
                Long requestid = (Long) it.next();
                Criteria crit = new Criteria(Column.getColumn("WOToProjects", "WORKORDERID"), requestid, 0);
                Row row = wotoprojectsDO.getRow("WOToProjects", crit);
                if (row != null) {
                    projectid = (Long) row.get("PROJECTID");
                }
                woProjectAssoMap.put(requestid, projectid);
            }
        }
        return woProjectAssoMap;
    }

    public void addHistoryForChild(Long parentId, Entity childEntity, DataObject childDO, String operation, String module, EntityBeanObject childObj) {
        try {
            // History is written only for attachment children that belong to a known parent and
            // are identified by table or module. All other children are skipped.
            if ("attachment".equals(childEntity.getName()) && (
                    childDO.containsTable("WorkOrderAttachment")
                    || childDO.containsTable("WoResolutionAttachment")
                    || "attachments".equals(module) || "resolution_attachments".equals(module)) && parentId != null) {
                String operationType = "CREATE";
                // Adding or editing plain request attachments is logged as CREATE and resolution
                // attachments as ATT_ADD. Add or edit with neither table present keeps the CREATE
                // default.
                if ("attachment_add".equals(operation) || "attachment_edit".equals(operation)) {
                    if (childDO.containsTable("WorkOrderAttachment")) {
                        operationType = "CREATE";
                    } else if (childDO.containsTable("WoResolutionAttachment")) {
                        operationType = "ATT_ADD";
                    }
                } else if ("attachment_delete".equals(operation)) {
                    operationType = "ATT_DELETE";
                }
                String columnName = "ATTACHMENT";
                // Resolution attachments are recorded under a different diff column, chosen by
                // table presence or by module name.
                if (childDO.containsTable("WoResolutionAttachment") || "resolution_attachments".equals(module)) {
                    columnName = "WORESOLUTIONATTACHMENT";
                }
                Long userID = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
                String attachmentName = childObj.getString("name");
                DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(parentId, userID, operationType);
                historyDO.addRow(historyRow);
                // The diff row records the attachment name as the new value, with an empty old
                // value.
                historyDO.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), columnName, "", attachmentName));
                ResourcesUtil.getInstance().add(historyDO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while adding history for request's child entity operations");
            ex.printStackTrace();
        }
    }

    public void addHistoryForNotification(EntityBeanObject childObj, Long parentID, DataObject childDO) throws Exception{
        try {
            // A child object that is not a NotificationBean fails here, and the catch below only
            // logs it, so no history is written.
            NotificationBean notificationBean = (NotificationBean)(Object)childObj;

            APIRequest apiRequest = APIContext.getAPIRequest();

            NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(apiRequest);

            if (EntityOperation.ADD.equals(apiRequest.operation)) {
                String notificationType = notificationBean.getNotificationType();

                HashMap<String, String>historyMap = RequestNotificationAPIUtil.getInstance().getTypeForNotificationHistory();

                // Only notification types listed in the history type map are recorded; any other
                // type adds no history.
                if (notificationType != null && historyMap.containsKey(notificationType)) {
                    DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                    Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(parentID, apiRequest.userId, historyMap.get(notificationType), notificationBean.getNotificationID().toString());
                    historyDO.addRow(historyRow);
                    
                    if(!notifyTrans.getThreaded_reason().equals("")) {
                        historyDO.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "THREADED_REASON", "", notifyTrans.getThreaded_reason()));
                    }
                    
                    // On MSP or SCP setups, extra history rows are added to the same data object
                    // before the single insert.
                    if (ServiceDeskUtil.isMSPOrSCP()) {
                        addMSPHistoryForNotification(historyDO, historyRow);
                    }
                    ResourcesUtil.getInstance().add(historyDO);
                }
            } else if (EntityOperation.UPDATE.equals(apiRequest.operation)) {

                JSONObject inputData = apiRequest.inputData != null ? apiRequest.inputData.getInputJSON() : null;

                Row notifyRow = childDO.getFirstRow("RequestNotification");

                String notificationType = (String)notifyRow.getString("NOTIFICATIONTYPE");

                DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                // Reply notifications are logged as UPDATE_NOTIFYTYPE and every other notification
                // type as UPDATE_CONVTYPE.
                Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(parentID, apiRequest.userId, "reply".equalsIgnoreCase(notificationType) ? "UPDATE_NOTIFYTYPE" : "UPDATE_CONVTYPE", apiRequest.entityId.toString());
                historyDO.addRow(historyRow);

                String prevValue = "1";
                String currValue = "0";

                // notifyRow holds the updated state, so the previous value is taken as its
                // opposite. If the conversation is now public, the diff records 0 to 1; otherwise
                // it records 1 to 0.
                if((Boolean)notifyRow.get("ISPUBLIC")){
                        prevValue = "0";
                        currValue = "1";
                }

                Row historyDiffRow = WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "ISPUBLIC", prevValue, currValue);
                historyDO.addRow(historyDiffRow);
                ResourcesUtil.getInstance().add(historyDO);
            }  else if (EntityOperation.DELETE.equals(apiRequest.operation)) {
                DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                // Deletion records only a history row with the conversation ID, with no diff row.
                Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(parentID, apiRequest.userId, "REQ_CONV_DEL", notificationBean.getNotificationID().toString());
                historyDO.addRow(historyRow);
                ResourcesUtil.getInstance().add(historyDO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while adding history for request's notifications");
            ex.printStackTrace();
        }

    }

    /**
     * A new empty bean is always returned, even for a null data object or missing rows.
     */
    public NotificationBean getNotifyBeanBasedOnDO(DataObject convDO) throws Exception{
        NotificationBean notificationBean = (NotificationBean)(Object)EntityBeanObject.getNewBeanObject(Entity.getByName("request_notification"));
        if(convDO != null){
            Row convsnRow =    convDO.getFirstRow("ConversationDescription");

            if(convsnRow != null){
                Long attachID = (Long)convsnRow.get("ATTACHMENTID");

                // Long descriptions are stored as an attachment and read from it; otherwise the
                // DESCRIPTION column is used.
                if(attachID != null){
                    String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                    notificationBean.setDescription(content);
                }
                else{
                    notificationBean.setDescription((String)convsnRow.get("DESCRIPTION"));
                }
            }

            Row convRow = convDO.getFirstRow("Conversation");

            if(convRow != null){
                notificationBean.setSubject((String)convRow.get("TITLE"));
            }
        }
        return notificationBean;
    }

    public void populateNotificationAddressesForNotifyType(String notify, String mode, Long userId, JSONObject notificationObject, WorkOrder woBean, Long loggedInUserId, Map<String, Object> inputData) throws Exception{
        // Recipients are worked out only when "to" is absent, is not a JSON array (optJSONArray
        // then gives null), or is empty. A non-empty "to" array leaves the object untouched, so
        // "type" is not set either.
        if(!notificationObject.has("to") || (notificationObject.optJSONArray("to") == null || notificationObject.optJSONArray("to").length() <= 0)){
            String toAddress = null;
            Hashtable hash = null;
            String escalateCategory = null;
            String ccAddress = null;
            Long recipientId = null;
            if("NotifyReqOnRequestApproveOrReject".equals(notify)){
                // For these two types the passed userId is replaced by the requester or technician
                // from the bean, and a null there falls through to the other lookups.
                userId = woBean.getRequesterID();
            }
            else if("DCTaskUpdate".equals(notify)){
                userId = woBean.getTechnicianID();
            }
            if(userId != null){
                recipientId = userId;
                toAddress = NotificationFactory.getInstance().getNotifyToAddress(userId, mode);
            }
            else if(inputData != null && inputData.containsKey("escalateToID")){
                Long escalateToID = (Long)inputData.get("escalateToID");
                String escModule = (String)inputData.get("escalationModule");
                if(escalateToID != null && escModule != null){
                    Hashtable notifyToUsers = HdNotificationUtil.getInstance().getUsersToNofity1(escalateToID, woBean.getWorkOrderID(), "E-Mail", escModule);
                    toAddress = StringUtil.getInstance().makeString(ServiceDeskUtil.getValuesVector(notifyToUsers));
                }
            }
            else{
                Long escToID = null;
                // Each of these types takes its escalation target from its own stored notification
                // configuration; TechIntimation uses the default configuration value.
                if(notify.equals("TechIntimation")){
                    escToID = (Long)HdServiceDeskUtil.getInstance().getDefaultConfigValue("ESCALATETOID");
                }
                else if(notify.equals("RequestCloseTechNotify")){
                    DataObject notDO = NotificationUtil.getInstance().getNotificationDetails("RequestCloseTechNotify_E-Mail");
                    escToID = (Long)notDO.getFirstValue("NotificationContent", "ESCALATETOID");
                }
                else if(notify.equals("RequestingForCancelAll")){
                    DataObject notDO = NotificationUtil.getInstance().getNotificationDetails("RequestingForCancelAll_E-Mail");
                    escToID = (Long)notDO.getFirstValue("NotificationContent", "ESCALATETOID");
                }
                else if(notify.equals("RevertCancelRequestAll")){
                    DataObject notDO = NotificationUtil.getInstance().getNotificationDetails("RevertCancelRequestAll_E-Mail");
                    escToID = (Long)notDO.getFirstValue("NotificationContent", "ESCALATETOID");
                }
                else if(notify.equals("TechsOnRequestCancelled")){
                    DataObject notDO = NotificationUtil.getInstance().getNotificationDetails("TechsOnRequestCancelled_E-Mail");
                    escToID = (Long)notDO.getFirstValue("NotificationContent", "ESCALATETOID");
                }
                else if(notify.equals("NotifyOnOrgRoleUnResolved")){
                    DataObject notDO = NotificationUtil.getInstance().getNotificationDetails("NotifyOnOrgRoleUnResolved_Email");
                    escToID = (Long)notDO.getFirstValue("NotificationContent", "ESCALATETOID");
                }
                else if(notify.equals("UnpickedQueueReqTechNotify")){
                    escalateCategory = "NOTIFY_UNPICK_REQ_IN_QUEUE";
                }
                else if(notify.equals("QueueReqTechNotify")){
                    escalateCategory = "NOTIFY_REQ_ADD_IN_QUEUE";
                }
                else if(notify.equals("EditQueueReqTechNotify")){
                    escalateCategory = "NOTIFY_REQ_EDIT_IN_QUEUE";
                }
                else if(notify.equals("ApproveIfRequesterIsAppr") || notify.equals("ApproveIfAlreadyApproved") || ApprovalMailHandler.getInstance().isApprovalNotificationType(notify)){
                    // A JSON null approval_details leaves toAddress unset.
                    if(inputData != null && inputData.containsKey("approval_details")){
                        JSONObject approval = (JSONObject)inputData.get("approval_details");
                        if (!JSONObject.NULL.equals(approval))
                            toAddress = approval.optJSONObject("approver").optString("email_id");
                    }                    
                }
                else if(notify.equals("ApproveAction_Request")) {
                    // The config value is a comma-separated list of placeholder tokens. Each token
                    // must match exactly, with no trimming, and unknown tokens are ignored.
                    final String usersToNotify = GlobalConfigUtil.getInstance().getGlobalConfigValue("UsersToNotify", "Notification_For_Approval_Action");
                    final String[] usersList = usersToNotify.split(",");
                    final Set<Long> userIds = new HashSet<>();
                    for(int i=0; i<usersList.length; i++) {
                        Long UID = null;
                        if("$TicketOwner".equals(usersList[i])) {
                            UID = woBean.getTechnicianID();
                        }
                        else if("$ApprovalSender".equals(usersList[i]) && inputData != null && inputData.containsKey("approval_details")) {
                            JSONObject approval = (JSONObject)inputData.get("approval_details");
                            if (!JSONObject.NULL.equals(approval.optJSONObject("sent_by"))) {
                                Long approverId = approval.optJSONObject("sent_by").getLong("id");
                                // The system user is never notified as the approval sender.
                                if(!ServiceDeskUtil.getInstance().getSystemUser().equals(approverId)) {
                                    UID = approverId;
                                }
                            }
                        }
                        else if(("$Editor").equals(usersList[i])) {
                            UID = woBean.getEditorID();
                        }
                        else if(("$Requester").equals(usersList[i])) {
                            UID = woBean.getRequesterID();
                        }
                        // Users are de-duplicated by ID. For example, "$TicketOwner,$Requester"
                        // where the technician is also the requester yields one address, not two.
                        if(UID != null && !userIds.contains(UID)) {
                            userIds.add(UID);                            
                            String emailId = HdServiceDeskUtil.getInstance().getUserEMailID(UID);
                            if(emailId != null && !"".equals(emailId)) {
                                toAddress = (toAddress == null) ? emailId : toAddress+","+emailId;
                            }
                        }
                    }
                }

                // The queue categories leave escToID null above. It is looked up here from
                // QueueEscalation by category and the request's group ID, so a request with no
                // matching queue row notifies nobody through this path.
                if(escalateCategory != null){
                    Criteria criteria = new Criteria(Column.getColumn("QueueEscalation", "CATEGORY"), escalateCategory, 0);
                    Long queueID = woBean.getGroupID();
                    Criteria q_crit = new Criteria(Column.getColumn("QueueEscalation", "QUEUEID"), queueID, 0);
                    criteria = q_crit.and(criteria);
                    escToID = (Long) DBUtilities.getInstance().getResultObject("QueueEscalation", criteria, "ESCALATETOID");
                }
                if(escToID != null){
                    hash = NotificationFactory.getInstance().getUsersToNofity(escToID, mode);
                    if(escalateCategory != null){
                        Vector roles = DBUtilities.getInstance().getResultVector(
                                "EscalateToN",
                                new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escToID, 0), "ORGROLEID");
                        if(roles.size() > 0){
                            String userAddressKey = "TO";
                            JSONObject notifDetails = new JSONObject().put(userAddressKey, "");
                            for(int ind = 0; ind < roles.size(); ind++){
                                Long userID = RoleUtils.getInstance().getAssignedUserForRole(woBean.getGroupID(), (Long)roles.get(ind));
                                if(userID != null){
                                    // appendUserAddress writes into the TO key of notifDetails.
                                    // After each user's address is copied into hash, the key is
                                    // reset to "", so the next user's entry does not carry the
                                    // earlier addresses.
                                    WorkOrderUtil.getInstance().appendUserAddress(userID, "E-Mail", notifDetails, userAddressKey);
                                    if(!"".equals(notifDetails.optString(userAddressKey))){
                                        hash.put(userID, notifDetails.optString(userAddressKey));
                                        notifDetails.putOpt(userAddressKey, "");
                                    }
                                }
                            }
                        }
                    }
                    // Hashtable enumeration order is unspecified, so recipientId ends up as
                    // whichever escalation user comes last and not any particular one. Every
                    // user's address is still appended to toAddress.
                    Enumeration en = hash.keys();
                    logger.log(Level.FINE," hash " +hash);
                    while(en.hasMoreElements()){
                        Long temp =  (Long)en.nextElement();
                        recipientId = temp;
                        if(toAddress != null){
                            toAddress  = toAddress+","+((String)hash.get(temp));
                        }
                        else{
                            toAddress = ((String)hash.get(temp));
                        }
                    }

                }
            }

            if(recipientId != null) {
                notificationObject.put("recipient", EntityBeanUtil.getTempObject("user", recipientId));
            }

            logger.log(Level.FINE," toAddress "+toAddress);

            // For this type the computed recipients move to cc and the request's email-CC list
            // becomes "to". Because cc is cleared below, that cc only affects the isPublic check.
            if("EmailCCUsers_NewRequest".equals(notify)){
                ccAddress = toAddress;
                toAddress = getEmailCCOverBean(woBean);
            }
            else if("EmailCCUsers_ReqResolved".equals(notify) || "EmailCCUsers_ReqClosed".equals(notify)) {
                toAddress = getEmailCCOverBean(woBean);
                logger.log(Level.FINE, "Going to notify the EmailCC users, "+toAddress+" for notify operation "+notify+" on WO "+woBean.getWorkOrderID());
            }
            else if("Notify_Req_On_Tech_Thread".equals(notify)) {
                Long onBehalfID = woBean.getOBOUserId();
                String onBehalfEmail = null;
                if(onBehalfID != null){
                    onBehalfEmail = NotificationFactory.getInstance().getNotifyToAddress(onBehalfID, mode);
                }
                // The on-behalf user's address, when present, is placed ahead of the request's
                // email-CC addresses.
                ccAddress = getEmailCCOverBean(woBean);
                if(onBehalfEmail != null) {
                    ccAddress = (ccAddress != null)? onBehalfEmail+","+ccAddress : onBehalfEmail;
                }
            }
            else if("notifyReqOnRequestMove".equals(notify)){
                ccAddress = getEmailCCOverBean(woBean);
            }
            else if("Auto_IM_RequestWaiting_Requester_EditorModified".equals(notify) || "Auto_IM_RequestUpdated_Requester".equals(notify) || "Auto_IM_RequestWaiting_Requester".equals(notify)){
                Long requesterId = woBean.getRequesterID();
                toAddress = NotificationFactory.getInstance().getNotifyToAddress(requesterId, mode);
            }
            else if("Auto_IM_RequestUpdated_Technician".equals(notify)) {
                Long technicianId = woBean.getTechnicianID();
                if(technicianId != null){
                    toAddress = NotificationFactory.getInstance().getNotifyToAddress(technicianId, mode);
                }
            }
            
            Boolean isPublic =false;
            Long requesterID =  woBean.getRequesterID();
            String requesterEmailId =  null;
            String oboEmailId = null;
            if(requesterID != null)
              requesterEmailId =  NotificationFactory.getInstance().getNotifyToAddress(requesterID, mode);
            if(woBean.getOBOUserId() != null) {
              oboEmailId = NotificationFactory.getInstance().getNotifyToAddress(woBean.getOBOUserId(), mode);
            }
            
            // This is a substring match against the joined address lists, so it runs before cc is
            // cleared and before intelligent notification filtering changes "to".
            if( (requesterEmailId != null && ((toAddress != null && toAddress.contains(requesterEmailId)) || (ccAddress != null && ccAddress.contains(requesterEmailId)))) || (oboEmailId != null && (toAddress != null && toAddress.contains(oboEmailId))) ){
              isPublic = true;//isPublic field should be set to true if the requester or obo is present in the To or Cc
            }
            
            // When no primary address matched, the recipients are checked against the requester's
            // secondary email addresses.
            if(requesterEmailId != null && !isPublic){
              //the recipients may still hold one of the requester's secondary email addresses
              String[] mailArray =(toAddress+","+ccAddress).split(",");
              isPublic = UserAdminUtil.getInstance().checkSecondaryReqEmail(requesterID, mailArray );      
            }
            
            logger.log(Level.FINE, "isPublic --> : {0}", isPublic);

            // Only technician-thread notifications keep a cc list.
            if(!"Notify_Req_On_Tech_Thread".equals(notify)){
                ccAddress = null;
            }
            // The filtered list is what gets sent, but isPublic above was computed from the
            // unfiltered recipients.
            toAddress = HdServiceDeskUtil.getInstance().checkForIntelligentNotification(toAddress, notify, mode, loggedInUserId);
            // A bare "," or an empty list leaves "to" unset. "type" is still set as a system
            // notification.
            if(!(toAddress == null || toAddress.equals("") || toAddress.equals(","))){
                notificationObject.put("to", RequestNotificationAPIUtil.getInstance().emailIdsFormatter(toAddress));
            }
            if(!(ccAddress == null || ccAddress.equals("") || ccAddress.equals(","))){
                notificationObject.put("cc", RequestNotificationAPIUtil.getInstance().emailIdsFormatter(ccAddress));
            }
            notificationObject.put("type", "system_notification");
        }
    }
}
