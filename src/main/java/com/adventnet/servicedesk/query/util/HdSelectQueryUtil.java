/*
 * Builds the query pieces used by helpdesk request lists and reports: status filters from
 * StatusDefinition, today's time bounds, site and group filters, and the role-based criteria that
 * limit which requests a user sees. getSelectQuery ties them together. It joins WorkOrder and
 * WorkOrderStates under the aliases wo and wos, combines a view's criteria with an optional global
 * view, rewrites their columns onto those aliases, and then ANDs in the role restriction. Wherever
 * an IN list could come out empty, the single value -1 takes its place, and a null criteria
 * returned from here means no restriction.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Query parts of the helpdesk: criteria of the requests a user may see (role, site, group),
 * status criteria, today's time range, and running a query into a table model.
 */
public class HdSelectQueryUtil {

    private static HdSelectQueryUtil hdSelectQueryUtil = null;

    private HdSelectQueryUtil() {
    }

    public static synchronized HdSelectQueryUtil getInstance() {
        if (hdSelectQueryUtil == null) {
            hdSelectQueryUtil = new HdSelectQueryUtil();
        }
        return hdSelectQueryUtil;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    // ---- statuses ----------------------------------------------------------------------------

    public Long getStatusID(String statusName) throws Exception {
        return ServiceDeskUtil.getInstance().getStatusID(statusName);
    }

    /** Status id to name of the pending ("pending") or completed ("closed") statuses. */
    public static HashMap getStatusByType(String type) throws Exception {
        // Anything other than "closed" or "completed", ignoring case and including null, selects
        // the pending statuses.
        boolean pending = !"closed".equalsIgnoreCase(type) && !"completed".equalsIgnoreCase(type);
        HashMap statuses = new HashMap();
        Iterator rows = DataAccess.get("StatusDefinition", eq("StatusDefinition", "ISPENDING", pending)).getRows("StatusDefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            statuses.put(row.get("STATUSID"), row.get("STATUSNAME"));
        }
        return statuses;
    }

    public Vector getStatusIdVec(String type) throws Exception {
        // The order follows the HashMap's keys, so it is unspecified.
        return new Vector(getStatusByType(type).keySet());
    }

    /** Criteria of the statuses of the type on the table's STATUSID. */
    public Criteria getStatusCriteria(String type, String tableAlias) throws Exception {
        Vector ids = getStatusIdVec(type);
        // For example, with no pending status defined this becomes STATUSID IN (-1) instead of an
        // empty list.
        return new Criteria(Column.getColumn(tableAlias, "STATUSID"), ids.isEmpty() ? new Long[]{-1L} : ids.toArray(), QueryConstants.IN);
    }

    public Criteria getStatusCriteria(String type) throws Exception {
        // Defaults to the WorkOrderStates table name, so the criteria fits queries that use that
        // name rather than an alias.
        return getStatusCriteria(type, "WorkOrderStates");
    }

    // ---- time --------------------------------------------------------------------------------

    public long getStartTimeToday() {
        // Midnight at the start of the current day in the JVM's default time zone, as epoch
        // milliseconds.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    public long getEndTimeToday() {
        // Adds 86,399,999 ms to the start, so on a 24-hour day this is 23:59:59.999 local time.
        return getStartTimeToday() + 24L * 60 * 60 * 1000 - 1;
    }

    // ---- restrictions ------------------------------------------------------------------------

    /** Criteria of the records of the user's sites on the table's column; null when not restricted. */
    public Criteria getSiteCriteria(Long userId, String tableAlias, String column) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // Unrestricted users get null, which callers treat as no site filter.
        if (!sdUtil.isRestrictedAccess("SDP_REQUEST", userId)) {
            return null;
        }
        Vector sites = sdUtil.getUserSiteMappingCache(userId);
        // Records whose column is null stay visible through the second alternative, even to a user
        // with no sites, whose list becomes -1.
        return new Criteria(Column.getColumn(tableAlias, column), sites.isEmpty() ? new Long[]{-1L} : sites.toArray(), QueryConstants.IN).or(eq(tableAlias, column, null));
    }

    /** Criteria of the site for reports of the module ("-1" or null: the user's sites). */
    public Criteria getSiteCritForReport(String siteId, String module, boolean isAdmin) throws Exception {
        // Problem maps to the Problem table and Change to ChangeDetails, ignoring case; any other
        // module, null included, uses WorkOrder.
        String table = "Problem".equalsIgnoreCase(module) ? "Problem" : "Change".equalsIgnoreCase(module) ? "ChangeDetails" : "WorkOrder";
        // An explicit site restricts everyone to it, admins included, and it must be numeric or
        // Long.valueOf throws.
        if (siteId != null && !"-1".equals(siteId) && !siteId.isEmpty()) {
            return eq(table, "SITEID", Long.valueOf(siteId));
        }
        // With no site chosen, admins get null, meaning all sites, and others get their own sites,
        // which is also null when their access is not restricted.
        return isAdmin ? null : getSiteCriteria(ServiceDeskUtil.getInstance().getUserId(), table, "SITEID");
    }

    public Criteria getSiteCriteriaForReport(String siteId, boolean isAdmin) throws Exception {
        return getSiteCritForReport(siteId, "Request", isAdmin);
    }

    /** Criteria of the records shared with the user's groups (the share table's group column). */
    public Criteria getQueueCriteria(Long userId, String tableAlias, String column) throws Exception {
        // Groups come from the technician's Queue_Technician rows; a technician in no group gets
        // the -1 list.
        Vector groups = DBUtilities.getInstance().getResultVector("Queue_Technician", eq("Queue_Technician", "TECHNICIANID", userId), "QUEUEID");
        return new Criteria(Column.getColumn(tableAlias, column), groups.isEmpty() ? new Long[]{-1L} : groups.toArray(), QueryConstants.IN);
    }

    /** Criteria of the group of that name. */
    public Criteria getQueueCriteriaFromName(String queueName, String tableAlias) throws Exception {
        // Matches every group with that name; an unknown name yields the -1 list.
        Vector ids = DBUtilities.getInstance().getResultVector("QueueDefinition", eq("QueueDefinition", "QUEUENAME", queueName), "QUEUEID");
        return new Criteria(Column.getColumn(tableAlias, "QUEUEID"), ids.isEmpty() ? new Long[]{-1L} : ids.toArray(), QueryConstants.IN);
    }

    public Criteria getRestrictionRoleCriteria(String workOrderAlias, String statesAlias, String queueAlias, Object userId) throws Exception {
        // Takes the user id as any object whose text is a number; null lets the full method fall
        // back to the v3 call's user.
        return getRestrictionRoleCriteria(workOrderAlias, statesAlias, queueAlias, null, false, userId == null ? null : Long.valueOf(userId.toString()));
    }

    public Criteria getRestrictionRoleCriteria(String workOrderAlias, String statesAlias, String queueAlias, String viewName, boolean includeShared) throws Exception {
        // Passes no user, so the user comes from the current v3 call context.
        return getRestrictionRoleCriteria(workOrderAlias, statesAlias, queueAlias, viewName, includeShared, null);
    }

    /**
     * Criteria of the requests the user may see: a requester sees their own; a technician whose
     * access is site-restricted sees the requests of their sites and those assigned to them; other
     * technicians see all (null). Without a user, the user of the current v3 call is scoped.
     */
    public Criteria getRestrictionRoleCriteria(String workOrderAlias, String statesAlias, String queueAlias, String viewName, Boolean includeShared, Long userId) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // The requester test comes first, so a non-technician is limited to their own requests
        // whatever roles they hold.
        Long user = userId != null ? userId : sdUtil.getUserIdFromAPIContext();
        if (!sdUtil.isTechnicianCheck(user)) {
            return eq(workOrderAlias, "REQUESTERID", user);
        }
        // SDAdmin or unrestricted access lifts every limit, returned as null so callers can skip
        // adding criteria.
        if (sdUtil.isUserContainsRole("SDAdmin", user) || !sdUtil.isRestrictedAccess("SDP_REQUEST", user)) {
            return null;
        }
        Criteria site = getSiteCriteria(user, workOrderAlias, "SITEID");
        Criteria own = eq(statesAlias, "OWNERID", user);
        // The site filter applies to the request's SITEID and ownership to the states alias's
        // OWNERID; for example, a technician of site 5 sees requests of site 5, requests with no
        // site, and requests owned by them.
        return site == null ? own : site.or(own);
    }

    /** Whether the view needs no restriction for the user type (a technician's own lists). */
    public boolean isScopingCanBeSkipped(String viewName, String userType) throws Exception {
        // True only when userType is not "Requester" and the current user, not one passed in,
        // holds SDAdmin.
        return !"Requester".equalsIgnoreCase(userType) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
    }

    // ---- queries -----------------------------------------------------------------------------

    /** A column computed as: the key column's values of the table's rows whose value column is in values. */
    public static DerivedColumn getDerivedColumn(String table, String keyColumn, String valueColumn, Object[] values, int comparator) throws Exception {
        // The comparator is any QueryConstants operator, for example IN with an id array, and the
        // derived column takes keyColumn as its name.
        SelectQuery sub = new SelectQueryImpl(Table.getTable(table));
        sub.addSelectColumn(Column.getColumn(table, keyColumn));
        sub.setCriteria(new Criteria(Column.getColumn(table, valueColumn), values, comparator));
        return new DerivedColumn(keyColumn, sub);
    }

    /** Runs the query into a table model. */
    public CVTableModelImpl getTableModel(SelectQuery query) throws Exception {
        return new CVTableModelImpl(query);
    }

    public String getUserEmailId(Long userId) throws Exception {
        return ServiceDeskUtil.getInstance().getUserEMailID(userId);
    }

    /**
     * Ids of the requests whose notes, resolution, tags or worklogs (the scope) contain the search
     * text; for any other scope, whose title or description does.
     */
    public ArrayList doAppropriateAdditionsToSQuery(String scope, String searchText) throws Exception {
        // Each entry holds: the table with the request id, the join column, the table with the
        // text (null when the first table has it), the text column, and the request id column read
        // from the first table's rows.
        String[] searched;
        if ("notes".equals(scope)) {
            searched = new String[]{"WorkOrderNotes", "NOTESID", "Notes", "NOTESTEXT", "WORKORDERID"};
        } else if ("resolution".equals(scope)) {
            // Resolution text lives on RequestResolution itself, keyed by REQUESTID, so no join is
            // made.
            searched = new String[]{"RequestResolution", null, null, "RESOLUTION", "REQUESTID"};
        } else if ("tags".equals(scope)) {
            searched = new String[]{"WorkOrder_Tags", "TAGID", "Tags", "TAGNAME", "WORKORDERID"};
        } else if ("worklog".equals(scope)) {
            searched = new String[]{"WorkOrderToCharge", "CHARGEID", "ChargesTable", "DESCRIPTION", "WORKORDERID"};
        } else {
            // The fallback searches the title or the description directly on WorkOrder and returns
            // whatever ids getResultVector yields.
            Criteria c = new Criteria(Column.getColumn("WorkOrder", "TITLE"), searchText, QueryConstants.CONTAINS, false)
                    .or(new Criteria(Column.getColumn("WorkOrder", "DESCRIPTION"), searchText, QueryConstants.CONTAINS, false));
            return new ArrayList(DBUtilities.getInstance().getResultVector("WorkOrder", c, "WORKORDERID"));
        }
        // Without a joined table the text column is read from the first table, as for resolution.
        String textTable = searched[2] == null ? searched[0] : searched[2];
        SelectQuery query = new SelectQueryImpl(Table.getTable(searched[0]));
        query.addSelectColumn(Column.getColumn(searched[0], "*"));
        if (searched[2] != null) {
            query.addJoin(new Join(searched[0], searched[2], new String[]{searched[1]}, new String[]{searched[1]}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(searched[2], searched[1]));
        }
        query.setCriteria(new Criteria(Column.getColumn(textTable, searched[3]), searchText, QueryConstants.CONTAINS, false));
        ArrayList ids = new ArrayList();
        // Only the first table's rows are read, since they hold the request id; the joined rows
        // serve only the criteria.
        Iterator rows = DataAccess.get(query).getRows(searched[0]);
        while (rows.hasNext()) {
            Object id = ((Row) rows.next()).get(searched[4]);
            // Several notes or tags of one request would repeat its id, so duplicates are dropped
            // while first-seen order is kept.
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** A query for the requests raised from the workstation. */
    public SelectQuery getWsRequestSQ(String workstationId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        // A null or non-numeric workstationId throws NumberFormatException.
        query.setCriteria(eq("WorkOrder", "WORKSTATIONID", Long.valueOf(workstationId)));
        return query;
    }

    /**
     * The query of a request view (WorkOrderUtil.getSelectQuery): the requests out of trash (WorkOrder as
     * "wo", its states as "wos") that the view's and the global view's criteria for the user (values'
     * USER_ID, else the signed-in user) select, of those the user may see.
     */
    public SelectQuery getSelectQuery(String globalViewName, String viewName, String fromModule, HashMap values, HttpServletRequest request) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder", "wo"));
        query.addSelectColumn(Column.getColumn("wo", "*"));
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, "wo", "wos", Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("wos", "*"));
        // USER_ID must be a Long when present, or the cast throws; without it the current user's
        // id is used.
        Long userId = values != null && values.get("USER_ID") != null ? (Long) values.get("USER_ID") : ServiceDeskUtil.getInstance().getUserId();
        Criteria view = getViewCriteria(viewName, userId);
        Criteria global = globalViewName == null ? null : getViewCriteria(globalViewName, userId);
        // When both are null the result is null, when only one is present it is used as is, and
        // when both are present they are ANDed.
        view = view == null ? global : global == null ? view : view.and(global);
        // View criteria name the tables WorkOrder and WorkOrderStates, but this query uses wo and
        // wos, so the columns are rewritten first; this changes the Column objects in place.
        toViewAliases(view);
        // The TRASH view skips the ISPARENT filter and keeps only its own criteria.
        Criteria crit = "TRASH".equals(viewName) ? view : eq("wo", "ISPARENT", true).and(view);
        Criteria restriction = getRestrictionRoleCriteria("wo", "wos", "WorkOrder_Queue", viewName, false, userId);
        // A null restriction, as for SDAdmin, leaves the view criteria unchanged.
        query.setCriteria(restriction == null ? crit : crit.and(restriction));
        return query;
    }

    /** The criteria of a request view for the user on WorkOrder and WorkOrderStates: a default view's, else a pending view's; null for another name. */
    public Criteria getViewCriteria(String viewName, Long userId) throws Exception {
        // A default view's criteria wins, and only when it is null are the pending views
        // consulted.
        Criteria view = WorkOrderAPIUtil.getInstance().getCriteriaForDefaultView(null, viewName, userId, false);
        return view != null ? view : WorkOrderAPIUtil.getInstance().getCriteriaForPendingViews(viewName, userId);
    }

    /** Puts the criteria's columns of WorkOrder and WorkOrderStates on the view query's aliases. */
    private static void toViewAliases(Criteria criteria) {
        if (criteria == null) {
            return;
        }
        Column column = criteria.getColumn();
        // Only columns on those two table names change; columns of other tables keep their alias.
        if (column != null && ("WorkOrder".equals(column.getTableAlias()) || "WorkOrderStates".equals(column.getTableAlias()))) {
            column.setTableAlias("WorkOrder".equals(column.getTableAlias()) ? "wo" : "wos");
        }
        // Recurses into both sides, so nested AND and OR trees are rewritten down to every leaf.
        toViewAliases(criteria.getLeftCriteria());
        toViewAliases(criteria.getRightCriteria());
    }
}
