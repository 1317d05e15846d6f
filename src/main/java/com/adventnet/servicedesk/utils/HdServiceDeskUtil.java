package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.CommonListForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The helpdesk side of {@link ServiceDeskUtil}: request permissions, statuses, support groups and
 * their sites, request configuration switches, sorted lists for screens and recent items.
 */
public class HdServiceDeskUtil extends ServiceDeskUtil {

    private static Logger logger = Logger.getLogger(HdServiceDeskUtil.class.getName());

    private static HdServiceDeskUtil hdServiceDeskUtil = null;

    protected HdServiceDeskUtil() {
    }

    public static synchronized HdServiceDeskUtil getInstance() {
        if (hdServiceDeskUtil == null) {
            hdServiceDeskUtil = new HdServiceDeskUtil();
        }
        return hdServiceDeskUtil;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    // ---- requests ----------------------------------------------------------------------------

    /** 1 when the user may modify the request, else 0. */
    public Long allowedToModifyRequest(Long workOrderId) throws Exception {
        return allowedToModifyRequest(workOrderId, getUserType(), null);
    }

    public Long allowedToModifyRequest(Long workOrderId, String userType, DataObject workOrderDO) throws Exception {
        return allowedToModifyRequest(workOrderId, userType, workOrderDO, true);
    }

    /**
     * 1 when the user may modify the request: a technician holding ModifyRequests, or the
     * request's requester while it is still open (or, when checkStatus is false, at any time).
     */
    public Long allowedToModifyRequest(Long workOrderId, String userType, DataObject workOrderDO, boolean checkStatus) throws Exception {
        Long userId = getUserIdFromAPIContext();
        if (!"Requester".equals(userType)) {
            return isUserContainsRole("ModifyRequests", userId) ? 1L : 0L;
        }
        Row workOrder = workOrderDO != null && workOrderDO.containsTable("WorkOrder") ? workOrderDO.getRow("WorkOrder")
                : DBUtilities.getInstance().getTheFirstRow("WorkOrder", eq("WorkOrder", "WORKORDERID", workOrderId));
        if (workOrder == null || !userId.equals(workOrder.get("REQUESTERID"))) {
            return 0L;
        }
        if (checkStatus) {
            Row states = workOrderDO != null && workOrderDO.containsTable("WorkOrderStates") ? workOrderDO.getRow("WorkOrderStates")
                    : DBUtilities.getInstance().getTheFirstRow("WorkOrderStates", eq("WorkOrderStates", "WORKORDERID", workOrderId));
            if (states != null && states.get("STATUSID") != null && !getIsPending((Long) states.get("STATUSID"))) {
                return 0L;
            }
        }
        return 1L;
    }

    public boolean isUserCanModifyRequest(Long workOrderId) throws Exception {
        return allowedToModifyRequest(workOrderId).equals(1L);
    }

    public boolean isUserCanModifyRequest(Long workOrderId, DataObject workOrderDO) throws Exception {
        return allowedToModifyRequest(workOrderId, getUserTypeFromAPIContext(), workOrderDO).equals(1L);
    }

    /** Whether the request was raised from a service catalog template. */
    public boolean isServiceRequest(Long workOrderId) throws Exception {
        return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("WorkOrder", eq("WorkOrder", "WORKORDERID", workOrderId), "IS_CATALOG_TEMPLATE"));
    }

    // ---- statuses ----------------------------------------------------------------------------

    public DataObject getStatusDefinitionDO() throws Exception {
        return DataAccess.get("StatusDefinition", null);
    }

    /** Pending statuses of every helpdesk. */
    public ArrayList<Long> getPendingStatusListAcrossPortals() throws Exception {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (Object id : DBUtilities.getInstance().getResultVector("StatusDefinition", eq("StatusDefinition", "ISPENDING", Boolean.TRUE), "STATUSID")) {
            ids.add((Long) id);
        }
        return ids;
    }

    public DataObject getOLAStatusDO() throws Exception {
        return DataAccess.get("OLAStatusDefinition", null);
    }

    public Long getOLAStatusId(String name) throws Exception {
        return DBUtilities.getInstance().getResultObject("OLAStatusDefinition", eq("OLAStatusDefinition", "DISPLAY_NAME", name), "STATUS_ID");
    }

    /** The approval status's name. */
    public static String getApprStatusName(Long statusId, Object helpdeskId) throws Exception {
        return DBUtilities.getInstance().getResultObject("ApprovalStatusDefinition", eq("ApprovalStatusDefinition", "STATUSID", statusId), "STATUSNAME");
    }

    public DataObject getSLAEscalationDO() throws Exception {
        return DataAccess.get("SLAEscalation", null);
    }

    /** A column of a notification placeholder (PlaceHolderDefinition). */
    public String getPlaceHolderName(Long placeHolderId, String column) throws Exception {
        Object value = DBUtilities.getInstance().getResultObject("PlaceHolderDefinition", eq("PlaceHolderDefinition", "PLACEHOLDERID", placeHolderId), column);
        return value == null ? null : value.toString();
    }

    /** The value of a default configuration (DefaultConfigValue column); false when unset. */
    @SuppressWarnings("unchecked")
    public <T> T getDefaultConfigValue(String configName) throws Exception {
        DataObject config = DataAccess.get("DefaultConfigValue", null);
        Object value = config.isEmpty() ? null : config.getFirstRow("DefaultConfigValue").get(configName);
        return (T) (value == null ? Boolean.FALSE : value);
    }

    /** The base table of a module's records. */
    public String getSDPModuleBaseTable(String module) {
        if (module == null) {
            return null;
        }
        switch (module.toLowerCase()) {
            case "request":
                return "WorkOrder";
            case "problem":
                return "Problem";
            case "change":
                return "ChangeDetails";
            case "release":
                return "ReleaseDetails";
            case "project":
                return "ProjectDetails";
            case "task":
                return "TaskDetails";
            default:
                return module;
        }
    }

    // ---- configuration switches --------------------------------------------------------------

    private boolean flag(String category, String parameter, boolean defaultValue) {
        try {
            String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
            return value == null ? defaultValue : Boolean.parseBoolean(value);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not read setting " + category + "/" + parameter, e);
            return defaultValue;
        }
    }

    public boolean autoResourceAssignEnabled() {
        return flag("Request", "AutoResourceAssign", false);
    }

    public boolean disableAllRequestsView() {
        return flag("Request", "DisableAllRequestsView", false);
    }

    public boolean isDefaultRequestTemplateDisabled() {
        return flag("RequestTemplate", "DisableDefaultTemplate", false);
    }

    public boolean isITILEnabled() {
        return true;
    }

    public boolean isIncidentAndServiceMerged() {
        return flag("RequestTemplate", "IncidentAndServiceMerged", false);
    }

    public boolean isIncidentRequestConfig() throws Exception {
        return isUserContainsRole("IncidentRequestConfig");
    }

    public boolean isServiceRequestConfig() throws Exception {
        return isUserContainsRole("ServiceRequestConfig");
    }

    public boolean isQuickCreateEnabled() {
        return flag("Request", "QuickCreate", true);
    }

    public boolean isRecentItemsDisabled() {
        return flag("RecentItems", "Disabled", false);
    }

    /** "true" when the approval tab of requests is shown. */
    public String getShowApprovalTab() {
        return String.valueOf(flag("Request", "ShowApprovalTab", true));
    }

    /** "true" when requesters see the request's tasks. */
    public String showTask() {
        return String.valueOf(flag("Request", "ShowTaskToRequester", false));
    }

    /** The free-licence link is shown only for a valid free licence, which the stand-in never gives. */
    public Boolean showStandardFreeLicenseUrl() {
        return "Free".equals(getLicenseType());
    }

    /** Flips whether scheduled service requests are raised. */
    public void toggleScheduleServiceRequest() throws Exception {
        boolean enabled = flag("ServiceRequest", "ScheduleEnabled", false);
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("ScheduleEnabled", "ServiceRequest", String.valueOf(!enabled));
    }

    /** Notifications go to everyone (intelligent notification keeps the addresses). */
    public String checkForIntelligentNotification(String toAddress, String notifyTemplate, String mode) {
        return toAddress;
    }

    public String checkForIntelligentNotification(String toAddress, String notifyTemplate, String mode, Long userId) {
        return checkForIntelligentNotification(toAddress, notifyTemplate, mode);
    }

    /** Whether the time falls in the site's operational hours (and, if asked, on no holiday). */
    public boolean checkOperationalTime(long time, Long siteId, boolean checkForHoliday) throws Exception {
        if (checkForHoliday) {
            java.util.Calendar day = java.util.Calendar.getInstance();
            day.setTimeInMillis(time);
            Iterator holidays = getHolidayDO(siteId).getRows("HolidayDefinition");
            while (holidays.hasNext()) {
                Row row = (Row) holidays.next();
                java.util.Calendar holiday = java.util.Calendar.getInstance();
                holiday.setTimeInMillis(((java.util.Date) row.get("HOLIDAYDATE")).getTime());
                if (holiday.get(java.util.Calendar.MONTH) == day.get(java.util.Calendar.MONTH) && holiday.get(java.util.Calendar.DAY_OF_MONTH) == day.get(java.util.Calendar.DAY_OF_MONTH)
                        && (Boolean.TRUE.equals(row.get("ISRECURRING")) || holiday.get(java.util.Calendar.YEAR) == day.get(java.util.Calendar.YEAR))) {
                    return false;
                }
            }
        }
        DataObject hours = getOperationalHoursDO(siteId);
        if (hours.isEmpty()) {
            return true;
        }
        Row row = hours.getFirstRow("OperationalHoursDef");
        String start = (String) row.get("STARTTIME");
        String end = (String) row.get("ENDTIME");
        if (start == null || end == null) {
            return true;
        }
        String now = new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date(time));
        return now.compareTo(start) >= 0 && now.compareTo(end) <= 0;
    }

    // ---- support groups and sites ------------------------------------------------------------

    /** Technicians of the support group: user id to name. */
    public Hashtable getQueueTechnicians(String queueId) throws Exception {
        Hashtable techs = new Hashtable();
        for (Object id : DBUtilities.getInstance().getResultVector("Queue_Technician", eq("Queue_Technician", "QUEUEID", Long.valueOf(queueId)), "TECHNICIANID")) {
            String name = getUserName((Long) id);
            techs.put(id, name == null ? String.valueOf(id) : name);
        }
        return techs;
    }

    public Long getSiteForGroup(Long groupId) throws Exception {
        return DBUtilities.getInstance().getResultObject("QueueDefinition", eq("QueueDefinition", "QUEUEID", groupId), "SITEID");
    }

    /** Whether the support group belongs to the site (or to no site when siteId is null). */
    public boolean testGroupInSite(Long groupId, Long siteId) throws Exception {
        Long groupSite = getSiteForGroup(groupId);
        return siteId == null ? groupSite == null : siteId.equals(groupSite) || (groupSite == null && siteId.equals(getDefaultSiteId()));
    }

    /** The support group of the same name in the given site, or null. */
    public Long getSimilarGroupInSite(Long groupId, Long siteId) throws Exception {
        String name = DBUtilities.getInstance().getResultObject("QueueDefinition", eq("QueueDefinition", "QUEUEID", groupId), "QUEUENAME");
        if (name == null) {
            return null;
        }
        Criteria c = eq("QueueDefinition", "QUEUENAME", name).and(siteId == null
                ? new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, QueryConstants.EQUAL)
                : eq("QueueDefinition", "SITEID", siteId));
        return DBUtilities.getInstance().getResultObject("QueueDefinition", c, "QUEUEID");
    }

    public Long getSiteOfDepartment(Long deptId) throws Exception {
        return DBUtilities.getInstance().getSiteOfDepartment(deptId);
    }

    public boolean isTechAssociatedtoSite(Long techId, Long siteId) throws Exception {
        return siteId == null || getTechniciansForSite(siteId).containsKey(techId);
    }

    /** Site id to name of the technician's sites. */
    public Map getTechnicianSites(Long techId) throws Exception {
        return getUserSites(techId);
    }

    /** Technicians of any of the sites (of all sites when siteIds is null or empty). */
    public Map getTechniciansForSites(java.util.Collection siteIds, boolean includeAll) throws Exception {
        if (siteIds == null || siteIds.isEmpty()) {
            return getAllTechnician();
        }
        Map techs = new HashMap();
        for (Object siteId : siteIds) {
            techs.putAll(getTechniciansForSite(Long.valueOf(siteId.toString())));
        }
        return techs;
    }

    /** Technicians of the site (all when siteId is null), sorted by id. */
    public HashMap getSiteTechnicianAsTree(Long siteId, Boolean includeInactive) throws Exception {
        return new HashMap(siteId == null ? getAllTechnician() : getTechniciansForSite(siteId));
    }

    /** Users holding the role: user id to name, sorted by name. */
    public LinkedHashMap getUsersforRole(Long roleId, HttpServletRequest request) throws Exception {
        LinkedHashMap users = new LinkedHashMap();
        String roleName = DBUtilities.getInstance().getResultObject("AaaRole", eq("AaaRole", "ROLE_ID", roleId), "NAME");
        if (roleName == null) {
            return users;
        }
        Map<Object, Object> sorted = getSortedMap(getAllUser());
        for (Map.Entry<Object, Object> e : sorted.entrySet()) {
            if (isUserContainsRole(roleName, (Long) e.getKey())) {
                users.put(e.getKey(), e.getValue());
            }
        }
        return users;
    }

    public String getDomainNameForLogin(String loginName) throws Exception {
        return DBUtilities.getInstance().getResultObject("AaaLogin", eq("AaaLogin", "NAME", loginName), "DOMAINNAME");
    }

    // ---- user summary ------------------------------------------------------------------------

    /** Counts of the signed-in technician's open requests and tasks. */
    public JSONObject getMySummaryDetails() throws Exception {
        Long userId = getUserId();
        JSONObject summary = new JSONObject();
        List<Long> pending = getPendingStatusListAcrossPortals();
        DataObject mine = pending.isEmpty() ? null : DataAccess.get("WorkOrderStates", eq("WorkOrderStates", "OWNERID", userId)
                .and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), pending.toArray(), QueryConstants.IN)));
        int openRequests = mine == null ? 0 : Math.max(0, mine.size("WorkOrderStates"));
        summary.put("pending_requests", openRequests);
        summary.put("user_id", userId);
        // the request counts under the names the overall summary reads: open ones past their due time, and due by the end of today
        summary.put("viewRequests", isUserContainsRole("ViewRequests", userId));
        summary.put("pendingReqCnt", openRequests);
        List<Object> ids = new ArrayList<>();
        for (Iterator<?> it = mine == null ? java.util.Collections.emptyIterator() : mine.getRows("WorkOrderStates"); it.hasNext();) {
            ids.add(((Row) it.next()).get("WORKORDERID"));
        }
        long now = System.currentTimeMillis();
        long endOfDay = java.time.LocalDate.now().plusDays(1).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        Criteria due = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), ids.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), 0L, QueryConstants.GREATER_THAN));
        summary.put("reqOverdueCnt", ids.isEmpty() ? 0 : Math.max(0, DataAccess.get("WorkOrder", due.and(new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), now, QueryConstants.LESS_THAN))).size("WorkOrder")));
        summary.put("reqDueTodayCnt", ids.isEmpty() ? 0 : Math.max(0, DataAccess.get("WorkOrder", due.and(new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), now, QueryConstants.GREATER_EQUAL))
                .and(new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), endOfDay, QueryConstants.LESS_THAN))).size("WorkOrder")));
        return summary;
    }

    // ---- web links ---------------------------------------------------------------------------

    public String getSDWebUrl(Long userId) {
        return getSDWebUrl();
    }

    public String getSDWebUrl(Long userId, String purpose) {
        return getSDWebUrl();
    }

    /** The message for an error code of the persistence layer. */
    public String getAdventNetErrorString(int errorCode) {
        return SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.common.error.code." + errorCode);
    }

    // ---- lists for screens -------------------------------------------------------------------

    public static ArrayList getAsArrayListTM(TreeMap map) {
        return getAsArrayList(map);
    }

    public static void getAsArrayListTM(TreeMap map, HttpServletRequest request, String attributeName) {
        request.setAttribute(attributeName, getAsArrayList(map));
    }

    /** The map's entries as a list led by the default ("select") entry with the given id. */
    public static ArrayList getAsArrayListWithDefault(Map map, Long defaultId) throws Exception {
        ArrayList list = new ArrayList();
        CommonListForm first = new CommonListForm();
        first.setId(String.valueOf(defaultId));
        first.setName(SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.common.select"));
        list.add(first);
        list.addAll(getAsArrayList(map));
        return list;
    }

    public static void getAsArrayListWithDefault(Map map, HttpServletRequest request, String attributeName, Long defaultId) throws Exception {
        request.setAttribute(attributeName, getAsArrayListWithDefault(map, defaultId));
    }

    /** The entries sorted by value (name). */
    public HashMap getSortedHash(Map map) {
        return getSortedMap(map);
    }

    /** The entries sorted by value (name), in a map that keeps that order. */
    public LinkedHashMap getSortedMap(Map map) {
        List<Map.Entry> entries = new ArrayList<Map.Entry>(map.entrySet());
        entries.sort((a, b) -> String.valueOf(a.getValue()).compareToIgnoreCase(String.valueOf(b.getValue())));
        LinkedHashMap sorted = new LinkedHashMap();
        for (Map.Entry e : entries) {
            sorted.put(e.getKey(), e.getValue());
        }
        return sorted;
    }

    /** Whether a row of the DataObject meets the criteria. */
    public static boolean matches(DataObject dataObject, Criteria criteria) throws Exception {
        for (String table : dataObject.getTableNames()) {
            if (dataObject.getRows(table, criteria).hasNext()) {
                return true;
            }
        }
        return false;
    }

    // ---- recent items ------------------------------------------------------------------------

    public void updateRecentItemsList(Long detailId, String module, Long userId, Object title) throws Exception {
        updateRecentItems2Call(detailId, module, userId, null, title == null ? null : title.toString(), null);
    }

    /** The user's recent items, newest first: [module, id] pairs. */
    public Vector getAllRecentItems(Long loginId, HttpServletRequest request) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("RecentItems"));
        query.addSelectColumn(Column.getColumn("RecentItems", "*"));
        query.setCriteria(eq("RecentItems", "USERID", loginId));
        query.addSortColumn(new SortColumn(Column.getColumn("RecentItems", "DATE"), false));
        Vector items = new Vector();
        Iterator rows = DataAccess.get(query).getRows("RecentItems");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            items.add(new Object[]{row.get("MODULENAME"), row.get("DETAILID")});
        }
        return items;
    }
}
