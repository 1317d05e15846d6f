package com.calvodex.servicedesk.sdpai.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ZIAApprovalPrediction;
import com.calvodex.sdpod.v3api.bean.ZIAReopenPrediction;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

// Static helpers for AI suggestions, predictions, training and AI property storage in service desk.
public class AIUtil {
    private static Logger logger = Logger.getLogger(AIUtil.class.getName());


    public static void handleDailyUpdate(Long scheduleID) throws Exception{
        logger.log(Level.INFO,"Inside handledaily update");
        DataObject scheduleDO = DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleID, 0));
        String scheduleName = (String)scheduleDO.getFirstValue("Schedule", "SCHEDULE_NAME");
        SelectQuery query = new SelectQueryImpl(Table.getTable("AI_Module"));
        Criteria crit = new Criteria(Column.getColumn("AI_Module", "ACTION_ENABLED"), true, 0);
        query.setCriteria(crit);
        query.addSelectColumn(Column.getColumn("AI_Module", "*"));
        DataObject moduleDO = DataAccessUtil.getInstance().get(query);
        if(!moduleDO.isEmpty()) {
            Iterator moduleItr = moduleDO.getRows("AI_Module");
            while(moduleItr.hasNext()) {
                Row modRow = (Row) moduleItr.next();
                logger.log(Level.FINE, "module row in update::{0}", modRow);
                Long moduleId = (Long) modRow.get("MODULEID");
                String action = (String) modRow.get("ACTIONNAME");
                Long portalID = (Long) modRow.get("HELPDESKID");
                if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalID)) {
                    // Later calls work against the helpdesk loaded into the thread-local, so it is
                    // reloaded for each module row's portal before any processing.
                    MDHThreadLocal.loadHelpdeskDetails(portalID);
                    // The schedule name decides which actions run. AIUpdateSchedule handles
                    // approval and reopen verified data, and AIDailyUpdateSchedule retrains
                    // category and template models. Other action and schedule pairs are skipped.
                    if (scheduleName.equals("AIUpdateSchedule")) {
                        if (action.equalsIgnoreCase("approvalprediction")) {
                            logger.log(Level.INFO, "ProcessApprovalVerifiedData called for portal::{0}", portalID);
                            processApprovalVerifiedData(portalID);
                        } else if (action.equalsIgnoreCase("reopenprediction")) {
                            logger.log(Level.INFO, "ProcessReopenVerifiedData called for portal::{0}", portalID);
                            processReopenVerifiedData(portalID);
                        }
                    }
                    else if(scheduleName.equals("AIDailyUpdateSchedule") && (action.equalsIgnoreCase("categoryprediction") || action.equalsIgnoreCase("templateprediction"))){
                        logger.log(Level.INFO, "Create/Update training of {0} via Daily Update Schedule for portal::{1}", new Object[]{action,portalID});
                           processCategoryTemplateData(moduleId);
                    }
                } else {
                    logger.log(Level.INFO, "Training is not updated for the retired/license expired portal::{0}", new Object[]{portalID});
                }
            }
            // Cleared once after the loop, not per row. It is only reached when at least one
            // enabled module exists and no row threw.
            MDHThreadLocal.removeHelpdesk();
        }
    }

    public static void processCategoryTemplateData(Long moduleId) throws Exception {
        AIModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);
        String action = aiModule.getAction();
        String defaultModel = ZIAModelDAO.getInstance().getDefaultModelID(action, moduleId);
        TrainingParameter trParams = new TrainingParameter();
        trParams.setAimodule(aiModule).setActionName(action).setUserID(HdServiceDeskUtil.getInstance().getSystemUser());
        // With no default model for this action and module, a new model is created; otherwise the
        // default model is retrained.
        if (defaultModel == null) {
            trParams.setOperation("create");
        } else {
            trParams.setOperation("update").setModelID(defaultModel);

        }
        // The algorithm depends on the operation, so the operation must be set before this call.
        trParams.setAlgorithm(getAlgorithm(trParams.getOperation(), action));
        JSONObject result = getTrainingDataset(trParams, true);
        // Any status other than "success" skips training and is only logged.
        if(result.getString("status").equals("success")) {
            ZiaOperationHandler.getInstance()
                    .trainData(trParams);
            // The tech-space status moves to "training" only when a model is first created;
            // retraining an existing model leaves it unchanged.
            if (trParams.getOperation().equals("create")) {
                updateStatusInTechSpace("training", action);
            }
        } else{
            logger.log(Level.INFO, "Training is not done for {0} because of insufficient dataset. Operation::{1}", new Object[]{action, trParams.getOperation()});
        }
    }

    public static void setApprovalPrediction(Properties appProperties) throws Exception{
        logger.log(Level.INFO, "inside setapprovalprediction");
        ZIAApprovalPrediction appPrediction = (ZIAApprovalPrediction) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_approval_prediction"));
        Long approvalId =(Long)appProperties.get("approvalId");
        String module = (String)appProperties.get("module");
        appPrediction.setModule(module);
        if(module.equalsIgnoreCase("Request")) {
            appPrediction.setApprovalId(approvalId);
            appPrediction.setRequest((Long) appProperties.get("entityId"));
        }else if(module.equalsIgnoreCase("Change")){
            appPrediction.setApprovalId(approvalId);
            appPrediction.setChange((Long) appProperties.get("entityId"));
        }else if(module.equalsIgnoreCase("Release")){
            appPrediction.setApprovalId(approvalId);
            appPrediction.setRelease((Long) appProperties.get("entityId"));
        }else if(module.equalsIgnoreCase("PurchaseOrder")) {
            appPrediction.setPurchaseorder((Long) appProperties.get("entityId"));
            appPrediction.setApprovalId(approvalId);
        }else{
            appPrediction.setPurchaserequest((Long) appProperties.get("entityId"));
            appPrediction.setApprovalId(approvalId);
        }
        appPrediction.setMailContent((String)appProperties.get("content"));
        appPrediction.setPrediction((String)appProperties.get("prediction"));
        appPrediction.setActionDate(System.currentTimeMillis());
        logger.log(Level.INFO, "appprediction in saving::{0}", appPrediction);
        try {
            JSONObject search_cri = new JSONObject();
            search_cri.put("field", "approval_id").put("condition", "=").put("value",approvalId);
            JSONArray child_cri = new JSONArray();
            child_cri.put(new JSONObject().put("field", "module").put("condition", "=").put("value", module).put("logical_operator", "AND"));
            search_cri.put("children", child_cri);
            logger.log(Level.FINE, "searchcri::{0}", search_cri);
            JSONObject listInfo = new JSONObject().put("search_criteria", search_cri).put("fields_required", new JSONArray().put("id"));
            APIRequest newRequest = SDPAPIUtil.invokeListAPICall("zia_approval_prediction", listInfo, null, null, true, false);
            JSONObject resultObj = newRequest.er.getResultJSON(EntityOperation.GET);
            logger.log(Level.FINE, "resultObj::{0}", resultObj);
            JSONArray predictionArray = (JSONArray) resultObj.get("zia_approval_predictions");
            // Upsert keyed by approval_id plus module. If several records match, only the first
            // returned one is updated; with none, a new record is added.
            if (predictionArray.length() > 0) {
                JSONObject obj = (JSONObject) predictionArray.get(0);
                Long primaryId = obj.getLong("id");
                newRequest = SDPAPIUtil.invokeAPICall("zia_approval_prediction", primaryId, EntityOperation.UPDATE, appPrediction, null, false, null);
                appPrediction = (ZIAApprovalPrediction)newRequest.er.getData();
                logger.log(Level.FINE, "resultjson::{0}", appPrediction);
            } else {
                logger.log(Level.FINE, "appprediction::{0}", appPrediction);
                newRequest = SDPAPIUtil.invokeAPICall("zia_approval_prediction", null, EntityOperation.ADD, appPrediction, null, false, null);
                appPrediction = (ZIAApprovalPrediction)newRequest.er.getData();
                logger.log(Level.FINE, "resultjson::{0}", appPrediction);
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Always adds a new record with no lookup, so repeated calls for one request keep every
     * prediction. Failures are logged, not thrown.
     */
    public static void setReopenPrediction(Properties props) throws Exception{
        ZIAReopenPrediction reopenPrediction = (ZIAReopenPrediction) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_reopen_prediction"));
        reopenPrediction.setRequest((Long)props.get("workorderId"));
        reopenPrediction.setMailContent((String)props.get("content"));
        reopenPrediction.setPrediction((String)props.get("prediction"));
        reopenPrediction.setPerformedBy((Long)props.get("sender"));
        reopenPrediction.setActionDate(System.currentTimeMillis());
        try {
            APIRequest newRequest = SDPAPIUtil.invokeAPICall("zia_reopen_prediction", null, EntityOperation.ADD, reopenPrediction, null, false, null);
            reopenPrediction = (ZIAReopenPrediction)newRequest.er.getData();
            logger.log(Level.FINE, "resultjson::{0}", reopenPrediction);
        }catch(Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    public static DataObject getAIPropertiesDO() throws Exception{
        List tableNames = new ArrayList();
        tableNames.add("AI_Properties");
        // The whole AI_Properties table is cached under one key and registered against that table
        // name.
        DataObject propDO = (DataObject)CacheUtil.getFromCache("AI_PROPERTIES");
        if(propDO == null) {
            // A null criteria reads every row.
            propDO = DataAccessUtil.getInstance().get("AI_Properties",(Criteria) null);
            CacheUtil.addToCache("AI_PROPERTIES", propDO, tableNames);
        }
        return propDO;
    }

    public static JSONObject getAIProperties() throws Exception{
        JSONObject aiJSON = new JSONObject();
        DataObject propDO = getAIPropertiesDO();
        Iterator itr = propDO.getRows("AI_Properties");
        while(itr.hasNext()) {
            Row aiRow = (Row)itr.next();
            // A later row with the same PROPNAME overwrites an earlier one. A null PROPVALUE
            // leaves the key absent, because org.json's put with null removes the key, so
            // getAIProperty then returns null.
            aiJSON.put((String)aiRow.get("PROPNAME"),(String)aiRow.get("PROPVALUE"));
        }
        return aiJSON;
    }

    public static String getAIProperty(String key) throws Exception{
        JSONObject aiJSON = getAIProperties();
        if(aiJSON.has(key))
            return (String)aiJSON.get(key);
        return null;
    }

    /**
     * Only updates rows whose PROPNAME already exists. An unknown key changes nothing and adds no
     * row.
     */
    public static void setAIProperty(String key, String value) throws Exception{
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("AI_Properties");
        Criteria updateCriteria = new Criteria(Column.getColumn("AI_Properties","PROPNAME"),key,0 );
        updateQuery.setCriteria(updateCriteria);
        updateQuery.setUpdateColumn("PROPVALUE", value);
        ResourcesUtil.getInstance().update(updateQuery);
    }

    public static String getAssociatedUserRole(Long woId) throws Exception{
        Long requesterId = null;
        Long ownerId = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join join1= new Join("WorkOrder", "WorkOrderStates", new String[]{ "WORKORDERID"}, new String[]{"WORKORDERID"},1);
        query.addJoin(join1);
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0);
        query.setCriteria(criteria);
        DataObject dobj = ResourcesUtil.getInstance().get(query);
        // The work-order and state rows are read separately, so a missing WorkOrderStates row just
        // leaves ownerId null.
        if (dobj.containsTable("WorkOrder")) {
            Row woRow = dobj.getRow("WorkOrder");
            requesterId = (Long)woRow.get("REQUESTERID");
        }
        if (dobj.containsTable("WorkOrderStates")) {
            Row wosRow = dobj.getRow("WorkOrderStates");
            ownerId = (Long)wosRow.get("OWNERID");
        }
        Long login_userID = HdServiceDeskUtil.getInstance().getUserId();
        // Returns null when no user is logged in, the work order has no requester or owner, or the
        // current user is neither. Callers treat null as an unrelated user.
        if(login_userID != null && requesterId != null && login_userID.compareTo(requesterId) ==0){
            return "requester";
        }else if(login_userID != null && ownerId != null && login_userID.compareTo(ownerId) ==0){
            return "owner";
        }
        return null;
    }

    public static void discardAISuggestion(Long woId, String action, String tempId) throws Exception{
        String userRole = AIUtil.getAssociatedUserRole(woId);
        logger.log(Level.INFO, "userrole::{0}", userRole);
        // Only "categoryprediction" maps to "category" and every other value maps to "template".
        // The mapped value is what the ACTION column stores and what the line-292 check compares.
        if(action.equalsIgnoreCase("categoryprediction")) {
            action = "category";
        }else{
            action = "template";
        }
        // Requester is tested before owner, so a user who is both is treated as the requester.
        // Only the owner branch writes a rejection history entry.
        if (userRole != null && userRole.equals("requester")){
            Criteria discCri = new Criteria(Column.getColumn("AI_WODiscardDetails", "WORKORDERID"), woId, 0);
            discCri = discCri.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"), action, 0));
            DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", discCri);
            if (discardDO.isEmpty()) {
                discardDO = ResourcesUtil.getInstance().constructDataObject();
                Row row = new Row("AI_WODiscardDetails");
                row.set("WORKORDERID", woId);
                row.set("ACTION", action);
                row.set("ISUSER_DISCARDED", true);
                discardDO.addRow(row);
                ResourcesUtil.getInstance().add(discardDO);
            } else {
                Row row = discardDO.getRow("AI_WODiscardDetails");
                row.set("ISUSER_DISCARDED", true);
                discardDO.updateRow(row);
                ResourcesUtil.getInstance().update(discardDO);
            }
        } else if (userRole != null && userRole.equals("owner")) {
            Criteria discCri = new Criteria(Column.getColumn("AI_WODiscardDetails", "WORKORDERID"), woId, 0);
            discCri = discCri.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"), action, 0));
            DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", discCri);
            if (discardDO.isEmpty()) {
                discardDO = ResourcesUtil.getInstance().constructDataObject();
                Row row = new Row("AI_WODiscardDetails");
                row.set("WORKORDERID", woId);
                row.set("ACTION", action);
                row.set("ISTECH_DISCARDED", true);
                discardDO.addRow(row);
                ResourcesUtil.getInstance().add(discardDO);
            } else {
                Row row = discardDO.getRow("AI_WODiscardDetails");
                row.set("ISTECH_DISCARDED", true);
                discardDO.updateRow(row);
                ResourcesUtil.getInstance().update(discardDO);
            }
            createZiaHistory(woId, HdServiceDeskUtil.getInstance().getUserId(), "ZIA_SUGGESTION_REJECTED", tempId);
        }else if(action.equals("template")){
            updateDiscardCache(woId, HdServiceDeskUtil.getInstance().getUserId());
        }
        // Runs for every role, including null, so a discarded suggestion is never left pending as
        // remind-later for this user.
        removeRemindLaterCache(woId, HdServiceDeskUtil.getInstance().getUserId());
    }

    public static void applyAISuggestion(Long woId, String action) throws Exception{
        // Only "templateprediction" maps to "template" and every other value maps to "category".
        // This is the reverse default of discardAISuggestion, where anything other than
        // "categoryprediction" becomes "template".
        if(action.equalsIgnoreCase("templateprediction")) {
            action = "template";
        }else{
            action = "category";
        }
        Criteria criteria= new Criteria(Column.getColumn("AI_WODiscardDetails","WORKORDERID"), woId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"),action,0));
        DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", criteria);
        // The empty DataObject returned by the lookup is reused to add the new row.
        if (discardDO.isEmpty()) {
            Row row = new Row("AI_WODiscardDetails");
            row.set("WORKORDERID", woId);
            row.set("ACTION", action);
            row.set("IS_APPLIED", true);
            discardDO.addRow(row);
            ResourcesUtil.getInstance().add(discardDO);
        } else {
            Row row = discardDO.getRow("AI_WODiscardDetails", criteria);
            row.set("IS_APPLIED", true);
            discardDO.updateRow(row);
            ResourcesUtil.getInstance().update(discardDO);
        }
        // History is written for every caller, unlike discard, which writes it only for the owner.
        createZiaHistory(woId, HdServiceDeskUtil.getInstance().getUserId(), "ZIA_SUGGESTION_APPLIED");
        removeRemindLaterCache(woId, HdServiceDeskUtil.getInstance().getUserId());
    }

    public static void recommendAISuggestion(Long woId, Long templateId, String action, Long historyID) throws Exception {
        logger.log(Level.INFO, "inside recommend woid::{0}::tempid::{1}", new Object[]{woId, templateId});
        Criteria criteria = new Criteria(Column.getColumn("AI_WODiscardDetails", "WORKORDERID"), woId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"), action, 0));
        DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", criteria);
        if (discardDO.isEmpty()) {
            Row row = new Row("AI_WODiscardDetails");
            row.set("WORKORDERID", woId);
            row.set("ACTION", action);
            row.set("IS_RECOMMENDED", true);
            discardDO.addRow(row);
            ResourcesUtil.getInstance().add(discardDO);
        } else {
            Row row = discardDO.getRow("AI_WODiscardDetails", criteria);
            row.set("IS_RECOMMENDED", true);
            discardDO.updateRow(row);
            ResourcesUtil.getInstance().update(discardDO);
        }
        // Links a ZIA_RECOMMENDED diff to the history entry given by historyID. That entry must
        // already exist.
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
        woHistoryDiffRow.set("COLUMNNAME", "ZIA_RECOMMENDED");
        woHistoryDiffRow.set("HISTORYID", historyID);
        historyDO.addRow(woHistoryDiffRow);
        ResourcesUtil.getInstance().add(historyDO);
    }

}
