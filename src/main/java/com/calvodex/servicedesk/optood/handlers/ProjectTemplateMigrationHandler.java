/*
 * Migrates project templates. When there is anything to migrate, getTotalCount stores a
 * task-template key base on entityDetails: the highest TASKID plus 1000, or 0 if there are no
 * tasks. For task_template sub-entities, the template rows linked to this project template are
 * read directly, and a TEMPLATEID-to-key map is cached as a transient value; milestone_template
 * sub-entities receive the stored key base before the default listing runs. Entity data is then
 * adjusted: string "null" UDF values become JSON null, type is renamed to project_type, and
 * Project_Fields* is declared as the UDF source.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

import org.json.JSONObject;

public class ProjectTemplateMigrationHandler extends DefaultEntityMigrationHandler
{
    @Override
    public Long getTotalCount() throws Exception
    {
        Long totalCount = super.getTotalCount();
		// The task-key lookup runs only when the superclass reports at least one template to
		// migrate.
		if (totalCount > 0) {

            Long maxID = 0l;
            SelectQuery taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
            taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
            taskQuery.addSortColumn(new SortColumn(Column.getColumn("TaskDetails", "TASKID"), false));

            // The query is sorted on TASKID and limited to one row, so that single row supplies
            // the TASKID used for the key base.
            Range range = new Range(1, 1);
            taskQuery.setRange(range);

            DataObject dob = DataAccessUtil.getInstance().get(taskQuery);
            if (dob.containsTable("TaskDetails")) {
                Row row = dob.getFirstRow("TaskDetails");
                // The key base is the TASKID plus 1000; for example, TASKID 5230 gives 6230. If
                // there are no task rows, the base stays 0.
                maxID = (Long) row.get("TASKID") + 1000l;
            }
            entityDetails.setTaskTempKeyValue(maxID);
        }

        return totalCount;
    }

	@Override
	public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception
	{
		if ("task_template".equals(subEntityDetails.getEntityName())) {
            Long primaryKeyValue = entityDetails.getPrimaryKeyValue();
            ArrayList<Long> subEntityIdList = new ArrayList<>();

            String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();
            
            String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();
            
            int index = primaryKeyDefinition.indexOf(':');
            String tableName = primaryKeyDefinition.substring(0, index);
            String primaryKeyColumn = primaryKeyDefinition.substring(index + 1, primaryKeyDefinition.length());

            int fIndex = foreignKeyDefinition.indexOf(':');
            foreignKeyDefinition.substring(0, fIndex);
            String foreignKeyColumn = foreignKeyDefinition.substring(fIndex + 1, foreignKeyDefinition.length());

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
            sql.addSelectColumn(Column.getColumn(tableName, "*"));

            // The first condition ties rows to this template's primary key through the foreign key
            // column. The second condition applies the same comparison code to MILESTONETEMPLATEID
            // against null.
            Criteria c = new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue, 0);
            c = c.and(new Criteria(Column.getColumn(tableName, "MILESTONETEMPLATEID"), null, 0));
            sql.setCriteria(c);

            DataObject dob = DataAccessUtil.getInstance().get(sql);
            if (dob.containsTable(tableName)) {
                Iterator iter = dob.getRows(tableName);

                Map<Long,Long> taskTemplateMap = new HashMap<>();

                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    // The returned list holds TEMPLATEID values, not the primary key column. If a
                    // TEMPLATEID appears twice, the list keeps both entries while the map keeps
                    // the key from the later row.
                    Long templateID = (Long) row.get("TEMPLATEID");
                    subEntityIdList.add(templateID);
                    taskTemplateMap.put(templateID, (Long) row.get(primaryKeyColumn));
                }
                subEntityDetails.setTransientValue("TaskTemplateMap", taskTemplateMap);
            }
            return subEntityIdList;
        }
        // The key base is passed down only when getTotalCount has stored one.
        if ("milestone_template".equals(subEntityDetails.getEntityName()) && entityDetails.getTaskTempKeyValue() != null) {
            subEntityDetails.setTaskTempKeyValue(entityDetails.getTaskTempKeyValue());
        }
        return super.getSubEntityIdList(subEntityDetails);
	}

	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        entityData = super.getTransformedEntityData(entityData);
        JSONObject entityJSON = (JSONObject) entityData.get(entityName);
        if(entityJSON.has("udf_fields")) {
            JSONObject udf_fields = (JSONObject) entityJSON.get("udf_fields");
            for (Iterator<String> keys = udf_fields.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = udf_fields.get(key);
                // Only the literal string "null" is converted; values that are already JSON null
                // and all other values are left unchanged.
                if ("null".equals(value)) {
                    udf_fields.put(key, JSONObject.NULL);
                }
            }
        }
        return entityData;
    }

	@Override
	public Map<String,String> getOPtoODAtrributeMap() throws Exception
    {
		Map<String,String> renamedAttributes = new HashMap<>();
		// The source attribute "type" is sent under the name "project_type".
		renamedAttributes.put("type","project_type");
		return renamedAttributes;
	}
	
	@Override
	public List<Map<String,String>> getUdfModuleList() throws Exception {
		List<Map<String,String>> udfModuleMap = new ArrayList<>();    
        Map<String,String> udfMap = new HashMap<>();
        // The trailing "*" is passed through unchanged as part of the table name.
        udfMap.put("tablename", "Project_Fields*");
        udfMap.put("module", "PROJECT");
        udfModuleMap.add(udfMap);
        
        return udfModuleMap;
    }

	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception
    {
        ArrayList<String> list=new ArrayList<>();
        list.add("title");
        list.add("name");
        return list;
    }

	@Override
	public List<String> getDependentsList() throws Exception {
		List<String> dependentsList = new ArrayList<>();
		dependentsList.add("project_udf_fields");
		return dependentsList;
	}
}
