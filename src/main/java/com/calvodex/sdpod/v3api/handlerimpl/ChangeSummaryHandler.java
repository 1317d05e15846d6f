/*
 * Serves per-change summary counts for the API. It authorizes each requested change, then builds
 * one JSON object per authorized change holding task, problem, request, project, release,
 * reminder, worklog and conversation figures. getSummary picks the ids (bulk input ids or the
 * single parent id from navigation info) and falls back to an overall summary when there are none;
 * per-id authorization failures are kept as messages. getChangeSummaryData runs a task query, a
 * project query and one grouped count subquery per association table. It merges those counts into
 * a map keyed "<alias>_<changeId>" and reads them back while assembling each summary.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handler.SummaryAPIHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeSummaryHandler extends SummaryAPIHandler {
    private static final Logger LOGGER = Logger.getLogger(ChangeSummaryHandler.class.getName());
    /**
     * Set once by the static block below; if getInstance throws, this stays null and the error is
     * only logged.
     */
    private static AccessTheChange acChange;

    static {
        try {
            acChange = AccessTheChange.getInstance();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error getting instance of utils {0}", ex.getMessage());
        }
    }

    public ChangeSummaryHandler(Entity entity) {
        super(entity);
    }

    /**
     * Skips everything when the request policy says so; otherwise the base role check must pass
     * and the user must also be associated with the parent change id currently in navigation info.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if (apiRequest.requestPolicy.skipAuthorization) {
            return true;
        }

        // This mutates the caller's AuthInfo; getSummary builds a fresh one per id, so the flag
        // never carries over between ids.
        info.checkParent = false;
        boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        // The parent id read here is whatever getSummary last placed in request.navigationInfo,
        // which is how each looped id gets checked in turn.
        return isAuthorized ? acChange.isUserAssociatedToChange(apiRequest.navigationInfo.getParentId(), apiRequest.userId) : false;
    }

    @Override
    public APIResult getSummary(APIRequest request) throws Exception {
        // Bulk ids are validated as change ids before any authorization, so one bad id set fails
        // the whole request at once.
        if (request.isBulkOperation()) {
            if (!APIFrameworkUtil.validateEntityIDs(Entity.getByName("change"), request.inputData.getEntityIDs())) {
                throw new SDPAPIException(4001);
            }
        }
        InputData inputData = request.inputData;
        // ids is list of parent ids for which summary is to be fetched
        Long[] ids = null;
        if (request.isBulkOperation()) {
            ids = inputData.getEntityIDs();
        } else {
            // Every change summary API request will have parent entity details
            Long parentID = request.navigationInfo.getParentId();
            if (parentID != null) {
                ids = new Long[]{request.navigationInfo.getParentId()};
            }
        }
        ListInfo listInfo = inputData.getListInfo();
        List<Field> summaryFields = getFieldsToReturn(listInfo);
        // With no ids at all the overall summary is returned, no per-id authorization runs, and an
        // empty EntityMessages is attached.
        if (ids == null || ids.length == 0) {
            EntityMessages em = new EntityMessages();
            JSONObject overallSummary = getOverallSummary(request.navigationInfo, listInfo, summaryFields);
            request.er.setData(overallSummary);
            request.er.addMessages(em);
            return new APIResult(request.er);
        }

        // clone original navigation info
        NavigationInfo originalNavigationInfo = (NavigationInfo) request.navigationInfo.clone();
        Entity parent = originalNavigationInfo.getParentEntity();
        Field refField = originalNavigationInfo.getRefField();
        NavigationInfo grandParentInfo = originalNavigationInfo.getGrandParentInfo();
        ArrayList<Long> authorizedIds = new ArrayList<>();
        // Each id gets its own message that is added in finally, whether it passed or failed. For
        // ids [5, 9] where 9 fails, both get messages, authorizedIds is [5] and the summary array
        // has one element.
        for (Long id : ids) {
            EntityMessages em = new EntityMessages(id);
            try {
                // change navigation info parent id to current id in loop
                NavigationInfo parentInfo = new NavigationInfo(parent, id, refField, grandParentInfo);

                request.navigationInfo = modifyNavigationInfo(id, parentInfo);
                AuthInfo authInfo = new AuthInfo(this.entity, EntityOperation.GET);
                if (!isAuthorized(authInfo, null, null, request)) {
                    throw new SDPAPIException(4002);
                }
                authorizedIds.add(id);
            } catch (Exception ex) {
                em.addFailure(ex);
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            } finally {
                request.er.addMessages(em);
            }
        }
        // No id is authorized, fail the whole request
        if (authorizedIds.isEmpty()) {
            throw new SDPAPIException(4002);
        }
        //summary contains one summary json per authorized change id, in the same order
        JSONObject[] summary = getChangeSummaryData(authorizedIds, request.navigationInfo, listInfo, summaryFields);
        if (request.isBulkOperation()) {
            request.er.setData(summary);
        } else {
            // A non-bulk request carries at most the one parent id, so the single summary is
            // returned unwrapped.
            request.er.setData(summary[0]);
        }
        return new APIResult(request.er);
    }

    //Builds the summary json of each change from the counts fetched from the db
    private JSONObject[] getChangeSummaryData(ArrayList<Long> changeIds, NavigationInfo navigationInfo, ListInfo listInfo, List<Field> summaryFields) throws Exception {
        // Index i of the result matches index i of changeIds, because the loop below fills it in
        // that order.
        JSONObject[] summary = new JSONObject[changeIds.size()];
        DataObject taskDO = getTaskDetailsDO(changeIds);
        HashMap<Long, Long[]> projectCountMap = getProjectChangeMap(changeIds);
        List<DerivedTable> tablesForCount = new LinkedList<>();
        // Each derived table is aliased by its source table name, and that alias becomes the key
        // prefix in resultCounts. A non-null fourth argument adds a deleted-record filter through
        // addJoinToCheckForTrash.
        tablesForCount.add(getAssociationCountTable(changeIds, "ProblemToChangeMapping", "PROBLEMID", null));
        tablesForCount.add(getAssociationCountTable(changeIds, "IncidentCausedByChange", "WORKORDERID", "WorkOrder"));
        tablesForCount.add(getAssociationCountTable(changeIds, "Arc_InciCausedByChange", "WORKORDERID", null));
        tablesForCount.add(getAssociationCountTable(changeIds, "IncidentToChangeMapping", "WORKORDERID", "WorkOrder"));
        tablesForCount.add(getAssociationCountTable(changeIds, "Arc_InciToChangeMapping", "WORKORDERID", null));
        tablesForCount.add(getAssociationCountTable(changeIds, "ReleaseToChanges", "RELEASEID", "ReleaseDetails"));
        tablesForCount.add(getAssociationCountTable(changeIds, "ChangeToCharge", "CHARGEID", null));
        tablesForCount.add(getRemindersCountTable(changeIds, "ChangeDetailsToTaskTable", "TASKID"));
        tablesForCount.add(getConversationTable(changeIds));
        // Holds one entry per change id and table alias, such as "ReleaseToChanges_42", with null
        // counts stored as 0.
        HashMap<String, Long> resultCounts = joinTablesAndGetResultAsMap(changeIds, tablesForCount);

        //Fetching the Non pending status ids to get count of fully completed tasks
        Iterator<Row> statusIter = taskDO.getRows("StatusDefinition", new Criteria(new Column("StatusDefinition", "ISPENDING"), Boolean.FALSE, 0));
        ArrayList<Long> statusIds = new ArrayList();
        while (statusIter.hasNext()) {
            Row row = statusIter.next();
            statusIds.add(row.getLong("STATUSID"));
        }
        for (int i = 0; i < changeIds.size(); i++) {
            Long id = changeIds.get(i);
            //setting task info
            DataObject taskDOForID = taskDO.getDataObject("TaskDetails", new Criteria(new Column("ChangeToTaskDetails", "CHANGEID"), id, 0));
            JSONObject taskSummaryJson = getTaskDetailsForChange(taskDOForID, statusIds, summaryFields);

            //setting problem info
            JSONObject problemJson = new JSONObject();
            problemJson.put("all", resultCounts.getOrDefault("ProblemToChangeMapping" + "_" + id, 0L));
            //setting conversation info
            boolean hasConv = resultCounts.get("Notify_Change" + "_" + id) != 0;

            // Setting Request Info ( Association with IR )
            JSONObject requestJson = new JSONObject();
            // Live and archive tables are summed; 2 rows in IncidentCausedByChange plus 1 in
            // Arc_InciCausedByChange give initiated_requests 3, while arc_requests reports the
            // archive part alone.
            requestJson.put("initiated_requests", resultCounts.getOrDefault("IncidentCausedByChange" + "_" + id, 0L) + resultCounts.getOrDefault("Arc_InciCausedByChange" + "_" + id, 0L));
            requestJson.put("initiated_by_requests", resultCounts.getOrDefault("IncidentToChangeMapping" + "_" + id, 0L) + resultCounts.getOrDefault("Arc_InciToChangeMapping" + "_" + id, 0L));


            // setting Arch Request info
            JSONObject arcRequestJson = new JSONObject();
            arcRequestJson.put("arc_initiated_requests", resultCounts.getOrDefault("Arc_InciCausedByChange" + "_" + id, 0L));
            arcRequestJson.put("arc_initiated_by_requests", resultCounts.getOrDefault("Arc_InciToChangeMapping" + "_" + id, 0L));
            //setting project and initiated_by info
            JSONObject projectJson = new JSONObject();
            Long[] projectCounts = projectCountMap.get(id);
            // Slot 0 holds the count initiated by the change and slot 1 the count initiated by a
            // project; only slot 0 is reported as a number, slot 1 becomes a presence flag.
            projectJson.put("initiated_by_change", (projectCounts == null || projectCounts[0] == null) ? 0 : projectCounts[0]);
            projectJson.put("initiated_by_project", (projectCounts != null && projectCounts[1] != null));

            //setting release count info
            JSONObject releaseJson = new JSONObject();
            releaseJson.put("all", resultCounts.getOrDefault("ReleaseToChanges" + "_" + id, 0L));
            //setting charge worklog info
            JSONObject worklogJson = new JSONObject();
            worklogJson.put("all", resultCounts.getOrDefault("ChangeToCharge" + "_" + id, 0L));

            JSONObject summaryJson = new JSONObject();
            summaryJson.put("id", id);
            summaryJson.put("tasks", taskSummaryJson);
            summaryJson.put("problems", problemJson);
            summaryJson.put("has_conversation", hasConv);
            summaryJson.put("requests", requestJson);
            summaryJson.put("arc_requests", arcRequestJson);
            summaryJson.put("projects", projectJson);
            summaryJson.put("releases", releaseJson);
            summaryJson.put("reminder_summary_count", resultCounts.getOrDefault("ChangeDetailsToTaskTable" + "_" + id, 0L));
            summaryJson.put("worklogs", worklogJson);
            summary[i] = summaryJson;
        }
        return summary;
    }

    //Left joins each count table with the change ids and collects the counts keyed by "<table alias>_<change id>"
    private HashMap<String, Long> joinTablesAndGetResultAsMap(ArrayList<Long> changeIds, List<DerivedTable> tablesForCount) throws Exception {
        // Returns null for an empty list, though getChangeSummaryData always passes nine tables.
        if (tablesForCount == null || tablesForCount.size() == 0) {
            return null;
        }
        SelectQuery sql = null;
        // The base derived table holds only the requested change ids, so every result row is keyed
        // by one of them.
        SelectQuery baseTableQuery = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        baseTableQuery.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        baseTableQuery.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeIds.toArray(), 8));
        DerivedTable baseTable = new DerivedTable("ChangeDetails", baseTableQuery);
        sql = new SelectQueryImpl(baseTable);
        sql.addSelectColumn(Column.getColumn(baseTable.getTableAlias(), "CHANGEID"));
        HashMap<String, Long> map = new HashMap<>();
        for (DerivedTable derivedTable : tablesForCount) {
            SelectQuery sqlmod = null;
            // Cloning keeps joins from piling up on sql, so each executed query has the base table
            // plus exactly one count table.
            sqlmod = (SelectQuery) sql.clone();
            Join join = new Join(baseTable, derivedTable, new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, 1);
            sqlmod.addJoin(join);
            // Select index 1 of each subquery is its count column, since CHANGEID is always added
            // first. Aliasing it with the table alias makes the result column name the map key
            // prefix.
            sqlmod.addSelectColumn(Column.getColumn(derivedTable.getTableAlias(), derivedTable.getSubQuery().getSelectColumn(1).getColumnAlias(), derivedTable.getTableAlias()));
            SDQueryExecutor.execQuery(sqlmod, dataSet -> {
                int columnCount = dataSet.getColumnCount();
                while (dataSet.next()) {
                    List<DerivedTable> c = tablesForCount;
                    Long changeID = dataSet.getAsLong("CHANGEID");
                    for (int i = 1; i <= columnCount; i++) {
                        String columnName = dataSet.getColumnName(i);
                        if (!columnName.equals("CHANGEID")) {
                            // A change with no matching rows yields a null count here, which is
                            // stored as 0.
                            map.put(columnName + "_" + changeID, java.util.Objects.requireNonNullElse(dataSet.getAsLong(i), 0L));
                        }
                    }
                }
                return map;
            });
        }
        return map;
    }

    //Derived tables for association of changes is actually containing CHANGEID and COUNT of the results
    private DerivedTable getAssociationCountTable(ArrayList<Long> changeIds, String tableName, String columnName, String tableToJoin) {
        // Produces one row per change id with the count of columnName, grouped by CHANGEID.
        SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
        String changeid = "CHANGEID";
        sql.addSelectColumn(Column.getColumn(tableName, changeid)); // changeid column
        if (tableToJoin != null) {
            addJoinToCheckForTrash(tableName, tableToJoin, columnName, sql);
        }
        addCountColumn(sql, tableName, columnName);
        sql.setGroupByClause(new GroupByClause(Arrays.asList(Column.getColumn(tableName, changeid))));
        Criteria crit = new Criteria(Column.getColumn(tableName, changeid), changeIds.toArray(), 8);
        // addJoinToCheckForTrash may already have set a criterion, so the id filter is ANDed onto
        // it rather than replacing it.
        if (sql.getCriteria() != null) {
            sql.setCriteria(sql.getCriteria().and(crit));
        } else {
            sql.setCriteria(crit);
        }
        return new DerivedTable(tableName, sql);
    }

    /**
     * For WorkOrder it joins the work order and its delete history and filters on the history's
     * WORKORDERID against null. For ReleaseDetails it filters on DELETEDTIME against null; any
     * other name adds nothing. The criterion is set, not ANDed, so the caller must add its id
     * filter afterwards.
     */
    private void addJoinToCheckForTrash(String tableName, String tableToJoin, String colName, SelectQuery sql) {
        if (tableToJoin.equals("WorkOrder")) {
            sql.addJoin(new Join(tableName, tableToJoin, new String[]{colName}, new String[]{colName}, 1));
            sql.addJoin(new Join(tableToJoin, "WORKORDERDELETEHISTORY", new String[]{colName}, new String[]{colName}, 1));
            sql.setCriteria(new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "WORKORDERID"), null, 0));
        } else if (tableToJoin.equals("ReleaseDetails")) {
            sql.addJoin(new Join(tableName, tableToJoin, new String[]{colName}, new String[]{colName}, 1));
            sql.setCriteria(new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"), null, 0));
        }
    }

    /**
     * Counts distinct TaskTable tasks per change. The task id match, the logged-in user and the
     * change ids are all placed in the join criteria, so only that user's tasks for these changes
     * are matched.
     */
    private DerivedTable getRemindersCountTable(ArrayList<Long> changeIds, String tableName, String columnName) {
        SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
        String changeid = "CHANGEID";
        sql.addSelectColumn(Column.getColumn(tableName, changeid)); // changeid column
        Column reminders = Column.getColumn("TaskTable", "TASKID");
        Column reminders_count = reminders.distinct().count();
        // The alias "reminders" is the column joinTablesAndGetResultAsMap reads back as index 1.
        reminders_count.setColumnAlias("reminders");
        sql.addSelectColumn(reminders_count); // getting count
        Criteria joinCriteria = new Criteria(Column.getColumn(tableName, columnName), Column.getColumn("TaskTable", "TASKID"), 0, false);
        Criteria userCriteria = new Criteria(new Column("TaskTable", "USERID"), APIContext.getLoggedInUserId(), 0, false);
        Criteria changeCriteria = new Criteria((Column.getColumn(tableName, changeid)), changeIds.toArray(), 8, false);
        sql.addJoin(new Join("ChangeDetailsToTaskTable", "TaskTable", joinCriteria.and(userCriteria).and(changeCriteria), 1));
        sql.setGroupByClause(new GroupByClause(Arrays.asList(Column.getColumn(tableName, changeid))));
        return new DerivedTable(tableName, sql);
    }

    /**
     * The alias equals the counted column name, for example "PROBLEMID", and is read back as the
     * subquery's index 1 column.
     */
    protected void addCountColumn(SelectQuery sql, String tableName, String columnName) {
        Column countColumn = Column.getColumn(tableName, columnName).count();
        countColumn.setColumnAlias(columnName);
        sql.addSelectColumn(countColumn);
    }

    /**
     * getProjectChangeMap uses this with the alias "ProjectCount", which its result reader looks
     * up by name.
     */
    protected void addProjectCountColumn(SelectQuery sql, Column column, String columnAlias) {
        Column countColumn = column.count();
        countColumn.setColumnAlias(columnAlias);
        sql.addSelectColumn(countColumn);
    }

    /**
     * Counts notifications per change by joining Notify_Change to Notification on NOTIFICATIONID.
     * A sender condition and the change id filter also sit in the join criteria, with results
     * grouped by CHANGEID.
     */
    private DerivedTable getConversationTable(ArrayList<Long> changeIds) {
        String tableName = "Notify_Change";
        SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));

        Criteria joinCrit = new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), Column.getColumn(tableName, "NOTIFICATIONID"), 0);
        joinCrit = joinCrit.and(new Criteria(Column.getColumn("Notification", "SENDERID"), 1, 1));
        joinCrit = joinCrit.and(new Criteria(new Column(tableName, "CHANGEID"), changeIds.toArray(), 8));
        Join join = new Join(tableName, "Notification", joinCrit, 2);
        sql.addJoin(join);
        sql.addSelectColumn(Column.getColumn(tableName, "CHANGEID"));
        Column countColumn = Column.getColumn(tableName, "NOTIFICATIONID").count();
        countColumn.setColumnAlias("NOTIFICATIONID");
        sql.addSelectColumn(countColumn);
        sql.setGroupByClause(new GroupByClause(Arrays.asList(Column.getColumn(tableName, "CHANGEID"))));
        return new DerivedTable(tableName, sql);
    }

    /**
     * Walks every task row once. With three tasks, two in non-pending statuses and one of those
     * owned by the current user, the counts are total 3, completed 2, my total 1 and my completed
     * 1. Only the requested field names are put in the result, and any other requested name maps
     * to 0.
     */
    private JSONObject getTaskDetailsForChange(DataObject taskDO, ArrayList<Long> statusIds, List<Field> requiredFields) throws Exception {
        HashMap<String, Long> resultMap = new HashMap<>();
        long allTasks = 0, completedTasks = 0, myAllTasks = 0, myCompletedTasks = 0;
        // The user comes from the request held in APIContext, not from a parameter, so it must be
        // set for the calling thread.
        Long userId = APIContext.getAPIRequest().userId;
        Iterator<Row> iter = taskDO.getRows("TaskDetails");
        while (iter.hasNext()) {
            Row row = iter.next();
            boolean closed = false;
            if (statusIds.contains(row.getLong("STATUSID"))) {
                closed = true;
                completedTasks++;
            }
            Long ownerId = row.getLong("OWNERID");
            if (ownerId != null && userId.equals(ownerId)) {
                myAllTasks++;
                if (closed) {
                    myCompletedTasks++;
                }
            }
            allTasks++;
        }
        for (Field field : requiredFields) {
            String fieldName = field.getName();
            long count = 0;
            switch (fieldName) {
                case "task_total_count":
                    count = allTasks;
                    break;
                case "task_completed_count":
                    count = completedTasks;
                    break;
                case "my_task_total_count":
                    count = myAllTasks;
                    break;
                case "my_task_completed_count":
                    count = myCompletedTasks;
                    break;
            }
            resultMap.put(fieldName, count);
        }
        return new JSONObject(resultMap);
    }

    //Fetching DO of all the associated tasks for the changes along with their status definitions
    private DataObject getTaskDetailsDO(ArrayList<Long> changeIds) throws Exception {
        // One query fetches tasks, their change links and statuses for all changes together;
        // getChangeSummaryData then slices it per change.
        SelectQueryImpl selQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
        selQuery.addJoin(new Join("TaskDetails", "ChangeToTaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
        selQuery.addJoin(new Join("TaskDetails", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 1));
        selQuery.addSelectColumn(Column.getColumn("TaskDetails", "*"));
        selQuery.addSelectColumn(Column.getColumn("StatusDefinition", "*"));
        selQuery.addSelectColumn(Column.getColumn("ChangeToTaskDetails", "*"));
        selQuery.setCriteria(new Criteria(new Column("ChangeToTaskDetails", "CHANGEID"), changeIds.toArray(), 8));
        DataObject dObj = DataAccessUtil.getInstance().get(selQuery);
        return dObj;
    }

    //Fetching the count of associated projects for the changes, grouped by who initiated the association, into a HashMap
    private HashMap<Long, Long[]> getProjectChangeMap(ArrayList<Long> changeIds) throws Exception {
        // Groups by change and INITIATED_BY, so a change has up to one row per initiator. For
        // example, change 7 with rows ("change", 2) and ("project", 1) maps to [2, 1].
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ChangeToProjects"));
        Column changeColumn = Column.getColumn("ChangeToProjects", "CHANGEID");
        Column initiatedColumn = Column.getColumn("ChangeToProjects", "INITIATED_BY");
        addProjectCountColumn(sql, Column.getColumn("ChangeToProjects", "PROJECTID"), "ProjectCount");
        sql.addSelectColumn(changeColumn);
        sql.addSelectColumn(initiatedColumn);
        sql.setGroupByClause(new GroupByClause(Arrays.asList(changeColumn, initiatedColumn)));
        sql.setCriteria(new Criteria(changeColumn, changeIds.toArray(), 8));

        HashMap<Long, Long[]> changeToProjectMap = SDQueryExecutor.execQuery(sql, dataSet -> {
            HashMap<Long, Long[]> map = new HashMap<>();
            while (dataSet.next()) {
                Long changeID = dataSet.getAsLong("CHANGEID");
                String initiatedBy = dataSet.getAsString("INITIATED_BY");
                Long projCount = dataSet.getAsLong("ProjectCount");
                // A new array starts as [null, null] and a slot is filled only by its matching
                // INITIATED_BY value; other values leave both slots untouched but still store the
                // array.
                Long[] projCountsArray = map.getOrDefault(changeID, new Long[2]); //first index holds projects initiated by change, second index holds projects initiated by project
                if (initiatedBy.equals("change")) {
                    projCountsArray[0] = projCount;
                } else if (initiatedBy.equals("project")) {
                    projCountsArray[1] = projCount;
                }
                map.put(changeID, projCountsArray);
            }
            return map;
        });
        return changeToProjectMap;
    }
}
