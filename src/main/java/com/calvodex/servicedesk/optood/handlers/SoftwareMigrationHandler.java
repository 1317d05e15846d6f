/*
 * Supplies the migration handler for software entities, and its only filter keeps software rows
 * whose type id is the one the repository returns for "Managed". The transform step gives back the
 * entity data it receives, and HTML handling is limited to the "images" field.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;

import java.util.ArrayList;

import org.json.JSONObject;

public class SoftwareMigrationHandler extends DefaultEntityMigrationHandler {
	
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		JSONObject entityJSON = (JSONObject) entityData.get("software"); // NO I18N
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SoftwareList"));
			Criteria c = new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"), (Long)entityJSON.getLong("id"), 0);
			sql.setCriteria(c);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entityData;
	}

	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
		// The type id is looked up by the name "Managed" on every call, so the filter depends on
		// that name existing in the software repository.
		Criteria cri = new Criteria(Column.getColumn("SoftwareList","SOFTWARETYPEID"),(new SoftwareRepository()).getSoftwareTypeId("Managed"),0);
		sql.setCriteria(cri);
		// The parent builds the final query on top of the criteria set here.
		return super.getEntitySelectQuery(sql);
	}
	
	@Override
	public ArrayList<String> getHTMLFieldNames() {
		// Only "images" is treated as an HTML field for software.
		ArrayList<String> htmlFieldNames = new ArrayList<String>();
		htmlFieldNames.add("images");
		return htmlFieldNames;
	}
}
