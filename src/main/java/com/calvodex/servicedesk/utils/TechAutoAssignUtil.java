/*
 * Chooses a technician owner for a work order from the TECHAUTOASSIGN settings, and loads and
 * saves those settings for the admin screen. Round robin and load balancing both start from
 * getEligibleTechs. It takes the queue's or the site's technicians, drops unavailable and excluded
 * ones, and can keep only online ones. The chosen ID is then set as OWNERID on the WorkOrderStates
 * row of the DataObject passed in. Round robin also records each assignment through
 * updateLATTable, in the Tech_Last_Assign_Time table and in a static map keyed
 * "helpdeskID_techID", which getTechIDVec refills from the table when it is empty. Stored
 * Auto_Assign_Exceptions rows become one Criteria through getTAAExceptionCriteria, and
 * getTAASettings and updateTAASettings convert between those rows and JSON.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.LeaveUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.query.util.WorkOrderSelectQueryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The rule and field TreeMaps belong to each instance and are built lazily. The last-assigned-time
 * map is static, so every instance and helpdesk shares it, and helpdesks are kept apart only by
 * the key prefix.
 */
public class TechAutoAssignUtil {

    /**
     * Singleton filled by the first getInstance call and returned by every later call.
     */
    public static TechAutoAssignUtil taaUtilObj=null;
    
    public Logger logger = Logger.getLogger(getClass().getName());
    /**
     * Last assignment time in epoch milliseconds, keyed "helpdeskID_techID" (for example "3_42"
     * for tech 42 in helpdesk 3). It mirrors Tech_Last_Assign_Time rows and is written by
     * updateLATTable and by getTechIDVec's reload, and cleared per helpdesk by
     * deleteAllLATEntries.
     */
    private static ConcurrentHashMap<String, Long> techLastAssignedTimeMap;
        
    /**
     * Building an instance replaces the static map with an empty one, so any cached times are
     * dropped and getTechIDVec reloads them from the table on its next call.
     */
    protected TechAutoAssignUtil() throws Exception
    {
        techLastAssignedTimeMap = new ConcurrentHashMap<>();
    }

    /**
     * First asks ServiceDeskUtil for an object registered under "TECHAUTOASSIGN_UTIL" and casts it
     * to this type, so that object may be a subclass overriding the protected hooks. This class is
     * constructed only when nothing is registered, and the result is kept for every later call.
     */
    public static TechAutoAssignUtil getInstance() throws Exception {
        if (taaUtilObj == null) {
            taaUtilObj = (TechAutoAssignUtil) ServiceDeskUtil.getInstance().getUtilClassInstance("TECHAUTOASSIGN_UTIL", null);
            if (taaUtilObj == null) {
                taaUtilObj = new TechAutoAssignUtil();
            }
        }
        return taaUtilObj;
    }

    //Table attributes
    static String taaCategory = "TECHAUTOASSIGN";
    /**
     * Parameter names under the TECHAUTOASSIGN GlobalConfig category. updateTAASettings finds its
     * rows by them and getEligibleTechs reads assignToOnlineTechsOnly. Several check methods below
     * repeat the same names as string literals, so a rename must be made in both places.
     */
    static String enableTAAParameter = "ENABLE_TECH_AUTO_ASSIGN";
    static String excludeTechParam = "EXCLUDE_FEW_TECHS";
    static String applyWhileAddParam = "APPLY_TAA_WHILE_ADD";
    static String applyWhileEditParam = "APPLY_TAA_WHILE_EDIT";
    static String applyWhileAddToParam = "APPLY_TAA_WHILE_ADD_TO";
    static String taaModelParam = "AUTO_ASSIGN_MODEL";
    static String allowExceptionParam = "ALLOW_EXCEPTIONS";
    static String excludeTechQIdParam = "TAA_EXCLUDE_TECH_QUERYID";

    static String assignToOnlineTechsOnly = "ASSIGN_TO_ONLINE_TECHS_ONLY";
    /**
     * Maps rule numbers, held as strings, to the column names stored in RULE_STRING. Its reverse,
     * revRuleStringMap, lets getCriteria go from a stored name back to the number that
     * getCriteriaColumn switches on.
     */
    TreeMap ruleStringMap=null;
    TreeMap revRuleStringMap=null;
    /**
     * UI field names, condition labels and operator labels, keyed by the stored values, together
     * with their reverses. initMapForServlet refills them before getTAASettings or
     * updateTAASettings reads them.
     */
    TreeMap fieldsMap=null;
    TreeMap conditionsMap=null;
    TreeMap operatorMap=null;
    TreeMap reverserfieldsMap=null;
    TreeMap reverseconditionaMap=null;
    TreeMap reverseoperatorMap=null;
    
    /**
     * Runs its body only once per instance because of the null check, so "32"/ACCOUNTID is added
     * only if isMSPOrSCP is true at that first call. getCriteriaColumn as written has cases only
     * for 9 to 12 and 53 to 55.
     */
    private void initRuleStringMap() throws Exception
    {
        if(ruleStringMap == null)
        {
            ruleStringMap = new TreeMap();
            ruleStringMap.put("9", "PRIORITYID");
            ruleStringMap.put("10", "CATEGORYID");
            ruleStringMap.put("11", "LEVELID");
            ruleStringMap.put("12", "MODEID");
            ruleStringMap.put("53", "REQUESTTYPEID");
            ruleStringMap.put("54", "SITEID");
            ruleStringMap.put("55", "QUEUENAME");
            if(ServiceDeskUtil.getInstance().isMSPOrSCP()){
	           ruleStringMap.put("32", "ACCOUNTID");
	        }
            // The reverse map turns a stored name such as "CATEGORYID" back into "10" for
            // getCriteria.
            revRuleStringMap = (TreeMap) HdServiceDeskUtil.getInstance().reverseMap(ruleStringMap);
        }
    }
    
    /**
     * Resolves the cached excluded-tech IDs into a technician DataObject for display. When no tech
     * is listed it returns null rather than an empty object, and getTAASettings then reads AaaUser
     * rows from it to build techArray.
     */
    public DataObject getExcludedTechDO() throws Exception {
        DataObject dataObj = null;
        ArrayList exclTechArrayList = getExcludedTechCache();
        if (!exclTechArrayList.isEmpty()) {
            int arrayLength = exclTechArrayList.size();
            // Unboxes the cached Long IDs into the primitive array the Criteria takes. Comparator
            // 8 is the code getCriteriaComparator uses for IS over several values, so the query
            // matches any of these IDs.
            long[] eligTechArr = new long[arrayLength];
            for (int i = 0; i < arrayLength; i++) {
                eligTechArr[i] = (Long) exclTechArrayList.get(i);
            }
            Criteria viewCrit = new Criteria(Column.getColumn("SDUser", "USERID"), eligTechArr, 8);
            // The technician select query from AdminSelectQueryUtil supplies the tables and joins;
            // this method adds only the ID filter, the row range and the contact column.
            SelectQuery sql = AdminSelectQueryUtil.getInstance().getTechSelectQuery(viewCrit, null);
            // Limits the result to as many rows as there are IDs, starting at offset 0; for
            // example, three excluded techs read at most three rows.
            Range range = new Range(0, arrayLength);
            sql.setRange(range);
            sql.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
            dataObj = ResourcesUtil.getInstance().get(sql);
        }
        logger.log(Level.FINE, "returning from getExcludedTechDO::{0}", dataObj);
        return dataObj;
    }

    /**
     * Returns the TAA Settings as DataObject from GlobalConfig table.
     * @return DataObject
     * @throws Exception
     */
    public DataObject getTAASettingsFromGC() throws Exception {
        // Reads the category's rows straight from the database, not from the GlobalConfig cache,
        // so updateTAASettings edits current rows and writes them back.
        Criteria c = new Criteria(new Column("GlobalConfig", "CATEGORY"), taaCategory, 0);
        return ResourcesUtil.getInstance().get("GlobalConfig", c);
    }

    /**Saves the Technicians ID for a Query and returns the QueryID
     * @param techArr
     * @return QueryID
     * @throws Exception
     */
    public Long saveTechsAndGetQueryID(long[] techArr) throws Exception {
        // Stores a select query over PortalTechnicians for the given users instead of storing the
        // IDs themselves. getExcludedTechCache later reloads that query by the returned QUERYID,
        // and updateTAASettings saves the ID under TAA_EXCLUDE_TECH_QUERYID.
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
        sqi.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
        sqi.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
        Criteria queryCriteria = new Criteria(Column.getColumn("PortalTechnicians", "USERID"), techArr, 8);
        sqi.setCriteria(queryCriteria);
        DataObject dataobject = ResourcesUtil.getInstance().constructDataObject();
        // QUERYID is read from this row after add() has stored the DataObject.
        Row row = QueryUtil.addSelectQueryIntoDO(sqi, dataobject);
        ResourcesUtil.getInstance().add(dataobject);
        Long queryID = (Long) row.get("QUERYID");
        logger.log(Level.FINE, "The queryID to be store is :{0}", queryID);
        return queryID;
    }

    /**Delete all Entries from Tech_Last_Assign_Time Table and clear this helpdesk's entries from the HashMap.
     * @throws Exception
     */
    public void deleteAllLATEntries() throws Exception {
    	Long helpdeskID = MDHThreadLocal.getHelpdesk();
        // Comparator 1 with a null value is the IS_NOT code of getCriteriaComparator, so this
        // matches every Tech_Last_Assign_Time row with a TECHNICIANID. The map below, by contrast,
        // loses only the keys of the current helpdesk.
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Tech_Last_Assign_Time", "TECHNICIANID"), null, 1));
        // The trailing underscore keeps helpdesk 1 from also matching helpdesk 12: "1_" is not a
        // prefix of "12_5".
        String helpdeskIdStr = helpdeskID+"_";
        if(techLastAssignedTimeMap != null && !techLastAssignedTimeMap.isEmpty())
        {
            // Removing keys while iterating is allowed here because ConcurrentHashMap iterators
            // are weakly consistent and never throw ConcurrentModificationException.
            for (String key : techLastAssignedTimeMap.keySet()) {

                if(key.startsWith(helpdeskIdStr))
                {
                    techLastAssignedTimeMap.remove(key);
                }

            }
        }
    }

    /**Get TAAModel from GlobalConfig table
     * @return (TAAModel as a String)
     */
    public String getTAAModel() {
        // Returns "" rather than null when the cache is empty, the row is missing or a lookup
        // throws, so callers can call equals on the result. Callers compare it with "Round Robin".
        String model = "";
        try {
            Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "TECHAUTOASSIGN", 0);
            c = c.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AUTO_ASSIGN_MODEL", 0));
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            // Reads the cached GlobalConfig DataObject and filters it in memory with the two-part
            // criteria.
            if (!globalConfigDO.isEmpty()) {
                Row TAAModelRow = globalConfigDO.getRow("GlobalConfig", c);
                if (TAAModelRow != null) {
                    model = ((String) TAAModelRow.get("PARAMVALUE"));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " Exception in getTAAModel {0}", ex);
        }
        logger.log(Level.FINE, " TAAModel returning from getTAAModel : {0} ", model);
        return model;
    }

    /**This method applies Round Robin Model to the Work order table using the woDO & return TechID.
     * if queueID is present then the eligible techs are taken from the queue's technicians.
     * if queueID is null then the eligible techs are taken from the technicians of the site.
     * @param woDO
     * @param timeToAssign
     * @return (decided techID)
     * @throws Exception
     */
    public Long applyRoundRobin(DataObject woDO, Long timeToAssign) throws Exception {
        // A WorkOrder_Queue row takes precedence: when it is present siteID stays null even if a
        // WorkOrder row exists, so getEligibleTechs uses the queue's technicians.
        Long queueID = null;
        Long siteID = null;
        Long techID = null;

        //Checking if the queue field is enabled,get the eligibile Tech from queue_Technician table.
        if (woDO.containsTable("WorkOrder_Queue")) {
            Row woQRow = woDO.getRow("WorkOrder_Queue");
            queueID = (Long) woQRow.get("QUEUEID");
        } else if (woDO.containsTable("WorkOrder")) {
            Row woRow = woDO.getRow("WorkOrder");
            siteID = (Long) woRow.get("SITEID");
        }
       Vector eligTechs = getEligibleTechs(woDO, queueID, siteID, timeToAssign); //get the eligible Tech from the getEligibleTech Method.
        if (!eligTechs.isEmpty()) {//if there are eligible techs.
            // Holds this helpdesk's techs that already have a recorded assignment time; the map is
            // reloaded from the table if it is empty.
            Vector techIDs = getTechIDVec(); //get the LastRequestAssignedTech ID vector.
            if (!techIDs.isEmpty()) { // if the vector is not empty.
                // The clone keeps eligTechs whole, because getTechWithOldestAssTime still needs
                // the full list when every eligible tech has a record. Example: eligible [7, 8, 9]
                // with records for 7 and 8 leaves [9], so 9 is chosen as never assigned; with
                // records for all three, the oldest time wins.
                Vector eligTechs_clone = (Vector) eligTechs.clone();
                eligTechs_clone.removeAll(techIDs); 
                if (eligTechs_clone.isEmpty()) { //every eligible tech has been assigned before, so pick the one with the oldest assigned time.
                    techID = getTechWithOldestAssTime(eligTechs);
                } else {
                    // Among techs with no record, the first in eligTechs order is chosen.
                    techID = (Long) eligTechs_clone.get(0);
                }
            } else { //if the vector of Tech techIDs is empty. pick the 1st eligible Tech as the ownerID & and make an entry to the LATTable.
                // With no records at all, the first eligible tech is chosen; that order comes from
                // getEligibleTechs.
                techID = (Long) eligTechs.get(0);
            }
        }
        // Only a tech that was found is written and recorded; with no eligible techs the work
        // order is left untouched and null is returned.
        if (techID != null) {
            assignTechAndUpdateTable(woDO, techID); //assigns owner for the workorder and updates the LATTable.
        }
        return techID;
    }

    /**Delete the older entries & add new entry.
     * we delete entries by using techID as criteria since LASTREQASSIGNEDTIME is not unique column.
     * @param techID
     */
    public synchronized void updateLATTable(Long techID) {
        try {
            // One timestamp is used for both the row and the map so the two agree.
            Long assignedTime = new Long(System.currentTimeMillis());
            Long helpdeskID = MDHThreadLocal.getHelpdesk();
            String helpdeskID_techID = helpdeskID + "_" + techID;
            DataObject techDO = ResourcesUtil.getInstance().constructDataObject();
            Row newRow = new Row("Tech_Last_Assign_Time");
            newRow.set("TECHNICIANID", techID);
            newRow.set("LASTREQASSIGNEDTIME", assignedTime);
            techDO.addRow(newRow);
            logger.log(Level.FINE, "Updating the LATTable {0}", techDO);
            // Every existing row for this tech is deleted before the add, leaving one row per
            // technician. The delete matches on TECHNICIANID alone.
            Criteria crit = new Criteria(Column.getColumn("Tech_Last_Assign_Time", "TECHNICIANID"), techID, 0);
            ResourcesUtil.getInstance().delete(crit);
            ResourcesUtil.getInstance().add(techDO);
            techLastAssignedTimeMap.put(helpdeskID_techID, assignedTime);
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception in updateLATTable :: {0}", e);
        }
    }

    /**Assigns the tech to the work order and updates the Tech_Last_Assign_Time table.
     * @param woDO
     * @param techID
     */
    public void assignTechAndUpdateTable(DataObject woDO, Long techID) {
        // Sets the owner before recording the time. Both steps log their own failures instead of
        // throwing them.
        assignTechToWorkOrder(woDO, techID);
        updateLATTable(techID);
    }

    /**Assigns the ParticipantID present in techID to the Workorder_States table using the DO.
     * @param woDO
     * @param techID (ParticipantID)
     */
    public void assignTechToWorkOrder(DataObject woDO, Long techID) {
        // Changes only the WorkOrderStates row inside woDO; nothing here saves woDO.
        try {
            Row wosRow = woDO.getRow("WorkOrderStates");
            wosRow.set("OWNERID", techID);
            // ASSIGNEDTIME uses the same millisecond clock that updateLATTable uses.
            wosRow.set("ASSIGNEDTIME", new Long(System.currentTimeMillis())); //No i18N
            woDO.updateRow(wosRow);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " Exception in assignTechToWorkOrder:: {0}", ex);
        }
    }

    /**get the tech_id which has not been assigned a request since long time by comparing the HashMap
     * @param eligTechs
     * @return TechID
     */
    public Long getTechWithOldestAssTime(Vector eligTechs) {
        // Linear scan for the smallest stored time among the eligible techs. Techs with no map
        // entry are skipped, and null is returned if none has one. Example: times 7→100, 8→50,
        // 9→80 give 8. On equal times the earlier tech in the list is kept, because the comparison
        // is strict.
        Long techId = null;
        try {
            Long oldestAssignedTime = 0L;
            for (int i = 0; i < eligTechs.size(); i++) {
                Long eligibleTech = (Long) eligTechs.get(i);
                Long helpdeskID = MDHThreadLocal.getHelpdesk();
                String helpdeskID_eligibleTech = helpdeskID + "_" + eligibleTech;
                if (techLastAssignedTimeMap.containsKey(helpdeskID_eligibleTech)) {
                    // The first tech with a record sets the starting value, because the initial 0
                    // would be smaller than any real time.
                    if (techId != null) {
                        if ((techLastAssignedTimeMap.get(helpdeskID_eligibleTech)).longValue() < oldestAssignedTime) {
                            techId = eligibleTech;
                            oldestAssignedTime = techLastAssignedTimeMap.get(helpdeskID_eligibleTech);
                        }
                    } else {
                        techId = eligibleTech;
                        oldestAssignedTime = techLastAssignedTimeMap.get(helpdeskID_eligibleTech);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " Exception in getTechWithOldestAssTime :: {0}", ex);
        }
        logger.log(Level.INFO, "returning TechID from getTechWithOldestAssTime: {0}", techId);
        return techId;
    }

    /**get the vector of techIDs from the HashMap.
     * @return Vector
     */
    public Vector getTechIDVec() {
        // Returns the IDs of techs with a recorded time for the current helpdesk. When the whole
        // map is empty, it is refilled from every Tech_Last_Assign_Time row under the current
        // helpdesk's prefix, and those rows' IDs are returned. Returns null if any step throws.
        try {
            Long helpdeskID = MDHThreadLocal.getHelpdesk();
            String splitStr = "_";
            Vector techIDVec = new Vector();
            // The map path and the reload path are exclusive: the table is read only when the map
            // holds no entries at all.
            if(techLastAssignedTimeMap != null && !techLastAssignedTimeMap.isEmpty()){
                //keys are helpdeskID_techID; only this helpdesk's techs are taken.
                for (String key : techLastAssignedTimeMap.keySet()) {
                    String helpdeskStr = helpdeskID+"_";
                    
                    if(key.startsWith(helpdeskStr))
                    {
                        // For key "3_42", indexOf("_") is 1 and substring(2) is "42".
                        int start_index_value = key.indexOf(splitStr, 0);
                        String techIdStr = key.substring(start_index_value + 1); 
                        Long techId = new Long(techIdStr);
                        techIDVec.add(techId);
                    }
                }
            }else{
                // Locks the same object as updateLATTable, so a reload does not interleave with a
                // write.
                synchronized (this) {
                    // Rows come sorted oldest first, so a reloaded vector lists the longest-idle
                    // tech first. Vectors built from the map follow the map's iteration order
                    // instead.
                    DataObject dataObject = getTechIdAndLastAssignTimeDO(); //gets the techIDs from LATTable.
                    Iterator techIter = dataObject.getRows("Tech_Last_Assign_Time");
                    while (techIter.hasNext()) {
                        Row techRow = (Row) techIter.next();
                        Long techUserID = (Long) techRow.get("TECHNICIANID"); //gets the TechID for each row.
                        techIDVec.add(techUserID);
                        String helpdeskID_techUserID = helpdeskID + "_" + techUserID;
                        // Each loaded row is cached under the current helpdesk's prefix, so later
                        // calls take the map path.
                        techLastAssignedTimeMap.put(helpdeskID_techUserID, (Long) techRow.get("LASTREQASSIGNEDTIME"));
                    }
                }
            }
            logger.log(Level.FINE, " getTechIDVec-->> returning TechIDVec : {0}", techIDVec);
            return techIDVec;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " Exception in getTechIDVec,returning null {0}", ex);
            return null;
        }
    }


    /**get the DO of Tech_Last_Assign_Time table sorted in ascending order of LASTREQASSIGNEDTIME.
     * @return DataObject
     */
    public DataObject getTechIdAndLastAssignTimeDO() {
        try {
            // Reads every row with all columns; returns null when the query throws.
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Tech_Last_Assign_Time"));
            SortColumn sc = new SortColumn(Column.getColumn("Tech_Last_Assign_Time", "LASTREQASSIGNEDTIME"), true);
            sql.addSortColumn(sc);
            sql.addSelectColumn(Column.getColumn("Tech_Last_Assign_Time", "*"));
            DataObject techDO = DataAccessUtil.getInstance().get(sql);
            logger.log(Level.FINE, "  returning TechDO from getTechIdAndLastAssignTimeDO : {0} ", techDO);
            return techDO;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " Exception in getTechIdAndLastAssignTimeDO,returning null {0}", ex);
            return null;
        }
    }

    /**Gets the eligible technicians for the workorder. If exclusion and availability is enabled then remove the excludedTechIDs & unAvailableTechs from the eligTechs.
     * @param queueID
     * @return Vector of eligible Tech_IDs
     * @throws Exception
     */
    public Vector getEligibleTechs(DataObject woDO, Long queueID, Long siteID, Long timeToAssign) throws Exception {
        // The empty vector is replaced in both branches below.
        Vector eligibleTechs = new Vector();

        //get the techs of the queue if a queue is set, else the techs of the site.
        if (queueID != null) {
            // Queue techs come from the cached Queue_Technician DataObject and site techs from
            // getTechniciansForSite. Each branch applies the availability and exclusion filters
            // itself; the online filter below then applies to either result.
            eligibleTechs = getEliglibleQueueTech(woDO, queueID, timeToAssign);
        } else {
            eligibleTechs = getEligibleSiteTech(woDO, siteID, timeToAssign);
        }

        // When ASSIGN_TO_ONLINE_TECHS_ONLY is true, the list is replaced by its online subset, so
        // its order becomes the order that query returns.
        if (ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral(taaCategory, assignToOnlineTechsOnly)) {
            eligibleTechs = getOnlineTechsForAutoAssign(eligibleTechs);
        }

        logger.log(Level.INFO, "Returning eligibleTechs from getEligibleTechs : {0}", eligibleTechs);
        return eligibleTechs;
    }

    /**get the eligible techs of the site.
     * @param siteID
     * @return Vector of elig_TechID
     * @throws Exception
     */
    public Vector getEligibleSiteTech(DataObject woDO, Long siteID, Long timeToAssign) throws Exception {
        // The unavailable and excluded lists stay empty unless their GlobalConfig switches are on,
        // which makes the removal blocks below do nothing.
        HashSet unAvailableTechs = new HashSet();

        if(isAvailabilityConsidered())
        {
            unAvailableTechs = getUnAvailableTechs(woDO, timeToAssign);//get techs who are unavailable from DateUnavailability table.
        }
        ArrayList excludedTechs = new ArrayList();
        if(isExclusionEnabled())
        {
        	excludedTechs = getExcludedTechCache();
        }
        Vector techVector = new Vector();
        Map techsInSite = new HashMap();

        // Copied into a new HashMap so the removals below act on this copy only. Its keys are the
        // tech IDs used from here on.
        techsInSite.putAll(ServiceDeskUtil.getInstance().getTechniciansForSite(siteID));

        if (!unAvailableTechs.isEmpty()) {
            Iterator unavailItr = unAvailableTechs.iterator();
            while (unavailItr.hasNext()) {
                techsInSite.remove(unavailItr.next());
            }
        }

        if (!excludedTechs.isEmpty()) {
            // TECHNICIAN_CRITERIA decides how the list is read: "EXCLUDE" removes the listed
            // techs, and any other value keeps only the listed techs. Example: site techs {1, 2,
            // 3} with list [2] give {1, 3} under EXCLUDE and {2} otherwise.
            String criteria = GlobalConfigUtil.getInstance().getGlobalConfigValue("TECHNICIAN_CRITERIA", "TECHAUTOASSIGN");
            if ("EXCLUDE".equals(criteria)) {

                for (int i = 0; i < excludedTechs.size(); i++) {
                    techsInSite.remove((Long) excludedTechs.get(i));
                }
            } //otherwise keep only the listed techs
            else {
                // Iterates over a copy's key set while removing from techsInSite, so the
                // collection behind the iterator never changes during the loop.
                Map temp = new HashMap();
                temp.putAll(techsInSite);
                Set s = temp.keySet();
                Iterator value = s.iterator();
                while (value.hasNext()) {
                    // Each key is turned into a Long through its string form, so contains()
                    // compares Long values against the Long IDs in the list.
                    Long temp2 = Long.parseLong(value.next().toString());
                    if (!excludedTechs.contains(temp2)) {
                        techsInSite.remove(temp2);
                    }
                }

            }
        }

        // The vector follows HashMap iteration order, which is not a ranking.
        Iterator techsInSiteItr = techsInSite.keySet().iterator();
        while (techsInSiteItr.hasNext()) {
            techVector.add(techsInSiteItr.next());
        }
        logger.log(Level.INFO, "Returning eligibleSiteTechs from getEligibleSiteTech : {0}", techVector);
        return techVector;
    }

    /**get the eligible techs from the queue_Technician Table.
     * @param queueID
     * @return Vector of elig_TechID
     * @throws Exception
     */
    public Vector getEliglibleQueueTech(DataObject woDO, Long queueID, Long timeToAssign) throws Exception {
        // Applies the same filters as getEligibleSiteTech, but as criteria on the cached
        // Queue_Technician DataObject instead of map removals.
        HashSet unAvailableTechs = new HashSet();

        if(isAvailabilityConsidered())
        {
            unAvailableTechs = getUnAvailableTechs(woDO, timeToAssign);//get techs who are unavailable from DateUnavailability table.
        }
        ArrayList excludedTechs = new ArrayList();
        if(isExclusionEnabled())
            {
            excludedTechs = getExcludedTechCache();
        }
        Vector techVector = new Vector();
        DataObject queueTechMappingDO = getQueueTechMappingDO();
        Criteria queueTechCr = new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), queueID, 0);
        if (!unAvailableTechs.isEmpty()) {
            Iterator it = unAvailableTechs.iterator();
            ArrayList unavlbleArr = new ArrayList();
            while (it.hasNext()) {
                unavlbleArr.add(it.next());
            }
            // Comparator 9, the code getCriteriaComparator uses for IS_NOT over several values,
            // keeps only the queue techs that are not in the unavailable set.
            queueTechCr = queueTechCr.and(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), unavlbleArr.toArray(), 9));
        }
        if (!excludedTechs.isEmpty()) {
            String criteria = GlobalConfigUtil.getInstance().getGlobalConfigValue("TECHNICIAN_CRITERIA", "TECHAUTOASSIGN");
            // EXCLUDE uses 9 to drop the listed techs; any other value uses 8, the IS code for
            // several values, to keep only the listed techs, as getEligibleSiteTech does.
            if ("EXCLUDE".equals(criteria)) {
                queueTechCr = queueTechCr.and(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), excludedTechs.toArray(), 9));
            } else {
                queueTechCr = queueTechCr.and(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), excludedTechs.toArray(), 8));
            }
        }
        // Rows are filtered in memory from the cached mapping, queue and filters combined with
        // AND.
        Iterator techItr = queueTechMappingDO.getRows("Queue_Technician", queueTechCr);
        while (techItr.hasNext()) {
            Row eligTechRow = (Row) techItr.next();
            Long qTechId = (Long) eligTechRow.get("TECHNICIANID");
            techVector.add(qTechId);//add the techID to Vector.
        }
        logger.log(Level.INFO, "Returning eligibleQueueTechs from getEligibleQueueTech:: {0}", techVector);
        return techVector;
    }
    
    
   
    /**get the excluded tech IDs from the TAA GC and PortalTechnicians Table.
     * @return excluded techs List
     * @throws Exception
     */
    public ArrayList getExcludedTechCache() throws Exception {
    	// The list is cached under TAA_EXCLUDETECHS, registered with the GlobalConfig and
    	// PortalTechnicians table names. On a miss it is rebuilt from the stored query and cached,
    	// an empty list included.
    	List tableNames = new ArrayList();
		String table1 = "GlobalConfig";
		String table2 = "PortalTechnicians";
		tableNames.add(table1);
		tableNames.add(table2);
    	ArrayList exclTechList = (ArrayList) CacheUtil.getFromCache("TAA_EXCLUDETECHS", tableNames, true);
    	if(exclTechList == null){
			exclTechList = new ArrayList();
		    Long queryID = getExclusionQueryID();
		    // Only a positive query ID is run. updateTAASettings stores -1 when no exclusion list
		    // is saved, which yields an empty list here.
		    if (queryID > 0) {
		        // Re-runs the query saved by saveTechsAndGetQueryID, whose PortalTechnicians rows
		        // hold the excluded users in USERID.
		        SelectQuery sql = QueryUtil.getSelectQuery(queryID);
		        DataObject techDO = DataAccessUtil.getInstance().get(sql);
		        Iterator itr = techDO.getRows("PortalTechnicians");
		        while (itr.hasNext()) {
		            Row techRow = (Row) itr.next();
		            exclTechList.add((Long) techRow.get("USERID"));
		        }
		    }
		    CacheUtil.addToCache("TAA_EXCLUDETECHS",exclTechList,tableNames);
    	}
        logger.log(Level.FINE, "Returning techids from getExcludedTechCache:: {0}", exclTechList);
        return exclTechList;
    }

    /**Get the techs who are unavailable on the due by date and/or created date, as configured.
     * @return HashSet [UnAvailability]
     * @throws Exception
     */
    public HashSet getUnAvailableTechs(DataObject woDO, Long timeToAssign) throws Exception {
        // The zero defaults remain when woDO has no WorkOrder row, so the day worked out below is
        // the local day of epoch millisecond 0.
        Long dueByTime = new Long(0);
        Long createdTime = new Long(0);
        HashSet unAvailableTechs = new HashSet();

        //get the duby date and created date from the workorder table for applying unAvailability i.e. techs who will leave on that dueBytime/createdtime.
        if (woDO.containsTable("WorkOrder")) {
            Row woRow = woDO.getRow("WorkOrder");
            dueByTime = (Long) woRow.get("DUEBYTIME");
            // A missing due date becomes -1, and that value still reaches the calendar in the
            // due-by modes.
            if (dueByTime == null) {
                dueByTime = -1L;
            }
            createdTime = (Long) woRow.get("CREATEDTIME");
            // use timeToAssign when the due by time is earlier than it
            if( timeToAssign!=null && dueByTime!=null && dueByTime!=-1L && dueByTime<timeToAssign){
            	dueByTime = timeToAssign;
            }
        }
        DataObject techUnAvailabilityDO = LeaveUtil.getInstance().getDOForTechUnavailability();
        WorkOrderUtil woUtil = WorkOrderUtil.getInstance();

        Criteria LeaveOnCritDate = null;
        // backupTechValue picks the days that count: both the due-by day and the created day for
        // the two combined settings, the current day for "CurrentTime", and the due-by day for any
        // other value.
        String backupTechBehav = woUtil.backupTechValue(); //No i18N
        if (backupTechBehav.equals("DueByOrCreatedTime") || backupTechBehav.equals("CreatedTimeOrDueBy")) {
            // Converts a timestamp to local midnight by copying its year, month and day onto a new
            // GregorianCalendar at 00:00:00. That calendar still holds the current milliseconds,
            // which set() does not clear, so the divide-and-multiply by 1000 removes them; for
            // example, 1700000000123 becomes 1700000000000.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dueByTime);
            int date = cal.get(cal.DATE);//date 1 to 31
            int month = cal.get(cal.MONTH);//month 0 to 11
            int year = cal.get(cal.YEAR);//year
            GregorianCalendar gcal = new GregorianCalendar();
            gcal.set(year, month, date, 0, 0, 0);//Date with 0 hours, 0 minutes, 0 seconds
            long duebydate = gcal.getTimeInMillis();
            duebydate = (duebydate / 1000) * 1000;//ignoring milliseconds

            Calendar cal1 = Calendar.getInstance();
            cal1.setTimeInMillis(createdTime);
            int date1 = cal1.get(cal1.DATE);//date 1 to 31
            int month1 = cal1.get(cal1.MONTH);//month 0 to 11
            int year1 = cal1.get(cal1.YEAR);//year
            GregorianCalendar gcal1 = new GregorianCalendar();
            gcal1.set(year1, month1, date1, 0, 0, 0);//Date with 0 hours, 0 minutes, 0 seconds
            long createddate = gcal1.getTimeInMillis();
            createddate = (createddate / 1000L) * 1000L;//ignoring milliseconds

            //properly extract the date from the dueByTime and createdTime and get the date for the same. then compare the both with leaveOnDate. 
            LeaveOnCritDate = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"), Long.valueOf(duebydate), 0);
            // A tech counts as unavailable if a leave date equals either day, hence the OR.
            LeaveOnCritDate = LeaveOnCritDate.or(new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"), Long.valueOf(createddate), 0));
        } else if (backupTechBehav.equals("CurrentTime")) {
            Calendar cal1 = Calendar.getInstance();
            Long currentTime = System.currentTimeMillis();
            cal1.setTimeInMillis(currentTime);
            int date1 = cal1.get(cal1.DATE);//date 1 to 31
            int month1 = cal1.get(cal1.MONTH);//month 0 to 11
            int year1 = cal1.get(cal1.YEAR);//year
            GregorianCalendar gcal1 = new GregorianCalendar();
            gcal1.set(year1, month1, date1, 0, 0, 0);//Date with 0 hours, 0 minutes, 0 seconds
            long createddate = gcal1.getTimeInMillis();
            createddate = (createddate / 1000L) * 1000L;//ignoring milliseconds
            // In this mode only the current day is compared, and the work order's dates are not
            // used.
            LeaveOnCritDate = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"), Long.valueOf(createddate), 0);
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dueByTime);
            int date = cal.get(cal.DATE);//date 1 to 31
            int month = cal.get(cal.MONTH);//month 0 to 11
            int year = cal.get(cal.YEAR);//year
            GregorianCalendar gcal = new GregorianCalendar();
            gcal.set(year, month, date, 0, 0, 0);//Date with 0 hours, 0 minutes, 0 seconds
            long duebydate = gcal.getTimeInMillis();
            duebydate = (duebydate / 1000) * 1000;//ignoring milliseconds
            LeaveOnCritDate = new Criteria(Column.getColumn("DateUnAvailability", "LEAVEDATE"), Long.valueOf(duebydate), 0);
        }

        Iterator techIt = techUnAvailabilityDO.getRows("TechUnavailability", LeaveOnCritDate);
        // Collects the technician of each matching row. The HashSet keeps each tech once even when
        // several leave rows match.
        while (techIt.hasNext()) {
            Row techIdRow = (Row) techIt.next();
            Long techID = (Long) techIdRow.get("TECHNICIANID");
            unAvailableTechs.add(techID);
        }
        logger.log(Level.INFO, "Returning unavailabletechids from getUnAvailableTechs:: {0}", unAvailableTechs);
        return unAvailableTechs;
    }

    /**returns true if Technician Auto Assign is enabled else false.
     * from GlobalConfig
     * @return
     */
    public boolean isTechAutoAssignEnabled() {
        // Under an SCP license, the TechnicianAutoAssign module must also be enabled. Otherwise
        // the ENABLE_TECH_AUTO_ASSIGN value decides; Boolean.valueOf accepts only "true", ignoring
        // case, so a missing row or an exception gives false.
        String isEnabled = "";
        try {
            if(ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("TechnicianAutoAssign")){
                    return false;
            }
            Criteria param_enableTAA = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "TECHAUTOASSIGN", 0);
            param_enableTAA = param_enableTAA.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ENABLE_TECH_AUTO_ASSIGN", 0));
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            if (!globalConfigDO.isEmpty()) {
                Row enableTAARow = globalConfigDO.getRow("GlobalConfig", param_enableTAA);
                if (enableTAARow != null) {
                    isEnabled = (String) enableTAARow.get("PARAMVALUE");
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in isTechAutoAssignEnabled::{0}", ex);
        }
        logger.log(Level.INFO, "Returning isTechAutoAssignEnabled:: {0}", isEnabled);
        return Boolean.valueOf(isEnabled);
    }

    /** Decides for which operation TAA has to be applied. Add/Edit
     * @param woDO
     * @param reqOperation
     * @return
     */
    public boolean isTAAEnabledForThisOp(DataObject woDO, String reqOperation) {
        // Only "ADD" and "EDIT" select a parameter. Any other operation looks up an empty
        // parameter name, finds no row and returns false.
        String applyWhileParam = "";
        if (reqOperation != null && reqOperation.equals("ADD")) {//No i18N
            applyWhileParam = "APPLY_TAA_WHILE_ADD";
        } else if (reqOperation != null && reqOperation.equals("EDIT")) {//No i18N
            applyWhileParam = "APPLY_TAA_WHILE_EDIT";
        }
        String isEnabled = "";
        try {
            Criteria param_applywhile = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "TECHAUTOASSIGN", 0);
            param_applywhile = param_applywhile.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), applyWhileParam, 0));
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            if (!globalConfigDO.isEmpty()) {
                Row applyWhileRow = globalConfigDO.getRow("GlobalConfig", param_applywhile);
                if (applyWhileRow != null) {
                    isEnabled = (String) applyWhileRow.get("PARAMVALUE");
                }
            }
            // When auto-assign does not apply, an owner set by hand is still recorded under Round
            // Robin, so the rotation counts manual assignments. On ADD it is always recorded; on
            // EDIT only when the owner changed.
            if (!Boolean.valueOf(isEnabled)) {

                Long ownerID = (Long) woDO.getRow("WorkOrderStates").get("OWNERID");
                // getOriginalValue returns the OWNERID the row was loaded with, so comparing it
                // with the current value shows whether this edit changed the owner.
                Long oldOwnerID = (Long) woDO.getRow("WorkOrderStates").getOriginalValue("OWNERID");
                if (ownerID != null) {
                	if (reqOperation != null && reqOperation.equals("ADD")) {
                		checkAndUpdateLAT(ownerID);
					}else if (reqOperation != null && reqOperation.equals("EDIT") && isTechAssignedByTAA(ownerID, oldOwnerID)) {
                    	checkAndUpdateLAT(ownerID);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in isTAAEnabledForThisOp:: {0}", ex);
        }
        logger.log(Level.INFO, "Returning isTAAEnabledForThisOp:: {0}", isEnabled);
        return Boolean.valueOf(isEnabled);
    }

    /**
     * Records the owner's assignment time only under the "Round Robin" model; other models leave
     * the table untouched. Exceptions are logged.
     */
    public void checkAndUpdateLAT(Long ownerID) {
        try {
            String model = getTAAModel();
            if (model != null && model.equals("Round Robin")) {
                updateLATTable(ownerID);
                logger.log(Level.FINE, "updated table in checkAndUpdateLAT:: {0}", ownerID);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in checkAndUpdateLAT:: {0}", e);
        }
    }

    /**Checks the "apply to" setting for the operation.
     * @param wodo
     * @param reqOperation
     * @return true or false. if true means we can go for auto assignment.
     */
    public boolean canDoTAAAfterApplyToCheck(DataObject wodo, String reqOperation) {
        // On EDIT, returns false when an owner is set and true when none is. On ADD, returns false
        // only when APPLY_TAA_WHILE_ADD_TO is "UNASSIGNED" and an owner is set; otherwise true,
        // including when a lookup throws. In the false cases the existing owner is recorded under
        // Round Robin, on EDIT only if it changed.
        String applyToParam = "";
        String applyToValue = "";

        try {
            Long ownerID = (Long) wodo.getRow("WorkOrderStates").get("OWNERID");

            if (reqOperation != null && reqOperation.equals("EDIT")) {
                if (ownerID != null) {
                	Long oldOwnerID = (Long) wodo.getRow("WorkOrderStates").getOriginalValue("OWNERID");
                	if (isTechAssignedByTAA(ownerID, oldOwnerID)) {
                		checkAndUpdateLAT(ownerID);
					}
                	logger.log(Level.INFO, "returning canDoTAAAfterApplyToCheck:: {0}", "false");
                    return false;
                } 
                
                // EDIT without an owner always proceeds, whatever the apply-to setting.
                logger.log(Level.INFO, "returning canDoTAAAfterApplyToCheck:: {0}", "true");
				return true;
            }
            Criteria param_applyto = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "TECHAUTOASSIGN", 0);
            param_applyto = param_applyto.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "APPLY_TAA_WHILE_ADD_TO", 0));

            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            if (!globalConfigDO.isEmpty()) {
                Row applyToRow = globalConfigDO.getRow("GlobalConfig", param_applyto);
                if (applyToRow != null) {
                    applyToValue = (String) applyToRow.get("PARAMVALUE");
                }
            }
            // With any value other than "UNASSIGNED", an owner already set on ADD does not block
            // assignment and may be replaced.
            if (applyToValue != null && applyToValue.equals("UNASSIGNED")) {

				if (ownerID != null) {
					checkAndUpdateLAT(ownerID);
					logger.log(Level.INFO, "returning canDoTAAAfterApplyToCheck::{0}", "false");
					return false;
				}
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in canDoTAAAfterApplyToCheck:: {0}", ex);
        }
        logger.log(Level.INFO, "returning canDoTAAAfterApplyToCheck:: {0}", "true");
        return true;
    }

    /**returns true if Exception is allowed to be created.
     * @return
     */
    public boolean isTAAExceptionsAllowed() {
        // Defaults to "false", so a missing ALLOW_EXCEPTIONS row or a failed lookup disallows
        // exceptions.
        String isAllowed = "false";
        try {
            Criteria param_allowExceptions = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "TECHAUTOASSIGN", 0);
            param_allowExceptions = param_allowExceptions.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ALLOW_EXCEPTIONS", 0));
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            if (!globalConfigDO.isEmpty()) {
                Row allowExRow = globalConfigDO.getRow("GlobalConfig", param_allowExceptions);
                if (allowExRow != null) {
                    isAllowed = (String) allowExRow.get("PARAMVALUE");
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in isTAAExceptionsAllowed:: {0}", ex);
        }
        logger.log(Level.INFO, "returning isTAAExceptionsAllowed:: {0}", isAllowed);
        return Boolean.valueOf(isAllowed);
    }

    /**checks whether exclusion is enbled or not.
     * @return true or false
     */
    public boolean isExclusionEnabled() {
        // Defaults to "false"; a true value makes both eligibility methods load the excluded-tech
        // list.
        String isEnabled = "false";
        try {
            Criteria param_enableExclusions = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "TECHAUTOASSIGN", 0);
            param_enableExclusions = param_enableExclusions.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "EXCLUDE_FEW_TECHS", 0));
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            if (!globalConfigDO.isEmpty()) {
                Row EnableExRow = globalConfigDO.getRow("GlobalConfig", param_enableExclusions);
                if (EnableExRow != null) {
                    isEnabled = (String) EnableExRow.get("PARAMVALUE");
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in isExclusionEnabled::{0}", ex);
        }
        logger.log(Level.INFO, "returning isExclusionEnabled:: {0}", isEnabled);
        return Boolean.valueOf(isEnabled);
    }

    /**checks whether Availability is considered or not.
     * @return
     */
    public boolean isAvailabilityConsidered() {
        // Defaults to "false"; a true value makes both eligibility methods call
        // getUnAvailableTechs.
        String isConsidered = "false";
        try {
            Criteria param_considerAvail = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "TECHAUTOASSIGN", 0);
            param_considerAvail = param_considerAvail.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CONSIDER_AVAILABILITY", 0));
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            if (!globalConfigDO.isEmpty()) {
                Row considerAvailRow = globalConfigDO.getRow("GlobalConfig", param_considerAvail);
                if (considerAvailRow != null) {
                    isConsidered = (String) considerAvailRow.get("PARAMVALUE");
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in isAvailabilityConsidered::{0}", ex);
        }
        logger.log(Level.INFO, "returning isAvailabilityConsidered:: {0}", isConsidered);
        return Boolean.valueOf(isConsidered);
    }

    /**checks whether the stop timer is considered or not.
     * @return true or false
     */
    public boolean isStopTimerConsidered() {
        // Defaults to "true", so a missing CONSIDER_STOPTIMER row counts stop timers in;
        // applyLoadBalancing passes this flag to its load query.
        String isConsidered = "true";
        try {
            Criteria param_considerST = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "TECHAUTOASSIGN", 0);
            param_considerST = param_considerST.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CONSIDER_STOPTIMER", 0));
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            if (!globalConfigDO.isEmpty()) {
                Row considerStRow = globalConfigDO.getRow("GlobalConfig", param_considerST);
                if (considerStRow != null) {
                    isConsidered = (String) considerStRow.get("PARAMVALUE");
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in isStopTimerConsidered::{0}", ex);
        }
        logger.log(Level.INFO, "returning isStopTimerConsidered:: {0}", isConsidered);
        return Boolean.valueOf(isConsidered);
    }

    /**returns the query_id from TAA GC.
     * @return
     * @throws Exception
     */
    public Long getExclusionQueryID() throws Exception {
        // Reads the database, not the GlobalConfig cache. PARAMVALUE must hold a number string,
        // since parseLong is applied to it.
        Criteria param_excluQid = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "TECHAUTOASSIGN", 0);
        param_excluQid = param_excluQid.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "TAA_EXCLUDE_TECH_QUERYID", 0));
        DataObject globalConfigDO = DataAccessUtil.getInstance().get("GlobalConfig", param_excluQid);
        Row ExcQidRow = globalConfigDO.getRow("GlobalConfig");
        Long queryID = Long.parseLong((String) ExcQidRow.get("PARAMVALUE"));
        logger.log(Level.FINE, "Returning queryid from getExclusionQueryID::{0}", queryID);
        return queryID;
    }

    /**applies load balancing and assigns the TechnicianID to the WO_SStates using woDO
     * @param woDO
     * @param timeToAssign
     * @return the decided techID
     * @throws Exception
     */
    public Long applyLoadBalancing(DataObject woDO, Long timeToAssign) throws Exception {
        // Picks an eligible tech with no current load, or the one in the first row of the load
        // query when every tech has load. It sets the owner without calling updateLATTable, so
        // Round Robin records are left unchanged.
        logger.log(Level.INFO, "Inside the applyLoadBalancing method");
        Long queueID = null;
        Long siteID = null;
        Long techID = null;
        //Checking if the queue field is enabled,get the eligibile Tech from queue_Technician table. 
        if (woDO.containsTable("WorkOrder_Queue")) {
            Row woQRow = woDO.getRow("WorkOrder_Queue");
            queueID = (Long) woQRow.get("QUEUEID");
        } else if (woDO.containsTable("WorkOrder")) {
            Row woRow = woDO.getRow("WorkOrder");
            siteID = (Long) woRow.get("SITEID");
        }
       Vector eligTechs = getEligibleTechs(woDO, queueID, siteID, timeToAssign); //get eligible Tech from the getEligibleTech Method.
        HashMap techMap = new HashMap();

        if (!eligTechs.isEmpty()) {
            // The query returns, in its first column, the eligible techs that already hold
            // requests; the stop-timer setting is passed to it.
            SelectQuery sql = WorkOrderSelectQueryUtil.getInstance().getSelectQueryForLoadBalancing(eligTechs, isStopTimerConsidered());//will get the techs which are already assigned the requests
            CVTableModelImpl model = SelectQueryUtil.getInstance().getTableModel(sql);
            Vector techIDs = new Vector();
            if (model != null) {
				int count = model.getRowCount();
				if (count > 0) {
					for (int i = 0; i < count; i++) {
						techIDs.add(model.getValueAt(i, 0));
					}

				}
			}
			logger.log(Level.INFO, "the TechIds with load are {0}", techIDs);
			if (!techIDs.isEmpty()) {
				// Example: eligible [4, 5, 6] with loaded rows [5, 4, 6] removes all three and
				// takes 5 from row 0; loaded rows [5] leave [4, 6], so 4 is chosen. removeAll
				// changes eligTechs itself, which was built for this call.
				eligTechs.removeAll(techIDs);
				logger.log(Level.INFO, "the remaining eligibletechs apart from the Existing load techs are {0}", eligTechs);
				if (eligTechs.isEmpty()) {
					techID = (Long) model.getValueAt(0, 0);
				} else {
					techID = (Long) eligTechs.get(0);
				}
			} else { 
				// No tech has load, so the first eligible tech is chosen.
				techID = (Long) eligTechs.get(0);
			}

			if (techID != null) {
				assignTechToWorkOrder(woDO, techID);
			}
			logger.log(Level.FINE, "the CV Table Model Is {0}", model);
			logger.log(Level.INFO, "decided Tech is ::{0}", techID);
		}
        return techID;

    }

    /**
     * Shared cached DataObject; getEliglibleQueueTech only reads rows from it.
     */
    public DataObject getQueueTechMappingDO() throws Exception {
        return HdServiceDeskUtil.getInstance().getQueueTechnicianCache();
    }

    /**returns true if TAA is allowed for service requests.
     * @return
     */
    public boolean isTAAEnabledForServiceRequests() {
        String isAllowed = "true";
        try {
            Criteria param_allowForSRs = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "TECHAUTOASSIGN", 0);
            param_allowForSRs = param_allowForSRs.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "APPLY_FOR_SERVICECATALOG", 0));
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            if (!globalConfigDO.isEmpty()) {
                Row allowTAAForSRRow = globalConfigDO.getRow("GlobalConfig", param_allowForSRs);
                if (allowTAAForSRRow != null) {
                    isAllowed = (String) allowTAAForSRRow.get("PARAMVALUE");
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in isTAAEnabledForServiceRequests:: {0}", ex);
        }
        logger.log(Level.INFO, "returning isTAAEnabledForServiceRequests:: {0}", isAllowed);
        return Boolean.valueOf(isAllowed);
    }


    /**
     * Each element must be a String holding a number, as produced by splitting a stored VALUE;
     * parseLong throws on anything else.
     */
    private long[] getLongArray(Vector dataVector) throws Exception {
        long[] resultArray = new long[dataVector.size()];
        for (int i = 0; i < dataVector.size(); i++) {
            resultArray[i] = Long.parseLong((String) dataVector.get(i));
            logger.log(Level.FINE, "Added Data @ getLongArray(...) : {0} ", resultArray[i]);

        }
        return resultArray;
    }

    /**
     * Cached under AUTOASSIGNEXCEPTIONSDO and registered with Auto_Assign_Exceptions. On a miss,
     * every row of that table is read and cached.
     */
    public DataObject getTAAExceptionsDO() throws Exception {
        ArrayList tables = new ArrayList(1);
        tables.add("Auto_Assign_Exceptions");
        DataObject expDO = (DataObject) CacheUtil.getFromCache("AUTOASSIGNEXCEPTIONSDO");
        if (expDO == null) {
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Auto_Assign_Exceptions"));
            sqi.addSelectColumn(Column.getColumn("Auto_Assign_Exceptions", "*"));
            expDO = DataAccessUtil.getInstance().get(sqi);
            logger.log(Level.FINE, "Adding AUTOASSIGNEXCEPTIONSDO to Cache:: DO is ::{0}", expDO);
            CacheUtil.addToCache("AUTOASSIGNEXCEPTIONSDO", expDO, tables);
        }
        return expDO;
    }

    /**
     * Clones the cached DataObject before deleting its rows, so the cached object is not emptied
     * in memory; update() then applies the deletions to the database.
     */
    public void deleteAllExceptions() throws Exception {
        DataObject expDO = getTAAExceptionsDO();
        expDO = (DataObject) expDO.clone();
        expDO.deleteRows("Auto_Assign_Exceptions", (Criteria) null);
        ResourcesUtil.getInstance().update(expDO);
    }

    /**
     * Folds every exception row into one Criteria, left to right, with each row's OPERATOR joining
     * it to the next row. Rows A(AND), B(OR), C("null") give (A and B) or C, with no operator
     * precedence. Returns null when there are no rows.
     */
    public Criteria getTAAExceptionCriteria() throws Exception {
        DataObject expDO = getTAAExceptionsDO();
        Criteria mainCriteria = null;
        Iterator itr = expDO.getRows("Auto_Assign_Exceptions");
        String prevOper = null;
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            String ruleCriteria = (String) row.get("RULE_STRING");
            String matchCriteria = (String) row.get("CONDITION_STRING");
            String selectData = (String) row.get("VALUE");
            String operator = (String) row.get("OPERATOR");
            logger.log(Level.FINE, "ruleCriteria  @ getTAAExceptionCriteria : {0}", ruleCriteria);
            logger.log(Level.FINE, "matchCriteria  @ getTAAExceptionCriteria : {0}", matchCriteria);
            logger.log(Level.FINE, "selectData @ getTAAExceptionCriteria : {0}", selectData);
            logger.log(Level.FINE, "operator @ getTAAExceptionCriteria : {0}", operator);
            Criteria criteria = getCriteria(ruleCriteria, matchCriteria, selectData);
            if (mainCriteria == null) {
                mainCriteria = criteria;
            } else if (prevOper.equals("AND")) {
                mainCriteria = mainCriteria.and(criteria);
            } else if (prevOper.equals("OR")) {
                mainCriteria = mainCriteria.or(criteria);
            }
            prevOper = operator;
            logger.log(Level.FINE, "mainCriteria  @ getTAAExceptionCriteria : {0}", mainCriteria);
        }
        logger.log(Level.FINE, "FinalCriteria  @ getTAAExceptionCriteria : {0}", mainCriteria);
        return mainCriteria;
    }

    /**
     * Turns one stored rule into a Criteria: the stored column name maps to a rule number, which
     * maps to a Column. Example: "CATEGORYID" gives "10", then WorkOrderStates.CATEGORYID, and
     * data "4,7" with "IS" becomes a match on either ID. A name missing from revRuleStringMap
     * makes parseInt throw.
     */
    public Criteria getCriteria(String ruleStr, String conditionStr, String data) throws Exception {
        Criteria retCriteria = null;
        initRuleStringMap();
        logger.log(Level.FINE, "ruleStr @ TechAutoAssignUtil.getCriteria(...) : {0}", ruleStr);
        logger.log(Level.FINE, "conditionStr @ TechAutoAssignUtil.getCriteria(...) : {0}", conditionStr);
        logger.log(Level.FINE, "data @ TechAutoAssignUtil.getCriteria(...) : {0}", data);
        String ruleStrVal=(String)revRuleStringMap.get(ruleStr);
        int rule = Integer.parseInt(ruleStrVal);
        Column column = getCriteriaColumn(rule);
        
        StringUtil strUtil = new StringUtil();
        // Splits the comma list for ID rules; queue rules below use the unsplit string instead.
        Vector dataVector = strUtil.makeVector(data, ",");
        logger.log(Level.INFO, "dataVector Length @ TechAutoAssignUtil.getCriteria(...) : {0}", dataVector.size());
        if (column != null) {
            
	    // Queue rules hold a queue name, not IDs, so the match is QUEUEID among the IDs of
	    // QueueDefinition rows with that name, and "-3" matches queues whose name is null. The
	    // condition string is not used on this path.
	    if(ruleStr.equals("QUEUENAME")){
	    	 SelectQuery sq = new SelectQueryImpl(Table.getTable("QueueDefinition"));
	         sq.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
              if("-3".equals(data)){
                  Object nullObj = null;
                  sq.setCriteria(new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), nullObj, 0));
              } else {
                  sq.setCriteria(new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), (Object)data, 0, false));
              }
	         DerivedColumn dC = new DerivedColumn("QUEUEID", sq);
	         retCriteria = new Criteria(column, dC, 8);
	    }else{
                retCriteria = constructCriteria(column, dataVector, conditionStr);
            }
            logger.log(Level.FINE, "retCriteria @ TechAutoAssignUtil.getCriteria(...) : {0}", retCriteria);
            return retCriteria;
        } else {
            logger.log(Level.SEVERE, "NULL column  @ TechAutoAssignUtil.getCriteria(...)");
            Exception e = new Exception("NULL column  @ TechAutoAssignUtil.getCriteria(...)");
            throw e;
        }
    }

    /**
     * Only BIGINT columns are handled; any other type throws. Returns null when the condition is
     * neither "IS" nor "IS_NOT", or when the vector is empty.
     */
    private Criteria constructCriteria(Column column, Vector dataVector, String condVal) throws Exception {
        Criteria retCriteria = null;
        logger.log(Level.FINE, "column  @ TechAutoAssignUtil.constructCriteria(...) : {0}", column);
        logger.log(Level.FINE, "dataVector  @ TechAutoAssignUtil.constructCriteria(...) : {0}", dataVector);
        logger.log(Level.FINE, "condVal  @ TechAutoAssignUtil.constructCriteria(...) : {0}", condVal);
        int dataType = column.getType();
        logger.log(Level.FINE, "dataType  @ TechAutoAssignUtil.constructCriteria(...) : {0}", dataType);
        int size = dataVector.size();

        if (dataType == java.sql.Types.BIGINT) {
            logger.log(Level.FINE, "dataType  @ TechAutoAssignUtil.constructCriteria(...) : BIGINT");
            int comparator = getCriteriaComparator(size, condVal);
            if (comparator != -1) {
                if (size == 1) {
                    Long value = new Long((String) dataVector.get(0));
                    retCriteria = new Criteria(column, value, comparator);
                } else if (size > 1) {
                    long[] values = getLongArray(dataVector);
                    retCriteria = new Criteria(column, values, comparator);
                }
                String nullValueStr = "-3";
                // "-3" stands for an empty value, so also match null
                if (dataVector.contains(nullValueStr) && retCriteria != null ) {
                    Object nullObj = null;
                    if(comparator == 0 || comparator == 8 ){
                        Criteria nullCritera = new Criteria(column, nullObj, 0);
                        retCriteria = retCriteria.or(nullCritera);
                    }
                }
            }
            logger.log(Level.FINE, "retCriteria  @ TechAutoAssignUtil.constructCriteria(...) : {0}", retCriteria);
            return retCriteria;

        } else {
            logger.log(Level.FINE, "New Data Type  @ TechAutoAssignUtil.constructCriteria(...) : {0}", dataType);
            Exception e = new Exception("New Data Type  @ TechAutoAssignUtil.constructCriteria(...)");
            throw e;
        }
    }

    /**
     * Maps rule numbers to work-order columns; any other number throws. Being protected, it can be
     * overridden in a subclass.
     */
    protected Column getCriteriaColumn(int rule) throws Exception {
        Column returnColumn = null;
        switch (rule) {
            case 9:
                returnColumn = Column.getColumn("WorkOrderStates", "PRIORITYID");
                break;
            case 10:
                returnColumn = Column.getColumn("WorkOrderStates", "CATEGORYID");
                break;
            case 11:
                returnColumn = Column.getColumn("WorkOrderStates", "LEVELID");
                break;
            case 12:
                returnColumn = Column.getColumn("WorkOrder", "MODEID");
                break;
            case 53:
                returnColumn = Column.getColumn("WorkOrderStates", "REQUESTTYPEID");
                break;
            case 54:
                returnColumn = Column.getColumn("WorkOrder", "SITEID");
                break;
            case 55:
                returnColumn = Column.getColumn("WorkOrder_Queue", "QUEUEID");
                break;
            default: {
                logger.log(Level.SEVERE, "Unknwon Rule  @ TechAutoAssignUtil.getCriteriaColumn(...) : {0}", rule);
                Exception e = new Exception("Unknwon Rule @ TechAutoAssignUtil.getCriteriaColumn(...)");
                throw e;
            }
        }
        String tableName = returnColumn.getTableAlias();
        // constructCriteria reads column.getType(), so the column's type is set here from its
        // table.
        QueryUtil.setType(tableName, returnColumn);
        logger.log(Level.FINE, "returnColumn @ TechAutoAssignUtil.getCriteriaColumn(...) : {0}", returnColumn);
        return returnColumn;
    }

    /**
     * One value gives IS→0 and IS_NOT→1; several values give IS→8 and IS_NOT→9. Anything else,
     * including zero values, gives -1.
     */
    private int getCriteriaComparator(int dataCount, String condVal) throws Exception {
        int comparator = -1;

        if (dataCount == 1) {
			if (condVal != null && condVal.equals("IS")) {
				comparator = 0;
			} else if (condVal != null && condVal.equals("IS_NOT")) {
				comparator = 1;
			}
        } else if (dataCount > 1) {
            if (condVal != null && condVal.equals("IS")) {
			comparator = 8;
			} else if (condVal != null && condVal.equals("IS_NOT")) {
               comparator = 9;
            }
        }
        logger.log(Level.FINE, "comparator  @ TechAutoAssignUtil.getStringComparator(...) : {0}", comparator);
        return comparator;
    }
    /**
     * Returns true whenever the two IDs differ, counting one null and one set as different; two
     * nulls or equal IDs give false. Callers pass the current owner first and the original owner
     * second.
     */
    public boolean isTechAssignedByTAA(Long beforeTAA, Long afterTAA) {
    	
    	boolean assignedByTAA = false;
    	if (beforeTAA != null && afterTAA != null) {
    		if (!(beforeTAA.equals(afterTAA))) {
    			assignedByTAA = true;
            }
        } else if ((beforeTAA == null && afterTAA != null) || (beforeTAA != null && afterTAA == null)) {
        	assignedByTAA = true;
        } 
    	return assignedByTAA;
    }
        /**
     * Returns the queue IDs mapped to the given tech.
     *
     */
    public Vector getQueueForTech(Long techId) throws Exception
    {
        // Cached per tech in an LRU cache registered with Queue_Technician. A clone is returned so
        // callers can change it without altering the cached vector.
        Vector queueTechs = (Vector)SDCacheUtil.getFromLRUCache("GROUPS_FOR_TECH",techId);
        if(queueTechs == null)
        {
        	Criteria userCrit = new Criteria(Column.getColumn("Queue_Technician","TECHNICIANID"),techId,0);
        	DataObject queueTechDO = DataAccessUtil.getInstance().get("Queue_Technician",userCrit);
			Iterator techQueueRows = queueTechDO.getRows("Queue_Technician",userCrit);
			queueTechs = new Vector();
			while(techQueueRows.hasNext())
			{
				Row currRow = (Row)techQueueRows.next();
				queueTechs.add((Long)currRow.get("QUEUEID"));
			}
			List tableLst = new ArrayList(1);
			tableLst.add("Queue_Technician");
			SDCacheUtil.addToLRUCache("GROUPS_FOR_TECH",techId,queueTechs,tableLst);
        }
        return (Vector)queueTechs.clone(); 
    } 
    
    public Vector getOnlineTechsForAutoAssign(Vector allTechs) throws Exception
    {
    	Vector onlineTechsOnly = new Vector();

    	// Keeps only techs whose TECHNICIANSTATUS row has the online status; a tech with no status
    	// row drops out.
    	Criteria techCrit = new Criteria(Column.getColumn("TECHNICIANSTATUS","TECHNICIANID"),allTechs.toArray(),8);
    	techCrit = techCrit.and(new Criteria(Column.getColumn("TECHNICIANSTATUS","STATUS"),TechnicianAvailabilityUtil.STATUS_ONLINE,0));
    	onlineTechsOnly = DBUtilities.getInstance().getResultVector("TECHNICIANSTATUS",techCrit,"TECHNICIANID");
    	

    	return onlineTechsOnly;
    }
    /**
     * The maps are created once, but their entries are written and the reverse maps rebuilt on
     * every call. initFieldsMap is protected so it can be overridden.
     */
    public void initMapForServlet() throws Exception
    {
        if(fieldsMap==null)
        {
            fieldsMap = new TreeMap();
            conditionsMap = new TreeMap();
            operatorMap = new TreeMap();
        }
        initFieldsMap();
        conditionsMap.put("IS", "is");
        operatorMap.put("AND", "and");
        operatorMap.put("OR", "or");
        reverserfieldsMap = (TreeMap) HdServiceDeskUtil.getInstance().reverseMap(fieldsMap);
        reverseconditionaMap = (TreeMap) HdServiceDeskUtil.getInstance().reverseMap(conditionsMap);
        reverseoperatorMap = (TreeMap) HdServiceDeskUtil.getInstance().reverseMap(operatorMap);
    }
    
    protected void initFieldsMap()
    {
        fieldsMap.put("CATEGORYID", "category");
        fieldsMap.put("LEVELID", "level");
        fieldsMap.put("PRIORITYID", "priority");
        fieldsMap.put("MODEID", "mode");
        fieldsMap.put("REQUESTTYPEID", "request_type");
        fieldsMap.put("SITEID", "site");
        fieldsMap.put("QUEUENAME", "group");
    }
    
    /**
     * Builds the JSON for the admin settings view: flags, exclusion list, meta info for the rule
     * editor and the exception rules. Errors are logged, and whatever was filled before the
     * failure is returned.
     */
    public JSONObject getTAASettings() {
        JSONObject resultJSON = new JSONObject();
        try {
            initMapForServlet();
            boolean isSiteEnabled=HdServiceDeskUtil.getInstance().isSiteEnabled();
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            
            resultJSON.put("ENABLE_TECH_AUTO_ASSIGN", ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("TECHAUTOASSIGN", "ENABLE_TECH_AUTO_ASSIGN"));
            resultJSON.put("AUTO_ASSIGN_MODEL", GlobalConfigUtil.getInstance().getGlobalConfigValue("AUTO_ASSIGN_MODEL", "TECHAUTOASSIGN")); //No i18N
                    
            boolean add = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("TECHAUTOASSIGN", "APPLY_TAA_WHILE_ADD");
            boolean edit = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("TECHAUTOASSIGN", "APPLY_TAA_WHILE_EDIT");

            // "Created and Edited" when both flags are set, "Created" when only the add flag is
            // set, and "Edited" in every other case. updateTAASettings reads these words back with
            // contains().
            if (add && edit) {
                resultJSON.put("APPLY_TAA_WHILE", "Created and Edited");
            } else if (add) {
                resultJSON.put("APPLY_TAA_WHILE", "Created");
            } else {
                resultJSON.put("APPLY_TAA_WHILE", "Edited");
            }
            
            resultJSON.put("APPLY_TAA_WHILE_ADD_TO", GlobalConfigUtil.getInstance().getGlobalConfigValue("APPLY_TAA_WHILE_ADD_TO", "TECHAUTOASSIGN"));
            resultJSON.put("ASSIGN_TO_ONLINE_TECHS_ONLY", ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("TECHAUTOASSIGN", "ASSIGN_TO_ONLINE_TECHS_ONLY"));
            
            DataObject excludedTechDO = getExcludedTechDO();
            JSONArray techArray = new JSONArray();

            // techArray is added only when at least one tech is excluded and the result has
            // AaaUser rows.
            if ((excludedTechDO != null) && (excludedTechDO.containsTable("AaaUser"))) {
                Iterator itr = excludedTechDO.getRows("AaaUser");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    JSONObject techObj = new JSONObject();
                    techObj.put("id", row.get("USER_ID").toString()); //No i18N
                    techObj.put("text", (String)row.get("FIRST_NAME")); //No i18N
                    techArray.put(techObj);
                }
                resultJSON.put("techArray", techArray); //No i18N
            }
            resultJSON.put("TECHNICIAN_CRITERIA", GlobalConfigUtil.getInstance().getGlobalConfigValue("TECHNICIAN_CRITERIA", "TECHAUTOASSIGN"));
            resultJSON.put("RULES_CRITERIA", GlobalConfigUtil.getInstance().getGlobalConfigValue("RULES_CRITERIA", "TECHAUTOASSIGN"));
            resultJSON.put("ALLOW_EXCEPTIONS", isTAAExceptionsAllowed());
            
            String rType = bnd.getString("sdp.requests.common.requesttype");
            String level = bnd.getString("sdp.requests.common.level");
            String categry = bnd.getString("sdp.requests.common.category");
            String mde = bnd.getString("sdp.requests.common.mode");
            String pty = bnd.getString("sdp.requests.common.priority");
            String ste = bnd.getString("sdp.helpdesk.common.site");
            String grp = bnd.getString("sdp.requests.viewrequest.listview.queue");
            String is = bnd.getString("sdp.admin.group.user.addgroup.condition.is");
            String isempty = bnd.getString("sdp.requests.fieldFormRules.criteria.is_empty");
            // Assembled as text and stored as a single string under meta_info. The account hook
            // adds its part first when isMSPOrSCP is true, and site appears only when sites are
            // enabled.
            String metainfo = "{" + "\"metainfo\":{";
            if (ServiceDeskUtil.isMSPOrSCP()) {
                metainfo += getAccountMetaInfoForTAARules();
            }
            metainfo += "\"request_type\":{" + "\"allowed_conditions\":" + "[{\"name\":\"is\",\"display_name\":\"" + is + "\"},{\"name\":\"is empty\",\"display_name\":\"" + isempty + "\"}]," + "\"href\":\"/requests/request_type\"," + "\"display_name\":\"" + rType + "\"," + "\"type\":\"lookup\"" + "},\"level\":{" + "\"allowed_conditions\":" + "[{\"name\":\"is\",\"display_name\":\"" + is + "\"},{\"name\":\"is empty\",\"display_name\":\"" + isempty + "\"}]," + "\"href\":\"/requests/level\"," + "\"display_name\":\"" + level + "\",\"type\":\"lookup\"}," + "\"priority\":{\"allowed_conditions\":[{\"name\":\"is\",\"display_name\":\"" + is + "\"},{\"name\":\"is empty\",\"display_name\":\"" + isempty + "\"}]," + "\"href\":\"/requests/priority\"," + "\"display_name\":\"" + pty + "\"," + "\"type\":\"lookup\"" + "},\"mode\":{" + "\"allowed_conditions\":[{\"name\":\"is\",\"display_name\":\"" + is + "\"},{\"name\":\"is empty\",\"display_name\":\"" + isempty + "\"}]," + "\"href\":\"/requests/mode\"," + "\"display_name\":\"" + mde + "\"," + "\"type\":\"lookup\"" + "},\"category\":{" + "\"allowed_conditions\":[{\"name\":\"is\",\"display_name\":\"" + is + "\"},{\"name\":\"is empty\",\"display_name\":\"" + isempty + "\"}]," + "\"href\":\"/requests/category\"," + "\"display_name\":\"" + categry + "\",\"type\":\"lookup\"}," + "\"group\":{\"allowed_conditions\":[{\"name\":\"is\",\"display_name\":\"" + is + "\"},{\"name\":\"is empty\",\"display_name\":\"" + isempty + "\"}]," + "\"display_name\":\"" + grp + "\"," + "\"type\":\"string\"" + "}";
            if(isSiteEnabled) {
                metainfo += ",\"site\":{" + "\"allowed_conditions\":" + "[{\"name\":\"is\",\"display_name\":\"" + is + "\"}]," + "\"href\":\"/requests/site\"," + "\"display_name\":\"" + ste + "\"," + "\"type\":\"lookup\"" + "}";
            }
            metainfo += "}" + "}"; //No i18N

            resultJSON.put("meta_info", metainfo);

            JSONArray rules = new JSONArray();
            JSONArray jarry = new JSONArray();
            DataObject dobj = getTAAExceptionsDO();
            Iterator itr = dobj.getRows("Auto_Assign_Exceptions");
            int nullIndex = -1;
            int count = 0;
            while (itr.hasNext()) {
                JSONObject obj = new JSONObject();
                Row r = (Row) itr.next();
                count++;

                String rulestring = (String) r.get("RULE_STRING");
                obj.put("condition", conditionsMap.get((String) r.get("CONDITION_STRING")));
                obj.put("field", (String) fieldsMap.get(rulestring));
                String op = (String) r.get("OPERATOR");
                // The last stored rule has OPERATOR "null", as written by updateTAASettings, and
                // is shown as AND.
                if (op == null || op.equalsIgnoreCase("null") ) {
                    op = "AND";
                    nullIndex = count - 1;
                }

                obj.put("logical_operator", (String) operatorMap.get(op));
                jarry = new JSONArray();
                String[] ids = ((String) r.get("VALUE")).split(",");

                ArrayList<String> idslist = new ArrayList<String>(Arrays.asList(ids));

                // For fields other than SITEID, "-3" becomes its own rule with an empty value
                // list, given "or" when other values remain so either may match. For SITEID it
                // becomes -1, shown as "Not associated to any site". Example: category "5,-3"
                // yields an empty-value rule followed by a rule for 5.
                if (idslist.contains("-3")) {
                    if (!rulestring.equals("SITEID")) {
                        JSONObject temp = new JSONObject(obj.toString());
                        if (idslist.size() > 1) {
                            temp.put("logical_operator", "or");
                        }
                        temp.put("value", new JSONArray());
                        rules.put(temp);
                    } else {
                        idslist.add("-1");
                    }
                    idslist.remove("-3");
                }
                // A rule with no values left after "-3" is removed adds nothing more.
                if (!(idslist.size() == 0)) {
                    Hashtable ht = new Hashtable(), htWithDeleted = new Hashtable();
                    
                    if ("CATEGORYID".equalsIgnoreCase(rulestring)) {
                        
                        ht = WorkOrderUtil.getInstance().categoryDefinition();
                        htWithDeleted = WorkOrderUtil.getInstance().categoryDefinition(null,true);
                    } else if ("MODEID".equalsIgnoreCase(rulestring)) {
                        ht = WorkOrderUtil.getInstance().modeDefinition();
                        htWithDeleted= WorkOrderUtil.getInstance().modeDefinition(null,true,"display_name");
                    } else if ("LEVELID".equalsIgnoreCase(rulestring)) {
                        ht = WorkOrderUtil.getInstance().levelDefinition();
                        htWithDeleted= WorkOrderUtil.getInstance().levelDefinition(null, Boolean.valueOf(true));
                    } else if ("PRIORITYID".equalsIgnoreCase(rulestring)) {
                        ht = WorkOrderUtil.getInstance().priorityDefinition();
                        htWithDeleted= WorkOrderUtil.getInstance().priorityDefinition(null, true);
                    } else if ("REQUESTTYPEID".equalsIgnoreCase(rulestring)) {
                        ht = SDUtil.requestTypeDefinition();
                        htWithDeleted = SDUtil.requestTypeDefinition(null, true);
                    } else if ("SITEID".equalsIgnoreCase(rulestring)) {
                        Map htMap = WorkOrderUtil.getInstance().siteDefinition();
                        // Adds -1 to both lookups so a site rule holding "-3" shows a name instead
                        // of the removed label.
                        htMap.put(new Long(-1), "Not associated to any site");
                        ht.putAll(htMap);
                        Map htdelMap = WorkOrderUtil.getInstance().siteDefinition(null,true,null);
                        htdelMap.put(new Long(-1), "Not associated to any site");
                        htWithDeleted.putAll(htdelMap);
                    } else if (ServiceDeskUtil.isMSPOrSCP() && "ACCOUNTID".equalsIgnoreCase(rulestring)) {
                        handleMapValuesForTAARules(rulestring,ht,htWithDeleted);
                    }
                     // Queue rules hold names, so the whole name list is put as it is instead of
                     // being looked up.
                     if ("QUEUENAME".equals(rulestring)) { 
                     jarry.put(idslist);
                     }
                     else  {
                    for (int i = 0; i < idslist.size(); i++) {
                        Long id = Long.parseLong(idslist.get(i));
                        String value = "";
                        JSONObject jobj = new JSONObject();
                        // The active lookup is tried first. IDs found only among deleted entries
                        // are marked is_active false, and unknown IDs get the removed label and
                        // is_deleted true.
                        if (ht.containsKey(id)) {
                            value = (String) ht.get(id);
                        } else if (htWithDeleted.containsKey(id)) {
                            value = (String) htWithDeleted.get(id);
                            jobj.put("is_active", false);
                        } else {
                            value = "(" + bnd.getString("sdp.requests.fieldFormRules.listview.removedField") + ")";
                            jobj.put("is_deleted", true);
                        }
                        jobj.put("id", id);
                        jobj.put("name", value);
                        jarry.put(jobj); 
                    }
                    }

                    obj.put("values", jarry);
                    rules.put(obj);
                }

            }

            // Stored operators join a rule to the next one, but the output gives each rule the
            // operator joining it to the one before. Each entry takes its predecessor's value,
            // working backward so nothing is overwritten before it is read. Example: A(and),
            // B(or), C(and) becomes A(and), B(and), C(or).
            for (int i = rules.length() - 1; i > 0; i--) {
                rules.getJSONObject(i).put("logical_operator", rules.getJSONObject(i - 1).optString("logical_operator"));
            }

            resultJSON.put("EXCLUDE_FEW_TECHS", isExclusionEnabled());
            resultJSON.put("rules", rules);

        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return resultJSON;
    }
    
    /**
     * Saves the admin form: GlobalConfig rows, the excluded-tech query and the exception rules,
     * followed by audit history and a system log entry. GlobalConfig rows that are missing are
     * skipped. Returns false if any step throws.
     */
    public boolean updateTAASettings(JSONObject inputdata, Map<String, Object> request) {
        try {
            initMapForServlet();
            StringBuffer taaBuf = new StringBuffer();
            DataObject dataObj = getTAASettingsFromGC();
            boolean isTaaEnabled = inputdata.optBoolean("ENABLE_TECH_AUTO_ASSIGN");
            Criteria enableTAACrit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), enableTAAParameter, 0);
            Row enableTAARow = dataObj.getRow("GlobalConfig", enableTAACrit);
            if (enableTAARow != null) {
                // Rows change only in dataObj here; every change is saved together near the end.
                enableTAARow.set("PARAMVALUE", isTaaEnabled); //No i18N
                dataObj.updateRow(enableTAARow);
                taaBuf.append("Technician Auto Assign : " + (isTaaEnabled ? "Enabled\n" : "Disabled\n"));
            }

            boolean excludeFewTechs = inputdata.optBoolean("EXCLUDE_FEW_TECHS");
            boolean allowExceptions = inputdata.optBoolean("ALLOW_EXCEPTIONS");

            // The other settings are written only while auto-assign is enabled, so disabling keeps
            // their earlier values.
            if (isTaaEnabled) {
                String autoAssignModel = inputdata.optString("AUTO_ASSIGN_MODEL");
                String applyTAAWhile = inputdata.optString("APPLY_TAA_WHILE");
                String applyTAAWhileAddTo = inputdata.optString("APPLY_TAA_WHILE_ADD_TO");
                boolean assignToOnlineTech = inputdata.optBoolean("ASSIGN_TO_ONLINE_TECHS_ONLY");
                String techCriteria = inputdata.optString("TECHNICIAN_CRITERIA");
                String rulesCriteria = inputdata.optString("RULES_CRITERIA");

                Criteria excludeFewTechsCrit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), excludeTechParam, 0);
                Row excludeFewTechsRow = dataObj.getRow("GlobalConfig", excludeFewTechsCrit);
                if (excludeFewTechsRow != null) {
                    excludeFewTechsRow.set("PARAMVALUE", excludeFewTechs); //No i18N
                    dataObj.updateRow(excludeFewTechsRow);
                }

                Criteria allowExceptionsCrit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), allowExceptionParam, 0);
                Row allowExceptionsRow = dataObj.getRow("GlobalConfig", allowExceptionsCrit);
                if (allowExceptionsRow != null) {
                    allowExceptionsRow.set("PARAMVALUE", allowExceptions); //No i18N
                    dataObj.updateRow(allowExceptionsRow);
                }

                Criteria taaWhileAddCrit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), applyWhileAddParam, 0);
                Row taaWhileAddRow = dataObj.getRow("GlobalConfig", taaWhileAddCrit);
                if (taaWhileAddRow != null) {
                    // APPLY_TAA_WHILE is one string whose "Created" and "Edited" parts set the two
                    // flags, so "Created and Edited" sets both.
                    taaWhileAddRow.set("PARAMVALUE", applyTAAWhile.contains("Created") ? "TRUE" : "FALSE"); //No i18N
                    dataObj.updateRow(taaWhileAddRow);
                }

                Criteria taaWhileEditCrit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), applyWhileEditParam, 0);
                Row taaWhileEditRow = dataObj.getRow("GlobalConfig", taaWhileEditCrit);
                if (taaWhileEditRow != null) {
                    taaWhileEditRow.set("PARAMVALUE", applyTAAWhile.contains("Edited") ? "TRUE" : "FALSE");
                    dataObj.updateRow(taaWhileEditRow);
                }
                taaBuf.append("\nExecute techautoassign when a request is:\"" + applyTAAWhile + "\"");

                Criteria taaWhileAddToCrit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), applyWhileAddToParam, 0);
                Row taaWhileAddToRow = dataObj.getRow("GlobalConfig", taaWhileAddToCrit);
                if (taaWhileAddToRow != null) {
                    taaWhileAddToRow.set("PARAMVALUE", applyTAAWhileAddTo);
                    dataObj.updateRow(taaWhileAddToRow);
                    taaBuf.append("\nApply TAA While Creating requests To :\"" + applyTAAWhileAddTo + "\"");
                }

                Criteria modelCrit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), taaModelParam, 0);
                Row taaModelRow = dataObj.getRow("GlobalConfig", modelCrit);
                if (taaModelRow != null) {
                    taaModelRow.set("PARAMVALUE", autoAssignModel);
                    dataObj.updateRow(taaModelRow);
                    taaBuf.append("\nTAA Model :\"" + autoAssignModel + "\"");
                    // Leaving Round Robin clears the assignment records, so switching back starts
                    // a fresh rotation.
                    if (!autoAssignModel.equals("Round Robin")) {
                        deleteAllLATEntries();
                    }
                }

                Criteria onlineTechConfigCrit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), assignToOnlineTechsOnly, 0);
                Row onlineTechConfigRow = dataObj.getRow("GlobalConfig", onlineTechConfigCrit);
                if (onlineTechConfigRow != null) {
                    onlineTechConfigRow.set("PARAMVALUE", assignToOnlineTech ? "TRUE" : "FALSE"); //No i18N
                    dataObj.updateRow(onlineTechConfigRow);
                    taaBuf.append("\nAsign to Online Technicians :\"" + assignToOnlineTech + "\"");
                }

                Criteria techExceptionCrit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "TECHNICIAN_CRITERIA", 0);
                Row techExceptionCritRow = dataObj.getRow("GlobalConfig", techExceptionCrit);
                if (techExceptionCritRow != null) {
                    techExceptionCritRow.set("PARAMVALUE", techCriteria);
                    dataObj.updateRow(techExceptionCritRow);
                    taaBuf.append("\nTechnicians Criteria :\"" + techCriteria + "\"");
                }
                
                Criteria rulesExceptionCrit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RULES_CRITERIA", 0);
                Row rulesExceptionCritRow = dataObj.getRow("GlobalConfig", rulesExceptionCrit);
                if (rulesExceptionCritRow != null) {
                    rulesExceptionCritRow.set("PARAMVALUE", rulesCriteria);
                    dataObj.updateRow(rulesExceptionCritRow);
                    taaBuf.append("\nRules Criteria :\"" + rulesCriteria + "\"");
                }
            }

            // The previously stored query is deleted first. A new one is saved only when
            // auto-assign is enabled and techs are listed; otherwise -1 is stored, which
            // getExcludedTechCache treats as no list.
            if (excludeFewTechs) {
                Long exclusionQueryId = new Long(-1);
                JSONArray techArray = inputdata.optJSONArray("techarray");
                Criteria exclQid = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), excludeTechQIdParam, 0);
                Row exclQidRow = dataObj.getRow("GlobalConfig", exclQid);
                String query_id = (String) exclQidRow.get("PARAMVALUE");
                if (query_id != null && !query_id.equals("-1")) {
                    Long queryid = Long.parseLong(query_id);
                    ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryid, 0));
                }

                if (isTaaEnabled && techArray != null && techArray.length() > 0) {
                    long[] excludedTechIds = new long[techArray.length()];
                    for (int i = 0; i < techArray.length(); i++) {
                        JSONObject techObj = techArray.getJSONObject(i);
                        // optLong yields 0 for an entry with no usable "id".
                        excludedTechIds[i] = techObj.optLong("id");
                    }
                    exclusionQueryId = saveTechsAndGetQueryID(excludedTechIds);
                    taaBuf.append("\nAllow Exclusions of Techs :\"" + (techArray.length() > 0) + "\"");
                    taaBuf.append("\nExcluded Techs IDs:\"" + Arrays.toString(excludedTechIds) + "\"");
                }
                exclQidRow.set("PARAMVALUE", exclusionQueryId);
                dataObj.updateRow(exclQidRow);
            }

            // When exceptions are allowed, the existing exception rows are deleted right away; the
            // new rows below are saved in a later update.
            if (allowExceptions) {
                deleteAllExceptions();
            }

            JSONArray rules = inputdata.optJSONArray("rules");

            // each rule stores the operator that joins it to the next rule
            if ((rules != null) && (rules.length() > 1)) {
                // Incoming rules carry the operator that joins them to the previous rule; this
                // moves each one back a place, the reverse of getTAASettings. Example: A(and),
                // B(and), C(or) becomes A(and), B(or), C(or), and the last rule is stored with
                // "null".
                for (int i = 1; i < rules.length(); i++) {
                    rules.getJSONObject(i - 1).put("logical_operator", rules.getJSONObject(i).optString("logical_operator"));
                }
            }
            DataObject exceptionDataObj = ResourcesUtil.getInstance().constructDataObject();

            for (int i = 0; rules != null && i < rules.length(); i++) {
                JSONObject ruleObj = rules.getJSONObject(i);
                String selectData = "";
                String field = (String) reverserfieldsMap.get(ruleObj.optString("field"));

                JSONArray valuesarray = null;
                if (ruleObj.has("values")) {
                    valuesarray = ruleObj.optJSONArray("values");
                }
                // Values are joined into the comma list that getCriteria splits. Site -1 is stored
                // as "-3", a rule with no values stores "-3" alone, and a queue rule stores only
                // its first value entry.
                if ((valuesarray != null) && (valuesarray.length() > 0) && (!valuesarray.get(0).toString().equals("null"))) {
                    for (int j = 0; j < valuesarray.length(); j++) {
                        if (field.equals("QUEUENAME")) {
	                        	selectData = valuesarray.optString(0);
	                        	break;
                        }
                        JSONObject valueObject = new JSONObject(valuesarray.optString(j));
                        String id = valueObject.optString("id");
                        if ((field.equals("SITEID")) && ("-1".equals(id))) {
                            selectData = selectData + "-3";
                        } else {
                            selectData = selectData + id;
                        }
                        if (j != valuesarray.length() - 1) {
                            selectData = selectData + ",";
                        }
                    }
                } else {
                    selectData = "-3";
                }
                Row row = new Row("Auto_Assign_Exceptions");
                row.set("RULE_STRING", field);
                row.set("CONDITION_STRING", "IS");
                row.set("VALUE", selectData);
                // The last rule stores the string "null", which getTAASettings reads as AND.
                row.set("OPERATOR", i == rules.length() - 1 ? "null" : reverseoperatorMap.get(ruleObj.optString("logical_operator")));
                exceptionDataObj.addRow(row);
            }
            // Audit details and differences are taken from dataObj before it is saved.
            dataObj = CommonUtil.getInstance().addDetailsToAdminAuditHistory(request, dataObj, "edit", "technician_auto_assign", "GlobalConfig", "GLOBALCONFIGID", null);
            dataObj = CommonUtil.getInstance().addDiffToAdminAuditHistoryDiff(dataObj, "edit", "GlobalConfig", "PARAMETER", true);
            // Exception rows are saved before the GlobalConfig rows, and disabling clears every
            // assignment record only after both saves.
            ResourcesUtil.getInstance().update(exceptionDataObj);
            ResourcesUtil.getInstance().update(dataObj);
            if (!isTaaEnabled) {
                deleteAllLATEntries();
            }
            // The log text collects a line for each setting that was written.
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Tech Auto Assign", taaBuf.toString(), "", 2, 2);
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return false;
    }
    
    /**
     * Hook for extra meta_info text that getTAASettings inserts when isMSPOrSCP is true; it
     * returns nothing here.
     */
    protected String getAccountMetaInfoForTAARules() throws Exception {
			return "";
		}
	/**
	 * Hook that getTAASettings calls to fill ACCOUNTID names into both lookups; it does nothing
	 * here.
	 */
	protected void handleMapValuesForTAARules(String rulestring,Map ht, Map htWithDeleted) throws Exception {
		}
}
