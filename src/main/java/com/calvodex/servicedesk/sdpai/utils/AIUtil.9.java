package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class AIUtil {

    private static Logger logger = Logger.getLogger(AIUtil.class.getName());


    /**
     * Records a Zia status change as a dynamic notification and links it to every logged-in
     * technician who holds the SDAdmin role. For example, action "categoryprediction" with
     * propValue "true" gives notify type "zia-category-true". Any action other than approval,
     * reopen or category prediction falls to the "zia-template-" prefix. Failures are logged and
     * not rethrown.
     */
    public static void updateStatusInTechSpace(String propValue, String action) {

        try {

            String notify_type;
            AIModule aiModule;

            if(action.equalsIgnoreCase("approvalprediction")) {

                notify_type = "zia-app-balanced";

                // For approval and reopen, only the exact text "false" (any case) marks the
                // imbalanced state. Any other value counts as balanced.
                if (propValue.equalsIgnoreCase("false")) {
                    notify_type = "zia-app-imbalanced";
                }

                aiModule = AIModuleDAO.getInstance().getModule("general", "approvalprediction");
            }
            else if(action.equalsIgnoreCase("reopenprediction")) {

                notify_type = "zia-reopen-balanced";

                if (propValue.equalsIgnoreCase("false")) {
                    notify_type = "zia-reopen-imbalanced";
                }

                aiModule = AIModuleDAO.getInstance().getModule("request", "reopenprediction");
            }
            else {
                // propValue is appended as given, so a null value yields a "...-null" type rather
                // than an error.
                notify_type = action.equalsIgnoreCase("categoryprediction") ? "zia-category-"+propValue : "zia-template-"+propValue;
                aiModule = AIModuleDAO.getInstance().getModule("request", action);
            }

            DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
            Row rowObj = new Row("DynamicNotifications");
            rowObj.set("MODULE", "Zia");
            rowObj.set("MODULEID", aiModule.getId());
            rowObj.set("NOTIFY_TYPE", notify_type);
            rowObj.set("NOTIFY_TIME", System.currentTimeMillis());
            Long ownerID = HdServiceDeskUtil.getInstance().getUserId();
            // Falls back to the system user when no user is bound to the current context, so
            // OWNERID is always set.
            if(ownerID == null) { ownerID = HdServiceDeskUtil.getInstance().getSystemUser(); }
            rowObj.set("OWNERID", ownerID);
            dObject.addRow(rowObj);

            ArrayList<String> intimate_tech_list = NotificationUtil.getInstance().getLoggedInTechinicans();

            // Each technician id must parse as a long. One bad id aborts the whole method before
            // anything is stored.
            for(String tech: intimate_tech_list){
                if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", new Long(tech))) {
                    rowObj = new Row("UserNotifications");
                    // The dynamic row was added to dObject above, and its id is read from there.
                    // It must stay ahead of this loop.
                    rowObj.set("DYNAMICNOTIFICATIONID", dObject.getFirstRow("DynamicNotifications").get("DYNAMICNOTIFICATIONID"));
                    rowObj.set("USERID", new Long(tech));
                    dObject.addRow(rowObj);
                }
            }

            DataObject addedDO = DataAccessUtil.getInstance().add(dObject);

            // The user notification cache is refreshed only when the stored result actually holds
            // the dynamic row.
            if(addedDO.containsTable("DynamicNotifications")){
                NotificationOperationHandler.getInstance().updateUserNotificationsCache(addedDO);
            }
        }
        catch (Exception e){
            logger.log(Level.SEVERE, "Exception while updating status in techspace",e);
        }
    }

    public static Row createZiaHistory(Long id, Long userId , String operation, String description) throws Exception {
        logger.log(Level.INFO,"inside create zia history::");
        DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
        Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(id, userId, operation, description);
        logger.log(Level.FINE,"historyrow::{0}",hisRow);
        historyDO.addRow(hisRow);
        ResourcesUtil.getInstance().add(historyDO);
        return hisRow;
    }

    /**
     * Same as the four-argument form, with the description fixed to "Predicted by Zia".
     */
    public static Row createZiaHistory(Long id, Long userId, String operation) throws Exception{
        return createZiaHistory(id, userId, operation, "Predicted by Zia");
    }

    /**
     * All AI_TrainingJob rows, served from the cache when present. The cache entry is registered
     * against the AI_TrainingJob table.
     */
    public static DataObject getTrainingJobDO() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("AI_TrainingJob");
        DataObject trainingjobDO =  (DataObject) CacheUtil.getFromCache("ZIA_TRAINING_JOB");
        if(trainingjobDO == null) {
            trainingjobDO = DataAccessUtil.getInstance().get("AI_TrainingJob", (Criteria) null);
            CacheUtil.addToCache("ZIA_TRAINING_JOB", trainingjobDO, tableNames);
        }

        return trainingjobDO;
    }

    /**
     * Sends to every technician currently logged in. Errors while fetching that list are logged
     * and nothing is sent.
     */
    public static void sendNotificationToLoggedInTech(JSONObject messageJson, String notificationType ) {
        try {
            ArrayList<String> intimate_tech_list = NotificationUtil.getInstance().getLoggedInTechinicans();
            sendNotificationToLoggedInTech(messageJson, notificationType, intimate_tech_list);
        }catch (Exception e ) {
            logger.log(Level.SEVERE, "Exception while getting Logged in Technicians", e);
        }
    }

    /**
     * Pushes Zia counts to each listed technician who can view the module, holds ZiaVerifier and
     * can see the entity. Nothing happens unless the "show_unverified_notifications" property
     * reads "true".
     */
    public static void sendNotificationToLoggedInTech(JSONObject messageJson, String notificationType, ArrayList<String> intimate_tech_list ) {
        try {
            Boolean canShowZiaIcon = Boolean.valueOf(AIUtil.getAIProperty("show_unverified_notifications"));
            if(canShowZiaIcon){
                // Keys are matched exactly against the "module" value of the message.
                HashMap<String,String> roleMap = new HashMap(4);
                roleMap.put("Request","ViewRequests");
                roleMap.put("Change","ViewChanges");
                roleMap.put("Release","ViewReleases");
                roleMap.put("PurchaseOrder","ViewPurchaseOrder");
                roleMap.put("PurchaseRequest", "ViewPR");
                SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
                String userID=null;
                String ziaAction ="zia.approval.label";
                // The label defaults to approval. Only the action "reopenprediction" switches it
                // to reopen.
                if("reopenprediction".equalsIgnoreCase(messageJson.optString("action"))){
                    ziaAction="zia.reopen.label";
                }

                ziaAction=bnd.getString(ziaAction);

                // userID is set only for verify messages. Other types pass null as the sender.
                if(notificationType.equals("zia_action_performed")) {
                    messageJson.put("message",bnd.getString("zia.collaboration.actiontaken.msg",new String[]{ziaAction}));
                }else if(notificationType.equals("zia_action_verify")){
                    messageJson.put("message",bnd.getString("zia.collaboration.verify.msg",new String[]{ziaAction}));
                    JSONObject verified_by = new JSONObject();
                    Long userId=HdServiceDeskUtil.getInstance().getUserId();
                    userID=userId.toString();
                    verified_by.put("id", userId);
                    verified_by.put("name", ServiceDeskUtil.getInstance().getUserName(userId));
                    messageJson.put("verified_by", verified_by);
                }

                // messageJson is shared across the loop below. Its count fields are overwritten
                // for each technician before being serialized, so every message carries that
                // technician's own counts.
                messageJson.put("portal_id", MDHThreadLocal.getHelpdesk());
                String module = messageJson.getString("module");
                Long entityID = messageJson.getLong("entityid");

                logger.log(Level.INFO, "intimate_tech_list::{0}", intimate_tech_list);

                ArrayList<String> sent_tech_list = new ArrayList<>();

                for(String techID: intimate_tech_list) {
                    Long techIdL = Long.valueOf(techID);

                    // Both roles are required. A technician missing either is skipped without any
                    // query.
                    if(!HdServiceDeskUtil.getInstance().isUserContainsRole(roleMap.get(module), techIdL) || !HdServiceDeskUtil.getInstance().isUserContainsRole("ZiaVerifier",  techIdL)){
                        continue;
                    }

                    ArrayList tech = new ArrayList();
                    tech.add(techID);

                    int unverified_global = 0;
                    int unverified_entity = 0;

                    // Request, change and release are rechecked against the technician's scoping,
                    // so entities outside their view are skipped. Purchase modules have no such
                    // check here.
                    if(module.equalsIgnoreCase("request")) {

                            SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
                            query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                            query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entityID, QueryConstants.EQUAL));
                            WorkOrderUtil.getInstance().applyRequestScoping(query, techIdL);
                            DataObject dataObject = ResourcesUtil.getInstance().get(query);
                            if (dataObject.isEmpty()) {
                                continue;
                            }
                    }else if(module.equalsIgnoreCase("change")){
                            SelectQuery query = new SelectQueryImpl(Table.getTable("ChangeDetails"));
                            query.addSelectColumn(Column.getColumn("ChangeDetails","CHANGEID"));
                            Criteria siteAndGroupCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2", null, true, techIdL);
                            query.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), entityID, QueryConstants.EQUAL).and(siteAndGroupCrit));
                            DataObject dataObject = ResourcesUtil.getInstance().get(query);
                            if (dataObject.isEmpty()) {
                                continue;
                            }
                    }else if(module.equalsIgnoreCase("release")) {
                            SelectQuery query = new SelectQueryImpl(Table.getTable("ReleaseDetails"));
                            query.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID"));
                            query.setCriteria(new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), entityID, QueryConstants.EQUAL));
                            ReleaseAuthUtil.getInstance().applyScopingRulesForSelectQuery(query,techIdL);
                            DataObject dataObject = ResourcesUtil.getInstance().get(query);
                            if (dataObject.isEmpty()) {
                                continue;
                            }
                    }


                    // Counts are per technician. For request, reopen counts add to both totals.
                    // For other modules, only the global reopen count is added. Example: approval
                    // entity 2 and global 5, plus global reopen 3, gives entity 2 and global 8.
                    JSONObject appCountObj = getNotificationsCount(module, entityID,"approvalprediction",Long.valueOf(techID));
                    unverified_entity = appCountObj.getInt("entity_count");
                    unverified_global = appCountObj.getInt("global_count");
                    if(module.equalsIgnoreCase("request")) {
                        JSONObject reopenCountObj = getNotificationsCount(module, entityID,"reopenprediction", Long.valueOf(techID));
                        unverified_entity += reopenCountObj.getInt("entity_count");
                        unverified_global += reopenCountObj.getInt("global_count");
                        messageJson.put("unverified_global_reopen", reopenCountObj.getInt("global_count"));
                        messageJson.put("unverified_entity_reopen", reopenCountObj.getInt("entity_count"));
                    }else{
                        int global_reopen = getNotificationsCount(null, null,"reopenprediction", Long.valueOf(techID)).getInt("global_count");
                        messageJson.put("unverified_global_reopen", global_reopen);
                        unverified_global += global_reopen;
                    }
                    messageJson.put("unverified_global", unverified_global);
                    messageJson.put("unverified_entity", unverified_entity);

                    Message mesg = new Message(messageJson.toString(), 0L, null, "GeneralNotifications", notificationType, entityID.toString());
                    // Only technicians reaching this point are recorded in sent_tech_list.
                    NotificationServlet.sendUserMessage(tech, mesg, userID);
                    sent_tech_list.add(techID);
                }
                logger.log(Level.INFO, "Zia Notification Sent Tech List: {0}", sent_tech_list);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while sending notifications to the logged-in Technicians for Zia Action" ,e);
        }
    }

    /**
     * Removes unverified Zia predictions when a changed entity leaves the state they apply to,
     * then notifies the current user. Only the first operation that leads to a deletion is
     * handled, because the method returns right after it.
     */
    public static void deleteZiaNotification(DataObject dataObject){
        try {
            List operations = dataObject.getOperations();
            for (Object obj : operations) {
                ActionInfo actinfo = (ActionInfo) obj;
                Row involvedRow = actinfo.getValue();
                // Operations with any other index are ignored.
                if(involvedRow.getOperationIndex() == 2){
                    String involvedTableName = involvedRow.getOriginalTableName();
                    Long entityID = null;
                    String module = null;
                    boolean isZiaNotifPresent = false;
                    Criteria criteria = null;
                    ArrayList<Criteria> criteriaList = new ArrayList<>();
                    if(involvedTableName.equals("WorkOrder")){
                        entityID = involvedRow.getLong("WORKORDERID");
                        module = "Request";
                        Boolean isParent = involvedRow.getBoolean("ISPARENT");
                        // Only non-parent requests are handled. A null ISPARENT throws and lands
                        // in the catch. Both the approval and the reopen predictions are removed,
                        // but only the approval one is cleared from the parent cache.
                        if(!isParent){
                            criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "WORKORDERID"), entityID, QueryConstants.EQUAL);
                            isZiaNotifPresent = !(getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty());
                            if(isZiaNotifPresent){
                                criteriaList.add(criteria);
                                deleteApprovalNotificationFromParentCache(module, entityID);
                            }
                            criteria = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "WORKORDERID"), entityID, QueryConstants.EQUAL);
                            isZiaNotifPresent = !(getUnverifiedReopenDO().getDataObject("ZIA_ReopenPrediction", criteria).isEmpty());
                            if(isZiaNotifPresent){
                                criteriaList.add(criteria);
                            }
                        }
                    }else if(involvedTableName.equals("WorkOrderStates")){
                        entityID = involvedRow.getLong("WORKORDERID");
                        module = "Request";
                        criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "WORKORDERID"), entityID, QueryConstants.EQUAL);
                        isZiaNotifPresent = !(getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty());
                        Long statusID = involvedRow.getLong("STATUSID");
                        // A status change drops the approval prediction once the new status is no
                        // longer pending.
                        if(isZiaNotifPresent && !HdServiceDeskUtil.getInstance().getIsPending(statusID)){
                            criteriaList.add(criteria);
                            deleteApprovalNotificationFromParentCache(module, entityID);
                        }
                    }else if(involvedTableName.equals("ChangeDetails")) {
                        entityID = involvedRow.getLong("CHANGEID");
                        module = "Change";
                        criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "CHANGEID"), entityID, QueryConstants.EQUAL);
                        isZiaNotifPresent = !(getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty());
                        if (isZiaNotifPresent) {
                            Long statusID = involvedRow.getLong("WFSTATUSID");
                            Long closeCompleted = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
                            Long closeCancelled = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
                            // Changes are cleared only when they reach the Close stage as
                            // Completed or Canceled.
                            if(statusID.equals(closeCompleted) || statusID.equals(closeCancelled)) {
                                criteriaList.add(criteria);
                                deleteApprovalNotificationFromParentCache(module, entityID);
                            }
                        }
                    }else if(involvedTableName.equals("ReleaseDetails")){
                        entityID = involvedRow.getLong("RELEASEID");
                        module = "Release";
                        criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction","RELEASEID"),entityID,QueryConstants.EQUAL);
                        isZiaNotifPresent = !(getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction",criteria).isEmpty());
                        if(isZiaNotifPresent){
                            Long statusID = involvedRow.getLong("STATUSID");
                            Long closeCompleted = ReleaseAdminUtil.getInstance().getStatusDetails(ReleaseAdminUtil.getInstance().getStageId(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName()), "completed",true).getId();
                            Long closeCancelled = ReleaseAdminUtil.getInstance().getStatusDetails(ReleaseAdminUtil.getInstance().getStageId(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName()), "cancelled",true).getId();
                            // Releases are cleared only when they reach the Close stage as
                            // completed or cancelled.
                            if(statusID.equals(closeCompleted) || statusID.equals(closeCancelled)) {
                                criteriaList.add(criteria);
                                deleteApprovalNotificationFromParentCache(module, entityID);
                            }
                        }
                    }else if(involvedTableName.equals("PurchaseOrder")){
                        entityID = involvedRow.getLong("PURCHASEORDERID");
                        module = "PurchaseOrder";
                        criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction","PURCHASEORDERID"),entityID,QueryConstants.EQUAL);
                        isZiaNotifPresent = !(getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction",criteria).isEmpty());
                        if(isZiaNotifPresent){
                            Long closedId = POUtil.getInstance().getPOStatusId("closed");
                            Long canceledId = POUtil.getInstance().getPOStatusId("canceled");
                            Long statusID = involvedRow.getLong("STATUSID");
                            if(statusID.equals(closedId) || statusID.equals(canceledId)) {
                                criteriaList.add(criteria);
                                deleteApprovalNotificationFromParentCache(module, entityID);
                            }
                        }
                    }else if(involvedTableName.equals("PurchaseRequest")){
                        entityID = involvedRow.getLong("REQUESTID");
                        module = "PurchaseRequest";
                        criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction","PURCHASEREQUESTID"),entityID, QueryConstants.EQUAL);
                        isZiaNotifPresent = !(getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction",criteria).isEmpty());
                        if(isZiaNotifPresent){
                            // Purchase requests are compared against the purchase order "closed"
                            // and "canceled" status ids.
                            Long closedId = POUtil.getInstance().getPOStatusId("closed");
                            Long canceledId = POUtil.getInstance().getPOStatusId("canceled");
                            Long statusID = involvedRow.getLong("STATUSID");
                            if(statusID.equals(closedId) || statusID.equals(canceledId)) {
                                criteriaList.add(criteria);
                                deleteApprovalNotificationFromParentCache(module, entityID);
                            }
                        }
                    }
                    // Deletions run before the message is built. The message goes only to the user
                    // performing the change, not to all logged-in technicians.
                    if(criteriaList.size()>0) {
                        for (Criteria crit : criteriaList) {
                            ResourcesUtil.getInstance().delete(crit);
                        }
                        JSONObject messageJson = new JSONObject();
                        messageJson.put("entityid", entityID);
                        messageJson.put("module", module);

                        ArrayList<String> tech_list = new ArrayList<>();
                        tech_list.add(HdServiceDeskUtil.getInstance().getUserId().toString());

                        sendNotificationToLoggedInTech(messageJson, "zia_notifications_deleted",tech_list);
                        return;
                    }
                }
            }
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting zia approval notifications when entity status is changed", e);
            // The whole data object is logged to help trace which operation failed.
            logger.log(Level.INFO,"dobj::{0}",dataObject);
        }
    }
}
