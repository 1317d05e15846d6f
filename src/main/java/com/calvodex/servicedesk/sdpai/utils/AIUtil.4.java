package com.calvodex.servicedesk.sdpai.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TrainingDetail;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpai.builder.TrainingHistoryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIUtil {

    private static Logger logger = Logger.getLogger(AIUtil.class.getName());

    /**
     * Appends userID to the work order's list in the shared "ZIA_DISCARD_MAP" cache entry. There
     * is no duplicate check, so repeated calls add the same user again. isUserDiscarded only tests
     * membership, so that still reads as true.
     */
    public static void updateDiscardCache(Long workorderID, Long userID) throws Exception {
        HashMap<Long, ArrayList> discardMap = new HashMap();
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
        // The map is written back after every change, so the stored entry holds the updated list
        // even for a map that was just created here.
        CacheUtil.addToCache("ZIA_DISCARD_MAP", discardMap, null);
    }

    /**
     * Returns false when the cache entry is absent or empty, or when the work order has no list.
     */
    public static boolean isUserDiscarded(Long workorderID, Long userID) {
        HashMap<Long, ArrayList> discardMap = (HashMap<Long, ArrayList>) CacheUtil.getFromCache("ZIA_DISCARD_MAP");
        boolean isDiscarded = false;
        if (discardMap != null && !discardMap.isEmpty() && discardMap.containsKey(workorderID)) {
            ArrayList userArray = discardMap.get(workorderID);
            if (userArray.contains(userID)) {
                isDiscarded = true;
            }
        }
        logger.log(Level.FINE, "isdiscarded::{0}", Boolean.valueOf(isDiscarded));
        return isDiscarded;
    }

    /**
     * Same append-without-dedup rule as updateDiscardCache, but on the "ZIA_REMAIN_LATER_MAP"
     * entry.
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
     * Does nothing when the cache entry is absent or empty. A work order that is absent still
     * causes the unchanged map to be written back.
     */
    public static void removeRemindLaterCache(Long workorderID, Long userID) throws Exception {
        logger.log(Level.INFO, "inside removeRemindLaterCache");
        HashMap<Long, ArrayList> remainLaterMap = (HashMap<Long, ArrayList>) CacheUtil.getFromCache("ZIA_REMAIN_LATER_MAP");
        if (remainLaterMap != null && !remainLaterMap.isEmpty()) {
            if (remainLaterMap.containsKey(workorderID)) {
                ArrayList userArray = remainLaterMap.get(workorderID);
                if (userArray.contains(userID)) {
                    // userID is a Long, so this calls remove(Object), not remove(int index), and
                    // only the first occurrence is removed. A user added twice by
                    // updateRemaindLaterCache still tests as set after one removal.
                    userArray.remove(userID);
                }
                remainLaterMap.put(workorderID, userArray);
            }
            logger.log(Level.FINE, "remind later cache detail::{0}", remainLaterMap);
            CacheUtil.addToCache("ZIA_REMAIN_LATER_MAP", remainLaterMap, null);
        }
    }

    /**
     * Requires at least one WorkOrderHistory row for the work order, or getRow yields no row and
     * the get fails. The diff is attached to the first matching history row found.
     */
    public static void addZiaActionHistoryDiff(Long workorderId, String columnName, Long columnValue) throws Exception {
        Criteria hisCri = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), workorderId, 0);
        DataObject historyDO = ResourcesUtil.getInstance().get("WorkOrderHistory", hisCri);
        Long historyId = (Long)historyDO.getRow("WorkOrderHistory", hisCri).get("HISTORYID");
        DataObject historyDiffDO = DataAccessUtil.getInstance().constructDataObject();
        Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
        woHistoryDiffRow.set("HISTORYID", historyId);
        woHistoryDiffRow.set("COLUMNNAME", columnName);
        woHistoryDiffRow.set("CURRENT_VALUE", columnValue);
        historyDiffDO.addRow(woHistoryDiffRow);
        ResourcesUtil.getInstance().add(historyDiffDO);
    }

    public static Boolean isZiaApprovalEnabled() throws Exception {
        Boolean isActionEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("general", "approvalprediction");
        return isActionEnabled;
    }

    /**
     * Returns an empty object when the dataset file does not exist or reading it throws.
     * processDataFromWizard treats that as "no previous data".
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

                        // Only the text between the first and second ';' is kept. A repeated text
                        // overwrites its JSON entry but appears twice in the array. The
                        // single-character label is the map value, so positive entries map to "1".
                        String key = line.split(";")[1].trim();
                        String value = line.split(";")[0];
                        if (value.equals("1")) {
                            positiveJSON.put(key, value);
                            positiveArray.put(key);
                        } else {
                            negativeJSON.put(key, value);
                            negativeArray.put(key);
                        }
                    }
                }
                dataSet.put("positive", positiveJSON);
                dataSet.put("negative", negativeJSON);
                dataSet.put("positiveArray", positiveArray);
                dataSet.put("negativeArray", negativeArray);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in reading the custom data file for reopen prediction", e);
            } finally {
                fileReader.close();
                bufferedReader.close();
            }
        }
        return dataSet;
    }

    /**
     * Compares the key sets of two text-to-label maps and returns {"added": [...], "deleted":
     * [...]}, plus "datamodified": "true" only when either list is non-empty. For example, old {a,
     * b} and new {b, c} give added [c] and deleted [a].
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
            // Overwrites every value in the caller's oldJSON with appType ("1;" or "0;"). Only
            // values change, never keys, so the key iteration and the "added" check below are
            // unaffected.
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
        if (addedList.length() > 0 || deletedList.length() > 0) {
            diffJSON.put("datamodified", "true");
        }
        return diffJSON;
    }

    /**
     * Without previous wizard data, every new key is reported as added and nothing as deleted.
     * Otherwise the added and deleted lists come from getDiffData against the stored file.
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
            JSONObject positiveOldJSON = oldData.getJSONObject("positive");
            JSONObject negativeOldJSON = oldData.getJSONObject("negative");

            positiveDiffData = getDiffData(positiveOldJSON, positiveNewJSON, "1;");
            negativeDiffData = getDiffData(negativeOldJSON, negativeNewJSON, "0;");
        }
        TrainingParameter trParams = new TrainingParameter();
        trParams.setNegativeJSON(negativeDiffData).setPositiveJSON(positiveDiffData).setActionName(action);
        return traincustomizedData(trParams, true);
    }

    /**
     * Both prediction tables share the ACTION_DATE and PREDICTION column names, so the action only
     * switches the table.
     */
    public static DataObject getTechVerifiedDataForAccuracy(Long portalId, String action) throws Exception {
        Long[] timePeriod = getAccuracyDateCriteria();
        Long fromTime = timePeriod[0];
        Long toTime = timePeriod[1];

        logger.log(Level.INFO, "for accuracy::from::{0}::to::{1}", new Object[]{fromTime, toTime});
        String tableName = "ZIA_ApprovalPrediction";
        String columnName1 = "ACTION_DATE";
        String columnName2 = "PREDICTION";
        if ("reopenprediction".equalsIgnoreCase(action)) {
            tableName = "ZIA_ReopenPrediction";
            columnName1 = "ACTION_DATE";
            columnName2 = "PREDICTION";
        }

        // The whole table is read before the delete below. The returned subset is filtered from
        // this in-memory copy.
        DataObject dobj = ResourcesUtil.getInstance().get(tableName, (Criteria) null);

        Criteria delcri = new Criteria(Column.getColumn(tableName, columnName1), fromTime, 6);
        logger.log(Level.FINE, "delcri::{0}", delcri);
        // Permanently removes rows whose ACTION_DATE is not after the window start, not just from
        // the result.
        ResourcesUtil.getInstance().delete(delcri);

        Criteria cri = new Criteria(Column.getColumn(tableName, columnName1), fromTime, 5);
        cri = cri.and(new Criteria(Column.getColumn(tableName, columnName1), toTime, 6));
        // Rows still marked "Unable to predict" are excluded from the accuracy set.
        cri = cri.and(new Criteria(Column.getColumn(tableName, columnName2), "Unable to predict", 1));
        DataObject returnObj = dobj.getDataObject(tableName, cri);
        return returnObj;
    }

    /**
     * The window runs from the last EXECUTION_START_TIME of the "AIUpdateSchedule" task to now.
     * With no such task row it starts at 0 and covers all verified rows.
     */
    public static DataObject getTechVerifiedDataForUpdate(Long portalId, String action) throws Exception {
        Long fromTime = 0L;
        Long toTime = System.currentTimeMillis();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Task_Input"));
        sql.addSelectColumn(Column.getColumn("Task_Input", "*"));
        String[] base = {"SCHEDULE_ID"};
        Join j0 = new Join("Task_Input", "Schedule", base, base, 2);
        sql.addJoin(j0);
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "AIUpdateSchedule", 0);
        sql.setCriteria(c);

        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("Task_Input")) {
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

        Criteria cri = new Criteria(Column.getColumn(tableName, columnName), fromTime, 5);
        cri = cri.and(new Criteria(Column.getColumn(tableName, columnName), toTime, 6));
        DataObject dobj = ResourcesUtil.getInstance().get(tableName, cri);
        logger.log(Level.FINE, "dobj in update training::{0}", dobj);
        return dobj;
    }

    /**
     * Builds a positive/negative dataset from technician-verified approval predictions since the
     * last update run, and trains only if at least one entry was collected.
     */
    public static void processApprovalVerifiedData(Long portalID) throws Exception {
        logger.log(Level.INFO, "inside processApprovalverification");
        JSONObject customDataSet = new JSONObject();
        JSONArray appArray = new JSONArray();
        JSONArray rejArray = new JSONArray();
        DataObject verifiedDO = AIUtil.getTechVerifiedDataForUpdate(portalID, "approvalprediction");
        Iterator itr = verifiedDO.getRows("ZIA_ApprovalPrediction");
        ArrayList AList = new ArrayList();
        ArrayList RList = new ArrayList();

        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            String prediction = (String) row.get("PREDICTION");
            String mailContent = (String) row.get("MAILCONTENT");
            // ISVALID is unboxed below, so every row in the window must have a non-null ISVALID,
            // PREDICTION and MAILCONTENT.
            Boolean isValid = (Boolean) row.get("ISVALID");
            // Line breaks become spaces so each mail content is a single line of text.
            mailContent = mailContent.replaceAll("\n", " ");
            mailContent = mailContent.replaceAll("\r", " ");
            // An unpredicted mail goes to the side the technician confirmed: valid to positive,
            // otherwise negative.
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
                // A wrong prediction is recorded as its opposite: an invalid "Approve" becomes
                // negative and an invalid "Reject" becomes positive. Correct predictions are not
                // added.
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

        customDataSet.put("verified-emailapproval", new JSONObject().put("positive", appArray).put("negative", rejArray));
        if (appArray.length() > 0 || rejArray.length() > 0) {
            TrainingParameter trParams = new TrainingParameter();
            trParams.setActionName("approvalprediction").setUpdateSchedule(true);
            trParams.setCustomDataset(customDataSet);
            AIUtil.traincustomizedData(trParams, false);
            logger.log(Level.INFO, "Approval data customized successfully");
        }
    }

    /**
     * Same classification as processApprovalVerifiedData, with "Reopen" as the positive prediction
     * and "Retain Closure" as the negative one. The result is passed as added-only diffs.
     */
    public static void processReopenVerifiedData(Long portalID) throws Exception {
        logger.log(Level.INFO, "inside processreopenverification");
        JSONObject appDiffData = new JSONObject();
        JSONObject rejDiffData = new JSONObject();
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
            Boolean isBalancedData = AIUtil.isBalancedData(appArray, rejArray, "reopenprediction");
            logger.log(Level.INFO, "isBalancedData in tech verification::{0}", isBalancedData);
            // A balanced result deletes the stored balance status; an unbalanced one stores
            // "false".
            if (isBalancedData) {
                AIUtil.setDataBalancedStatus("delete", "reopenprediction");
            } else {
                AIUtil.setDataBalancedStatus(isBalancedData.toString(), "reopenprediction");
            }

            TrainingParameter trParams = new TrainingParameter();
            trParams.setNegativeJSON(rejDiffData).setPositiveJSON(appDiffData).setActionName("reopenprediction");
            AIUtil.traincustomizedData(trParams, false);
            logger.log(Level.INFO, "Reopen data customized successfully");
        }
    }

    /**
     * Approval and reopen histories are stored as COMPLETED with the current start time. Every
     * other action starts as INPROGRESS. The returned bean is the one from the add API response,
     * not the one built here.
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
        APIRequest newRequest = SDPAPIUtil.invokeAddAPI("zia_training_detail", null, history, historyParams.getUserId(), true, true, false, false, null, false, false);
        history = (TrainingDetail) newRequest.er.getData();
        return history;
    }

    /**
     * Reuses the module's existing training job when there is one. Otherwise it creates a job
     * named "default training".
     */
    public static Long getTrainingJobID(Long moduleID, Long rowcount) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("AI_TrainingJob", "MODULEID"), moduleID, 0);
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
            // For approval and reopen, the row count comes from the default dataset and the
            // rowcount argument is ignored. For other actions a null rowcount is stored as 0.
            if (action.equals("approvalprediction") || action.equals("reopenprediction")) {
                rowCount = AIUtil.getTrainingRecordCount(action, "default");
            } else {
                rowCount = rowcount == null ? 0L : rowcount.longValue();
            }
            jobRow.set("ROWS", rowCount);
            trainingJob.addRow(jobRow);
            ResourcesUtil.getInstance().add(trainingJob);
            // JOBID is read only after the add, from the row that was persisted.
            jobId = jobRow.getLong("JOBID");
            logger.log(Level.INFO, "job created ::jobid::{0}", jobId);
        }
        return jobId;
    }

}
