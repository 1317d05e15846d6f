/*
 * Serves organization roles tied to groups. Single-record fetches and queries that pass through
 * applyScopingRulesForSelectQuery get a criteria on OrgRoles.ASSOCIATEDENTITY with value "GROUP",
 * ANDed ahead of the base criteria. When data is converted for writing, the RoleDefinition row
 * takes its ROLEID from the OrgRoles ORGROLEID, so both rows share one ID.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

public class SupportGroupRolesHandler extends OrgRolesHandler {
	
	public SupportGroupRolesHandler(Entity entity) {
		super(entity);
	}
	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest operation) throws Exception{
		super.applyScopingRulesForSelectQuery(query, operation);
		query.setCriteria(new Criteria(Column.getColumn("OrgRoles", "ASSOCIATEDENTITY"), "GROUP", 0).and(query.getCriteria()));
	}
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception{
		SelectQuery query = super.getSelectQueryForEntityGet(id);
		query.setCriteria(new Criteria(Column.getColumn("OrgRoles", "ASSOCIATEDENTITY"), "GROUP", 0).and(query.getCriteria()));
		return query;
	}
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dataObject=super.convertToDO(apiRequest);
		Row row=dataObject.getRow("RoleDefinition");
		// Relies on the base conversion having produced a RoleDefinition row and an OrgRoles
		// ORGROLEID value.
		row.set("ROLEID", dataObject.getFirstValue("OrgRoles", "ORGROLEID"));
		return dataObject; 
	}   
    
}
