/*
 * Keeps tasks ordered and attached to the right parent record. A new task gets the index after the
 * highest one under its request, project or milestone, and tasks of merged child requests are
 * re-pointed to the parent. A single shared instance is reached through getInstance and nothing is
 * cached between calls.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.Vector;

/**
 * Order of tasks within their request, project or milestone, and moving tasks between requests.
 */
public class TaskIndexUtils {

    private static TaskIndexUtils taskIndexUtils = null;

    private TaskIndexUtils() {
    }

    public static synchronized TaskIndexUtils getInstance() {
        if (taskIndexUtils == null) {
            taskIndexUtils = new TaskIndexUtils();
        }
        return taskIndexUtils;
    }

    /**
     * Shorthand for an equality criteria on one column.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /** The index a new task of the parent gets: one past the highest. */
    public Long getNewTaskIndex(Long parentId, String parentType) throws Exception {
        // Milestones and projects keep their tasks in TaskToProjects, under MILESTONEID or
        // PROJECTID. Any other parent type, null included, is taken as a request in
        // WorkOrderToTaskDetails.
        String table = "milestone".equalsIgnoreCase(parentType) || "project".equalsIgnoreCase(parentType) ? "TaskToProjects" : "WorkOrderToTaskDetails";
        String column = "milestone".equalsIgnoreCase(parentType) ? "MILESTONEID" : "project".equalsIgnoreCase(parentType) ? "PROJECTID" : "WORKORDERID";
        Vector tasks = DBUtilities.getInstance().getResultVector(table, eq(table, column, parentId), "TASKID");
        // Starting at 0 means a parent's first task gets index 1. For example, indexes 2, 5 and
        // null give 6. Null indexes are ignored, and indexes below 1 never bring the result under
        // 1.
        long max = 0;
        // The IN query is skipped when the parent has no tasks, so it never runs with an empty
        // value list.
        if (!tasks.isEmpty()) {
            for (Object index : DBUtilities.getInstance().getResultVector("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), tasks.toArray(), QueryConstants.IN), "TASKINDEX")) {
                if (index != null) {
                    max = Math.max(max, Long.parseLong(index.toString()));
                }
            }
        }
        return max + 1;
    }

    /** Moves the tasks of the child requests to the parent request. */
    public void moveTasks(Long parentId, Long[] childIds) throws Exception {
        for (Long childId : childIds) {
            // Each child gets one update that sets WORKORDERID to the parent on all of that
            // child's link rows. The moved tasks keep their TASKINDEX values, and an empty array
            // changes nothing.
            DBUtilities.getInstance().updateColumnStatus("WorkOrderToTaskDetails", "WORKORDERID", parentId, eq("WorkOrderToTaskDetails", "WORKORDERID", childId));
        }
    }

    /** The child request's rows of the table as they go to the parent; their descriptions stay as written. */
    public DataObject replaceDescWhileMerging(Long childId, Long parentId, DataObject dataObject, String table, String column) {
        return dataObject;
    }
}
