/*
 * Builds per-release count summaries, such as tasks, worklogs, reminders, approvals, changes and
 * projects, with one grouped SQL query over ReleaseDetails. Each requested field adds a left join
 * and a distinct-count column aliased with the field name, and the release id column is appended
 * last. The loop then turns each result row into JSON of the form {field: {"all": n}, "id": ...}.
 * The closed-task count is nested under tasks as "closed". The query only runs when the change
 * module is enabled, and scoping rules limit it to releases the logged-in user may see.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handler.SummaryAPIHandler;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseSummaryHandler extends SummaryAPIHandler {

    private static java.util.logging.Logger logger = Logger.getLogger(ReleaseSummaryHandler.class.getName());
    public ReleaseSummaryHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Every request is allowed here; visibility is instead enforced inside the query by the
        // scoping rules applied before execution.
        return true;
    }

    public JSONObject[] getSummaryData(ArrayList<Long> ids, NavigationInfo parentInfo, ListInfo listInfo, List<Field> requiredFields) throws Exception {
        if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
            throw new SDPAPIException(7001);
        }
        return  getReleaseSummary(ids,requiredFields);
    }
    private JSONObject[] getReleaseSummary(ArrayList<Long> releaseIds, List<Field> requiredFields) throws Exception {
        // The array is sized by the requested ids but filled in result-row order, so any release
        // dropped by scoping or not found leaves a trailing null slot.
        JSONObject[] summary = new JSONObject[releaseIds.size()];
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReleaseDetails"));
        String[] pkCol = {"RELEASEID"};
        Criteria criteria =new Criteria(new Column("ReleaseDetails","RELEASEID"),releaseIds.toArray(),QueryConstants.IN,false);
        sql.setCriteria(criteria);
        List<Column> groupList = new ArrayList<>();
        groupList.add(Column.getColumn("ReleaseDetails", "RELEASEID"));
        // Grouping by release id makes every count aggregate per release, so one row comes back
        // for each release that matches.
        GroupByClause grp = new GroupByClause(groupList);
        sql.setGroupByClause(grp);

        List<String> fieldsList = new ArrayList<>();
        int idIndex=-1;
        int closedTaskIndex=-1;
        // fieldsList records the order in which select columns are added, and "tasks_closed" is
        // inserted directly after "tasks". For example, [changes, tasks, worklogs] becomes
        // [changes, tasks, tasks_closed, worklogs], with closedTaskIndex 2 and, later, idIndex 4.
        for(Field field :requiredFields) {
            fieldsList.add(field.getName());
            if("tasks".equals(field.getName())){
                closedTaskIndex=fieldsList.size();
                fieldsList.add(field.getName()+"_closed");
            }
        }
        for(String field : fieldsList) {
            switch(field) {
                case "tasks":
                    // A left join keeps releases that have no tasks; COUNT(DISTINCT) then gives 0
                    // for them. The distinct count also stops other joins that multiply rows from
                    // inflating the total.
                    sql.addJoin(new Join("ReleaseDetails", "ReleaseToTasks", pkCol, pkCol, Join.LEFT_JOIN));
                    Column tasks=new  Column("ReleaseToTasks","TASKID");
                    Column taskcount=tasks.distinct().count();
                    taskcount.setColumnAlias(field);
                    sql.addSelectColumn(taskcount);
                    break;
                case "tasks_closed":
                    // This join hangs off ReleaseToTasks, which the "tasks" case has already added
                    // because tasks_closed is always placed after it. The status criterion sits in
                    // the join condition, so tasks that do not match leave TaskDetails null
                    // instead of removing the release row.
                    Criteria statusCriteria =TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(true,false);
                    Criteria joinCriteria=new Criteria(new Column("ReleaseToTasks","TASKID"),new  Column("TaskDetails","TASKID"),QueryConstants.EQUAL,false);
                    sql.addJoin(new Join("ReleaseToTasks", "TaskDetails", statusCriteria.and(joinCriteria), Join.LEFT_JOIN));
                    Column closed_tasks=new  Column("TaskDetails","TASKID");
                    Column closed_taskcount=closed_tasks.distinct().count();
                    closed_taskcount.setColumnAlias(field);
                    sql.addSelectColumn(closed_taskcount);
                    break;
                case "worklogs":
                    sql.addJoin(new Join("ReleaseDetails", "ReleaseToCharge", pkCol, pkCol, Join.LEFT_JOIN));
                    Column worlklogs=new  Column("ReleaseToCharge","CHARGEID");
                    Column worklogcount=worlklogs.distinct().count();
                    worklogcount.setColumnAlias(field);
                    sql.addSelectColumn(worklogcount);
                    break;
                case "reminders":
                    // Reminders are tasks whose TaskTable row belongs to the logged-in user; the
                    // user filter is part of the join condition, so other users' tasks simply
                    // count as null.
                    sql.addJoin(new Join("ReleaseDetails", "ReleaseToTasksTable", pkCol, pkCol, Join.LEFT_JOIN));
                    Criteria joinCriteria1 = new Criteria(Column.getColumn("ReleaseToTasksTable","TASKID"), Column.getColumn("TaskTable","TASKID"),QueryConstants.EQUAL,false);
                    Criteria userCriteria =new Criteria(new Column("TaskTable","USERID"),APIContext.getLoggedInUserId(),QueryConstants.EQUAL,false);
                    sql.addJoin(new Join("ReleaseToTasksTable", "TaskTable", joinCriteria1.and(userCriteria), Join.LEFT_JOIN));
                    Column reminders=Column.getColumn("TaskTable", "TASKID");
                    Column reminders_count=reminders.distinct().count();
                    reminders_count.setColumnAlias(field);
                    sql.addSelectColumn(reminders_count);
                    break;
                case "approvals":
                    // Approvals are reached in two hops: the release's approval levels joined on
                    // EntityID, then the approval details of each level.
                    sql.addJoin(new Join("ReleaseDetails", "ReleaseApprovalLevel", pkCol, new String[]{"EntityID"}, Join.LEFT_JOIN));
                    sql.addJoin(new Join("ReleaseApprovalLevel", "ApprovalDetails", new String[]{"LevelID"}, new String[]{"approval_level_id"}, Join.LEFT_JOIN));
                    Column approvals = new Column("ApprovalDetails", "APPROVALID");
                    Column approvals_count = approvals.distinct().count();
                    approvals_count.setColumnAlias(field);
                    sql.addSelectColumn(approvals_count);
                    break;
                case "changes":
                    sql.addJoin(new Join("ReleaseDetails","ReleaseToChanges",pkCol,pkCol,Join.LEFT_JOIN));
                    Column changes= new Column("ReleaseToChanges","CHANGEID");
                    // changes and projects use the shared helper, which builds the same
                    // distinct-count-with-alias column that the cases above write out inline.
                    addCountColumn(sql, field, changes);
                    break;
                case "projects":
                    sql.addJoin(new Join("ReleaseDetails","ReleaseToProjects",pkCol,pkCol,Join.LEFT_JOIN));
                    Column projects= new Column("ReleaseToProjects","PROJECTID");
                    addCountColumn(sql, field, projects);
                    break;
            }
        }
        // The id column must be the last select column, because the copy loop below stops one
        // short of the row length to skip it and reads it at idIndex instead.
        idIndex = fieldsList.size();//Need to be at the last
        sql.addSelectColumn(new Column("ReleaseDetails","RELEASEID","ID"));
        ReleaseAuthUtil.getInstance().applyScopingRulesForSelectQuery(sql, APIContext.getLoggedInUserId());
        try {
            // The code treats the first returned row as the column aliases, so a list with only
            // that row means no release matched and the summary keeps all nulls.
            List<Object[]> rows = DButilities.getInstance().executeAndGetValueFromDB(sql, true);
            if(rows!=null && rows.size()>1) {
                Object[] headers=rows.get(0);
                for(int i=1; i<rows.size(); i++) {
                    Object[] row_cols = rows.get(i);
                    String releaseId = row_cols[idIndex].toString();
                    JSONObject obj = new JSONObject();
                    // Each value is wrapped as {"all": value} under its alias; the closed-task
                    // column is skipped here and nested under tasks below, giving for example
                    // "tasks": {"all": 5, "closed": 3}.
                    for(int j=0; j<row_cols.length-1; j++) {
                        if(j!=closedTaskIndex){
                            String field = String.valueOf(headers[j]);
                            Object value=row_cols[j];
                            obj.put(field, (new JSONObject()).put("all", value));
                        }
                    }
                    obj.put("id", releaseId);
                    if(closedTaskIndex != -1){
                        obj.getJSONObject("tasks").put("closed",row_cols[closedTaskIndex]);
                    }//the closed count is nested under tasks
                    summary[i - 1] = obj;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            // Any failure while executing or reading the query is logged with its stack trace and
            // reported to the caller only as error 4004.
            throw new SDPAPIException(4004);
        }
        return summary;
    }

    /**
     * The count is distinct so that rows duplicated by the other joins in the same query are not
     * counted twice.
     */
    protected void addCountColumn(SelectQueryImpl sql, String field, Column col) throws Exception {
        Column countCol=col.distinct().count();
        countCol.setColumnAlias(field);
        sql.addSelectColumn(countCol);
    }
}
