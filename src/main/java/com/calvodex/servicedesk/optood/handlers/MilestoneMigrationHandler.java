/*
 * Gathers a milestone's child record ids for migration and adjusts its JSON. getSubEntityIdList
 * queries using the "Table:Column" definitions of the sub-entity. For task dependencies it also
 * leaves a map of each dependency's task pair on the sub-entity details for later steps.
 * getTransformedEntityData strips attachments after the parent's transform, and the other
 * overrides supply a rename map and the plain text fields.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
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

import org.json.JSONObject;

/**
 * 
 * Extending DefaultEntityMigrationHandler class for Milestone-specific operations
 *
 */
public class MilestoneMigrationHandler extends DefaultEntityMigrationHandler {

	/**
	 * 
	 * Overriding method to get sub entity ids, including task dependencies
	 */
	@Override
	public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception {
		// The parent key comes from the inherited entityDetails, so it must already describe the
		// milestone being migrated.
		Long primaryKeyValue = entityDetails.getPrimaryKeyValue();
		ArrayList<Long> subEntityIdList = new ArrayList<Long>();
		String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();

		String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();
		// Both definitions must contain a colon: "TBL:COL" splits into table "TBL" and column
		// "COL", and a missing colon makes substring throw.
		int index = primaryKeyDefinition.indexOf(':');
		String tableName = primaryKeyDefinition.substring(0, index);
		String primaryKeyColumn = primaryKeyDefinition.substring(index + 1, primaryKeyDefinition.length());

		int fIndex = foreignKeyDefinition.indexOf(':');
		String foreignTable = foreignKeyDefinition.substring(0, fIndex);
		String foreignKeyColumn = foreignKeyDefinition.substring(fIndex + 1, foreignKeyDefinition.length());

		// Dependencies reach the milestone only through the joined foreign table, which is
		// filtered on its MILESTONEID.
		if ("task_dependency".equals(subEntityDetails.getEntityName())) {
			subEntityDetails.setIsBulkOperation(true);
			SelectQueryImpl taskDependencySql = new SelectQueryImpl(Table.getTable(tableName));
			taskDependencySql.addJoin(new Join(tableName, foreignTable, new String[] { primaryKeyColumn },new String[] { foreignKeyColumn }, 2));
			taskDependencySql.addSelectColumn(Column.getColumn(tableName, "*"));
			taskDependencySql.addSelectColumn(Column.getColumn(foreignTable, foreignKeyColumn));
			taskDependencySql.setCriteria(new Criteria(Column.getColumn(foreignTable, "MILESTONEID"), primaryKeyValue, 0));
			DataObject taskDepDO = DataAccessUtil.getInstance().get(taskDependencySql);
			if (taskDepDO.containsTable(tableName)) {
				Iterator iter1 = taskDepDO.getRows(tableName);
				// Maps each DEPENDENCY_INDEX to [TASKID, CHILD_TASKID]; the returned ids are these
				// indexes, and the map is attached as "TaskDependencyMap" only when rows were
				// found.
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
			}
			return subEntityIdList;
		} else {
			// Other sub-entities are direct children: their primary keys are selected where the
			// foreign key column equals the milestone key, giving an empty list when none exist.
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
			sql.addSelectColumn(Column.getColumn(tableName, primaryKeyColumn));
			Criteria criteria = new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue, 0);
			sql.setCriteria(criteria);
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			if (dob.containsTable(tableName)) {
				Iterator itr = dob.getRows(tableName);
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					subEntityIdList.add((Long) row.get(primaryKeyColumn));
				}
			}
			return subEntityIdList;
		}
	}

	/**
	 * 
	 * Overriding method to remove OP attachments array on Milestone JSON
	 */
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		// The parent transform runs first, then attachments are removed from the object under
		// entityName, which must exist or get throws.
		entityData = super.getTransformedEntityData(entityData);
		JSONObject entityJSON = (JSONObject) entityData.get(entityName);
		if (entityJSON.has("attachments")) {
			entityJSON.remove("attachments");
		}
		return entityData;
	}

	/**
	 * 
	 * Overriding method to rename attributes in Milestone JSON 
	 */
	@Override
	public Map<String, String> getOPtoODAtrributeMap() throws Exception {
		// Keys are OP attribute names and values are the names they take in the OD JSON.
		Map<String, String> renamedAttributes = new HashMap<String, String>();
		renamedAttributes.put("created_by", "user");
		renamedAttributes.put("projected_end_time", "projected_end");
		return renamedAttributes;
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
