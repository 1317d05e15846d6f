/*
 * Reads status definitions and turns them into maps for API replies, lookups and checks, and holds
 * or unholds requests when a status changes its timer behaviour. Direct queries go through
 * getStatusDO, while the completed-status, internal-name and default checks filter the
 * StatusDefinition data object from HdServiceDeskUtil in memory. getStatusDefinition keeps two
 * cached maps, ACTIVE_STATUSES and ALL_STATUSES, each mapping a status ID to a list of name then
 * color, and gives callers a copy. getActiveStatusDefinition, getStatusID and
 * getTrimmedStatusForAPI build on that map. The class is used through a lazily created shared
 * instance from getInstance.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class StatusUtil {

    /**
     * Shared instance, created on the first getInstance call; getInstance is synchronized so
     * concurrent first calls build only one.
     */
    private static StatusUtil statusUtil = null;

    private static final Logger LOGGER = Logger.getLogger(StatusUtil.class.getName());

    public static synchronized StatusUtil getInstance() {
        if (statusUtil == null) {
            statusUtil = new StatusUtil();
        }
        return statusUtil;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Selects every StatusDefinition column; a null criteria returns all rows and a null sort
     * column adds no ordering.
     */
    public DataObject getStatusDO(Criteria filterCr, SortColumn sortCln) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StatusDefinition"));
        sql.addSelectColumn(Column.getColumn("StatusDefinition", "*"));
        if (filterCr != null) {
            sql.setCriteria(filterCr);
        }
        if (sortCln != null) {
            sql.addSortColumn(sortCln);
        }
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Returns null when statusID is null; otherwise a map whose OPERATIONSTATUS and MESSAGE
     * entries report the outcome and, on a hit, one more entry keyed by the STATUSID value. For
     * statusID 3 a hit gives keys OPERATIONSTATUS, MESSAGE and 3, with 3 mapped to ID, NAME,
     * DESCRIPTION, ISPENDING, STOPCLOCK and ISDELETED.
     */
    public LinkedHashMap getStatusDetails(Long statusID) throws SDPAPIException, Exception {

        LinkedHashMap hashOutput = null;

        if (statusID != null) {
            hashOutput = new LinkedHashMap();
            Criteria cr = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusID, 0);
            DataObject statusDO = getStatusDO(cr, null);
            if (statusDO.isEmpty()) {
                LOGGER.log(Level.INFO, "No entry is available for the StatusID: {0}", statusID);
                hashOutput.put("OPERATIONSTATUS", "Failure");
                hashOutput.put("MESSAGE", "No detail is available for StatusID: " + statusID);
            } else {

                //There will be only one row in the dataobject since the criteria is based on STATUSID
                hashOutput.put("OPERATIONSTATUS", "Success");
                hashOutput.put("MESSAGE", "Details fetched successfully for StatusID: " + statusID);

                if (statusDO.containsTable("StatusDefinition")) {
                    Row statusRow = statusDO.getRow("StatusDefinition");
                    LinkedHashMap hashRow = new LinkedHashMap();
                    hashRow.put("ID", statusRow.get("STATUSID"));
                    hashRow.put("NAME", statusRow.get("STATUSNAME"));
                    hashRow.put("DESCRIPTION", statusRow.get("STATUSDESCRIPTION"));
                    hashRow.put("ISPENDING", statusRow.get("ISPENDING"));
                    hashRow.put("STOPCLOCK", statusRow.get("STATUSSTOPCLOCK"));
                    hashRow.put("ISDELETED",statusRow.get("ISDELETED"));
                    // Keyed by the row's own STATUSID object, so callers read the details back
                    // with the same Long they passed in, beside the two String keys.
                    hashOutput.put(statusRow.get("STATUSID"), hashRow);
                }
            }
        }

        LOGGER.log(Level.FINE, "Status detail of the StatusID:{0} is as follows {1}", new Object[]{statusID, hashOutput});
        return hashOutput;
    }

    /**
     * Gets ids of all completed statuses which has isPending=false includes Resolved, Closed, Cancelled status
     * @return
     * @throws Exception
     */
    public ArrayList getCompletedStatusIDs() throws Exception {
        // Delegates with excludeResolved false, so every non-pending status is returned, deleted
        // ones included, since no ISDELETED filter is applied.
        ArrayList completedStatusIDs = new ArrayList();
        completedStatusIDs = getCompletedStatusIDs(false);
        return completedStatusIDs;
    }

    /**
     * Gets ids of statuses which has isPending=false 
     * param: excludeResolved: To exclude Resolved status from being returned which has isPending=false
     * @return
     * @throws Exception
     */
    public ArrayList getCompletedStatusIDs(Boolean excludeResolved) throws Exception {
        // Filters the StatusDefinition data object from HdServiceDeskUtil in memory rather than
        // querying. Any exception, including unboxing a null excludeResolved, is logged and
        // returns the IDs gathered so far, which may be an empty list.
        ArrayList completedStatusIDs = new ArrayList();
        try {
            DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
            Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), false, 0);
            if (excludeResolved) {
                // With excludeResolved set, a status must also have STATUSSTOPCLOCK false, so a
                // non-pending status with the stop-clock flag on is dropped.
                Criteria statusStopCr = new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), false, 0);
                statusCr = statusCr.and(statusStopCr);
            }
            Iterator itr = stDO.getRows("StatusDefinition", statusCr);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                completedStatusIDs.add(row.get("STATUSID"));
            }
            LOGGER.log(Level.FINE, "Completed Status IDs are : {0}", completedStatusIDs.toString());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while getting completed status IDs : {0}", completedStatusIDs);
            ex.printStackTrace();
        }
        return completedStatusIDs;
    }

    /**
     * Lists every status, deleted ones included, in STATUSNAME sort order; the LinkedHashMap keeps
     * that order after the OPERATIONSTATUS and MESSAGE entries. Each status sits under its
     * STATUSID with only ID, NAME and ISDELETED, fewer fields than the single-status variant.
     */
    public LinkedHashMap getStatusDetails() throws SDPAPIException, Exception {

        LinkedHashMap hashOutput = null;

        SortColumn sortCln = new SortColumn(Column.getColumn("StatusDefinition", "STATUSNAME"), true);
        DataObject statusDO = getStatusDO(null, sortCln);
        if (statusDO.isEmpty()) {
            LOGGER.log(Level.INFO, "No entry is available for the Status");
            hashOutput = new LinkedHashMap();
            hashOutput.put("OPERATIONSTATUS", "Failure");
            hashOutput.put("MESSAGE", "No detail is available for Status");
        } else {
            hashOutput = new LinkedHashMap();
            hashOutput.put("OPERATIONSTATUS", "Success");
            hashOutput.put("MESSAGE", "Status details fetched successfully.");

            Iterator itr = statusDO.getRows("StatusDefinition");
            while (itr.hasNext()) {
                LinkedHashMap hashRow = new LinkedHashMap();
                Row row = (Row) itr.next();
                hashRow.put("ID", row.get("STATUSID"));
                hashRow.put("NAME", row.get("STATUSNAME"));
                hashRow.put("ISDELETED",row.get("ISDELETED"));
                hashOutput.put(row.get("STATUSID"), hashRow);
            }
        }

        LOGGER.log(Level.FINE, "Status detail of all Status is as follows {0}", hashOutput);
        return hashOutput;
    }
    
    /**
     * Fetches only the active statuses from cache
     * @param statusId
     * @return
     * @throws Exception 
     */
    public HashMap<Long, ArrayList<Object>> getActiveStatusDefinition(Long statusId) throws Exception {
        // Starts from the active-only map. When statusId is given but missing from it, that one
        // entry is copied in from the all-statuses map, so a record still on a deleted status can
        // show it. With deleted status 9 and statusId 9, the result is every active status plus 9;
        // an unknown statusId adds nothing. The put only changes the copy returned by
        // getStatusDefinition.
        HashMap<Long, ArrayList<Object>> activeStatuses = getStatusDefinition(false);
        if(statusId != null && !(activeStatuses.containsKey(statusId))){
            HashMap<Long, ArrayList<Object>> allStatuses = getStatusDefinition(true);
            if(allStatuses.containsKey(statusId)){
                activeStatuses.put(statusId, allStatuses.get(statusId));
            }
        }
        return activeStatuses;
    }
    
    /**
     * Fetches the statuses from cache (including inactive ones when selectAll is true) and return as an HashMap
     * @return
     * @throws Exception 
     */
    public HashMap<Long, ArrayList<Object>> getStatusDefinition(boolean selectAll) throws Exception{
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("StatusDefinition");
        // Each selectAll value has its own cache name, so the active map and the full map are
        // built and stored separately, both registered with the StatusDefinition table.
        String cacheName = selectAll ? "ALL_STATUSES" : "ACTIVE_STATUSES";
        HashMap<Long, ArrayList<Object>> statuses = (HashMap) CacheManager.getCacheRepository().getFromCache(cacheName, tableNames, true);
        // On a cache miss the map is built from the database and stored, filtering on ISDELETED
        // false when selectAll is false. Each value list holds STATUSNAME at index 0 and
        // STATUSCOLOR at index 1, which getStatusID and getTrimmedStatusForAPI read by position.
        if (statuses == null) {
            Criteria cr = null;
            if(!selectAll){
                cr = new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"), Boolean.FALSE, 0);
            }
            DataObject statusDO = getStatusDO(cr, null);
            Iterator itr = statusDO.getRows("StatusDefinition");
            Row row;
            Long statusId;
            ArrayList<Object> statusDetails;
            statuses = new HashMap<Long, ArrayList<Object>>();
            while (itr.hasNext()) {
                row = (Row) itr.next();
                statusId = (Long) row.get("STATUSID");
                statusDetails = new ArrayList<Object>();
                statusDetails.add(row.get("STATUSNAME"));
                statusDetails.add(row.get("STATUSCOLOR"));
                statuses.put(statusId, statusDetails);
            }
            CacheManager.getCacheRepository().addToCache(cacheName, statuses, tableNames);
        }
        // A shallow clone lets callers add or remove keys without altering the cached map, but the
        // value lists are still shared with the cache, so editing them would change the cached
        // data.
        return (HashMap) statuses.clone();
    }
    
    /**
     * A utility method to get the statusId by passing the name of the status
     * @param statusName
     * @param currentStatusId to check for getting reference of the inactive status
     * @return
     * @throws Exception 
     */
    public Long getStatusID(String statusName,Long currentStatusId) throws Exception{
        // Compares names case-insensitively and returns the first matching key in HashMap
        // iteration order, so when two names differ only in case, which one wins is not fixed. A
        // null statusName matches nothing and gives null. currentStatusId lets a deleted current
        // status still be found by name.
        HashMap<Long, ArrayList<Object>> statuses = getActiveStatusDefinition(currentStatusId);
        for(Map.Entry entry : statuses.entrySet()) {
           ArrayList<Object> statusDetail = (ArrayList) entry.getValue();
           String name = (String)statusDetail.get(0);
           if(name.equalsIgnoreCase(statusName)){
               return (Long) entry.getKey();
           }
        }
        return null;
    }
    
    /**
     * A utility method to embed the statusDeatils to a JSONObject
     * @param statusId
     * @param selectAll
     * @return
     * @throws org.json.JSONException
     * @throws Exception 
     */
    public org.json.JSONObject getTrimmedStatusForAPI(Long statusId, Boolean selectAll) throws Exception{
        // Returns null when statusId is null or not in the chosen map; a null selectAll cannot be
        // unboxed for getStatusDefinition and throws.
        org.json.JSONObject statusJSON = null;
        if(statusId != null){
            HashMap<Long, ArrayList<Object>> statuses = getStatusDefinition(selectAll);
            if (statuses.containsKey(statusId)) {
                ArrayList<Object> list = statuses.get(statusId);
                Object color = list.get(1);
                // A null or empty color becomes JSONObject.NULL, so the JSON carries an explicit
                // null rather than an empty string.
                statusJSON = new org.json.JSONObject().put("id", statusId).put("name", list.get(0)).put("color", ((color != null && !"".equals(color)) ? color : org.json.JSONObject.NULL));
            }   
        }
        return statusJSON;
    }
    
    public HashMap getStatusWithInternalName(String internalName) throws Exception{
        // Filters the cached StatusDefinition data object by INTERNALNAME and returns id and name;
        // if several rows match, the last one iterated overwrites the earlier ones. No match or an
        // error yields an empty map.
        HashMap statusMap = new HashMap();
        try {
            DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
            Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), internalName, 0);
            Iterator itr = stDO.getRows("StatusDefinition", statusCr);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                statusMap.put("id", row.get("STATUSID"));
                statusMap.put("name", row.get("STATUSNAME"));
            }
        } catch (Exception ex) {
                ex.printStackTrace();
        }
        return statusMap;
    }
    
    public HashMap getAllCompletedStatus(Boolean excludeResolved) throws Exception {
        // Defaults selectAll to false, so only statuses with ISDELETED false are returned.
        return getAllCompletedStatus(excludeResolved, false);
    }
    
    /**
     * Gets ids of statuses which has isPending=false 
     * param: excludeResolved: To exclude Resolved status from being returned which has isPending=false
     * @return
     * @throws Exception
     */
    public HashMap getAllCompletedStatus(Boolean excludeResolved, boolean selectAll) throws Exception {
        // Maps STATUSID to STATUSNAME for non-pending statuses, narrowed by STATUSSTOPCLOCK false
        // when excludeResolved is set and by ISDELETED false unless selectAll is true. Errors,
        // including a null excludeResolved failing to unbox, are logged and return whatever was
        // collected so far.
        HashMap completedStatusIDMap = new HashMap();
        try {
            DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
            Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), false, 0);
            if (excludeResolved) {
                Criteria statusStopCr = new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), false, 0);
                statusCr = statusCr.and(statusStopCr);
            }
            if(!selectAll){
                statusCr = statusCr.and(new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"), false, 0));
            }
            Iterator itr = stDO.getRows("StatusDefinition", statusCr);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                completedStatusIDMap.put(row.get("STATUSID"), row.get("STATUSNAME"));
            }
            LOGGER.log(Level.FINE, "Completed Status IDs are : {0}", completedStatusIDMap);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while getting completed status IDs : {0}", completedStatusIDMap);
            ex.printStackTrace();
        }
        return completedStatusIDMap;
    }
    
    /**
     * Return the id of the lifecycles which has the given status node having this node id given as input
     * @param nodeEntityId
     * @return
     * @throws Exception 
     */
    public HashMap getLifeCyclesHavingStatus(Long nodeEntityId) throws Exception{
        
        // Joins Node to Lifecycle_Node_Map to Lifecycle on NODEID and LIFECYCLEID, keeps nodes
        // whose ENTITY is status and whose ENTITYID matches, and maps each LIFECYCLEID to its
        // NAME. When no node matches, the data object has no Lifecycle table and an empty map is
        // returned.
        HashMap lifecycles = new HashMap();
        SelectQuery nodeQuery = new SelectQueryImpl(Table.getTable("Node"));
        Join lcNodeJoin = new Join("Node", "Lifecycle_Node_Map", new String[]{"NODEID"}, new String[]{"NODEID"}, 1);
        nodeQuery.addJoin(lcNodeJoin);
        Join lcJoin = new Join("Lifecycle_Node_Map", "Lifecycle", new String[]{"LIFECYCLEID"}, new String[]{"LIFECYCLEID"}, 1);
        nodeQuery.addJoin(lcJoin);
        nodeQuery.addSelectColumn(Column.getColumn("Node", "*"));
        nodeQuery.addSelectColumn(Column.getColumn("Lifecycle_Node_Map", "*"));
        nodeQuery.addSelectColumn(Column.getColumn("Lifecycle", "*"));
        Criteria nodeCriteria = new Criteria(Column.getColumn("Node", "ENTITY"), "status", 0, false);
        nodeCriteria = nodeCriteria.and(new Criteria(Column.getColumn("Node", "ENTITYID"), nodeEntityId, 0));
        nodeQuery.setCriteria(nodeCriteria);
        DataObject nodeDO = DataAccessUtil.getInstance().get(nodeQuery);
        if (nodeDO != null && nodeDO.containsTable("Lifecycle")) {
            Iterator<Row> lcIter = nodeDO.getRows("Lifecycle");
            while (lcIter.hasNext()) {
                Row lcRow = lcIter.next();
                Long lifeCycleId = (Long) lcRow.get("LIFECYCLEID");
                String name = (String) lcRow.get("NAME");
                lifecycles.put(lifeCycleId, name);
            }
        }
        return lifecycles;
    }
    
     /**
      * Acts only on requests whose WorkOrderStates STATUSID equals statusId; a null statusId does
      * nothing. A null userId falls back to the system user, whose locale then picks the history
      * text. stopTimer true holds each request and false unholds it; a null stopTimer throws on
      * unboxing. History rows are gathered in one data object and added once, and the woDO passed
      * to every requestHoldOperation call is written back with a single update.
      */
     public void handleHoldUnHoldOperationForStatusUpdate(Long statusId, Boolean stopTimer, Long userId) throws Exception{
                
        if(statusId != null){
            if(userId==null){
            userId=HdServiceDeskUtil.getInstance().getSystemUser();
            }
            Criteria c = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),statusId,0);
            DataObject woDO = WorkOrderUtil.getInstance().getForWorkOrderPersonality(c);
            if (!woDO.isEmpty() && woDO.containsTable("WorkOrder")) {
                LOGGER.log(Level.INFO, "The edited status had some requests");
                Iterator iter = woDO.get("WorkOrder", "WORKORDERID");
                DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
                Locale locale = ResourcesUtil.getInstance().getLocale(userId);
                SDResourceBundle bnd = new SDResourceBundle(locale);
                if(stopTimer){ 
                    LOGGER.log(Level.INFO, "It perform Onhold operation");
                    while (iter.hasNext()) {
                    Long idwo = (Long) iter.next();
                    WorkOrderUtil.getInstance().requestHoldOperation(idwo, woDO, "hold", null,statusId.toString());
                    SetHistory(historyDO, idwo, userId,"REQHOLD",bnd.getString("sdp.admin.StatusAction.edit.stopTimer"));
                }       
                }else{
                    LOGGER.log(Level.INFO, "It perform the Unhold operation");
                    while (iter.hasNext()) {
                    Long idwo1 = (Long) iter.next();
                    WorkOrderUtil.getInstance().requestHoldOperation(idwo1, woDO, "unhold", null, statusId.toString());
                    // After unholding, reads SLA, due times, site and catalog flag from that
                    // request's WorkOrder row in woDO; escalations are repopulated only when an
                    // SLAID is set.
                    Row woRow = woDO.getRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), idwo1, 0));
                    Long slaId = (Long) woRow.get("SLAID");
                    if (slaId != null) {
                        Long dueByTime = (Long) woRow.get("DUEBYTIME");
                        Long frDueByTime = (Long) woRow.get("FR_DUETIME");
                        Long siteId = (Long) woRow.get("SITEID");
                        Boolean isServiceRequest = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
                        WorkOrderUtil.getInstance().populateRequestEscalations(idwo1, slaId, dueByTime, frDueByTime, siteId, isServiceRequest, Boolean.TRUE, Boolean.FALSE, false);
                    }
                        SetHistory(historyDO, idwo1, userId, "REQUNHOLD", bnd.getString("sdp.admin.StatusAction.edit.startTimer"));
                    }
                }
                // History is added before the work orders are updated, so an exception while
                // adding it skips the update.
                ResourcesUtil.getInstance().add(historyDO);
                WorkOrderUtil.getInstance().update(woDO);
            }
        }
    }
     
     /**
      * Appends one WorkOrderHistory row stamped with the current time in milliseconds to
      * historyDO; nothing is written until the caller adds historyDO.
      */
     private void SetHistory(DataObject historyDO,Long woID,Long userID,String operation, String desc) throws Exception{
                    
        LOGGER.log(Level.INFO, "Inside SetHistory");
        Row historyRow = new Row("WorkOrderHistory");
        historyRow.set("WORKORDERID", woID);
        historyRow.set("OPERATIONOWNERID", userID);
        historyRow.set("DESCRIPTION", desc);
        historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
        historyRow.set("OPERATION", operation);
        historyDO.addRow(historyRow);
     }
     
    /**
     * True only when the row with this statusId has one of the seven built-in internal names
     * listed below; a custom status, or an ID not in the data object, gives false.
     */
    public Boolean isDefaultStatus(Long statusId) throws Exception {
        DataObject statusDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        ArrayList defaultStatusInternalNames = new ArrayList();
        defaultStatusInternalNames.add("Open");
        defaultStatusInternalNames.add("Onhold");
        defaultStatusInternalNames.add("Assigned");
        defaultStatusInternalNames.add("In Progress");
        defaultStatusInternalNames.add("Resolved");
        defaultStatusInternalNames.add("Closed");
        defaultStatusInternalNames.add("Cancelled");
        
        Criteria defaultStatusCriteria = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), defaultStatusInternalNames.toArray(), 8);
        defaultStatusCriteria = defaultStatusCriteria.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, 0));
        Row statusRow = statusDO.getRow("StatusDefinition", defaultStatusCriteria);
        if (statusRow != null) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
    
    /**
     * Trims the name, checks it case-insensitively against the seven built-in names, and only then
     * looks it up by INTERNALNAME; " Closed " becomes "Closed" and is found if a status has that
     * internal name. A null or non-matching name returns false without a lookup, and errors are
     * logged and also give false.
     */
    public Boolean isDefaultStatusNamePresent(String name) throws Exception {
        
        Boolean isDefaultValuePresent=Boolean.FALSE;
        name = (name!=null && !"".equals(name)) ? name.trim() : name;
        
        try {
            if("Open".equalsIgnoreCase(name) || "Onhold".equalsIgnoreCase(name) 
                    || "Assigned".equalsIgnoreCase(name) ||  "In Progress".equalsIgnoreCase(name) || 
                    "Resolved".equalsIgnoreCase(name) || "Closed".equalsIgnoreCase(name) 
                    || "Cancelled".equalsIgnoreCase(name)){
                DataObject statusDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
                Criteria defaultStatusCriteria = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), name, 0);
                Row statusRow = statusDO.getRow("StatusDefinition", defaultStatusCriteria);
                if (statusRow != null) {
                    isDefaultValuePresent=  Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while checking whether status name is default or not");
            e.printStackTrace();
        }
        return isDefaultValuePresent;
    }
}
