/*
 * Collects static helpers for the AI prediction features: probing whether prediction engines load,
 * switching modules off per portal with admin alerts, scheduled passes that compute accuracy and
 * feed technician-verified data back into training, bookkeeping of applied, discarded, recommended
 * and postponed suggestions per work order, and per-technician lists and pages of unverified
 * approval and reopen predictions. Scheduled passes iterate AI_Module rows and load each row's
 * helpdesk into MDHThreadLocal before calling per-portal helpers, then clear it. State is shared
 * through CacheUtil keys such as AI_PROPERTIES, ZIA_MODULE_DO, ZIA_APPROVAL_NOTIFICATIONS and
 * ZIA_APPROVALPREDICTION_PARTIALDATA, and through in-memory discard and remind-later maps. Dataset
 * files under the server's ZIA/dataset folder are named by getDatasetFileName and read line by
 * line as "<label>;<text>".
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SDPAIEntity;
import com.calvodex.sdpod.v3api.bean.TrainingDetail;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.bean.ZIAApprovalPrediction;
import com.calvodex.sdpod.v3api.bean.ZIAReopenPrediction;
import com.calvodex.sdpod.v3api.bean.ZIAWOSuggestion;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.sdpai.builder.TrainingHistoryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.RequestTemplateQueryUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;

// This file is one part of the AIUtil class. It holds the helpers that check AI
// initialization, disable predictions and notify administrators, and the
// routines that compute and store prediction accuracy. The members below are
// declared in other parts and are used here:
//   public static String getAIProperty(String key) throws Exception
//   public static DataObject getTechVerifiedDataForAccuracy(Long portalId, String action) throws Exception
//   public static Long getTrainingJobID(Long moduleID) throws Exception
//   public static void updateStatusInTechSpace(String propValue, String action)
public class AIUtil {
    /**
     * Shared logger for every helper here; messages use MessageFormat-style {0} placeholders
     * filled from the parameter argument or array.
     */
    private static Logger logger = Logger.getLogger(AIUtil.class.getName());

    /**
     * Returns true only when ZiaBaseHandler.getInstance() completes without throwing. Catching
     * Throwable means Errors are turned into false as well as exceptions, so a failed engine load
     * is reported through the return value and the SEVERE log rather than propagating to the
     * caller.
     */
    public static boolean isAIConfigurationsInitialized() {
        boolean isInitialized = false;

        try {
            // Only the side effect of getInstance matters; the returned handler is not kept, so
            // this call works purely as an initialization probe.
            ZiaBaseHandler.getInstance();
            logger.log(Level.INFO, "Successfully instantiated the ZiaBaseHandler which intialized the AI configurations required for predictions.");
            isInitialized =true;
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Failed to initialze the dependency configurations. Please refer below error trace for further analysis: ", t);
        }

        return isInitialized;
    }

    /**
     * Same probe as isAIConfigurationsInitialized, applied to ApprovalPrediction; any Throwable
     * from getInstance makes the result false and is logged with the MLAP prefix.
     */
    public static boolean isMLAPInitialized() {
        boolean isInitialized = false;

        try {
            // The instance is discarded; completing this line without an exception is what marks
            // the engine as usable.
            ApprovalPrediction.getInstance();
            logger.log(Level.INFO, "MLAP:: Successfully instantiated the ApprovalPrediction.");
            isInitialized = true;
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "MLAP:: Failed to initialze the dependency configurations for Approval Prediction. Please refer below error trace for further analysis: ", t);
        }

        return isInitialized;
    }


    /**
     * Sweeps every helpdesk listed by MDHSettings, switching the thread-local helpdesk to each,
     * turning off ACTION_ENABLED on every AI_Module row fetched with ACTION_ENABLED true, and then
     * posting one notification to that portal's SD admins. Failures while saving or notifying are
     * logged per portal and do not stop the sweep; an exception elsewhere ends the sweep, and in
     * every case the caller's helpdesk id is restored in finally.
     */
    public static void disableAllPredictionsAndNotifyUsers() {
        // Saved before the loop overwrites the thread-local helpdesk, so the finally block can put
        // the caller's portal context back.
        Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
        try {
            Map<Long, String> helpdeskMap = MDHSettings.getInstance().getHelpdeskDetails();
            for(Long helpdeskKey : helpdeskMap.keySet()) {
                long helpdeskID = helpdeskKey;
                // Every query, update and notification below runs under this portal id until the
                // next iteration or the finally block resets it.
                MDHThreadLocal.setHelpdeskId(helpdeskID);
                SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("AI_Module"));
                selectQuery.addSelectColumn(Column.getColumn("AI_Module", "MODULEID"));
                selectQuery.addSelectColumn(Column.getColumn("AI_Module", "ACTION_ENABLED"));
                // Fetches only modules whose ACTION_ENABLED is true; a portal with none yields an
                // empty DataObject and is skipped entirely, so it gets neither an update nor a
                // notification.
                selectQuery.setCriteria(new Criteria(Column.getColumn("AI_Module", "ACTION_ENABLED"), Boolean.valueOf(true), 0));
                DataObject dataObject = ResourcesUtil.getInstance().get(selectQuery);
                if (!dataObject.isEmpty()) {
                    Iterator iterator = dataObject.getRows("AI_Module");
                    // Holds the id of the last row read once the loop ends, so the single
                    // notification created below carries one module id even when several modules
                    // were switched off.
                    Long moduleID = null;
                    while (iterator.hasNext()) {
                        Row aiModuleRow = (Row) iterator.next();
                        moduleID = aiModuleRow.getLong("MODULEID");
                        // The change is made in memory and the row marked as updated; nothing
                        // reaches the database until the update call after the loop.
                        aiModuleRow.set("ACTION_ENABLED", Boolean.valueOf(false));
                        dataObject.updateRow(aiModuleRow);
                    }
                    try {
                        // One update call persists every modified row of this portal together.
                        ResourcesUtil.getInstance().update(dataObject);
                        logger.log(Level.INFO, "All Zia Predictions are disabled for the portal - {0}", Long.valueOf(helpdeskID));
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while disabling all Zia Predictions for the portal - {0}", Long.valueOf(helpdeskID));
                        logger.log(Level.SEVERE, e.getMessage(), e);
                    }
                    try {
                        // Keys of this map are the admin user ids; the values are not used here.
                        Map<Long, Long> sdAdminsList = MDHUtil.getInstance().getSDAdminList();
                        DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
                        // One DynamicNotifications row describes the event and each admin gets a
                        // UserNotifications row pointing at it by DYNAMICNOTIFICATIONID.
                        Row rowObj = new Row("DynamicNotifications");
                        rowObj.set("MODULE", "Zia");
                        rowObj.set("MODULEID", moduleID);
                        rowObj.set("NOTIFY_TYPE", "zia-prediction-dependency");
                        rowObj.set("NOTIFY_TIME", Long.valueOf(System.currentTimeMillis()));
                        // The owner is the system user because no logged-in user is involved in
                        // this bulk switch-off.
                        rowObj.set("OWNERID", HdServiceDeskUtil.getInstance().getSystemUser());
                        dObject.addRow(rowObj);
                        // With an empty admin map only the DynamicNotifications row is added, with
                        // no per-user rows.
                        for (Iterator<Long> userIds = sdAdminsList.keySet().iterator(); userIds.hasNext(); ) {
                            Long userId = userIds.next();
                            rowObj = new Row("UserNotifications");
                            // The id is read back from the DynamicNotifications row already placed
                            // in dObject, which is why that row is added before this loop.
                            rowObj.set("DYNAMICNOTIFICATIONID", dObject.getFirstRow("DynamicNotifications").get("DYNAMICNOTIFICATIONID"));
                            rowObj.set("USERID", userId);
                            dObject.addRow(rowObj);
                        }
                        // All notification rows are inserted in one call; the returned DataObject,
                        // not dObject, is what feeds the notification cache.
                        DataObject addedDO = DataAccessUtil.getInstance().add(dObject);
                        // The user-notification cache is refreshed only when the inserted result
                        // actually contains the notification table.
                        if (addedDO.containsTable("DynamicNotifications"))
                            NotificationOperationHandler.getInstance().updateUserNotificationsCache(addedDO);
                        logger.log(Level.INFO, "Successfully notified the SDAdmins of the following portal - {0}", Long.valueOf(helpdeskID));
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while notifying SDAdmins", e);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while disabling all Zia Predictions and notifying SDAdmins", e);
        } finally {
            // Runs on success and on failure, so the thread never keeps the last portal of the
            // sweep as its context.
            MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
        }
    }

    /**
     * Same per-portal sweep as disableAllPredictionsAndNotifyUsers, narrowed to rows whose
     * ACTIONNAME is approvalprediction, with notify type zia-approvalprediction-dependency. Unlike
     * that method it inserts the notification through ResourcesUtil instead of DataAccessUtil; the
     * caller's helpdesk id is again restored in finally.
     */
    public static void disableApprovalPredictionsAndNotifyUsers() {
        Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
        try {
            Map<Long, String> helpdeskMap = MDHSettings.getInstance().getHelpdeskDetails();
            for(Long helpdeskKey : helpdeskMap.keySet()) {
                long helpdeskID = helpdeskKey;
                MDHThreadLocal.setHelpdeskId(helpdeskID);
                SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("AI_Module"));
                selectQuery.addSelectColumn(Column.getColumn("AI_Module", "MODULEID"));
                selectQuery.addSelectColumn(Column.getColumn("AI_Module", "ACTION_ENABLED"));
                Criteria criteria = new Criteria(Column.getColumn("AI_Module", "ACTION_ENABLED"), Boolean.valueOf(true), 0);
                // Adds the ACTIONNAME criterion to the ACTION_ENABLED one, so only the approval
                // prediction module of each portal is touched.
                criteria = criteria.and(new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), "approvalprediction", 0));
                selectQuery.setCriteria(criteria);
                DataObject dataObject = ResourcesUtil.getInstance().get(selectQuery);
                if (!dataObject.isEmpty()) {
                    Iterator iterator = dataObject.getRows("AI_Module");
                    // As in the wider sweep, only the last row's id is kept for the notification.
                    Long moduleID = null;
                    while (iterator.hasNext()) {
                        Row aiModuleRow = (Row) iterator.next();
                        moduleID = aiModuleRow.getLong("MODULEID");
                        aiModuleRow.set("ACTION_ENABLED", Boolean.valueOf(false));
                        dataObject.updateRow(aiModuleRow);
                    }
                    try {
                        // Persists the switched-off rows; a failure is logged and notification
                        // still proceeds.
                        ResourcesUtil.getInstance().update(dataObject);
                        logger.log(Level.INFO, "Approval Prediction is disabled for the portal - {0}", Long.valueOf(helpdeskID));
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while disabling all Approval Prediction for the portal - {0}", Long.valueOf(helpdeskID));
                        logger.log(Level.SEVERE, e.getMessage(), e);
                    }
                    try {
                        Map<Long, Long> sdAdminsList = MDHUtil.getInstance().getSDAdminList();
                        DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
                        Row rowObj = new Row("DynamicNotifications");
                        rowObj.set("MODULE", "Zia");
                        rowObj.set("MODULEID", moduleID);
                        // This notify type lets the notification side tell an approval-only
                        // switch-off apart from the all-module one.
                        rowObj.set("NOTIFY_TYPE", "zia-approvalprediction-dependency");
                        rowObj.set("NOTIFY_TIME", Long.valueOf(System.currentTimeMillis()));
                        rowObj.set("OWNERID", HdServiceDeskUtil.getInstance().getSystemUser());
                        dObject.addRow(rowObj);
                        for (Iterator<Long> userIds = sdAdminsList.keySet().iterator(); userIds.hasNext(); ) {
                            Long userId = userIds.next();
                            rowObj = new Row("UserNotifications");
                            rowObj.set("DYNAMICNOTIFICATIONID", dObject.getFirstRow("DynamicNotifications").get("DYNAMICNOTIFICATIONID"));
                            rowObj.set("USERID", userId);
                            dObject.addRow(rowObj);
                        }
                        // Inserted through ResourcesUtil, while the all-module variant uses
                        // DataAccessUtil for the same rows.
                        DataObject addedDO = ResourcesUtil.getInstance().add(dObject);
                        if (addedDO.containsTable("DynamicNotifications"))
                            NotificationOperationHandler.getInstance().updateUserNotificationsCache(addedDO);
                        logger.log(Level.INFO, "Successfully notified the SDAdmins of the following portal - {0}", Long.valueOf(helpdeskID));
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while notifying SDAdmins", e);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while disabling all Approval Prediction and notifying SDAdmins", e);
        } finally {
            // Restores the caller's portal context whatever happened inside the loop.
            MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
        }
    }

    /**
     * Scheduled pass that computes accuracy for every AI_Module row with ACTION_ENABLED true; the
     * query carries no helpdesk criterion and each row supplies its own HELPDESKID. Rows of
     * retired or license-expired portals are skipped; for the rest the portal is loaded into the
     * thread-local context and the module is routed to the cumulative or the model-level
     * updateAccuracy. An exception from any module propagates, leaving later modules unprocessed
     * and the last portal still loaded.
     */
    public static void handleDailyAccuracy() throws Exception{
        logger.log(Level.INFO, "inside handledailyaccuracy::");
        SelectQuery query = new SelectQueryImpl(Table.getTable("AI_Module"));
        Criteria crit = new Criteria(Column.getColumn("AI_Module", "ACTION_ENABLED"), Boolean.valueOf(true), 0);
        query.setCriteria(crit);
        query.addSelectColumn(Column.getColumn("AI_Module", "*"));
        // Read through DataAccessUtil with all AI_Module columns, since ACTIONNAME and HELPDESKID
        // are both needed below.
        DataObject moduleDO = DataAccessUtil.getInstance().get(query);
        if (!moduleDO.isEmpty()) {
            Iterator moduleItr = moduleDO.getRows("AI_Module");
            while (moduleItr.hasNext()) {
                Row modRow = (Row) moduleItr.next();
                Long moduleId = (Long) modRow.get("MODULEID");
                String action = (String) modRow.get("ACTIONNAME");
                Long currentPortal = (Long) modRow.get("HELPDESKID");
                // Only portals that are neither retired nor license-expired get accuracy; the
                // others are logged and the loop continues.
                if(!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(currentPortal)) {
                    // Must come before the DAO and accuracy calls so they all run in this row's
                    // portal.
                    MDHThreadLocal.loadHelpdeskDetails(currentPortal);
                    // Fetched only for the completion log line; as shown in getTrainingJobID, it
                    // also inserts a default AI_TrainingJob row when the module has none.
                    Long jobId = getTrainingJobID(moduleId);

                    // Approval and reopen keep a cumulative percentage with no model id; every
                    // other action is measured per active model.
                    if (action.equalsIgnoreCase("approvalprediction") || action.equalsIgnoreCase("reopenprediction")) {
                        updateAccuracy(moduleId);
                    } else {
                        // Category and template accuracy is tied to the active model, so a module
                        // without one gets no accuracy row.
                        ZIAModel ziaModel = ZIAModelDAO.getInstance().getActiveModel(moduleId);
                        if (ziaModel != null) {
                            // Passes the active model's id so the stored accuracy row records
                            // which model it describes.
                            updateAccuracy(moduleId, ziaModel.getModelId());
                        }
                    }
                    // Logged even when a module without an active model was skipped.
                    logger.log(Level.INFO, "accuracy calculation for {0} completed successfully", jobId);
                }else{
                    logger.log(Level.INFO, "Accuracy is not calculated for the retired/license expired portal::{0}",new Object[]{currentPortal});
                }
            }
            // Clears the thread-local helpdesk once after the loop; it is reached only when the
            // query returned at least one row.
            MDHThreadLocal.removeHelpdesk();
        }
    }

    /**
    * Desc:: keeps track of cumulative accuracy of reopen and approval predictions
    * */

    public static void updateAccuracy(Long moduleId) throws Exception{
        // Cumulative accuracy for approval or reopen prediction: the share of technician-verified
        // predictions in the configured window whose ISVALID is true. The data comes from
        // getTechVerifiedDataForAccuracy, which also runs a delete against the prediction table
        // before returning, so computing accuracy changes that table.
        AIModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);
        DataObject verifiedDO = AIUtil.getTechVerifiedDataForAccuracy(aiModule.getPortalId(), aiModule.getAction());
        // Starts with the approval table; the module's action switches it to the reopen table
        // below.
        String tableName="ZIA_ApprovalPrediction";
        String columnName = "ISVALID";
        if(aiModule.getAction().equalsIgnoreCase("reopenprediction")){
            tableName = "ZIA_ReopenPrediction";
            // Both tables use the same ISVALID column name, so only the table name really changes.
            columnName = "ISVALID";
        }
        // Total counts every returned row, valid or not.
        int totalRecords = verifiedDO.size(tableName);
        Criteria criteria = new Criteria(Column.getColumn(tableName,columnName), Boolean.valueOf(true), 0);
        // Filters the already-loaded rows in memory; no further query is issued.
        DataObject dobj = verifiedDO.getDataObject(tableName,criteria);
        int validRecords = 0;
        // Keeps validRecords at 0 when no row passes the filter.
        if(dobj.size(tableName) > 0){
            validRecords = dobj.size(tableName);
        }
        logger.log(Level.INFO, "totalrecords::{0}::validrecords::{1}",new Object[] {totalRecords,validRecords});
        // With no verified rows in the window nothing is stored, so the last recorded accuracy
        // stays the newest one.
        if(totalRecords > 0) {
            int newAccuracy = 0;
            if(validRecords > 0){
                // Integer percentage, truncated: 7 valid out of 9 gives 700 / 9 = 77.
                newAccuracy = (validRecords*100)/totalRecords;
            }
            // A window with rows but none valid still stores 0.
            updateAccuracyInfo(newAccuracy, moduleId);
        }
    }

    /**
    * Desc:: keeps track of accuracy of category and template predictions
    * */
    public static void updateAccuracy(Long moduleId, String modelId) throws Exception{
        // Model-level accuracy for category and template prediction. getAISuggestedData returns
        // the work orders that carry a suggestion, with the final and the suggested value side by
        // side; a work order counts as valid when a suggestion row exists with the same id as the
        // final value. A result below low_accuracy_rate raises an admin notification, and the
        // percentage is stored against the given model in every case where there was data.
        AIModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);
        String action = aiModule.getAction();
        DataObject dob = getAISuggestedData(action);
        // The denominator is the number of AI_WOSuggestion rows in the result, not the number of
        // work orders.
        int totalRecords = dob.size("AI_WOSuggestion");
        int validRecords = 0;
        if(totalRecords > 0){
            // For categories the final value lives in WorkOrderStates, which getAISuggestedData
            // joins only for this action.
            if("categoryprediction".equalsIgnoreCase(action)) {
                Iterator iterator = dob.getRows("WorkOrderStates");
                while(iterator.hasNext()){
                    Row row = (Row) iterator.next();
                    Long workorderId = row.getLong("WORKORDERID");
                    Long categoryId = row.getLong("CATEGORYID");
                    Criteria criteria = new Criteria(Column.getColumn("AI_WOSuggestion", "WORKORDERID"), workorderId, 0);
                    criteria = criteria.and(new Criteria(Column.getColumn("AI_WOSuggestion", "CATEGORYID"), categoryId, 0));
                    // getRow yields null when no suggestion for this work order has the same
                    // CATEGORYID, so only exact matches increment the count.
                    if(dob.getRow("AI_WOSuggestion", criteria) != null){validRecords++;}
                }
            }else if("templateprediction".equalsIgnoreCase(action)) {
                // For templates the final value is WorkOrder.TEMPLATEID, loaded directly on the
                // work order rows.
                Iterator iterator = dob.getRows("WorkOrder");
                while(iterator.hasNext()){
                    Row row = (Row) iterator.next();
                    Long workorderId = row.getLong("WORKORDERID");
                    Long templateId = row.getLong("TEMPLATEID");
                    Criteria criteria = new Criteria(Column.getColumn("AI_WOSuggestion", "WORKORDERID"), workorderId, 0);
                    criteria = criteria.and(new Criteria(Column.getColumn("AI_WOSuggestion", "TEMPLATEID"), templateId, 0));
                    // A suggestion row with the same WORKORDERID and TEMPLATEID means the template
                    // stayed as suggested.
                    if(dob.getRow("AI_WOSuggestion", criteria) != null){validRecords++;}
                }
            }
            // Example: 3 matches out of 4 suggestion rows gives 300 / 4 = 75. An action that is
            // neither category nor template leaves validRecords at 0 and stores 0.
            int accuracy = (validRecords*100)/totalRecords;
            // Integer.parseInt throws when low_accuracy_rate is missing or not numeric, which
            // aborts before anything is stored for this module.
            int lowestAccuracyRate = Integer.parseInt(getAIProperty("low_accuracy_rate"));
            logger.log(Level.INFO, "totalrecords : {0} :: validrecords : {1}", new Object[] {totalRecords,validRecords});
            // A low result only adds an 'accuracy' status notification for the action; the value
            // is still stored below.
            if(accuracy < lowestAccuracyRate){
                updateStatusInTechSpace("accuracy", action);
            }
            // Writes into AI_AccuracyDetails together with the model id.
            updateAccuracyInfo(accuracy,moduleId, modelId);
        }
    }

    /**
     * Builds the query behind model-level accuracy: WorkOrder joined to AI_WOSuggestion,
     * restricted by a CREATEDTIME criterion against yesterday's date at the preferred schedule
     * time, with extra columns, joins and criteria for the category or template action. Example: a
     * preferred_schedule_time of 02:30 gives a cutoff of the previous calendar day at 02:30 in the
     * server's default time zone. Other action names get only the base columns and the time
     * criterion.
     */
    private static DataObject getAISuggestedData(String action) throws Exception {
        SelectQuery query = null;
        List<Column> columns = new ArrayList<>();
        columns.add(Column.getColumn("WorkOrder", "WORKORDERID"));
        columns.add(Column.getColumn("AI_WOSuggestion", "SUGGESTIONID"));
        columns.add(Column.getColumn("AI_WOSuggestion", "WORKORDERID"));
        query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join join = new Join("WorkOrder", "AI_WOSuggestion", new String[]{"WORKORDERID"},new String[]{"WORKORDERID"}, 2);
        query.addJoin(join);
        // The first formatter keeps just the date of yesterday; the second parses that date joined
        // with the configured hour and minute back into epoch millis.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        Calendar cal = Calendar.getInstance(Locale.US);
        // Calendar.add on DAY_OF_WEEK shifts the whole date by one day back, crossing month and
        // year boundaries as needed.
        cal.add(Calendar.DAY_OF_WEEK, -1);
        // Returns null when the property is missing or malformed, in which case the next line
        // throws NullPointerException and the accuracy run for this module fails.
        JSONObject schDate = AIUtil.getPreferredAIScheduleTime();
        // The hours and minutes were stored as strings; JSONObject.getInt converts a numeric
        // string to an int.
        int hours = schDate.getInt("hours");
        int minutes = schDate.getInt("minutes");
        // Example: yesterday formatted as its date plus " 2:30" parses under "yyyy-MM-dd HH:mm",
        // since numeric fields accept fewer digits than the pattern shows.
        Long time = formatter1.parse(formatter.format(cal.getTime()) + " " +hours+":"+minutes).getTime();
        // The criterion compares CREATEDTIME with the computed cutoff.
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), time, 5);
        // Category accuracy needs the final category from WorkOrderStates, so that table is joined
        // and its CATEGORYID selected only here.
        if("categoryprediction".equalsIgnoreCase(action)) {
            columns.add(Column.getColumn("WorkOrderStates", "WORKORDERID"));
            columns.add(Column.getColumn("WorkOrderStates", "CATEGORYID"));
            columns.add(Column.getColumn("AI_WOSuggestion", "CATEGORYID"));
            join = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"},new String[]{"WORKORDERID"}, 1);
            query.addJoin(join);
            // Criteria on the final and suggested CATEGORYID columns are both compared with null,
            // alongside the time criterion.
            criteria = criteria.and(new Criteria(Column.getColumn("WorkOrderStates", "CATEGORYID"), null, 1));
            criteria = criteria.and(new Criteria(Column.getColumn("AI_WOSuggestion", "CATEGORYID"), null, 1));
        }else if("templateprediction".equalsIgnoreCase(action)){
            columns.add(Column.getColumn("AI_WOSuggestion", "TEMPLATEID"));
            columns.add(Column.getColumn("WorkOrder", "TEMPLATEID"));
            criteria = criteria.and(new Criteria(Column.getColumn("WorkOrder", "TEMPLATEID"), null, 1));
            criteria = criteria.and(new Criteria(Column.getColumn("AI_WOSuggestion", "TEMPLATEID"), null, 1));
        }
        // Columns are added after the branches so each action's extra columns are part of the
        // select list.
        query.addSelectColumns(columns);
        query.setCriteria(criteria);
        // Read through ResourcesUtil, so it runs in the portal context that the caller loaded.
        return ResourcesUtil.getInstance().get(query);
    }

    /**
     * Splits the preferred_schedule_time property at ':' into "hours" and "minutes", both stored
     * as strings. Example: "09:15" gives {"hours":"09","minutes":"15"}. Any exception, such as a
     * null property or a value without ':', is swallowed and null is returned, so every caller
     * must handle null.
     */
    public static JSONObject getPreferredAIScheduleTime(){
        try{
            String schTime = getAIProperty("preferred_schedule_time");
            // A value without ':' yields a one-element array, and timeArr[1] then throws into the
            // silent catch.
            String[] timeArr = schTime.split(":");
            JSONObject timeObject = new JSONObject();
            timeObject.put("hours",timeArr[0]);
            timeObject.put("minutes",timeArr[1]);
            logger.log(Level.INFO, "AI preferred time object::{0}",timeObject);
            return timeObject;
        }catch(Exception e){}
        return null;
    }

    /**
     * Returns {start, end} in epoch millis for cumulative accuracy: start is 00:00:00 of the day N
     * days back, where N is cumulative_accuracy_duration, and end is 23:59:59 of yesterday.
     * Example: N = 7 on day D gives D-7 00:00:00 through D-1 23:59:59, seven whole days. Any
     * failure, such as a missing or non-numeric property, returns null.
     */
    public static Long[] getAccuracyDateCriteria(){
        try{
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Calendar cal2 = Calendar.getInstance(Locale.US);
            Calendar cal1 = Calendar.getInstance(Locale.US);
            // Moves cal1 back one day; its date is then combined with 23:59:59 for the end of the
            // window.
            cal1.add(Calendar.DAY_OF_WEEK, -1);
            Long date2_inLong =formatter1.parse(formatter.format(cal1.getTime()) + " 23:59:59").getTime();
            // Integer.valueOf throws for a null or non-numeric property, which lands in the silent
            // catch and yields null; the minus sign unboxes the parsed value.
            cal2.add(Calendar.DAY_OF_WEEK,-Integer.valueOf(AIUtil.getAIProperty("cumulative_accuracy_duration")));
            // The start keeps only the date of cal2 and fixes the time at midnight.
            Long date1_inLong =formatter1.parse(formatter.format(cal2.getTime()) + " 00:00:00").getTime();
            logger.log(Level.INFO, "date1::{0}::date2::{1}",new Object[]{date1_inLong,date2_inLong});
            return new Long[]{date1_inLong,date2_inLong};
        }catch(Exception e){}
        return null;
    }

    /**
     * Appends a new ZIA_CumulativeAccuracy row stamped with the current time, so accuracy history
     * accumulates and readers such as getZIAActionList take the newest one by ACCURACY_ON.
     * Failures are logged and swallowed here despite the throws clause, so callers never see them.
     */
    public static void updateAccuracyInfo(int accuracy, Long moduleId) throws  Exception{
        try {
            DataObject accuracyDO = ResourcesUtil.getInstance().constructDataObject();
            Row accuracyRow = new Row("ZIA_CumulativeAccuracy");
            accuracyRow.set("MODULEID", moduleId);
            // The timestamp is what readers sort on to find the most recent accuracy.
            accuracyRow.set("ACCURACY_ON", Long.valueOf(System.currentTimeMillis()));
            accuracyRow.set("ACCURACY", Integer.valueOf(accuracy));
            accuracyDO.addRow(accuracyRow);
            logger.log(Level.FINE,"accuracyrow::{0}", accuracyRow);
            ResourcesUtil.getInstance().add(accuracyDO);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating the accuracy details", e);
        }
    }
    /**
     * Model-level counterpart that appends to AI_AccuracyDetails with MODELID; unlike the
     * cumulative variant it has no catch, so a failed insert propagates to the caller.
     */
    public static void updateAccuracyInfo(int accuracy, Long moduleId, String modelId) throws  Exception{
        DataObject accuracyDO = ResourcesUtil.getInstance().constructDataObject();
        Row accuracyRow = new Row("AI_AccuracyDetails");
        accuracyRow.set("MODULEID", moduleId);
        accuracyRow.set("ACCURACY_ON", Long.valueOf(System.currentTimeMillis()));
        accuracyRow.set("ACCURACY", Integer.valueOf(accuracy));
        accuracyRow.set("MODELID", modelId);
        accuracyDO.addRow(accuracyRow);
        ResourcesUtil.getInstance().add(accuracyDO);
    }

    /**
     * Shared handler for two schedules, told apart by the SCHEDULE_NAME of scheduleID:
     * AIUpdateSchedule retrains approval and reopen prediction from technician-verified
     * predictions, and AIDailyUpdateSchedule creates or updates category and template training.
     * Every enabled AI_Module row is visited; rows of retired or license-expired portals are
     * skipped, and each other row's portal is loaded into the thread-local before its action runs.
     * Any other schedule name visits the rows and does nothing.
     */
    public static void handleDailyUpdate(Long scheduleID) throws Exception{
        logger.log(Level.INFO,"Inside handledaily update");
        // The schedule row is read only to learn which of the two schedules invoked this handler.
        DataObject scheduleDO = DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleID, 0));
        String scheduleName = (String)scheduleDO.getFirstValue("Schedule", "SCHEDULE_NAME");
        SelectQuery query = new SelectQueryImpl(Table.getTable("AI_Module"));
        // Only modules with ACTION_ENABLED true are retrained.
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
                    MDHThreadLocal.loadHelpdeskDetails(portalID);
                    // Under AIUpdateSchedule only approval and reopen modules act; other actions
                    // are visited and ignored.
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
            // Clears the helpdesk loaded for the last processed row; reached only when at least
            // one module row exists.
            MDHThreadLocal.removeHelpdesk();
        }
    }

    /**
     * Trains category or template prediction for one module: operation 'create' when the module
     * has no default model yet, otherwise 'update' on that model. It chooses the algorithm,
     * gathers the work-order dataset and writes its corpus file through getTrainingDataset, and
     * trains only when that reports success; a first-time create also posts a 'training' status
     * notification for the action.
     */
    public static void processCategoryTemplateData(Long moduleId) throws Exception {
        AIModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);
        String action = aiModule.getAction();
        // A null default model is what selects 'create' below; otherwise its id is the model to
        // update.
        String defaultModel = ZIAModelDAO.getInstance().getDefaultModelID(action, moduleId);
        TrainingParameter trParams = new TrainingParameter();
        // The setters return the TrainingParameter, so they chain; the system user is recorded as
        // the trainer.
        trParams.setAimodule(aiModule).setActionName(action).setUserID(HdServiceDeskUtil.getInstance().getSystemUser());
        if (defaultModel == null) {
            trParams.setOperation("create");
        } else {
            trParams.setOperation("update").setModelID(defaultModel);

        }
        // The operation must be set before this call, because getAlgorithm chooses by it.
        trParams.setAlgorithm(getAlgorithm(trParams.getOperation(), action));
        // Passing true asks for the full work-order list written to a corpus file, not just a
        // record count.
        JSONObject result = getTrainingDataset(trParams, true);
        // 'failure' comes back only when the record count is below min_limit_create or
        // min_limit_update; modules other than request always get 'success'.
        if(result.getString("status").equals("success")) {
            ZiaOperationHandler.getInstance()
                    .trainData(trParams);
            // Updates train silently; only the first training of an action notifies the admins.
            if (trParams.getOperation().equals("create")) {
                updateStatusInTechSpace("training", action);
            }
        } else{
            logger.log(Level.INFO, "Training is not done for {0} because of insufficient dataset. Operation::{1}", new Object[]{action, trParams.getOperation()});
        }
    }

    /**
     * Upserts the approval prediction for one approval through the entity API: looks up a
     * zia_approval_prediction by approval_id and module, updates the first match, or adds a new
     * record when none exists. The Properties carry approvalId, module, entityId, content and
     * prediction as objects; Request, Change, Release and PurchaseOrder (any case) set their own
     * entity field, and any other module is stored as a purchase request. API failures inside the
     * try are logged, not rethrown.
     */
    public static void setApprovalPrediction(Properties appProperties) throws Exception{
        logger.log(Level.INFO, "inside setapprovalprediction");
        ZIAApprovalPrediction appPrediction = (ZIAApprovalPrediction) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_approval_prediction"));
        // Properties.get returns the stored object, so these casts expect values put in as Long
        // and String, not as setProperty strings.
        Long approvalId =(Long)appProperties.get("approvalId");
        String module = (String)appProperties.get("module");
        appPrediction.setModule(module);
        // A null module throws here, before the try, so that exception reaches the caller.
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
        // The action date is always the time of this call, even when an existing record is
        // updated.
        appPrediction.setActionDate(System.currentTimeMillis());
        logger.log(Level.INFO, "appprediction in saving::{0}", appPrediction);
        try {
            JSONObject search_cri = new JSONObject();
            // The list API search criterion matches approval_id, with a child criterion ANDed on
            // module, so the same approval id under different modules stays separate.
            search_cri.put("field", "approval_id").put("condition", "=").put("value",approvalId);
            JSONArray child_cri = new JSONArray();
            child_cri.put(new JSONObject().put("field", "module").put("condition", "=").put("value", module).put("logical_operator", "AND"));
            search_cri.put("children", child_cri);
            logger.log(Level.FINE, "searchcri::{0}", search_cri);
            // Only ids are requested, since the id is all that is needed to choose update or add.
            JSONObject listInfo = new JSONObject().put("search_criteria", search_cri).put("fields_required", new JSONArray().put("id"));
            APIRequest newRequest = SDPAPIUtil.invokeListAPICall("zia_approval_prediction", listInfo, null, null, true, false);
            JSONObject resultObj = newRequest.er.getResultJSON(EntityOperation.GET);
            logger.log(Level.FINE, "resultObj::{0}", resultObj);
            JSONArray predictionArray = (JSONArray) resultObj.get("zia_approval_predictions");
            // If several records match, only the first returned is updated.
            if (predictionArray.length() > 0) {
                JSONObject obj = (JSONObject) predictionArray.get(0);
                Long primaryId = obj.getLong("id");
                // Updating by primary id keeps one prediction record per approval and module.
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
     * Always adds a new zia_reopen_prediction record (no lookup or upsert) for the request in
     * workorderId, with the mail content, prediction, sender as performer and the current time as
     * action date. API errors are logged and not rethrown.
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

    /**
     * Loads the whole AI_Properties table once and caches it under AI_PROPERTIES, passing the
     * table name along with the entry. Later calls get the cached DataObject until that entry is
     * cleared.
     */
    public static DataObject getAIPropertiesDO() throws Exception{
        List tableNames = new ArrayList();
        tableNames.add("AI_Properties");
        DataObject propDO = (DataObject)CacheUtil.getFromCache("AI_PROPERTIES");
        if(propDO == null) {
            // A null criteria fetches every property row.
            propDO = DataAccessUtil.getInstance().get("AI_Properties",(Criteria) null);
            CacheUtil.addToCache("AI_PROPERTIES", propDO, tableNames);
        }
        return propDO;
    }

    /**
     * Flattens every PROPNAME/PROPVALUE row into one JSON object; a repeated name keeps the last
     * row read, and org.json drops a key whose value is put as null.
     */
    public static JSONObject getAIProperties() throws Exception{
        JSONObject aiJSON = new JSONObject();
        DataObject propDO = getAIPropertiesDO();
        Iterator itr = propDO.getRows("AI_Properties");
        while(itr.hasNext()) {
            Row aiRow = (Row)itr.next();
            aiJSON.put((String)aiRow.get("PROPNAME"),(String)aiRow.get("PROPVALUE"));
        }
        return aiJSON;
    }

    /**
     * Returns null for an unknown key or one whose stored value was null, so callers that parse
     * the result must handle null first.
     */
    public static String getAIProperty(String key) throws Exception{
        JSONObject aiJSON = getAIProperties();
        if(aiJSON.has(key))
            return (String)aiJSON.get(key);
        return null;
    }

    /**
     * Updates PROPVALUE of rows with the given PROPNAME; no row is created when the key is absent,
     * and this code does not touch the AI_PROPERTIES cache entry.
     */
    public static void setAIProperty(String key, String value) throws Exception{
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("AI_Properties");
        Criteria updateCriteria = new Criteria(Column.getColumn("AI_Properties","PROPNAME"),key,0 );
        updateQuery.setCriteria(updateCriteria);
        updateQuery.setUpdateColumn("PROPVALUE", value);
        ResourcesUtil.getInstance().update(updateQuery);
    }

    /**
     * Tells whether the logged-in user is the requester or the assigned technician (OWNERID) of a
     * work order. Requester is checked first, so a user who is both is reported as 'requester';
     * anyone else, or a missing user id, gets null.
     */
    public static String getAssociatedUserRole(Long woId) throws Exception{
        Long requesterId = null;
        Long ownerId = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        // The WorkOrderStates join is needed because the owner is stored there, not on WorkOrder.
        Join join1= new Join("WorkOrder", "WorkOrderStates", new String[]{ "WORKORDERID"}, new String[]{"WORKORDERID"},1);
        query.addJoin(join1);
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0);
        query.setCriteria(criteria);
        DataObject dobj = ResourcesUtil.getInstance().get(query);
        // containsTable guards against a missing work order or states row, leaving the id null.
        if (dobj.containsTable("WorkOrder")) {
            Row woRow = dobj.getRow("WorkOrder");
            requesterId = (Long)woRow.get("REQUESTERID");
        }
        if (dobj.containsTable("WorkOrderStates")) {
            Row wosRow = dobj.getRow("WorkOrderStates");
            ownerId = (Long)wosRow.get("OWNERID");
        }
        Long login_userID = HdServiceDeskUtil.getInstance().getUserId();
        // compareTo == 0 compares the values of the two Long objects, not their references.
        if(login_userID != null && requesterId != null && login_userID.compareTo(requesterId) ==0){
            return "requester";
        }else if(login_userID != null && ownerId != null && login_userID.compareTo(ownerId) ==0){
            return "owner";
        }
        return null;
    }

    /**
     * Records that the current user dismissed a category or template suggestion. Requesters set
     * ISUSER_DISCARDED and technician owners set ISTECH_DISCARDED on the single
     * AI_WODiscardDetails row for the work order and action, creating it when missing; only the
     * owner path also writes a ZIA_SUGGESTION_REJECTED history entry with tempId as its
     * description. Other users leave no database trace; for templates they go into the in-memory
     * discard map. Every path then clears the user's remind-later entry.
     */
    public static void discardAISuggestion(Long woId, String action, String tempId) throws Exception{
        String userRole = AIUtil.getAssociatedUserRole(woId);
        logger.log(Level.INFO, "userrole::{0}", userRole);
        // Only categoryprediction maps to 'category'; every other action string is treated as
        // 'template'.
        if(action.equalsIgnoreCase("categoryprediction")) {
            action = "category";
        }else{
            action = "template";
        }
        if (userRole != null && userRole.equals("requester")){
            Criteria discCri = new Criteria(Column.getColumn("AI_WODiscardDetails", "WORKORDERID"), woId, 0);
            discCri = discCri.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"), action, 0));
            DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", discCri);
            // With no row yet one is inserted; otherwise only the flag is set on the existing row,
            // leaving its other flags intact.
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
            // History is written only for technician discards, with the template id passed as the
            // history description.
            createZiaHistory(woId, HdServiceDeskUtil.getInstance().getUserId(), "ZIA_SUGGESTION_REJECTED", tempId);
        }else if(action.equals("template")){
            // Users who are neither requester nor owner are remembered only in the ZIA_DISCARD_MAP
            // cache, and only for template suggestions.
            updateDiscardCache(woId, HdServiceDeskUtil.getInstance().getUserId());
        }
        // Runs for every caller, so dismissing a suggestion always ends any pending remind-later
        // for this user.
        removeRemindLaterCache(woId, HdServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * Marks IS_APPLIED on the work order's discard-details row for the action, inserting the row
     * when missing, then writes a ZIA_SUGGESTION_APPLIED history entry and clears the user's
     * remind-later entry. Here any action other than templateprediction maps to 'category', the
     * opposite default from discardAISuggestion.
     */
    public static void applyAISuggestion(Long woId, String action) throws Exception{
        if(action.equalsIgnoreCase("templateprediction")) {
            action = "template";
        }else{
            action = "category";
        }
        Criteria criteria= new Criteria(Column.getColumn("AI_WODiscardDetails","WORKORDERID"), woId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"),action,0));
        DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", criteria);
        // The empty DataObject returned by get is reused to hold the new row.
        if (discardDO.isEmpty()) {
            Row row = new Row("AI_WODiscardDetails");
            row.set("WORKORDERID", woId);
            row.set("ACTION", action);
            row.set("IS_APPLIED", true);
            discardDO.addRow(row);
            ResourcesUtil.getInstance().add(discardDO);
        } else {
            // The criteria re-selects the row inside the fetched DataObject before setting the
            // flag.
            Row row = discardDO.getRow("AI_WODiscardDetails", criteria);
            row.set("IS_APPLIED", true);
            discardDO.updateRow(row);
            ResourcesUtil.getInstance().update(discardDO);
        }
        createZiaHistory(woId, HdServiceDeskUtil.getInstance().getUserId(), "ZIA_SUGGESTION_APPLIED");
        removeRemindLaterCache(woId, HdServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * Sets IS_RECOMMENDED for the work order and action, inserting the row when missing, then adds
     * a WorkOrderHistoryDiff row named ZIA_RECOMMENDED under the given historyID. The action is
     * stored exactly as passed; canProceedAISuggestion looks rows up by 'category' or 'template',
     * so callers must pass those forms for the flag to be read there.
     */
    public static void recommendAISuggestion(Long woId, Long templateId, String action, Long historyID) throws Exception {
        logger.log(Level.INFO, "inside recommend woid::{0}::tempid::{1}", new Object[]{woId, templateId});
        Criteria criteria = new Criteria(Column.getColumn("AI_WODiscardDetails", "WORKORDERID"), woId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"), action, 0));
        DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", criteria);
        if (discardDO.isEmpty()) {
            Row row = new Row("AI_WODiscardDetails");
            row.set("WORKORDERID", woId);
            row.set("ACTION", action);
            // A recommended suggestion stops further suggestions for the work order in
            // canProceedAISuggestion.
            row.set("IS_RECOMMENDED", true);
            discardDO.addRow(row);
            ResourcesUtil.getInstance().add(discardDO);
        } else {
            Row row = discardDO.getRow("AI_WODiscardDetails", criteria);
            row.set("IS_RECOMMENDED", true);
            discardDO.updateRow(row);
            ResourcesUtil.getInstance().update(discardDO);
        }
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
        woHistoryDiffRow.set("COLUMNNAME", "ZIA_RECOMMENDED");
        woHistoryDiffRow.set("HISTORYID", historyID);
        // The diff row carries only the column name and history id; historyID must refer to an
        // existing history entry.
        historyDO.addRow(woHistoryDiffRow);
        ResourcesUtil.getInstance().add(historyDO);
    }

    /**
     * Decides whether suggestions may be shown for a work order. It must not be in trash (ISPARENT
     * false), reopened, in a completed status, or carry any approval status. Unless
     * isInternalCall, the user must pass checkUserAccessPersmission; technicians must then pass
     * the CreateRequests/ModifyRequests role check, and anyone else must be allowed to modify the
     * request as requester.
     */
    public static boolean getStatusRoleCheckForZia(long woId,boolean isInternalCall,Long loggedInUser)throws Exception{
        boolean showSuggestion=true;
        ArrayList completedStatusIds=StatusUtil.getInstance().getCompletedStatusIDs();
        HashMap<String,List<String>> reqTablesList = new HashMap<>();
        // Only the columns needed by the state checks and by the access checks are loaded for the
        // two tables.
        reqTablesList.put("WorkOrder", Arrays.asList("IS_CATALOG_TEMPLATE","ISSHARED","REQUESTERID", "OBOID", "DEPTID", "SITEID","ISPARENT"));
        reqTablesList.put("WorkOrderStates", Arrays.asList("STATUSID","REOPENED","APPR_STATUSID","EDITORID","OWNERID"));
        DataObject woDO=WorkOrderUtil.getInstance().getWorkOrderDO(woId,reqTablesList);
        Row wosRow= woDO.getRow("WorkOrderStates");
        Long currentStatus=wosRow.getLong("STATUSID");
        boolean isReOpened=wosRow.getBoolean("REOPENED");
        // Trash is read as the negation of ISPARENT.
        boolean isTrash=!woDO.getRow("WorkOrder").getBoolean("ISPARENT");
        Long currentApprStatus=wosRow.getLong("APPR_STATUSID");
        // APPR_STATUSID must be null, so a work order in any approval state never shows
        // suggestions.
        if(!(isTrash) && !isReOpened && !completedStatusIds.contains(currentStatus) && currentApprStatus==null){
            // isInternalCall skips the access check but not the role checks that follow.
            if(isInternalCall || WorkOrderUtil.getInstance().checkUserAccessPersmission(woId, woDO , null)){
                 if(MDHUsers.getInstance().isPortalTechnician(loggedInUser)){
                     String[] rolesToHave = { "CreateRequests" , "ModifyRequests" };
                     if (!(HdServiceDeskUtil.getInstance().isUserContainsRole(rolesToHave, loggedInUser,true))) {
                         showSuggestion=false;
                     }
                 }
                else{
                     // allowedToModifyRequest returns a Long, and only the value 1 counts as
                     // allowed.
                     if (!HdServiceDeskUtil.getInstance().allowedToModifyRequest(woId,"Requester",woDO,false).equals(1l)) {
                         showSuggestion=false;

                     }
                 }
            }
            else{
                 showSuggestion=false;
             }
        }
        else{
            showSuggestion=false;
        }
        return showSuggestion;
    }

    /**
     * Adds suggestion history on top of getStatusRoleCheckForZia: reads the zia_wo_discarddetail
     * record for the work order and action ('category' or 'template') and refuses when the
     * suggestion was applied or recommended, when the viewer is the requester and had discarded
     * it, or when a technician discarded it. With no single record every flag stays false and the
     * answer is true.
     */
    public static boolean canProceedAISuggestion(long woId,String action,boolean isInternalCall,Long loggedInUser)throws Exception{
        boolean canProceed=true;
        boolean isUserDiscarded=false;
        boolean isTechDiscarded=false;
        boolean isRecommended=false;
        boolean isApplied=false;
        boolean statusRoleCheckForSuggestion=getStatusRoleCheckForZia(woId,isInternalCall,loggedInUser);
        if(statusRoleCheckForSuggestion) {
            String associatedRole = AIUtil.getAssociatedUserRole(woId);
            // Only categoryprediction maps to 'category'; any other action is looked up as
            // 'template'.
            if(action.equalsIgnoreCase("categoryprediction")) {
                action = "category";
            }else{
                action = "template";
            }
            // The child criterion is ANDed with the workorder criterion, so the result holds at
            // most the rows for this work order and action.
            JSONArray children = new JSONArray().put(new JSONObject().put("field","action").put("condition","=").put("value",action).put("logical_operator","AND"));
            JSONObject search_cri = new JSONObject().put("field","workorder").put("condition","=").put("value", woId);
            search_cri.put("children", children);
            JSONObject list_info = new JSONObject();
            list_info.put("search_criteria", search_cri);
            JSONArray result = SDPAPIUtil.getJSONArrayForEntity("zia_wo_discarddetail", list_info, null,true, false);
            // Exactly one record is expected; zero or several leave all four flags false.
            if (result.length() == 1) {
                JSONObject discardDetails = result.optJSONObject(0);
                logger.log(Level.INFO, "discard details::{0}",discardDetails);
                // The API returns JSON booleans, so the casts to Boolean unbox into the flags.
                isUserDiscarded = (Boolean) discardDetails.get("is_user_discarded");
                isTechDiscarded = (Boolean) discardDetails.get("is_tech_discarded");
                isRecommended = (Boolean) discardDetails.get("is_recommended");
                isApplied = (Boolean) discardDetails.get("is_applied");
            }
            // Applied or recommended suggestions are final for every viewer.
            if (isApplied || isRecommended) {
                canProceed= false;
            } else if ("requester".equals(associatedRole) && isUserDiscarded) {
                canProceed = false;
            } else if (isTechDiscarded) {
                canProceed = false;
            }
        }
        else{
            logger.log(Level.INFO,"Zia prediction is stopped based on its current status / approval status / Role");
            canProceed=false;
        }
        return  canProceed;
    }

    /**
     * Caches the full AI_Module table under ZIA_MODULE_DO. On a rebranded install,
     * TRAINING_ENABLED and ACTION_ENABLED are set to false on the cached rows only (no update
     * follows), so every reader of this cache sees the features switched off while the table keeps
     * its values.
     */
    public static DataObject getZIAModuleDO() throws Exception{
        List tableNames=new ArrayList();
        tableNames.add("AI_Module");
        DataObject moduleDO = (DataObject) CacheUtil.getFromCache("ZIA_MODULE_DO");
        if(moduleDO==null){
            SelectQuery sql = new SelectQueryImpl(Table.getTable("AI_Module"));
            sql.addSelectColumn(Column.getColumn("AI_Module", "*"));
            moduleDO = ResourcesUtil.getInstance().get(sql);
            if(RebrandUtil.getInstance().isRebrand()){
                Iterator iter= moduleDO.getRows("AI_Module");
                while(iter.hasNext()){
                    Row row = (Row)iter.next();
                    // In-memory change only; the rows go into the cache and are never written
                    // back.
                    row.set("TRAINING_ENABLED",false);
                    row.set("ACTION_ENABLED",false);
                }
            }
            CacheUtil.addToCache("ZIA_MODULE_DO", moduleDO,tableNames);
        }
        return moduleDO;
    }

    /**
     * Builds and caches under ZIA_MODULE_JSON a map from module name to an array of one-key
     * objects, each keyed by action name with display name, enablement flags, last training time
     * and trainer, training status and latest accuracy. Example shape:
     * {"request":[{"categoryprediction":{...}},{"templateprediction":{...}}]}. Six table names are
     * passed with the cache entry.
     */
    public static JSONObject getZIAActionList() throws Exception{
        List tableNames=new ArrayList();
        tableNames.add("AI_Module");
        tableNames.add("AI_TrainingDetail");
        tableNames.add("AI_TrainingJob");
        tableNames.add("AI_ZIAModel");
        tableNames.add("ZIA_CumulativeAccuracy");
        tableNames.add("AI_AccuracyDetails");
        JSONObject moduleObj = (JSONObject) CacheUtil.getFromCache("ZIA_MODULE_JSON");
        if(moduleObj==null){
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AI_Module"));
            sql.addSelectColumn(Column.getColumn("AI_Module", "*"));
            // AI_Module is joined to training jobs, their details and its models, so one result
            // carries the data for every module.
            sql.addSelectColumn(Column.getColumn("AI_TrainingJob", "*"));
            sql.addSelectColumn(Column.getColumn("AI_TrainingDetail", "*"));
            sql.addSelectColumn(Column.getColumn("AI_ZIAModel", "*"));
            SortColumn sc = new SortColumn(Column.getColumn("AI_Module", "MODULEID"),true);
            sql.addSortColumn(sc);
            Join join1 = new Join("AI_Module", "AI_TrainingJob",new String[]{"MODULEID"},new String[]{"MODULEID"}, 1);
            sql.addJoin(join1);
            Join join2 = new Join("AI_TrainingJob", "AI_TrainingDetail",new String[]{"JOBID"},new String[]{"JOBID"}, 1);
            sql.addJoin(join2);
            Join join3 = new Join("AI_Module", "AI_ZIAModel",new String[]{"MODULEID"},new String[]{"MODULEID"}, 1);
            sql.addJoin(join3);
            // An empty table set still produces and caches an empty JSON object below.
            DataObject moduleDO = ResourcesUtil.getInstance().get(sql);
            moduleObj=  new JSONObject();
            JSONObject propertyObj = null;
            String moduleName=null;
            JSONArray proparray=null;
            if(!moduleDO.isEmpty() && moduleDO.containsTable("AI_Module")) {
            Iterator moduleItr= moduleDO.getRows("AI_Module");
               while (moduleItr.hasNext()){
                   JSONObject propObject = new JSONObject();
                   String actionname=null;
                Row modRow= (Row)moduleItr.next();
                Long moduleId=(Long)modRow.get("MODULEID");
                moduleName= (String)modRow.get("MODULENAME");
                    propertyObj = new JSONObject();
                    // Rows sharing a MODULENAME append to the same array, one object per action.
                    if(moduleObj.has(moduleName)){
                    proparray=moduleObj.getJSONArray(moduleName);
                    }
                    else {
                        proparray = new JSONArray();
                    }
                    actionname = (String) modRow.get("ACTIONNAME");
                    propertyObj.put("actionname", (String)modRow.get("ACTIONNAME"));
                    propertyObj.put("displayname", (String)modRow.get("DISPLAYNAME"));
                    propertyObj.put("is_training_enabled", (Boolean)modRow.get("TRAINING_ENABLED"));
                    propertyObj.put("is_action_enabled", (Boolean)modRow.get("ACTION_ENABLED"));
                    propertyObj.put("is_default_training", (Boolean)modRow.get("IS_DEFAULT_TRAINING"));
                    Long trainingId =null;
                    if(moduleDO.containsTable("AI_ZIAModel")) {
                        // Only the enabled model of this module supplies the training time,
                        // trainer and training id.
                        Criteria modelCri = new Criteria(Column.getColumn("AI_ZIAModel", "ENABLED"), Boolean.valueOf(true), 0);
                        modelCri = modelCri.and(new Criteria(Column.getColumn("AI_ZIAModel", "MODULEID"), moduleId, 0));
                        Row modelRow = moduleDO.getRow("AI_ZIAModel", modelCri);
                        if (modelRow != null) {
                            trainingId = (Long) modelRow.get("TRAININGID");
                            Long lastupdatetime = (Long) modelRow.get("LASTUPDATETIME");
                            Long lastupdatedby = (Long) modelRow.get("LASTUPDATEDBY");
                            String userName = HdServiceDeskUtil.getInstance().getUserName(new Long(lastupdatedby));
                            // Training time is formatted as "yyyy-MM-dd HH:mm:ss" for display.
                            String timeToDisplay = DateTime.longdateToString(lastupdatetime, "yyyy-MM-dd HH:mm:ss");
                            propertyObj.put("trainedon", timeToDisplay);
                            propertyObj.put("trainedby", userName);

                        }
                    }
                    if(moduleDO.containsTable("AI_TrainingDetail")) {
                        // trainingId is null when no enabled model was found, and the lookup then
                        // uses that null value.
                        Criteria trCri = new Criteria(Column.getColumn("AI_TrainingDetail", "TRAININGID"), trainingId, 0);
                        Row trRow = moduleDO.getRow("AI_TrainingDetail", trCri);
                        if (trRow != null) {
                            String status = (String) trRow.get("STATUS");
                            propertyObj.put("trainingstatus", status);
                        }
                    }
                    // reading the latest accuracy recorded for the module
                    String accuracyTable = "ZIA_CumulativeAccuracy";
                    String moduleIdColumn = "MODULEID";
                    String accuracyOnColumn = "ACCURACY_ON";
                    String accuracyColumn = "ACCURACY";
                    // Category and template accuracy is per model in AI_AccuracyDetails; approval
                    // and reopen use the cumulative table, with the same column names in both.
                    if(actionname.equalsIgnoreCase("categoryprediction") || actionname.equalsIgnoreCase("templateprediction")){
                        accuracyTable = "AI_AccuracyDetails";
                        moduleIdColumn = "MODULEID";
                        accuracyOnColumn = "ACCURACY_ON";
                        accuracyColumn = "ACCURACY";
                    }
                    // One extra query per module row; because the whole object is cached, this
                    // cost is paid only when the cache entry is empty.
                    SelectQueryImpl accsql = new SelectQueryImpl(Table.getTable(accuracyTable));
                    accsql.addSelectColumn(Column.getColumn(accuracyTable,"*"));
                    Criteria accuracyCri = new Criteria(Column.getColumn(accuracyTable,moduleIdColumn),moduleId,0);
                    accsql.setCriteria(accuracyCri);
                    SortColumn accsc = new SortColumn(Column.getColumn(accuracyTable,accuracyOnColumn),false);
                    accsql.addSortColumn(accsc);
                    DataObject accDO = ResourcesUtil.getInstance().get(accsql);
                    Integer accuracy = 0;
                    if(!accDO.isEmpty()){
                        // getFirstRow takes the top row of the ACCURACY_ON ordering set above.
                        Row accuracyRow = accDO.getFirstRow(accuracyTable);
                        if(accuracyRow != null){
                            accuracy = (Integer)accuracyRow.get(accuracyColumn);
                        }
                        // The accuracy key is written only when accuracy rows exist; a module with
                        // none has no accuracy key at all rather than 0.
                        propertyObj.put("accuracy",accuracy);
                    }
                    propObject.put(actionname, propertyObj);
                    proparray.put(propObject);
                    moduleObj.put(moduleName, proparray);
                }
            }
            // Cached with the six table names gathered at the top of the method.
            CacheUtil.addToCache("ZIA_MODULE_JSON", moduleObj,tableNames);
        }
        return moduleObj;
    }

        /**
         * Lists the action names of modules that are on custom training (IS_DEFAULT_TRAINING
         * false), enabled, and already have a default model. It filters the cached module
         * DataObject, so on a rebranded install, where ACTION_ENABLED is forced false in that
         * cache, the list is empty. Each qualifying row costs one getDefaultModelID lookup.
         */
        public static ArrayList getZiaSuggestionList() throws Exception {
            ArrayList ziaAllowedList = new ArrayList();
            Criteria cri = new Criteria(Column.getColumn("AI_Module", "IS_DEFAULT_TRAINING"), Boolean.valueOf(false), 0);
            cri = cri.and(new Criteria(Column.getColumn("AI_Module", "ACTION_ENABLED"), Boolean.valueOf(true), 0));
            // Filters the cached module rows in memory rather than querying AI_Module again.
            DataObject moduleDO = AIUtil.getZIAModuleDO().getDataObject("AI_Module", cri);
            if (!moduleDO.isEmpty()) {
                Iterator itr = moduleDO.getRows("AI_Module");
                while (itr.hasNext()) {
                    Row modRow = (Row) itr.next();
                    String actionName = modRow.getString("ACTIONNAME");
                    Long moduleId = modRow.getLong("MODULEID");
                    String defaultModel = ZIAModelDAO.getInstance().getDefaultModelID(actionName, moduleId);
                    // A module without a default model is enabled but has nothing to predict with,
                    // so its action is left out.
                    if (defaultModel != null) {
                        ziaAllowedList.add(actionName);
                    }
                }
            }
            return ziaAllowedList;
        }

        /**
         * True when at least one action qualifies; the whole list is rebuilt on every call.
         */
        public static Boolean canZiaSuggests() throws Exception{
            return (getZiaSuggestionList().size() > 0);
        }

        /**
         * Rebuilds the list and checks membership of the exact action name, e.g.
         * "categoryprediction".
         */
        public static boolean isZiaSuggestionEnabled(String action) throws Exception{
            return getZiaSuggestionList().contains(action);
        }

    /**
     * Scans the template's field details for the current user type and allows category prediction
     * only when a CATEGORYID field has a position above 0 and no default value. A template without
     * such a field returns false; since the flag is never reset, one qualifying CATEGORYID entry
     * is enough.
     */
    public static boolean canDoCategoryPrediction(Long templateId)throws Exception{
          boolean canDoCategoryPrediction=false;
          String userType=ServiceDeskUtil.getInstance().getUserType();
          ArrayList templateArray=ServiceTemplateUtil.getInstance().getTemplateFieldDetails(templateId,userType);
          Iterator<FieldDetail> fdIter=templateArray.iterator();
          while(fdIter.hasNext()){
              FieldDetail fd=fdIter.next();
              logger.log(Level.FINE,"field name::{0}::default::{1}::enabled::{2}::view::{3}::pos::{4}",new Object[]{fd.getName(),fd.getDefaultValue(),fd.getEnabled(),fd.getViewable(),fd.getPosition()});
              if(fd.getName().equals("CATEGORYID")){
                  // A default value means the template already decides the category, and position
                  // 0 or below does not qualify.
                  if(fd.getPosition() > 0 && fd.getDefaultValue()==null) {
                      canDoCategoryPrediction =true;
                  }
              }
          }
          logger.log(Level.INFO,"canDoCategoryPrediction:::{0}",canDoCategoryPrediction);
          return canDoCategoryPrediction;
    }

    /**
     * Checks a predicted template against the cached template list narrowed by the current user's
     * template criteria and the template id. A visible catalog template is still refused when the
     * ServiceCatalog module is not enabled; a template outside the user's criteria returns false.
     */
    public static boolean getTemplateScope(Long templateId) throws Exception{
              Long userId = ServiceDeskUtil.getInstance().getUserId();
              DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
              Criteria tempCri = RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(userId);
              tempCri = tempCri.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0));
              Row tempRow = allTemplDO.getRow("RequestTemplate_List", tempCri);
              if (tempRow != null) {
                  // Catalog templates need the ServiceCatalog module enabled even when the user
                  // can otherwise see them.
                  if (tempRow.getBoolean("IS_CATALOG_TEMPLATE") && !ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
                      logger.log(Level.INFO, "Zia predicted template cannot be shown because service catalog module is not available for the current license");
                      return false;
                  }
                  return true;
              }
              logger.log(Level.INFO, "Zia predicted template does not have scope to the user (ID) : {0}", userId);
              return false;
          }

    /**
     * Persists one suggestion event for a work order in four steps: one AI_WOSuggestion row
     * holding every predicted id; for each user-applied action whose final value equals the
     * prediction, an IS_APPLIED row and a USER_APPLIED_ZIA_<ACTION> history diff; for each
     * discarded action, a discard row flagged by who discarded it and a
     * USER_DISCARDED_ZIA_<ACTION> diff; and an AI_CATEGORYID diff for categories applied
     * automatically and still in place.
     */
    public static void recordZiaSuggestion(ZIASuggestion ziaSuggestion)throws Exception{
            HashMap<String,Long> actionVsID=new HashMap<>();
            Long workorderId=ziaSuggestion.getWorkOrderId();
            Long requesterId=ziaSuggestion.getRequesterId();
            Long technicianId=ziaSuggestion.getTechnicianId();
            Long categoryId=ziaSuggestion.getCategoryId();
            Long templateId=ziaSuggestion.getTemplateId();
            JSONObject prediction=ziaSuggestion.getPrediction();
            JSONArray discardlist=ziaSuggestion.getUserDiscardList();
            JSONArray appliedlist= ziaSuggestion.getUserAppliedList();
            JSONArray ziaAppliedList= ziaSuggestion.getZiaAppliedList();

            logger.log(Level.INFO,"prediction::{0}::discard::{1}::applied::{2}",new Object[]{prediction,discardlist,appliedlist});
            // Without a prediction actionVsID stays empty, so no applied action can match and
            // discard diffs get a null value.
            if(prediction!=null) {
                Iterator ziaItr = prediction.keySet().iterator();

                DataObject suggestionDO = ResourcesUtil.getInstance().constructDataObject();
                Row suggestionRow = new Row("AI_WOSuggestion");
                suggestionRow.set("WORKORDERID", workorderId);
                while (ziaItr.hasNext()) {
                    String action = (String) ziaItr.next();
                    JSONObject propsObject = prediction.getJSONObject(action);
                    // getLong throws when a prediction entry lacks a numeric "id", which aborts
                    // before any row is stored.
                    Long id = propsObject.getLong("id");
                    actionVsID.put(action,id);
                    // Keys other than template and category are kept in actionVsID but add no
                    // column to the suggestion row.
                    if (action.equals("template")) {
                        suggestionRow.set("TEMPLATEID", id);
                    }
                    if (action.equals("category")) {
                        suggestionRow.set("CATEGORYID", id);
                    }
                }
                suggestionDO.addRow(suggestionRow);
                // One suggestion row holds both the template and the category prediction of the
                // work order.
                ResourcesUtil.getInstance().add(suggestionDO);
            }


            if(appliedlist.length()>0) {
                for (int i = 0; i < appliedlist.length(); i++) {
                    String action = (String)appliedlist.get(i);
                    Long actionID=actionVsID.get(action);
                    boolean isActionApplied=false;
                    if(action.equals("category")){
                        // Applied counts only when the work order's final category still equals
                        // the predicted id; a user who applied it and then changed it records
                        // nothing.
                        if(categoryId!=null && categoryId.equals(actionID)){
                            isActionApplied=true;
                        }
                    }
                    else if(action.equals("template")){
                        if(templateId!=null && templateId.equals(actionID)){
                            isActionApplied=true;
                        }
                    }

                    // Each qualifying action inserts its own discard-details row rather than
                    // updating an existing one.
                    if(isActionApplied) {
                        DataObject appliedDO = ResourcesUtil.getInstance().constructDataObject();
                        Row appliedRow = new Row("AI_WODiscardDetails");
                        appliedRow.set("WORKORDERID", workorderId);
                        appliedRow.set("ACTION", action);
                        appliedRow.set("IS_APPLIED", true);
                        appliedDO.addRow(appliedRow);
                        ResourcesUtil.getInstance().add(appliedDO);
                        // Example column name: applying "category" gives
                        // "USER_APPLIED_ZIA_CATEGORY", with the predicted id as value.
                        AIUtil.addZiaActionHistoryDiff(workorderId,"USER_APPLIED_ZIA_"+action.toUpperCase(),actionID);
                    }
                }
            }
            if(discardlist.length()>0){
                for (int i = 0; i < discardlist.length(); i++) {
                    String action = (String)discardlist.get(i);
                    // The discarding user is the logged-in user, compared by value with the
                    // requester and technician ids.
                    Long userId = HdServiceDeskUtil.getInstance().getUserId();
                    DataObject discardDO = ResourcesUtil.getInstance().constructDataObject();

                    Row discardRow = new Row("AI_WODiscardDetails");
                    discardRow.set("WORKORDERID", workorderId);
                    discardRow.set("ACTION", action);
                    // The requester match wins; a user who is neither requester nor technician
                    // gets a row with no discard flag, plus the in-memory discard entry for
                    // templates.
                    if(requesterId!=null && userId.compareTo(requesterId)==0){
                        discardRow.set("ISUSER_DISCARDED",true);
                    }
                    else if(technicianId!=null && userId.compareTo(technicianId)==0){
                        discardRow.set("ISTECH_DISCARDED",true);
                    }
                    else if(action.equals("template")){
                        AIUtil.updateDiscardCache(workorderId,userId);
                    }
                    discardDO.addRow(discardRow);
                    // The row is inserted for every discarded action, whoever the user is.
                    ResourcesUtil.getInstance().add(discardDO);
                    // Uses the predicted id for the action, which is null when no prediction was
                    // supplied.
                    AIUtil.addZiaActionHistoryDiff(workorderId,"USER_DISCARDED_ZIA_"+action.toUpperCase(),actionVsID.get(action));
                }
            }
            if(ziaAppliedList.length()>0){
                for (int i = 0; i < ziaAppliedList.length(); i++) {
                    JSONObject ziaAppliedObj = ziaAppliedList.getJSONObject(i);
                    // Only entries with a "category" key are considered; other keys are ignored.
                    if(ziaAppliedObj.has("category")){
                        Long categoryID = ziaAppliedObj.getLong("category");
                        // History is written only when the saved category still equals the one
                        // applied automatically.
                        if(categoryId!=null && categoryId.equals(categoryID)){
                            AIUtil.addZiaActionHistoryDiff(workorderId,"AI_CATEGORYID",categoryID);
                        }
                    }
                }
            }
        }

    /**
     * Appends userID to the cached list for the work order in the ZIA_DISCARD_MAP map, creating
     * the map and the list when missing, then stores the whole map back with no table list.
     * Repeated calls add the same user again; readers only test containment.
     */
    public static void updateDiscardCache(Long workorderID, Long userID) throws Exception {
        HashMap<Long, ArrayList> discardMap = new HashMap();
        // The map created on the previous line is replaced by the cached one, or by null when
        // nothing is cached yet.
        discardMap = (HashMap<Long, ArrayList>) CacheUtil.getFromCache("ZIA_DISCARD_MAP");

        if (discardMap == null) {
            discardMap = new HashMap();
        }

        if (!discardMap.containsKey(workorderID)) {
            ArrayList userArray = new ArrayList();
            userArray.add(userID);
            discardMap.put(workorderID, userArray);
        } else {
            ArrayList userArray = discardMap.get(workorderID);
            userArray.add(userID);
            discardMap.put(workorderID, userArray);
        }
        logger.log(Level.FINE, "discard cache detail::{0}", discardMap);
        // The whole map is written back, so the cache always holds the latest contents after this
        // call.
        CacheUtil.addToCache("ZIA_DISCARD_MAP", discardMap, null);
    }

    /**
     * Read-only check; a missing map, an empty map or no entry for the work order means not
     * discarded.
     */
    public static boolean isUserDiscarded(Long workorderID, Long userID) {
        HashMap<Long, ArrayList> discardMap = (HashMap<Long, ArrayList>) CacheUtil.getFromCache("ZIA_DISCARD_MAP");
        boolean isDiscarded = false;
        if (discardMap != null && !discardMap.isEmpty() && discardMap.containsKey(workorderID)) {
            ArrayList userArray = discardMap.get(workorderID);
            // ArrayList.contains compares with equals, so a Long user id matches by value.
            if (userArray.contains(userID)) {
                isDiscarded = true;
            }
        }
        logger.log(Level.FINE, "isdiscarded::{0}", Boolean.valueOf(isDiscarded));
        return isDiscarded;
    }

    /**
     * Same as updateDiscardCache for the ZIA_REMAIN_LATER_MAP map, which records users who
     * postponed a suggestion for a work order.
     */
    public static void updateRemaindLaterCache(Long workorderID, Long userID) throws Exception {
        HashMap<Long, ArrayList> remainLaterMap = new HashMap();
        remainLaterMap = (HashMap<Long, ArrayList>) CacheUtil.getFromCache("ZIA_REMAIN_LATER_MAP");

        if (remainLaterMap == null) {
            remainLaterMap = new HashMap();
        }

        if (!remainLaterMap.containsKey(workorderID)) {
            ArrayList userArray = new ArrayList();
            userArray.add(userID);
            remainLaterMap.put(workorderID, userArray);
        } else {
            ArrayList userArray = remainLaterMap.get(workorderID);
            userArray.add(userID);
            remainLaterMap.put(workorderID, userArray);
        }
        logger.log(Level.FINE, "remindLater cache detail::{0}", remainLaterMap);
        CacheUtil.addToCache("ZIA_REMAIN_LATER_MAP", remainLaterMap, null);
    }

    /**
     * Read-only check against ZIA_REMAIN_LATER_MAP; a missing map or entry means the user did not
     * postpone the suggestion.
     */
    public static boolean isUserSetRemindLater(Long workorderID, Long userID) {
        HashMap<Long, ArrayList> remainLaterMap = (HashMap<Long, ArrayList>) CacheUtil.getFromCache("ZIA_REMAIN_LATER_MAP");
        boolean isSetRemindLater = false;
        if (remainLaterMap != null && !remainLaterMap.isEmpty() && remainLaterMap.containsKey(workorderID)) {
            ArrayList userArray = remainLaterMap.get(workorderID);
            if (userArray.contains(userID)) {
                isSetRemindLater = true;
            }
        }
        logger.log(Level.FINE, "isSetRemindLater::{0}", Boolean.valueOf(isSetRemindLater));
        return isSetRemindLater;
    }

    /**
     * Removes userID from the work order's remind-later list and writes the map back. Because
     * userID is a Long, ArrayList.remove(Object) is the overload chosen, removing by value rather
     * than by index. An emptied list stays under its key; with no cached map nothing is written.
     */
    public static void removeRemindLaterCache(Long workorderID, Long userID) throws Exception {
        logger.log(Level.INFO, "inside removeRemindLaterCache");
        HashMap<Long, ArrayList> remainLaterMap = (HashMap<Long, ArrayList>) CacheUtil.getFromCache("ZIA_REMAIN_LATER_MAP");
        if (remainLaterMap != null && !remainLaterMap.isEmpty()) {
            if (remainLaterMap.containsKey(workorderID)) {
                ArrayList userArray = remainLaterMap.get(workorderID);
                if (userArray.contains(userID)) {
                    // Removes the first equal element of the list.
                    userArray.remove(userID);
                }
                remainLaterMap.put(workorderID, userArray);
            }
            logger.log(Level.FINE, "remind later cache detail::{0}", remainLaterMap);
            // Written back whenever a non-empty map exists, even if this work order had no entry.
            CacheUtil.addToCache("ZIA_REMAIN_LATER_MAP", remainLaterMap, null);
        }
    }

    /**
     * Attaches a WorkOrderHistoryDiff row with the given column name and value to a
     * WorkOrderHistory row of the work order, taken as the first row matching the work order id.
     * The work order must have at least one history row, since the get on a null row would throw.
     */
    public static void addZiaActionHistoryDiff(Long workorderId, String columnName, Long columnValue) throws Exception {
        Criteria hisCri = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), workorderId, 0);
        DataObject historyDO = ResourcesUtil.getInstance().get("WorkOrderHistory", hisCri);
        // getRow returns the first history row of the work order that matches the criteria.
        Long historyId = (Long)historyDO.getRow("WorkOrderHistory", hisCri).get("HISTORYID");
        DataObject historyDiffDO = DataAccessUtil.getInstance().constructDataObject();
        Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
        woHistoryDiffRow.set("HISTORYID", historyId);
        woHistoryDiffRow.set("COLUMNNAME", columnName);
        woHistoryDiffRow.set("CURRENT_VALUE", columnValue);
        historyDiffDO.addRow(woHistoryDiffRow);
        // Only the diff row is inserted; the history row already exists.
        ResourcesUtil.getInstance().add(historyDiffDO);
    }

    /**
     * True when the general module's approvalprediction action is enabled, as reported by
     * AIModuleDAO.
     */
    public static Boolean isZiaApprovalEnabled() throws Exception {
        Boolean isActionEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("general", "approvalprediction");
        return isActionEnabled;
    }

    /**
     * Reads the portal's custom dataset file for the action (named by getDatasetFileName with
     * "custom" and "english") under <server home>/ZIA/dataset and splits its lines into positive
     * and negative sets, each returned both as a JSON object keyed by text and as an array in file
     * order. A missing file yields an empty object, which processDataFromWizard treats as having
     * no earlier data.
     */
    public static JSONObject getWizardContent(String action) throws Exception {
        String fileName = AIUtil.getDatasetFileName(action, "custom", "english");
        JSONObject dataSet = new JSONObject();
        String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset" + File.separator + fileName;
        if (new File(filePath).exists()) {
            FileReader fileReader = new FileReader(filePath);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            JSONObject positiveJSON = new JSONObject();
            JSONObject negativeJSON = new JSONObject();
            JSONArray positiveArray = new JSONArray();
            JSONArray negativeArray = new JSONArray();
            try {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    logger.log(Level.FINE, "line::{0}", line);
                    // Lines have the form "<label>;<text>", where label "1" marks a positive entry
                    if (!line.trim().equals("") && line.charAt(1) == ';') {

                        // Only the part after the first ';' becomes the key; any further segments
                        // are dropped. Example: "0;a;b" is stored as negative "a", and "1;printer
                        // offline" as positive "printer offline".
                        String key = line.split(";")[1].trim();
                        String value = line.split(";")[0];
                        // Any label other than "1" is treated as negative.
                        if (value.equals("1")) {
                            // Duplicate texts collapse in the JSON object but repeat in the array.
                            positiveJSON.put(key, value);
                            positiveArray.put(key);
                        } else {
                            negativeJSON.put(key, value);
                            negativeArray.put(key);
                        }
                    }
                }
                // These keys are set only after every line was read; a read error leaves dataSet
                // empty.
                dataSet.put("positive", positiveJSON);
                dataSet.put("negative", negativeJSON);
                dataSet.put("positiveArray", positiveArray);
                dataSet.put("negativeArray", negativeArray);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in reading the custom data file for reopen prediction", e);
            } finally {
                // Both readers are closed whether or not reading failed.
                fileReader.close();
                bufferedReader.close();
            }
        }
        return dataSet;
    }

    /**
     * Compares two text sets by key: "deleted" lists keys found only in oldJSON, "added" lists
     * keys found only in newJSON, and "datamodified" is "true" when either is non-empty. Example:
     * old {a, b} and new {b, c} give added [c] and deleted [a]. As a side effect every value in
     * oldJSON is replaced with appType.
     */
    public static JSONObject getDiffData(JSONObject oldJSON, JSONObject newJSON, String appType) throws Exception {
        logger.log(Level.FINE, "old::{0}::new::{1}", new Object[]{oldJSON, newJSON});
        JSONArray deletedList = new JSONArray();
        JSONArray addedList = new JSONArray();

        Iterator itr = oldJSON.keys();
        while (itr.hasNext()) {
            String val = (String) itr.next();
            if (!newJSON.has(val)) {
                deletedList.put(val);
            }
            // Overwrites the value of each old key with appType ("1;" or "0;" from
            // processDataFromWizard); the key set is unchanged, so the second loop still sees
            // every old key.
            oldJSON.put(val, appType);
        }

        itr = newJSON.keys();
        while (itr.hasNext()) {
            String val = (String) itr.next();
            if (!oldJSON.has(val)) {
                addedList.put(val);
            }
        }

        JSONObject diffJSON = new JSONObject();
        diffJSON.put("added", addedList);
        diffJSON.put("deleted", deletedList);
        // With no change the "datamodified" key is left out rather than set to false.
        if (addedList.length() > 0 || deletedList.length() > 0) {
            diffJSON.put("datamodified", "true");
        }
        return diffJSON;
    }

    /**
     * Turns wizard-submitted positive and negative text sets into added/deleted diffs against the
     * current custom file and hands them to traincustomizedData with fromWizard true, returning
     * whether training ran. The input must hold "action", "positive" and "negative", or
     * getString/getJSONObject throw.
     */
    public static boolean processDataFromWizard(JSONObject newData) throws Exception {
        logger.log(Level.FINE, "newdata::{0}", newData);
        String action = newData.getString("action");
        JSONObject positiveNewJSON = newData.getJSONObject("positive");
        JSONObject negativeNewJSON = newData.getJSONObject("negative");

        JSONObject oldData = AIUtil.getWizardContent(action);
        logger.log(Level.FINE, "olddata::{0}", oldData);
        JSONObject positiveDiffData = new JSONObject();
        JSONObject negativeDiffData = new JSONObject();

        // Zero length means getWizardContent found no file or failed to read it, so every new
        // entry counts as added and nothing as deleted.
        if (oldData.length() == 0) {
            JSONArray addedList = new JSONArray();
            JSONArray deletedList = new JSONArray();
            Iterator itr = positiveNewJSON.keys();
            while (itr.hasNext()) {
                String val = (String) itr.next();
                addedList.put(val);
            }
            positiveDiffData.put("added", addedList);
            positiveDiffData.put("deleted", deletedList);

            addedList = new JSONArray();
            deletedList = new JSONArray();
            itr = negativeNewJSON.keys();
            while (itr.hasNext()) {
                String val = (String) itr.next();
                addedList.put(val);
            }
            negativeDiffData.put("added", addedList);
            negativeDiffData.put("deleted", deletedList);
        } else {
            // Both keys exist whenever the file was read successfully.
            JSONObject positiveOldJSON = oldData.getJSONObject("positive");
            JSONObject negativeOldJSON = oldData.getJSONObject("negative");

            // Positive and negative sets are diffed separately, each with its own label passed as
            // appType.
            positiveDiffData = getDiffData(positiveOldJSON, positiveNewJSON, "1;");
            negativeDiffData = getDiffData(negativeOldJSON, negativeNewJSON, "0;");
        }
        TrainingParameter trParams = new TrainingParameter();
        trParams.setNegativeJSON(negativeDiffData).setPositiveJSON(positiveDiffData).setActionName(action);
        // Returns true when training ran; for reopen that requires at least one added or deleted
        // entry.
        return traincustomizedData(trParams, true);
    }

    /**
     * Builds the verified data for cumulative accuracy. It reads every row of the approval or
     * reopen prediction table, runs a delete with an ACTION_DATE criterion against the window
     * start, then filters the rows read before the delete by ACTION_DATE criteria against the
     * window bounds and a PREDICTION criterion against "Unable to predict". The window comes from
     * getAccuracyDateCriteria, so a null result makes the first index access throw.
     */
    public static DataObject getTechVerifiedDataForAccuracy(Long portalId, String action) throws Exception {
        Long[] timePeriod = getAccuracyDateCriteria();
        Long fromTime = timePeriod[0];
        Long toTime = timePeriod[1];

        logger.log(Level.INFO, "for accuracy::from::{0}::to::{1}", new Object[]{fromTime, toTime});
        String tableName = "ZIA_ApprovalPrediction";
        String columnName1 = "ACTION_DATE";
        String columnName2 = "PREDICTION";
        // Both tables use ACTION_DATE and PREDICTION, so only the table name really changes.
        if ("reopenprediction".equalsIgnoreCase(action)) {
            tableName = "ZIA_ReopenPrediction";
            columnName1 = "ACTION_DATE";
            columnName2 = "PREDICTION";
        }

        // All rows are loaded first; the filtering below works on this snapshot, taken before the
        // delete.
        DataObject dobj = ResourcesUtil.getInstance().get(tableName, (Criteria) null);

        Criteria delcri = new Criteria(Column.getColumn(tableName, columnName1), fromTime, 6);
        logger.log(Level.FINE, "delcri::{0}", delcri);
        // The delete runs on every accuracy calculation, so each daily run also removes the
        // prediction rows matching this criterion.
        ResourcesUtil.getInstance().delete(delcri);

        Criteria cri = new Criteria(Column.getColumn(tableName, columnName1), fromTime, 5);
        cri = cri.and(new Criteria(Column.getColumn(tableName, columnName1), toTime, 6));
        cri = cri.and(new Criteria(Column.getColumn(tableName, columnName2), "Unable to predict", 1));
        // Filtering the in-memory snapshot avoids a second query.
        DataObject returnObj = dobj.getDataObject(tableName, cri);
        return returnObj;
    }

    /**
     * Returns the approval or reopen prediction rows whose VERIFIEDON is compared against a window
     * running from the AIUpdateSchedule task's EXECUTION_START_TIME (or 0 when no task row exists)
     * to now. This feeds the update schedule with the predictions technicians verified since the
     * schedule's recorded start.
     */
    public static DataObject getTechVerifiedDataForUpdate(Long portalId, String action) throws Exception {
        Long fromTime = 0L;
        Long toTime = System.currentTimeMillis();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Task_Input"));
        sql.addSelectColumn(Column.getColumn("Task_Input", "*"));
        String[] base = {"SCHEDULE_ID"};
        // Joining on SCHEDULE_ID lets the criterion select the task row of the schedule named
        // AIUpdateSchedule.
        Join j0 = new Join("Task_Input", "Schedule", base, base, 2);
        sql.addJoin(j0);
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "AIUpdateSchedule", 0);
        sql.setCriteria(c);

        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("Task_Input")) {
            // Only the first Task_Input row found is used for the start time.
            Row row = dObject.getRow("Task_Input");
            Timestamp startTimeStamp = (Timestamp) row.get("EXECUTION_START_TIME");
            Long schStartTime = startTimeStamp.getTime();
            fromTime = schStartTime;
        }

        logger.log(Level.INFO, "For update::from::{0}::to::{1}", new Object[]{fromTime, toTime});
        String tableName = "ZIA_ApprovalPrediction";
        String columnName = "VERIFIEDON";
        if ("reopenprediction".equalsIgnoreCase(action)) {
            tableName = "ZIA_ReopenPrediction";
            columnName = "VERIFIEDON";
        }

        // Criteria compare VERIFIEDON with both bounds of the window.
        Criteria cri = new Criteria(Column.getColumn(tableName, columnName), fromTime, 5);
        cri = cri.and(new Criteria(Column.getColumn(tableName, columnName), toTime, 6));
        DataObject dobj = ResourcesUtil.getInstance().get(tableName, cri);
        logger.log(Level.FINE, "dobj in update training::{0}", dobj);
        return dobj;
    }

    /**
     * Builds a retraining set from technician-verified approval predictions. Mail content, with CR
     * and LF turned into spaces, is sorted into approve (positive) and reject (negative) arrays:
     * rows predicted "Unable to predict" go by ISVALID, wrong Approve predictions become
     * negatives, wrong Reject predictions positives, and correct predictions add nothing. The
     * arrays are sent as the "verified-emailapproval" custom dataset to traincustomizedData;
     * nothing trains when both are empty.
     */
    public static void processApprovalVerifiedData(Long portalID) throws Exception {
        logger.log(Level.INFO, "inside processApprovalverification");
        JSONObject customDataSet = new JSONObject();
        JSONArray appArray = new JSONArray();
        JSONArray rejArray = new JSONArray();
        // portalID is passed through for the verified-data lookup of the current portal.
        DataObject verifiedDO = AIUtil.getTechVerifiedDataForUpdate(portalID, "approvalprediction");
        Iterator itr = verifiedDO.getRows("ZIA_ApprovalPrediction");
        // These lists track which texts were already placed, so a text verified several times
        // enters the arrays once.
        ArrayList AList = new ArrayList();
        ArrayList RList = new ArrayList();

        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            String prediction = (String) row.get("PREDICTION");
            String mailContent = (String) row.get("MAILCONTENT");
            Boolean isValid = (Boolean) row.get("ISVALID");
            // A null MAILCONTENT would throw here, so every verified row must carry content.
            mailContent = mailContent.replaceAll("\n", " ");
            mailContent = mailContent.replaceAll("\r", " ");
            if (prediction.equalsIgnoreCase("Unable to predict")) {
                // ISVALID is unboxed; for rows the model could not predict, true sends the text to
                // the positive array.
                if (isValid) {
                    if (!AList.contains(mailContent)) {
                        appArray.put(mailContent);
                        AList.add(mailContent);
                    }
                } else {
                    if (!RList.contains(mailContent)) {
                        rejArray.put(mailContent);
                        RList.add(mailContent);
                    }
                }
            } else {
                // A prediction marked invalid was wrong, so the text goes to the opposite side: a
                // wrong Approve becomes a negative example.
                if (!isValid && prediction.equalsIgnoreCase("Approve")) {
                    if (!AList.contains(mailContent)) {
                        rejArray.put(mailContent);
                        AList.add(mailContent);
                    }
                } else if (!isValid && prediction.equalsIgnoreCase("Reject")) {
                    if (!RList.contains(mailContent)) {
                        appArray.put(mailContent);
                        RList.add(mailContent);
                    }
                }
            }
        }

        // The dataset is keyed by the same "verified-emailapproval" name that getDatasetFileName
        // uses for the verified file.
        customDataSet.put("verified-emailapproval", new JSONObject().put("positive", appArray).put("negative", rejArray));
        if (appArray.length() > 0 || rejArray.length() > 0) {
            TrainingParameter trParams = new TrainingParameter();
            // setUpdateSchedule(true) marks this training as coming from the update schedule
            // rather than the wizard.
            trParams.setActionName("approvalprediction").setUpdateSchedule(true);
            trParams.setCustomDataset(customDataSet);
            // fromWizard false makes the system user the trainer.
            AIUtil.traincustomizedData(trParams, false);
            logger.log(Level.INFO, "Approval data customized successfully");
        }
    }

    /**
     * Reopen counterpart of processApprovalVerifiedData: classifies verified reopen predictions
     * the same way, with "Reopen" and "Retain Closure" as the predicted labels. The texts are
     * packed as "added" lists beside empty "deleted" lists, the combined data's balance is
     * recorded in BALANCED_REOPEN, and training runs through traincustomizedData with fromWizard
     * false.
     */
    public static void processReopenVerifiedData(Long portalID) throws Exception {
        logger.log(Level.INFO, "inside processreopenverification");
        JSONObject appDiffData = new JSONObject();
        JSONObject rejDiffData = new JSONObject();
        // Empty "deleted" arrays are required because getCustomizedEntriesCount reads both keys of
        // each diff.
        appDiffData.put("deleted", new JSONArray());
        rejDiffData.put("deleted", new JSONArray());
        JSONArray appArray = new JSONArray();
        JSONArray rejArray = new JSONArray();
        DataObject verifiedDO = AIUtil.getTechVerifiedDataForUpdate(portalID, "reopenprediction");
        Iterator itr = verifiedDO.getRows("ZIA_ReopenPrediction");
        ArrayList AList = new ArrayList();
        ArrayList RList = new ArrayList();

        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            String prediction = (String) row.get("PREDICTION");
            String mailContent = (String) row.get("MAILCONTENT");
            Boolean isValid = (Boolean) row.get("ISVALID");
            mailContent = mailContent.replaceAll("\n", " ");
            mailContent = mailContent.replaceAll("\r", " ");
            if (prediction.equalsIgnoreCase("Unable to predict")) {
                if (isValid) {
                    if (!AList.contains(mailContent)) {
                        appArray.put(mailContent);
                        AList.add(mailContent);
                    }
                } else {
                    if (!RList.contains(mailContent)) {
                        rejArray.put(mailContent);
                        RList.add(mailContent);
                    }
                }
            } else {
                // A wrong "Reopen" prediction becomes a negative example, a wrong "Retain Closure"
                // a positive one.
                if (!isValid && prediction.equalsIgnoreCase("Reopen")) {
                    if (!AList.contains(mailContent)) {
                        rejArray.put(mailContent);
                        AList.add(mailContent);

                    }
                } else if (!isValid && prediction.equalsIgnoreCase("Retain Closure")) {
                    if (!RList.contains(mailContent)) {
                        appArray.put(mailContent);
                        RList.add(mailContent);

                    }
                }
            }
        }
        appDiffData.put("added", appArray);
        rejDiffData.put("added", rejArray);
        if (appArray.length() > 0 || rejArray.length() > 0) {
            // Balance is judged on these additions plus the entries already in the custom reopen
            // file.
            Boolean isBalancedData = AIUtil.isBalancedData(appArray, rejArray, "reopenprediction");
            logger.log(Level.INFO, "isBalancedData in tech verification::{0}", isBalancedData);
            if (isBalancedData) {
                // Balanced data deletes the BALANCED_REOPEN property; unbalanced data stores
                // "false", and both paths notify the admins.
                AIUtil.setDataBalancedStatus("delete", "reopenprediction");
            } else {
                AIUtil.setDataBalancedStatus(isBalancedData.toString(), "reopenprediction");
            }

            TrainingParameter trParams = new TrainingParameter();
            trParams.setNegativeJSON(rejDiffData).setPositiveJSON(appDiffData).setActionName("reopenprediction");
            // Returns false without training only when the additions are empty, which the
            // enclosing check already rules out.
            AIUtil.traincustomizedData(trParams, false);
            logger.log(Level.INFO, "Reopen data customized successfully");
        }
    }

    /**
     * Creates a zia_training_detail record from the history parameters through the add API and
     * returns the stored bean. Approval and reopen records are stored COMPLETED with the current
     * time as start time; other actions are stored INPROGRESS without a start time.
     */
    public static TrainingDetail createHistory(TrainingHistoryParameter historyParams, String actionname) throws Exception {
        TrainingDetail history = (TrainingDetail) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_training_detail"));
        history.setModuleId(historyParams.getModuleId());
        history.setJob(historyParams.getJobId());
        history.setFirstRecord(historyParams.getFirstRecord());
        history.setLastRecord(historyParams.getLastRecord());
        history.setRecordCount(historyParams.getRecordCount());
        history.setOperation(historyParams.getOperation());
        if (actionname.equalsIgnoreCase("approvalprediction") || actionname.equalsIgnoreCase("reopenprediction")) {
            history.setStartTime(System.currentTimeMillis());
            history.setStatus("COMPLETED");
        } else {
            history.setStatus("INPROGRESS");
        }
        // The record is added on behalf of the user carried in historyParams.
        APIRequest newRequest = SDPAPIUtil.invokeAddAPI("zia_training_detail", null, history, historyParams.getUserId(), true, true, false, false, null, false, false);
        history = (TrainingDetail) newRequest.er.getData();
        return history;
    }

    /**
     * Returns the module's AI_TrainingJob id from the cached job table, creating a "default
     * training" job when none exists. A new job's ROWS is the default dataset size for approval or
     * reopen prediction, otherwise the given rowcount, or 0 when that is null. When a module has
     * several jobs, the first row found is used.
     */
    public static Long getTrainingJobID(Long moduleID, Long rowcount) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("AI_TrainingJob", "MODULEID"), moduleID, 0);
        // Filters the cached ZIA_TRAINING_JOB table in memory instead of querying AI_TrainingJob.
        DataObject trainingJob = AIUtil.getTrainingJobDO().getDataObject("AI_TrainingJob", crit);
        Long jobId = null;
        if (!trainingJob.isEmpty()) {
            Row jobRow = trainingJob.getRow("AI_TrainingJob");
            jobId = jobRow.getLong("JOBID");
            logger.log(Level.INFO, "job available::{0}", jobId);
        } else {
            trainingJob = ResourcesUtil.getInstance().constructDataObject();
            Row jobRow = new Row("AI_TrainingJob");
            jobRow.set("NAME", "default training");
            jobRow.set("MODULEID", moduleID);
            String action = AIModuleDAO.getInstance().getModule(moduleID).getAction();
            Long rowCount;
            // Approval and reopen jobs are sized from their default datasets, ignoring the
            // rowcount argument.
            if (action.equals("approvalprediction") || action.equals("reopenprediction")) {
                rowCount = AIUtil.getTrainingRecordCount(action, "default");
            } else {
                rowCount = rowcount == null ? 0L : rowcount.longValue();
            }
            jobRow.set("ROWS", rowCount);
            trainingJob.addRow(jobRow);
            ResourcesUtil.getInstance().add(trainingJob);
            // JOBID is read from the row after the add, so the inserted row's key is what is
            // returned and logged.
            jobId = jobRow.getLong("JOBID");
            logger.log(Level.INFO, "job created ::jobid::{0}", jobId);
        }
        return jobId;
    }

    /**
     * Convenience overload with no row count; a newly created job for a category or template
     * module then records 0 rows.
     */
    public static Long getTrainingJobID(Long moduleID) throws Exception {
        return AIUtil.getTrainingJobID(moduleID,null);
    }

    /**
     * Passes the dataset row count stored on trParams, so a job created here records how many rows
     * were gathered.
     */
    public static Long getTrainingJobID(TrainingParameter trParams) throws Exception {
        return AIUtil.getTrainingJobID(trParams.getAimodule().getId(), Long.valueOf(trParams.getRowCount()));
    }

    /**
     * Counts training records. Approval prediction asks ApprovalPrediction for the default or
     * total data size and maps any Throwable, such as a failed engine load, to 0. Other actions
     * count the non-blank lines of the dataset file named by getDatasetFileName; a missing file
     * gives 0.
     */
    public static Long getTrainingRecordCount(String action,String datasetType) throws Exception {
        if(action.equals("approvalprediction")){
            try {
                // Any datasetType other than "default" asks for the total size.
                if(datasetType.equalsIgnoreCase("default")){
                    return ApprovalPrediction.getInstance().getDefaultDataSize();
                }
                else{
                    return ApprovalPrediction.getInstance().getTotalDataSize();
                }
            }
            catch(Throwable t){
                return 0L;
            }            
        }
        // A String on the left makes each '+' a string concatenation, so the chars 'Z', 'I', 'A'
        // form the same ZIA folder name used elsewhere.
        String filePath = ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+'Z'+'I'+'A'+File.separator+"dataset"+File.separator; 
        String fileName = AIUtil.getDatasetFileName(action, datasetType, "english");
        int rowCount = 0;
        String filePathNew = filePath + fileName;

        // Without the file the count stays 0 and no reader is opened.
        if(new File(filePathNew).exists()){        
            // Count the non-blank lines of the dataset file
            try (FileReader fr = new FileReader(filePathNew); BufferedReader br = new BufferedReader(fr)) {
                // Lines holding only whitespace are skipped; e.g. a file with 3 data lines and a
                // trailing blank line gives 3.
                String line = br.readLine();
                while (line != null) {
                    if(!line.trim().equals("")){
                        rowCount++;
                    }
                    line = br.readLine();
                }
            }
        }
        return (long)rowCount;        
    }

    /**
     * Gathers the work-order dataset for request-module training. Modules not named "request"
     * return success at once with no count. The minimum comes from min_limit_create or
     * min_limit_update by operation; below it a failure object with recordCount and minLimit is
     * returned and no file is written. With isDatasetRequired, the work orders are written to a
     * corpus file and the corpus path and first and last work-order ids are set on trParams.
     */
    public static JSONObject getTrainingDataset(TrainingParameter trParams, boolean isDatasetRequired) throws Exception {
    	
        JSONObject resultObject= new JSONObject();
        AIWorkOrderUtil woUtil = AIWorkOrderUtil.getInstance();
        AIModule aimodule = trParams.getAimodule();
        Long recordCount=0L;
        Long firstRecord=0L;
        Long lastRecord=0L;
        
        String moduleName= aimodule.getName();
        if(("request").equalsIgnoreCase(moduleName)){
            try {
                List woList;
                File file;
                
                String minimumLimitProperty="min_limit_create";
                // Any operation other than "create" uses the update minimum.
                if(trParams.getOperation().equals("create")){
                    minimumLimitProperty = "min_limit_create";
                }
                else{
                    minimumLimitProperty = "min_limit_update";
                }
                // Integer.valueOf throws for a missing or non-numeric limit property, which
                // reaches the catch below and is rethrown.
                Integer minimumLimit = Integer.valueOf(getAIProperty(minimumLimitProperty));                            
                // The minimum is passed on so getWOList can use it when selecting work orders.
                woList = woUtil.getWOList(null, trParams.getAimodule(), trParams.getOperation(), isDatasetRequired, minimumLimit);
                if(woList.size()>0){
                    // Without the dataset, the list holds only the record count
                    recordCount= isDatasetRequired?Long.valueOf(woList.size()):(Integer)woList.get(0);
                }
                // The count is stored on trParams even on failure, so later steps can still read
                // it.
                trParams.setRowCount(recordCount);
                // Example: 40 records with a minimum of 50 returns
                // {"status":"failure","recordCount":40,"minLimit":50}.
                if(recordCount < minimumLimit) {
                    return resultObject.put("status","failure")
                                        .put("recordCount", recordCount)
                                        .put("minLimit", minimumLimit);                    
                }
                
                if(isDatasetRequired){
                    trParams.setDataList(woList);
                    file = AIFileUtil.writeDataIntoFile(trParams);
                    // firstRecord comes from the last index (recordCount - 1) and lastRecord from
                    // index 0; with 500 work orders these are indices 499 and 0.
                    firstRecord = ((AIWorkOrder)woList.get((int) (recordCount-1))).getWorkOrderId();
                    lastRecord =((AIWorkOrder)woList.get(0)).getWorkOrderId();
                    trParams.setCorpusPath(file.getPath())
                            .setFirstRecord(firstRecord)
                            .setLastRecord(lastRecord);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in getting the training dataset", e);
                // Rethrown after logging, so callers see the original exception.
                throw e;
            }
        }
        return resultObject.put("status","success");
    }

    /**
     * Runs a customization retrain for approval or reopen prediction. The module is looked up as
     * general/approvalprediction or request/reopenprediction, its training job id is fetched or
     * created, and the trainer is the system user unless fromWizard. Approval always trains with
     * operation "update"; reopen trains only when the added plus deleted entry count is above
     * zero. Any other action, or reopen with no changes, returns false.
     */
    public static boolean traincustomizedData(TrainingParameter trParams,Boolean fromWizard) throws Exception{
    	
        
        String action=trParams.getActionName();
        // Only reopen prediction lives under the request module; every other action is looked up
        // under "general".
        String module=action.equalsIgnoreCase("reopenprediction")?"request":"general";
        AIModule aimodule = AIModuleDAO.getInstance().getModule(module, action);
        // Creates a default job row if the module has none yet.
        Long jobId = AIUtil.getTrainingJobID(aimodule.getId());
        Long userId = HdServiceDeskUtil.getInstance().getSystemUser();
        if(fromWizard){
            // Wizard edits are recorded against the logged-in user instead of the system user.
            userId = HdServiceDeskUtil.getInstance().getUserId();
        }
        TrainingJob jobinfo=new TrainingJob();
        if(action.equalsIgnoreCase("approvalprediction")){
        
            jobinfo.setId(jobId);
            // Approval training takes its data from whatever trParams already carries, such as the
            // verified custom dataset.
            trParams.setJob(jobinfo).setUserID(userId).setAimodule(aimodule).setOperation("update");
            ZiaOperationHandler.getInstance().trainData(trParams);
            logger.log(Level.INFO,"MLAP customization done");
            return true;
        }
        else if(action.equalsIgnoreCase("reopenprediction")){    
            JSONObject appDiffData=trParams.getPositiveJSON();
            JSONObject rejDiffData=trParams.getNegativeJSON();
            // Throws when a diff lacks its "added" or "deleted" array.
            Long modifiedCount=getCustomizedEntriesCount(appDiffData,rejDiffData);
            if(modifiedCount>0){
                logger.log(Level.FINE, "inside traincustomizedData::fromwiz{0}::approve::{1}::reject::{2}", new Object[]{fromWizard,appDiffData,rejDiffData});            
                jobinfo.setId(jobId);
                // The job's row count is the number of changed entries for this run.
                jobinfo.setRows(modifiedCount);
                trParams.setJob(jobinfo).setUserID(userId).setPositiveJSON(appDiffData).setNegativeJSON(rejDiffData).setAimodule(aimodule).setOperation("update");
                String modelID = ZiaOperationHandler.getInstance().trainData(trParams);
                logger.log(Level.INFO,"Modelid after customization::{0}",modelID);
                return true;
            }         
        }
        return false;
    }

    
    /**
     * Returns the total of added and deleted entries across both diffs. Example: positive with 3
     * added and 1 deleted plus negative with 2 added and 0 deleted gives 6. Each diff must contain
     * both arrays, or JSONObject.get throws.
     */
    public static Long getCustomizedEntriesCount(JSONObject appData,JSONObject rejData) throws Exception{
    	
        int appCount=0;
        JSONArray appAdded = (JSONArray) appData.get("added");
        JSONArray appDeleted = (JSONArray) appData.get("deleted");
        appCount=appAdded.length()+appDeleted.length();
        int rejCount=0;
        JSONArray rejAdded = (JSONArray) rejData.get("added");
        JSONArray rejDeleted = (JSONArray) rejData.get("deleted");
        rejCount=rejAdded.length()+rejDeleted.length();
        Long total= new Long(appCount+rejCount);
        return total;
        
    }

    
    /**
     * Builds the ZIA_ApprovalPrediction criterion for one entity: MODULE always, ANDed with the
     * entity id column only when the matching feature is enabled (Requests for requests,
     * ChangeModule for changes and releases, Purchase for purchase orders and requests). When the
     * feature is off or the module unknown only the MODULE criterion remains, matching every
     * prediction of that module.
     */
    public static Criteria getApprovalNotificationCriteria(String module, Long entityId) throws Exception{
        
        Criteria crit = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "MODULE"), module, 0);
        if(module.equalsIgnoreCase("request") && ServiceDeskUtil.getInstance().isModuleEnabled("Requests")) {
            crit = crit.and(new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "WORKORDERID"), entityId, 0));
        } else if(module.equalsIgnoreCase("change") && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            crit = crit.and(new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "CHANGEID"), entityId, 0));
        } else if(module.equalsIgnoreCase("release") && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            crit = crit.and(new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "RELEASEID"), entityId, 0));
        } else if(ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")) {
            if(module.equalsIgnoreCase("purchaseorder")) {
                crit = crit.and(new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEORDERID"), entityId, 0));
            } else if(module.equalsIgnoreCase("purchaserequest")){
                crit = crit.and(new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEREQUESTID"), entityId, 0));
            }
        }
        return crit;
    }

    
    /**
     * Returns global_count, the size of the user's cached unverified id list for the action, and,
     * when module and entityId are both given, entity_count, how many of those ids belong to that
     * entity. Any action other than approvalprediction or reopenprediction returns an empty
     * object.
     */
    public static JSONObject getNotificationsCount(String module, Long entityId, String action,Long userId) throws Exception{
    	
        JSONObject countObj = new JSONObject();
        if("approvalprediction".equalsIgnoreCase(action)) {
            JSONObject ziaJSON = getZia_Global_Approval_Notifications(userId);
            JSONArray ziaList = (JSONArray)ziaJSON.get("id_list");
            countObj.put("global_count", ziaList.length());
            if(module != null && entityId != null) {
                int entityCount = 0;
                if(ziaList.length() > 0) {
                    // The JSON ids are copied into a Long array so they can be used as a criterion
                    // value.
                    Long [] ziaid=new Long[ziaList.length()];
                    for(int i=0;i<ziaList.length();i++){
                         ziaid[i]=(Long)ziaList.get(i);
                    }
                    // Restricts to ids in the user's list, then to the entity; filtering runs on
                    // the cached unverified DataObject rather than a new query.
                    Criteria crit = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ID"), ziaid, 8);
                    crit = crit.and(getApprovalNotificationCriteria(module, entityId));
                    DataObject ziaObj = getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", crit);
                    if(!ziaObj.isEmpty()) {
                        entityCount = ziaObj.size("ZIA_ApprovalPrediction");
                    }
                }
                countObj.put("entity_count", entityCount);
            }
        } else if("reopenprediction".equalsIgnoreCase(action)) {
            JSONObject ziaJSON = getZia_Global_Reopen_Notifications(userId);
            JSONArray ziaList = (JSONArray)ziaJSON.get("id_list");
            countObj.put("global_count", ziaList.length());
            if(module != null && entityId != null) {
                int entityCount = 0;
                if(ziaList.length() > 0) {
                    Long [] ziaid=new Long[ziaList.length()];
                    for(int i=0;i<ziaList.length();i++){
                         ziaid[i]=(Long)ziaList.get(i);
                    }
                    // Reopen predictions exist only for requests, so the entity is always matched
                    // on WORKORDERID.
                    Criteria crit = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "ID"), ziaid, 8);
                    crit = crit.and(new Criteria(Column.getColumn("ZIA_ReopenPrediction", "WORKORDERID"), entityId, 0));
                    DataObject ziaObj = getUnverifiedReopenDO().getDataObject("ZIA_ReopenPrediction", crit);
                    if(!ziaObj.isEmpty()) {
                        entityCount = ziaObj.size("ZIA_ReopenPrediction");
                    }
                }
                countObj.put("entity_count", entityCount);
            }
        }
        logger.log(Level.INFO,"notification countobj::{0}",countObj);
        return countObj;
    }

    
    /**
     * Convenience overload for the logged-in user.
     */
    public static JSONObject getNotificationsCount(String module, Long entityId, String action) throws Exception{
    	
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        return getNotificationsCount(module, entityId, action, userId);
    }

    /**
     * Formats how long ago a prediction was made. At 24 or more whole hours it returns the
     * localized "days ago" text with whole days; otherwise it returns the action's 12-hour clock
     * time with zero-padded minutes and a localized AM/PM label. Example: 50 hours ago gives days
     * = 2; an action at 00:05 shows "12:05" with the AM label.
     */
    public static String getTimeToDisplay(Long actionDate) throws Exception {
        // The resource bundle follows the logged-in user, so the texts come out in that user's
        // language.
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        Long currDate = System.currentTimeMillis();
        Long diff = currDate - actionDate;
        // diff / 60000 gives whole minutes and / 60 whole hours; a future actionDate gives a
        // negative count and falls to the clock branch.
        Long hrs = (((diff/60000)/60));
        String time = "";
        if(hrs >= 24) {
            Long days = hrs/24;
            time = bnd.getString("common.d.ago", new Object[]{days});
        }
        else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(actionDate);
            String minitues = String.valueOf(cal.get(Calendar.MINUTE));
            // Pads single-digit minutes, so 7 becomes "07".
            if(cal.get(Calendar.MINUTE) < 10) {
                minitues = "0"+minitues;
            }
            // Calendar.HOUR is 0 at both midnight and noon, shown as 12.
            if(cal.get(Calendar.HOUR) == 0) {
                time = "12"+":"+minitues;
            }
            else {
                time = cal.get(Calendar.HOUR)+":"+minitues;
            }
            // Calendar.AM is 0, so 0 selects the AM label.
            if(cal.get(Calendar.AM_PM) == 0) {
                time = time+" "+bnd.getString("common.am");
            }
            else {
                time = time+" "+bnd.getString("common.pm");
            }
        }
        return time;
    }

    
    /**
     * Caches the approval prediction rows selected with a VERIFIEDBY criterion on null under
     * ZIA_UNVERIFIED_APPROVAL_DO, passing the table name on both the read and the write.
     * Notification counts, paging totals and the status-change cleanup all filter this cached
     * DataObject in memory.
     */
    public static DataObject getUnverifiedApprovalDO() throws Exception{
    	
        List tableNames = new ArrayList<>();
        tableNames.add("ZIA_ApprovalPrediction");
        DataObject approvalDO = (DataObject)CacheUtil.getFromCache("ZIA_UNVERIFIED_APPROVAL_DO", tableNames, false);
        if(approvalDO == null) {
            Criteria ziaCri = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "VERIFIEDBY"), null, 0);
            approvalDO = ResourcesUtil.getInstance().get("ZIA_ApprovalPrediction", ziaCri);
            CacheUtil.addToCache("ZIA_UNVERIFIED_APPROVAL_DO", approvalDO, tableNames);
        }
        return approvalDO;
    }

    
    /**
     * Reopen counterpart of getUnverifiedApprovalDO, cached under ZIA_UNVERIFIED_REOPEN_DO with a
     * VERIFIEDBY criterion on null.
     */
    public static DataObject getUnverifiedReopenDO() throws Exception{
    	
        List tableNames = new ArrayList<>();
        tableNames.add("ZIA_ReopenPrediction");
        DataObject reopenDO = (DataObject)CacheUtil.getFromCache("ZIA_UNVERIFIED_REOPEN_DO", tableNames, false);
        if(reopenDO == null) {
            Criteria ziaCri = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "VERIFIEDBY"), null, 0);
            reopenDO = ResourcesUtil.getInstance().get("ZIA_ReopenPrediction", ziaCri);
            CacheUtil.addToCache("ZIA_UNVERIFIED_REOPEN_DO", reopenDO, tableNames);
        }
        return reopenDO;
    }

    
    /**
     * Builds and caches a compact index of the approval predictions selected with a VERIFIEDBY
     * criterion on null, grouped into five arrays (Request, Change, Release, PurchaseOrder,
     * PurchaseRequest) of {ZAPID, ACTIONDATE, ENTITYID} objects. It is cached with an empty table
     * list; the add and delete helpers below rewrite it and store it again.
     */
    public static JSONObject getApprovalParentCache() throws Exception {
    	
        JSONObject partialDataJSON = (JSONObject)CacheUtil.getFromCache("ZIA_APPROVALPREDICTION_PARTIALDATA");
        if(partialDataJSON == null) {
            Table ziaAppPredictionTable = Table.getTable("ZIA_ApprovalPrediction");
            SelectQuery query = new SelectQueryImpl(ziaAppPredictionTable);
            Column idCol = Column.getColumn("ZIA_ApprovalPrediction", "ID");
            Column actionDateCol = Column.getColumn("ZIA_ApprovalPrediction", "ACTION_DATE");
            Column moduleCol = Column.getColumn("ZIA_ApprovalPrediction", "MODULE");
            Column workorderIdCol = Column.getColumn("ZIA_ApprovalPrediction", "WORKORDERID");
            Column changeIdCol = Column.getColumn("ZIA_ApprovalPrediction", "CHANGEID");
            Column releaseIdCol = Column.getColumn("ZIA_ApprovalPrediction", "RELEASEID");
            Column poIdCol = Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEORDERID");
            Column prIdCol = Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEREQUESTID");
            Column verifiedByCol = Column.getColumn("ZIA_ApprovalPrediction", "VERIFIEDBY");
            // Only the id, date, module, entity id columns and VERIFIEDBY are selected, keeping
            // the cached index small.
            query.addSelectColumn(idCol);
            query.addSelectColumn(actionDateCol);
            query.addSelectColumn(moduleCol);
            query.addSelectColumn(workorderIdCol);
            query.addSelectColumn(changeIdCol);
            query.addSelectColumn(releaseIdCol);
            query.addSelectColumn(poIdCol);
            query.addSelectColumn(prIdCol);
            query.addSelectColumn(verifiedByCol);
            Criteria verifiedByCriteria = new Criteria(verifiedByCol, null, 0);
            query.setCriteria(verifiedByCriteria);
            DataObject partialDataDO = ResourcesUtil.getInstance().get(query);
            partialDataJSON = new JSONObject();
            // All five keys are created up front, so helpers can call getJSONArray on any of them
            // even when a module has no rows.
            partialDataJSON.put("Request", new JSONArray());
            partialDataJSON.put("Change", new JSONArray());
            partialDataJSON.put("Release", new JSONArray());
            partialDataJSON.put("PurchaseOrder", new JSONArray());
            partialDataJSON.put("PurchaseRequest", new JSONArray());
            Iterator itr = partialDataDO.getRows("ZIA_ApprovalPrediction");
            while(itr.hasNext()) {
                Row row = (Row)itr.next();
                Long id = row.getLong("ID");
                Long actionDate = row.getLong("ACTION_DATE");
                String module = row.getString("MODULE");
                // Module matching is case-insensitive, but the arrays use fixed capitalized keys;
                // rows with any other module are dropped.
                if(module.equalsIgnoreCase("request")) {
                    // Unboxing into long throws if the row's entity column is null.
                    long workorderId = row.getLong("WORKORDERID");
                    partialDataJSON.getJSONArray("Request").put(new JSONObject().put("ZAPID", id).put("ACTIONDATE", actionDate).put("ENTITYID", workorderId));
                } else if(module.equalsIgnoreCase("change")) {
                    long changeId = row.getLong("CHANGEID");
                    partialDataJSON.getJSONArray("Change").put(new JSONObject().put("ZAPID", id).put("ACTIONDATE", actionDate).put("ENTITYID", changeId));
                } else if(module.equalsIgnoreCase("release")) {
                    long releaseId = row.getLong("RELEASEID");
                    partialDataJSON.getJSONArray("Release").put(new JSONObject().put("ZAPID", id).put("ACTIONDATE", actionDate).put("ENTITYID", releaseId));
                } else if(module.equalsIgnoreCase("purchaseorder")) {
                    long poId = row.getLong("PURCHASEORDERID");
                    partialDataJSON.getJSONArray("PurchaseOrder").put(new JSONObject().put("ZAPID", id).put("ACTIONDATE", actionDate).put("ENTITYID", poId));
                } else if(module.equalsIgnoreCase("purchaserequest")) {
                    long prId = row.getLong("PURCHASEREQUESTID");
                    partialDataJSON.getJSONArray("PurchaseRequest").put(new JSONObject().put("ZAPID", id).put("ACTIONDATE", actionDate).put("ENTITYID", prId));
                }
            }
            // Cached with an empty table list rather than the prediction table.
            CacheUtil.addToCache("ZIA_APPROVALPREDICTION_PARTIALDATA", partialDataJSON, new ArrayList());
        }
        return partialDataJSON;
    }

    
    /**
     * Appends one entry to the module's array in the index and stores the index again. module must
     * match one of the five keys exactly, since getJSONArray throws for any other spelling.
     */
    public static void addApprovalNotificationToParentCache(String module, long entityId, long zapId, long actionDate) throws Exception {
    	
        JSONObject partialDataJSON = getApprovalParentCache();
        JSONArray partialList = partialDataJSON.getJSONArray(module);
        partialList.put(new JSONObject().put("ZAPID", zapId).put("ACTIONDATE", actionDate).put("ENTITYID", entityId));
        // The array is put back and the whole object cached again under the same key.
        partialDataJSON.put(module, partialList);
        CacheUtil.addToCache("ZIA_APPROVALPREDICTION_PARTIALDATA", partialDataJSON, new ArrayList());
    }

    
    /**
     * Searches every module array of the index for entries whose ZAPID equals id, removes them,
     * stores the index again, and then removes the id from each technician's list through
     * deleteApprovalNotificationFromChildCache. If the id is not in the index, technician lists
     * are left alone.
     */
    public static void deleteApprovalNotificationFromParentCache(long id) throws Exception {
    	
        JSONObject partialDataJSON = getApprovalParentCache();
        boolean idRemoved = false;
        Iterator itr = partialDataJSON.keys();
        while(itr.hasNext()) {
            String key = (String)itr.next();
            JSONArray partialList = partialDataJSON.getJSONArray(key);
            for(int i=0;i<partialList.length();i++) {
                JSONObject obj = partialList.getJSONObject(i);
                // getLong returns a primitive, so == compares values.
                if(obj.getLong("ZAPID")==id) {
                    partialList.remove(i);
                    partialDataJSON.put(key, partialList);
                    CacheUtil.addToCache("ZIA_APPROVALPREDICTION_PARTIALDATA", partialDataJSON, new ArrayList());
                    idRemoved = true;
                }
            }
            // Scanning stops after the module in which a removal happened.
            if(idRemoved) {
                break;
            }
        }
        if(idRemoved) {
            deleteApprovalNotificationFromChildCache(id);
        }
    }

    
    /**
     * Removes the first entry of the module's array whose ENTITYID matches, then drops that
     * entry's ZAPID from every technician's list. -1 marks that nothing was removed.
     */
    public static void deleteApprovalNotificationFromParentCache(String module, long entityId) throws Exception {
    	
        JSONObject partialDataJSON = getApprovalParentCache();
        long removedId = -1;
        JSONArray partialList = partialDataJSON.getJSONArray(module);
        for(int i=0;i<partialList.length();i++) {
            JSONObject obj = partialList.getJSONObject(i);
            if(obj.getLong("ENTITYID")==entityId) {
                removedId = obj.getLong("ZAPID");
                partialList.remove(i);
                partialDataJSON.put(module, partialList);
                CacheUtil.addToCache("ZIA_APPROVALPREDICTION_PARTIALDATA", partialDataJSON, new ArrayList());
            }
            // Stops after the first removal, so an entity with several predictions loses one per
            // call.
            if(removedId != -1) {
                break;
            }
        }
        if(removedId != -1) {
            deleteApprovalNotificationFromChildCache(removedId);
        }
    }

    /**
     * Pushes a new prediction id to the front of each eligible technician's cached notification
     * list. A technician qualifies with the ZiaVerifier role, the module enabled, the module's
     * view role and, for requests, changes and releases, the entity passing that technician's
     * scoping query; purchase orders and purchase requests only need to exist. Technicians who
     * fail any check keep their list unchanged.
     */
    public static void addApprovalNotificationToChildCache(String module, long entityId, long zapId) throws Exception {

        List tableNames = new ArrayList();
        tableNames.add("SDAuthorizedRole");
        tableNames.add("AaaImpliedRole");

        // Keys of getAllTechnician() are the technician ids; the list is copied before iterating.
        ArrayList<Long> techs = new ArrayList<>(ServiceDeskUtil.getInstance().getAllTechnician().keySet());

        for (long techId : techs) {
            // Called for every technician before any check, so a technician whose list was not
            // cached yet gets one built and cached here.
            JSONObject approvalNotificationsJSON = getZia_Global_Approval_Notifications(techId);

            //check if tech has the ZiaVerifier role
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ZiaVerifier", techId)) {

                // The module name is compared case-insensitively against the five supported names;
                // any other module adds nothing.
                if (module.equalsIgnoreCase("request")) {
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Requests") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", techId)) {
                        //start with check if user in scope
                        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));

                        Column workorderIdCol = Column.getColumn("WorkOrder", "WORKORDERID");
                        query.addSelectColumn(workorderIdCol);

                        Criteria workorderIdCrit = new Criteria(workorderIdCol, entityId, 0);
                        query.setCriteria(workorderIdCrit);
                        // Request scoping narrows the query to work orders this technician may
                        // view; an empty result means the technician is out of scope.
                        query = WorkOrderUtil.getInstance().applyRequestScoping(query, techId);

                        DataObject dataObject = ResourcesUtil.getInstance().get(query);

                        //if does not satisfy criteria don't add it to cache
                        if (!dataObject.isEmpty()) {
                            // A new array is built so the new id comes first, ahead of the
                            // existing ids.
                            JSONArray idsInQueue = new JSONArray();
                            //push id to front of array
                            idsInQueue.put(zapId);
                            // putAll appends the old ids after the new one, keeping the list
                            // newest first.
                            idsInQueue.putAll(approvalNotificationsJSON.getJSONArray("id_list"));
                            approvalNotificationsJSON.put("id_list", idsInQueue);

                            // Cached per technician under the key and with the role table names
                            // used by getZia_Global_Approval_Notifications.
                            CacheUtil.addToCache("ZIA_APPROVAL_NOTIFICATIONS", techId, approvalNotificationsJSON, tableNames);

                        }

                    }

                } else if (module.equalsIgnoreCase("change")) {
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges", techId)) {
                        //start with check if user in scope
                        SelectQuery query = new SelectQueryImpl(Table.getTable("ChangeDetails"));

                        Column changeIdCol = Column.getColumn("ChangeDetails", "CHANGEID");
                        query.addSelectColumn(changeIdCol);

                        Criteria changeIdCrit = new Criteria(changeIdCol, entityId, 0);
                        // The site and group restriction for this technician is ANDed with the
                        // change id below.
                        Criteria siteAndGroupCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2", null, true, techId);

                        query.setCriteria(changeIdCrit.and(siteAndGroupCrit));

                        DataObject dataObject = ResourcesUtil.getInstance().get(query);

                        //if does not satisfy criteria don't add it to cache
                        if (!dataObject.isEmpty()) {
                            JSONArray idsInQueue = new JSONArray();
                            //push id to front of array

                            idsInQueue.put(zapId);
                            idsInQueue.putAll(approvalNotificationsJSON.getJSONArray("id_list"));
                            approvalNotificationsJSON.put("id_list", idsInQueue);
                            CacheUtil.addToCache("ZIA_APPROVAL_NOTIFICATIONS", techId, approvalNotificationsJSON, tableNames);

                        }

                    }

                } else if (module.equalsIgnoreCase("release")) {

                    if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewReleases", techId)) {
                        //start with check if user in scope
                        SelectQuery query = new SelectQueryImpl(Table.getTable("ReleaseDetails"));

                        Column releaseIdCol = Column.getColumn("ReleaseDetails", "RELEASEID");
                        query.addSelectColumn(releaseIdCol);

                        Criteria releaseIdCrit = new Criteria(releaseIdCol, entityId, 0);
                        // Scoping runs first; the release id criterion is then ANDed with whatever
                        // criteria the query holds afterwards.
                        ReleaseAuthUtil.getInstance().applyScopingRulesForSelectQuery(query, techId);
                        query.setCriteria(releaseIdCrit.and(query.getCriteria()));
                        DataObject dataObject = ResourcesUtil.getInstance().get(query);

                        //if does not satisfy criteria don't add it to cache
                        if (!dataObject.isEmpty()) {
                            JSONArray idsInQueue = new JSONArray();
                            //push id to front of array
                            idsInQueue.put(zapId);
                            idsInQueue.putAll(approvalNotificationsJSON.getJSONArray("id_list"));
                            approvalNotificationsJSON.put("id_list", idsInQueue);
                            CacheUtil.addToCache("ZIA_APPROVAL_NOTIFICATIONS", techId, approvalNotificationsJSON, tableNames);

                        }

                    }

                } else if (module.equalsIgnoreCase("purchaseorder")) {
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Purchase") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder", techId)) {
                        //check if the purchase order exists
                        SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseOrder"));

                        Column poIdCol = Column.getColumn("PurchaseOrder", "PURCHASEORDERID");
                        query.addSelectColumn(poIdCol);

                        // Purchase orders get no scoping beyond the view role; the query only
                        // confirms the order exists.
                        Criteria poIdCrit = new Criteria(poIdCol, entityId, 0);
                        query.setCriteria(poIdCrit);

                        DataObject dataObject = ResourcesUtil.getInstance().get(query);

                        //if does not satisfy criteria don't add it to cache
                        if (!dataObject.isEmpty()) {
                            JSONArray idsInQueue = new JSONArray();
                            //push id to front of array
                            idsInQueue.put(zapId);
                            idsInQueue.putAll(approvalNotificationsJSON.getJSONArray("id_list"));
                            approvalNotificationsJSON.put("id_list", idsInQueue);
                            CacheUtil.addToCache("ZIA_APPROVAL_NOTIFICATIONS", techId, approvalNotificationsJSON, tableNames);

                        }

                    }

                } else if (module.equalsIgnoreCase("purchaserequest")) {
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Purchase") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR", techId)) {
                        //check if the purchase request exists
                        SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseRequest"));

                        // Purchase requests are keyed by REQUESTID in their own table.
                        Column prIdCol = Column.getColumn("PurchaseRequest", "REQUESTID");
                        query.addSelectColumn(prIdCol);

                        Criteria prIdCrit = new Criteria(prIdCol, entityId, 0);

                        query.setCriteria(prIdCrit);
                        DataObject dataObject = ResourcesUtil.getInstance().get(query);

                        //if does not satisfy criteria don't add it to cache
                        if (!dataObject.isEmpty()) {
                            JSONArray idsInQueue = new JSONArray();
                            //push id to front of array
                            idsInQueue.put(zapId);
                            idsInQueue.putAll(approvalNotificationsJSON.getJSONArray("id_list"));
                            approvalNotificationsJSON.put("id_list", idsInQueue);
                            CacheUtil.addToCache("ZIA_APPROVAL_NOTIFICATIONS", techId, approvalNotificationsJSON, tableNames);

                        }

                    }

                }
            }
        }

    }

    /**
     * Removes the first occurrence of id from every technician's cached approval list and stores
     * back only the lists that changed. Calling getZia_Global_Approval_Notifications here may
     * build and cache lists for technicians that had none.
     */
    public static void deleteApprovalNotificationFromChildCache(long id) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("SDAuthorizedRole");
        tableNames.add("AaaImpliedRole");
        ArrayList<Long> techs = new ArrayList<>(ServiceDeskUtil.getInstance().getAllTechnician().keySet());

        for (long techId : techs) {
            JSONObject approvalNotificationsJSON = getZia_Global_Approval_Notifications(techId);

            JSONArray idList = approvalNotificationsJSON.getJSONArray("id_list");
            for (int i = 0; i < idList.length(); i++) {
                // getLong compares by value; the inner loop stops at the first match.
                if (idList.getLong(i) == id) {
                    idList.remove(i);
                    approvalNotificationsJSON.put("id_list", idList);
                    CacheUtil.addToCache("ZIA_APPROVAL_NOTIFICATIONS", techId, approvalNotificationsJSON, tableNames);

                    break;
                }
            }

        }
    }

    /**
     * Returns {"id_list": [...]} with the ids of unverified approval predictions the user may see,
     * newest action date first, cached per user under ZIA_APPROVAL_NOTIFICATIONS. With approval
     * prediction disabled it returns an empty list without reading or writing the cache. Users
     * without the ZiaVerifier role get an empty list, which is cached too.
     */
    public static JSONObject getZia_Global_Approval_Notifications(Long userId) throws Exception {
        logger.log(Level.INFO, "inside getzia_global");
        JSONObject returnJSON = new JSONObject();
        // Checked before the cache, so switching the feature off hides the lists even when they
        // are cached.
        if (!AIModuleDAO.getInstance().isZiaActionEnabled("general", "approvalprediction")) {
            return returnJSON.put("id_list", new JSONArray());
        }

        List tableNames = new ArrayList();
        tableNames.add("SDAuthorizedRole");
        tableNames.add("AaaImpliedRole");
        Criteria existingCriteria = null;
        // The per-user cache read passes the role table names.
        returnJSON = (JSONObject) CacheUtil.getFromCache("ZIA_APPROVAL_NOTIFICATIONS", userId, tableNames, false);
        if (returnJSON == null) {

            try {
                returnJSON = new JSONObject();
                ArrayList<DataObject> dataObjects = new ArrayList<DataObject>();

                Table ziaAppPredictionTable = Table.getTable("ZIA_ApprovalPrediction");
                Column ziaAppPredictionIDColumn = Column.getColumn("ZIA_ApprovalPrediction", "ID");
                Column ziaAppPredictionActionDateColumn = Column.getColumn("ZIA_ApprovalPrediction", "ACTION_DATE");
                Criteria ziaCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "VERIFIEDBY"), null, 0);

                //check if current tech  has ZiaVerifier role

                if (ServiceDeskUtil.getInstance().isUserContainsRole("ZiaVerifier", userId)) {

                    // Each module contributes only when it is enabled and the user holds that
                    // module's view role.
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Requests") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", userId)) {
                        SelectQuery query = new SelectQueryImpl(ziaAppPredictionTable);
                        query.addSelectColumn(ziaAppPredictionIDColumn);
                        query.addSelectColumn(ziaAppPredictionActionDateColumn);
                        query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction", "WORKORDERID"));
                        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                        query.addJoin(new Join("ZIA_ApprovalPrediction", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
                        // Selects predictions tied to a work order through the WORKORDERID
                        // criterion, before scoping is applied.
                        query.setCriteria(new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "WORKORDERID"), null, 1));

                        //check if user is permitted according to scoping of request module
                        query = WorkOrderUtil.getInstance().applyRequestScoping(query, userId);
                        // The unverified filter is ANDed onto the criteria the query holds after
                        // request scoping.
                        existingCriteria = query.getCriteria();
                        existingCriteria = existingCriteria.and(ziaCriteria);
                        query.setCriteria(existingCriteria);
                        DataObject dataObject = ResourcesUtil.getInstance().get(query);

                        if (!dataObject.isEmpty()) {
                            dataObjects.add(dataObject);
                        }
                    }

                    if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges", userId)) {
                        SelectQuery query = new SelectQueryImpl(ziaAppPredictionTable);
                        query.addSelectColumn(ziaAppPredictionIDColumn);
                        query.addSelectColumn(ziaAppPredictionActionDateColumn);
                        query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction", "CHANGEID"));
                        query.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
                        query.addJoin(new Join("ZIA_ApprovalPrediction", "ChangeDetails", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, 1));
                        // check group and site scoping
                        Criteria siteAndGroupCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2", null, true, userId);
                        // Change predictions are limited by the user's site and group restriction
                        // instead of a scoping call.
                        Criteria chCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "CHANGEID"), null, 1).and(siteAndGroupCrit);
                        existingCriteria = chCriteria.and(ziaCriteria);
                        query.setCriteria(existingCriteria);

                        DataObject dataObject = ResourcesUtil.getInstance().get(query);

                        if (!dataObject.isEmpty()) {
                            dataObjects.add(dataObject);
                        }
                    }

                    if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewReleases", userId)) {
                        SelectQuery query = new SelectQueryImpl(ziaAppPredictionTable);
                        query.addSelectColumn(ziaAppPredictionIDColumn);
                        query.addSelectColumn(ziaAppPredictionActionDateColumn);
                        query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction", "RELEASEID"));
                        query.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID"));
                        query.addJoin(new Join("ZIA_ApprovalPrediction", "ReleaseDetails", new String[]{"RELEASEID"}, new String[]{"RELEASEID"}, 1));

                        Criteria relCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "RELEASEID"), null, 1);
                        query.setCriteria(relCriteria);
                        //check if user is permitted according to scoping of releases module
                        ReleaseAuthUtil.getInstance().applyScopingRulesForSelectQuery(query, userId);

                        // Scoping runs on the release query first, and the unverified filter is
                        // ANDed onto the result.
                        existingCriteria = query.getCriteria();
                        existingCriteria = existingCriteria.and(ziaCriteria);
                        query.setCriteria(existingCriteria);

                        DataObject dataObject = ResourcesUtil.getInstance().get(query);

                        if (!dataObject.isEmpty()) {
                            dataObjects.add(dataObject);
                        }

                    }

                    // Purchase orders need only the Purchase module and the view role; no
                    // per-order scoping is applied.
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Purchase") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder", userId)) {
                        SelectQuery query = new SelectQueryImpl(ziaAppPredictionTable);
                        query.addSelectColumn(ziaAppPredictionIDColumn);
                        query.addSelectColumn(ziaAppPredictionActionDateColumn);
                        query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEORDERID"));

                        Criteria poCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEORDERID"), null, 1);
                        existingCriteria = poCriteria.and(ziaCriteria);
                        query.setCriteria(existingCriteria);

                        DataObject dataObject = ResourcesUtil.getInstance().get(query);

                        if (!dataObject.isEmpty()) {
                            dataObjects.add(dataObject);
                        }

                    }

                    // Purchase requests are gated here by the ViewPR role alone.
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR", userId)) {
                        SelectQuery query = new SelectQueryImpl(ziaAppPredictionTable);
                        query.addSelectColumn(ziaAppPredictionIDColumn);
                        query.addSelectColumn(ziaAppPredictionActionDateColumn);
                        query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEREQUESTID"));
                        //user is permitted if he can view pr

                        Criteria prCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEREQUESTID"), null, 1);
                        existingCriteria = prCriteria.and(ziaCriteria);
                        query.setCriteria(existingCriteria);

                        DataObject dataObject = ResourcesUtil.getInstance().get(query);

                        if (!dataObject.isEmpty()) {
                            dataObjects.add(dataObject);
                        }

                    }

                }
                JSONArray permittedIDs = new JSONArray();

                // newest action date first
                TreeMap<Long, Long> timeIdMap = new TreeMap<>(Collections.reverseOrder());
                // Rows from all modules are merged into one map ordered by ACTION_DATE, so the
                // final list mixes modules by time.
                for (DataObject dataObject : dataObjects) {

                    Iterator itr = dataObject.getRows("ZIA_ApprovalPrediction");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        timeIdMap.put(row.getLong("ACTION_DATE"), row.getLong("ID"));
                        logger.log(Level.FINE, "row::{0}", row);
                    }
                }

                for (Map.Entry<Long, Long> entry : timeIdMap.entrySet()) {
                    permittedIDs.put(entry.getValue());
                }
                // The list holds the ids only, newest first.
                returnJSON.put("id_list", permittedIDs);
                // Cached per user with the role table names.
                CacheUtil.addToCache("ZIA_APPROVAL_NOTIFICATIONS", userId, returnJSON, tableNames);

            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in getZia_Global_Approval_Notifications", e);
                // Rethrown after logging; on failure nothing is cached, so the next call rebuilds
                // the list.
                throw e;
            }
        }

        logger.log(Level.FINE, "return obj::{0}", returnJSON);
        return returnJSON;
    }

    /**
     * Reopen counterpart of getZia_Global_Approval_Notifications: returns {"id_list": [...]} with
     * the ids of unverified reopen predictions on requests the user may view under request
     * scoping, in query order rather than sorted, cached per user under ZIA_REOPEN_NOTIFICATIONS.
     * With reopen prediction disabled it returns an empty list without touching the cache. The
     * cache entry also lists ZIA_ReopenPrediction among its table names.
     */
    public static JSONObject getZia_Global_Reopen_Notifications(Long userId) throws Exception {
        logger.log(Level.INFO, "inside getzia_global_reopen");
        JSONObject returnJSON = new JSONObject();
        if (!AIModuleDAO.getInstance().isZiaActionEnabled("request", "reopenprediction")) {
            return returnJSON.put("id_list", new JSONArray());
        }
        List tableNames = new ArrayList();
        tableNames.add("ZIA_ReopenPrediction");
        tableNames.add("SDAuthorizedRole");
        tableNames.add("AaaImpliedRole");
        returnJSON = (JSONObject) CacheUtil.getFromCache("ZIA_REOPEN_NOTIFICATIONS", userId, tableNames, false);
        if (returnJSON == null) {
            try {
                //the id list stays empty unless the tech can view requests and has the zia verifier role
                returnJSON = new JSONObject();
                // The id list stays empty unless the Requests module is enabled and the user holds
                // both ViewRequests and ZiaVerifier.
                JSONArray permittedIDs = new JSONArray();

                if (ServiceDeskUtil.getInstance().isModuleEnabled("Requests")
                        && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", userId)
                        && ServiceDeskUtil.getInstance().isUserContainsRole("ZiaVerifier", userId)) {
                    SelectQuery query = new SelectQueryImpl(Table.getTable("ZIA_ReopenPrediction"));
                    query.addJoin(new Join("ZIA_ReopenPrediction", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
                    query.addSelectColumn(Column.getColumn("ZIA_ReopenPrediction", "ID"));
                    query.addSelectColumn(Column.getColumn("ZIA_ReopenPrediction", "WORKORDERID"));
                    query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                    query = WorkOrderUtil.getInstance().applyRequestScoping(query, userId);
                    Criteria existingCriteria = query.getCriteria();

                    Criteria ziaCriteria = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "VERIFIEDBY"), null, 0);

                    // Scoping may leave the query with no criteria, in which case the unverified
                    // filter stands alone.
                    existingCriteria = (existingCriteria != null) ? existingCriteria.and(ziaCriteria) : ziaCriteria;

                    query.setCriteria(existingCriteria);

                    // The SQL string is built for this FINE log line even when FINE logging is
                    // off.
                    logger.log(Level.FINE, "final query::{0}", RelationalAPI.getInstance().getSelectSQL(query));

                    //run the query
                    DataObject dataObject = ResourcesUtil.getInstance().get(query);

                    logger.log(Level.FINE, "dob::{0}", dataObject);
                    //add the id of each prediction row to the list

                    Iterator itr = dataObject.getRows("ZIA_ReopenPrediction");
                    // Ids are added in the order the query returns them.
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        permittedIDs.put(row.get("ID"));
                        logger.log(Level.FINE, "row::{0}", row);
                    }

                }
                returnJSON.put("id_list", permittedIDs);
                CacheUtil.addToCache("ZIA_REOPEN_NOTIFICATIONS", userId, returnJSON, tableNames);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in getZia_Global_Reopen_Notifications", e);
                // Rethrown after logging, leaving the cache empty for this user.
                throw e;
            }
        }

        logger.log(Level.FINE, "return obj::{0}", returnJSON);

        return returnJSON;

    }

    /**
     * Serves one page of the logged-in user's approval notifications for the API. The cached id
     * list decides what the user may see; optional list info supplies search_criteria (module and
     * entity), start_index (1-based, default 1) and row_count (default 10). Each row becomes an
     * object with subject, approver email, relative time, mail content, prediction and a link path
     * for its module; has_more_rows and an optional total_count describe the paging.
     */
    public static JSONObject getZiaApprovalNotifications(APIRequest apiRequest)throws Exception{

        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        JSONArray arr = new JSONArray();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        JSONObject returnJSON = new JSONObject();
        JSONObject listinfo = new JSONObject();
        if (listInfo != null) {
            listinfo = listInfo.getListInfo();
        }
        // Defaults when the list info omits these fields.
        int startindex = 1;
        int rowcount = 10;

        JSONObject ziaJSON =getZia_Global_Approval_Notifications(userId);
        JSONArray ziaList = (JSONArray) ziaJSON.get("id_list");
        int totalPrediction = ziaList.length();
        boolean hasMoreRows = true;
        if (totalPrediction > 0) {
            Long[] ziaid = new Long[totalPrediction];
            for (int i = 0; i < ziaList.length(); i++) {
                ziaid[i] = (Long) ziaList.get(i);
            }
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZIA_ApprovalPrediction"));
            sql.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction", "*"));

            Join join =  new Join("ZIA_ApprovalPrediction","ApprovalDetails", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, 1);
            sql.addJoin(join);
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "EMAIL"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID"));



            // Without any list info every permitted id is fetched in one query, with no sort and
            // no paging.
            if (listinfo.length() > 0) {
                if (listinfo.has("search_criteria")) {
                    JSONArray searchCriteriaArr = listinfo.getJSONArray("search_criteria");
                    // search_criteria is read as an array; when fields repeat, the last module and
                    // entity values win, and missing ones stay "" and 0.
                    String module = "";
                    long entity = 0l;
                    for (int i = 0; i < searchCriteriaArr.length(); i++) {
                        JSONObject searchCriteria = searchCriteriaArr.getJSONObject(i);
                        String field = searchCriteria.getString("field");
                        if (field.equals("module")) {
                            module = searchCriteria.getString("value");
                        }

                        if (field.equals("entity")) {
                            entity = searchCriteria.getLong("value");
                        }

                    }

                    // Replaces any earlier criteria with the module/entity criterion from
                    // getApprovalNotificationCriteria.
                    sql.setCriteria(getApprovalNotificationCriteria(module, entity));
                }

                if (listinfo.has("start_index")) {
                    startindex = listinfo.getInt("start_index");
                }
                if (listinfo.has("row_count")) {
                    rowcount = listinfo.getInt("row_count");
                }

                // Newest first is requested from the database for the page query.
                SortColumn sc = new SortColumn(Column.getColumn("ZIA_ApprovalPrediction" , "ACTION_DATE"), false);
                sql.addSortColumn(sc);

                Long[] queryZiaIds;
                //Filters are applied
                if (listinfo.has("search_criteria")) {
                    // With filters, the total is counted from the cached unverified rows matching
                    // the filter criterion.
                    DataObject totalDO= AIUtil.getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", sql.getCriteria());
                    if (!totalDO.isEmpty()) {
                        totalPrediction = totalDO.size("ZIA_ApprovalPrediction");
                    }

                    // Distinct prediction ids of the filtered rows, in the order of the cached
                    // DataObject.
                    Long[] moduleSpecificNotifIds = totalDO.getRowsAsStream("ZIA_ApprovalPrediction")
                            .map(row -> row.getLong("ID"))
                            .distinct()
                            .toArray(Long[]::new);

                    HashSet<Long> set = new HashSet<>(Arrays.asList(ziaid));

                    // Keeps only filtered ids that are also in the user's permitted list, so
                    // scoping still applies under a filter.
                    Long[] validNotifIds = Arrays.stream(moduleSpecificNotifIds)
                            .filter(set::contains)
                            .toArray(Long[]::new);


                    // copyOfRange pads past the end of the array with nulls, which the nonNull
                    // filter removes. Example: 12 valid ids, start_index 11 and row_count 10 copy
                    // positions 10 to 19 and keep the two real ids.
                    queryZiaIds = Arrays.stream(Arrays.copyOfRange(validNotifIds, startindex - 1, (startindex + rowcount - 1)))
                            .filter(Objects::nonNull)
                            .toArray(Long[]::new);
                } else {// Filters not applied
                    // Without filters the page is cut from the permitted list itself, which is
                    // already newest first.
                    queryZiaIds = Arrays.stream(Arrays.copyOfRange(ziaid, startindex - 1, (startindex + rowcount - 1)))
                            .filter(Objects::nonNull)
                            .toArray(Long[]::new);
                }

                Criteria existingCriteria = sql.getCriteria();
                Criteria idsCri = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ID"), queryZiaIds, 8);

                // The page ids are ANDed with any filter criterion, or stand alone when there is
                // none.
                existingCriteria = (existingCriteria != null) ? existingCriteria.and(idsCri) : idsCri;
                sql.setCriteria(existingCriteria);
                logger.log(Level.INFO, "rowcount after::{0}", rowcount);
            } else {
                // The no-list-info path uses every permitted id.
                sql.setCriteria(new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ID"), ziaid, 8));
            }
            logger.log(Level.FINE, "sql::{0}", RelationalAPI.getInstance().getSelectSQL(sql));

            DataObject ziaNotificationDO = DataAccessUtil.getInstance().get(sql);
            String subject = "";
            String mailId = "";
            String url = "";

            Iterator itr = ziaNotificationDO.getRows("ZIA_ApprovalPrediction");

            while (itr.hasNext()) {
                JSONObject propsJSON = new JSONObject();
                Row ziaRow = (Row) itr.next();
                Long ziaId = (Long) ziaRow.get("ID");
                String moduleName = (String) ziaRow.get("MODULE");
                Long entity = null;
                Long approvalId = (Long) ziaRow.get("APPROVALID");

                Long actionDate = (Long) ziaRow.get("ACTION_DATE");
                String timeToDisplay = getTimeToDisplay(actionDate);

                if (moduleName.equalsIgnoreCase("Request")) {
                    entity = (Long) ziaRow.get("WORKORDERID");
                    Criteria reqCri = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entity, 0);
                    subject = (String) DBUtilities.getInstance().getResultObject("WorkOrder", reqCri, "TITLE");
                    // The approver email comes from the ApprovalDetails row joined in the same
                    // query, matched by APPROVALID.
                    Row appRow = ziaNotificationDO.getRow("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0));
                    mailId = (String) appRow.get("EMAIL");
                    // Links are relative paths; each module uses its own URL form.
                    url = "/WorkOrder.do?woMode=viewWO&woID=" + entity;
                }

                else if(moduleName.equalsIgnoreCase("Change")){
                    entity = (Long) ziaRow.get("CHANGEID");
                    Criteria chCri = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), entity, 0);
                    subject = (String) DBUtilities.getInstance().getResultObject("ChangeDetails",chCri,"TITLE");
                    Row appRow =  ziaNotificationDO.getRow("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0));
                    mailId = (String) appRow.get("EMAIL");
                    url = "/ui/changes?entity_id=" + entity + "&mode=detail";
                }
                else if(moduleName.equalsIgnoreCase("Release")){
                    entity = (Long) ziaRow.get("RELEASEID");
                    Criteria relCri = new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), entity, 0);
                    subject = (String) DBUtilities.getInstance().getResultObject("ReleaseDetails",relCri,"TITLE");
                    Row appRow =  ziaNotificationDO.getRow("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0));
                    mailId = (String) appRow.get("EMAIL");
                    url = "/ui/releases?entity_id=" + entity + "&mode=detail";
                }

                else if (moduleName.equalsIgnoreCase("PurchaseOrder")) {
                    entity = (Long) ziaRow.get("PURCHASEORDERID");
                    Criteria poCri = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), entity, 0);
                    // Purchase orders need an extra read for PONAME and the custom id shown in the
                    // UI.
                    DataObject innerDO = ResourcesUtil.getInstance().get("PurchaseOrder", poCri);
                    Row PORow= innerDO.getRow("PurchaseOrder");
                    Row appRow =  ziaNotificationDO.getRow("ApprovalDetails",new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0));
                    subject = (String)PORow.get("PONAME");
                    mailId = (String) appRow.get("EMAIL");
                    url = "/PurchaseOrder.do?module=view&poID="+entity;
                    //As we are giving  PURCHASEORDERID to get the row of purchase order.So we need to get the POCUSTOMID which needs to displayed in UI
                    entity=new Long((String)PORow.get("POCUSTOMID"));
                }
                else if (moduleName.equalsIgnoreCase("PurchaseRequest")) {
                     // Purchase request subjects come from the SUBJECT column rather than TITLE.
                     entity = (Long) ziaRow.get("PURCHASEREQUESTID");
                     Criteria titleCri = new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), entity, 0);
                     subject = (String) DBUtilities.getInstance().getResultObject("PurchaseRequest", titleCri, "SUBJECT");
                     Row appRow =  ziaNotificationDO.getRow("ApprovalDetails",new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0));
                     mailId = (String) appRow.get("EMAIL");
                     url = "/PurchaseRequest.do?task=viewPR&requestId=" + entity + "&sectionLoad=false";
                 }


                propsJSON.put("id", ziaId);
                propsJSON.put("module", moduleName);
                propsJSON.put("entity_id", entity);
                propsJSON.put("subject", subject);
                propsJSON.put("acted_on", timeToDisplay);
                propsJSON.put("mail_id", mailId);
                propsJSON.put("mail_content", ziaRow.get("MAILCONTENT").toString());
                propsJSON.put("predicted_action", ziaRow.get("PREDICTION"));
                propsJSON.put("helpdesk_Url", url);

                arr.put(propsJSON);
                // startindex advances by one per returned row, so afterwards startindex - 1 is the
                // position of the last row shown.
                startindex++;
                logger.log(Level.FINE, "startindex after::{0}", startindex);
            }
            // An empty page result sets the total to 0 and turns paging off.
            if (ziaNotificationDO.isEmpty()) {
                totalPrediction = 0;
                hasMoreRows = false;
            }
        }
        // Example: start 1 with 10 rows of 25 gives 10 < 25, so more rows remain; start 21 with 5
        // rows gives 25 >= 25, the last page.
        if (startindex - 1 >= totalPrediction) {
            hasMoreRows = false;
        }
        returnJSON.put("zia_notifications", arr);
        // total_count is included only when the request asked for it.
        if (listinfo.has("get_total_count")) {
            returnJSON.put("total_count", totalPrediction);
        }
        returnJSON.put("has_more_rows", hasMoreRows);
        returnJSON.put("no_of_objects", arr.length());
        logger.log(Level.FINE, "return json approval::{0}", returnJSON);
        return returnJSON;
    }

    /**
     * Reopen counterpart of getZiaApprovalNotifications, with a default page size of 5 and paging
     * done in the database through a Range instead of slicing the id list. Only the "entity" field
     * of search_criteria is used. The work order title from the join and the sender's email fill
     * each entry; the link always points at the request view.
     */
    public static JSONObject getZiaReopenNotifications(APIRequest apiRequest)throws Exception{

        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        JSONArray arr = new JSONArray();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        JSONObject returnJSON = new JSONObject();
        JSONObject listinfo = new JSONObject();
        if (listInfo != null) {
            listinfo = listInfo.getListInfo();
        }
        int startindex = 1;
        int rowcount = 5;
        JSONObject ziaJSON =getZia_Global_Reopen_Notifications(userId);
        JSONArray ziaList = (JSONArray) ziaJSON.get("id_list");
        int totalPrediction = ziaList.length();
        boolean hasMoreRows = true;
        if (totalPrediction > 0) {
            Long[] ziaid = new Long[totalPrediction];
            for (int i = 0; i < ziaList.length(); i++) {
                ziaid[i] = (Long) ziaList.get(i);
            }
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZIA_ReopenPrediction"));
            sql.addSelectColumn(Column.getColumn("ZIA_ReopenPrediction", "*"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));

            Join join =  new Join("ZIA_ReopenPrediction","WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            sql.addJoin(join);



            if (listinfo.length() > 0) {
                if (listinfo.has("search_criteria")) {
                    JSONArray searchCriteriaArr = listinfo.getJSONArray("search_criteria");
                    long entity = 0l;
                    for (int i = 0; i < searchCriteriaArr.length(); i++) {
                        JSONObject searchCriteria = searchCriteriaArr.getJSONObject(i);
                        String field = searchCriteria.getString("field");
                        if (field.equals("entity")) {
                            entity = searchCriteria.getLong("value");
                        }

                    }
                    // The permitted ids are combined with the entity's WORKORDERID; an entity
                    // missing from the criteria stays 0.
                    Criteria crit =new Criteria(Column.getColumn("ZIA_ReopenPrediction", "ID"), ziaid, 8);
                                   crit = crit.and(new Criteria(Column.getColumn("ZIA_ReopenPrediction", "WORKORDERID"),Long.valueOf(entity), 0));
                   sql.setCriteria(crit);
                }else {
                    // Without search criteria the query is limited to the permitted ids only.
                    Criteria crit =new Criteria(Column.getColumn("ZIA_ReopenPrediction", "ID"), ziaid, 8);
                    sql.setCriteria(crit);
                }

                if (listinfo.has("start_index")) {
                    startindex = listinfo.getInt("start_index");
                }
                if (listinfo.has("row_count")) {
                    rowcount = listinfo.getInt("row_count");
                }

                SortColumn sc = new SortColumn(Column.getColumn("ZIA_ReopenPrediction" , "ACTION_DATE"), false);
                sql.addSortColumn(sc);
                if (listinfo.has("search_criteria")) {
                    // Under a filter the total is recounted from the cached unverified reopen rows
                    // matching the same criterion.
                    DataObject totalDO = AIUtil.getUnverifiedReopenDO().getDataObject("ZIA_ReopenPrediction", sql.getCriteria());
                    if (!totalDO.isEmpty()) {
                        totalPrediction = totalDO.size("ZIA_ReopenPrediction");
                    }
                }
                // The Range is built from start_index and row_count; a start_index of 0 or below
                // leaves the query without a range.
                if(startindex>0) {
                Range notifLimit = new Range(new Integer(startindex), rowcount);
                sql.setRange(notifLimit);
                }

                logger.log(Level.FINE, "rowcount after::{0}", rowcount);
            }
            logger.log(Level.FINE, "sql::{0}", RelationalAPI.getInstance().getSelectSQL(sql));

            DataObject ziaNotificationDO = DataAccessUtil.getInstance().get(sql);
            HdServiceDeskUtil.getInstance().getScheme();
            HdServiceDeskUtil.getInstance().getSDWebUrl();
            String subject = "";
            String mailId = "";
            String url = "";

            Iterator itr = ziaNotificationDO.getRows("ZIA_ReopenPrediction");

            while (itr.hasNext()) {
                JSONObject propsJSON = new JSONObject();
                Row ziaRow = (Row) itr.next();
                Long ziaId = (Long) ziaRow.get("ID");
                Long entity = (Long) ziaRow.get("WORKORDERID");

                Long actionDate = (Long) ziaRow.get("ACTION_DATE");
                Long sender = (Long)ziaRow.get("SENDERID");
                // The sender of the reopen mail is looked up for its email address.
                mailId = ServiceDeskUtil.getInstance().getUserEMailID(sender);
                String timeToDisplay = getTimeToDisplay(actionDate);

                    Criteria reqCri = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entity, 0);
                    // The title comes from the joined WorkOrder row of the same result, so no
                    // extra query is needed.
                    Row woRow = ziaNotificationDO.getRow("WorkOrder", reqCri);
                    subject      =woRow.getString("TITLE");

                    url = "/WorkOrder.do?woMode=viewWO&woID=" + entity;


                propsJSON.put("id", ziaId);
                propsJSON.put("entity_id", entity);
                propsJSON.put("subject", subject);
                propsJSON.put("acted_on", timeToDisplay);
                propsJSON.put("mail_id", mailId);
                propsJSON.put("mail_content", ziaRow.get("MAILCONTENT").toString());
                propsJSON.put("predicted_action", ziaRow.get("PREDICTION"));
                propsJSON.put("helpdesk_Url", url);

                arr.put(propsJSON);
                // Advances per row so the has_more_rows check below can compare the last position
                // with the total.
                startindex++;
                logger.log(Level.FINE, "startindex after::{0}", startindex);
            }
            if (ziaNotificationDO.isEmpty()) {
                hasMoreRows = false;
                totalPrediction = 0;
            }
        }
        // Same paging test as the approval list: more rows remain while the last shown position is
        // below the total.
        if (startindex - 1 >= totalPrediction) {
            hasMoreRows = false;
        }

        returnJSON.put("zia_notifications", arr);
        if (listinfo.has("get_total_count")) {
            returnJSON.put("total_count", totalPrediction);
        }
        returnJSON.put("has_more_rows", hasMoreRows);
        returnJSON.put("no_of_objects", arr.length());
        logger.log(Level.FINE, "return json in reopen::{0}", returnJSON);
        return returnJSON;
    }

    /**
     * Reads a labelled dataset file and returns, for positive and negative each, the distinct
     * texts sorted case-insensitively, joined by newlines with a trailing newline, URL-encoded as
     * UTF-8 with spaces as %20, plus the distinct count. Approval files are read from an extra
     * "approval" subfolder. Example: lines "1;b", "1;A" and "1;b" give positive data encoding
     * "A\nb\n" with size 2. A missing file gives an empty object.
     */
    public static JSONObject getDisplayData(String dataFor, String prediction, String language) throws Exception {
        JSONObject defaultData = new JSONObject();

        List<String> positiveDistinct = new ArrayList<>();
        List<String> negativeDistinct = new ArrayList<>();

        ArrayList<String> positivelist = new ArrayList<>();
        ArrayList<String> negativelist = new ArrayList<>();

        String positiveCollect = "";
        String negativeCollect = "";

        String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset" + File.separator;
        if (prediction.equalsIgnoreCase("approvalprediction")) {
            // Only approval datasets sit in the "approval" subfolder; reopen files are read from
            // the dataset folder itself.
            filePath = filePath + "approval" + File.separator;
        }
        String fileName = getDatasetFileName(prediction, dataFor, language);
        filePath = filePath + fileName;
        if (new File(filePath).exists()) {
            FileReader is1 = new FileReader(filePath);
            BufferedReader bis = new BufferedReader(is1);

            try {
                String line;

                // Each line is "<label>;<text>"; label "1" is positive, anything else negative
                while ((line = bis.readLine()) != null) {
                    if (!(line.trim()).equals("")) {
                        // Lines whose second character is not ';' are skipped, so only
                        // single-character labels are read.
                        if (line.charAt(1) == ';') {
                            // Only the text between the first and second ';' is kept, trimmed.
                            String key = line.split(";")[1].trim();
                            String value = line.split(";")[0];
                            if (value.equals("1")) {
                                positivelist.add(key);
                            } else {
                                negativelist.add(key);
                            }
                        }
                    }
                }
                // Sorting happens before deduplication, so equal texts are neighbours and the
                // output order is stable.
                Collections.sort(positivelist, String.CASE_INSENSITIVE_ORDER);
                Collections.sort(negativelist, String.CASE_INSENSITIVE_ORDER);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in reading display data file", e);
            } finally {
                is1.close();
                bis.close();
            }

            // distinct() keeps the first of equal texts; texts differing only in case are both
            // kept.
            positiveDistinct = positivelist.stream().distinct().collect(Collectors.toList());
            positiveCollect = positiveDistinct.stream().collect(Collectors.joining("\n"));
            positiveCollect = positiveCollect.concat("\n");
            // URLEncoder turns spaces into '+', which the next line rewrites as %20; a literal '+'
            // in the text is already encoded as %2B, so that rewrite leaves it alone.
            positiveCollect = URLEncoder.encode(positiveCollect, "UTF-8");
            positiveCollect = StringUtil.getInstance().replaceSomeString(positiveCollect, "+", "%20");

            JSONObject dataSet = new JSONObject();
            dataSet.put("data", positiveCollect);
            dataSet.put("size", positiveDistinct.size());
            defaultData.put("positive", dataSet);

            negativeDistinct = negativelist.stream().distinct().collect(Collectors.toList());
            negativeCollect = negativeDistinct.stream().collect(Collectors.joining("\n"));
            negativeCollect = negativeCollect.concat("\n");
            negativeCollect = URLEncoder.encode(negativeCollect, "UTF-8");
            negativeCollect = StringUtil.getInstance().replaceSomeString(negativeCollect, "+", "%20");

            JSONObject dataSet1 = new JSONObject();
            dataSet1.put("data", negativeCollect);
            dataSet1.put("size", negativeDistinct.size());
            defaultData.put("negative", dataSet1);
        }
        return defaultData;
    }

	
	

	 /**
	  * For approval prediction, gathers custom and display data for each supported language (only
	  * english when the license lacks localization) plus the verified-emailapproval custom data
	  * under its own key; other predictions return just the display data for the given language
	  * under "defaultdata".
	  */
	 public static JSONObject getDataToDisplay(String prediction,String language) throws Exception {

		 JSONObject resultObj = new JSONObject();
		 boolean multiLingualLicense = ResourcesUtil.getInstance().isLocalizationSupported();

		 if(prediction.equalsIgnoreCase("approvalprediction")) {
			 for(String lang : AIConstants.MLAP_SUPPORTED_LANGUAGES) {
				 // Without a localization license only the english datasets are included.
				 if(multiLingualLicense || "english".equalsIgnoreCase(lang)) {
					 JSONObject customDataObj = getDisplayData("custom", prediction, lang);
					 JSONObject displayDataObj = getDisplayData("display", prediction, lang);
					 JSONObject displayCustomOject = new JSONObject();
					 displayCustomOject.put("customdata", customDataObj);
					 displayCustomOject.put("displaydata", displayDataObj);
					 resultObj.put(lang, displayCustomOject);
				 }
			 }	
			 // Passing "verified-emailapproval" as the language makes getDatasetFileName pick the
			 // verified file of the current portal.
			 JSONObject verifiedDataObj = getDisplayData("custom", prediction, "verified-emailapproval");
			 JSONObject verifiedData = new JSONObject();
			 verifiedData.put("customdata", verifiedDataObj);	
			 resultObj.put("verified-emailapproval", verifiedData);
		 }
		 else {
			 JSONObject displayData = getDisplayData("display", prediction, language);
			 resultObj.put("defaultdata", displayData);
		 }
		 return resultObj;
	 }

 

	 /**
	  * Sets ACTION_ENABLED on the approvalprediction module row to the given option string, as
	  * passed. Nothing happens when no such row exists, and this code does not refresh the cached
	  * module data.
	  */
	 public static void updateApprovalPrediction(String option) throws Exception {

		 Criteria aiCri = new Criteria(Column.getColumn("AI_Module","ACTIONNAME"),"approvalprediction",0);
		 DataObject moduleDO = ResourcesUtil.getInstance().get("AI_Module", aiCri);
		 if (!moduleDO.isEmpty()) {
			 Row modRow = moduleDO.getRow("AI_Module", aiCri);
			 modRow.set("ACTION_ENABLED", option);
			 moduleDO.updateRow(modRow);
			 ResourcesUtil.getInstance().update(moduleDO);
			 logger.log(Level.INFO,"prediction updated successfully");
		 }
	 }

	 /**
	  * Sets EnableAcknowledgeMentNotification of ApprovalEmailReplyAction to "false" only when it
	  * currently reads "true"; any other value is left as it is.
	  */
	 public static void disableApprovalAcknowledgementNotification() throws Exception {

		 String notifName = "EnableAcknowledgeMentNotification";
		 String enableAcknowledgeNotification =  GlobalConfigUtil.getInstance().getGlobalConfigValue("EnableAcknowledgeMentNotification","ApprovalEmailReplyAction");
		 if("true".equals(enableAcknowledgeNotification))
		 {
			 GlobalConfigUtil.getInstance().updateGlobalConfigValue(notifName, "ApprovalEmailReplyAction", "false");
		 }
	 }

	 /**
	  * Returns the approval prediction switch as the string "true" or "false" rather than a
	  * boolean.
	  */
	 public static String getApprovalPrediction() throws Exception
	 {
		 Boolean isEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("general","approvalprediction");
		 if(isEnabled) {
			 return "true";
		 }
		 else
		 {
			 return "false";
		 }
	 }

	 /**
	  * Records a technician's verification of an approval prediction in the entity's history: one
	  * history row for the operation, then three diff rows (APPROVAL_MAIL_CONTENT,
	  * ZIA_PREDICTED_AS, USER_VERIFIED_AS) linked to it by HISTORYID. Each module has its own
	  * history tables; for purchase orders and purchase requests the operation goes on every diff
	  * row instead of the history row. An unknown module writes nothing.
	  */
	 public static void updateVerificationHistory(JSONObject verifyJSON) throws Exception
	 {
		 	Long loggedInUser = ServiceDeskUtil.getInstance().getUserId();
		 	String module = verifyJSON.getString("module");
		 	Long entityId = verifyJSON.getLong("entityid");
		 	// optString gives "" for a missing key, so absent fields are stored as empty strings
		 	// rather than failing.
		 	String operation = verifyJSON.optString("operation");
		 	String content = verifyJSON.optString("mailcontent");
		 	String prediction = verifyJSON.optString("prediction");
		 	String verifiedas = verifyJSON.optString("verifiedas");

		 	if(module!=null && module.equalsIgnoreCase("request"))
		 	{
		 		DataObject hisdaob = ResourcesUtil.getInstance().constructDataObject();
		 		// The history row comes from WorkOrderUtil so request history keeps its usual
		 		// shape.
		 		Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(entityId, loggedInUser, operation);
		 		hisdaob.addRow(hisRow);
		 		// The history row must be added before the diffs so its HISTORYID can be read for
		 		// them.
		 		ResourcesUtil.getInstance().add(hisdaob);
		 		DataObject hisdiff = ResourcesUtil.getInstance().constructDataObject();
		 		Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
		 		woHistoryDiffRow.set("COLUMNNAME", "APPROVAL_MAIL_CONTENT");
		 		woHistoryDiffRow.set("CURRENT_VALUE", content);
		 		woHistoryDiffRow.set("HISTORYID", hisRow.get("HISTORYID"));
		 		hisdiff.addRow(woHistoryDiffRow);
		 		Row woHistoryDiffRow1 = new Row("WorkOrderHistoryDiff");
		 		woHistoryDiffRow1.set("COLUMNNAME", "ZIA_PREDICTED_AS");
		 		woHistoryDiffRow1.set("CURRENT_VALUE", prediction);
		 		woHistoryDiffRow1.set("HISTORYID", hisRow.get("HISTORYID"));
		 		hisdiff.addRow(woHistoryDiffRow1);
		 		Row woHistoryDiffRow2 = new Row("WorkOrderHistoryDiff");
		 		woHistoryDiffRow2.set("COLUMNNAME", "USER_VERIFIED_AS");
		 		woHistoryDiffRow2.set("CURRENT_VALUE", verifiedas);
		 		woHistoryDiffRow2.set("HISTORYID", hisRow.get("HISTORYID"));
		 		hisdiff.addRow(woHistoryDiffRow2);
		 		// All three diff rows are inserted in one call.
		 		ResourcesUtil.getInstance().add(hisdiff);
		 	}
		 	else if(module!=null && module.equalsIgnoreCase("change"))
		 	{
		 		DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();
		 		Row historyRow = new Row("ChangeHistory");
		 		historyRow.set("CHANGEID", entityId);
		 		historyRow.set("OPERATIONOWNERID",loggedInUser );
		 		// Operation time is the time of this call.
		 		historyRow.set("OPERATIONTIME", System.currentTimeMillis());
		 		historyRow.set("OPERATION", operation);
		 		mappingDO.addRow(historyRow);
		 		ResourcesUtil.getInstance().add(mappingDO);
		 		DataObject hisdiff = ResourcesUtil.getInstance().constructDataObject();
		 		Row hisdiffRow = new Row("ChangeHistoryDiff");
		 		hisdiffRow.set("COLUMNNAME", "APPROVAL_MAIL_CONTENT");
		 		hisdiffRow.set("CURRENT_VALUE", content);
		 		hisdiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
		 		hisdiff.addRow(hisdiffRow);
		 		Row hisdiffRow1 = new Row("ChangeHistoryDiff");
		 		hisdiffRow1.set("COLUMNNAME", "ZIA_PREDICTED_AS");
		 		hisdiffRow1.set("CURRENT_VALUE", prediction);
		 		hisdiffRow1.set("HISTORYID", historyRow.get("HISTORYID"));
		 		hisdiff.addRow(hisdiffRow1);
		 		Row hisdiffRow2 = new Row("ChangeHistoryDiff");
		 		hisdiffRow2.set("COLUMNNAME", "USER_VERIFIED_AS");
		 		hisdiffRow2.set("CURRENT_VALUE", verifiedas);
		 		hisdiffRow2.set("HISTORYID", historyRow.get("HISTORYID"));
		 		hisdiff.addRow(hisdiffRow2);
		 		ResourcesUtil.getInstance().add(hisdiff);
		 	}
		 	else if(module!=null && module.equalsIgnoreCase("release"))
		 	{
		 		DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();
		 		Row historyRow = new Row("ReleaseHistory");
		 		historyRow.set("RELEASEID", entityId);
		 		historyRow.set("OPERATIONOWNERID",loggedInUser );
		 		historyRow.set("OPERATIONTIME", System.currentTimeMillis());
		 		historyRow.set("OPERATION", operation);
		 		mappingDO.addRow(historyRow);
		 		ResourcesUtil.getInstance().add(mappingDO);
		 		DataObject hisdiff = ResourcesUtil.getInstance().constructDataObject();
		 		Row hisdiffRow = new Row("ReleaseHistoryDiff");
		 		hisdiffRow.set("COLUMNNAME", "APPROVAL_MAIL_CONTENT");
		 		hisdiffRow.set("CURRENT_VALUE", content);
		 		hisdiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
		 		hisdiff.addRow(hisdiffRow);
		 		Row hisdiffRow1 = new Row("ReleaseHistoryDiff");
		 		hisdiffRow1.set("COLUMNNAME", "ZIA_PREDICTED_AS");
		 		hisdiffRow1.set("CURRENT_VALUE", prediction);
		 		hisdiffRow1.set("HISTORYID", historyRow.get("HISTORYID"));
		 		hisdiff.addRow(hisdiffRow1);
		 		Row hisdiffRow2 = new Row("ReleaseHistoryDiff");
		 		hisdiffRow2.set("COLUMNNAME", "USER_VERIFIED_AS");
		 		hisdiffRow2.set("CURRENT_VALUE", verifiedas);
		 		hisdiffRow2.set("HISTORYID", historyRow.get("HISTORYID"));
		 		hisdiff.addRow(hisdiffRow2);
		 		ResourcesUtil.getInstance().add(hisdiff);
		 	}
		 	else if(module!=null && module.equalsIgnoreCase("purchaseorder"))
		 	{
		 		DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();
		 		Row historyRow = new Row("POHistory");
		 		historyRow.set("PURCHASEORDERID", entityId);
		 		historyRow.set("OPERATIONOWNERID",loggedInUser);
		 		historyRow.set("OPERATIONTIME", System.currentTimeMillis());
		 		mappingDO.addRow(historyRow);
		 		ResourcesUtil.getInstance().add(mappingDO);
		 		DataObject hisdiff = ResourcesUtil.getInstance().constructDataObject();
		 		Row hisdiffRow = new Row("POHistoryDiff");
		 		// Purchase-order history stores the operation on each diff row.
		 		hisdiffRow.set("OPERATION",operation );
		 		hisdiffRow.set("COLUMNNAME", "APPROVAL_MAIL_CONTENT");
		 		hisdiffRow.set("CURRENT_VALUE", content);
		 		hisdiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
		 		hisdiff.addRow(hisdiffRow);
		 		Row hisdiffRow1 = new Row("POHistoryDiff");
		 		hisdiffRow1.set("OPERATION",operation );
		 		hisdiffRow1.set("COLUMNNAME", "ZIA_PREDICTED_AS");
		 		hisdiffRow1.set("CURRENT_VALUE", prediction);
		 		hisdiffRow1.set("HISTORYID", historyRow.get("HISTORYID"));
		 		hisdiff.addRow(hisdiffRow1);
		 		Row hisdiffRow2 = new Row("POHistoryDiff");
		 		hisdiffRow2.set("OPERATION",operation );
		 		hisdiffRow2.set("COLUMNNAME", "USER_VERIFIED_AS");
		 		hisdiffRow2.set("CURRENT_VALUE", verifiedas);
		 		hisdiffRow2.set("HISTORYID", historyRow.get("HISTORYID"));
		 		hisdiff.addRow(hisdiffRow2);
		 		ResourcesUtil.getInstance().add(hisdiff);
		 	}
		 	else if(module!=null && module.equalsIgnoreCase("purchaserequest"))
		 	{
		 		DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();
		 		Row historyRow = new Row("PRHistory");
		 		historyRow.set("REQUESTID", entityId);
		 		historyRow.set("OPERATIONOWNERID",loggedInUser);
		 		historyRow.set("OPERATIONTIME", System.currentTimeMillis());
		 		mappingDO.addRow(historyRow);
		 		ResourcesUtil.getInstance().add(mappingDO);
		 		DataObject hisdiff = ResourcesUtil.getInstance().constructDataObject();
		 		Row hisdiffRow = new Row("PRHistoryDiff");
		 		// Purchase-request history, like purchase orders, stores the operation on each
		 		// diff row.
		 		hisdiffRow.set("OPERATION",operation );
		 		hisdiffRow.set("COLUMNNAME", "APPROVAL_MAIL_CONTENT");
		 		hisdiffRow.set("CURRENT_VALUE", content);
		 		hisdiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
		 		hisdiff.addRow(hisdiffRow);
		 		Row hisdiffRow1 = new Row("PRHistoryDiff");
		 		hisdiffRow1.set("OPERATION",operation );
		 		hisdiffRow1.set("COLUMNNAME", "ZIA_PREDICTED_AS");
		 		hisdiffRow1.set("CURRENT_VALUE", prediction);
		 		hisdiffRow1.set("HISTORYID", historyRow.get("HISTORYID"));
		 		hisdiff.addRow(hisdiffRow1);
		 		Row hisdiffRow2 = new Row("PRHistoryDiff");
		 		hisdiffRow2.set("OPERATION",operation );
		 		hisdiffRow2.set("COLUMNNAME", "USER_VERIFIED_AS");
		 		hisdiffRow2.set("CURRENT_VALUE", verifiedas);
		 		hisdiffRow2.set("HISTORYID", historyRow.get("HISTORYID"));
		 		hisdiff.addRow(hisdiffRow2);
		 		ResourcesUtil.getInstance().add(hisdiff);
		 	}
	 }

	 /**
	  * Adds the new approve and reject counts to the counts already in the custom dataset file for
	  * the action, then calls the data balanced when the smaller side makes up at least 40 percent
	  * of the total, using integer division. Example: 30 positive and 20 negative give 2000 / 50 =
	  * 40, balanced; 31 and 19 give 1900 / 50 = 38, not balanced.
	  */
	 public static Boolean isBalancedData(JSONArray appJSON,JSONArray rejJSON,String action) throws Exception
	 {
		 logger.log(Level.FINE, "inside arr balanced data::app::{0}::rej::{1}",new Object[] {appJSON,rejJSON});
		 // The existing custom entries come from the file read by getWizardContent; a missing file
		 // adds nothing.
		 JSONObject dataObj = getWizardContent(action);
		 JSONArray customPositive = new JSONArray();
		 JSONArray customNegative = new JSONArray();
		 if(dataObj.has("positiveArray")) {
			 customPositive = dataObj.getJSONArray("positiveArray");
		 }
		 if(dataObj.has("negativeArray")) {
			 customNegative = dataObj.getJSONArray("negativeArray");
		 }
		 
		 logger.log(Level.FINE, "customPositive::{0}::customNegative::{1}",new Object[] {customPositive,customNegative});
		 
		 int appCount = appJSON.length()+customPositive.length();
		 int rejCount = rejJSON.length()+customNegative.length();
		 logger.log(Level.INFO, "appcount::{0}::rejcount::{1}",new Object[] {appCount,rejCount} );
		 int minCount = appCount;
		 int totalData = appCount+rejCount;
		 if(rejCount<appCount) {
			 minCount = rejCount;
		 }

		 logger.log(Level.INFO, "mincount::{0}",minCount);
		 // Balanced when the smaller class makes up at least 40% of all data
		 int minPercentage = (minCount*100)/totalData;
		 // The percentage is truncated, so 39.9 counts as 39 and fails the test.
		 logger.log(Level.INFO, "minper::{0}",minPercentage);
		 if(minPercentage<40) {
			 return false;
		 }
		 return true;
	 }

	 /**
	  * Same 40 percent test using only the key counts of the two objects, without reading any
	  * dataset file. Example: 3 and 7 keys give 300 / 10 = 30, not balanced.
	  */
	 public static Boolean isBalancedData(JSONObject appJSON,JSONObject rejJSON) throws Exception
	 {
		 logger.log(Level.INFO, "inside balanced data::");
		 int minCount = appJSON.length();
		 int totalData = appJSON.length()+rejJSON.length();
		 if(rejJSON.length()<appJSON.length()) {
			 minCount = rejJSON.length();
		 }

		 logger.log(Level.INFO, "mincount::{0}",minCount);
		 int minPercentage = (minCount*100)/totalData;
		 logger.log(Level.INFO, "minper::{0}",minPercentage);
		 if(minPercentage<40) {
			 return false;
		 }
		 return true;
	 }

	 
	/**
	 * True only when the module has an active model and a file or directory named by its model id
	 * exists under <root dir>/ZIA/output.
	 */
	public static boolean modelAvailable(String action, Long moduleId) throws Exception {
		boolean modelAvailable = false; 

		String model = null;
		ZIAModel ziaModel = ZIAModelDAO.getInstance().getActiveModel(moduleId);
		if(ziaModel!=null) {
			model = ziaModel.getModelId();
		}

		if(model!=null) {
			// The model path uses SDDataManager's root directory, not the server home used for
			// datasets.
			String modelPath  = SDDataManager.getInstance().getRootDir()+File.separator+"ZIA"+File.separator+"output"+File.separator+model;
			logger.log(Level.INFO,"modelpath::{0}",modelPath);
			File mfile = new File(modelPath);
			logger.log(Level.INFO,"file exists::{0}",mfile);
			if(mfile.exists()) {
				modelAvailable = true;	
			}
		}

		return modelAvailable;
	}

	/**
	 * Approval and reopen prediction read their *_enabled_once properties, so a missing property
	 * counts as never enabled, since Boolean.parseBoolean(null) is false. Other actions count as
	 * not yet enabled only when the request-module action is disabled and has no default model.
	 */
	public static Boolean isZiaActionNotYetEnabled(String prediction) throws Exception
	{
		if(prediction.equalsIgnoreCase("approvalprediction")) {
			return !(Boolean.parseBoolean(getAIProperty("approval_prediction_enabled_once")));
		}
		else if(prediction.equalsIgnoreCase("reopenprediction")) {
			return !(Boolean.parseBoolean(getAIProperty("reopen_prediction_enabled_once")));	
		}
		else {
			AIModule aiModule = AIModuleDAO.getInstance().getModule("request", prediction);
			Boolean isActionEnabled = aiModule.getActionEnabled();
			String defaultModel = ZIAModelDAO.getInstance().getDefaultModelID(prediction, aiModule.getId());
			logger.log(Level.INFO,"action enabled:::{0}::def model::{1}",new Object[] {isActionEnabled, defaultModel});
			if(!isActionEnabled && defaultModel==null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * For approval prediction, asks ApprovalPrediction whether merged label data exists for the
	 * current portal, treating any Throwable as absent. For other actions a backup model counts as
	 * missing only when the request-module action is disabled and no model file exists.
	 */
	public static Boolean isBackupModelNotAvailable(String prediction) throws Exception
	{
		if(prediction.equalsIgnoreCase("approvalprediction")) {
			boolean isModelPresentInCache = false;
			// Unboxing the thread-local helpdesk id requires a portal to be set on the thread.
			long portalId = MDHThreadLocal.getHelpdesk();
			try {
				isModelPresentInCache = ApprovalPrediction.getInstance().isMergedLabelDataPresentForPortal(portalId);
			} catch (Throwable t) {
				logger.log(Level.SEVERE,"Error in checking if merged label data is present for portal in approval prediction",t);
			}	
			return !isModelPresentInCache;
		}
		else {
			AIModule aiModule = AIModuleDAO.getInstance().getModule("request", prediction);
			Boolean isActionEnabled = aiModule.getActionEnabled();
			Boolean modelAvailable = modelAvailable(aiModule.getAction(),aiModule.getId());	
			logger.log(Level.INFO,"action enabled:::{0}::model available::{1}",new Object[] {isActionEnabled, modelAvailable});
			if(!isActionEnabled && !modelAvailable) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Maps action, dataset type and language to a file name. "default" gives
	 * default-emailapproval.csv or default-reopen.csv; "custom" approval gives
	 * verified-emailapproval-<portal>.csv for a null or "verified-emailapproval" language, else
	 * customized-emailapproval<suffix>-<portal>.csv; any other type gives
	 * display-emailapproval<suffix>.csv for approval. Reopen uses customized-reopen.csv on the
	 * default portal and customized-reopen-<portal>.csv elsewhere. Example: custom approval, an
	 * unlisted language, portal 5 gives customized-emailapproval-ENG-5.csv.
	 */
	public static String getDatasetFileName(String action, String datasetType, String languageOfDataset) {
		
		Long currentPortal = MDHThreadLocal.getHelpdesk();
		Boolean isDefaultPortal = MDHSettings.getInstance().isDefaultHelpdesk(currentPortal);
		String fileName;
		
		if(datasetType.equals("default")) {
			// Any action other than approvalprediction is treated as reopen in every branch.
			if(action.equalsIgnoreCase("approvalprediction")) { 
				fileName = "default-emailapproval.csv";
			}
			else {
				fileName = "default-reopen.csv";
			}
		}
		else if (datasetType.equals("custom")) {
			if(action.equalsIgnoreCase("approvalprediction")) { 
				if(languageOfDataset == null || languageOfDataset.equals("verified-emailapproval")) {
					fileName = "verified-emailapproval"+ "-" + currentPortal + ".csv";
				}
				else {
					fileName = "customized-emailapproval"+ getLanguageSuffix(languageOfDataset) + "-" + currentPortal + ".csv";
				}
			} 
			else {
				fileName = "customized-reopen.csv";
				// The default portal keeps the unsuffixed reopen file; every other portal has its
				// own.
				if(!isDefaultPortal) {
					fileName = "customized-reopen"+ "-" + currentPortal + ".csv";
				}
			}
		}
		else {
			if(action.equalsIgnoreCase("approvalprediction")) { 
				fileName = "display-emailapproval"+ getLanguageSuffix(languageOfDataset) + ".csv";
			} 
			else {
				fileName = "customized-reopen.csv";
				if(!isDefaultPortal) {
					fileName = "customized-reopen"+ "-" + currentPortal + ".csv";
				}
			}
		}
		
		return fileName;
	}

	
	/**
	 * Handles only reopen prediction. "delete" removes the BALANCED_REOPEN property and notifies
	 * the admins, but only when getAIProperty, which reads the cached properties, still reports
	 * it. Any other value is inserted or updated in AI_Properties, announced to the admins and
	 * placed in the SDPThreadLocal map under zia_balanced_data for the rest of the thread's work.
	 */
	public static void setDataBalancedStatus(String propValue, String action) throws Exception {
		if("reopenprediction".equalsIgnoreCase(action)) {
			String propName = "BALANCED_REOPEN";
			if("delete".equalsIgnoreCase(propValue)) {
				// The existence check reads the cached property table, so it reflects the cache
				// rather than a fresh query.
				if(getAIProperty(propName) != null) {
					Criteria crit = new Criteria(Column.getColumn("AI_Properties", "PROPNAME"), (propName),
						0);
					// The delete is made by a PROPNAME criterion on AI_Properties.
					ResourcesUtil.getInstance().delete(crit);
					updateStatusInTechSpace(propValue,action);
				}
			}
			else {
				Criteria crit= new Criteria(Column.getColumn("AI_Properties", "PROPNAME"), (propName), 0);
				DataObject dobj = ResourcesUtil.getInstance().get("AI_Properties", crit);
				// Upsert: an existing row gets the new value, otherwise a row is inserted.
				if(!dobj.isEmpty()) {
					Row row = dobj.getRow("AI_Properties");
					row.set("PROPVALUE", propValue);
					dobj.updateRow(row);
					ResourcesUtil.getInstance().update(dobj);
				}
				else {
					DataObject aiDO = ResourcesUtil.getInstance().constructDataObject();
					Row aiRow = new Row("AI_Properties");
					aiRow.set("PROPNAME", propName);
					aiRow.set("PROPVALUE", propValue);
					aiDO.addRow(aiRow);
					ResourcesUtil.getInstance().add(aiDO);
				}
				// With "false" this posts zia-reopen-imbalanced; other values post the balanced
				// type.
				updateStatusInTechSpace(propValue,action);
				
				// A missing thread-local map is created so the value is always stored.
				HashMap threadLocalMap = SDPThreadLocal.get();
				if(threadLocalMap == null){
					threadLocalMap = new HashMap();
				}
				threadLocalMap.put("zia_balanced_data", propValue);
				SDPThreadLocal.set(threadLocalMap);
			}
		}

	}

    /**
     * Posts an admin notification about a prediction module's status. Approval and reopen use a
     * balanced type, or the imbalanced one when propValue is "false", so "delete" is announced as
     * balanced. Category and template build the type from propValue, e.g. ("accuracy",
     * "categoryprediction") gives "zia-category-accuracy". Only logged-in technicians holding
     * SDAdmin get a UserNotifications row; errors are logged, never thrown.
     */
    public static void updateStatusInTechSpace(String propValue, String action) {

        try {

            String notify_type;
            AIModule aiModule;

            if(action.equalsIgnoreCase("approvalprediction")) {

                notify_type = "zia-app-balanced";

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
                // Any action other than categoryprediction here gets the "zia-template-" prefix.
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
            // Scheduled runs have no logged-in user, so the system user becomes the owner.
            if(ownerID == null) { ownerID = HdServiceDeskUtil.getInstance().getSystemUser(); }
            rowObj.set("OWNERID", ownerID);
            dObject.addRow(rowObj);

            // Only technicians currently logged in are considered; offline admins receive nothing.
            ArrayList<String> intimate_tech_list = NotificationUtil.getInstance().getLoggedInTechinicans();

            for(String tech: intimate_tech_list){
                // The ids arrive as strings and are converted to Long for the role check and the
                // row.
                if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", new Long(tech))) {
                    rowObj = new Row("UserNotifications");
                    rowObj.set("DYNAMICNOTIFICATIONID", dObject.getFirstRow("DynamicNotifications").get("DYNAMICNOTIFICATIONID"));
                    rowObj.set("USERID", new Long(tech));
                    dObject.addRow(rowObj);
                }
            }

            // Inserted through DataAccessUtil, and the returned object feeds the notification
            // cache.
            DataObject addedDO = DataAccessUtil.getInstance().add(dObject);

            if(addedDO.containsTable("DynamicNotifications")){
                NotificationOperationHandler.getInstance().updateUserNotificationsCache(addedDO);
            }
        }
        catch (Exception e){
            logger.log(Level.SEVERE, "Exception while updating status in techspace",e);
        }
    }

    /**
     * Adds the history row built by WorkOrderUtil.createHistoryRow for the work order, user,
     * operation and description, and returns it so callers can read its columns after the insert.
     */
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
     * Default description overload, using "Predicted by Zia".
     */
    public static Row createZiaHistory(Long id, Long userId, String operation) throws Exception{
        return createZiaHistory(id, userId, operation, "Predicted by Zia");
    }

    /**
     * Caches the whole AI_TrainingJob table under ZIA_TRAINING_JOB with that table name;
     * getTrainingJobID filters this cached copy.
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
     * Sends to every technician currently logged in; a failure while listing them is logged and
     * nothing is sent.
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
     * Pushes a real-time message about a prediction event to each listed technician who holds the
     * module's view role and ZiaVerifier and, for requests, changes and releases, can see the
     * entity under their scoping. Each message carries that technician's unverified counts:
     * approval counts for the entity and globally, plus reopen counts (entity-level only for
     * requests). Nothing is sent unless show_unverified_notifications is "true".
     */
    public static void sendNotificationToLoggedInTech(JSONObject messageJson, String notificationType, ArrayList<String> intimate_tech_list ) {
        try {
            // Boolean.valueOf returns false for a missing property, so the feature is off by
            // default.
            Boolean canShowZiaIcon = Boolean.valueOf(AIUtil.getAIProperty("show_unverified_notifications"));
            if(canShowZiaIcon){
                // Maps module names to the view role each technician must hold; purchase requests
                // need ViewPR.
                HashMap<String,String> roleMap = new HashMap(4);
                roleMap.put("Request","ViewRequests");
                roleMap.put("Change","ViewChanges");
                roleMap.put("Release","ViewReleases");
                roleMap.put("PurchaseOrder","ViewPurchaseOrder");
                roleMap.put("PurchaseRequest", "ViewPR");
                SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
                String userID=null;
                String ziaAction ="zia.approval.label";
                // Reopen events use the reopen label in the message; every other action uses the
                // approval label.
                if("reopenprediction".equalsIgnoreCase(messageJson.optString("action"))){
                    ziaAction="zia.reopen.label";
                }

                ziaAction=bnd.getString(ziaAction);

                if(notificationType.equals("zia_action_performed")) {
                    messageJson.put("message",bnd.getString("zia.collaboration.actiontaken.msg",new String[]{ziaAction}));
                }else if(notificationType.equals("zia_action_verify")){
                    messageJson.put("message",bnd.getString("zia.collaboration.verify.msg",new String[]{ziaAction}));
                    JSONObject verified_by = new JSONObject();
                    Long userId=HdServiceDeskUtil.getInstance().getUserId();
                    // userID is set only for verify events and is passed as the sender; for other
                    // events it stays null.
                    userID=userId.toString();
                    verified_by.put("id", userId);
                    verified_by.put("name", ServiceDeskUtil.getInstance().getUserName(userId));
                    messageJson.put("verified_by", verified_by);
                }

                // The portal id lets receivers tell which portal the event belongs to.
                messageJson.put("portal_id", MDHThreadLocal.getHelpdesk());
                String module = messageJson.getString("module");
                Long entityID = messageJson.getLong("entityid");

                logger.log(Level.INFO, "intimate_tech_list::{0}", intimate_tech_list);

                ArrayList<String> sent_tech_list = new ArrayList<>();

                for(String techID: intimate_tech_list) {
                    Long techIdL = Long.valueOf(techID);

                    // roleMap keys are capitalized module names and the lookup is case-sensitive,
                    // while later branches compare case-insensitively.
                    if(!HdServiceDeskUtil.getInstance().isUserContainsRole(roleMap.get(module), techIdL) || !HdServiceDeskUtil.getInstance().isUserContainsRole("ZiaVerifier",  techIdL)){
                        continue;
                    }

                    ArrayList tech = new ArrayList();
                    tech.add(techID);

                    int unverified_global = 0;
                    int unverified_entity = 0;

                    // Entity visibility is checked per technician; out-of-scope technicians are
                    // skipped with continue and receive nothing.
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


                    // Counts come from the technician's own cached lists, so each receiver sees
                    // figures for their own scope.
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
                        // Non-request modules add only the global reopen count, since reopen
                        // predictions belong to requests.
                        int global_reopen = getNotificationsCount(null, null,"reopenprediction", Long.valueOf(techID)).getInt("global_count");
                        messageJson.put("unverified_global_reopen", global_reopen);
                        unverified_global += global_reopen;
                    }
                    // The same messageJson is reused for every technician; each message is
                    // serialized right after its counts are set.
                    messageJson.put("unverified_global", unverified_global);
                    messageJson.put("unverified_entity", unverified_entity);

                    // The message goes on the GeneralNotifications channel with the notification
                    // type and the entity id.
                    Message mesg = new Message(messageJson.toString(), 0L, null, "GeneralNotifications", notificationType, entityID.toString());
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
     * Inspects a DataObject's recorded operations and acts on the first row with operation index 2
     * whose entity change ends its pending predictions: it deletes the matching unverified
     * prediction rows, removes them from the index and technician caches, notifies the current
     * user and returns. A work order with ISPARENT false clears approval and reopen predictions; a
     * work-order status that is not pending, a change or release in a completed or canceled close
     * status, or a closed or canceled purchase order or request clears approval predictions.
     * Errors are logged with the DataObject.
     */
    public static void deleteZiaNotification(DataObject dataObject){
        try {
            List operations = dataObject.getOperations();
            for (Object obj : operations) {
                ActionInfo actinfo = (ActionInfo) obj;
                Row involvedRow = actinfo.getValue();
                if(involvedRow.getOperationIndex() == 2){
                    // The original table name identifies which kind of entity changed.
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
                        if(!isParent){
                            // Approval and reopen predictions are handled independently; either
                            // may exist alone.
                            criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "WORKORDERID"), entityID, QueryConstants.EQUAL);
                            isZiaNotifPresent = !(getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty());
                            if(isZiaNotifPresent){
                                criteriaList.add(criteria);
                                // Only the approval index is kept in the index and technician
                                // caches here; reopen rows are simply deleted below.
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
                        // getIsPending decides whether the new status still keeps approval
                        // predictions pending.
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
                            // Close-stage status ids are looked up by name on every call.
                            Long closeCompleted = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
                            Long closeCancelled = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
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
                            // Release close statuses are looked up through ReleaseAdminUtil by
                            // stage internal name and status name.
                            Long closeCompleted = ReleaseAdminUtil.getInstance().getStatusDetails(ReleaseAdminUtil.getInstance().getStageId(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName()), "completed",true).getId();
                            Long closeCancelled = ReleaseAdminUtil.getInstance().getStatusDetails(ReleaseAdminUtil.getInstance().getStageId(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName()), "cancelled",true).getId();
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
                            // Purchase requests are compared against the purchase-order status ids
                            // for closed and canceled.
                            Long closedId = POUtil.getInstance().getPOStatusId("closed");
                            Long canceledId = POUtil.getInstance().getPOStatusId("canceled");
                            Long statusID = involvedRow.getLong("STATUSID");
                            if(statusID.equals(closedId) || statusID.equals(canceledId)) {
                                criteriaList.add(criteria);
                                deleteApprovalNotificationFromParentCache(module, entityID);
                            }
                        }
                    }
                    if(criteriaList.size()>0) {
                        for (Criteria crit : criteriaList) {
                            // Deletes every prediction row matching each gathered criterion.
                            ResourcesUtil.getInstance().delete(crit);
                        }
                        JSONObject messageJson = new JSONObject();
                        messageJson.put("entityid", entityID);
                        messageJson.put("module", module);

                        ArrayList<String> tech_list = new ArrayList<>();
                        // Only the user whose change triggered this is notified, with type
                        // zia_notifications_deleted.
                        tech_list.add(HdServiceDeskUtil.getInstance().getUserId().toString());

                        sendNotificationToLoggedInTech(messageJson, "zia_notifications_deleted",tech_list);
                        // Stops after the first operation that produced deletions; later
                        // operations in the same DataObject are not examined.
                        return;
                    }
                }
            }
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting zia approval notifications when entity status is changed", e);
            logger.log(Level.INFO,"dobj::{0}",dataObject);
        }
    }

    /**
     * Runs template prediction for a work order and returns what the UI needs to offer it:
     * AISuggestedTemplate, plus isSetRemindLater when the user postponed this same template, or
     * canRecommendTemplate otherwise. The suggestion is recorded whenever a template comes back,
     * but the recommendation is added only when the template is known, the request still has the
     * default template, differs from the prediction and has no RECOMMEND_TEMPLATEID. Errors are
     * logged and yield an empty object.
     */
    public static JSONObject getZiaRecommendation(Long woID) {
        Long ZiaSuggestedTemplate;
        JSONObject ziaRecommendationObj = new JSONObject();
        try {
            SDPAIEntity entity = (SDPAIEntity)EntityBeanObject.getNewBeanObject(Entity.getByName("zia_action"));
            entity.setWorkOrder(woID);
            entity.setActionName("templateprediction");
            // The scope check decides canDoSuggestion and isSetRemindLater for this work order and
            // the current user.
            entity = ZIAAPIUtil.getZiaSuggestionScope(entity, true);
            JSONObject ziaObj = entity.getZiaScope();
            logger.log(Level.INFO, "ziaobj::{0}", ziaObj);
            Boolean canDoSuggestion = ziaObj.getBoolean("canDoSuggestion");
            ZiaSuggestedTemplate = null;
            if (canDoSuggestion) {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "RECOMMEND_TEMPLATEID"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "OBOID"));
                sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
                sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "WORKORDERID"));
                sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "FULLDESCRIPTION"));
                sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
                sql.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
                // Description and states are joined so subject, description and status come from
                // one query.
                sql.addJoin(new Join("WorkOrder", "WorkOrderToDescription", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
                sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
                sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0));
                DataObject woDO = ResourcesUtil.getInstance().get(sql);
                String subject = woDO.getRow("WorkOrder").getString("TITLE");
                String desc = woDO.getRow("WorkOrderToDescription").getString("FULLDESCRIPTION");
                Long oldTempId = woDO.getRow("WorkOrder").getLong("TEMPLATEID");
                Long recommendedTemplateId = woDO.getRow("WorkOrder").getLong("RECOMMEND_TEMPLATEID");
                Long defaultTemplate = WOTemplateUtil.getInstance().getDefaultTemplateID();
                entity.setSubject(subject);
                entity.setContent(desc);
                boolean isSetRemindLater = ziaObj.getBoolean("isSetRemindLater");
                Long templateID = null;
                if (isSetRemindLater) {
                    // For a postponing user, the stored suggestion's template is read; an empty
                    // list throws and the method returns an empty object.
                    JSONObject search_cri = new JSONObject().put("field", "workorder").put("condition", "=").put("value", woID);
                    JSONObject list_info = new JSONObject().put("search_criteria", search_cri);
                    APIRequest newRequest = SDPAPIUtil.invokeListAPICall("zia_wo_suggestion", list_info, null, null, Boolean.valueOf(true), Boolean.valueOf(false));
                    JSONObject resultObj = newRequest.er.getResultJSON(EntityOperation.GET);
                    JSONArray suggestArray = (JSONArray) resultObj.get("zia_wo_suggestions");
                    JSONObject jsonobj = suggestArray.getJSONObject(0);
                    templateID = jsonobj.getLong("template");
                }
                // Runs the templateprediction operation on an entity carrying the work order's
                // subject and description.
                APIRequest newRequest = SDPAPIUtil.invokeConvenienceOperation("zia_action", null, null, EntityOperation.ADD, entity, null, "templateprediction", null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.FALSE);
                JSONObject resultObj = newRequest.result.getResultJSON(EntityOperation.ADD);
                entity = (SDPAIEntity)resultObj.getJSONObject("ziaaction");
                if (entity.getTemplate() != null) {
                    ZIAWOSuggestion suggestion = (ZIAWOSuggestion)EntityBeanObject.getNewBeanObject(Entity.getByName("zia_wo_suggestion"));
                    suggestion.setTemplate(entity.getTemplate());
                    suggestion.setWorkorder(entity.getWorkOrder());
                    // Every returned template is recorded as a suggestion, even when no
                    // recommendation is shown.
                    ZIAAPIUtil.recordZiaSuggestion(suggestion);
                    ZiaSuggestedTemplate = entity.getTemplate();
                    logger.log(Level.INFO, "template prediction completed::{0}", ZiaSuggestedTemplate);
                }
                Hashtable temptable = WOTemplateUtil.getInstance().getTemplatesHash(null, false);
                // compareTo checks the Long values; the template must exist, the request must
                // still hold the default template, and no recommendation may exist yet.
                if (ZiaSuggestedTemplate != null && temptable.containsKey(ZiaSuggestedTemplate) && oldTempId.compareTo(defaultTemplate) == 0 && oldTempId.compareTo(ZiaSuggestedTemplate) != 0 && recommendedTemplateId == null) {
                    Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
                    if (isSetRemindLater) {
                        if (ZiaSuggestedTemplate.equals(templateID)) {
                            ziaRecommendationObj.put("isSetRemindLater", true);
                        } else {
                            // A changed prediction cancels the user's remind-later so the new
                            // template is offered.
                            isSetRemindLater = false;
                            AIUtil.removeRemindLaterCache(woID, loggedInUserID);
                        }
                    }
                    if (!isSetRemindLater) {
                        Long requesterID = woDO.getRow("WorkOrder").getLong("REQUESTERID");
                        boolean canRecommendTemplate;
                        // The requester viewing their own request never gets the recommend option;
                        // otherwise the requester's permission is checked, by role for technicians
                        // and by allowedToModifyRequest returning 1 for others.
                        canRecommendTemplate = loggedInUserID.equals(requesterID) ? false : (MDHUsers.getInstance().isPortalTechnician(requesterID) ? HdServiceDeskUtil.getInstance().isUserContainsRole(new String[]{"CreateRequests", "ModifyRequests"}, requesterID, true) : HdServiceDeskUtil.getInstance().allowedToModifyRequest(woID, "Requester", woDO, false).equals(1L));
                        ziaRecommendationObj.put("canRecommendTemplate", canRecommendTemplate);
                    }
                    ziaRecommendationObj.put("AISuggestedTemplate", ZiaSuggestedTemplate);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting Zia Recommendation", e);
        }
        return ziaRecommendationObj;
    }

    /**
     * Predicts a category for a work order bean and attaches it under
     * zia_properties.prediction.category, with its id and name. It does nothing for native mobile
     * requests, when category prediction is restricted through thread-local info, when category
     * suggestion is not enabled, or when the bean already has zia_properties. A bean without a
     * category also gets the predicted one set and listed in ziaAppliedList. Errors are logged.
     */
    public static void handleZiaCategoryPrediction(WorkOrder woBean) {
        try {
            // Either condition skips prediction entirely, leaving the bean unchanged.
            if (MDHThreadLocal.isRequestFromSDPMobileNative() || MDHThreadLocal.getAdditionalInfo("isCategoryPredictionRestricted") != null) {
                return;
            }
            if (AIUtil.isZiaSuggestionEnabled("categoryprediction") && !woBean.has("zia_properties")) {
                SDPAIEntity entity = (SDPAIEntity)EntityBeanObject.getNewBeanObject(Entity.getByName("zia_action"));
                entity.setSubject(woBean.getSubject());
                entity.setContent(woBean.getDescription());
                APIRequest newRequest = SDPAPIUtil.invokeConvenienceOperation("zia_action", null, null, EntityOperation.ADD, entity, null, "categoryprediction", null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.FALSE);
                APIResult result = newRequest.result;
                entity = (SDPAIEntity)result.getResultJSON(EntityOperation.ADD).getJSONObject("ziaaction");
                if (entity.getCategory() != null) {
                    Long categoryID = entity.getCategory();
                    JSONObject ziaPropObj = new JSONObject();
                    JSONObject predictionObj = new JSONObject();
                    JSONObject catObj = new JSONObject();
                    catObj.put("id", categoryID);
                    // The category name comes from WorkOrderUtil's category definition map keyed
                    // by id.
                    catObj.put("name", WorkOrderUtil.getInstance().categoryDefinition().get(categoryID));
                    predictionObj.put("category", catObj);
                    ziaPropObj.put("prediction", predictionObj);
                    // An existing category is never overwritten; the prediction is then only
                    // attached as information.
                    if (woBean.getCategoryID() == null) {
                        woBean.setCategoryID(categoryID);
                        JSONArray ziaAppliedList = new JSONArray();
                        ziaAppliedList.put(new JSONObject().put("category", categoryID));
                        ziaPropObj.put("ziaAppliedList", ziaAppliedList);
                    }
                    // Storing zia_properties also makes a repeated call on the same bean skip
                    // prediction.
                    woBean.put("zia_properties", ziaPropObj);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while handling Zia Category Prediction", e);
        }
    }

    /**
     * For "create", returns FASTTEXT on a 64-bit build unless the OS name contains "windows server
     * 2012", otherwise WVCS. For any other operation the algorithm is read from
     * category_algorithm, or from template_algorithm for every non-category action, and may be
     * null when the property is missing.
     */
    public static String getAlgorithm(String operation, String action) throws Exception {
        if (operation.equalsIgnoreCase("create")) {
            String algorithm = "WVCS";
            // The OS name is lower-cased before the contains check.
            if (SDDataManager.getInstance().getBuildArchitecture().equals("64") && !System.getProperty("os.name").toLowerCase().contains("windows server 2012")) {
                algorithm = "FASTTEXT";
            }
            return algorithm;
        }
        if (action.equalsIgnoreCase("categoryprediction")) {
            return AIUtil.getAIProperty("category_algorithm");
        }
        return AIUtil.getAIProperty("template_algorithm");
    }

    /**
     * Confirms a suggestion action against the stored template prediction of the work order. A
     * given rejectedTempID or ziaSuggestedTemplateId must equal the stored TEMPLATEID, and a
     * ziaSuggestedTemplateId match also makes the scope check internal. The answer is then the
     * canDoSuggestion flag from getZiaSuggestionScope; a work order with no stored template gives
     * false.
     */
    public static boolean canPerformZiaSuggestion(JSONObject inputObject) throws Exception {
        Long woID = inputObject.getLong("woID");
        String action = inputObject.getString("action");
        boolean internalCall = false;
        Criteria cri = new Criteria(Column.getColumn("AI_WOSuggestion", "WORKORDERID"), woID, 0);
        // Reads the TEMPLATEID of the work order's AI_WOSuggestion row, or null when there is
        // none.
        Long templateID = (Long) DBUtilities.getInstance().getResultObject("AI_WOSuggestion", cri, "TEMPLATEID");
        if (templateID != null) {
            if (inputObject.has("rejectedTempID")) {
                Long rejectedTemplate = inputObject.getLong("rejectedTempID");
                if (!templateID.equals(rejectedTemplate)) {
                    // A mismatch means the caller acted on a template other than the predicted
                    // one, so the action is refused.
                    logger.log(Level.INFO, "The rejected template ({0}) is different from the Zia predicted template ({1})", new Object[]{rejectedTemplate, templateID});
                    return false;
                }
            } else if (inputObject.has("ziaSuggestedTemplateId")) {
                Long ziaSuggestedTemplate = inputObject.getLong("ziaSuggestedTemplateId");
                if (!templateID.equals(ziaSuggestedTemplate)) {
                    // The doubled apostrophe is MessageFormat's escape for a single quote in the
                    // log text.
                    logger.log(Level.INFO, "The request''s template ({0}) is different from the Zia predicted template ID ({1})", new Object[]{ziaSuggestedTemplate, templateID});
                    return false;
                }
                // Only the ziaSuggestedTemplateId path marks the call as internal, which skips the
                // access check in the scope evaluation.
                internalCall = true;
            }
            SDPAIEntity entity = (SDPAIEntity)EntityBeanObject.getNewBeanObject(Entity.getByName("zia_action"));
            entity.setActionName(action);
            entity.setWorkOrder(woID);
            JSONObject ziaObj = ZIAAPIUtil.getZiaSuggestionScope(entity, internalCall).getZiaScope();
            return ziaObj.getBoolean("canDoSuggestion");
        }
        logger.log(Level.INFO, "Zia has no template prediction for the request: {0}", woID);
        return false;
    }

    /**
     * Maps the current request's locale string to a dataset language: "sv_SE" gives swedish,
     * "es_ES" gives spanish, and anything else, including a failure while reading the request,
     * gives english.
     */
    public static String getUserPreferredLocaleBasedLanguage() {
        String language = "english";
        try {
            HttpServletRequest request = SecurityUtil.getCurrentRequest();
            // String.valueOf turns a null locale into "null", which falls through to english.
            String userLang = String.valueOf(ResourcesUtil.getInstance().getLocale(request));
            switch (userLang) {
                case "sv_SE": {
                    language = "swedish";
                    break;
                }
                case "es_ES": {
                    language = "spanish";
                    break;
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting the user preferred language. Hence going with default language - english", e);
        }
        return language;
    }

    /**
     * Returns the suffix at the same index in MLAP_SUPPORTED_SUFFIXES as the language in
     * MLAP_SUPPORTED_LANGUAGES, or "-ENG" when the language is not listed or is null. The two
     * arrays must stay index-aligned for this lookup to pick the right suffix.
     */
    public static String getLanguageSuffix(String language) {
        String suffix = "-ENG";
        for (int i = 0; i < AIConstants.MLAP_SUPPORTED_LANGUAGES.length; ++i) {
            if (!AIConstants.MLAP_SUPPORTED_LANGUAGES[i].equals(language)) continue;
            suffix = AIConstants.MLAP_SUPPORTED_SUFFIXES[i];
            break;
        }
        return suffix;
    }
}
