/*
 * Migrates checklist item definitions, stored as additional fields, into the target's
 * "item_detail" form. The select query limits source rows to the Checklist_Fields table, and
 * getData fetches each field through the additional_fields API. getTransformedEntityData maps the
 * field type to its target name and adds the constraints for that type. Name and description are
 * the fields listed for safe-string conversion.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChecklistItemMigrationHandler extends  DefaultEntityMigrationHandler{

	private static final Logger LOGGER = Logger.getLogger(ChecklistItemMigrationHandler.class.getName());

	public ChecklistItemMigrationHandler() {
		LOGGER.info("ChecklistItemMigrationHandler Instantiated");
	}

	@Override
	public String getEntityJsonName() throws Exception {
		return "item_detail";
	}

	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {

		// Filters the TABLENAME column against Checklist_Fields before the base class completes
		// the query.
		sql.setCriteria(new Criteria(Column.getColumn(entityTableName, "TABLENAME"),"Checklist_Fields", 0));

		return super.getEntitySelectQuery(sql);
	}

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception{
		LOGGER.log(Level.INFO,"ChecklistItemMigrationHandler getData() instantiated");

		// The parent details passed in are not used; the record is looked up by this handler's own
		// primary key.
		JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON("additional_fields", entityDetails.getPrimaryKeyValue(), null, null, null, null, entityDetails.getApiFramework());

		return getTransformedEntityData(entityData);
	}

	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception{

		LOGGER.log(Level.INFO,"ChecklistItemMigrationHandler getTransformedEntityData() instantiated");
		JSONArray constraints = new JSONArray();
		JSONObject itemDetailsJSON = new JSONObject();
		// When the response has no additional_field, the method returns an empty object.
		JSONObject checkListItems = entityData.optJSONObject("additional_field");
		
		if(checkListItems != null){
			
			checkListItems.put("deleted", false);
			
			// The type is read once, before any rewrite. The branches below therefore compare
			// against the source type, and a renamed value cannot match a later branch. The
			// comparisons ignore case.
			String checklistItemsType = checkListItems.optString("field_type");

			if(checklistItemsType != null && checklistItemsType.equalsIgnoreCase("Boolean")){
				
				checkListItems.put("field_type","Decision Box");
			}
			
			if(checklistItemsType != null && checklistItemsType.equalsIgnoreCase("Single Line")){
				
				// Single Line keeps its type name but gets length limits from 0 to 250.
				JSONObject cons = new JSONObject();
				cons.put("constraint_value", 0);
				cons.put("constraint_name", "min_length");
				constraints.put(cons);
				cons = new JSONObject();
				cons.put("constraint_value", 250);
				cons.put("constraint_name", "max_length");
				constraints.put(cons);
			}
			
			if(checklistItemsType != null && checklistItemsType.equalsIgnoreCase("Numeric")){
				
				checkListItems.put("field_type","Numeric Field");
				JSONObject cons = new JSONObject();
				// The range value ":" is written unchanged for every numeric item.
				cons.put("constraint_value", ":");
				cons.put("constraint_name", "num_range");
				constraints.put(cons);
				
			}
			
			if(checklistItemsType != null && checklistItemsType.equalsIgnoreCase("Radio")){
				
				/* Removing option ids and invalid characters in option names */
				checkListItems.put("field_type","Radio Button");
				
				JSONArray allowed_values = checkListItems.optJSONArray("allowed_values");
				if(allowed_values!=null){
		        	JSONObject optionsJson = null;
		        	for(int i=0;i<allowed_values.length();i++){
		        		optionsJson = (JSONObject)allowed_values.get(i);
		        		// Option ids are dropped and each name is passed through
		        		// removeInvalidCharsInUDFOptions. The array is changed in place and then
		        		// written back.
		        		optionsJson.remove("id");
		        		optionsJson.put("name", removeInvalidCharsInUDFOptions(optionsJson.optString("name")));
		        	}
				}
				
				checkListItems.put("allowed_values",allowed_values);
			}
			
			// Constraints are written for every item, as an empty array for Boolean, Radio and any
			// type not handled above.
			checkListItems.put("constraints", constraints);
			itemDetailsJSON.put("item_detail", checkListItems);
		}
		return itemDetailsJSON;
	}

	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		ArrayList<String> list=new ArrayList<String>();
		list.add("name");
		list.add("description");
		return list;
	}
}
