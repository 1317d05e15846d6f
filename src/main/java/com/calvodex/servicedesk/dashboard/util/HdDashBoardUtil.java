/*
 * Builds help desk dashboard data: pie-chart slices for problem widgets, asset widget data handed
 * off to AssetDashboardUtil, and per-owner counts of pending tasks. getChartData checks the
 * requested site against the caller's roles and associated sites before calling
 * getProblemByReportData, which runs a grouped query over problems in pending statuses.
 * getTaskSummaryList builds task criteria in layers: scope, trash exclusions, site via
 * getSiteCriteria, support group and, for non-technicians, getManagerRoleCriteriaForTask. It then
 * groups the counts by owner. getInstance keeps one shared instance in a static field.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetDashboardUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.dashboard.query.util.HdDashBoardQueryUtil;
import com.zoho.authentication.AuthenticationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class HdDashBoardUtil extends DashBoardUtil {

    private static HdDashBoardUtil dbUtil = null;

    private static Logger logger = Logger.getLogger(HdDashBoardUtil.class.getName());

    /**
     * On the first call it initialises ServiceDeskUtil, then asks it for a class registered under
     * "HDDASHBOARD_UTIL". It falls back to a plain HdDashBoardUtil when none is registered, and
     * later calls return the stored instance.
     */
    public static HdDashBoardUtil getInstance() throws Exception {
        if (dbUtil == null) {
            ServiceDeskUtil.getInstance();
            dbUtil = (HdDashBoardUtil) ServiceDeskUtil.getUtilClassInstance("HDDASHBOARD_UTIL", null);
            if (dbUtil == null) {
                dbUtil = new HdDashBoardUtil();
            }

        }
        return dbUtil;
    }

    /**
     * Returns an empty map for modules other than Problem and Asset, for Problem widgets other
     * than ProblemByType, and when the site check refuses access.
     */
    public Map getChartData(HttpServletRequest request, String widgetId) throws Exception {

        Map chartData = new LinkedHashMap();
        CVTableModel model = null;
        SelectQuery sql = null;
        String widgetName = getWidgetName(widgetId);

        // The module of this widget is looked up for every call and stored as a request attribute.
        String widgetModule = getWidgetModule(widgetId);
        request.setAttribute("widgetModule", widgetModule);
        if ("Problem".equals(widgetModule)) {
            if ("ProblemByType".equals(widgetName)) {
                String siteId = request.getParameter("site");
                // Site "0" needs the SDAdmin role or membership in the all-access technicians.
                // Site "-1" needs ViewRequestsNotInAnySite, while null and "-2" skip the check.
                // Any other value must parse as a long and be among the user's associated sites,
                // so site=5 passes only if the vector holds 5L; a non-numeric value throws
                // NumberFormatException.
                if ("0".equals(siteId)) {
                    boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
                    if (!(isAdmin || ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId()))) {
                        return chartData;
                    }
                } else if ("-1".equals(siteId)) {
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
                        return chartData;
                    }
                } else if (siteId != null && !"-2".equals(siteId)) {
                    Vector associatedIds = ServiceDeskUtil.getInstance().getAssociatedSites(ServiceDeskUtil.getInstance().getLoggedInUserID(request));
                    if (!associatedIds.contains(Long.parseLong(siteId))) {
                        return chartData;
                    }
                }
                chartData = getProblemByReportData(request);
                return chartData;
            }
        } else if ("Asset".equals(widgetModule)) {
            return AssetDashboardUtil.getInstance().getChartDataForWidget(request, widgetName);
        }
        return chartData;
    }

    /**
     * A null siteIdStr means no site filter; a non-numeric one throws NumberFormatException at
     * Long.valueOf. A null query result gives an empty list.
     */
    public ArrayList getTaskSummaryList(boolean isFullReport, String siteIdStr) throws Exception {
        Long siteId = null;
        if (siteIdStr != null) {
            siteId = Long.valueOf(siteIdStr);
        }
        ArrayList taskList = new ArrayList();
        SelectQueryImpl taskSqlImpl = TaskSummaryUtils.getInstance().getTaskCountSelectQuery();
        Column openCount = Column.getColumn("TaskDetails", "TASKID").count();
        openCount.setColumnAlias("OpenTask");
        taskSqlImpl.addSelectColumn(openCount);
        // Starts from the pending-task criteria, narrows it to the HomeAllTasks scope, then adds
        // request, release and change trash exclusions in turn.
        Criteria statusCriteria = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, true);
        Criteria scopeCriteria = TaskScopeUtils.getInstance().getTaskListCriteria("HomeAllTasks", null, null);
        if (scopeCriteria != null) {
            statusCriteria = statusCriteria.and(scopeCriteria);
        }
        statusCriteria = TaskScopeUtils.getInstance().addRequestTrashCriteria(statusCriteria);
        statusCriteria = TaskScopeUtils.getInstance().addReleaseTrashCriteria(statusCriteria);
        statusCriteria = TaskScopeUtils.getInstance().addChangeTrashCriteria(statusCriteria);

        Criteria siteCriteria = getSiteCriteria(siteId);
        if (siteCriteria != null) {
            statusCriteria = statusCriteria.and(siteCriteria);
        }
        // The query itself is passed along, so the support group step may also change its joins
        // besides returning the widened criteria.
        statusCriteria = HdDashBoardQueryUtil.getInstance().getSupportGroupCriteriaForTask(taskSqlImpl, statusCriteria, true);
        if (!HdServiceDeskUtil.getInstance().isTechnician()) {
            // The UserManager rows are loaded and cached only when the cache has none, and they
            // are registered against the UserManager and AaaUser tables.
            DataObject deptDO = (DataObject) CacheUtil.getFromCache("USER_MANAGER");
            if (deptDO == null) {
                deptDO = DataAccessUtil.getInstance().get("UserManager", (Criteria) null);
                ArrayList tablesList = new ArrayList();
                tablesList.add("UserManager");
                tablesList.add("AaaUser");
                CacheUtil.addToCache("USER_MANAGER", deptDO, tablesList);
            }
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            Criteria userCrit = new Criteria(Column.getColumn("UserManager", "USERID"), userID, 0);
            Integer role = Integer.valueOf(0);
            // The WorkOrder join is needed because the manager criteria for department scope
            // refers to WorkOrder.DEPTID.
            taskSqlImpl.addJoin(new Join("WorkOrderToTaskDetails", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
            Criteria requesterScopeCrit = getInstance().getManagerRoleCriteriaForTask(userID);
            statusCriteria = statusCriteria.and(requesterScopeCrit);
        }
        taskSqlImpl.setCriteria(statusCriteria);

        // Grouping, sorting and range are set on the query returned by getModifiedQuery, not on
        // the one built above.
        taskSqlImpl = (SelectQueryImpl) RelationalAPI.getInstance().getModifiedQuery(taskSqlImpl);
        List list = new ArrayList(1);
        list.add(Column.getColumn("AaaUser", "USER_ID"));
        GroupByClause groupBy = new GroupByClause(list);
        taskSqlImpl.setGroupByClause(groupBy);
        // Sorting on the count column in descending order puts the owners with the most tasks
        // first, and the five-row cut below depends on that.
        taskSqlImpl.addSortColumn(new SortColumn(openCount, false));
        Range range = new Range(0, -1);
        taskSqlImpl.setRange(range);
        List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(taskSqlImpl, false);
        if (resultObj != null) {
            Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
            SDResourceBundle bnd = new SDResourceBundle(locale);
            int totalActive = 0;
            int unAssignedActive = 0;
            int othersActive = 0;
            int size = 0;
            // Column 1 of each row is the owner name and column 2 its count, which must come back
            // as Integer for the cast. size counts every row, the unassigned one included.
            // Example, not a full report, with rows A10, B8, null 6, C5, D4, E3, F2: A, B, C and D
            // are listed, E and F make Other 5, then Unassigned 6 and Total 38 follow.
            int count = resultObj.size();
            for (int i = 0; i < count; i++) {
                size++;
                String ownerName = (String) resultObj.get(i)[1];
                Integer activeCount = (Integer) resultObj.get(i)[2];
                totalActive += activeCount;
                if (ownerName == null) {
                    // The value is assigned rather than added, so if several rows have a null
                    // owner, only the last one is kept. Every row's count still goes into the
                    // total.
                    unAssignedActive = activeCount;
                    continue;
                }
                if (size > 5 && isFullReport == false) {
                    othersActive += activeCount;
                    continue;
                }
                HashMap taskCountMap = new HashMap();
                taskCountMap.put("OWNER", ownerName);
                taskCountMap.put("ACTIVE", activeCount);
                taskList.add(taskCountMap);
            }
            // The Other row appears only in summary mode, and its OTHERS_AVAILABLE flag marks that
            // more owners exist in the full report.
            if (isFullReport == false && othersActive > 0) {
                HashMap taskCountMap = new HashMap();
                taskCountMap.put("OWNER", bnd.getString("sdp.problem.actions.other"));
                taskCountMap.put("ACTIVE", othersActive);
                taskCountMap.put("OTHERS_AVAILABLE", true);
                taskList.add(taskCountMap);
            }
            if (unAssignedActive > 0) {
                HashMap taskCountMap = new HashMap();
                taskCountMap.put("OWNER", bnd.getString("sdp.reports.reportHome.unassigned"));
                taskCountMap.put("ACTIVE", unAssignedActive);
                taskList.add(taskCountMap);
            }
            // Total is always appended once the query returns a list, even an empty one, in which
            // case it is 0.
            HashMap taskCountMap = new HashMap();
            taskCountMap.put("OWNER", bnd.getString("sdp.reports.reportHome.total"));
            taskCountMap.put("ACTIVE", totalActive);
            taskList.add(taskCountMap);
        }
        return taskList;
    }

    /**
     * Null, 0 and -2 give no site criteria at all. -1 is turned into null before the criteria is
     * built, so it compares SITEID with null instead of with -1. Any other id matches
     * TaskDetails.SITEID exactly.
     */
    protected Criteria getSiteCriteria(Long siteId) {
        Criteria siteCriteria = null;
        if (siteId != null && !(siteId.equals(0L) || siteId.equals(-2L))) {
            if (siteId.equals(-1L)) {
                siteId = null;
            }
            siteCriteria = new Criteria(Column.getColumn("TaskDetails", "SITEID"), siteId, 0);
        }
        return siteCriteria;
    }

    /**
     * The caller's own tasks always match through OWNERID. Manager role 1 also matches tasks whose
     * work order has the requester's department, and role 2 also matches tasks at that
     * department's site. For example, dept 7 at site 3 gives OWNERID = user OR SITEID = 3. A null,
     * zero or other role keeps own tasks only.
     */
    public Criteria getManagerRoleCriteriaForTask(Long userID
    ) throws Exception {
        Integer managerRole = ServiceDeskUtil.getInstance().getManagerRole(userID);
        Criteria requesterScopeCrit = new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userID, 0);
        if (managerRole != null && managerRole > 0) {
            Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(new Long(userID));
            if (managerRole == 1) {
                Column woDepartmentCol = Column.getColumn("WorkOrder", "DEPTID");
                requesterScopeCrit = requesterScopeCrit.or(new Criteria(woDepartmentCol, deptID, 0));
            } else if (managerRole == 2) {
                Long reqSiteId = DBUtilities.getInstance().getSiteOfDepartment(deptID);
                requesterScopeCrit = requesterScopeCrit.or(new Criteria(Column.getColumn("TaskDetails", "SITEID"), reqSiteId, 0));
            }
        }
        return requesterScopeCrit;
    }

    public Map getProblemByReportData(HttpServletRequest request) throws Exception {

        String siteId = request.getParameter("site");
        // Without a site parameter, the user's DASHBOARD-SITE preference is used, and "-2" there
        // counts as no site.
        if (siteId == null) {
            Long accountId = AuthenticationUtil.getAccountID();
            siteId = ServiceDeskUtil.getInstance().getUserPreference(accountId, "DASHBOARD-SITE");
            if ("-2".equals(siteId)) {
                siteId = null;
            }
        }
        Criteria siteCriteria = HdSelectQueryUtil.getInstance().getSiteCritForReport(siteId, "Problem", ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"));

        String mod = "PRIORITY";		//No I18N
        String viewType = getViewType(request);
        // Priority is the default grouping; a saved ProblemChart filter for the current view type
        // can switch it to URGENCY or IMPACT, and any other value keeps the priority tables.
        String problemPreView = super.getSelectedFilter("ProblemChart", viewType);		//No I18N
        if (problemPreView != null) {
            mod = problemPreView;
        }
        String tableName = "PriorityDefinition";			//No I18N
        String columnName = "PRIORITYNAME";				//No I18N
        String pkCol = "PRIORITYID";						//No I18N
        if (mod.equals("URGENCY")) {						//No I18N
            tableName = "UrgencyDefinition";				//No I18N
            columnName = "NAME";							//No I18N
            pkCol = "URGENCYID";							//No I18N
        } else if (mod.equals("IMPACT")) {					//No I18N
            tableName = "ImpactDefinition";					//No I18N
            columnName = "NAME";							//No I18N
            pkCol = "IMPACTID";								//No I18N
        }
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Problem"));	//No I18N
        // Each non-grouped column is wrapped in maximum() so the grouped query can select it. Each
        // is renamed back to its plain column name and given an alias, and the table-qualified
        // aliases keep Problem's key apart from the definition table's key.
        Column col = Column.getColumn("Problem", "PROBLEMID").maximum();		//No I18N
        col.setColumnName("PROBLEMID");											//No I18N
        col.setColumnAlias("PROBLEMID");											//No I18N
        Column colType = Column.getColumn("Problem", pkCol).maximum();			//No I18N
        colType.setColumnName(pkCol);											//No I18N
        colType.setColumnAlias(pkCol);										//No I18N
        Column colorCodePK = Column.getColumn(tableName, pkCol).maximum();		//No I18N
        colorCodePK.setColumnName(pkCol);								//No I18N
        colorCodePK.setColumnAlias(tableName + "." + pkCol);			//No I18N

        sql.addSelectColumn(col);
        // Impact is read from ProblemResolution rather than Problem. Grouping is by
        // ProblemResolution's impact id, and the joins run Problem to ProblemResolution to
        // ImpactDefinition.
        if (mod.equals("IMPACT")) {												//No I18N
            Column cc = Column.getColumn("ProblemResolution", pkCol).maximum();	//No I18N
            cc.setColumnName(pkCol);											//No I18N
            cc.setColumnAlias("ProblemResolution." + pkCol);					//No I18N
            sql.addSelectColumn(cc);
            sql.addGroupByColumn(Column.getColumn("ProblemResolution", pkCol));	//No I18N
            sql.addJoin(new Join("Problem", "ProblemResolution", new String[]{"PROBLEMID"}, new String[]{"PROBLEMID"}, 1));	//No I18N
            sql.addJoin(new Join("ProblemResolution", tableName, new String[]{pkCol}, new String[]{pkCol}, 1));		//No I18N
        } else {
            sql.addSelectColumn(colType);
            sql.addGroupByColumn(Column.getColumn("Problem", pkCol));			//No I18N
            sql.addJoin(new Join("Problem", tableName, new String[]{pkCol}, new String[]{pkCol}, 1));				//No I18N
        }
        // The select order fixes the result indices read below: 0 problem id, 1 grouping id, 2
        // problem count, 3 definition id, 4 definition name.
        sql.addSelectColumn(Column.getColumn("Problem", "PROBLEMID").count());	//No I18N
        sql.addSelectColumn(colorCodePK);
        Column col1 = Column.getColumn(tableName, columnName).maximum();		//No I18N
        col1.setColumnName(columnName);											//No I18N
        col1.setColumnAlias(tableName + "." + columnName); 						//No I18N
        sql.addSelectColumn(col1);
        HashMap status = HdSelectQueryUtil.getInstance().getStatusByType("pending");		//No I18N
        Iterator iter = status.keySet().iterator();
        Criteria finalCrit, compCri = null;
        // Builds an OR of STATUSID equality over every pending status id, whose keys must be Long
        // for the cast.
        while (iter.hasNext()) {
            Long key = (Long) iter.next();
            Criteria statCrit = new Criteria(Column.getColumn("Problem", "STATUSID"), key, 0);		//No I18N
            if (compCri == null) {
                compCri = statCrit;
            } else {
                compCri = compCri.or(statCrit);
            }
        }
        finalCrit = compCri;
        if (siteCriteria != null) {
            finalCrit = finalCrit.and(siteCriteria);
        }
        // Status Conditions
        sql.setCriteria(finalCrit);
        sql.setRange(new Range(0, 100));
        CVTableModelImpl impl = HdSelectQueryUtil.getInstance().getTableModel(sql);
        ArrayList<PieDataProperties> pieDataProperties = new ArrayList<PieDataProperties>();
        SDResourceBundle bnd = new SDResourceBundle(request);
        // A row with a null grouping id at index 1 is labelled with the N/A string, whose "&#39;"
        // entity is turned back into an apostrophe; otherwise the label is the name at index 4.
        // The count at index 2 is always used as the slice value.
        for (int i = 0; i < impl.getTotalRecordsCount(); i++) {
            String disp = bnd.getString("sdp.common.na").replaceAll("&#39;", "'");		//No I18N
            if (impl.getValueAt(i, 1) != null) {
                disp = impl.getValueAt(i, 4).toString();
            }
            PieDataProperties pdp = new PieDataProperties();
            pieDataProperties.add(pdp);
            pdp.value = impl.getValueAt(i, 2).toString();
            pdp.label = disp;
        }
        Map chartProperties = new LinkedHashMap();
        chartProperties.put("pieDataProperties", pieDataProperties);
        return chartProperties;
    }

    /**
     * The viewType parameter wins over viewId, and the user's default dashboard view is used only
     * when both are absent.
     */
    public String getViewType(HttpServletRequest request) {
        String viewType = request.getParameter("viewType");
        if (viewType != null) {
            return viewType;
        }

        String viewId = request.getParameter("viewId");
        if (viewId != null) {
            return viewId;
        }
        return ManagerialDashBoardUtil.getInstance().getDefaultUserDashboardView();
    }
}
