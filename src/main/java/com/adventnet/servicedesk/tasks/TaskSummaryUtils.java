/*
 * Builds the query criteria and counts used to summarise tasks: which tasks count as pending,
 * overdue or completed, how many tasks each request, project or milestone has, and what each
 * request's tasks look like. Status ids come from HdSelectQueryUtil and become IN criteria on
 * STATUSID. getTaskCriteriaForType layers an overdue check on top of the pending criteria.
 * Counting per owner goes through the mapping tables WorkOrderToTaskDetails or TaskToProjects to
 * TaskDetails, and the task closing rules decide whether each status is completed. The class holds
 * no state beyond its lazily created singleton.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Counts and criteria of tasks: pending or completed tasks, tasks of requests and projects.
 */
public class TaskSummaryUtils {

    /**
     * Lazily created singleton; getInstance is synchronized, so concurrent first calls still
     * create only one instance.
     */
    private static TaskSummaryUtils taskSummaryUtils = null;

    private TaskSummaryUtils() {
    }

    public static synchronized TaskSummaryUtils getInstance() {
        if (taskSummaryUtils == null) {
            taskSummaryUtils = new TaskSummaryUtils();
        }
        return taskSummaryUtils;
    }

    public Criteria getPendingCompletedTasksCriteria(boolean completed, boolean open) throws Exception {
        // Defaults the table alias to TaskDetails, for queries that do not alias the task table.
        return getPendingCompletedTasksCriteria(completed, open, "TaskDetails");
    }

    /**
     * Criteria on the table of the completed tasks (a closed status) or, when completed is false,
     * of the pending ones, which are the open ones: open asks for no more than that.
     */
    public Criteria getPendingCompletedTasksCriteria(boolean completed, boolean open, String tableAlias) throws Exception {
        // The status set is chosen by completed alone: closed statuses when true, pending statuses
        // when false.
        Vector ids = HdSelectQueryUtil.getInstance().getStatusIdVec(completed ? "closed" : "pending");
        // When no status id is configured, the IN list gets the single value -1 so it is never
        // empty; the criteria then match only a row whose STATUSID is -1.
        return new Criteria(Column.getColumn(tableAlias, "STATUSID"), ids.isEmpty() ? new Long[]{-1L} : ids.toArray(), QueryConstants.IN);
    }

    /** Criteria of a kind of task ("overdue", "pending", "completed", else all). */
    public Criteria getTaskCriteriaForType(String type) throws Exception {
        if ("overdue".equalsIgnoreCase(type)) {
            // Overdue means pending with a scheduled end earlier than the current time in epoch
            // milliseconds; a pending task with no SCHEDULEDENDTIME is not matched by this
            // comparison in SQL.
            return getPendingCompletedTasksCriteria(false, true).and(new Criteria(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME"), System.currentTimeMillis(), QueryConstants.LESS_THAN));
        }
        if ("pending".equalsIgnoreCase(type)) {
            return getPendingCompletedTasksCriteria(false, true);
        }
        if ("completed".equalsIgnoreCase(type) || "closed".equalsIgnoreCase(type)) {
            return getPendingCompletedTasksCriteria(true, false);
        }
        // A null result means no extra filter, so callers must handle null before combining it
        // with other criteria.
        return null;
    }

    /** A query counting tasks by status. */
    public SelectQueryImpl getTaskCountSelectQuery() {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("TaskDetails"));
        query.addSelectColumn(Column.getColumn("TaskDetails", "STATUSID"));
        query.addSelectColumn(Column.getColumn("TaskDetails", "TASKID").count());
        // Grouping by STATUSID yields one row per status holding that status's task count, e.g.
        // two rows (open, 4) and (closed, 9) rather than one total.
        query.setGroupByClause(new GroupByClause(Arrays.asList(Column.getColumn("TaskDetails", "STATUSID"))));
        return query;
    }

    /**
     * Number of tasks of each project, milestone or request (id to a Long count): the completed
     * ones, or the ones not yet completed, as the task closing rules judge them.
     */
    public HashMap getTaskDataCount(ArrayList ids, String module, boolean completedOnly) throws Exception {
        HashMap counts = new HashMap();
        // Only "project" and "milestone" (case-insensitive) read TaskToProjects; any other module,
        // including null, is treated as request.
        boolean request = !"project".equalsIgnoreCase(module) && !"milestone".equalsIgnoreCase(module);
        String table = request ? "WorkOrderToTaskDetails" : "TaskToProjects";
        String column = request ? "WORKORDERID" : "milestone".equalsIgnoreCase(module) ? "MILESTONEID" : "PROJECTID";
        // The closing-rules setting is read once before the loop and reused for every task, so all
        // ids are judged by the same rule.
        String closeAsCompleted = TaskClosingRulesUtil.getInstance().getTaskClosingRulesStatus();
        for (Object id : ids) {
            // Each id costs two reads: the task ids mapped to it, then those tasks' rows.
            Vector tasks = com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultVector(table, new Criteria(Column.getColumn(table, column), id, QueryConstants.EQUAL), "TASKID");
            long count = 0;
            // The TaskDetails read is skipped when there are no tasks, so the IN list is never
            // empty and the id is counted as 0.
            if (!tasks.isEmpty()) {
                Iterator rows = DataAccess.get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), tasks.toArray(), QueryConstants.IN)).getRows("TaskDetails");
                while (rows.hasNext()) {
                    Long status = (Long) ((Row) rows.next()).get("STATUSID");
                    // A task is counted when its completed state equals completedOnly; e.g. 3
                    // tasks with 2 completed give 2 when completedOnly is true and 1 when false.
                    if (TaskClosingRulesUtil.getInstance().isCompletedTask(status, closeAsCompleted) == completedOnly) {
                        count++;
                    }
                }
            }
            // The count is autoboxed to a Long; a duplicate id in the input overwrites its earlier
            // entry with the same value.
            counts.put(id, count);
        }
        return counts;
    }

    /** Each request's tasks as [task id, request id, title, owner id, status id] (the rows getTaskModel reads). */
    public List<Object[]> getTasksForRequests(ArrayList requestIds) throws Exception {
        List<Object[]> result = new ArrayList<Object[]>();
        // Null or empty input returns an empty list without querying, which also keeps the IN
        // criteria below from getting an empty list.
        if (requestIds == null || requestIds.isEmpty()) {
            return result;
        }
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("WorkOrderToTaskDetails"));
        query.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
        // The inner join keeps only mappings whose task exists in TaskDetails.
        query.addJoin(new Join("WorkOrderToTaskDetails", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("TaskDetails", "*"));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), requestIds.toArray(), QueryConstants.IN));
        com.adventnet.persistence.DataObject dataObject = DataAccess.get(query);
        Iterator rows = dataObject.getRows("WorkOrderToTaskDetails");
        while (rows.hasNext()) {
            Row map = (Row) rows.next();
            // The matching task is looked up in the fetched data object by TASKID, not by a new
            // database read.
            Row task = dataObject.getRow("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), map.get("TASKID"), QueryConstants.EQUAL));
            result.add(new Object[]{map.get("TASKID"), map.get("WORKORDERID"), task.get("TITLE"), task.get("OWNERID"), task.get("STATUSID")});
        }
        return result;
    }
}
