/*
 * Builds Criteria and query changes that narrow help-desk dashboard queries by the current user's
 * site preference, saved queue (support group) preference, roles and manager role. Preferences are
 * read as strings through ServiceDeskUtil: "DASHBOARD-SITE" holds a site id or a marker value.
 * "DASHBOARD-QUEUEIDS" holds JSON whose "queryid_for_ids" or "queryid_for_names" key names a
 * stored query, which DashBoardUtil runs to list queue ids or queue names. Several helpers call
 * each other through getInstance(), so a subclass registered as the dashboard utility can replace
 * pieces such as the admin or site-less criteria. The date helpers add millisecond range filters
 * and year, month or week grouping to a SelectQuery.
 */
package com.calvodex.servicedesk.dashboard.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.zoho.authentication.AuthenticationUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Many methods here catch their own exceptions, print the stack trace and return whatever they had
 * built, often null. A null return can therefore mean either that no filter applies or that a step
 * failed.
 */
public class HdDashBoardQueryUtil extends DashBoardQueryUtil {

    /**
     * Cached instance returned by getInstance; it is set on the first call and then reused, never
     * reset.
     */
    private static HdDashBoardQueryUtil dbQryUtil = null;

    private static Logger logger = Logger.getLogger(HdDashBoardQueryUtil.class.getName());

    public static HdDashBoardQueryUtil getInstance() throws Exception {
        if(dbQryUtil == null) {
            // The class registered under "DASHBOARD_UTIL" is cast to this type, so it must be this
            // class or a subclass. When nothing is registered, a plain instance is created
            // instead.
            dbQryUtil = (HdDashBoardQueryUtil) ServiceDeskUtil.getInstance().getUtilClassInstance("DASHBOARD_UTIL", null);
            if(dbQryUtil == null) {
                dbQryUtil = new HdDashBoardQueryUtil();
            }
        }
        return dbQryUtil;
    }

    /**
     * Picks the site filter for tableAlias.columnAlias. A saved "DASHBOARD-SITE" preference wins,
     * and the literal text "null" counts as unset. Without one, admins and all-access technicians
     * get "0" and everyone else gets "-2". Example: a preference of "7" reaches the last branch
     * and yields an equality test of the column against "7". The result can be null, for instance
     * for "-1" when the user lacks the role checked in getNullCriteria.
     */
    public Criteria getDashBoardSiteCriteria(String tableAlias, String columnAlias, HttpServletRequest request) throws Exception {
        String siteId = null;
        Criteria siteCriteria = null;
        Map sites = new Hashtable();
        ArrayList siteIds = new ArrayList();

        Long accountId = AuthenticationUtil.getAccountID();
        String fromPref = ServiceDeskUtil.getInstance().getUserPreference(accountId, "DASHBOARD-SITE");

        if (fromPref != null && !fromPref.equals("null")) {
            siteId = fromPref;
        } else if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") ||
                ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId())) {
            siteId = "0";
        } else {
            siteId = "-2";
        }

        // "-1" selects only rows with no site, and only for users holding the role that allows
        // that view.
        if (siteId != null && siteId.equals("-1")) {
            Criteria nullCri = getInstance().getNullCriteria(tableAlias, columnAlias);
            if (nullCri != null) {
                siteCriteria = nullCri;
            }
        } else if (siteId != null && siteId.equals("-2")) {
            // "-2" limits rows to the sites assigned to the user; only the map's keys are used, as
            // site ids.
            sites = getInstance().getUserSiteIds();
            if (sites != null && !sites.isEmpty()) {
                Iterator sitesIter = sites.keySet().iterator();
                while (sitesIter.hasNext()) {
                    siteIds.add(sitesIter.next());
                }
                siteCriteria = new Criteria(new Column(tableAlias, columnAlias), siteIds.toArray(), 8);
                Criteria nullCri = getInstance().getNullCriteria(tableAlias, columnAlias);
                if (nullCri != null) {
                    // Site-less rows are added with OR, so a permitted user sees rows from
                    // assigned sites as well as rows without a site.
                    siteCriteria = siteCriteria.or(nullCri);
                }
            } else {
                // With no assigned sites, only the site-less criterion is left, if the user may
                // have one.
                Criteria nullCri = getInstance().getNullCriteria(tableAlias, columnAlias);
                if (nullCri != null) {
                    siteCriteria = nullCri;
                }
            }
        } else if (siteId != null && siteId.equals("0")) {
            // The role check is repeated because "0" can also come from a saved preference of a
            // user who is not an admin. Such a user gets a plain equality test against "0"
            // instead.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") ||
                    ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId())) {
                siteCriteria = getInstance().getSiteCriteriaForAdmin(tableAlias, columnAlias);
            } else {
                siteCriteria = new Criteria(new Column(tableAlias, columnAlias), siteId, 0);
            }

        } else {
            // Any other value is taken as a concrete site id and matched by equality.
            siteCriteria = new Criteria(new Column(tableAlias, columnAlias), siteId, 0);
        }
        return siteCriteria;
    }

    /**
     * Returns the current user's sites as a map; getDashBoardSiteCriteria reads only its keys.
     */
    public Map getUserSiteIds() throws Exception {
        return ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
    }

    public Criteria getSiteCriteriaForAdmin(String tableAlias, String columnAlias) throws Exception {
        // Returns null, so the admin "0" case adds no site condition here. Because callers reach
        // it through getInstance(), a registered subclass can supply one.
        return null;
    }

    public Criteria getNullCriteria(String tableAlias, String columnAlias) throws Exception {
        Criteria nullCri = null;
        // Only users with the "ViewRequestsNotInAnySite" role get a criterion comparing the column
        // with null. Everyone else gets null, which the site logic treats as nothing to add.
        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
            nullCri = new Criteria(new Column(tableAlias, columnAlias), null, 0);
        }
        return nullCri;
    }

    /**
     * For task queries opened from the dashboard, narrows crit by the saved queue preference. Ids
     * are matched on TaskDetails.GROUPID, and names on QueueDefinition.QUEUENAME through the
     * three-argument overload. When fromDashboard is false or no preference is saved, crit comes
     * back unchanged. On an exception crit is returned as far as it was built.
     */
    public Criteria getSupportGroupCriteriaForTask(SelectQuery taskSqlImpl, Criteria crit, boolean fromDashboard) {
        if (fromDashboard) {
            try {
                String supportGroupIdStr = ServiceDeskUtil.getInstance().getUserPreference(ServiceDeskUtil.getInstance().getAccountId(), "DASHBOARD-QUEUEIDS");
                if (!(supportGroupIdStr == null || supportGroupIdStr.trim().isEmpty())) {
                    JSONObject userPrefQueueJson = new JSONObject(supportGroupIdStr);
                    // A name-based preference filters on a QueueDefinition column, so the task
                    // query needs that table joined in. An id-based preference filters on
                    // TaskDetails alone.
                    boolean addQueueDefJoin = userPrefQueueJson.has("queryid_for_names");
                    Criteria queueCrit = getInstance().getUserPreferenceQueueCriteria(userPrefQueueJson, "TaskDetails", "GROUPID");
                    if (queueCrit != null) {
                        if (crit != null) {
                            crit = crit.and(queueCrit);
                        } else {
                            crit = queueCrit;
                        }
                        if (addQueueDefJoin) {
                            Join queueDefJoin = new Join("TaskDetails", "QueueDefinition", new String[]{"GROUPID"}, new String[]{"QUEUEID"}, 2);
                            // The contains check keeps a second identical join from being added
                            // when this runs more than once on the same query.
                            if (!(taskSqlImpl.getJoins().contains(queueDefJoin))) {
                                try {
                                    taskSqlImpl.addJoin(queueDefJoin);
                                } catch (Exception exp) {
                                    exp.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return crit;
    }
    
    /**
     * Applies the saved queue preference to a work-order dashboard query in place. It acts only
     * when called from the dashboard by a technician with a non-blank "DASHBOARD-QUEUEIDS"
     * preference. It rewrites the query's criteria and adds joins to WorkOrder_Queue and, for
     * name-based preferences, QueueDefinition. Failures are printed rather than thrown, so the
     * query may be left partly changed.
     */
    public void applySupportGroupCriteria(SelectQuery sql, HttpServletRequest request, boolean isFromDashboard, boolean findAlias) {
        boolean isTech = false;
		try {
			// If the technician check throws, isTech stays false and the method returns without
			// changes.
			isTech = HdServiceDeskUtil.getInstance().isTechnician();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
        if (!isFromDashboard || !isTech) return;
        try {
            String supportGroupIdStr = ServiceDeskUtil.getInstance().getUserPreference(request, "DASHBOARD-QUEUEIDS");
            if (supportGroupIdStr == null || supportGroupIdStr.trim().isEmpty()) return;

            HashMap<String, String> nameAliasMap = new HashMap<String, String>();
            HashSet<String> neededTableSet = new HashSet<String>();
            neededTableSet.add("WorkOrder"); neededTableSet.add("WorkOrder_Queue"); neededTableSet.add("WorkOrderStates"); neededTableSet.add("QueueDefinition");

            // With findAlias, the aliases used in the query itself are looked up, so the criterion
            // and joins refer to them. A needed table missing from the query gets no entry, and
            // looking up its alias yields null. Without findAlias, each table is assumed to appear
            // under its own name.
            if(findAlias) {
                ArrayList tableList = (ArrayList) sql.getTableList();
                Iterator tableIt = tableList.iterator();
                while(tableIt.hasNext()) {
                    Table t = (Table)tableIt.next();
                    if(neededTableSet.contains(t.getTableName()))
                        nameAliasMap.put(t.getTableName(), t.getTableAlias());
                }
            } else {
                for(String aliasName : neededTableSet) {
                    nameAliasMap.put(aliasName, aliasName);
                }
            }
            JSONObject userPrefQueueJson = new JSONObject(supportGroupIdStr);

            boolean addQueueDefJoin = userPrefQueueJson.has("queryid_for_names");
            // Ids are matched on the WorkOrder_Queue alias, and names on the QueueDefinition
            // alias.
            Criteria queueCrit = getUserPreferenceQueueCriteria(userPrefQueueJson, nameAliasMap.get("WorkOrder_Queue"), "QUEUEID", nameAliasMap.get("QueueDefinition"), "QUEUENAME");

            // The existing criteria are kept by AND-ing them after the queue criterion. When no
            // queue criterion was built, the query's criteria are left as they were.
            Criteria origCrit = sql.getCriteria();
			if(origCrit != null && !origCrit.toString().isEmpty()) {
        	if(queueCrit != null) queueCrit = queueCrit.and(origCrit);
        }
           if(queueCrit != null) sql.setCriteria(queueCrit);
            try {
                String[] base = {"WORKORDERID"};
                Join queueTableJoin1 = new Join("WorkOrder", "WorkOrder_Queue", base , base, nameAliasMap.get("WorkOrder"), nameAliasMap.get("WorkOrder_Queue"), 1);
                Join queueTableJoin2 = new Join("WorkOrderStates", "WorkOrder_Queue", base , base, nameAliasMap.get("WorkOrderStates"), nameAliasMap.get("WorkOrder_Queue"), 1);
                // The WorkOrder_Queue join from WorkOrder is added only when neither WorkOrder nor
                // WorkOrderStates already joins to it. A query that already reaches
                // WorkOrder_Queue through either table is not joined twice.
                if (!(sql.getJoins().contains(queueTableJoin1)) && !(sql.getJoins().contains(queueTableJoin2))) {
                    logger.log(Level.FINE, "WORKORDER_QUEUE JOIN is not already existing. Going to add that");
                    sql.addJoin(queueTableJoin1);
                }

                // QueueDefinition is joined only for name-based preferences, because only then
                // does the criterion refer to it.
                if (addQueueDefJoin) {
                    Join queueDefJoin = new Join("WorkOrder_Queue", "QueueDefinition", new String[]{"QUEUEID"}, new String[]{"QUEUEID"},nameAliasMap.get("WorkOrder_Queue"), nameAliasMap.get("QueueDefinition"), 2);
                    if (!(sql.getJoins().contains(queueDefJoin))) {
                        sql.addJoin(queueDefJoin);
                    }
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Builds the queue criterion from the preference JSON, and the "queryid_for_ids" key takes
     * precedence. Its query's results are matched against tableName.queueIdColumnName; otherwise
     * "queryid_for_names" results are matched against tableNameAlternate.queueNameColumnName.
     * optLong gives 0 for a missing key, and a query id of 0 or less builds nothing, leaving null.
     * Example: {"queryid_for_names": 12} with the defaults gives a criterion on
     * QueueDefinition.QUEUENAME over the names query 12 returns.
     */
    public Criteria getUserPreferenceQueueCriteria(JSONObject userPrefQueueJson, String tableName, String queueIdColumnName, String tableNameAlternate, String queueNameColumnName) {
        Criteria queueCrit = null;
        try {
            if (userPrefQueueJson.has("queryid_for_ids")) {
                Long queryId = userPrefQueueJson.optLong("queryid_for_ids");
                if (queryId > 0L) {
                    List userPrefQueueIdList = DashBoardUtil.getInstance().getUserPreferenceQueuesForQueryId(queryId);
                    queueCrit = new Criteria(Column.getColumn(tableName, queueIdColumnName), userPrefQueueIdList.toArray(), 8);
                }
            } else {
                Long queryId = userPrefQueueJson.optLong("queryid_for_names");
                if (queryId > 0L) {
                    List userPrefQueueNameListFromSql = DashBoardUtil.getInstance().getUserPreferenceQueuesForQueryId(queryId);
                    // The results are copied into a String array, so the names query must return
                    // strings. Any other element type throws, the exception is caught, and the
                    // result stays null.
                    String[] queueNameArr = (String[]) userPrefQueueNameListFromSql.toArray(new String[userPrefQueueNameListFromSql.size()]);
                    queueCrit = new Criteria(Column.getColumn(tableNameAlternate, queueNameColumnName), queueNameArr, 8);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return queueCrit;
    }

    public Criteria getUserPreferenceQueueCriteria(JSONObject userPrefQueueJson, String tableName, String queueIdColumnName) {
        // Short form that fixes the name-based filter to QueueDefinition.QUEUENAME.
        return getUserPreferenceQueueCriteria(userPrefQueueJson, tableName, queueIdColumnName, "QueueDefinition", "QUEUENAME");
    }

    /**
     * Turns an explicit list of queue names into a criterion on QUEUEID, using the "woq" alias
     * when useAlias is set and WorkOrder_Queue otherwise. The names are resolved against
     * QueueDefinition rows, narrowed by the user's scoping roles and by siteId, and the matching
     * QUEUEIDs are collected. Returns null when queueList is null or empty, when no queue matches,
     * or when any step throws.
     */
    public Criteria getSupportGroupCritForSQL(boolean useAlias, ArrayList<String> queueList, String siteId ) {
        ArrayList<Long> support_group_Ids = new ArrayList<Long>();
        Criteria crit = null;
        try {
            Criteria QueueCrit = null;
            Long userId = ServiceDeskUtil.getInstance().getUserId();

            if (queueList != null && queueList.size() >0) {
                Column queueNameCol = Column.getColumn("QueueDefinition", "QUEUENAME");
                QueueCrit = new Criteria(queueNameCol, queueList.toArray(), 8, false);

                    // Admins skip role scoping. Users with either scoped-view role are limited to
                    // their scoped queues; when they have none, QUEUEID is compared with null
                    // instead. Otherwise a site-restricted user is limited by the queue criterion
                    // ServiceDeskUtil builds for that role.
                    if(!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
                        if (
                                ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq", userId) ||
                                        ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq", userId)
                                ) {
                            List scopedQueueIds = ServiceDeskUtil.getInstance().getScopedQueuesOfTech(userId);
                            Criteria scopedQueueIdCrit = null;
                            if (!scopedQueueIds.isEmpty()) {
                                scopedQueueIdCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), scopedQueueIds.toArray(), 8);
                            } else {
                                scopedQueueIdCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), null, 0);
                            }
                            QueueCrit = (QueueCrit != null) ? QueueCrit.and(scopedQueueIdCrit) : scopedQueueIdCrit;
                        }

                        else if (ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", userId)) {
                            Criteria siteRestrictCrit = ServiceDeskUtil.getInstance().getQueueCritForSiteRestrictedTech(userId);
                            QueueCrit = QueueCrit != null ? QueueCrit.and(siteRestrictCrit) : siteRestrictCrit;
                        }
                    }



                Criteria allowedSiteCrit = null;
                // A null siteId, "0" or "-2" adds no site limit, and "-1" keeps queues with no
                // site. Any other value must parse as a long, and the site it refers to is used. A
                // non-numeric value throws NumberFormatException, which is caught below, so null
                // is returned.
                if(siteId != null && !siteId.trim().equals("0") && !siteId.equals("-2")) {
                    if (siteId.equals("-1")) {
                        allowedSiteCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, 0);
                    } else {
                        Long refferedSiteId = AdminOperationalUtil.getInstance().getReferedSiteID(Long.parseLong(siteId), 4);
                        allowedSiteCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), refferedSiteId, 0);
                    }
                }

                if (allowedSiteCrit != null){
                    // QueueCrit cannot be null here, because it was built from the non-empty
                    // queueList before any AND.
                    QueueCrit = QueueCrit.and(allowedSiteCrit);
                }

                DataObject techQueueDO = ServiceDeskUtil.getInstance().getAllQueuesDOFromCache();
                // Rows are filtered from the DataObject returned by getAllQueuesDOFromCache, and
                // each match contributes its QUEUEID.
                Iterator rowsItr = techQueueDO.getRows("QueueDefinition", QueueCrit);
                while (rowsItr.hasNext()) {
                    Row r = (Row) rowsItr.next();
                    support_group_Ids.add((Long) r.get("QUEUEID"));
                }

                // Example: matching rows with ids 301 and 302 give a criterion over {301, 302} on
                // woq.QUEUEID when useAlias is set.
                if(!(support_group_Ids.isEmpty()) && support_group_Ids.size()>0) {
                    if (useAlias) {
                        crit = new Criteria(Column.getColumn("woq", "QUEUEID"), support_group_Ids.toArray(), 8);
                    } else {
                        crit = new Criteria(Column.getColumn("WorkOrder_Queue", "QUEUEID"), support_group_Ids.toArray(), 8);
                    }
                }
            }
        }catch (Exception ex ){
            ex.printStackTrace();
        }
        return crit;
    }

    /**
     * Gives the same output as the list-based overload, but the queues come from the saved
     * "DASHBOARD-QUEUEIDS" preference via getQueueIdCriteriaList. Returns null when no preference
     * is saved, when it resolves to no queue ids, or on error.
     */
    public Criteria getSupportGroupCritForSQL(boolean useAlias) {
        Criteria crit = null;
        ArrayList<Long> support_group_Ids = new ArrayList<Long>();
        try {
            String supportGroupIdStr = ServiceDeskUtil.getInstance().getUserPreference(ServiceDeskUtil.getInstance().getAccountId(), "DASHBOARD-QUEUEIDS");
            if (!(supportGroupIdStr == null || supportGroupIdStr.trim().isEmpty())) {
                support_group_Ids = getQueueIdCriteriaList(new JSONObject(supportGroupIdStr));
                if(!(support_group_Ids.isEmpty()) && support_group_Ids.size()>0){
                    if(useAlias){
                        crit = new Criteria(Column.getColumn("woq", "QUEUEID"), support_group_Ids.toArray(), 8);
                    }else{
                        crit = new Criteria(Column.getColumn("WorkOrder_Queue", "QUEUEID"), support_group_Ids.toArray(), 8);
                    }
                }
            }
        }catch (Exception ee) {
            ee.printStackTrace();
        }
        return crit;
    }

    /**
     * Resolves the preference JSON to queue ids. Results of a "queryid_for_ids" query are used
     * directly. Results of a "queryid_for_names" query are names, which are matched against
     * QueueDefinition rows together with the user's scoping roles. With neither key, or a query id
     * of 0 or less, the list stays empty; on error the ids gathered so far are returned.
     */
    private ArrayList getQueueIdCriteriaList(JSONObject userPrefQueueJson){
        ArrayList<Long> queueCriteria = new ArrayList<Long>();
        try {
            // Starting from the empty list keeps len at 0 when no query runs.
            List queueListGotFromSelectQuery = Collections.EMPTY_LIST;
            Long queryId = userPrefQueueJson.has("queryid_for_ids") ? userPrefQueueJson.optLong("queryid_for_ids") : userPrefQueueJson.optLong("queryid_for_names");
            if (queryId > 0L) {
                queueListGotFromSelectQuery = DashBoardUtil.getInstance().getUserPreferenceQueuesForQueryId(queryId);
            }
            int len = queueListGotFromSelectQuery.size();
            if (userPrefQueueJson.has("queryid_for_ids")) {
                for(int i=0; i < len; i++){
                    // Each result is cast to Long, so the id query must return Long values.
                    queueCriteria.add((Long) queueListGotFromSelectQuery.get(i));
                }
            }else if(userPrefQueueJson.has("queryid_for_names")){
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                Column queueNameCol = Column.getColumn("QueueDefinition", "QUEUENAME");
                // Name filter only when the preference query returned queue names
                Criteria techPreferedQueueCrit = (len > 0) ? new Criteria(queueNameCol, queueListGotFromSelectQuery.toArray(), 8, false) : null;
                // Scoped-view roles take precedence over site restriction. A user with a
                // scoped-view role but no scoped queues gets a test of QUEUEID against null.
                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq", userId) || ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq", userId)) {
                    List scopedQueueIds = ServiceDeskUtil.getInstance().getScopedQueuesOfTech(userId);
                    Criteria scopedQueueIdCrit = null;
                    if (!scopedQueueIds.isEmpty()) {
                        scopedQueueIdCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), scopedQueueIds.toArray(), 8);
                    } else {
                        scopedQueueIdCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), null, 0);
                    }
                    techPreferedQueueCrit = (techPreferedQueueCrit != null) ? techPreferedQueueCrit.and(scopedQueueIdCrit) : scopedQueueIdCrit;
                }
                else if (ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", userId)) {
                    Criteria siteRestrictCrit = ServiceDeskUtil.getInstance().getQueueCritForSiteRestrictedTech(userId);
                    techPreferedQueueCrit = techPreferedQueueCrit != null ? techPreferedQueueCrit.and(siteRestrictCrit) : siteRestrictCrit;
                }
                DataObject techQueueDO = ServiceDeskUtil.getInstance().getAllQueuesDOFromCache();
                Iterator rowsItr = techQueueDO.getRows("QueueDefinition", techPreferedQueueCrit);
                while (rowsItr.hasNext()) {
                    Row r = (Row) rowsItr.next();
                    queueCriteria.add((Long) r.get("QUEUEID"));
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return queueCriteria;
    }

    /**
     * For non-technicians, builds a work-order criterion from the manager role. Role 1 matches the
     * requester's department, role 2 matches the site of that department, and null or 0 matches
     * work orders the user requested. Any other role value returns null, as do technicians.
     * useAlias switches the table reference between "wo" and "WorkOrder".
     */
    public Criteria getRequesterScopedWorkOrderCriteria(boolean useAlias) throws Exception{
        Long userID=ServiceDeskUtil.getInstance().getUserId();
        if(!HdServiceDeskUtil.getInstance().isTechnician()){
            Integer managerRole=ServiceDeskUtil.getInstance().getManagerRole(userID);
            Criteria siteCri = null;
            if (managerRole != null && managerRole !=0) {
                Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userID);
                if (managerRole == 1) {
                    if(useAlias) {
                        siteCri = new Criteria(Column.getColumn("wo", "DEPTID"), deptID, 0);
                    }else{
                        siteCri = new Criteria(Column.getColumn("WorkOrder", "DEPTID"), deptID, 0);
                    }
                } else if (managerRole == 2) {
                    // The site is derived from the requester's department, not stored for the
                    // requester directly.
                    Long reqSiteId = DBUtilities.getInstance().getSiteOfDepartment(deptID);
                    if(useAlias) {
                        siteCri = new Criteria(Column.getColumn("wo", "SITEID"), reqSiteId, 0);
                    }else{
                        siteCri = new Criteria(Column.getColumn("WorkOrder", "SITEID"), reqSiteId, 0);
                    }
                }
            }else {
                if(useAlias){
                    siteCri = new Criteria(Column.getColumn("wo", "REQUESTERID"), userID, 0);
                }else{
                    siteCri = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userID, 0);
                }
            }
            return siteCri;
        }
        return null;
    }

    /**
     * Starts from a requester-id criterion for the given userID and replaces it with a department
     * or site criterion when the manager role is 1 or 2. Any other role, including null, keeps the
     * requester criterion. No technician check is made, so it builds a criterion for whatever user
     * id is passed.
     */
    public Criteria getManagerRoleCriteria(Long userID, boolean useAlias) throws Exception{
        String tableName = useAlias ? "wo" : "WorkOrder";
        Criteria managerCrit = new Criteria(Column.getColumn(tableName, "REQUESTERID"), userID, 0);
        Integer managerRole = ServiceDeskUtil.getInstance().getManagerRole(userID);
        Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(new Long(userID));
        if (managerRole != null && managerRole == 1) {
            managerCrit = new Criteria(Column.getColumn(tableName, "DEPTID"), deptID, 0);
        }
        else if (managerRole != null && managerRole == 2) {
            Long siteId = DBUtilities.getInstance().getSiteOfDepartment(deptID);
            managerCrit = new Criteria(Column.getColumn(tableName, "SITEID"),siteId,0);
        }
        return managerCrit;
    }

    /*adds year and month (or week) columns extracted from the epoch-millis column and groups by them*/
    public SelectQuery getSelectColumn(String type, String table, String column, SelectQuery sql){

        // The stored value is in milliseconds; dividing by 1000 gives the seconds TO_TIMESTAMP
        // expects. Example: 86,400,000 becomes 86,400.
        Column date = Column.createOperation(Operation.operationType.DIVIDE, Column.getColumn(table, column), new Integer(1000));
        date.setDataType("BIGINT");

        ArrayList list=new ArrayList(2);
        // Any type containing "year" selects and groups by YEAR then MONTH; every other type uses
        // WEEK alone.
        if(type.contains("year")) {
            Column col = Column.createFunction("EXTRACT",new Object[] { Column.createFunction("TO_TIMESTAMP",new Object[]{date}),new Function.ReservedParameter("YEAR") });
            col.setDataType("INTEGER");
            col.setColumnAlias("YEAR");
            sql.addSelectColumn(col);
            Column col1=Column.createFunction("EXTRACT",new Object[]{Column.createFunction("TO_TIMESTAMP",new Object[]{date}),new Function.ReservedParameter("MONTH") });
            col1.setDataType("INTEGER");
            col1.setColumnAlias("MONTH");
            sql.addSelectColumn(col1);
            list.add(col);
            list.add(col1);
        } else {
            Column col = Column.createFunction("EXTRACT",new Object[] { Column.createFunction("TO_TIMESTAMP",new Object[]{date}),new Function.ReservedParameter("WEEK") });
            col.setDataType("INTEGER");
            col.setColumnAlias("WEEK");
            sql.addSelectColumn(col);
            list.add(col);
        }
        // setGroupByClause replaces any grouping the query already had with the extracted columns.
        GroupByClause gbc=new GroupByClause(list);
        sql.setGroupByClause(gbc);
        return sql;
    }

    /*this method deals with the filter criteria*/
    public SelectQuery setFilterCriteria(String type, String table, String column, SelectQuery sql) throws Exception{

        String from = "";
        String to = "";
        Hashtable from_to_times = null;
        Calendar cal = Calendar.getInstance();
        int month=0;

        // A null or empty type defaults to this year, which also keeps null out of the string
        // switch.
        if(type==null || type.isEmpty()) type="this_year";

        switch(type) {

            // The range runs from midnight on the first of January of this year to now.
            case "this_year": to = String.valueOf(cal.getTimeInMillis());
                cal.set(cal.get(Calendar.YEAR), 0, 1, 00, 00, 00);
                from = String.valueOf(cal.getTimeInMillis());
                break;

            // Day 0 of January rolls back to the last day of the previous year, so to is that day
            // at 23:59:59. Reading YEAR again afterwards gives the previous year, whose first of
            // January becomes from. The order of these two sets matters.
            case "last_year": cal.set(cal.get(Calendar.YEAR), 0, 00, 23, 59, 59);
                cal.set(Calendar.MILLISECOND, 0);
                to = String.valueOf(cal.getTimeInMillis());
                cal.set(cal.get(Calendar.YEAR), 0, 1, 00, 00, 00);
                cal.set(Calendar.MILLISECOND, 0);
                from = String.valueOf(cal.getTimeInMillis());
                break;

            // Example: with MONTH index 4, the first of January plus 4 months is the first day of
            // month index 4. Clearing the clock fields gives from; to is now.
            case "this_month": to = String.valueOf(cal.getTimeInMillis());
                month = cal.get(Calendar.MONTH);
                cal.set(cal.get(Calendar.YEAR), 0, 1, 00, 00, 00);
                cal.add(Calendar.MONTH, month);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                from = String.valueOf(cal.getTimeInMillis());
                break;

            // Setting HOUR_OF_DAY to -1 on the first of January rolls back to 23:00 on the last
            // day of the previous year, and minutes and seconds make it 23:59:59. Adding the
            // current month index lands on the last day of the previous month, because
            // Calendar.add clamps the day. With index 4, day 31 becomes the last day of month
            // index 3. In January nothing is added, so to is the previous year's last day.
            case "last_month": month = cal.get(Calendar.MONTH);
                cal.set(cal.get(Calendar.YEAR), 0, 1, 00, 00, 00);
                cal.set(Calendar.HOUR_OF_DAY, -1);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                cal.add(Calendar.MONTH,month);
                to=String.valueOf(cal.getTimeInMillis());
                // from is the first day of whichever month and year to ended in.
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 00, 00, 00);
                from=String.valueOf(cal.getTimeInMillis());
                break;

            // (month/3)*3 is the first month of the current quarter, so index 7 gives 6. to is the
            // start of the next quarter, 3 months later.
            case "this_quarter": month = cal.get(Calendar.MONTH);
                cal.set(cal.get(Calendar.YEAR), 0, 1, 00, 00, 00);
                cal.add(Calendar.MONTH, (month/3)*3);
                from=String.valueOf(cal.getTimeInMillis());
                cal.add(Calendar.MONTH, 3);
                to=String.valueOf(cal.getTimeInMillis());
                break;

            case "last_quarter": cal = Calendar.getInstance();
                month=cal.get(Calendar.MONTH);
                cal.set(cal.get(Calendar.YEAR), 0, 1, 00, 00, 00);
                // Going back one quarter can give a negative offset. Index 1 gives (0-1)*3 = -3,
                // and adding -3 months to the first of January reaches the first of month index 9
                // of the previous year.
                cal.add(Calendar.MONTH, ((month/3)-1)*3);
                from=String.valueOf(cal.getTimeInMillis());
                cal.add(Calendar.MONTH, 3);
                to=String.valueOf(cal.getTimeInMillis());
                break;

            // Week ranges come from DateTime.determine_From_To_Times, under the keys "date1" and
            // "date2".
            case "this_week": from_to_times = DateTime.determine_From_To_Times(type);
                from = String.valueOf(from_to_times.get("date1"));
                to = String.valueOf(from_to_times.get("date2"));

            case "last_week": from_to_times = DateTime.determine_From_To_Times(type);
                from = String.valueOf(from_to_times.get("date1"));
                to = String.valueOf(from_to_times.get("date2"));
                break;

            default: break;
        }

        // from and to are each tested against the same column, with different operators, and the
        // two tests are joined by AND.
        Criteria crit = new Criteria(Column.getColumn(table, column), from, 4);
        crit = crit.and(new Criteria(Column.getColumn(table, column), to, 6));

        // Existing criteria are kept by AND-ing them after the date tests.
        Criteria oldCriteria = sql.getCriteria();
        if(oldCriteria != null) {
            crit = crit.and(oldCriteria);
        }
        sql.setCriteria(crit);
        return sql;
    }
}
