/*
 * Gathers the child record ids of a milestone template, handling task templates and task
 * dependencies itself and using the parent's lookup for all other sub-entities. Task templates
 * leave a map from TEMPLATEID to their own key. Task dependencies leave a map of each index to its
 * task pair, plus a starting key value derived from the highest existing dependency index. All of
 * these are stored as transient values on the sub-entity details.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * Extending DefaultEntityMigrationHandler class for MilestoneTemplate-specific operations
 *
 */
public class MilestoneTemplateMigrationHandler extends DefaultEntityMigrationHandler {

	/**
	 * 
	 * Overriding method to get task templates and task dependencies
	 */
	@Override
	public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception {
		// Only these two names are handled here; anything else falls through to the parent
		// implementation at the end.
		if("task_template".equals(subEntityDetails.getEntityName()) || "task_dependency".equals(subEntityDetails.getEntityName())) {
			Long primaryKeyValue = entityDetails.getPrimaryKeyValue();
			ArrayList<Long> subEntityIdList = new ArrayList<Long>();
			String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();

			String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();
			// Definitions are "Table:Column" strings split at the first colon, which must be
			// present.
			int index = primaryKeyDefinition.indexOf(':');
			String tableName = primaryKeyDefinition.substring(0, index);
			String primaryKeyColumn = primaryKeyDefinition.substring(index + 1, primaryKeyDefinition.length());

			int fIndex = foreignKeyDefinition.indexOf(':');
			String foreignTable = foreignKeyDefinition.substring(0, fIndex);
			String foreignKeyColumn = foreignKeyDefinition.substring(fIndex + 1, foreignKeyDefinition.length());

			// Returns TEMPLATEID values rather than the table's primary key, and records each
			// TEMPLATEID-to-primary-key pairing in "TaskTemplateMap" when rows exist.
			if ("task_template".equals(subEntityDetails.getEntityName())) {
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
				sql.addSelectColumn(Column.getColumn(tableName, "*"));
				Criteria criteria = new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue, 0);
				sql.setCriteria(criteria);
				DataObject dob = DataAccessUtil.getInstance().get(sql);
				if (dob.containsTable(tableName)) {
					Iterator iter = dob.getRows(tableName);
					Map<Long, Long> taskTemplateMap = new HashMap<Long, Long>();
					while (iter.hasNext()) {
						Row row = (Row) iter.next();
						Long templateID = (Long) row.get("TEMPLATEID");
						subEntityIdList.add(templateID);
						taskTemplateMap.put(templateID, (Long) row.get(primaryKeyColumn));
					}
					subEntityDetails.setTransientValue("TaskTemplateMap", taskTemplateMap);
				}
				return subEntityIdList;
			}
			else if ("task_dependency".equals(subEntityDetails.getEntityName())) {
				subEntityDetails.setIsBulkOperation(true);
				SelectQueryImpl taskDependencySql = new SelectQueryImpl(Table.getTable(tableName));
				taskDependencySql.addJoin(new Join(tableName, foreignTable, new String[] { primaryKeyColumn },new String[] { foreignKeyColumn }, 2));
				taskDependencySql.addSelectColumn(Column.getColumn(tableName, "*"));
				taskDependencySql.addSelectColumn(Column.getColumn(foreignTable, foreignKeyColumn));
				// Dependencies are tied to the template through the joined foreign table, filtered
				// on its MILESTONETEMPLATEID.
				taskDependencySql.setCriteria(new Criteria(Column.getColumn(foreignTable, "MILESTONETEMPLATEID"), primaryKeyValue, 0));
				DataObject taskDepDO = DataAccessUtil.getInstance().get(taskDependencySql);
				if (taskDepDO.containsTable(tableName)) {
					Iterator iter1 = taskDepDO.getRows(tableName);
					// Each DEPENDENCY_INDEX maps to [TASKID, CHILD_TASKID] and becomes one
					// returned id.
					Map<Long, List<Long>> taskDependencyMap = new HashMap<Long, List<Long>>();
					while (iter1.hasNext()) {
						Row depRow = (Row) iter1.next();
						Long dependenyIndex = (Long) depRow.get("DEPENDENCY_INDEX");
						List<Long> taskids = new ArrayList<Long>();
						taskids.add((Long) depRow.get("TASKID"));
						taskids.add((Long) depRow.get("CHILD_TASKID"));
						taskDependencyMap.put(dependenyIndex, taskids);
						subEntityIdList.add(dependenyIndex);
					}
					subEntityDetails.setTransientValue("TaskDependencyMap", taskDependencyMap);
					Long taskDepKeyValue = 0L;

					// Reads the largest DEPENDENCY_INDEX across all of Task_Dependencies, sorted
					// with ascending off and limited to one row, then adds 1000; a maximum of 250
					// gives 1250, and an empty table leaves 0.
					SelectQuery taskDependencyKey = new SelectQueryImpl(Table.getTable("Task_Dependencies"));
					taskDependencyKey.addSelectColumn(Column.getColumn("Task_Dependencies", "DEPENDENCY_INDEX"));
					taskDependencyKey.addSortColumn(new SortColumn(Column.getColumn("Task_Dependencies", "DEPENDENCY_INDEX"), false));
					taskDependencyKey.setRange(new Range(1, 1));

					DataObject dob = DataAccessUtil.getInstance().get(taskDependencyKey);
					if (dob.containsTable("Task_Dependencies")) {
						Row row = dob.getFirstRow("Task_Dependencies");
						taskDepKeyValue = (Long) row.get("DEPENDENCY_INDEX") + 1000L ;
					}
					// Set only when this template has dependency rows, so later steps cannot rely
					// on it otherwise.
					subEntityDetails.setTransientValue("TaskDependencyKeyValue", taskDepKeyValue);
				}
				return subEntityIdList;
			} 

		}
		return super.getSubEntityIdList(subEntityDetails);
	}

	/**
	 * 
	 * Overriding method to define safe plain text fields for OD-SDP safe output
	 */
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		ArrayList<String> list = new ArrayList<String>();
		list.add("title");
		return list;
	}
}
