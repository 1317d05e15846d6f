/*
 * Migration handler for modes that marks name and description as plain text fields and puts a
 * MODENAME condition on the entity query before passing it to the parent.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModeMigrationHandler extends DefaultEntityMigrationHandler
{
	private static Logger logger = Logger.getLogger(ModeMigrationHandler.class.getName());
	public ModeMigrationHandler() {
		logger.log(Level.INFO, "ModeMigrationHandler instantiated");
	}

	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception 
	{
		ArrayList<String> list = new ArrayList<>();
		list.add("name");
		list.add("description");
		return list;
	}

	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
		// The criteria compares MODENAME with "E-Mail" and is in place before the parent builds on
		// the query.
		sql.setCriteria(new Criteria( Column.getColumn(entityTableName, "MODENAME"), "E-Mail", 1));
		return super.getEntitySelectQuery(sql);
	}
}
