/*
 * Limits the asset states fetched for migration to a fixed set of five state descriptions, and
 * also lists name and description as its safe-string fields.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;

import java.util.ArrayList;

public class AssetStateMigrationHandler extends DefaultEntityMigrationHandler{    
	
	String[] states = {"In Store", "In Use", "In Repair", "Expired", "Disposed"};
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception{
		ArrayList<String> list=new ArrayList<>();
		list.add("name");		
		list.add("description");
		return list;
		}
	
	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception{
		// Replaces any criteria already on sql with a STATEDESC test against the states array,
		// then lets the base handler finish the query.
		sql.setCriteria(new Criteria(Column.getColumn(this.entityTableName, "STATEDESC"), states, 9));
		return super.getEntitySelectQuery(sql);
	}

}
