package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers for Zia training datasets, customized retraining, and the counts and caches of
 * approval and reopen prediction notifications.
 */
public class AIUtil {

    private static Logger logger = Logger.getLogger(AIUtil.class.getName());

    /**
     * A null row count is passed on to the two-argument overload.
     */
    public static Long getTrainingJobID(Long moduleID) throws Exception {
        return AIUtil.getTrainingJobID(moduleID,null);
    }

    public static Long getTrainingJobID(TrainingParameter trParams) throws Exception {
        return AIUtil.getTrainingJobID(trParams.getAimodule().getId(), Long.valueOf(trParams.getRowCount()));
    }

    public static Long getTrainingRecordCount(String action,String datasetType) throws Exception {
        // action must be non-null. Any datasetType other than "default", compared ignoring case,
        // returns the total size.
        if(action.equals("approvalprediction")){
            try {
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
        // The left operand is already a String, so the three char literals are appended as text
        // instead of being added together as numbers.
        String filePath = ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+'Z'+'I'+'A'+File.separator+"dataset"+File.separator; 
        String fileName = AIUtil.getDatasetFileName(action, datasetType, "english");
        int rowCount = 0;
        String filePathNew = filePath + fileName;

        // A missing dataset file counts as zero rows.
        if(new File(filePathNew).exists()){        
            // Count the non-blank lines of the dataset file
            try (FileReader fr = new FileReader(filePathNew); BufferedReader br = new BufferedReader(fr)) {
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
                if(trParams.getOperation().equals("create")){
                    minimumLimitProperty = "min_limit_create";
                }
                else{
                    minimumLimitProperty = "min_limit_update";
                }
                // A non-numeric property value throws NumberFormatException, which the catch below
                // logs and rethrows.
                Integer minimumLimit = Integer.valueOf(getAIProperty(minimumLimitProperty));                            
                woList = woUtil.getWOList(null, trParams.getAimodule(), trParams.getOperation(), isDatasetRequired, minimumLimit);
                if(woList.size()>0){
                    // Without the dataset, the list holds only the record count
                    recordCount= isDatasetRequired?Long.valueOf(woList.size()):(Integer)woList.get(0);
                }
                trParams.setRowCount(recordCount);
                // An empty list leaves recordCount at 0, so this fails whenever the minimum is
                // positive. The row count is stored on trParams before returning in either case.
                if(recordCount < minimumLimit) {
                    return resultObject.put("status","failure")
                                        .put("recordCount", recordCount)
                                        .put("minLimit", minimumLimit);                    
                }
                
                if(isDatasetRequired){
                    trParams.setDataList(woList);
                    file = AIFileUtil.writeDataIntoFile(trParams);
                    // On this path recordCount equals woList.size(), so recordCount-1 is the last
                    // index. firstRecord comes from the tail and lastRecord from the head, so the
                    // order getWOList returns decides which id is which.
                    firstRecord = ((AIWorkOrder)woList.get((int) (recordCount-1))).getWorkOrderId();
                    lastRecord =((AIWorkOrder)woList.get(0)).getWorkOrderId();
                    trParams.setCorpusPath(file.getPath())
                            .setFirstRecord(firstRecord)
                            .setLastRecord(lastRecord);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in getting the training dataset", e);
                throw e;
            }
        }
        // Modules other than request skip every check and report success without setting a row
        // count or corpus path.
        return resultObject.put("status","success");
    }

    public static boolean traincustomizedData(TrainingParameter trParams,Boolean fromWizard) throws Exception{
    	
        
        String action=trParams.getActionName();
        // Only reopenprediction is looked up under the request module; every other action uses the
        // general module.
        String module=action.equalsIgnoreCase("reopenprediction")?"request":"general";
        AIModule aimodule = AIModuleDAO.getInstance().getModule(module, action);
        Long jobId = AIUtil.getTrainingJobID(aimodule.getId());
        Long userId = HdServiceDeskUtil.getInstance().getSystemUser();
        // fromWizard is unboxed here, so null throws NullPointerException. Wizard runs are
        // attributed to the current user and all others to the system user.
        if(fromWizard){
            userId = HdServiceDeskUtil.getInstance().getUserId();
        }
        TrainingJob jobinfo=new TrainingJob();
        // Approval prediction always trains and returns true. Reopen prediction trains only when
        // there are changes, and any other action returns false without training.
        if(action.equalsIgnoreCase("approvalprediction")){
        
            jobinfo.setId(jobId);
            trParams.setJob(jobinfo).setUserID(userId).setAimodule(aimodule).setOperation("update");
            ZiaOperationHandler.getInstance().trainData(trParams);
            logger.log(Level.INFO,"MLAP customization done");
            return true;
        }
        else if(action.equalsIgnoreCase("reopenprediction")){    
            JSONObject appDiffData=trParams.getPositiveJSON();
            JSONObject rejDiffData=trParams.getNegativeJSON();
            Long modifiedCount=getCustomizedEntriesCount(appDiffData,rejDiffData);
            if(modifiedCount>0){
                logger.log(Level.FINE, "inside traincustomizedData::fromwiz{0}::approve::{1}::reject::{2}", new Object[]{fromWizard,appDiffData,rejDiffData});            
                jobinfo.setId(jobId);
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
     * Each object must hold "added" and "deleted" arrays, because JSONObject.get throws
     * JSONException for a missing key. Example: 2 added and 1 deleted approvals plus 0 added and 3
     * deleted rejections give 6.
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
    
    public static Criteria getApprovalNotificationCriteria(String module, Long entityId) throws Exception{
        
        Criteria crit = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "MODULE"), module, 0);
        // If the module's feature is disabled or the module name is unknown, only the MODULE
        // filter applies and entityId is ignored.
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
    
    public static JSONObject getNotificationsCount(String module, Long entityId, String action,Long userId) throws Exception{
    	
        JSONObject countObj = new JSONObject();
        if("approvalprediction".equalsIgnoreCase(action)) {
            JSONObject ziaJSON = getZia_Global_Approval_Notifications(userId);
            JSONArray ziaList = (JSONArray)ziaJSON.get("id_list");
            countObj.put("global_count", ziaList.length());
            // entity_count is added only when both module and entityId are given. global_count is
            // always present for the two known actions, and any other action yields an empty
            // object.
            if(module != null && entityId != null) {
                int entityCount = 0;
                if(ziaList.length() > 0) {
                    Long [] ziaid=new Long[ziaList.length()];
                    for(int i=0;i<ziaList.length();i++){
                         ziaid[i]=(Long)ziaList.get(i);
                    }
                    Criteria crit = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ID"), ziaid, 8);
                    crit = crit.and(getApprovalNotificationCriteria(module, entityId));
                    // The filter runs on the cached set of unverified rows, so only unverified
                    // predictions whose ids are in the user's notification list are counted.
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
    
    public static JSONObject getNotificationsCount(String module, Long entityId, String action) throws Exception{
    	
        // Counts notifications for the user of the current session.
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        return getNotificationsCount(module, entityId, action, userId);
    }

    public static String getTimeToDisplay(Long actionDate) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        Long currDate = System.currentTimeMillis();
        Long diff = currDate - actionDate;
        // Integer division truncates. A gap of 90,000,000 ms gives 25 hours and is shown as 1 day
        // ago, while 23h59m still shows the clock time.
        Long hrs = (((diff/60000)/60));
        String time = "";
        if(hrs >= 24) {
            Long days = hrs/24;
            time = bnd.getString("common.d.ago", new Object[]{days});
        }
        else {
            // Under 24 hours, the clock time of actionDate is shown in 12-hour form in the JVM
            // default time zone. For example, 00:05 becomes "12:05" plus the AM label, and 14:07
            // becomes "2:07" plus the PM label.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(actionDate);
            String minitues = String.valueOf(cal.get(Calendar.MINUTE));
            if(cal.get(Calendar.MINUTE) < 10) {
                minitues = "0"+minitues;
            }
            if(cal.get(Calendar.HOUR) == 0) {
                time = "12"+":"+minitues;
            }
            else {
                time = cal.get(Calendar.HOUR)+":"+minitues;
            }
            if(cal.get(Calendar.AM_PM) == 0) {
                time = time+" "+bnd.getString("common.am");
            }
            else {
                time = time+" "+bnd.getString("common.pm");
            }
        }
        return time;
    }
    
    public static DataObject getUnverifiedApprovalDO() throws Exception{
    	
        List tableNames = new ArrayList<>();
        tableNames.add("ZIA_ApprovalPrediction");
        // On a cache miss, this loads every row whose VERIFIEDBY is null and caches it under this
        // key together with the table name.
        DataObject approvalDO = (DataObject)CacheUtil.getFromCache("ZIA_UNVERIFIED_APPROVAL_DO", tableNames, false);
        if(approvalDO == null) {
            Criteria ziaCri = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "VERIFIEDBY"), null, 0);
            approvalDO = ResourcesUtil.getInstance().get("ZIA_ApprovalPrediction", ziaCri);
            CacheUtil.addToCache("ZIA_UNVERIFIED_APPROVAL_DO", approvalDO, tableNames);
        }
        return approvalDO;
    }
    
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
                // MODULE values are matched ignoring case but are stored under capitalised keys,
                // and rows with any other module are left out. Unboxing into long needs that
                // module's id column to be set on the row.
                if(module.equalsIgnoreCase("request")) {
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
            // Unlike the unverified-row caches, this is stored with an empty table list. The add
            // and delete methods below keep it current by writing the changed object back.
            CacheUtil.addToCache("ZIA_APPROVALPREDICTION_PARTIALDATA", partialDataJSON, new ArrayList());
        }
        return partialDataJSON;
    }
    
    public static void addApprovalNotificationToParentCache(String module, long entityId, long zapId, long actionDate) throws Exception {
    	
        JSONObject partialDataJSON = getApprovalParentCache();
        // module must be one of the five keys built in getApprovalParentCache ("Request",
        // "Change", "Release", "PurchaseOrder", "PurchaseRequest"), or getJSONArray throws
        // JSONException. There is no duplicate check, so adding the same zapId twice leaves two
        // entries.
        JSONArray partialList = partialDataJSON.getJSONArray(module);
        partialList.put(new JSONObject().put("ZAPID", zapId).put("ACTIONDATE", actionDate).put("ENTITYID", entityId));
        partialDataJSON.put(module, partialList);
        CacheUtil.addToCache("ZIA_APPROVALPREDICTION_PARTIALDATA", partialDataJSON, new ArrayList());
    }
    
    /**
     * Removal stops after the first key whose array held the id. The child cache is cleared only
     * when something was actually removed.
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
                if(obj.getLong("ZAPID")==id) {
                    partialList.remove(i);
                    partialDataJSON.put(key, partialList);
                    CacheUtil.addToCache("ZIA_APPROVALPREDICTION_PARTIALDATA", partialDataJSON, new ArrayList());
                    idRemoved = true;
                }
            }
            if(idRemoved) {
                break;
            }
        }
        if(idRemoved) {
            deleteApprovalNotificationFromChildCache(id);
        }
    }
    
    /**
     * Only the first entry with this entity id is removed. -1 means nothing matched, and then the
     * child cache is left alone.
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
            if(removedId != -1) {
                break;
            }
        }
        if(removedId != -1) {
            deleteApprovalNotificationFromChildCache(removedId);
        }
    }

}
