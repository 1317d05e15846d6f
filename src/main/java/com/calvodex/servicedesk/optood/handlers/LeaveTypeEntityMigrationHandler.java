package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;

/**
 * 
 * Extending DefaultEntityMigrationHandler class for Leave Type
 *
 */
public class LeaveTypeEntityMigrationHandler extends DefaultEntityMigrationHandler {
	
	/**
	 * 
	 * Method to define safe plain text fields for OD-SDP safe output
	 */
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		// Leave type name and description are the only fields in the safe plain-text list.
		ArrayList<String> toReturn = new ArrayList<String>();
		toReturn.add("name");
		toReturn.add("description");
		return toReturn;
	}
}
