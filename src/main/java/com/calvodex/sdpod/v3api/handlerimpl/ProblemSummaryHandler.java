/*
 * Builds summary JSON for a list of problem ids by turning the requested fields into one grouped
 * SQL query on the Problem table, then reading each result row by position. The "tasks" field
 * expands into three task-count columns, and the incident fields become distinct counts over
 * joined tables. associated_change instead adds grouped change id and title columns. The select
 * columns are added in fieldsList order after PROBLEMID, and the reading loop depends on that
 * order. Authorization needs read rights on the parent and an enabled problem module.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handler.SummaryAPIHandler;
import com.calvodex.sdpod.v3api.utils.DButilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemSummaryHandler extends SummaryAPIHandler {

	private static Logger logger = Logger.getLogger(ProblemSummaryHandler.class.getName());

	public ProblemSummaryHandler(Entity entity) {
		super(entity);

	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		// Whatever the request's own operation is, the superclass check is told to test GET on the
		// parent, so reading a summary only needs view rights there.
		info.parentOpertionToCheck = EntityOperation.GET;

		// A disabled problem module fails with API error 7001 before any role check runs.
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
			throw new SDPAPIException(7001);
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	public JSONObject[] getSummaryData(ArrayList<Long> ids, NavigationInfo parentInfo, ListInfo listInfo,
			List<Field> requiredFields) throws Exception {
		// parentInfo and listInfo are not passed on, so the summary depends only on the ids and
		// the requested fields.
		return getProblemSummary(ids, requiredFields);
	}

	private JSONObject[] getProblemSummary(ArrayList<Long> problemIds, List<Field> requiredFields) throws Exception {
		// The array has one slot per requested id but is filled in result-row order. Ids with no
		// matching row leave trailing null slots.
		JSONObject[] summary = new JSONObject[problemIds.size()];
		ArrayList<String> fieldsList = new ArrayList();
		int taskIndx = -1;
		for (Field field : requiredFields) {
			// For example, requiredFields [tasks, associated_incidents] gives fieldsList
			// [task_total_count, task_completed_count, my_task_pending_count,
			// associated_incidents], so the response carries those three count keys instead of a
			// "tasks" key.
			if ("tasks".equals(field.getName())) {
				taskIndx = requiredFields.indexOf(field);
				fieldsList.add("task_total_count");
				fieldsList.add("task_completed_count");
				fieldsList.add("my_task_pending_count");
			} else {
				fieldsList.add(field.getName());
			}
		}

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Problem"));
		String[] pkCol = { "PROBLEMID" };
		// Restricts the query to the requested problem ids.
		Criteria criteria = new Criteria(new Column("Problem", "PROBLEMID"), problemIds.toArray(), 8, false);
		sql.setCriteria(criteria);

		List<Column> groupList = new ArrayList();
		// PROBLEMID must stay the first select column. The result loop reads it from column 0 and
		// reads the fields from column 1 onwards, in fieldsList order.
		sql.addSelectColumn(Column.getColumn("Problem", "PROBLEMID"));
		// Grouping on PROBLEMID makes every count column aggregate per problem.
		groupList.add(Column.getColumn("Problem", "PROBLEMID"));

		for (String field : fieldsList) {
			switch (field) {
			case "task_total_count":
				// The distinct TASKID count over the problem-to-task mapping gives the total
				// number of tasks.
				sql.addJoin(new Join("Problem", "ProblemToTaskDetails", pkCol, pkCol, 1));
				Column tasks = Column.getColumn("ProblemToTaskDetails", "TASKID");
				Column taskCount = tasks.distinct().count();
				taskCount.setColumnAlias(field);
				sql.addSelectColumn(taskCount);
				break;
			case "task_completed_count":
				// This join starts from ProblemToTaskDetails, which the task_total_count case has
				// already joined because "tasks" always adds the three names in this order. The
				// status filter sits in the join condition, so it narrows which task rows reach
				// the count.
				Criteria statusCriteria = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(true, false);
				Criteria joinCriteria = new Criteria(new Column("ProblemToTaskDetails", "TASKID"),
						new Column("TaskDetails", "TASKID"), 0, false);
				sql.addJoin(
						new Join("ProblemToTaskDetails", "TaskDetails", statusCriteria.and(joinCriteria), 1));
				Column closed_tasks = Column.getColumn("TaskDetails", "TASKID");
				Column closed_taskCount = closed_tasks.distinct().count();
				closed_taskCount.setColumnAlias(field);
				sql.addSelectColumn(closed_taskCount);
				break;
			case "my_task_pending_count":
				// A separate alias lets this second join on the task details table sit beside the
				// completed-task join without the two clashing.
				String tableAlias = "TaskDetails_PEND";
				Criteria statusCriteria1 = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, false,
						tableAlias);
				Criteria joinCriteria1 = new Criteria(new Column("ProblemToTaskDetails", "TASKID"),
						new Column(tableAlias, "TASKID"), 0, false);
				// Only tasks owned by the current user count as "my" pending tasks.
				Criteria myPendCrit = new Criteria(Column.getColumn(tableAlias, "OWNERID"),
						ServiceDeskUtil.getInstance().getUserId(), 0);
				sql.addJoin(new Join("ProblemToTaskDetails", "ProblemToTaskDetails", "TaskDetails", tableAlias,
						statusCriteria1.and(myPendCrit).and(joinCriteria1), 1));

				Column my_pending = Column.getColumn(tableAlias, "TASKID");
				Column my_pending_cont = my_pending.distinct().count();
				my_pending_cont.setColumnAlias(field);
				sql.addSelectColumn(my_pending_cont);
				break;
			// The change id and title are grouped rather than aggregated, so a problem with
			// several changes gives one row per change. They fill two adjacent columns, which are
			// read together as one field.
			case "associated_change":
				// The mapping table links problems to changes, and ChangeDetails supplies the
				// title.
				sql.addJoin(new Join("Problem", "ProblemToChangeMapping", pkCol, pkCol, 1));
				sql.addJoin(new Join("ProblemToChangeMapping", "ChangeDetails", new String[] { "CHANGEID" },
						new String[] { "CHANGEID" }, 1));
				Column changeIdCol = Column.getColumn("ProblemToChangeMapping", "CHANGEID");
				sql.addSelectColumn(changeIdCol);
				sql.addSelectColumn(Column.getColumn("ChangeDetails", "TITLE"));
				groupList.add(changeIdCol);
				groupList.add(Column.getColumn("ChangeDetails", "TITLE"));
				break;
			case "associated_incidents":
				sql.addJoin(new Join("Problem", "ProblemToIncidentMapping", pkCol, pkCol, 1));
				Criteria crit = new Criteria(Column.getColumn("ProblemToIncidentMapping", "WORKORDERID"),
						Column.getColumn("WorkOrder", "WORKORDERID"), 0);
				// Only work orders whose ISPARENT flag is true are joined and counted.
				crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, 0));
				sql.addJoin(new Join("ProblemToIncidentMapping", "WorkOrder", crit, 1));
				addCountColumn(sql, field, Column.getColumn("WorkOrder", "WORKORDERID"));
				break;
			case "associated_arcincidents":
				sql.addJoin(new Join("Problem", "Arc_ProbToIncidentMapping", pkCol, pkCol, 1));
				// Archived incident links are counted on their own WORKORDERID, with no join to
				// WorkOrder.
				addCountColumn(sql, field, Column.getColumn("Arc_ProbToIncidentMapping", "WORKORDERID"));
				break;
			default:
				break;
			}

		}

		// The group list holds PROBLEMID, plus the change id and title when associated_change was
		// requested.
		GroupByClause grp = new GroupByClause(groupList);
		sql.setGroupByClause(grp);

		try {

			// The first returned row holds the headers, so a list of size one means no problem
			// matched.
			List<Object[]> rows = DButilities.getInstance().executeAndGetValueFromDB(sql, true);
			if ((rows != null) && (rows.size() > 1)) {
				Object[] headers = rows.get(0);
				HashSet<String> seenIds = new HashSet<String>();
				int k = 0;
				for (int i = 1; i < rows.size(); i++) {
					Object[] row_cols = rows.get(i);
					String problemId = row_cols[0].toString();
					// A problem linked to several changes comes back once per change. For example,
					// problem 5 with changes 10 and 11 gives two rows, and only the first row is
					// used.
					if (!seenIds.add(problemId)) {
						continue;
					}
					JSONObject problemSummaryJSON = new JSONObject();
					problemSummaryJSON.put("id", problemId);

					// Column 0 is PROBLEMID, so the field values start at column 1.
					int col = 1;
					for (int j = 0; j < fieldsList.size(); j++) {
						// With fieldsList [associated_change, associated_incidents], columns 1 and
						// 2 become {id, title}, and column 3 holds the incident count.
						if ("associated_change".equals(fieldsList.get(j))) {
							JSONObject fieldSummary = new JSONObject();
							fieldSummary.put("id", row_cols[col]);
							fieldSummary.put("title", row_cols[(col + 1)]);
							col += 2;
							problemSummaryJSON.put(fieldsList.get(j), fieldSummary);
						} else {
							problemSummaryJSON.put(fieldsList.get(j), row_cols[col++]);
						}
					}
					// k counts distinct problems, so it never goes past the number of rows
					// returned.
					summary[k++] = problemSummaryJSON;

				}

			}

		} catch (Exception ex) {
			// Any failure while querying or reading is logged with its cause and reported to the
			// caller only as API error 4004.
			logger.log(Level.SEVERE, "Exception while fetching Problem Summary", ex);
			throw new SDPAPIException(4004);
		}

		return summary;
	}

	/**
	 * Adds a distinct count of the given column, aliased to the field name, so its value lands
	 * under that key. Both incident fields use it.
	 */
	protected void addCountColumn(SelectQueryImpl sql, String field, Column incidentIdCol) throws Exception {
		Column incidentCountCol = incidentIdCol.distinct().count();
		incidentCountCol.setColumnAlias(field);
		sql.addSelectColumn(incidentCountCol);
	}

}
