package com.calvodex.servicedesk.change.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Query and bookkeeping helpers for changes. The static dataAccess and hdCmdbUtil start as null
 * and must be assigned before getChangeInfoForAttachment or updateCMDB runs.
 */
public class CMQueryUtil {

    private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());
    public static DataAccessUtil dataAccess = null;
    public static HdCMDBUtil hdCmdbUtil = null;
    
    /**
     * Returns an empty map when no change has this id. STAGE and STATUS come from WFSTAGEID and
     * WFSTATUSID, not from the STAGEID column that is selected.
     */
    public HashMap getTrimmedChangeDetails(Long changeid) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ChangeDetails"));
        sql.addJoin(new Join("ChangeDetails", "StageDefinition", new String[]{"STAGEID"}, new String[]{"STAGEID"}, 1));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "TITLE"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "STAGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "PRIORITYID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "TECHNICIANID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTAGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTATUSID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGETYPEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"));
        sql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeid, 0));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        HashMap map = new HashMap();
        if (dob.containsTable("ChangeDetails")) {
            Row row = dob.getRow("ChangeDetails");
            map.put("CHANGEID", row.get("CHANGEID"));
            map.put("TITLE", row.get("TITLE"));
            map.put("STAGE", ChangeAdminUtil.getInstance().getStageDisplayName((Long) row.get("WFSTAGEID")));
            map.put("STATUS", ChangeAdminUtil.getInstance().getStatusDisplayName((Long) row.get("WFSTATUSID"), true));
            map.put("PRIORITY", CommonUtil.getInstance().getDispPriorityName((Long) row.get("PRIORITYID")));
            map.put("TECHNICIAN", SDUtil.getTechName((Long) row.get("TECHNICIANID"), "sdp.common.na"));
            ReadOnlyMap changeTypes = getAllChangeTypeDefinition();
            // Stays null when the change type id is not among the loaded type definitions.
            map.put("CHANGETYPE", (String) changeTypes.get((Long) row.get("CHANGETYPEID")));
            map.put("SCHEDULEDENDTIME", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) row.get("SCHEDULEDENDTIME"), "sdp.common.na"));
            // OWNERID holds the raw technician id, while TECHNICIAN holds the display name.
            map.put("OWNERID", row.get("TECHNICIANID"));
        }
        return map;
    }

    /**
     * Maps the three change role names to the keys CHANGEMANAGER, TECHNICIAN and INITIATOR, and
     * ignores all other roles. Any failure is logged and the map is returned empty or partly
     * filled.
     */
    public Map getCMCOCRDisplayNames() throws Exception {
        HashMap CMCOCRMap = new HashMap();
        try {
            DataObject roleDO = getChangeRolesDO();
            if (roleDO != null) {
                logger.log(Level.FINE, "Role's Dataobject{0}", roleDO);

                Iterator roleIter = roleDO.getRows("ChangeRoles");
                while (roleIter.hasNext()) {
                    Row roleRow = (Row) roleIter.next();
                    String roleName = (String) roleRow.get("NAME");
                    if (roleName.equals("ChangeManager")) {
                        CMCOCRMap.put("CHANGEMANAGER", roleRow.get("DISPLAYNAME"));
                    } else if (roleName.equals("ChangeOwner")) {
                        CMCOCRMap.put("TECHNICIAN", roleRow.get("DISPLAYNAME"));
                    } else if (roleName.equals("ChangeRequester")) {
                        CMCOCRMap.put("INITIATOR", roleRow.get("DISPLAYNAME"));
                    }
                }
                logger.log(Level.FINE, "Role's DisplayNames{0}", CMCOCRMap);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching display names for cm,co,cr", e);
        }
        return CMCOCRMap;
    }

    /**
     * Builds a query with no criteria, so the caller must add one to limit it to particular
     * changes.
     */
    public SelectQueryImpl getChangeTriggerQuery() {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("ChangeDetails"));

        // Joins
        String[] change = {"CHANGEID"};
        String[] changeToService = {"CHANGEID"};
        Join changeWithServiceJoin = new Join("ChangeDetails", "ChangeToService", change, changeToService,
                2);
        sqi.addJoin(changeWithServiceJoin);
        //Columns
        sqi.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
        sqi.addSelectColumn(Column.getColumn("ChangeToService", "*"));

        return sqi;
    }
    
    /**
     * Returns STAGEID and CHANGEID as null when the attachment belongs to neither table, and an
     * empty map if a lookup throws.
     */
    public HashMap getChangeInfoForAttachment(String attachID){
        HashMap changeInfo = new HashMap();
        try{
            DataObject chgFile = dataAccess.get("ChangeFileAttachment",new Criteria(Column.getColumn("ChangeFileAttachment", "ATTACHMENTID"), attachID, 0));
            DataObject chgDescFile = dataAccess.get(Arrays.asList("ChangeDescriptionToAttachments","ChangeDescriptiveField"),new Criteria(Column.getColumn("ChangeDescriptionToAttachments", "ATTACHMENTID"), attachID, 0));
            Long stageID=null;
            String changeID = null;
            // A direct file attachment takes precedence over a description attachment. Its stage
            // is always Submission, because that table has no stage of its own.
            if(chgFile.containsTable("ChangeFileAttachment")){
                stageID = ChangeAdminUtil.getInstance().getStageId("Submission");
                changeID = chgFile.getRow("ChangeFileAttachment").get("CHANGEID").toString();
            }else if(chgDescFile.containsTable("ChangeDescriptionToAttachments")){
                Row descRow = chgDescFile.getRow("ChangeDescriptiveField");
                changeID = descRow.get("CHANGEID").toString();
                stageID = descRow.getLong("STAGEID");
            }
            changeInfo.put("STAGEID", stageID);
            changeInfo.put("CHANGEID", changeID);
        }catch(Exception e){
            e.printStackTrace();
        }
        return changeInfo;
    }
    
    /**
     * Only the service ids are used here; the asset list is filled and then discarded. Each
     * entry's text is null when the service is missing from the service definitions.
     */
    public ArrayList<HashMap> getServicesForChange(Long changeId) throws Exception {
        
        ArrayList services = new ArrayList();
        ArrayList<HashMap> toSortServices = new ArrayList();
        getServicesAssetsList(changeId, services,new ArrayList());
        Iterator iter = services.iterator();
        Hashtable servicesOptions = SDUtil.serviceDefinition();
        while (iter.hasNext()) {
            HashMap serObj = new HashMap();
            Long serviceid = (Long) iter.next();
            String ciName = (String) servicesOptions.get(serviceid);
            serObj.put("id", serviceid);
            serObj.put("text", ciName);
            toSortServices.add(serObj);
        }
        StringUtil.getInstance().sortListOfHashmaps(toSortServices);
        return toSortServices;
    }
    
    /**
     * When changeId is null, the result covers approvals across all changes for this approver.
     * Only the Change_ApprovalLevel columns are selected.
     */
    public DataObject getChangeApprovalsDOForBackupApprover(Long userID, Long changeId) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addSelectColumn(Column.getColumn("Change_ApprovalLevel", "*"));
        sql.addJoin(new Join("ApprovalDetails", "ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"id"}, 2));
        sql.addJoin(new Join("ApprovalLevel", "Change_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, 2));
        Criteria cri = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"),userID,0);
        cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails", "OBO_APPROVERID"),null,1));
        if(changeId != null){
            cri = cri.and(new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"),changeId,0));
        }
        sql.setCriteria(cri);
        DataObject dobj = DataAccessUtil.getInstance().get(sql);
        return dobj;
    }
    
    public Long getMappedColumnAliasesId(String colName) throws Exception{
        DataObject udfDO = ChangeTemplateODAPIUtil.getInstance().getChangeColumnAliasDO();
        Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), colName, 0);
        // Filters the cached alias data in memory, so colName must match an existing COLUMNNAME.
        Long aliasId = (Long)udfDO.getDataObject("ColumnAliases",cri).getFirstRow("ColumnAliases").get("COLUMNALIASESID");
        return aliasId;
    }
    
    public JSONObject getAllUsedChangeUDFNames() throws Exception{
        DataObject udfDO = ChangeTemplateODAPIUtil.getInstance().getChangeColumnAliasDO();
        Iterator rows = udfDO.getRows("ColumnAliases");
        JSONArray usedTextNames = new JSONArray();
        JSONArray usedLongNames = new JSONArray();
        JSONArray usedDateNames = new JSONArray();
        JSONObject changeUDFNames = new JSONObject();
        while(rows.hasNext()){
            Row urow = (Row)rows.next();
            String name = (String)urow.get("COLUMNNAME");
            // These checks use contains, not a prefix test, and are independent of each other. A
            // name holding two of the markers is listed under both.
            if(name.contains("UDF_CHAR")){
                usedTextNames.put(name);
            }
            if(name.contains("UDF_LONG")){
                usedLongNames.put(name);
            }
            if(name.contains("UDF_DATE")){
                usedDateNames.put(name);
            }
        }
        changeUDFNames.put("usedTextNames", usedTextNames);
        changeUDFNames.put("usedLongNames", usedLongNames);
        changeUDFNames.put("usedDateNames", usedDateNames);
        return changeUDFNames;
    }
    
    /**
     * Fills the caller's maps in place. stageMappedValues keeps the first row's stage for each
     * column. templateMappedValues collects every template id per column. A failed query is
     * logged, and the maps may then be partly filled.
     */
    public void populateChangeUDFMappedValues(final HashMap<String, JSONArray> templateMappedValues, final HashMap<String, Long> stageMappedValues) throws Exception{
        SelectQueryImpl changeUDFSql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        changeUDFSql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        changeUDFSql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
        changeUDFSql.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Change_Fields", 0));
        changeUDFSql.addSelectColumn(Column.getColumn("ChangeTemplate_UDF_Mapping", "UDF_Mapping_ID"));
        changeUDFSql.addSelectColumn(Column.getColumn("ChangeTemplate_UDF_Mapping", "TEMPLATEID"));
        changeUDFSql.addSelectColumn(Column.getColumn("ChangeTemplate_UDF_Mapping", "StageId"));
        changeUDFSql.addJoin(new Join("ColumnAliases", "ChangeTemplate_UDF_Mapping", new String[]{"COLUMNALIASESID"}, new String[]{"Column_Aliases_Id"}, 1));
        changeUDFSql.addJoin(new Join("ChangeTemplate_UDF_Mapping", "ChangeTemplate", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1));
        // The rows for one column must arrive next to each other. templateIds is only recreated
        // the first time a column name is seen, and later rows append to whatever array was last
        // created.
        changeUDFSql.addSortColumn(new SortColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), false));
        // This runs before the SQL string is rendered, so its criteria change is part of the
        // executed query.
        MDHSettings.getInstance().updateHelpdeskCriteria(changeUDFSql);
        String queryString = RelationalAPI.getInstance().getSelectSQL(changeUDFSql);
        try {
            SDQueryExecutor.execQuery(queryString, new SDQueryExecutor.SDDataSetTransformer<String>() {
                @Override
                public String transform(DataSet dbDataSet) throws SQLException {
                    JSONArray templateIds = null;
                    Long stageId = null;
                    String colName = null;
                    String templateId = null;
                    String stageName = null;

                    while (dbDataSet.next()) {
                        colName = dbDataSet.getAsString("COLUMNNAME");
                        stageId = dbDataSet.getAsLong("StageId");
                        if (!stageMappedValues.containsKey(colName)) {
                            // A stored stage of 0 is recorded as null, meaning no stage.
                            if(stageId == 0){
                                stageId = null;
                            }
                            stageMappedValues.put(colName, stageId);
                        }
                        
                        templateId = dbDataSet.getAsString("TEMPLATEID");
                        // If the caller passes a map that already holds this column, templateIds
                        // is not recreated for it.
                        if (!templateMappedValues.containsKey(colName)) {
                            templateIds = new JSONArray();
                        }
                        templateIds.put(templateId);
                        templateMappedValues.put(colName, templateIds);
                    }
                    return null;
                }
            });
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception occured while getting mappped template and stage values for changeUDF", e);
        }
    }
    
    /**
     * Treats the change as having kept its template.
     */
    public void updateCMDB(Long currentStatus, Long newStatus, HashMap servicesMap, HashMap assetsMap, Boolean isEmergency) throws Exception {
        updateCMDB(currentStatus, newStatus, servicesMap, assetsMap, isEmergency, false);
    }
    
    /**
     * Keeps the CMDB usage counts per service and asset in step with a status transition. The
     * lists under Added, Removed and Nochange are relative to the previous save. currentStatus and
     * newStatus must both be set, or both be null, which skips everything. isEmergency and
     * templateChanged must not be null.
     */
    public void updateCMDB(Long currentStatus, Long newStatus, HashMap servicesMap, HashMap assetsMap, Boolean isEmergency, Boolean templateChanged) throws Exception {
        logger.log(Level.FINER,"updateCMDB():vals passed-- currentStatus:"+currentStatus+" newStatus:"+newStatus+" servicesmap:"+servicesMap+" assetsMap:"+assetsMap);
        if(currentStatus == null && newStatus == null){return;}
        String module = "Change";
        if(isEmergency){
            // Counts are kept separately for the Change and EmergencyChange modules.
            module = "EmergencyChange";
        }
        List<Long> servicesNochange = null;
        List<Long> servicesRemoved = null;
        List<Long> servicesAdded = null;
        List<Long> assetsNochange = null;
        List<Long> assetsRemoved = null;
        List<Long> assetsAdded = null;
        if(servicesMap != null){
            servicesNochange = (ArrayList) servicesMap.get("Nochange");
            servicesRemoved = (ArrayList) servicesMap.get("Removed");
            servicesAdded = (ArrayList) servicesMap.get("Added");
        }
        if(assetsMap != null){
            assetsNochange = (ArrayList) assetsMap.get("Nochange");
            assetsRemoved = (ArrayList) assetsMap.get("Removed");
            assetsAdded = (ArrayList) assetsMap.get("Added");
        }
        // Completed and Canceled in the Close stage are the only statuses treated as closed. A
        // closed change holds no counts.
        Long compStId = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
        Long cnclStId = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
        //case1: when status changes from an open status to completed/canceled, decrement all
        if (!currentStatus.equals(compStId) && !currentStatus.equals(cnclStId)
                && (newStatus.equals(compStId) || newStatus.equals(cnclStId))) {
            logger.log(Level.FINE,"updateCMDB(): case1: decrementing - currentStId:"+currentStatus+" compstid:"+compStId+" cnclStId:"+cnclStId);
            logger.log(Level.FINE,"updateCMDB(): case1: decrementing Removed services:"+servicesRemoved+"AssetRemoved:"+assetsRemoved);
            if (servicesRemoved != null && !servicesRemoved.isEmpty()) {
                for (Long service : servicesRemoved) {
                    hdCmdbUtil.decrementCount(service, module, "service");
                }
            }
            if (assetsRemoved != null && !assetsRemoved.isEmpty()) {
                for (Long asset : assetsRemoved) {
                    hdCmdbUtil.decrementCount(asset, module, "asset");
                }
            }
            if (servicesNochange != null && !servicesNochange.isEmpty()) {
                for (Long service : servicesNochange) {
                    hdCmdbUtil.decrementCount(service, module, "service");
                }
            }
            if (assetsNochange != null && !assetsNochange.isEmpty()) {
                for (Long asset : assetsNochange) {
                    hdCmdbUtil.decrementCount(asset, module, "asset");
                }
            }
        }
           //Change stays in an open status
        else if (!currentStatus.equals(compStId) && !currentStatus.equals(cnclStId)) {
            if (!newStatus.equals(compStId) && !newStatus.equals(cnclStId)) {
                logger.log(Level.FINE,"updateCMDB(): case2: incrementing/decrementing - currentStId:"+currentStatus+" compstid:"+compStId+" cnclStId:"+cnclStId);
                logger.log(Level.FINE,"updateCMDB(): case2: incrementing/decrementing Added services:"+servicesAdded+"AssetAdded:"+assetsAdded);
                logger.log(Level.FINE,"updateCMDB(): case2: incrementing/decrementing Removed services:"+servicesRemoved+"AssetRemoved:"+assetsRemoved);
                 //Incrementing all added services
                if (servicesAdded != null && !servicesAdded.isEmpty()) {
                    for (Long service : servicesAdded) {
                        hdCmdbUtil.incrementCount(service,module ,"service");
                    }
                }
                if (assetsAdded != null && !assetsAdded.isEmpty()) {
                    for (Long asset : assetsAdded) {
                        hdCmdbUtil.incrementCount(asset, module, "asset");
                    }
                }
                //Decrementing all services and assets which got removed.
                if (servicesRemoved != null && !servicesRemoved.isEmpty()) {
                    for (Long service : servicesRemoved) {
                        hdCmdbUtil.decrementCount(service, module, "service");
                    }
                }
                if (assetsRemoved != null && !assetsRemoved.isEmpty()) {
                    for (Long asset : assetsRemoved) {
                        hdCmdbUtil.decrementCount(asset, module, "asset");
                    }
                }
            }
        }
            //Change has moved from completed/canceled to an open status
        else if (currentStatus.equals(compStId) || currentStatus.equals(cnclStId)) {
            if (!newStatus.equals(compStId) && !newStatus.equals(cnclStId)) {
                logger.log(Level.FINE,"updateCMDB(): case3: incrementing/decrementing - currentStId:"+currentStatus+" compstid:"+compStId+" cnclStId:"+cnclStId);
                logger.log(Level.FINE,"updateCMDB(): case3: incrementing/decrementing Added services:"+servicesAdded+"AssetAdded:"+assetsAdded);
                logger.log(Level.FINE,"updateCMDB(): case3: incrementing/decrementing nochange services:"+servicesNochange+"Assetnochange:"+assetsNochange);
                if (servicesAdded != null && !servicesAdded.isEmpty()) {
                    for (Long service : servicesAdded) {
                        hdCmdbUtil.incrementCount(service, module, "service");
                    }
                }
                if (assetsAdded != null && !assetsAdded.isEmpty()) {
                    for (Long asset : assetsAdded) {
                        hdCmdbUtil.incrementCount(asset, module, "asset");
                    }
                }
                if (servicesNochange != null && !servicesNochange.isEmpty()) {
                    for (Long service : servicesNochange) {
                        hdCmdbUtil.incrementCount(service, module, "service");
                    }
                }
                if (assetsNochange != null && !assetsNochange.isEmpty()) {
                    for (Long asset : assetsNochange) {
                        hdCmdbUtil.incrementCount(asset, module, "asset");
                    }
                }
            }
        }
        // A missing list becomes empty so the loops below can run unguarded.
        if (servicesNochange == null) { servicesNochange = new ArrayList<>(); }
        if (assetsNochange == null) { assetsNochange = new ArrayList<>(); }
        //If there is a template change
        if (!newStatus.equals(compStId) && !newStatus.equals(cnclStId)) {
            // The template switch moves the Nochange items from Change to EmergencyChange. Added
            // and Removed were already counted under the new module above.
            if (templateChanged && isEmergency) {
                //Decrement Change and increment EmergencyChange
                for (Long service : servicesNochange) {
                    hdCmdbUtil.decrementCount(service, "Change", "service");
                }
                for (Long asset : assetsNochange) {
                    hdCmdbUtil.decrementCount(asset, "Change", "asset");
                }
                for (Long service : servicesNochange) {
                    hdCmdbUtil.incrementCount(service, "EmergencyChange", "service");
                }
                for (Long asset : assetsNochange) {
                    hdCmdbUtil.incrementCount(asset, "EmergencyChange", "asset");
                }
            }
            else if (templateChanged && !isEmergency) {
                for (Long service : servicesNochange) {
                    hdCmdbUtil.incrementCount(service, "Change", "service");
                }
                for (Long asset : assetsNochange) {
                    hdCmdbUtil.incrementCount(asset, "Change", "asset");
                }
                for (Long service : servicesNochange) {
                    hdCmdbUtil.decrementCount(service, "EmergencyChange", "service");
                }
                for (Long asset : assetsNochange) {
                    hdCmdbUtil.decrementCount(asset, "EmergencyChange", "asset");
                }
            }
        }
    }
    
}
