/*
 * Manages change SLA definitions and applies them to changes. Definitions live in ChangeSLADef,
 * ChangeSLAEscalationDef and ChangeSLAEscalationToRoles. getAllSLADO loads all three tables into
 * one cached DataObject, which the read paths filter in memory; the write paths clone it before
 * editing or build a fresh one. An SLA's match condition is stored as a saved select query:
 * composeQueryFromRules turns the API rule map into criteria, and decomposeQueryToRules turns them
 * back. For a change, applySLAForChange picks the first active SLA whose condition matches,
 * derives the scheduled end time and escalation times, and hands those to SLAUtil; the JSON entry
 * points at the end route through AccessTheChangeAdmin.
 */
package com.calvodex.servicedesk.change.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChangeAdmin;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ChangeSLAUtil {

    private Logger logger = Logger.getLogger(ChangeSLAUtil.class.getName());
    private ResourcesUtil rUtil = null;
    /**
     * Keyed by rule name (type, impact, emergency, category, risk, services). Each value is the
     * change-side table that holds the rule's column; composeQueryFromRules uses it to place each
     * criterion.
     */
    private ReadOnlyMap<String, String> ruleToChangeTable = null;
    /**
     * Gives the column in that change-side table for each rule. changeColumnToRule is its exact
     * inverse, so a criterion read back from a stored query maps to the same rule name it was
     * built from.
     */
    private ReadOnlyMap<String, String> ruleToChangeColumn = null;
    /**
     * Gives the master table whose rows hold each rule's selectable values. Emergency has no entry
     * because it is a plain boolean, and decomposeQueryToRules skips the master lookup for
     * ISEMERGENCY.
     */
    private ReadOnlyMap<String, String> ruleToBaseTable = null;
    private ReadOnlyMap<String, String> ruleToBaseColumn = null;
    private ReadOnlyMap<String, String> ruleToKey = null;
    private ReadOnlyMap<String, String> changeColumnToRule = null;
    /**
     * Lazily created single instance, set only by getInstance.
     */
    private static ChangeSLAUtil changeSLA = null;
    /**
     * Shared SLAUtil instance, assigned in the constructor. updateSLA uses it to repopulate
     * escalations, while other methods call SLAUtil.getInstance() directly.
     */
    private static SLAUtil slaUtil = null;
    private HdServiceDeskUtil hdSDUtil = null;

    /**
     * Synchronized lazy creation, so concurrent first calls build only one instance. If the
     * constructor throws, changeSLA stays null and the next call tries again.
     */
    public static synchronized ChangeSLAUtil getInstance() throws Exception {
        if (changeSLA == null) {
            changeSLA = new ChangeSLAUtil();
        }
        return changeSLA;
    }

    /**
     * Resolves the helper singletons and builds the read-only rule lookup tables. Every rule table
     * uses the same six rule names, except that ruleToBaseTable and ruleToBaseColumn leave out
     * emergency.
     */
    private ChangeSLAUtil() throws Exception {
        logger.log(Level.INFO, "Inside ChangeSLAUtil() constructor");
        this.rUtil = ResourcesUtil.getInstance();
        this.slaUtil = SLAUtil.getInstance();
        hdSDUtil = HdServiceDeskUtil.getInstance();
        LinkedHashMap<String, String> tempMap1 = new LinkedHashMap<String, String>();
        tempMap1.put("type", "ChangeDetails");
        tempMap1.put("impact", "ChangeDetails");
        tempMap1.put("emergency", "ChangeDetails");
        tempMap1.put("category", "ChangeDetails");
        tempMap1.put("risk", "ChangeDetails");
        tempMap1.put("services", "ChangeToService");

        this.ruleToChangeTable = new ReadOnlyMap(tempMap1);
        LinkedHashMap<String, String> tempMap2 = new LinkedHashMap<String, String>();
        tempMap2.put("type", "CHANGETYPEID");
        tempMap2.put("impact", "IMPACTID");
        tempMap2.put("emergency", "ISEMERGENCY");
        tempMap2.put("category", "CATEGORYID");
        tempMap2.put("risk", "RISKID");
        tempMap2.put("services", "SERVICEID");

        this.ruleToChangeColumn = new ReadOnlyMap(tempMap2);
        LinkedHashMap<String, String> tempMap3 = new LinkedHashMap<String, String>();
        tempMap3.put("type", "ChangeTypeDefinition");
        tempMap3.put("impact", "ImpactDefinition");
        tempMap3.put("category", "CategoryDefinition");
        tempMap3.put("risk", "RiskDefinition");
        tempMap3.put("services", "ServiceDefinition");

        this.ruleToBaseTable = new ReadOnlyMap(tempMap3);
        LinkedHashMap<String, String> tempMap4 = new LinkedHashMap<String, String>();
        tempMap4.put("type", "CHANGETYPEID");
        tempMap4.put("impact", "IMPACTID");
        tempMap4.put("category", "CATEGORYID");
        tempMap4.put("risk", "RISKID");
        tempMap4.put("services", "SERVICEID");

        this.ruleToBaseColumn = new ReadOnlyMap(tempMap4);
        LinkedHashMap<String, String> tempMap5 = new LinkedHashMap<String, String>();
        tempMap5.put("CHANGETYPEID", "type");
        tempMap5.put("IMPACTID", "impact");
        tempMap5.put("ISEMERGENCY", "emergency");
        tempMap5.put("CATEGORYID", "category");
        tempMap5.put("RISKID", "risk");
        tempMap5.put("SERVICEID", "services");

        this.changeColumnToRule = new ReadOnlyMap(tempMap5);

        LinkedHashMap<String, String> tempMap6 = new LinkedHashMap<String, String>();
        tempMap6.put("type", "sdp.itil.common.changetype");
        tempMap6.put("risk", "sdp.admin.change.risk");
        tempMap6.put("impact", "sdp.problem.impact");
        tempMap6.put("category", "sdp.requests.common.category");
        tempMap6.put("services", "sdp.itil.common.serviceaffected");
        tempMap6.put("emergency", "sdp.change.rfc.emergency");

        this.ruleToKey = new ReadOnlyMap(tempMap6);
    }

    /**
     * Builds the list of condition fields an SLA rule may use, each as a map with name and values.
     * The names are exactly the rule keys of the lookup tables. The values come from the matching
     * definition source, sorted through getSortedMap; emergency instead offers the fixed list
     * true, false. List order is impact, category, type, services, risk, emergency.
     */
    private ArrayList<HashMap<String, Object>> getSLACriteriaFields() throws Exception { //NO I18N

        Long methodStartTime = System.currentTimeMillis(); //NO I18N
        logger.log(Level.FINER, "getSLACriteriaFields() start : {0}", new Object[]{methodStartTime}); //NO I18N

        ArrayList<HashMap<String, Object>> criteriaFields = new ArrayList<HashMap<String, Object>>();
        Object temp = null;

        LinkedHashMap<String, Object> impactMap = new LinkedHashMap<String, Object>();
        temp = SDUtil.impactDefinition();
        impactMap.put("name", "impact"); //NO I18N
        impactMap.put("values", hdSDUtil.getSortedMap((Map) temp)); //NO I18N
        criteriaFields.add(impactMap);

        LinkedHashMap<String, Object> categoryMap = new LinkedHashMap<String, Object>();
        temp = WorkOrderUtil.getInstance().categoryDefinition();
        categoryMap.put("name", "category"); //NO I18N
        categoryMap.put("values", hdSDUtil.getSortedMap((Map) temp)); //NO I18N
        criteriaFields.add(categoryMap);

        LinkedHashMap<String, Object> typeMap = new LinkedHashMap<String, Object>();
        // Types come from getActiveChangeTypeDefinition(null), while getNameOfAField resolves type
        // names through getAllChangeTypeDefinition, so the offered list and the name lookup draw
        // on different sources.
        temp = ChangeAdminUtil.getActiveChangeTypeDefinition(null);
        typeMap.put("name", "type"); //NO I18N
        typeMap.put("values", hdSDUtil.getSortedMap((Map) temp)); //NO I18N
        criteriaFields.add(typeMap);

        LinkedHashMap<String, Object> servicesMap = new LinkedHashMap<String, Object>();
        temp = SDUtil.serviceDefinition();
        servicesMap.put("name", "services"); //NO I18N
        servicesMap.put("values", hdSDUtil.getSortedMap((Map) temp)); //NO I18N
        criteriaFields.add(servicesMap);

        LinkedHashMap<String, Object> riskMap = new LinkedHashMap<String, Object>();
        temp = ChangeAdminUtil.getInstance().getActiveRiskDetails();
        riskMap.put("name", "risk"); //NO I18N
        riskMap.put("values", hdSDUtil.getSortedMap((Map) temp)); //NO I18N
        criteriaFields.add(riskMap);

        LinkedHashMap<String, Object> emergencyMap = new LinkedHashMap<String, Object>();
        // Emergency has no master table, so its choices are the two boolean values themselves.
        ArrayList<Boolean> val = new ArrayList<Boolean>();
        val.add(true);
        val.add(false);
        emergencyMap.put("name", "emergency"); //NO I18N
        emergencyMap.put("values", val); //NO I18N
        criteriaFields.add(emergencyMap);

        logger.log(Level.FINER, "getSLACriteriaFields() end : {0}\nDuration for getSLACriteriaFields() : {1}", //NO I18N
                new Object[]{System.currentTimeMillis(), (System.currentTimeMillis() - methodStartTime)});

        return criteriaFields;
    }

    /**
     * Returns what an SLA editor needs: every change role (for escalation notifications) under
     * change_roles, and the rule fields from getSLACriteriaFields under condition_fields.
     */
    public HashMap getSLAConfigurationDetails() throws Exception { //NO I18N
        Long methodStartTime = System.currentTimeMillis(); //NO I18N
        logger.log(Level.FINER, "getSLAConfigurationDetails() start : {0}", new Object[]{methodStartTime}); //NO I18N
        HashMap hm = new HashMap();

        hm.put("change_roles", ChangeAdminUtil.getInstance().getAllChange_Roles());
        hm.put("condition_fields", getSLACriteriaFields()); //NO I18N

        logger.log(Level.FINE, "Change SLA -> configurationMap : {0}", new Object[]{hm});

        logger.log(Level.FINER, "getSLAConfigurationDetails() end : {0}\nDuration for getSLAConfigurationDetails() : {1}", //NO I18N
                new Object[]{System.currentTimeMillis(), (System.currentTimeMillis() - methodStartTime)});

        return hm;
    }

    /**
     * Returns SLA detail maps for the given ids. When slaIdList is null it returns every SLA in
     * the cache, and neither case filters by site or deleted state. Ids not present in the cache
     * are simply absent from the result.
     */
    public ArrayList<HashMap<String, Object>> getGivenListOfSLA(ArrayList<Long> slaIdList) throws Exception {
        Long methodStartTime = System.currentTimeMillis(); //NO I18N
        logger.log(Level.FINER, "getGivenListOfSLA() start : {0}", new Object[]{methodStartTime});

        logger.log(Level.INFO, "getGivenListOfSLA() slaIdList : {0}", new Object[]{slaIdList});

        DataObject dObj = getAllSLADO();
        // The null branch passes a null criterion, which processSLADO treats as all ChangeSLADef
        // rows.
        ArrayList<HashMap<String, Object>> ret = processSLADO(dObj, slaIdList == null ? null : new Criteria(new Column("ChangeSLADef", "SLAID"), slaIdList.toArray(), 8));

        logger.log(Level.FINE, "getGivenListOfSLA result : {0}", new Object[]{ret.toString()});

        logger.log(Level.FINER, "getGivenListOfSLA(slaIdList) end : {0}\nDuration for getSLA(slaIdList) : {1}",
                new Object[]{System.currentTimeMillis(), (System.currentTimeMillis() - methodStartTime)});

        return ret;
    }

    /**
     * Lists the SLAs of one site. Soft-deleted ones can be hidden: those are rows with ISDELETED
     * true, which deleteGivenListOfSLA sets when a row cannot be removed.
     */
    public ArrayList<HashMap<String, Object>> getListOfSLA(Long siteId, boolean excludeDeletedSLAs) throws Exception {
        Long methodStartTime = System.currentTimeMillis(); //NO I18N
        logger.log(Level.FINER, "getListOfSLA() start : {0}", new Object[]{methodStartTime});

        logger.log(Level.INFO, "getListOfSLA() siteId : {0}, excludeDeletedSLAs : {1}", new Object[]{siteId, excludeDeletedSLAs});

        DataObject dObj = getAllSLADO();
        Criteria crit = null;
        // A null or zero site id means the default site, so the site criterion is always present.
        // For example, getListOfSLA(0L, true) filters on the default site id and on ISDELETED
        // false.
        if (siteId == null || siteId == 0 || siteId == 0) {
            siteId = hdSDUtil.getDefaultSiteId();
            crit = new Criteria(new Column("ChangeSLADef", "SITEID"), siteId, 0);
        } else {
            crit = new Criteria(new Column("ChangeSLADef", "SITEID"), siteId, 0);
        }
        if (excludeDeletedSLAs) {
            Criteria activeCrit = new Criteria(new Column("ChangeSLADef", "ISDELETED"), false, 0);
            crit = crit == null ? activeCrit : crit.and(activeCrit);
        }
        ArrayList<HashMap<String, Object>> ret = processSLADO(dObj, crit);

        logger.log(Level.FINE, "getListOfSLA() result : {0}", new Object[]{ret.toString()});

        logger.log(Level.FINER, "getListOfSLA() end : {0}\nDuration for getListOfSLA() : {1}",
                new Object[]{System.currentTimeMillis(), (System.currentTimeMillis() - methodStartTime)});

        return ret;
    }

    /**
     * Package-visible accessor for the cached DataObject holding all three SLA tables. The update,
     * delete and reorder paths clone it before editing, which keeps the cached object unchanged by
     * their edits.
     */
    DataObject getAllSLADO() throws Exception {
        Long methodStartTime = System.currentTimeMillis(); //NO I18N
        logger.log(Level.FINER, "getSLADO() start : {0}", new Object[]{methodStartTime});

        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("ChangeSLADef"); //NO I18N
        tableNames.add("ChangeSLAEscalationDef"); //NO I18N
        tableNames.add("ChangeSLAEscalationToRoles"); //NO I18N

        DataObject dObj = null;
        dObj = (DataObject) CacheUtil.getFromCache("ALL_CHANGE_SLA_DO", tableNames, true);
        // A null result means a cache miss; the full object is then rebuilt from the database with
        // getSelectQueryForSLA.
        if (dObj == null) {
            logger.log(Level.FINE, "getSLADO() SLADO not present in cache. Retrieving the DO from DB.");
            SelectQuery sq = getSelectQueryForSLA();
            Long queryStartTime = System.currentTimeMillis();
            dObj = rUtil.get(sq);
            Long queryEndTime = System.currentTimeMillis();
            logger.log(Level.FINER, "getSLADO() : Query exec start time : {0}", new Object[]{queryStartTime});
            logger.log(Level.FINER, "getSLADO() : Query exec end time : {0}", new Object[]{queryEndTime});
            logger.log(Level.FINER, "getSLADO() : Query exec end time : {0}", new Object[]{queryEndTime - queryStartTime});
            // A clone is cached, so the object returned to this first caller and the cached object
            // are separate instances.
            CacheUtil.addToCache("ALL_CHANGE_SLA_DO", dObj.clone(), tableNames);
        }

        logger.log(Level.FINER, "getSLADO() end : {0}\nDuration for getSLADO() : {1}",
                new Object[]{System.currentTimeMillis(), (System.currentTimeMillis() - methodStartTime)});

        return dObj;
    }

    /**
     * Converts the ChangeSLADef rows of dObj, optionally filtered by crit, into API-shaped maps in
     * the DataObject's row order. Escalations and their roles are looked up in the same dObj by
     * SLAID and ESCALATIONID. dObj must therefore carry all three tables, as both getAllSLADO's
     * object and addSLA's added object do. A null dObj yields an empty list.
     */
    private ArrayList<HashMap<String, Object>> processSLADO(DataObject dObj, Criteria crit) throws Exception {
        Long methodStartTime = System.currentTimeMillis(); //NO I18N
        logger.log(Level.FINER, "processSLADO() start : {0}", new Object[]{methodStartTime});

        ArrayList<HashMap<String, Object>> slaDetailsList = new ArrayList<HashMap<String, Object>>();
        Iterator iter = null;

        if (dObj == null) {
            return slaDetailsList;
        }

        if (crit == null) {
            iter = dObj.getRows("ChangeSLADef"); //NO I18N
        } else {
            iter = dObj.getRows("ChangeSLADef", crit); //NO I18N
        }

        while (iter != null && iter.hasNext()) {
            LinkedHashMap<String, Object> slaDetails = new LinkedHashMap<String, Object>();
            Row slaDefRow = (Row) iter.next();
            // ISDUETIMEDEFINED picks the shape of the agreed time and the escalations. True means
            // fixed days, hours and minutes; false means a percentage of the change's scheduled
            // duration. The cast unboxes, so a null column value would throw here.
            boolean isDueDefined = (Boolean) slaDefRow.get("ISDUETIMEDEFINED"); //NO I18N

            slaDetails.put("id", (Long) slaDefRow.get("SLAID")); //NO I18N
            slaDetails.put("name", (String) slaDefRow.get("SLANAME")); //NO I18N
            slaDetails.put("description", slaDefRow.get("DESCRIPTION"));//NO I18N
            slaDetails.put("order_id", (Long) slaDefRow.get("ORDERID"));//NO I18N
            slaDetails.put("is_enabled", slaDefRow.get("ISENABLED"));//NO I18N
            slaDetails.put("is_deleted", slaDefRow.get("ISDELETED"));//NO I18N
            slaDetails.put("override_operational_hours", (Boolean) slaDefRow.get("OVERRIDEOH"));//NO I18N
            // constructIdAsObj returns a one-element list holding an id-and-name map for the user
            // who last updated the SLA; element 0 is that map.
            slaDetails.put("updated_by", constructIdAsObj(new Long[]{(Long) slaDefRow.get("UPDATEDBY")}, "user").get(0));//NO I18N
            slaDetails.put("updated_on", slaDefRow.get("UPDATEDTIME"));//NO I18N

            // CRITERIAQUERY holds the id of a saved select query. Its criteria are converted back
            // into the rule map, which is null when no rule survives the conversion.
            SelectQuery critSq = QueryUtil.getSelectQuery((Long) slaDefRow.get("CRITERIAQUERY"));

            HashMap criteriaMap = decomposeQueryToRules(critSq);
            slaDetails.put("condition", criteriaMap); //NO I18N

            LinkedHashMap<String, Object> acceptedTimeMap = new LinkedHashMap<String, Object>();

            acceptedTimeMap.put("is_predefined", isDueDefined);//NO I18N
            // Days, hours and minutes are reported only for due-time SLAs; percentage SLAs report
            // just is_predefined false.
            if (isDueDefined) {
                acceptedTimeMap.put("days", slaDefRow.get("DUEBYDAYS"));//NO I18N
                acceptedTimeMap.put("hours", slaDefRow.get("DUEBYHOURS"));//NO I18N
                acceptedTimeMap.put("minutes", slaDefRow.get("DUEBYMINUTES"));//NO I18N
            }
            slaDetails.put("agreed_time", acceptedTimeMap);//NO I18N

            ArrayList<Object> escalations = new ArrayList<Object>();
            Criteria escCrit = new Criteria(Column.getColumn("ChangeSLAEscalationDef", "SLAID"), slaDefRow.get("SLAID"), 0); //NO I18N
            Iterator esc = dObj.getRows("ChangeSLAEscalationDef", escCrit); //NO I18N

            while (esc.hasNext()) {
                LinkedHashMap<String, Object> escMap = new LinkedHashMap<String, Object>();
                Row escRow = (Row) esc.next();
                logger.log(Level.FINE, "processSLADO() : escRow : {0}", new Object[]{escRow});

                Long days = (Long) escRow.get("ESCAFTERDAYS"); //NO I18N
                Long hours = (Long) escRow.get("ESCAFTERHOURS"); //NO I18N
                Long minutes = (Long) escRow.get("ESCAFTERMINUTES");//NO I18N
                Long percentage = (Long) escRow.get("ESCAFTERPERCENTAGE"); //NO I18N

                // Stored offsets are signed: negative values, or all zeros, mean escalate before
                // the due time. For stored days -1, hours -2, minutes 0, all three are at most
                // zero, so escalate is Before. dir -1 then gives days 1, hours 2, minutes 0, the
                // unsigned form that defineEscalationsForSLA accepts.
                if (isDueDefined) {
                    int dir = 1;
                    if (days <= 0 && hours <= 0 && minutes <= 0) {
                        escMap.put("escalate", "Before"); //NO I18N
                        dir = -1;
                    } else {
                        dir = 1;
                        escMap.put("escalate", "After"); //NO I18N
                    }
                    escMap.put("days", (dir * days));//NO I18N
                    escMap.put("hours", (dir * hours));//NO I18N
                    escMap.put("minutes", (dir * minutes));//NO I18N
                } else {
                    // Percentage SLAs keep only ESCAFTERPERCENTAGE; no day, hour or minute fields
                    // are reported for them.
                    escMap.put("percentage", (Object) percentage); //NO I18N
                }

                Criteria rolesCrit = new Criteria(new Column("ChangeSLAEscalationToRoles", "ESCALATIONID"), escRow.get("ESCALATIONID"), 0); //NO I18N
                Iterator rolesRowItr = dObj.getRows("ChangeSLAEscalationToRoles", rolesCrit); //NO I18N
                ArrayList<Long> notifyRoles = new ArrayList<Long>();
                while (rolesRowItr.hasNext()) {
                    Row rolesRow = (Row) rolesRowItr.next();
                    logger.log(Level.FINE, "processSLADO() : rolesRow : {0}", new Object[]{rolesRow});
                    notifyRoles.add((Long) rolesRow.get("ESCALATETOROLE")); //NO I18N
                }

                // constructIdAsObj returns null for an empty array, so an escalation with no roles
                // reports notify_roles as null rather than as an empty list.
                notifyRoles = constructIdAsObj(notifyRoles.toArray(), "change_roles"); //NO I18N
                escMap.put("notify_roles", notifyRoles); //NO I18N

                logger.log(Level.FINE, "processSLADO() : escMap : {0}", new Object[]{escMap});
                escalations.add(escMap);

            }
            slaDetails.put("escalations", escalations); //NO I18N

            slaDetailsList.add(slaDetails);
        }

        logger.log(Level.FINER, "processSLADO() end : {0}\nDuration for getSLACriteriaFields() : {1}",
                new Object[]{System.currentTimeMillis(), (System.currentTimeMillis() - methodStartTime)});

        return slaDetailsList;
    }

    /**
     * Selects all three SLA tables in one query. ChangeSLADef joins escalations by SLAID, and
     * escalations join role rows by ESCALATIONID. Rows are sorted by SLA ORDERID, then by
     * escalation LEVEL. getMaxOrder takes the last row in this ORDERID order, and
     * getActiveSlaConditionIdMap keeps it as match priority.
     */
    private SelectQuery getSelectQueryForSLA() {

        SelectQuery sqi = (SelectQuery) new SelectQueryImpl(new Table("ChangeSLADef")); //NO I18N
        sqi.addJoin(new Join("ChangeSLADef", "ChangeSLAEscalationDef", new String[]{"SLAID"}, new String[]{"SLAID"}, 1)); //NO I18N
        sqi.addJoin(new Join("ChangeSLAEscalationDef", "ChangeSLAEscalationToRoles", new String[]{"ESCALATIONID"}, new String[]{"ESCALATIONID"}, 1)); //NO I18N

        sqi.addSelectColumn(new Column("ChangeSLADef", "*")); //NO I18N
        sqi.addSelectColumn(new Column("ChangeSLAEscalationDef", "*")); //NO I18N
        sqi.addSelectColumn(new Column("ChangeSLAEscalationToRoles", "*")); //NO I18N

        sqi.addSortColumn(new SortColumn("ChangeSLADef", "ORDERID", true)); //NO I18N
        sqi.addSortColumn(new SortColumn("ChangeSLAEscalationDef", "LEVEL", true)); //NO I18N

        return sqi;
    }

    /**
     * Reverses composeQueryFromRules. The top operator decides match: OR gives Any, while AND or a
     * single leaf gives All. The loop expects a left-deep tree like the one composeQueryFromRules
     * builds with repeated and/or; for ((A AND B) AND C) it records C, then B, then A.
     * Non-emergency values are resolved through their master table into id-and-name objects.
     * Returns null when no rule was collected.
     */
    private HashMap<String, Object> decomposeQueryToRules(SelectQuery sq) throws Exception {
        Long methodStartTime = System.currentTimeMillis(); //NO I18N
        logger.log(Level.FINER, "decomposeQueryToRules() start : {0}", new Object[]{methodStartTime});

        Criteria crit = sq.getCriteria();

        HashMap<String, Object> criteriaMap = new HashMap<String, Object>();

        String match = "All"; //NO I18N

        if (crit != null && crit.getOperator() != null) {
            if (crit.getOperator().trim().equals("AND".trim())) {
                match = "All"; //NO I18N
            } else if (crit.getOperator().trim().equals("OR".trim())) {
                match = "Any"; //NO I18N
            }
        }
        criteriaMap.put("match", match); //NO I18N

        HashMap<String, Object> rules = new HashMap<String, Object>();

        // Walk the criteria tree: take the right leaf, continue with the left subtree
        while (crit != null) {
            Criteria leftCrit = null;
            // A node with an operator passes its right child on as the leaf to read and keeps the
            // left child for the next pass. A node without an operator is itself the last leaf;
            // leftCrit stays null and the loop ends.
            if (crit.getOperator() != null) {
                leftCrit = crit.getLeftCriteria();
                crit = crit.getRightCriteria();
            }

            String columnName = crit.getColumn().getColumnName();
            crit.getColumn().getTableAlias();
            Object value = crit.getValue();

            // The column name maps back to a rule name through changeColumnToRule, so only the six
            // known change columns are expected in a stored condition.
            String ruleName = this.changeColumnToRule.get(columnName);
            // ISEMERGENCY has no master table, so its Boolean value is kept exactly as stored.
            if (!(columnName.equals("ISEMERGENCY"))) {

                Vector tempVec = new Vector();
                tempVec.add(value);
                // The master-table lookup runs with an ISDELETED false criterion on that table.
                // Its result Vector, not the raw stored value, is what becomes the rule's
                // id-and-name list. If the lookup yields no ids, constructIdAsObj returns null and
                // the rule is dropped at the null check below.
                Criteria notDeleted = new Criteria(new Column(ruleToBaseTable.get(ruleName), "ISDELETED"), false, 0);
                value = DBUtilities.getInstance().getResultVector(ruleToBaseTable.get(ruleName), notDeleted, ruleToBaseColumn.get(ruleName), ruleToBaseColumn.get(ruleName), tempVec);
                value = constructIdAsObj(((Vector) value).toArray(), ruleName);

            }

            if (value != null) {
                rules.put(ruleName, value);
            }
            crit = leftCrit;
        }

        // An empty rules map makes the whole condition null, even though match was already set.
        if (rules == null || rules.size() == 0) {
            return null;
        }

        criteriaMap.put("rules", rules); //NO I18N

        logger.log(Level.FINER, "decomposeQueryToRules() end : {0}\nDuration for decomposeQueryToRules() : {1}",
                new Object[]{System.currentTimeMillis(), (System.currentTimeMillis() - methodStartTime)});
        return criteriaMap;
    }

    /**
     * Looks up an SLA's name in the cached DataObject. A null id, an unknown id or any lookup
     * failure gives null; an unknown id reaches null through the exception caught on the null row.
     */
    public String getName(Long id) {
        if (id == null) {
            return null;
        }
        ArrayList slaIds = new ArrayList();
        slaIds.add(id);
        try {

            Row r = getAllSLADO().getRow("ChangeSLADef", new Criteria(new Column("ChangeSLADef", "SLAID"), id, 0));
            return (String) r.get("SLANAME");
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Builds the saved condition query for an SLA: ChangeDetails joined to ChangeToService, with
     * one criterion per rule. Without a rules map the query carries no criteria. Emergency is
     * compared with its Boolean under comparator 0; other rules pass their list as an array under
     * comparator 8. A match value other than All, including a missing one, chains the criteria
     * with or instead of and.
     */
    private SelectQuery composeQueryFromRules(HashMap<String, Object> criteriaMap) throws Exception {
        Long methodStartTime = System.currentTimeMillis(); //NO I18N
        logger.log(Level.FINER, "composeQueryFromRules() start : {0}", new Object[]{methodStartTime});

        SelectQuery sq = (SelectQuery) new SelectQueryImpl(new Table("ChangeDetails")); //NO I18N
        sq.addJoin(new Join("ChangeDetails", "ChangeToService", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, 2)); //NO I18N
        sq.addSelectColumn(new Column("ChangeDetails", "*")); //NO I18N
        sq.addSelectColumn(new Column("ChangeToService", "*")); //NO I18N

        if (criteriaMap == null || criteriaMap.get("rules") == null) { //NO I18N
            return sq;
        }

        boolean matchAll = ("All".equalsIgnoreCase((String) criteriaMap.get("match"))); //NO I18N

        HashMap rulesMap = (HashMap) criteriaMap.get("rules"); //NO I18N

        Iterator<String> rulesItr = rulesMap.keySet().iterator();
        while (rulesItr.hasNext()) {
            String key = rulesItr.next();
            Object value = null;

            if (rulesMap.get(key) == null) // Ex : "emergency":null
            {
                continue;
            }

            int queryConstant;
            if (key.equals("emergency")) //NO I18N
            {
                value = ((Boolean) rulesMap.get(key));
                queryConstant = 0;
            } else {
                // Non-emergency rule values must be an ArrayList; any other type fails this cast.
                value = ((ArrayList) rulesMap.get(key)).toArray();
                queryConstant = 8;
            }
            Criteria newCrit = new Criteria(new Column(ruleToChangeTable.get(key), ruleToChangeColumn.get(key)), value, queryConstant);
            // Each new criterion is appended to the tree built so far, so rules A, B and C become
            // ((A op B) op C), the left-deep shape that decomposeQueryToRules walks. The rules map
            // is a HashMap, so the order of the criteria is not fixed.
            Criteria sqCrit = sq.getCriteria();
            if (sqCrit == null) {
                sq.setCriteria(newCrit);
            } else {
                if (matchAll) {
                    sq.setCriteria(sq.getCriteria().and(newCrit));
                } else {
                    sq.setCriteria(sq.getCriteria().or(newCrit));
                }
            }

        }

        logger.log(Level.FINER, "composeQueryFromRules() end : {0}\nDuration for composeQueryFromRules() : {1}",
                new Object[]{System.currentTimeMillis(), (System.currentTimeMillis() - methodStartTime)});
        return sq;
    }

    /**
     * Rejects a name already used by another SLA. It checks both the cached SLAs and the rows
     * already added to dObj in the same call. The test runs only when the row's SITEID is null.
     * The name criterion uses comparator 2, and the row's own SLAID is excluded, so renaming an
     * SLA to its current name passes.
     */
    private void checkUniqueName(DataObject dObj, Row slaRow, String name) throws Exception {
        if (slaRow.get("SITEID") == null) { //NO I18N
            DataObject nameCheckDO = getAllSLADO();
            Criteria uniqueNameCrit = new Criteria(new Column("ChangeSLADef", "SLANAME"), name, 2); //NO I18N
            uniqueNameCrit = uniqueNameCrit.and(new Criteria(new Column("ChangeSLADef", "SITEID"), null, 0)); //NO I18N
            uniqueNameCrit = uniqueNameCrit.and(new Criteria(new Column("ChangeSLADef", "SLAID"), slaRow.get("SLAID"), 1)); //NO I18N
            if ((nameCheckDO != null && nameCheckDO.getRow("ChangeSLADef", uniqueNameCrit) != null) || dObj.getRow("ChangeSLADef", uniqueNameCrit) != null) //NO I18N
            { //NO I18N
                throw new ServiceDeskException("UNIQUE_ERROR. SLA name is not unique : " + name); //NO I18N //NO I18N
            }
        }
    }

    /**
     * Adds each SLA map as a new ChangeSLADef row, together with its saved condition query and
     * escalations, all in one fresh DataObject written by a single rUtil.add. New SLAs take
     * ORDERID values after the current maximum, one per entry: adding two SLAs when the maximum is
     * 4 gives them 5 and 6. Failures are written to the system log and rethrown; on success the
     * maps built from the added object are returned.
     */
    public ArrayList<HashMap<String, Object>> addSLA(ArrayList<HashMap<String, Object>> slaDetails) throws Exception {
        Long methodStartTime = System.currentTimeMillis(); //NO I18N
        logger.log(Level.FINER, "addSLA() start : {0}. slaDetails : {1}", new Object[]{methodStartTime, slaDetails});

        StringBuilder logMessage = null;
        DataObject dObj = rUtil.constructDataObject();
        try {
            Iterator itr = slaDetails.iterator();
            // The starting order comes from getMaxOrder(null), and each SLA in the loop increments
            // it before using it.
            Long order = getMaxOrder(null);
            while (itr.hasNext()) {
                if (logMessage == null) { //to avoid nullpointer while flushing log message
                    logMessage = new StringBuilder();
                    logMessage.append("User:" + this.hdSDUtil.getLoginName() + "\n");
                }
                HashMap slaMap = (HashMap) itr.next();
                // agreed_time is required, since its get calls below would fail on a null map.
                // Unlike updateGivenSetofSLAs, this path does not check that days, hours and
                // minutes are present.
                HashMap acceptedTimeMap = (HashMap) slaMap.get("agreed_time");

                HashMap critMap = (HashMap) slaMap.get("condition"); //NO I18N

                // defineEscalationsForSLA calls iterator() on this list, so each SLA map needs an
                // escalations entry.
                ArrayList<HashMap<String, Object>> escalations = slaMap.get("escalations") == null ? null : (ArrayList<HashMap<String, Object>>) slaMap.get("escalations"); //NO I18N
                Row slaRow = new Row("ChangeSLADef"); //NO I18N

                //Site id and unique name
                Long siteId = this.hdSDUtil.getDefaultSiteId();
                slaRow.set("SITEID", siteId); //NO I18N
                // SITEID is set before the uniqueness check because checkUniqueName only tests the
                // name when that column is null.
                checkUniqueName(dObj, slaRow, (String) slaMap.get("name")); //NO I18N

                slaRow.set("SLANAME", slaMap.get("name")); //NO I18N
                slaRow.set("DESCRIPTION", slaMap.get("description")); //NO I18N
                slaRow.set("ISDELETED", false); //NO I18N
                slaRow.set("ISENABLED", true); //NO I18N
                slaRow.set("OVERRIDEOH", slaMap.get("override_operational_hours")); //NO I18N
                slaRow.set("ORDERID", order = order + 1); //NO I18N
                slaRow.set("UPDATEDBY", this.hdSDUtil.getUserId()); //NO I18N
                slaRow.set("UPDATEDTIME", System.currentTimeMillis()); //NO I18N

                // The condition query is added into the same dObj, and its QUERYID links the SLA
                // row to it through CRITERIAQUERY.
                SelectQuery critQuery = composeQueryFromRules(critMap);
                Row critRow = QueryUtil.addSelectQueryIntoDO(critQuery, dObj);
                Object critId = critRow.get("QUERYID"); //NO I18N
                slaRow.set("CRITERIAQUERY", critId); //NO I18N

                slaRow.set("ISDUETIMEDEFINED", (Boolean) acceptedTimeMap.get("is_predefined")); //NO I18N
                slaRow.set("DUEBYDAYS", acceptedTimeMap.get("days")); //NO I18N
                slaRow.set("DUEBYHOURS", acceptedTimeMap.get("hours")); //NO I18N
                slaRow.set("DUEBYMINUTES", acceptedTimeMap.get("minutes")); //NO I18N
                dObj.addRow(slaRow);

                // Escalation rows refer to the SLA through the new row's SLAID value inside dObj,
                // so the same rUtil.add call stores them.
                defineEscalationsForSLA(slaRow.get("SLAID"), dObj, escalations, (Boolean) acceptedTimeMap.get("is_predefined")); //NO I18N

                logMessage.append("SLA Name:" + slaMap.get("name") + ", Description:" + slaMap.get("description") + ", SiteID:" + siteId + "\n");
            }
            logger.log(Level.FINE, "addSLA(): dataObject that is added to DB : {0}", new Object[]{dObj});
            dObj = rUtil.add(dObj);

            // The audit entry names only the first ChangeSLADef row of the added object, so a call
            // that adds several SLAs is audited under one id.
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(dObj, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("add", "change_sla", dObj.getRow("ChangeSLADef").getLong("SLAID"), null)); //NO I18N
        } catch (Exception e) {
            this.hdSDUtil.populateSystemLog("Admin", "SLA", "Error while adding Change SLA" + "\n" + logMessage.toString(), e.getMessage(), 1, 1); //NO I18N
            throw e;
        }
        this.hdSDUtil.populateSystemLog("Admin", "SLA", "Change SLAs added successfully" + "\n" + logMessage.toString(), "", 2, 1); //NO I18N

        // processSLADO on the added object returns only the SLAs created here, with their stored
        // ids.
        ArrayList<HashMap<String, Object>> ret = processSLADO(dObj, null);

        logger.log(Level.FINER, "addSLA() end : {0}\nDuration for addSLA() : {1}",
                new Object[]{System.currentTimeMillis(), (System.currentTimeMillis() - methodStartTime)});

        return ret;
    }

    /**
     * Replaces an SLA's escalations with those in the list, numbering LEVEL from 1 in list order.
     * Due-time SLAs need days, hours, minutes and escalate on every entry, and Before negates the
     * three values: Before with days 1, hours 2, minutes 0 is stored as -1, -2, 0. Percentage SLAs
     * need percentage on every entry. Each entry's notify_roles list must be present and holds
     * role ids, one role row per id.
     */
    private void defineEscalationsForSLA(Object slaId, DataObject dObj, ArrayList<HashMap<String, Object>> escalations, Boolean isDueDefined) throws Exception {
        Long methodStartTime = System.currentTimeMillis(); //NO I18N
        logger.log(Level.FINER, "defineEscalationsForSLA() start : {0}", new Object[]{methodStartTime});

        Long level = 0l;
        Iterator escItr = escalations.iterator();

        if (slaId instanceof Long) { //Only an SLA already stored in DB has a Long id and old escalations to remove
            // The delete goes through ResourcesUtil rather than dObj, so the old escalation rows
            // are removed by this call on its own. The new rows are added to dObj and written
            // later by the caller.
            Criteria delEscCrit = new Criteria(new Column("ChangeSLAEscalationDef", "SLAID"), slaId, 0); //To delete old escalations //NO I18N
            ResourcesUtil.getInstance().delete(delEscCrit);
            logger.log(Level.FINE, "defineEscalationsForSLA() oldEscalationDeletionCriteria : {0}", new Object[]{delEscCrit});
        }

        while (escItr.hasNext()) {
            HashMap escalation = (HashMap) escItr.next();

            Row escRow = null;

            escRow = new Row("ChangeSLAEscalationDef"); //NO I18N
            escRow.set("SLAID", slaId); //NO I18N
            escRow.set("LEVEL", (level = level + 1)); //NO I18N
            if (isDueDefined) {
                if (escalation.get("days") == null || escalation.get("hours") == null || escalation.get("minutes") == null || escalation.get("escalate") == null) { //NO I18N
                    throw new ServiceDeskException("DATA_ERROR. Escalation's days, hours, minutes or escalate is not defined");//NO I18N
                }
                int dir = 1;
                // Only the exact string Before negates the values; any other value, including
                // lower-case before, is stored as an after offset.
                if (escalation.get("escalate").equals("Before")) //NO I18N
                {
                    dir = -1;
                }
                escRow.set("ESCAFTERDAYS", ((Long) escalation.get("days")) * dir); //NO I18N
                escRow.set("ESCAFTERHOURS", ((Long) escalation.get("hours")) * dir); //NO I18N
                escRow.set("ESCAFTERMINUTES", ((Long) escalation.get("minutes")) * dir); //NO I18N
            } else {
                if (escalation.get("percentage") == null) {
                    throw new ServiceDeskException("Escalation's percentage not defined");
                }
                escRow.set("ESCAFTERPERCENTAGE", escalation.get("percentage")); //NO I18N
            }

            dObj.addRow(escRow);
            logger.log(Level.FINE, "defineEscalationsForSLA(): escalationRow that is added to dataObject : {0}", new Object[]{escRow});

            ArrayList roles = (ArrayList) escalation.get("notify_roles"); //NO I18N

            Iterator rolesItr = roles.iterator();

            while (rolesItr.hasNext()) {
                Long roleId = ((Long) rolesItr.next());
                Row escRoleRow = new Row("ChangeSLAEscalationToRoles"); //NO I18N
                // The role row takes ESCALATIONID from the escalation row just added, which links
                // the two inside dObj.
                escRoleRow.set("ESCALATIONID", escRow.get("ESCALATIONID")); //NO I18N
                escRoleRow.set("ESCALATETOROLE", roleId); //NO I18N
                logger.log(Level.FINE, "defineEscalationsForSLA(): escalationRolesRow that is added to dataObject : {0}", new Object[]{escRoleRow});
                dObj.addRow(escRoleRow);
            }
        }

        logger.log(Level.FINER, "defineEscalationsForSLA() end : {0}\nDuration for defineEscalationsForSLA() : {1}",
                new Object[]{System.currentTimeMillis(), (System.currentTimeMillis() - methodStartTime)});

    }

    /**
     * Applies one change map to every SLA id in slaIds inside a user transaction. Edits are made
     * on a clone of the cached object, while a second clone keeps the pre-update state for the
     * audit entry. When escalation timings changed, every change on the affected SLAs gets its
     * escalations recalculated and repopulated before commit. Any failure is logged, rolled back
     * and rethrown; on success the updated SLAs are read again from getAllSLADO.
     */
    public ArrayList<HashMap<String, Object>> updateSLA(HashMap<String, Object> slaMap, ArrayList<Long> slaIds) throws Exception {
        Long methodStartTime = System.currentTimeMillis(); //NO I18N
        logger.log(Level.FINER, "updateSLA() start : {0}", new Object[]{methodStartTime});

        logger.log(Level.INFO, "updateSLA() : slaMap : {0}. slaIds : {1}", new Object[]{slaMap, slaIds});

        StringBuilder logMessage = new StringBuilder();
        logMessage.append("User:" + this.hdSDUtil.getLoginName() + "\n");
        logMessage.append("Change SLA Ids : " + slaIds);
        DataObject dObj = getAllSLADO();
        DataObject OldDO = (DataObject) dObj.clone();
        dObj = (DataObject) dObj.clone();
        try {
            rUtil.getUserTransaction().begin(); //No I18N
            HashMap retMap = updateGivenSetofSLAs(dObj, slaMap, slaIds);

            logger.log(Level.FINE, "updateSLA() : DataObject that is updated to the DB : {0}", new Object[]{dObj});

            dObj = rUtil.update(dObj);

            // The audit compares old and new rows of the first id only, so slaIds must hold at
            // least one element.
            Criteria idCrit = new Criteria(Column.getColumn("ChangeSLADef", "SLAID"), slaIds.get(0), 0); //NO I18N
            DataObject newRowDO = dObj.getDataObject("ChangeSLADef", idCrit);
            DataObject oldRowDO = OldDO.getDataObject("ChangeSLADef", idCrit);
            ArrayList<Long> escalationsModifiedSLAIds = (ArrayList<Long>) retMap.get("escalationsModifiedSLAIds");
            if (escalationsModifiedSLAIds.size() > 0) {
                logger.log(Level.INFO, "\n********************************** Re calculation of change pipeline Start **********************************\n");
                // Recalculation covers every change whose SLAID is one of the SLAs with changed
                // escalation timing; edits that touch only roles do not trigger it.
                Criteria recalcCrit = new Criteria(new Column("ChangeDetails", "SLAID"), escalationsModifiedSLAIds.toArray(), 8);
                logger.log(Level.FINE, "updateSLA() : escalation needs re calculation - criteria to be applied : {0}", new Object[]{recalcCrit});

                DataObject changeDO = DataAccessUtil.getInstance().get("ChangeDetails", recalcCrit);  //No I18N

                logger.log(Level.FINE, "updateSLA() : dataObject of changes whose escalations have to be recalculated : {0}", new Object[]{changeDO});

                ArrayList<Row> rows = new ArrayList<Row>();

                Iterator changeItr = changeDO.getRows("ChangeDetails");
                while (changeItr.hasNext()) {
                    Row changeRow = (Row) changeItr.next();
                    rows.add(changeRow);
                }

                // calculateEscalationsBySLA skips changes that lack a nonzero scheduled start or
                // end time or an SLA, so those changes get no new escalations.
                HashMap changeToEscalationsMap = getInstance().calculateEscalationsBySLA(rows);
                slaUtil.populateEscalations(changeToEscalationsMap, "Change");
                logger.log(Level.INFO, "\n********************************** Re calculation of change pipeline End **********************************\n");

            }
            rUtil.getUserTransaction().commit(); //No I18N

            // The audit entry is written after commit, with its id taken from the first
            // ChangeSLADef row of the updated object.
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(newRowDO, oldRowDO, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "change_sla", dObj.getRow("ChangeSLADef").getLong("SLAID"), null)); //NO I18N
        } catch (Exception e) {
            this.hdSDUtil.populateSystemLog("Admin", "SLA", "Error while updating Change SLA" + "\n" + logMessage.toString(), e.getMessage(), 1, 2); //NO I18N
            HdServiceDeskUtil.rollback("Exception while attempting to update changeSLA."); //No I18N
            throw e;
        }
        this.hdSDUtil.populateSystemLog("Admin", "SLA", "Change SLA updated successfully" + "\n" + logMessage.toString(), "", 2, 2); //NO I18N

        dObj = getAllSLADO();
        ArrayList<HashMap<String, Object>> ret = processSLADO(dObj, new Criteria(new Column("ChangeSLADef", "SLAID"), slaIds.toArray(), 8)); //NO I18N

        logger.log(Level.FINER, "updateSLA() end : {0}\nDuration for updateSLA() : {1}",
                new Object[]{System.currentTimeMillis(), (System.currentTimeMillis() - methodStartTime)});

        return ret;
    }

    /**
     * Edits each SLA row in dObj whose SLAID is in slaIds, applying only the keys present in
     * slaMap. The key array fixes the order of processing. agreed_time comes before escalations,
     * so the escalation branch reads the ISDUETIMEDEFINED value that was just set. Returns a map
     * whose escalationsModifiedSLAIds lists the SLAs whose escalation rows were replaced.
     */
    private HashMap updateGivenSetofSLAs(DataObject dObj, HashMap slaMap, ArrayList slaIds) throws Exception {

        logger.log(Level.INFO, "ChangeSLAUtil.updateGivenSetofSLAs :: method start");
        // Any is_deleted key, true or false, moves the SLA after the current maximum order. With a
        // maximum of 7, two SLAs edited in one call get 8 and 9.
        Long order = getMaxOrder(null);

        ArrayList<Long> escalationsModifiedSLAIds = new ArrayList<Long>();

        Iterator slaItr = (dObj.getRows("ChangeSLADef", new Criteria(new Column("ChangeSLADef", "SLAID"), slaIds.toArray(), 8))); //NO I18N

        while (slaItr.hasNext()) {
            Row slaRow = (Row) slaItr.next();

            Long slaId = (Long) slaRow.get("SLAID"); //NO I18N

            String[] keys = {"name", "description", "condition", "agreed_time", "is_enabled", "is_deleted", "override_operational_hours", "escalations"}; //NO I18N

            for (String key : keys) {
                if (!slaMap.containsKey(key)) {
                    continue;
                }

                if (key.equals("name")) //NO I18N
                {
                    checkUniqueName(dObj, slaRow, (String) slaMap.get("name")); //NO I18N
                    slaRow.set("SLANAME", slaMap.get("name")); //NO I18N
                } else if (key.equals("description")) //NO I18N
                {
                    slaRow.set("DESCRIPTION", slaMap.get("description")); //NO I18N
                } else if (key.equals("condition")) //NO I18N
                {
                    // The condition is rebuilt under the existing saved query id, so CRITERIAQUERY
                    // keeps pointing at the same query. The updated query rows are merged into
                    // dObj and written with it.
                    Long critid = (Long) slaRow.get("CRITERIAQUERY");//NO I18N
                    SelectQuery critQuery = composeQueryFromRules((HashMap<String, Object>) slaMap.get("condition"));//NO I18N 
                    DataObject queryDO = QueryUtil.getSelectQueryDO(critid);
                    QueryUtil.updateDOWithSelectQuery(queryDO, critQuery, critid);
                    dObj.merge(queryDO);

                } else if (key.equals("agreed_time")) //NO I18N
                {
                    HashMap acceptedTimeMap = (HashMap) slaMap.get("agreed_time");//NO I18N
                    slaRow.set("ISDUETIMEDEFINED", (Boolean) acceptedTimeMap.get("is_predefined")); //NO I18N
                    // Due-time SLAs must carry all three of days, hours and minutes; the exception
                    // aborts the whole update before anything is written.
                    if ((Boolean) acceptedTimeMap.get("is_predefined") && (acceptedTimeMap.get("days") == null || acceptedTimeMap.get("hours") == null || acceptedTimeMap.get("minutes") == null)) { //NO I18N
                        throw new ServiceDeskException("DATA_ERROR. At least one of due day,hours or minutes is not defined.");//NO I18N
                    }
                    slaRow.set("DUEBYDAYS", acceptedTimeMap.get("days")); //NO I18N
                    slaRow.set("DUEBYHOURS", acceptedTimeMap.get("hours")); //NO I18N
                    slaRow.set("DUEBYMINUTES", acceptedTimeMap.get("minutes")); //NO I18N
                } else if (key.equals("is_enabled")) //NO I18N
                {
                    slaRow.set("ISENABLED", (Boolean) slaMap.get("is_enabled")); //NO I18N
                } else if (key.equals("is_deleted")) //NO I18N
                {
                    slaRow.set("ISDELETED", (Boolean) slaMap.get("is_deleted")); //NO I18N
                    slaRow.set("ORDERID", order = order + 1); //NO I18N
                } else if (key.equals("override_operational_hours")) //NO I18N
                {
                    slaRow.set("OVERRIDEOH", (Boolean) slaMap.get("override_operational_hours")); //NO I18N

                } else if (key.equals("escalations")) //NO I18N
                {
                    ArrayList<HashMap<String, Object>> escalations = (ArrayList<HashMap<String, Object>>) slaMap.get("escalations"); //NO I18N
                    // If timings are unchanged, only the role rows are replaced. That keeps
                    // escalation ids and LEVELs and skips the change recalculation in updateSLA.
                    boolean dueDefined = (Boolean) slaRow.get("ISDUETIMEDEFINED");
                    boolean isEscalationsChanged = isEscalationsChanged(slaId, dueDefined, escalations);
                    logger.log(Level.FINE, "updateGivenSetOfSLA() :: isEscalationsChanged : {0}", new Object[]{isEscalationsChanged});
                    if (isEscalationsChanged) {
                        defineEscalationsForSLA(slaId, dObj, escalations, dueDefined);
                        escalationsModifiedSLAIds.add(slaId);
                    } else {
                        setEscalationToRoles(slaId, dObj, escalations);
                    }
                }

            }

            dObj.updateRow(slaRow);
        }
        HashMap returnMap = new HashMap();
        returnMap.put("escalationsModifiedSLAIds", escalationsModifiedSLAIds);
        logger.log(Level.INFO, "ChangeSLAUtil.updateGivenSetofSLAs :: returnMap : {0}", new Object[]{returnMap.toString()});
        return returnMap;
    }

    /**
     * Compares the requested escalations, by position, with the stored ones from the cached
     * pre-update object. It reports a change when the due-time mode differs, when the count
     * differs, or when any pair differs in signed offsets or percentage. A Before entry of days 1
     * is compared as -1 with the stored value, so resubmitting what processSLADO returned reports
     * no change.
     */
    private boolean isEscalationsChanged(Long slaId, boolean dueDefined, ArrayList<HashMap<String, Object>> escalations) throws Exception {
        boolean prevDueDefined = getIsDueTimeDefined(slaId);
        if (prevDueDefined != dueDefined) {
            return true;
        }
        ArrayList<HashMap> prevEscalations = getEscalations(slaId);
        if (prevEscalations.size() != escalations.size()) {
            return true;
        }
        Iterator<HashMap> prevEscItr = prevEscalations.iterator();
        Iterator<HashMap<String, Object>> escIterator = escalations.iterator();
        while (prevEscItr.hasNext()) {
            HashMap escalationMap = escIterator.next();
            HashMap prevEscMap = prevEscItr.next();
            if (dueDefined) {
                int dir = 1;
                // Unlike defineEscalationsForSLA, this comparison treats the direction
                // case-insensitively.
                if ("before".equalsIgnoreCase((String) escalationMap.get("escalate"))) {
                    dir = -1;
                }
                if ((((Long) escalationMap.get("days")) * dir != ((Long) prevEscMap.get("days")))
                        || (((Long) escalationMap.get("hours")) * dir != (Long) prevEscMap.get("hours"))
                        || (((Long) escalationMap.get("minutes")) * dir != (Long) prevEscMap.get("minutes"))) {
                    return true;
                }
            } else {
                // percentage must be present on every entry in percentage mode. equals compares
                // the boxed values, so the requested value must be a Long to equal the stored one.
                if (!(escalationMap.get("percentage").equals(prevEscMap.get("percentage")))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces only the role links of an SLA's existing escalations and keeps the escalation rows.
     * It is called only when isEscalationsChanged found the same count. It pairs stored
     * escalations with requested ones by position, so the second requested entry's notify_roles go
     * to the second stored escalation id.
     */
    private void setEscalationToRoles(Long slaId, DataObject dObj, ArrayList<HashMap<String, Object>> escalations) throws Exception {
        ArrayList<HashMap> prevEscalations = getEscalations(slaId);
        ArrayList<Long> escIds = new ArrayList<Long>();
        for (int i = 0; i < prevEscalations.size(); i++) {
            HashMap esc = prevEscalations.get(i);
            escIds.add((Long) esc.get("id"));
        }
        // All old role rows for these escalation ids are removed from dObj first, so roles left
        // out of notify_roles are dropped when dObj is written.
        dObj.deleteRows("ChangeSLAEscalationToRoles", new Criteria(new Column("ChangeSLAEscalationToRoles", "ESCALATIONID"), escIds.toArray(), 8));

        Iterator<Long> escIdItr = escIds.iterator();
        Iterator<HashMap<String, Object>> escItr = escalations.iterator();

        while (escItr.hasNext()) {
            HashMap<String, Object> escMap = escItr.next();
            Long escId = escIdItr.next();

            ArrayList roles = (ArrayList) escMap.get("notify_roles"); //NO I18N

            Iterator rolesItr = roles.iterator();

            while (rolesItr.hasNext()) {
                Long roleId = ((Long) rolesItr.next());
                Row escRoleRow = new Row("ChangeSLAEscalationToRoles"); //NO I18N
                escRoleRow.set("ESCALATIONID", escId); //NO I18N
                escRoleRow.set("ESCALATETOROLE", roleId); //NO I18N
                logger.log(Level.FINE, "setEscalationToRoles(): escalationRolesRow that is added to dataObject : {0}", new Object[]{escRoleRow});
                dObj.addRow(escRoleRow);
            }

        }

    }

    /**
     * Returns the ORDERID of the last matching ChangeSLADef row, or 0 when the table is empty or
     * no row matches. The last row holds the highest value when rows keep the ascending ORDERID
     * sort of getSelectQueryForSLA. siteId goes into the SITEID criterion exactly as given.
     */
    private Long getMaxOrder(Long siteId) throws Exception {
        Row lastRow = null;
        DataObject dObj = getAllSLADO();
        if (dObj == null || dObj.size("ChangeSLADef") == 0) {
            logger.log(Level.FINE, "getMaxOrder() siteId : {0}, returns : {1}", new Object[]{siteId, 0});
            return 0l;
        }

        Criteria crit = new Criteria(new Column("ChangeSLADef", "ORDERID"), null, 1); //NO I18N
        crit = crit.and(new Criteria(new Column("ChangeSLADef", "SITEID"), siteId, 0));
        Iterator itr = dObj.getRows("ChangeSLADef", crit);
        while (itr.hasNext()) {
            lastRow = (Row) itr.next();
        }
        if (lastRow != null) {
            logger.log(Level.FINE, "getMaxOrder() siteId : {0}, returns : {1}", new Object[]{siteId, lastRow.get("ORDERID")});
            return (Long) (lastRow.get("ORDERID")); //NO I18N
        } else {
            logger.log(Level.FINE, "getMaxOrder() siteId : {0}, returns : {1}", new Object[]{siteId, 0});
            return 0l;
        }
    }

    /**
     * Deletes each id in its own transaction and reports the outcome in two lists. deleted holds
     * rows that were removed. notForFurtherUsage holds rows the database refused to remove as
     * still referenced; those are marked ISDELETED with a null ORDERID instead. Any other failure
     * is logged, and that id appears in neither list. Earlier deletions stay committed. A null or
     * empty list returns null.
     */
    public HashMap<String, ArrayList<Long>> deleteGivenListOfSLA(ArrayList<Long> slaIds) throws ServiceDeskException, Exception {
        Long methodStartTime = System.currentTimeMillis(); //NO I18N
        logger.log(Level.FINER, "deleteGivenListOfSLA() start : {0}", new Object[]{methodStartTime});

        StringBuilder logMessage = new StringBuilder();
        logMessage.append("User:" + this.hdSDUtil.getLoginName() + "\n");
        logMessage.append("Change SLA Ids : " + slaIds + "\n");

        getMaxOrder(null);
        if (slaIds == null || slaIds.size() == 0) {
            return null;
        }

        HashMap<String, ArrayList<Long>> returnMap = new HashMap<String, ArrayList<Long>>();
        ArrayList<Long> deletedSLAs = new ArrayList<Long>();
        ArrayList<Long> notForFurtherUsageSLAs = new ArrayList<Long>();
        // dObj holds the state before any deletion and is given to the audit entry as the old
        // data.
        DataObject dObj = getAllSLADO();
        Iterator<Long> slaItr = slaIds.iterator();
        while (slaItr.hasNext()) {
            Boolean isDeleted = false;

            Long id = slaItr.next();
            Criteria delCrit = new Criteria(new Column("ChangeSLADef", "SLAID"), id, 0); //NO I18N

            try {
                rUtil.getUserTransaction().begin();
                rUtil.delete(delCrit);
                rUtil.getUserTransaction().commit();
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, dObj, AdminAuditHistoryUtil.getParamMapForAdminAudit("delete", "change_sla", id, null)); //NO I18N
                deletedSLAs.add(id);
            } catch (DataAccessException dae) {

                HdServiceDeskUtil.rollback("Exception while attempting to delete change SLA. id : " + id); //NO I18N

                String errorString = null;
                try {
                    errorString = this.hdSDUtil.getAdventNetErrorString(dae.getErrorCode());
                } catch (Exception e) {
                    e.printStackTrace();
                    this.hdSDUtil.populateSystemLog("Admin", "SLA", "Error occured while deleting change SLA with id : " + id, e.getMessage(), 1, 3); //NO I18N
                }
                if (errorString != null && errorString.equals("ER_ROW_IS_REFERENCED")) {
                    // SLA still referenced: mark it deleted instead of removing it
                    try {
                        // The cached object is read again and cloned, so the soft delete edits a
                        // private copy. An SLA already marked deleted is left untouched but is
                        // still listed under notForFurtherUsage.
                        dObj = getAllSLADO();
                        dObj = (DataObject) dObj.clone();
                        Row row = dObj.getRow("ChangeSLADef", delCrit);
                        if (!(Boolean) row.get("ISDELETED")) {
                            row.set("ISDELETED", Boolean.TRUE);
                            row.set("ORDERID", null);
                            dObj.updateRow(row);
                            rUtil.update(dObj);
                        }
                        notForFurtherUsageSLAs.add(id);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "SLAId : {0}. Exception occurred while trying to set ISDELETED as true.", new Object[]{id});
                        logger.log(Level.SEVERE, "Exception : ", e);
                        this.hdSDUtil.populateSystemLog("Admin", "SLA", "Error occured while deleting change SLA with id : " + id, e.getMessage(), 1, 3);     //NO I18N
                    }
                } else {
                    this.hdSDUtil.populateSystemLog("Admin", "SLA", "Error occured while deleting change SLA with id : " + id, dae.getMessage(), 1, 3); //NO I18N
                    dae.printStackTrace();
                }

            } catch (Exception e) {

                HdServiceDeskUtil.rollback("Exception while trying to delete change SLA. id : " + id);  //NO I18N

                e.printStackTrace();
                this.hdSDUtil.populateSystemLog("Admin", "SLA", "Error occured while deleting change SLA with id : " + id, e.getMessage(), 1, 3); //NO I18N
            }

        }
        returnMap.put("deleted", deletedSLAs);
        returnMap.put("notForFurtherUsage", notForFurtherUsageSLAs);
        this.hdSDUtil.populateSystemLog("Admin", "SLA", logMessage.toString() + returnMap.toString(), "", 2, 3); //NO I18N

        logger.log(Level.FINER, "deleteSLA() end : {0}\nDuration for deleteSLA() : {1}",
                new Object[]{System.currentTimeMillis(), (System.currentTimeMillis() - methodStartTime)});

        return returnMap;
    }

    /**
     * Counts the SLAs of one site whose ISDELETED is false, enabled or not, in the cached object.
     */
    public int getNonDeletedSLACount(Long siteId) throws Exception {
        DataObject slaDO = getAllSLADO();
        Criteria crit = new Criteria(new Column("ChangeSLADef", "ISDELETED"), false, 0);
        crit = crit.and(new Criteria(new Column("ChangeSLADef", "SITEID"), siteId, 0));
        Iterator itr = slaDO.getRows("ChangeSLADef", crit);
        int count = 0;
        while (itr.hasNext()) {
            itr.next();
            count++;
        }
        return count;
    }

    /**
     * Sets ORDERID from each id and order_id pair in slaOrder, on a clone of the cached object,
     * then writes all changes in one update. Soft-deleted SLAs are skipped so they keep their null
     * order. Orders are taken as given. An id not in the cache makes getRow return null and the
     * ISDELETED read fail; that failure is logged and rethrown, with nothing written.
     */
    public void reorderSLA(ArrayList slaOrder) throws Exception {
        logger.log(Level.INFO, "ChangeSLAUtil.reorderSLA() :: slaOrder : {0}", new Object[]{slaOrder});
        StringBuilder logMessage = new StringBuilder();
        logMessage.append("User:" + this.hdSDUtil.getLoginName() + "\n");
        logMessage.append("Operation : Reorder" + "\nChange SLA Ids : " + slaOrder + "\n");
        try {
            DataObject slaDO = getAllSLADO();
            slaDO = (DataObject) slaDO.clone();
            Iterator idItr = slaOrder.iterator();
            while (idItr.hasNext()) {
                HashMap sla = (HashMap) idItr.next();
                Long id = (Long) sla.get("id");
                Long order = (Long) sla.get("order_id");
                Row slaRow = slaDO.getRow("ChangeSLADef", new Criteria(new Column("ChangeSLADef", "SLAID"), id, 0)); //NO I18N
                if (!(Boolean) slaRow.get("ISDELETED")) {
                    slaRow.set("ORDERID", order); //NO I18N
                    slaDO.updateRow(slaRow);
                }
            }
            rUtil.update(slaDO);

        } catch (Exception e) {
            this.hdSDUtil.populateSystemLog("Admin", "SLA", logMessage.toString(), e.getMessage(), 1, 2); //NO I18N
            throw e;
        }
        this.hdSDUtil.populateSystemLog("Admin", "SLA", logMessage.toString(), "", 2, 2); //NO I18N

        logger.log(Level.INFO, "ChangeSLAUtil.reorderSLA() :: end");
    }

    //get methods
    public ArrayList getEscalations(Long slaId) throws DataAccessException, Exception {
        // Returns an SLA's stored escalations from the cached object as maps of id and level, plus
        // either days, hours and minutes or percentage, depending on the SLA's due-time mode.
        // Unlike processSLADO, offsets keep their stored sign, so a Before escalation shows
        // negative values. isEscalationsChanged and calculateEscalationsBySLA depend on that sign.
        ArrayList<HashMap> escalationsList = new ArrayList<HashMap>();
        HashMap escalation = null;
        boolean isDueDefined = this.getIsDueTimeDefined(slaId);

        Iterator<Row> rowItr = getAllSLADO().getRows("ChangeSLAEscalationDef", new Criteria(new Column("ChangeSLAEscalationDef", "SLAID"), slaId, 0)); //NO I18N
        while (rowItr != null && rowItr.hasNext()) {
            Row escRow = rowItr.next();
            escalation = new HashMap();
            escalation.put("id", escRow.get("ESCALATIONID"));//NO I18N
            escalation.put("level", escRow.get("LEVEL"));//NO I18N
            if (isDueDefined) {
                escalation.put("days", escRow.get("ESCAFTERDAYS"));//NO I18N
                escalation.put("hours", escRow.get("ESCAFTERHOURS"));//NO I18N
                escalation.put("minutes", escRow.get("ESCAFTERMINUTES"));//NO I18N
            } else {
                escalation.put("percentage", escRow.get("ESCAFTERPERCENTAGE"));//NO I18N
            }
            escalationsList.add(escalation);

        }

        return escalationsList;
    }

    /**
     * False for a null id or for an SLA not in the cache; otherwise the stored ISDUETIMEDEFINED
     * flag.
     */
    public boolean getIsDueTimeDefined(Long slaId) throws Exception {
        if (slaId == null) {
            return false;
        }

        Row slaRow = getAllSLADO().getRow("ChangeSLADef", new Criteria(new Column("ChangeSLADef", "SLAID"), slaId, 0));
        if (slaRow != null) {
            return (Boolean) slaRow.get("ISDUETIMEDEFINED");
        }

        return false;
    }

    /**
     * Returns overrideOH and the due days, hours and minutes of one SLA, or null when the id is
     * not cached. calculateScheduledEndTime and calculateEscalationsBySLA call get on the result
     * directly, so they need an SLA id that exists.
     */
    public HashMap getAgreedTimeDetails(Long slaId) throws Exception {
        HashMap returnMap = new HashMap();
        Row slaRow = getAllSLADO().getRow("ChangeSLADef", new Criteria(new Column("ChangeSLADef", "SLAID"), slaId, 0)); //NO I18N
        if (slaRow == null) {
            return null;
        }
        returnMap.put("overrideOH", (Boolean) slaRow.get("OVERRIDEOH")); //NO I18N
        returnMap.put("days", (Long) slaRow.get("DUEBYDAYS")); //NO I18N
        returnMap.put("hours", (Long) slaRow.get("DUEBYHOURS"));//NO I18N
        returnMap.put("minutes", (Long) slaRow.get("DUEBYMINUTES"));//NO I18N
        return returnMap;
    }

    /**
     * Maps SLA id to condition query id for the enabled, non-deleted SLAs of one site. The
     * LinkedHashMap keeps the cached row order, which getMatchingSLA uses as SLA priority.
     */
    public LinkedHashMap getActiveSlaConditionIdMap(Long siteId) throws Exception {
        DataObject slaDO = getAllSLADO();
        Criteria siteCriteria = new Criteria(new Column("ChangeSLADef", "SITEID"), siteId, 0);//No I18N
        Criteria deletedCriteria = new Criteria(new Column("ChangeSLADef", "ISDELETED"), false, 0);//No I18N
        Criteria enabledCriteria = new Criteria(new Column("ChangeSLADef", "ISENABLED"), true, 0);//No I18N
        Iterator slaItr = slaDO.getRows("ChangeSLADef", siteCriteria.and(enabledCriteria).and(deletedCriteria));
        LinkedHashMap returnMap = new LinkedHashMap();
        while (slaItr.hasNext()) {
            Row slaRow = (Row) slaItr.next();
            Long slaId = (Long) slaRow.get("SLAID"); //No I18N
            Long queryId = (Long) slaRow.get("CRITERIAQUERY");//No I18N
            returnMap.put(slaId, queryId);
        }
        return returnMap;
    }

    /**
     * True when any enabled, non-deleted SLA exists, on any site.
     */
    public boolean isAtleastOneSLAActive() throws DataAccessException, Exception {
        Row slaRow = (getAllSLADO().getRow("ChangeSLADef", (new Criteria(new Column("ChangeSLADef", "ISENABLED"), Boolean.valueOf(true), 0).and(new Criteria(new Column("ChangeSLADef", "ISDELETED"), Boolean.valueOf(false), 0)))));
        if (slaRow != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns the role ids linked to one escalation; an unknown id gives an empty list.
     */
    public ArrayList<Long> getRolesForEsclation(Long escId) throws Exception {
        ArrayList<Long> roles = new ArrayList<Long>();
        DataObject slaDetails = getAllSLADO();
        Iterator itRoles = slaDetails.getRows("ChangeSLAEscalationToRoles", new Criteria(Column.getColumn("ChangeSLAEscalationToRoles", "ESCALATIONID"), escId, 0)); //NO I18N
        while (itRoles.hasNext()) {
            Row row = (Row) itRoles.next();
            roles.add((Long) row.get("ESCALATETOROLE"));

        }
        return roles;
    }

    /**
     * Recomputes ISOVERDUE for each ChangeDetails row. It is null when the change has no SLA; true
     * when the change has an SLA and a nonzero scheduled end before currentTime; otherwise false.
     * With currentTime 1000, an end time of 900 marks the change overdue, while 0 or 1100 does
     * not. Only the rows in dObj change; nothing is written to the database here.
     */
    public void checkForOverdue(DataObject dObj, Object hisId, Long currentTime, Boolean isFromAPI) throws Exception {
        logger.log(Level.FINE, "checkForOverdue() start :: dObj : {0} currentTime : {1}", new Object[]{dObj, currentTime});
        Iterator<Row> rows = dObj.getRows("ChangeDetails");
        while (rows.hasNext()) {
            Row changeRow = rows.next();
            Long slaId = (Long) changeRow.get("SLAID");   //No I18N
            changeRow.get("CHANGEID");//No I18N
            Long set = (Long) changeRow.get("SCHEDULEDENDTIME");//No I18N
            Long sst = (Long) changeRow.get("SCHEDULEDSTARTTIME");//No I18N
            Boolean isOverDue = (Boolean) changeRow.get("ISOVERDUE");//No I18N
            Boolean newOverDue = false;
            if (slaId == null) {
                newOverDue = null;
            } else if ((slaId != null && set != null) && !(set.equals(0l)) && set < currentTime) { //No I18N
                newOverDue = true;
            }

            if (newOverDue != isOverDue) {

                changeRow.set("ISOVERDUE", newOverDue);//No I18N

            }
            logger.log(Level.FINE, "checkForOverdue() end :: dObj(updated with new overdue) : {0}", new Object[]{dObj});
        }
    }

    /**
     * Returns the LEVEL of one escalation. An id not in the cache leaves getRow null, and the get
     * call then throws.
     */
    public Long getEscalationLevel(Long escalationId) throws Exception {
        return (Long) getAllSLADO().getRow("ChangeSLAEscalationDef", new Criteria(new Column("ChangeSLAEscalationDef", "ESCALATIONID"), escalationId, 0)).get("LEVEL"); //NO I18N
    }

    /**
     * Sets the change's scheduled end time from its SLA. A due-time SLA gives start plus the
     * agreed days, hours and minutes, through calculateScheduledEndTime. A percentage SLA leaves
     * the end time as entered, unless the previous SLA was a due-time one; then the end time is
     * reset to 0. Nothing happens without a change row, a DataObject and a nonzero start time.
     */
    public void setScheduledEndTimeBySLA(Row changeRow, DataObject dObj, Long previousSLA, Object hisId, Boolean isFromAPI) throws Exception {
        logger.log(Level.FINE, "setScheduledEndTimeBySLA() : changeRow : {0} dObj : {1} previousSLA : {2} hisId : {3}", new Object[]{changeRow, dObj, previousSLA, hisId});

        Long dueTime = 0l;
        if (changeRow == null || dObj == null) {
            return;
        }

        Long slaId = (Long) changeRow.get("SLAID");  //NO I18N
        Long siteId = (Long) changeRow.get("SITEID"); //NO I18N
        Long scheduledStartTime = (Long) changeRow.get("SCHEDULEDSTARTTIME");  //NO I18N
        Long scheduledEndTime = (Long) changeRow.get("SCHEDULEDENDTIME"); //NO I18N
        String scheduledEndTimeStr = "";
        if (scheduledEndTime != null) {
            scheduledEndTimeStr = scheduledEndTime.toString();
        }

        if (scheduledStartTime == null || scheduledStartTime == 0) {
            logger.log(Level.FINE, "setScheduledEndTimeBySLA() : scheduledStartTime : {0}. returning.", new Object[]{scheduledStartTime});
            return;
        }
        Boolean dueDefined = getInstance().getIsDueTimeDefined(slaId);
        logger.log(Level.FINE, "setScheduledEndTimeBySLA() : slaId : {0} dueDefined : {1}", new Object[]{slaId, dueDefined});
        Boolean prevSLADueDefined = Boolean.FALSE;
        if (dueDefined) {
            dueTime = calculateScheduledEndTime(scheduledStartTime, slaId, siteId);
            logger.log(Level.FINE, "setScheduledEndTimeBySLA() : calculated dueTime : {0}", new Object[]{dueTime});
            changeRow.set("SCHEDULEDENDTIME", dueTime); //NO I18N

        } else {
            prevSLADueDefined = getInstance().getIsDueTimeDefined(previousSLA);
            if (prevSLADueDefined) // previous SLA had a due time and the current one is percentage based
            {
                changeRow.set("SCHEDULEDENDTIME", 0l); //NO I18N
                logger.log(Level.FINE, "setScheduledEndTimeBySLA() : scheduled end time reset");
            }
        }

        dObj.updateRow(changeRow);
    }

    /**
     * Finds the first enabled, non-deleted SLA whose saved condition matches the change, in
     * getActiveSlaConditionIdMap order, or null when none matches. The lookup always uses the
     * default site's SLAs, whatever the change's SITEID.
     */
    public Long getMatchingSLA(DataObject dataObject) throws Exception {
        Long methodStartTime = System.currentTimeMillis(); //NO I18N
        logger.log(Level.FINER, "getMatchingSLA() start : {0}", new Object[]{methodStartTime});

        logger.log(Level.FINE, "getMatchingSLA() : dataObject : {0}", new Object[]{dataObject});

        Row changeRow = dataObject.getRow("ChangeDetails");
        Long currSLAId = (Long) changeRow.get("SLAID");//NO I18N

        Long siteId = null;
        if (siteId == null) {
            siteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
        }
        boolean matchFound = false;
        Long newSLAId = null;

        LinkedHashMap slaVsConditionIdMap = getInstance().getActiveSlaConditionIdMap(siteId);
        Iterator slaItr = slaVsConditionIdMap.keySet().iterator();
        while (slaItr.hasNext()) {
            Long slaId = (Long) slaItr.next();
            Long conditionQueryId = (Long) slaVsConditionIdMap.get(slaId);
            Criteria crit = QueryUtil.getSelectQuery(conditionQueryId).getCriteria();
            logger.log(Level.FINE, "getMatchingSLA() : for each active sla in order -> slaId : {0}. criteria : {1}", new Object[]{slaId, crit});
            matchFound = WorkOrderUtil.getInstance().matches(dataObject, crit);
            if (matchFound) {
                newSLAId = slaId;
                logger.log(Level.FINE, "getMatchingSLA() : matched SLA id : {0}", new Object[]{newSLAId});
                break;
            }
        }
        logger.log(Level.FINER, "getMatchingSLA() end : {0}\nDuration for getMatchingSLA() : {1}",
                new Object[]{System.currentTimeMillis(), (System.currentTimeMillis() - methodStartTime)});
        return newSLAId;
    }

    /**
     * Returns the due time for a start time and an SLA by passing the agreed days, hours and
     * minutes, and the overrideOH flag, to SLAUtil.findTime. The SLA must exist, since
     * getAgreedTimeDetails returns null otherwise.
     */
    public Long calculateScheduledEndTime(Long scheduledStartTime, Long slaId, Long siteId) throws Exception {
        HashMap agreedTimeMap = getInstance().getAgreedTimeDetails(slaId);  //NO I18N
        logger.log(Level.FINE, "calculateScheduledEndTime() : agreedTime for this sla : {0}", new Object[]{agreedTimeMap});

        return SLAUtil.getInstance().findTime(scheduledStartTime, (Long) agreedTimeMap.get("days"), (Long) agreedTimeMap.get("hours"), (Long) agreedTimeMap.get("minutes"), siteId, (Boolean) agreedTimeMap.get("overrideOH"), (Boolean) agreedTimeMap.get("overrideOH"), (Boolean) agreedTimeMap.get("overrideOH"));
    }

    /**
     * Re-evaluates the SLA state of one change and returns the DataObject. Closed changes (status
     * Completed or Canceled in the Close stage) are returned unchanged. When SLA fields changed,
     * the matching SLA is chosen again. The end time is recomputed if the SLA, start time or site
     * changed. Escalations and overdue state are recomputed if any of those, or the end time,
     * changed. Outside the API path the object is written through ResourcesUtil.
     */
    public DataObject applySLAForChange(DataObject changeDO, Boolean hasSLAFieldsChanged, Boolean hasSSTChanged, Boolean hasSETChanged, Boolean hasSiteChanged, Long currentSLA, Boolean isFromAPI) throws Exception {
        Long methodStartTime = System.currentTimeMillis(); //NO I18N
        logger.log(Level.FINER, "applySLAForChange() start : {0}", new Object[]{methodStartTime});

        APIContext.getAPIRequest();
        Row changeRow = changeDO.getRow("ChangeDetails");
        Long closeCompleted = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
        Long closeCancelled = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
        // equals is called on the row's WFSTATUSID, so that column must be set.
        boolean completed = changeRow.get("WFSTATUSID").equals(closeCompleted);  //NO I18N
        boolean cancelled = changeRow.get("WFSTATUSID").equals(closeCancelled);  //NO I18N
        logger.log(Level.FINE, "Status id : {0} closeCompletedId : {1} closeCancelled : {2}", new Object[]{changeRow.get("WFSTATUSID"), closeCompleted, closeCancelled});
        if (completed || cancelled) { //NO I18N
            return changeDO;
        }

        boolean hasSLAChanged = false;
        Object hisId = null;
        if (hasSLAFieldsChanged) {
            logger.log(Level.FINE, "applySLAForChange() : hasSLAFieldsChanged : {0}. Match and set new SLA", new Object[]{hasSLAFieldsChanged});
            Long newSLA = getInstance().getMatchingSLA(changeDO);//No I18N

            // Any difference counts, including gaining or losing an SLA. Current 5 and new null
            // set SLAID to null, while 5 and 5 leave the row alone and hasSLAChanged false.
            if ((currentSLA != null && newSLA != null && !currentSLA.equals(newSLA)) //No I18N
                    || (currentSLA != null && newSLA == null) //No I18N
                    || (newSLA != null && currentSLA == null)) { //No I18N
                hasSLAChanged = true;

                String currentSLAStr = null;
                String newSLAStr = null;
                if (currentSLA == null) {
                    currentSLAStr = "";
                } else {
                    currentSLAStr = currentSLA.toString();
                }

                if (newSLA == null) {
                    newSLAStr = "";
                } else {
                    newSLAStr = newSLA.toString();
                }

                changeRow.set("SLAID", newSLA);//No I18N
                changeDO.updateRow(changeRow);
            }
        }
        logger.log(Level.FINE, "applySLAForChange() : hasSLAChanged : {0} hasSSTChanged : {1} hasSETChanged : {2} hasSiteChanged {3}. Calculate new escalations.",
                new Object[]{hasSLAChanged, hasSSTChanged, hasSETChanged, hasSiteChanged});

        // A change to the end time alone does not recompute the end time, but it still
        // recalculates escalations below.
        if (hasSLAChanged || hasSSTChanged || hasSiteChanged) {
            getInstance().setScheduledEndTimeBySLA(changeRow, changeDO, currentSLA, hisId, isFromAPI);
        }

        if (hasSLAChanged || hasSSTChanged || hasSETChanged || hasSiteChanged) {
            ArrayList<Row> rows = new ArrayList<Row>();
            rows.add(changeRow);

            ArrayList<Long> changeIds = new ArrayList<Long>();
            // Only a Long CHANGEID is passed for clearing; otherwise the clear call receives an
            // empty list.
            if (changeRow.get("CHANGEID") instanceof Long) {
                changeIds.add((Long) changeRow.get("CHANGEID")); //NO I18N
            }
            HashMap changeToEsc = calculateEscalationsBySLA(rows);

            SLAUtil.getInstance().clearEscalationsInPipeleine(changeIds, "Change");
            if (isFromAPI) {
               SLAUtil.getInstance().populateEscalations(changeToEsc, "Change",changeDO);
            } else {
                SLAUtil.getInstance().populateEscalations(changeToEsc, "Change");
            }
            getInstance().checkForOverdue(changeDO, hisId, System.currentTimeMillis(), isFromAPI);
        }
        logger.log(Level.FINE, "applySLAForChange() : dataObject to be updated in DB : {0}", new Object[]{changeDO});
        // On the API path the object is returned without a database write here.
        if (!isFromAPI) {
            changeDO = ResourcesUtil.getInstance().update(changeDO);
        }

        logger.log(Level.FINER, "applySLAForChange() end : {0}\nDuration for applySLAForChange() : {1}",
                new Object[]{System.currentTimeMillis(), (System.currentTimeMillis() - methodStartTime)});
        return changeDO;
    }

    /**
     * Builds, for each change id, a list of maps holding an escalation id and its escalationTime
     * for that change's SLA. Changes lacking a nonzero start and end time, or an SLA, are skipped
     * and get no entry. Due-time escalations run findTime from the scheduled end with the signed
     * offsets, so Before values land earlier. Percentage escalations run from the start by that
     * percentage of the duration SLAUtil measures between start and end.
     */
    private HashMap calculateEscalationsBySLA(ArrayList<Row> changeRows) throws Exception {
        HashMap changeToEsc = new HashMap();
        Iterator<Row> changeRowItr = changeRows.iterator(); 
        while (changeRowItr.hasNext()) {
            Row changeRow = changeRowItr.next();
            Long scheduledStartTime = (Long) changeRow.get("SCHEDULEDSTARTTIME");//No I18N
            Long scheduledEndTime = (Long) changeRow.get("SCHEDULEDENDTIME");//No I18N
            Long siteId = (Long) changeRow.get("SITEID");//No I18N
            Long slaId = (Long) changeRow.get("SLAID");//No I18N
            Object chId  = changeRow.get("CHANGEID");//No I18N
            logger.log(Level.FINE, "calculateEscalationsBySLA() :  for change ({0}), changeRow : {1} scheduledStartTime : {2} scheduledEndTime : {3} siteId : {4} slaId : {5}", new Object[]{chId, changeRow, scheduledStartTime, scheduledEndTime, siteId, slaId});
            if (scheduledStartTime == null || scheduledEndTime == null || scheduledStartTime == 0 || scheduledEndTime == 0 || slaId == null) {
                logger.log(Level.FINE, "calculateEscalationsBySLA() :  for change ({0}), continue to next change row.", new Object[]{chId});
                continue;
            }
            ArrayList escalations = new ArrayList();
            HashMap escalationMap = null;
            boolean isDueDefined = this.getIsDueTimeDefined(slaId);
            boolean overrideOH = (Boolean) this.getAgreedTimeDetails(slaId).get("overrideOH");
            Long durationOfChange = null;

            logger.log(Level.FINE, "calculateEscalationsBySLA() :  for change ({0}), isDueDefined : {1} overrideOH : {2}", new Object[]{chId, isDueDefined, overrideOH});

            Iterator escItr = getEscalations(slaId).iterator();
            if (!isDueDefined) {
                durationOfChange = SLAUtil.getInstance().getTimeDuration(scheduledStartTime, scheduledEndTime, siteId, overrideOH, overrideOH, overrideOH);
                logger.log(Level.FINE, "calculateEscalationsBySLA() : for change ({0}), calculated duration of change : {1}", new Object[]{chId, durationOfChange});
            }
            while (escItr.hasNext()) {
                HashMap escalation = (HashMap) escItr.next();
                logger.log(Level.FINE, "calculateEscalationsBySLA() : for change ({0}), for each escalation, escalation : {1}", new Object[]{chId, escalation});
                Long id = (Long) escalation.get("id");                   //NO I18N
                Long level = (Long) escalation.get("level");             //NO I18N
                Long days = (Long) escalation.get("days");               //NO I18N
                Long hours = (Long) escalation.get("hours");             //NO I18N
                Long minutes = (Long) escalation.get("minutes");         //NO I18N
                Long percentage = (Long) escalation.get("percentage");   //NO I18N
                Long escTime = null;
                if (isDueDefined) {
                    escTime = SLAUtil.getInstance().findTime(scheduledEndTime, days, hours, minutes, siteId, overrideOH, overrideOH, overrideOH);
                } else {
                    // Integer arithmetic: a duration of 480 at 25 percent gives 120, while 7 at 50
                    // percent gives 3, dropping the remainder.
                    escTime = SLAUtil.getInstance().findTime(scheduledStartTime, (durationOfChange * percentage) / 100, siteId, overrideOH, overrideOH, overrideOH);
                }
                escalationMap = new HashMap();
                escalationMap.put("id", id);
                escalationMap.put("escalationTime", escTime);
                escalations.add(escalationMap);
                logger.log(Level.FINE, "calculateEscalationsBySLA() :for change ({0}), for escalation({1}), calculated escalationMap : {2}", new Object[]{chId, id, escalationMap});
            }

            changeToEsc.put(chId, escalations);
        }
        return changeToEsc;
    }

    /**
     * Returns SLAs as JSON under changeSLA. Without an id list it calls
     * AccessTheChangeAdmin.getListOfSLA(null, false); otherwise it fetches the listed ids. A
     * single result is put as one object instead of an array.
     */
    public JSONObject getSLA(HashMap inp) throws Exception {

        JSONObject returnJson = new JSONObject();
        ArrayList slaList = null;
        ArrayList ids = (ArrayList) inp.get("id");
        if (ids == null) {
            slaList = AccessTheChangeAdmin.getInstance().getListOfSLA(null, false);
            returnJson.put("changeSLA", slaList);
        } else {
            slaList = AccessTheChangeAdmin.getInstance().getGivenListOfSLA(ids);
            if (slaList.size() == 1) {
                returnJson.put("changeSLA", slaList.get(0));
            } else {
                returnJson.put("changeSLA", slaList);
            }
        }
        return returnJson;
    }

    /**
     * Applies the changeSLA map to the listed ids through AccessTheChangeAdmin.updateSLA and
     * returns the result under changeSLA, as one object when exactly one SLA comes back.
     */
    public JSONObject updateSLA(HashMap inp) throws Exception {

        JSONObject returnJson = new JSONObject();
        HashMap<String, Object> slaMap = (HashMap<String, Object>) inp.get("changeSLA");
        ArrayList ids = (ArrayList) inp.get("id");
        ArrayList slaList = AccessTheChangeAdmin.getInstance().updateSLA(slaMap, ids);
        if (slaList.size() == 1) {
            returnJson.put("changeSLA", slaList.get(0));
        } else {
            returnJson.put("changeSLA", slaList);
        }
        return returnJson;

    }

    /**
     * Wraps the single changeSLA map in a list for AccessTheChangeAdmin.addSLA and returns the
     * first SLA it gives back.
     */
    public JSONObject addSLA(HashMap inp) throws Exception {

        JSONObject returnJson = new JSONObject();
        HashMap<String, Object> slaMap = (HashMap<String, Object>) inp.get("changeSLA");
        ArrayList slaToBeAdded = new ArrayList();
        slaToBeAdded.add(slaMap);
        ArrayList slaList = AccessTheChangeAdmin.getInstance().addSLA(slaToBeAdded);
        returnJson.put("changeSLA", slaList.get(0));
        return returnJson;

    }

    /**
     * Hands the changeSLA_order list to AccessTheChangeAdmin.reorderSLA; the JSON object built
     * here is not returned.
     */
    public void reorderSLA(HashMap inp) throws Exception {

        JSONObject returnJson = new JSONObject();
        ArrayList slaOrder = (ArrayList) inp.get("changeSLA_order");
        AccessTheChangeAdmin.getInstance().reorderSLA(slaOrder);

    }

    /**
     * Puts whatever AccessTheChangeAdmin.deleteGivenListOfSLA returns for the ids under changeSLA.
     */
    public JSONObject deleteSLA(HashMap inp) throws Exception {

        JSONObject returnJson = new JSONObject();
        ArrayList ids = (ArrayList) inp.get("id");
        HashMap<String, ArrayList<Long>> slaList = AccessTheChangeAdmin.getInstance().deleteGivenListOfSLA(ids);
        returnJson.put("changeSLA", slaList);
        return returnJson;

    }

    /**
     * Turns an array of ids into a list of id-and-name maps, each name found by getNameOfAField
     * for fieldName. The list is created only on the first element, so an empty array returns
     * null. Every element must be a Long.
     */
    public ArrayList constructIdAsObj(final Object[] value, String fieldName) throws Exception {
        ArrayList ret = null;
        for (int i = 0; i < value.length; i++) {
            if (i == 0) {
                ret = new ArrayList();
            }
            Long id = (Long) value[i];
            String name = getNameOfAField(fieldName, id);
            HashMap<String, Object> val = new HashMap<String, Object>();
            val.put("id", id);
            val.put("name", name);
            ret.add(val);
        }
        return ret;
    }



    /**
     * Resolves a display name for one id of the given field kind. It handles the rule kinds other
     * than emergency, plus change_roles, changeSLA and user. Any other field name, emergency
     * included, returns null.
     */
    public String getNameOfAField(String fieldName, Long id) throws Exception {

        if (fieldName.equals("type")) {
            ChangeAdminUtil.getInstance();
            return (String) ChangeAdminUtil.getAllChangeTypeDefinition().get(id);
        } else if (fieldName.equals("impact")){
            return SDUtil.getImpactName(id, null);
        } else if (fieldName.equals("category"))
        {
            return SDUtil.getCategoryName(id, null);
        }  else if (fieldName.equals("services"))
        {
            return (String)SDUtil.serviceDefinition(id,true).get(id);
        } else if (fieldName.equals("risk"))
        {
            return (String)SDUtil.riskDefinition(id).get(id);
        } else if (fieldName.equals("change_roles"))
        {
            return ChangeAdminUtil.getInstance().getRoleDisplayName(id);
        } else if (fieldName.equals("changeSLA"))
        {
            return ChangeSLAUtil.getInstance().getName(id);
        }else if(fieldName.equals("user"))
        {
            return SDUtil.getUserName(id, null);
        }

        return null;

    }

}
