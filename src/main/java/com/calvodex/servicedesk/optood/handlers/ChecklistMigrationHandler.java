/*
 * Reshapes a source "checklist" into a "checklist_template" record. The top-level title becomes
 * name and the timestamps are dropped. Each checklist item's udf_field moves to an "item" key,
 * with its display name converted, a deleted flag set and its field type renamed. created_by is
 * cut down to name and id.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChecklistMigrationHandler extends DefaultEntityMigrationHandler{

	@Override
	public String getEntityJsonName() throws Exception {
		return "checklist_template";
	}
	
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception{
		JSONArray checklistitems = null;
		JSONArray temparray =  new JSONArray();
		JSONObject item = null;
		JSONObject listitem = null;
		JSONObject tempentityData = new JSONObject();
		// Every later step works on this object. Without it, no checklist data is carried into the
		// result.
		JSONObject checklist_fields = entityData.optJSONObject("checklist");
		if(checklist_fields!=null){
			
			checklist_fields.put("name", checklist_fields.opt("title"));
			checklist_fields.remove("title");
			checklist_fields.remove("created_time");
			checklist_fields.remove("last_updated_by");
			checklist_fields.remove("last_updated_time");
			checklistitems = checklist_fields.optJSONArray("checklist_items");
			if(checklistitems != null){
				for (int i = 0; i < checklistitems.length(); i++) {
					listitem = checklistitems.optJSONObject(i);
					if(listitem!=null){
						listitem.remove("checklist");
						item = listitem.optJSONObject("udf_field");
						if(item!=null){
							// The item's own id is removed only when it has a udf_field; items
							// without one keep their id.
							listitem.remove("id");	
							
							String name = item.isNull("display_name")?null:item.optString("display_name");
							item.put("name", name!=null? convertToODSDPSafeString(name) : null );
							item.put("is_deleted", false);
							
							// Type names are matched exactly here, including case. Numeric, Radio
							// and Boolean are renamed, and any other type stays as it is.
							String fieldType = (String)item.opt("field_type");
							
							if(fieldType.equals("Numeric")){
								item.put("field_type","Numeric Field");
							}
							
							if(fieldType.equals("Radio")){
								item.put("field_type","Radio Button");
							}
							
							if(fieldType.equals("Boolean")){
								item.put("field_type","Decision Box");
							}
							
							item.remove("display_name");
							listitem.remove("udf_field");
						}
						listitem.put("item",item);
						// Each item is written at the same index it had in the source array.
						temparray.put(i, listitem);
					}
					checklist_fields.remove("checklist_items");
					checklist_fields.put("checklistitems",temparray);
				}
				// created_by is rebuilt with only its name and id, each null when the source has
				// no created_by.
				JSONObject createdBy = checklist_fields.optJSONObject("created_by");
				JSONObject new_json_obj = new JSONObject();
				new_json_obj.put("name", createdBy!=null ? createdBy.opt("name") : null);
				new_json_obj.put("id", createdBy!=null ? createdBy.opt("id") : null);
				checklist_fields.put("created_by",new_json_obj);
				
			}
		
			
		}
		tempentityData.put("checklist_template",checklist_fields);
		return tempentityData;
	}

	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		ArrayList<String> list=new ArrayList<String>();
		list.add("name");
		list.add("description");
		return list;
	}
}
