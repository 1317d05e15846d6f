/*
 * Migrates the links between projects and requests. getTotalCount counts the distinct projects in
 * the link table that pass the time-window filter from getEntitySelectQuery. getNextBatch pages
 * through those rows project by project and caches a map from project ID to request IDs as a
 * transient value on entityDetails. getData then reads that map to build the request list for one
 * project. getTotalCount must run before getNextBatch, because it sets entityTableName, which
 * every later query uses; on a re-run both methods work from the recorded failures instead of the
 * whole table.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProjectRequestAssociationMigrationHandler extends DefaultEntityMigrationHandler
{
	@Override
	public Long getTotalCount() throws Exception	
	{
		// The primary key definition has the form "table:column", and only the table part is kept;
		// for example "WOToProjects:PROJECTID" gives "WOToProjects".
		migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
		
		String primaryKeyDefinition = entityDetails.getPrimaryKeyDefinition();
		int index = primaryKeyDefinition.indexOf(':');
		entityTableName = primaryKeyDefinition.substring(0, index);

		// On a re-run, the total is the number of recorded failures, so no count query is built.
		if (migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()) {
			return entityDetails.getFailureCount();
		}

		SelectQueryImpl entityQuery = new SelectQueryImpl(Table.getTable(entityTableName));
		entityQuery = getEntitySelectQuery(entityQuery);
		
		// Each project is counted once, no matter how many requests link to it, because the
		// batches returned later are project IDs.
		Column distinctColumn = Column.getColumn(this.entityTableName, "PROJECTID").distinct();
		entityQuery.addSelectColumn(distinctColumn.count());
		
		return DButilities.getInstance().executeAndGetCountFromDB(entityQuery, 1);
	}

	@Override
	public List<Long> getNextBatch() throws Exception
	{
		Long lastProcessedID = 0l;
		Criteria criteria = null;
		List<Long> entityIdList = new ArrayList<>();
		migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();

		// A re-run works through the failed IDs at most ten at a time, starting just after the
		// last processed ID. For example, with failures [4, 9, 12, ...] and last ID 9, fromIndex
		// is 2 and the slice covers indexes 2 to 11. If the last ID is not in the list, indexOf
		// returns -1 and the slice starts at 0.
		if (migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()) {
			entityIdList = entityDetails.getFailedIDs();

			int fromIndex = 0;
			if(entityDetails.getLastProcessedID() != null)
			{
				fromIndex = entityIdList.indexOf(entityDetails.getLastProcessedID()) + 1;
			}
			// The slice is copied into a new list so that the returned batch does not share
			// storage with the list of failed IDs.
			entityIdList = new ArrayList<>(entityIdList.subList(fromIndex, Math.min(entityIdList.size(), fromIndex + 10)));
		}

		Map<Long, List<Long>> projectRequestAssociationMap = new HashMap<>();

    	SelectQueryImpl entityQuery = new SelectQueryImpl(Table.getTable(this.entityTableName));
		entityQuery.addSelectColumn(Column.getColumn("WOToProjects", "*"));
		
		entityQuery = getEntitySelectQuery(entityQuery);
		// Rows are sorted by PROJECTID so that all rows for one project arrive together; the
		// grouping loop below depends on this.
		entityQuery.addSortColumn(new SortColumn(Column.getColumn(this.entityTableName, "PROJECTID"), false));
		
		// On a normal run, the PROJECTID condition moves past the last processed project, so each
		// call resumes where the previous batch ended.
		if (migrationStatus != OPtoODConstants.MigrationStatus.RE_RUNNING.intValue() && entityDetails.getLastProcessedID() != null) {
			lastProcessedID = entityDetails.getLastProcessedID();
			criteria = new Criteria(Column.getColumn(this.entityTableName, "PROJECTID"), lastProcessedID, 7);
		}
		
		// On a re-run, the query is limited to the failed-ID slice, but only when that slice is
		// not empty.
		if (migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue() && entityIdList.size() > 0) {
			criteria = new Criteria(Column.getColumn(this.entityTableName, "PROJECTID"), entityIdList.toArray(), 8);
		}
		
		// The resume or re-run condition is ANDed with the time-window criteria that
		// getEntitySelectQuery already set on the query.
		criteria = criteria != null? criteria.and(entityQuery.getCriteria()) : entityQuery.getCriteria();
		entityQuery.setCriteria(criteria);
		
		DataObject dob = DataAccessUtil.getInstance().get(entityQuery);
		if (dob.containsTable(this.entityTableName)) {
			Iterator itr = dob.getRows(this.entityTableName);
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				Long projectId = (Long) row.get("PROJECTID");
				Long woId = (Long) row.get("WORKORDERID");

				// Stop only before starting a new project, so the last project keeps all its requests
				if (!projectRequestAssociationMap.containsKey(projectId) && projectRequestAssociationMap.size() == OPtoODConstants.BATCH_SIZE.intValue()) {
					break;
				}

				if (projectRequestAssociationMap.containsKey(projectId))
				{
					List<Long> woIdList = projectRequestAssociationMap.get(projectId);
					woIdList.add(woId);
				}
				else 
				{
					List<Long> woIdList = new ArrayList<>();
					woIdList.add(woId);
					projectRequestAssociationMap.put(projectId, woIdList);
					// On a normal run the returned IDs are the new projects in the order they were
					// first seen; on a re-run the returned list stays the failed-ID slice.
					if (migrationStatus != OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()) {
						entityIdList.add(projectId);
					}	
				}
			}
			// getData reads this map for each project in the batch. If the result has no rows, the
			// map from the previous batch is left in place.
			entityDetails.setTransientValue("ProjectRequestAssociationMap", projectRequestAssociationMap);
		}
		return entityIdList;
	}

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception
	{
		// The map is keyed by project ID, so the current primary key value picks this project's
		// requests from the cached batch.
		Map<Long, List<Long>> projectRequestAssociationMap = (Map<Long, List<Long>>) entityDetails.getTransientValue("ProjectRequestAssociationMap");
		List<Long> woList = projectRequestAssociationMap.get(entityDetails.getPrimaryKeyValue());

		JSONObject inputJSON = new JSONObject();
		JSONObject resultsJSON = new JSONObject();
		inputJSON.put("requests", woList);
		inputJSON.put("id", entityDetails.getPrimaryKeyValue().toString());
		// The result has the shape {"project": {"requests": [...], "id": "<projectId>"}}, with the
		// ID sent as a string.
		resultsJSON.put("project", inputJSON);
		return resultsJSON;
	}
 
 
	@Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception
    {
		// These fields are set here, so they hold these column names once any query has been
		// built.
		entityCreatedTimeField = "CREATEDTIME";
        entityLastUpdatedTimeField = "LAST_TECH_UPDATE";

		// The subquery selects work orders created inside [startTime, endTime] or whose
		// LAST_TECH_UPDATE falls inside that window; either condition is enough.
		SelectQueryImpl woSql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		woSql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
		woSql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));

		Criteria woCreatedTimeCriteria = new Criteria(Column.getColumn("WorkOrder", entityCreatedTimeField), Long.valueOf(startTime), 5);
		woCreatedTimeCriteria = woCreatedTimeCriteria.and(Column.getColumn("WorkOrder", entityCreatedTimeField), Long.valueOf(endTime), 6);
		Criteria lastUpdatedTimeCriteria = new Criteria(Column.getColumn("WorkOrderStates", entityLastUpdatedTimeField), Long.valueOf(startTime), 5);
		lastUpdatedTimeCriteria = lastUpdatedTimeCriteria.and(Column.getColumn("WorkOrderStates", entityLastUpdatedTimeField), Long.valueOf(endTime), 6);
		woSql.setCriteria(woCreatedTimeCriteria.or(lastUpdatedTimeCriteria));

		DerivedColumn column = new DerivedColumn("WORKORDERID", woSql);
		// Only link rows whose request appears in the work-order subquery pass this condition.
		Criteria woCriteria = new Criteria(Column.getColumn("WOToProjects", "WORKORDERID"), column, 8);

		// The second subquery limits link rows to projects whose creation time falls in the same
		// window, so both ends of a link must pass their own time test.
		SelectQueryImpl pdSql = new SelectQueryImpl(Table.getTable("ProjectDetails"));
		pdSql.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
		Criteria projectCreatedTimeCriteria = new Criteria(Column.getColumn("ProjectDetails", entityCreatedTimeField), Long.valueOf(startTime), 5);
		pdSql.setCriteria(projectCreatedTimeCriteria.and(Column.getColumn("ProjectDetails", entityCreatedTimeField), Long.valueOf(endTime), 6));

		DerivedColumn column1 = new DerivedColumn("PROJECTID", pdSql);
		Criteria projectCriteria = new Criteria(Column.getColumn("WOToProjects", "PROJECTID"), column1, 8);

		// Any criteria already on the query are replaced, so callers add their own conditions
		// after this method returns, as getNextBatch does.
		sql.setCriteria(woCriteria.and(projectCriteria));
		return sql;
    }
	@Override
	public JSONObject getMetaDataJSON(String url,String entityName)
	{
		JSONObject meta = new JSONObject();
		// The metadata marks this as a custom operation on the project entity, identified by the
		// current project ID.
		meta.put("entity", "project");
		meta.put("identifier", entityDetails.getPrimaryKeyValue());
		meta.put("isCustomOperation", true);
		meta.put("url", url);
		return meta;
	}

	@Override
	public String getPluralName() throws Exception
    {
		// The path is built per project; for example, project 42 gives
		// "projects/42/request_associations".
		return "projects/"+entityDetails.getPrimaryKeyValue()+"/request_associations";
	}
	
	@Override
	public List<String> getDependentsList() throws Exception {
		ArrayList<String> dependentsList = new ArrayList<>();
		dependentsList.add("project");
		dependentsList.add("request");
		return dependentsList;
	}
}
