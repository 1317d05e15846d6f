/*
 * Migrates software types: the select query is limited to the six built-in type names, and the
 * transform step fills in a placeholder where a type's description is null or empty.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;

import org.json.JSONObject;

public class SoftwareTypeMigrationHandler extends DefaultEntityMigrationHandler {
	
	/**
	 * These names are passed as one array to the SOFTWARETYPE criteria, so only types whose name
	 * appears here are chosen.
	 */
	String[] odTypes = { "Excluded","Freeware","Managed","Prohibited","Shareware","UnIdentified" };
	
	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("SoftwareType","SOFTWARETYPE"),odTypes,9); 
		sql.setCriteria(cri);
		return super.getEntitySelectQuery(sql);
	}
	
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		
		JSONObject entityJSON = (JSONObject) entityData.get("software_type"); // NO I18N
		// A missing "description" key makes isNull true, so the "-" is added in that case too. An
		// empty string is replaced the same way.
		if (entityJSON.isNull("description") || entityJSON.get("description").equals("")) { // NO I18N
			entityJSON.remove("description"); // NO I18N
			entityJSON.put("description", "-"); // NO I18N
		}
		return entityData;
	}

	

}
