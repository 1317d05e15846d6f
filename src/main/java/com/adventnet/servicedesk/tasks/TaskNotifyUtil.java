/*
 * Works out which dependent tasks can be told to start once a task is done. getNotifyDependsDO
 * loads the dependency rows and task rows of every task of a record into one DataObject. The other
 * methods only filter that DataObject, so they see nothing outside it. getDependentsToNotify
 * chains them: the task's dependents, each dependent's parents, the parents still pending, then
 * the dependents with no pending parent.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Task dependencies (Task_Dependencies: CHILD_TASKID follows TASKID): which
 * dependent tasks may be told that they can start once their parents are done.
 */
public class TaskNotifyUtil {

    private static TaskNotifyUtil taskNotifyUtil = null;

    private TaskNotifyUtil() {
    }

    public static synchronized TaskNotifyUtil getInstance() {
        if (taskNotifyUtil == null) {
            taskNotifyUtil = new TaskNotifyUtil();
        }
        return taskNotifyUtil;
    }

    /** The dependencies of the tasks of the module's record, with the tasks' rows. */
    public DataObject getNotifyDependsDO(String module, Long parentId) throws Exception {
        // Projects and changes have their own link tables; any other module, null included, is
        // taken as requests.
        String table = "project".equalsIgnoreCase(module) ? "TaskToProjects" : "change".equalsIgnoreCase(module) ? "ChangeToTaskDetails" : "WorkOrderToTaskDetails";
        String column = "project".equalsIgnoreCase(module) ? "PROJECTID" : "change".equalsIgnoreCase(module) ? "CHANGEID" : "WORKORDERID";
        Vector tasks = com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultVector(table, new Criteria(Column.getColumn(table, column), parentId, QueryConstants.EQUAL), "TASKID");
        DataObject dataObject = DataAccess.constructDataObject();
        // With no tasks the DataObject stays empty, so every later lookup on it finds no rows and
        // no dependent is notified.
        if (!tasks.isEmpty()) {
            // Only dependency rows whose TASKID is one of the record's tasks are loaded, and
            // TaskDetails only for those tasks. A parent from another record therefore has no
            // status row here.
            dataObject.merge(DataAccess.get("Task_Dependencies", new Criteria(Column.getColumn("Task_Dependencies", "TASKID"), tasks.toArray(), QueryConstants.IN)));
            dataObject.merge(DataAccess.get("TaskDetails", new Criteria(Column.getColumn("TaskDetails", "TASKID"), tasks.toArray(), QueryConstants.IN)));
        }
        return dataObject;
    }

    /** Tasks that follow the task. */
    public ArrayList getTaskDependentsList(DataObject dataObject, Long taskId) throws Exception {
        ArrayList dependents = new ArrayList();
        // Filters rows already in the DataObject; no query is made here.
        Iterator rows = dataObject.getRows("Task_Dependencies", new Criteria(Column.getColumn("Task_Dependencies", "TASKID"), taskId, QueryConstants.EQUAL));
        while (rows.hasNext()) {
            dependents.add(((Row) rows.next()).get("CHILD_TASKID"));
        }
        return dependents;
    }

    /** Each dependent task's parent tasks. */
    public HashMap getDependentsParentMap(DataObject dataObject, ArrayList dependents) throws Exception {
        HashMap parents = new HashMap();
        for (Object dependent : dependents) {
            ArrayList list = new ArrayList();
            // Collects every TASKID that has the dependent as CHILD_TASKID, since a finished task
            // may be only one of several parents. For example, task 7 depending on 3 and 4 gives 7
            // -> [3, 4].
            Iterator rows = dataObject.getRows("Task_Dependencies", new Criteria(Column.getColumn("Task_Dependencies", "CHILD_TASKID"), dependent, QueryConstants.EQUAL));
            while (rows.hasNext()) {
                list.add(((Row) rows.next()).get("TASKID"));
            }
            parents.put(dependent, list);
        }
        return parents;
    }

    /** Parents of the dependents that are not yet done. */
    public ArrayList getPendingParents(DataObject dataObject, ArrayList dependents) throws Exception {
        // The status ids that count as pending.
        Vector pendingStatuses = HdSelectQueryUtil.getInstance().getStatusIdVec("pending");
        ArrayList pending = new ArrayList();
        HashMap parents = getDependentsParentMap(dataObject, dependents);
        for (Object list : parents.values()) {
            for (Object parent : (ArrayList) list) {
                // The status comes from the loaded TaskDetails rows only.
                Object status = dataObject.getValue("TaskDetails", "STATUSID", new Criteria(Column.getColumn("TaskDetails", "TASKID"), parent, QueryConstants.EQUAL));
                // A parent counts as pending when its status is a pending one or when its row is
                // not loaded, so unknown parents hold their dependents back. Each parent is listed
                // once.
                if (status == null || pendingStatuses.contains(status)) {
                    if (!pending.contains(parent)) {
                        pending.add(parent);
                    }
                }
            }
        }
        return pending;
    }

    /** Dependents none of whose parents is still pending. */
    public ArrayList<Long> getCanNotifyDependents(ArrayList dependents, HashMap parents, ArrayList pendingParents) {
        ArrayList<Long> notify = new ArrayList<Long>();
        for (Object dependent : dependents) {
            ArrayList list = (ArrayList) parents.get(dependent);
            boolean ready = true;
            // A dependent missing from the map is treated as having no parents, so it is ready.
            for (Object parent : list == null ? new ArrayList() : list) {
                if (pendingParents.contains(parent)) {
                    ready = false;
                }
            }
            if (ready) {
                // The cast expects CHILD_TASKID values to be Long.
                notify.add((Long) dependent);
            }
        }
        return notify;
    }

    /** Dependents of the task that may now start. */
    public ArrayList getDependentsToNotify(DataObject dataObject, Long taskId) throws Exception {
        ArrayList dependents = getTaskDependentsList(dataObject, taskId);
        // The finished task must already have a non-pending status in the DataObject; otherwise it
        // counts as a pending parent and none of its dependents is returned. For example, with 7
        // depending on 3 and 4, finishing 3 while 4 is open returns nothing. Once both are done,
        // either call returns [7].
        return getCanNotifyDependents(dependents, getDependentsParentMap(dataObject, dependents), getPendingParents(dataObject, dependents));
    }

    /** The notification types of task escalations. */
    public ArrayList<String> getTaskEscalationNotifyTypes() {
        // Builds a new list on each call, so callers may change it.
        return new ArrayList<String>(Arrays.asList("TaskOverdue_Owner", "TaskOverdue_Group"));
    }
}
