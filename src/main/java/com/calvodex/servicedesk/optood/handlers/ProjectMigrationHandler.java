/*
 * Migrates projects and checks their data beforehand. Child ids are found by parsing
 * "table:column" key definitions and querying by this project's key. Fetched project JSON is
 * cleaned up: attachments are dropped and "null" UDF strings become JSON null. The handler also
 * declares renamed attributes, the UDF module and safe string fields, and marks the first entity
 * in the metadata. getPreValidationResults lists project and milestone values above the allowed
 * limits, and project_udf_fields is declared as a dependent.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectMigrationHandler extends DefaultEntityMigrationHandler {
	
	@Override
	public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception {
		Long primaryKeyValue = this.entityDetails.getPrimaryKeyValue();
		ArrayList<Long> subEntityIdList = new ArrayList<Long>();
		String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();
		String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();

		// The primary key definition is split at its first colon, e.g. "T:ID" gives table T and
		// column ID. A definition without a colon makes substring throw.
		int index = primaryKeyDefinition.indexOf(':');
		String tableName = primaryKeyDefinition.substring(0, index);
		String primaryKeyColumn = primaryKeyDefinition.substring(index+1, primaryKeyDefinition.length());

		int index1 = foreignKeyDefinition.indexOf(':');
		// Only the column part of the foreign key definition is used, so that column is looked up
		// in the primary key's table. Without a colon, index1+1 is 0 and the whole string is taken
		// as the column.
		String foreignKeyColumn = foreignKeyDefinition.substring(index1+1, foreignKeyDefinition.length());

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName, primaryKeyColumn));
		
		// 0 = equal
		Criteria criteria = new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue, 0);
		
		// For project_task, only rows whose MILESTONEID equals null are kept, so tasks that carry
		// a milestone id are left out of this list.
		if("project_task".equals(subEntityDetails.getEntityName())) {
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "MILESTONEID"), null, 0));
		}
		sql.setCriteria(criteria);
		
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		// With no matching rows the returned list is empty.
		if (dob.containsTable(tableName)) {
			Iterator itr = dob.getRows(tableName);
			while(itr.hasNext()){
				Row row = (Row)itr.next();
				subEntityIdList.add((Long)row.get(primaryKeyColumn));
			}
		}
		return subEntityIdList;
	}
	
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		// The parent transform runs first. Then the object stored under entityName is edited in
		// place.
		entityData = super.getTransformedEntityData(entityData);
		JSONObject entityJSON = (JSONObject) entityData.get(this.entityName);
		if (entityJSON.has("attachments")) {
			entityJSON.remove("attachments");
		}
		if (entityJSON.has("udf_fields")) {
			JSONObject udf_fields = (JSONObject) entityJSON.get("udf_fields");
			Iterator<String> keys = udf_fields.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				Object value = udf_fields.get(key);
				// Only the literal string "null" is replaced. Real values and existing JSON nulls
				// are left as they are, and the key set stays the same during the loop.
				if ("null".equals(value)) {
					udf_fields.put(key, JSONObject.NULL);
				}
			}
		}
		return entityData;
	}

	@Override
	public Map<String, String> getOPtoODAtrributeMap() throws Exception {
		// Keys are source attribute names and values are their target names, e.g. "code" becomes
		// "project_code".
		Map<String, String> renamedAttributes = new HashMap<String, String>();
		renamedAttributes.put("code", "project_code");
		renamedAttributes.put("type", "project_type");
		renamedAttributes.put("requester", "project_requester");
		renamedAttributes.put("template", "project_template");
		renamedAttributes.put("projected_end_time", "projected_end");
		renamedAttributes.put("members","project_members");
		return renamedAttributes;
	}
	
	@Override
	public List<Map<String, String>> getUdfModuleList() throws Exception {
		List<Map<String, String>> udfModuleMap = new ArrayList<Map<String,String>>();
		Map<String,String> udfMap = new HashMap<String,String>();
		udfMap.put("tablename", "Project_Fields*");
		udfMap.put("module", "PROJECT");
		udfModuleMap.add(udfMap);
		return udfModuleMap;
	}
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		
		ArrayList<String> list = new ArrayList<String>();
		list.add("title");
		list.add("project_code");
		return list;
	}

	@Override
	public JSONObject getMetaDataJSON(String url,String entityName) {
		JSONObject jObj=super.getMetaDataJSON(url,entityName);
		// The null test has to come first, because comparing a null Long with 0 would throw when
		// it unboxes.
		if(this.entityDetails.getLastProcessedID()==null || this.entityDetails.getLastProcessedID()==0) {
			jObj.put("isFirstEntity", true);
		}
		return jObj;
	}
	
	@Override
	public JSONArray getPreValidationResults() throws Exception {
		// Hour limits are 99999 and cost limits are 999999999999, and milestones have separate
		// hour limits. Each limit is used both in the query filter and in the per-row checks.
		Long maxEstHrs=99999L,maxActHrs=99999L,maxEstCost=999999999999L,maxActCost=999999999999L,maxEstHrsMilestone=99999L,maxActHrsMilestone=99999L;
		JSONArray toReturnArray = new JSONArray();
		SelectQueryImpl sql = ProjectUtil.getInstance().getProjectSelectQuery();
		// 5 = greater than
		Criteria cri = new Criteria(Column.getColumn("ProjectEstimations","ESTIMATEDHOURS"),maxEstHrs,5);
		cri = cri.or(new Criteria(Column.getColumn("ProjectEstimations","ACTUALTASKHOURS"),maxActHrs,5));
		cri = cri.or(new Criteria(Column.getColumn("ProjectEstimations","ESTIMATEDCOST"),maxEstCost,5));
		cri =cri.or(new Criteria(Column.getColumn("ProjectEstimations","TOT_TASKHOURS_COST"),maxActCost,5));
		sql.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if(dObj!=null && dObj.containsTable("ProjectEstimations")) {
			Iterator itr = dObj.getRows("ProjectEstimations");
			while(itr.hasNext()) {
				Row row = (Row)itr.next();
				// The title comes from the ProjectDetails row that belongs to this estimation row.
				Row projectDetRow = dObj.getRow("ProjectDetails",row);
				String projectTitle = projectDetRow.getString("TITLE");
				Long estHrs = row.getLong("ESTIMATEDHOURS");
				Long actHrs = row.getLong("ACTUALTASKHOURS");
				Double estCost = row.getDouble("ESTIMATEDCOST");
				Double actCost = row.getDouble("TOT_TASKHOURS_COST");
				Long id = row.getLong("PROJECTID");
				// Every field is checked again on its own, so one project can yield several
				// entries. For example, estimated hours 100000 with actual hours 5 gives only an
				// "Estimated Hours" entry. The null checks matter because a row may match on one
				// column while others are null.
				if(estHrs!=null && estHrs>maxEstHrs) {
					JSONObject jObj = new JSONObject();
					jObj.put("entity_id",id);
					jObj.put("entity","project");
					jObj.put("field_name","Estimated Hours");
					jObj.put("entity_title",projectTitle);
					jObj.put("message","In OD the maximum allowed value for Estimated Hours is, "+maxEstHrs.toString());
					toReturnArray.put(jObj);
				}
				if(actHrs!=null && actHrs>maxActHrs) {
					JSONObject jObj = new JSONObject();
					jObj.put("entity_id",id);
					jObj.put("entity","project");
					jObj.put("field_name","Actual Hours");
					jObj.put("entity_title",projectTitle);
					jObj.put("message","In OD the maximum allowed value for Actual Hours is, "+maxActHrs.toString());
					toReturnArray.put(jObj);
				}
				// The Double cost is compared with the Long limit after both are unboxed, so the
				// limit is widened to double.
				if(estCost!=null && estCost>maxEstCost) {
					JSONObject jObj = new JSONObject();
					jObj.put("entity_id",id);
					jObj.put("entity","project");
					jObj.put("field_name","Estimated Cost");
					jObj.put("entity_title",projectTitle);
					jObj.put("message","In OD the maximum allowed value for Estimated Cost is, "+maxEstCost.toString());
					toReturnArray.put(jObj);
				}
				if(actCost!=null && actCost>maxActCost) {
					JSONObject jObj = new JSONObject();
					jObj.put("entity_id",id);
					jObj.put("entity","project");
					jObj.put("field_name","Actual cost");
					jObj.put("entity_title",projectTitle);
					jObj.put("message","In OD the maximum allowed value for Actual Cost is, "+maxActCost.toString());
					toReturnArray.put(jObj);
				}
			}
		}
		// Milestones are checked for hours only. Their messages have no comma after "is".
		sql = MileStoneUtil.getInstance().getMileStoneSelectQuery();
		cri = new Criteria(Column.getColumn("MileStoneDetails","ESTIMATEDHOURS"),maxEstHrsMilestone,5);
		cri = cri.or(new Criteria(Column.getColumn("MileStoneDetails","ACTUALTASKHOURS"),maxActHrsMilestone,5));
		sql.setCriteria(cri);
		dObj = DataAccessUtil.getInstance().get(sql);
		if(dObj!=null && dObj.containsTable("MileStoneDetails")) {
			Iterator itr = dObj.getRows("MileStoneDetails");
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				Long estHrs = row.getLong("ESTIMATEDHOURS");
				Long actHrs = row.getLong("ACTUALTASKHOURS");
				String title = row.getString("TITLE");
				Long id = row.getLong("MILESTONEID");
				if(estHrs!=null && estHrs>maxEstHrsMilestone) {
					JSONObject jObj = new JSONObject();
					jObj.put("entity_id",id);
					jObj.put("entity","milestone");
					jObj.put("field_name","Estimated Hours");
					jObj.put("entity_title",title);
					jObj.put("message","In OD the maximum allowed value for Estimated Hours is "+maxEstHrsMilestone.toString());
					toReturnArray.put(jObj);
				}
				if(actHrs!=null && actHrs>maxActHrsMilestone) {
					JSONObject jObj = new JSONObject();
					jObj.put("entity_id",id);
					jObj.put("entity","milestone");
					jObj.put("field_name","Actual Hours");
					jObj.put("entity_title",title);
					jObj.put("message","In OD the maximum allowed value for Actual Hours is "+maxActHrsMilestone.toString());
					toReturnArray.put(jObj);
				}
			}
		}
		// An empty array means no project or milestone is over any limit.
		return toReturnArray;
	}
	@Override
	public List<String> getDependentsList() throws Exception {
		List<String> dependentsList = new ArrayList<String>();
		dependentsList.add("project_udf_fields");
		return dependentsList;
	}
}
