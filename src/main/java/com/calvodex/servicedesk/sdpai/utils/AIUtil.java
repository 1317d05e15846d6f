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

// This file is one part of the AIUtil class. It holds the helpers that check AI
// initialization, disable predictions and notify administrators, and the
// routines that compute and store prediction accuracy. The members below are
// declared in other parts and are used here:
//   public static String getAIProperty(String key) throws Exception
//   public static DataObject getTechVerifiedDataForAccuracy(Long portalId, String action) throws Exception
//   public static Long getTrainingJobID(Long moduleID) throws Exception
//   public static void updateStatusInTechSpace(String propValue, String action)
public class AIUtil {
    private static Logger logger = Logger.getLogger(AIUtil.class.getName());

    /**
     * getInstance forces the prediction configuration to load. Any Throwable, including Errors, is
     * logged and reported as false instead of propagating.
     */
    public static boolean isAIConfigurationsInitialized() {
        boolean isInitialized = false;

        try {
            ZiaBaseHandler.getInstance();
            logger.log(Level.INFO, "Successfully instantiated the ZiaBaseHandler which intialized the AI configurations required for predictions.");
            isInitialized =true;
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Failed to initialze the dependency configurations. Please refer below error trace for further analysis: ", t);
        }

        return isInitialized;
    }

    /**
     * Same check as isAIConfigurationsInitialized, but for ApprovalPrediction; any Throwable
     * yields false.
     */
    public static boolean isMLAPInitialized() {
        boolean isInitialized = false;

        try {
            ApprovalPrediction.getInstance();
            logger.log(Level.INFO, "MLAP:: Successfully instantiated the ApprovalPrediction.");
            isInitialized = true;
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "MLAP:: Failed to initialze the dependency configurations for Approval Prediction. Please refer below error trace for further analysis: ", t);
        }

        return isInitialized;
    }


    /**
     * Visits every helpdesk and makes each one current on this thread in turn, so the query and
     * writes below run for that portal. The finally block restores the caller's helpdesk even when
     * the loop fails.
     */
    public static void disableAllPredictionsAndNotifyUsers() {
        Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
        try {
            Map<Long, String> helpdeskMap = MDHSettings.getInstance().getHelpdeskDetails();
            for(Long helpdeskKey : helpdeskMap.keySet()) {
                long helpdeskID = helpdeskKey;
                MDHThreadLocal.setHelpdeskId(helpdeskID);
                SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("AI_Module"));
                selectQuery.addSelectColumn(Column.getColumn("AI_Module", "MODULEID"));
                selectQuery.addSelectColumn(Column.getColumn("AI_Module", "ACTION_ENABLED"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("AI_Module", "ACTION_ENABLED"), Boolean.valueOf(true), 0));
                DataObject dataObject = ResourcesUtil.getInstance().get(selectQuery);
                // A portal with no enabled module gets neither an update nor a notification.
                if (!dataObject.isEmpty()) {
                    Iterator iterator = dataObject.getRows("AI_Module");
                    Long moduleID = null;
                    while (iterator.hasNext()) {
                        Row aiModuleRow = (Row) iterator.next();
                        // After the loop, moduleID holds the last row's id, and that is the only
                        // module the notification refers to.
                        moduleID = aiModuleRow.getLong("MODULEID");
                        aiModuleRow.set("ACTION_ENABLED", Boolean.valueOf(false));
                        dataObject.updateRow(aiModuleRow);
                    }
                    // The update and the notification are in separate try blocks. A failure in one
                    // is logged without stopping the other or the remaining portals.
                    try {
                        ResourcesUtil.getInstance().update(dataObject);
                        logger.log(Level.INFO, "All Zia Predictions are disabled for the portal - {0}", Long.valueOf(helpdeskID));
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while disabling all Zia Predictions for the portal - {0}", Long.valueOf(helpdeskID));
                        logger.log(Level.SEVERE, e.getMessage(), e);
                    }
                    try {
                        Map<Long, Long> sdAdminsList = MDHUtil.getInstance().getSDAdminList();
                        DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
                        Row rowObj = new Row("DynamicNotifications");
                        rowObj.set("MODULE", "Zia");
                        rowObj.set("MODULEID", moduleID);
                        rowObj.set("NOTIFY_TYPE", "zia-prediction-dependency");
                        rowObj.set("NOTIFY_TIME", Long.valueOf(System.currentTimeMillis()));
                        rowObj.set("OWNERID", HdServiceDeskUtil.getInstance().getSystemUser());
                        dObject.addRow(rowObj);
                        // With an empty admin list, only the DynamicNotifications row is stored.
                        for (Iterator<Long> userIds = sdAdminsList.keySet().iterator(); userIds.hasNext(); ) {
                            Long userId = userIds.next();
                            rowObj = new Row("UserNotifications");
                            // Every UserNotifications row reads its id from the single
                            // DynamicNotifications row. That row must therefore be added to
                            // dObject before this loop.
                            rowObj.set("DYNAMICNOTIFICATIONID", dObject.getFirstRow("DynamicNotifications").get("DYNAMICNOTIFICATIONID"));
                            rowObj.set("USERID", userId);
                            dObject.addRow(rowObj);
                        }
                        DataObject addedDO = DataAccessUtil.getInstance().add(dObject);
                        // The notification cache is refreshed only when the returned DataObject
                        // contains the notification table.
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
            MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
        }
    }

    /**
     * Same flow as disableAllPredictionsAndNotifyUsers, but limited to enabled
     * "approvalprediction" modules and using its own NOTIFY_TYPE.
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
                // Both conditions must hold: the module is enabled and the action is
                // "approvalprediction".
                criteria = criteria.and(new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), "approvalprediction", 0));
                selectQuery.setCriteria(criteria);
                DataObject dataObject = ResourcesUtil.getInstance().get(selectQuery);
                if (!dataObject.isEmpty()) {
                    Iterator iterator = dataObject.getRows("AI_Module");
                    Long moduleID = null;
                    while (iterator.hasNext()) {
                        Row aiModuleRow = (Row) iterator.next();
                        moduleID = aiModuleRow.getLong("MODULEID");
                        aiModuleRow.set("ACTION_ENABLED", Boolean.valueOf(false));
                        dataObject.updateRow(aiModuleRow);
                    }
                    try {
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
            MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
        }
    }

    /**
     * Skips retired and license-expired portals. Approval and reopen predictions get cumulative
     * accuracy. Other actions need an active model, and without one nothing is stored for that
     * module. The thread-local helpdesk is removed only after the loop finishes. An exception
     * thrown from any module ends the run and leaves that module's helpdesk loaded.
     */
    public static void handleDailyAccuracy() throws Exception{
        logger.log(Level.INFO, "inside handledailyaccuracy::");
        SelectQuery query = new SelectQueryImpl(Table.getTable("AI_Module"));
        Criteria crit = new Criteria(Column.getColumn("AI_Module", "ACTION_ENABLED"), Boolean.valueOf(true), 0);
        query.setCriteria(crit);
        query.addSelectColumn(Column.getColumn("AI_Module", "*"));
        DataObject moduleDO = DataAccessUtil.getInstance().get(query);
        if (!moduleDO.isEmpty()) {
            Iterator moduleItr = moduleDO.getRows("AI_Module");
            while (moduleItr.hasNext()) {
                Row modRow = (Row) moduleItr.next();
                Long moduleId = (Long) modRow.get("MODULEID");
                String action = (String) modRow.get("ACTIONNAME");
                Long currentPortal = (Long) modRow.get("HELPDESKID");
                if(!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(currentPortal)) {
                    MDHThreadLocal.loadHelpdeskDetails(currentPortal);
                    // jobId is used only in the completion log below.
                    Long jobId = getTrainingJobID(moduleId);

                    if (action.equalsIgnoreCase("approvalprediction") || action.equalsIgnoreCase("reopenprediction")) {
                        updateAccuracy(moduleId);
                    } else {
                        ZIAModel ziaModel = ZIAModelDAO.getInstance().getActiveModel(moduleId);
                        if (ziaModel != null) {
                            updateAccuracy(moduleId, ziaModel.getModelId());
                        }
                    }
                    logger.log(Level.INFO, "accuracy calculation for {0} completed successfully", jobId);
                }else{
                    logger.log(Level.INFO, "Accuracy is not calculated for the retired/license expired portal::{0}",new Object[]{currentPortal});
                }
            }
            MDHThreadLocal.removeHelpdesk();
        }
    }

    /**
    * Desc:: keeps track of cumulative accuracy of reopen and approval predictions
    * */

    public static void updateAccuracy(Long moduleId) throws Exception{
        // Every action other than "reopenprediction" reads ZIA_ApprovalPrediction. Accuracy is the
        // percentage of verified records whose ISVALID is true, using integer division: 7 valid
        // out of 9 gives 77. When there are no verified records, nothing is stored.
        AIModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);
        DataObject verifiedDO = AIUtil.getTechVerifiedDataForAccuracy(aiModule.getPortalId(), aiModule.getAction());
        String tableName="ZIA_ApprovalPrediction";
        String columnName = "ISVALID";
        if(aiModule.getAction().equalsIgnoreCase("reopenprediction")){
            tableName = "ZIA_ReopenPrediction";
            columnName = "ISVALID";
        }
        int totalRecords = verifiedDO.size(tableName);
        Criteria criteria = new Criteria(Column.getColumn(tableName,columnName), Boolean.valueOf(true), 0);
        DataObject dobj = verifiedDO.getDataObject(tableName,criteria);
        int validRecords = 0;
        if(dobj.size(tableName) > 0){
            validRecords = dobj.size(tableName);
        }
        logger.log(Level.INFO, "totalrecords::{0}::validrecords::{1}",new Object[] {totalRecords,validRecords});
        if(totalRecords > 0) {
            int newAccuracy = 0;
            if(validRecords > 0){
                newAccuracy = (validRecords*100)/totalRecords;
            }
            updateAccuracyInfo(newAccuracy, moduleId);
        }
    }

    /**
    * Desc:: keeps track of accuracy of category and template predictions
    * */
    public static void updateAccuracy(Long moduleId, String modelId) throws Exception{
        // Counts suggestions whose predicted category or template equals the one now on the
        // request. Actions other than "categoryprediction" and "templateprediction" leave
        // validRecords at 0, so they store an accuracy of 0. When there are no suggestion rows,
        // nothing is stored and no status is flagged.
        AIModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);
        String action = aiModule.getAction();
        DataObject dob = getAISuggestedData(action);
        int totalRecords = dob.size("AI_WOSuggestion");
        int validRecords = 0;
        if(totalRecords > 0){
            if("categoryprediction".equalsIgnoreCase(action)) {
                Iterator iterator = dob.getRows("WorkOrderStates");
                while(iterator.hasNext()){
                    Row row = (Row) iterator.next();
                    Long workorderId = row.getLong("WORKORDERID");
                    Long categoryId = row.getLong("CATEGORYID");
                    Criteria criteria = new Criteria(Column.getColumn("AI_WOSuggestion", "WORKORDERID"), workorderId, 0);
                    criteria = criteria.and(new Criteria(Column.getColumn("AI_WOSuggestion", "CATEGORYID"), categoryId, 0));
                    if(dob.getRow("AI_WOSuggestion", criteria) != null){validRecords++;}
                }
            }else if("templateprediction".equalsIgnoreCase(action)) {
                Iterator iterator = dob.getRows("WorkOrder");
                while(iterator.hasNext()){
                    Row row = (Row) iterator.next();
                    Long workorderId = row.getLong("WORKORDERID");
                    Long templateId = row.getLong("TEMPLATEID");
                    Criteria criteria = new Criteria(Column.getColumn("AI_WOSuggestion", "WORKORDERID"), workorderId, 0);
                    criteria = criteria.and(new Criteria(Column.getColumn("AI_WOSuggestion", "TEMPLATEID"), templateId, 0));
                    if(dob.getRow("AI_WOSuggestion", criteria) != null){validRecords++;}
                }
            }
            // Integer percentage: 3 matches out of 4 suggestions gives 75.
            int accuracy = (validRecords*100)/totalRecords;
            // The property must parse as an int; otherwise NumberFormatException propagates before
            // any accuracy row is written.
            int lowestAccuracyRate = Integer.parseInt(getAIProperty("low_accuracy_rate"));
            logger.log(Level.INFO, "totalrecords : {0} :: validrecords : {1}", new Object[] {totalRecords,validRecords});
            // Falling below the threshold flags the status, but the accuracy row is still stored
            // afterwards.
            if(accuracy < lowestAccuracyRate){
                updateStatusInTechSpace("accuracy", action);
            }
            updateAccuracyInfo(accuracy,moduleId, modelId);
        }
    }

    /**
     * Returns requests joined with their AI suggestions, filtered on creation time against
     * yesterday at the preferred schedule time. Category and template actions add their own
     * columns and conditions on both the request and the suggestion. Any other action gets only
     * the time filter.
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
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        Calendar cal = Calendar.getInstance(Locale.US);
        // Adding to DAY_OF_WEEK moves the whole date back one day, crossing month and year
        // boundaries, so this is always yesterday's date.
        cal.add(Calendar.DAY_OF_WEEK, -1);
        // The helper returns null when the property is missing or malformed, and in that case the
        // getInt call below throws.
        JSONObject schDate = AIUtil.getPreferredAIScheduleTime();
        int hours = schDate.getInt("hours");
        int minutes = schDate.getInt("minutes");
        // The cutoff is yesterday at the preferred schedule time in local time. For example, a
        // property of "2:30" read on the 15th gives the 14th at 02:30. Parsing accepts a one-digit
        // hour or minute.
        Long time = formatter1.parse(formatter.format(cal.getTime()) + " " +hours+":"+minutes).getTime();
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), time, 5);
        if("categoryprediction".equalsIgnoreCase(action)) {
            columns.add(Column.getColumn("WorkOrderStates", "WORKORDERID"));
            columns.add(Column.getColumn("WorkOrderStates", "CATEGORYID"));
            columns.add(Column.getColumn("AI_WOSuggestion", "CATEGORYID"));
            join = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"},new String[]{"WORKORDERID"}, 1);
            query.addJoin(join);
            criteria = criteria.and(new Criteria(Column.getColumn("WorkOrderStates", "CATEGORYID"), null, 1));
            criteria = criteria.and(new Criteria(Column.getColumn("AI_WOSuggestion", "CATEGORYID"), null, 1));
        }else if("templateprediction".equalsIgnoreCase(action)){
            columns.add(Column.getColumn("AI_WOSuggestion", "TEMPLATEID"));
            columns.add(Column.getColumn("WorkOrder", "TEMPLATEID"));
            criteria = criteria.and(new Criteria(Column.getColumn("WorkOrder", "TEMPLATEID"), null, 1));
            criteria = criteria.and(new Criteria(Column.getColumn("AI_WOSuggestion", "TEMPLATEID"), null, 1));
        }
        query.addSelectColumns(columns);
        query.setCriteria(criteria);
        return ResourcesUtil.getInstance().get(query);
    }

    /**
     * Splits the "preferred_schedule_time" property on ':' into hours and minutes, stored as
     * strings; callers read them back with getInt. Segments after the second are ignored. Any
     * failure, such as a missing property or no colon, is swallowed and null is returned.
     */
    public static JSONObject getPreferredAIScheduleTime(){
        try{
            String schTime = getAIProperty("preferred_schedule_time");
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
     * Returns {start, end} in epoch milliseconds. The start is midnight N days back, where N is
     * "cumulative_accuracy_duration". The end is 23:59:59 yesterday. For example, with N = 7 on
     * the 15th, the range runs from the 8th at 00:00:00 to the 14th at 23:59:59. Any failure,
     * including a non-numeric duration, returns null.
     */
    public static Long[] getAccuracyDateCriteria(){
        try{
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Calendar cal2 = Calendar.getInstance(Locale.US);
            Calendar cal1 = Calendar.getInstance(Locale.US);
            cal1.add(Calendar.DAY_OF_WEEK, -1);
            Long date2_inLong =formatter1.parse(formatter.format(cal1.getTime()) + " 23:59:59").getTime();
            cal2.add(Calendar.DAY_OF_WEEK,-Integer.valueOf(AIUtil.getAIProperty("cumulative_accuracy_duration")));
            Long date1_inLong =formatter1.parse(formatter.format(cal2.getTime()) + " 00:00:00").getTime();
            logger.log(Level.INFO, "date1::{0}::date2::{1}",new Object[]{date1_inLong,date2_inLong});
            return new Long[]{date1_inLong,date2_inLong};
        }catch(Exception e){}
        return null;
    }

    /**
     * Appends a new row on every call, so ZIA_CumulativeAccuracy keeps a history. Failures are
     * logged here rather than thrown, despite the throws clause.
     */
    public static void updateAccuracyInfo(int accuracy, Long moduleId) throws  Exception{
        try {
            DataObject accuracyDO = ResourcesUtil.getInstance().constructDataObject();
            Row accuracyRow = new Row("ZIA_CumulativeAccuracy");
            accuracyRow.set("MODULEID", moduleId);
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
     * Unlike the two-argument version, a failure while adding the row propagates to the caller.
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
}
