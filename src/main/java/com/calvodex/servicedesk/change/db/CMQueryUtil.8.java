package com.calvodex.servicedesk.change.db;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Change-management helpers that read stage and status data, and that add,
 * update, delete and look up change types, CAB groups and change details.
 */
public class CMQueryUtil {

    private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());
    private ResourcesUtil rUtil = null;
    
    public HashMap getChangeCountForTech(Long techId, long startTime, long endTime) throws Exception {
        logger.log(Level.FINE, "getchangecountfortech() techid: {0}, starttime: {1}, endtime: {2}", new Object[]{techId, startTime, endTime});
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
        Criteria startCrit = new Criteria(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"), Long.valueOf(startTime), 4);
        Criteria endCrit = new Criteria(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"), Long.valueOf(endTime), 6);
        Criteria timeCrit = startCrit.and(endCrit);
        Criteria roleCrit = getCritieriaForChangeIdsAssociatedWithUser(null, null, techId);
        Criteria trashCriteria = new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), null, 0);
        // All three conditions must hold: the end time falls in the range, the change is tied to
        // techId, and the change passes the DELETEDTIME filter.
        sql.setCriteria(timeCrit.and(roleCrit).and(trashCriteria));
        DataObject daob = DataAccessUtil.getInstance().get(sql);
        Iterator iter = daob.getRows("ChangeDetails");
        HashMap techCounts = new HashMap();
        while (iter.hasNext()) {
            Row woRow = (Row) iter.next();
            Long dueByTime = (Long) woRow.get("SCHEDULEDENDTIME");
            // Changes with no scheduled end time have no day to group under, so they are left out
            // of the map.
            if (dueByTime == null) {
                continue;
            }
            Date dueDate = new Date(dueByTime.longValue());
            // The key is the day of the month from Date.getDate() in the JVM's default time zone,
            // so dates in different months share a key. A change ending on 5 March and one ending
            // on 5 April both land in the list under 5.
            Object key = Integer.valueOf(dueDate.getDate());
            ArrayList list = (ArrayList) techCounts.get(key);
            if (list == null) {
                list = new ArrayList();
            }
            HashMap values = new HashMap();
            values.put("ITEMID", woRow.get("CHANGEID"));
            values.put("TITLE", woRow.get("TITLE"));
            values.put("DESCRIPTION", woRow.get("DESCRIPTION"));
            values.put("STATUSID", woRow.get("WFSTATUSID"));
            values.put("STAGEID", woRow.get("WFSTAGEID"));
            values.put("PRIORITYID", woRow.get("PRIORITYID"));
            list.add(values);
            // The put is needed for a newly created list. For an existing list it is the same
            // object, so putting it again changes nothing.
            techCounts.put(key, list);
        }
        logger.log(Level.FINE, "getchangecountfortech() map::{0}", techCounts);
        return techCounts;
    }
	
	//Fetches the status comments of a change for all stages up to the current one, newest first.
    public DataObject getLatestApprovalDecisionDO(Long changeId, Long currentStageId) throws Exception {
        try {
            logger.log(Level.FINE, "getlatestapprovaldecisionDO() changeid: {0}, current stage id: {1}", new Object[]{changeId, currentStageId});
            ReadOnlyMap allStage = getAllStageDefinition();
            Iterator stageItr = allStage.keySet().iterator();
            ArrayList stagesUptoCurrentStage = new ArrayList();
            while (stageItr.hasNext()) {
                Long stageId = (Long) stageItr.next();
                stagesUptoCurrentStage.add(stageId);
                // The current stage itself is kept in the list. If currentStageId is never found,
                // every stage is collected. Stage order is whatever order the key set of
                // getAllStageDefinition yields.
                if (stageId.equals(currentStageId)) {
                    break;
                }
            }
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeStatusComments"));
            sql.addSelectColumn(Column.getColumn("ChangeStatusComments", "*"));
            Criteria cri = new Criteria(Column.getColumn("ChangeStatusComments", "CHANGEID"), changeId, 0);
            cri = cri.and(new Criteria(Column.getColumn("ChangeStatusComments", "WFSTAGEID"), stagesUptoCurrentStage.toArray(), 8));
            sql.setCriteria(cri);
            List sortlist = new ArrayList();
            SortColumn sc = new SortColumn(Column.getColumn("ChangeStatusComments", "COMMENTEDON"), false);
            sortlist.add(sc);
            sql.addSortColumns(sortlist);
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            return dataObject;
        } catch (Exception e) {
            // Any failure here is swallowed and the method returns null, so callers must check for
            // null before reading rows.
            e.printStackTrace();
        }
        return null;
    }
	
    public Long getRejectedStatusId(Long stageId) throws Exception {
        try {
            logger.log(Level.FINE, "getrejectedstatusid() stageid::{0}", stageId);
            String[] statusArray = {"Rejected", "Implementation - Back Out", "Review - Failed", "Canceled"};
            Criteria cri = new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSNAME"), statusArray, 8);
            cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "ISPROMINENTACTION"), Boolean.TRUE, 0));
            logger.log(Level.FINE, "criteria for rejected statusid:::", cri);
            DataObject dobj = getStatusDOForStage(stageId);
            // The status is matched in memory against the stage's status rows, not queried from
            // the table. Only one prominent-action row among the four names is read.
            Row row = dobj.getRow("Change_StatusDefinition", cri);
            Long statusId = (Long) row.get("WFSTATUSID");
            logger.log(Level.FINE, "rejected statusid:::", statusId);
            return statusId;
        } catch (Exception e) {
            // Any exception, including a stage with no matching status, ends in a null return
            // instead of an error.
            e.printStackTrace();
        }
        return null;
    }
	
    public HashMap getApprovedRejectedId() throws Exception {
        // Returns, per stage, a hashmap of the approved id and the rejected id.
        HashMap innerMap = new HashMap();
        HashMap outerMap = new HashMap();
        ReadOnlyMap stageMap = getAllStageDefinition();
        Iterator stageItr = stageMap.entrySet().iterator();
        while (stageItr.hasNext()) {
            Map.Entry me = (Map.Entry) stageItr.next();
            Long stageVal = (Long) me.getKey();
            // Stage ids are distinct map keys, so this is always true and each stage gets its own
            // inner map. Without the reset, every stage would share one map holding only the last
            // ids.
            if (outerMap.get(stageVal) == null) {
                innerMap = new HashMap();
            }
            // Either id can be null, since both lookups return null on failure rather than
            // throwing.
            Long approvedId = getApprovedStatusId(stageVal);
            Long rejectedId = getRejectedStatusId(stageVal);
            innerMap.put("approvedId", approvedId);
            innerMap.put("rejectedId", rejectedId);
            outerMap.put(stageVal, innerMap);
        }
        logger.log(Level.FINE, "getapprovedrejectedid() map::{0}", outerMap);
        return outerMap;
    }
    
    public DataObject addColorCodeConfiguration(String configType, HashMap requestMap) throws Exception {
        logger.log(Level.FINE, "addcolorcodeconfiguration() configtype: {0}, requestmap: {1}", new Object[]{configType, requestMap});
        StringBuffer typeBuf = new StringBuffer();
        String tableName = "ChangeTypeDefinition";
        String columnName = "CHANGETYPEID";
        DataObject ctDO = rUtil.constructDataObject();
        Row ctRow = new Row(tableName);
        typeBuf.append(configType + " details\n");
        ctRow.set("NAME", requestMap.get("name"));
        ctRow.set("DESCRIPTION", requestMap.get("desc"));
        ctRow.set("COLORCODE", requestMap.get("color"));
        ctRow.set("ISPREAPPROVED", requestMap.get("ispreapproved"));
        typeBuf.append("Name: \"" + requestMap.get("name") + "\"");
        typeBuf.append(", Description: \"" + requestMap.get("desc") + "\"");
        typeBuf.append(", Color Code: \"" + requestMap.get("color") + "\"");
        typeBuf.append(", IsPreApproved: \"" + requestMap.get("ispreapproved") + "\"");
        ctDO.addRow(ctRow);
        ctDO = rUtil.add(ctDO);
        logger.log(Level.FINER, "addcolorcodeconfiguration() ctdo::{0}", ctDO);
        // The id is read only after rUtil.add, once the row has been stored, so the audit entry
        // refers to the new change type.
        Long changeTypeId = ctRow.getLong(columnName);
        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(ctDO, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("add", "change_type", changeTypeId, null));
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType, typeBuf.toString(), "", 2, 1);
        return ctDO;
    }
    
    public DataObject updateColorCodeConfiguration(String configType, HashMap requestMap) throws Exception {
            logger.log(Level.FINE, "updatecolorcodeconfiguration() configtype: {0}, requestmap: {1}", new Object[]{configType, requestMap});
            StringBuffer typeBuf = new StringBuffer();
            String tableName = "ChangeTypeDefinition";
            String columnName = "CHANGETYPEID";
            // requestMap must carry "ctId" and "ispreapproved". If either is missing, toString
            // throws NullPointerException before anything is written.
            String ctId = requestMap.get("ctId").toString();
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
            sql.addSelectColumn(Column.getColumn(tableName, "*"));
            sql.setCriteria(new Criteria(Column.getColumn(tableName, columnName), ctId, 0));
            DataObject ctDO = DataAccessUtil.getInstance().get(sql);
            // The copy is taken before any field is changed, so the audit entry can compare the
            // old values with the updated ones.
            DataObject oldDO = (DataObject) ctDO.clone();
            // ctId must match an existing row; otherwise no row comes back and setting the fields
            // fails.
            Row ctRow = ctDO.getRow(tableName);
            ctRow.set("NAME", requestMap.get("name"));
            ctRow.set("DESCRIPTION", requestMap.get("desc"));
            ctRow.set("COLORCODE", requestMap.get("color"));
            // Unlike the add path, the flag is converted from its string form here. Any value
            // other than "true" (case ignored) is stored as false.
            ctRow.set("ISPREAPPROVED", Boolean.valueOf(requestMap.get("ispreapproved").toString()));
            typeBuf.append(configType + " details\n");
            typeBuf.append("Name: \"" + requestMap.get("name") + "\"");
            typeBuf.append(", Description: \"" + requestMap.get("desc") + "\"");
            typeBuf.append(", Color Code: \"" + requestMap.get("color") + "\"");
            typeBuf.append(", IsPreApproved: \"" + Boolean.valueOf(requestMap.get("ispreapproved").toString()) + "\"");
            ctRow.set("ISDELETED", requestMap.get("isdeleted"));
            ctDO.updateRow(ctRow);
            logger.log(Level.FINER, "updatecolorcodeconfiguration() do::{0}", ctDO);
            ctDO = rUtil.update(ctDO);
            Long changeTypeId = Long.valueOf(ctId);
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(ctDO, oldDO, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "change_type", changeTypeId, null));
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType, typeBuf.toString(), "", 2, 2);
            return ctDO;
    }
    
    public String deleteColorCodeConfiguration(String configType, String[] configIds) throws Exception {
        logger.log(Level.FINE, "deletecolorcodeconfiguration() configtype: {0}, configid: {1}", new Object[]{configType, configIds});
        String tableName = "ChangeTypeDefinition";
        String columnName = "CHANGETYPEID";
        String successMsg = "success";
        ArrayList<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < configIds.length; i++) {
            // A non-numeric id throws here, outside the try, and ends the loop. Ids earlier in the
            // array stay deleted.
            ids.add(new Long(configIds[i]));
            DataObject oldDO = null;
            try {
                Criteria crit = new Criteria(Column.getColumn(tableName, columnName), new Long(configIds[i]), 0);
                logger.log(Level.FINE, "deletecolorcodeconfiguration() crit::{0}", crit);
                // The old row is fetched before the delete so the audit keeps what was removed. If
                // this fetch itself fails, oldDO is still null in the fallback.
                oldDO = getChangeTypeDO().getDataObject("ChangeTypeDefinition", crit);
                rUtil.delete(crit);
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, oldDO, AdminAuditHistoryUtil.getParamMapForAdminAudit("delete", "change_type", new Long(configIds[i]), null));
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType, "Id: " + configIds[i] + " deleted.", "", 2, 3);
            } catch (Exception ex) {
                // Deleting failed, so the change type is only marked as deleted.
                UpdateQueryImpl sql = new UpdateQueryImpl(tableName);
                Criteria cri = new Criteria(Column.getColumn(tableName, columnName), new Long(configIds[i]), 0);
                sql.setCriteria(cri);
                sql.setUpdateColumn("ISDELETED", Boolean.TRUE);
                rUtil.update(sql);
                DataObject newDO = getChangeTypeDO().getDataObject("ChangeTypeDefinition", cri);
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(newDO, oldDO, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "change_type", new Long(configIds[i]), null));
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType, "Error in deleting " + configType, ex.toString(), 1, 3);
                // One failed id makes the whole result "failure", but the loop goes on with the
                // remaining ids.
                successMsg = "failure";
            }
        }
        return successMsg;
    }
     
    public DataObject getAllCABDO() throws Exception {
        List chgCABTables = new ArrayList();
        chgCABTables.add("CABDefinition");
        chgCABTables.add("CABMembers");
        chgCABTables.add("AaaUser");
        // The cached object is tied to the three tables. The query below runs only on a cache
        // miss, and its result is then stored under the same key.
        DataObject chgCABDO = (DataObject) CacheManager.getCacheRepository().getFromCache("CHANGE_ALL_CAB", chgCABTables, true);
        if (chgCABDO == null) {
            SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("CABDefinition"));
            sqlImpl.addSelectColumn(Column.getColumn("CABDefinition", "*"));
            sqlImpl.addSelectColumn(Column.getColumn("CABMembers", "*"));
            sqlImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));
            sqlImpl.addJoin(new Join("CABDefinition", "CABMembers", new String[]{"CABID"}, new String[]{"CABID"}, 1));
            sqlImpl.addJoin(new Join("CABMembers", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, 1));
            // CABs are ordered by name, and within a CAB, members are ordered by first name.
            sqlImpl.addSortColumn(new SortColumn(Column.getColumn("CABDefinition", "NAME"), true));
            sqlImpl.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
            logger.log(Level.FINE, "sql in getall cab:: {0}", RelationalAPI.getInstance().getSelectSQL(sqlImpl));
            chgCABDO = DataAccessUtil.getInstance().get(sqlImpl);
            CacheManager.getCacheRepository().addToCache("CHANGE_ALL_CAB", chgCABDO, chgCABTables);
        }
        return chgCABDO;
    }
    
    // fetch the change details needed for a project
    public Map getTrimmedChangeDetailsForProject(Long changeid) throws Exception{
           
           SelectQueryImpl sql = new SelectQueryImpl(new Table("ChangeDetails"));
           sql.addSelectColumn(Column.getColumn("ChangeDetails", "TITLE"));
           sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
           sql.addSelectColumn(Column.getColumn("ChangeDetails", "PRIORITYID"));
           sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTAGEID"));
           sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTATUSID"));
           sql.addSelectColumn(Column.getColumn("ChangeDetails", "TECHNICIANID"));
           sql.addSelectColumn(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"));
           sql.addSelectColumn(Column.getColumn("ChangeDetails", "INITIATORID"));
           sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEMANAGERID"));
           sql.addSelectColumn(Column.getColumn("ChangeToDescription", "*"));
           String[] pkCol = {"CHANGEID"};
           sql.addJoin(new Join("ChangeDetails","ChangeToDescription",pkCol,pkCol,1));
           sql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeid, 0));
           DataObject dob = DataAccessUtil.getInstance().get(sql);
           Map map = new HashMap();
           // When no change has this id, the returned map is empty.
           if(dob.containsTable("ChangeDetails")){
               Row row = dob.getRow("ChangeDetails");
                map.put("TITLE", row.get("TITLE"));
                map.put("PRIORITYID", (Long) row.get("PRIORITYID"));
                map.put("SCHEDULEDENDTIME", (Long) row.get("SCHEDULEDENDTIME"));
                map.put("WFSTAGEID", (Long) row.get("WFSTAGEID"));
                map.put("WFSTATUSID", (Long) row.get("WFSTATUSID"));
                map.put("TECHNICIANID", (Long) row.get("TECHNICIANID"));
                map.put("CHANGEMANAGERID", (Long) row.get("CHANGEMANAGERID"));
              // FULL_DESCRIPTION is left out when the change has no description row, and is an
              // empty string when the row holds null.
              if(dob.containsTable("ChangeToDescription")){
                  Row row1 = dob.getRow("ChangeToDescription");
                 String fullDesc =(String) row1.get("FULL_DESCRIPTION");
                  if (fullDesc != null) {
                             fullDesc = InlineImageUtil.getInstance().appendImageToken(fullDesc, "change", changeid);
                        } else {
                             fullDesc = "";
                        }
                 map.put("FULL_DESCRIPTION", fullDesc);
              }
                // The requester, department id and department name all come from the initiator.
                map.put("REQUESTERID", row.get("INITIATORID"));
                map.put("REQUESTER",ServiceDeskUtil.getInstance().getUserName((Long) row.get("INITIATORID")));
                Long deptId = ServiceDeskUtil.getInstance().getUserDeptID((Long) row.get("INITIATORID"));
                map.put("DEPARTMENTID", deptId);
                map.put("DEPARTMENT", ServiceDeskUtil.getInstance().getDepartmentName(deptId));
               }
           return map;
       }

}
