/*
 * Migrates project-to-change link rows from the ChangeToProjects table, one link at a time.
 * getEntitySelectQuery picks the links whose change or project falls in the migration window.
 * getData reads one link into JSON keyed by which side started the link. getMetaDataJSON turns
 * that into metadata with a project relation URL. getData saves a map as a transient value on
 * entityDetails and getMetaDataJSON reads it back, so getData has to run first for the same
 * entity.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ProjectChangeAssociationMigrationHandler extends DefaultEntityMigrationHandler {
	
	@Override
	public String getPluralName() throws Exception {
		return "projects_to_change_associations";
	}

	@Override
	public List<String> getDependentsList() throws Exception {
		// Projects and changes are named as dependents, since a link can only point at records of
		// both kinds.
		ArrayList<String> dependentsList = new ArrayList<String>();
		dependentsList.add("project");
		dependentsList.add("change");
		return dependentsList;
	}

	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
		// The subqueries read the CREATEDTIME column named here.
		this.entityCreatedTimeField = "CREATEDTIME";
		SelectQueryImpl chSql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		chSql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
		
		// 5 = greater than, 6 = less or equal, 8 = in
		Criteria changeCreatedTimeCriteria = new Criteria(Column.getColumn("ChangeDetails", this.entityCreatedTimeField), Long.valueOf(this.startTime), 5);
		chSql.setCriteria(changeCreatedTimeCriteria.and(Column.getColumn("ChangeDetails", this.entityCreatedTimeField), Long.valueOf(this.endTime), 6));
		
		// Wraps the window-limited change subquery so that ChangeToProjects.CHANGEID can be tested
		// with "in" against its result.
		DerivedColumn column = new DerivedColumn("CHANGEID", chSql);
		Criteria changeCriteria = new Criteria(Column.getColumn("ChangeToProjects", "CHANGEID"), column, 8);
		
		SelectQueryImpl pdSql = new SelectQueryImpl(Table.getTable("ProjectDetails"));
		pdSql.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
		Criteria projectCreatedTimeCriteria = new Criteria(Column.getColumn("ProjectDetails", this.entityCreatedTimeField), Long.valueOf(this.startTime), 5);
		pdSql.setCriteria(projectCreatedTimeCriteria.and(Column.getColumn("ProjectDetails", this.entityCreatedTimeField), Long.valueOf(this.endTime), 6));
		
		DerivedColumn column1 = new DerivedColumn("PROJECTID", pdSql);
		Criteria projectCriteria = new Criteria(Column.getColumn("ChangeToProjects", "PROJECTID"), column1, 8);

		// These two subqueries drop the lower bound and keep only "created at or before endTime",
		// so the other side of a link may be older than the window.
		SelectQueryImpl chUpToEndSql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		chUpToEndSql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
		chUpToEndSql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", this.entityCreatedTimeField), Long.valueOf(this.endTime), 6));
		Criteria changeUpToEndCriteria = new Criteria(Column.getColumn("ChangeToProjects", "CHANGEID"), new DerivedColumn("CHANGEID", chUpToEndSql), 8);

		SelectQueryImpl pdUpToEndSql = new SelectQueryImpl(Table.getTable("ProjectDetails"));
		pdUpToEndSql.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
		pdUpToEndSql.setCriteria(new Criteria(Column.getColumn("ProjectDetails", this.entityCreatedTimeField), Long.valueOf(this.endTime), 6));
		Criteria projectUpToEndCriteria = new Criteria(Column.getColumn("ChangeToProjects", "PROJECTID"), new DerivedColumn("PROJECTID", pdUpToEndSql), 8);

		// A link matches when its change is in the window and its project exists by endTime, or
		// the reverse. With startTime 100 and endTime 200: change at 150 and project at 50 matches
		// the first branch, change at 50 and project at 150 matches the second, and both at 50
		// matches neither.
		sql.setCriteria(changeCriteria.and(projectUpToEndCriteria).or(projectCriteria.and(changeUpToEndCriteria)));
		
		return sql;
	}	

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		SelectQueryImpl changeToProjSql = new SelectQueryImpl(Table.getTable(this.entityTableName));
        changeToProjSql.addSelectColumn(Column.getColumn(this.entityTableName, "*"));
        // Reads the ChangeToProjects row for this entity's key, using operator 0 (equal).
        changeToProjSql.setCriteria(new Criteria(Column.getColumn(this.entityTableName, this.entityColumnName),
                this.entityDetails.getPrimaryKeyValue(), 0));
        DataObject dob = DataAccessUtil.getInstance().get(changeToProjSql);

        Map<String,String> projectChangeAssociationMap = new HashMap<String,String>();
        JSONObject projChangeAssociation = new JSONObject();
        // Only the first row is used. When nothing is found, an empty JSON object is returned and
        // no transient map is stored.
        if(!dob.isEmpty() && dob.containsTable(this.entityTableName)) {
            Row row = dob.getFirstRow(this.entityTableName);
            JSONObject changeJSON = new JSONObject();
            JSONObject changeIDJSON = new JSONObject();
            String initiatedBy;
            initiatedBy = row.getString("INITIATED_BY");
            changeIDJSON.put("id",row.getLong("CHANGEID"));
            changeJSON.put("change",changeIDJSON);
            
            // Only the exact value "change" maps to projects_initiated_by_change; any other value
            // maps to changes_initiated_by_project.
            if(initiatedBy.equals("change"))
            	initiatedBy = "projects_initiated_by_change";
            else
            	initiatedBy = "changes_initiated_by_project";
            
            
            // The link's own key goes beside the nested change id, giving e.g.
            // {"projects_initiated_by_change":{"change":{"id":7},"id":"42"}}.
            changeJSON.put("id",this.entityDetails.getPrimaryKeyValue().toString());
            projChangeAssociation.put(initiatedBy,changeJSON);
            
            projectChangeAssociationMap.put("initiated_by",initiatedBy);
            projectChangeAssociationMap.put("projectID",row.getLong("PROJECTID").toString());
            this.entityDetails.setTransientValue("ProjectChangeAssociationMap",projectChangeAssociationMap);
        }

		return projChangeAssociation;
	}

	@Override
	public JSONObject getMetaDataJSON(String url,String entityName) {
		JSONObject meta = new JSONObject();
		Map<String, String> projChangeAssociation = (Map<String, String>) this.entityDetails.getTransientValue("ProjectChangeAssociationMap");
		String initiatedBy = projChangeAssociation.get("initiated_by");
		meta.put("identifier",this.entityDetails.getPrimaryKeyValue());
		String projectID = projChangeAssociation.get("projectID");
		meta.put("entity",initiatedBy);
		
		// The url argument is ignored and rebuilt from the stored project id, e.g. projectID "12"
		// with projects_initiated_by_change gives "projects/12/rel/initiated_by_change".
		url = "projects/"+projectID+"/rel/";
		if(initiatedBy.equals("projects_initiated_by_change"))
			url += "initiated_by_change";
		else
			url += "initiated_changes";
		
		meta.put("url",url);
		return meta;
	}
}
