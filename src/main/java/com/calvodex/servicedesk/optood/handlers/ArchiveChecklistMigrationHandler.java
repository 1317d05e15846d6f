/*
 * Fetches one archived checklist through the migration utility and reshapes it into an
 * "arc_checklist" object for the target format. getData builds a search filter from the entity's
 * primary key and passes the response straight to getTransformedEntityData. That method renames
 * keys and maps status and field-type labels. It also folds each item's typed value into a single
 * cl_value. For each item it then reads the update time and updater id from
 * Arc_ModuleChecklistItem, using the query that getLastUpdatedBy fills in.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArchiveChecklistMigrationHandler extends DefaultEntityMigrationHandler{
	private static final Logger LOGGER = Logger.getLogger(ArchiveChecklistMigrationHandler.class.getName());
	
	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        // The search_fields pair asks for module "archive_checklist" with the id set to this
        // entity's primary key, so the response should hold just that one checklist.
        JSONObject list_info = new JSONObject();
        JSONObject search_fields = new JSONObject();
        search_fields.put("module", "archive_checklist");
        search_fields.put("id", this.entityDetails.getPrimaryKeyValue());
        list_info.put("search_fields", search_fields);
        // The raw response is transformed before it is returned, so callers of getData receive the
        // reshaped "arc_checklist" object, not the API payload.
        JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(this.entityDetails.getEntityName(), null, null, null, null, list_info, this.entityDetails.getApiFramework());
        return this.getTransformedEntityData(entityData);
    }
	@Override
	public String getPluralName() throws Exception {
		return "checklists";
	}
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		// Only element 0 of the archive_checklist array is used. If the key is missing or is not
		// an array, arcChecklist stays null and the method returns an empty object.
		JSONObject arcChecklist=(entityData.optJSONArray("archive_checklist")!=null)?(JSONObject) entityData.optJSONArray("archive_checklist").opt(0):null;
		JSONObject transformedData =new JSONObject();
		
		if(arcChecklist!=null) {
			arcChecklist.put("name",arcChecklist.opt("title"));
			arcChecklist.remove("title");
			// The checklist id arrives as a String and is parsed here. Long.parseLong throws
			// NumberFormatException when it is null or not numeric. The parsed value becomes the
			// CHECKLISTID filter in every per-item query.
			Long id=Long.parseLong((String)arcChecklist.opt("id"));
			
 			// "Verified" becomes true and "Not Verified" becomes false; any other status is left
 			// as it was. The second test cannot undo the first, because a Boolean true never
 			// equals "Not Verified".
 			if(arcChecklist.opt("status")!=null && arcChecklist.opt("status").equals("Verified")) {
				arcChecklist.put("status",true);		
			}
 			if(arcChecklist.opt("status")!=null && arcChecklist.opt("status").equals("Not Verified")) {
 				arcChecklist.put("status",false);
 			}
			JSONArray items=arcChecklist.optJSONArray("archive_checklist_items");
			JSONArray finalChecklistItem= new JSONArray();
			if(items!=null) {
				for (int i = 0; i < items.length(); i++) 
				{
					JSONObject checklistItem =items.optJSONObject(i);
					if(checklistItem!=null) {
					// Unlike the checklist id, the item id is cast straight to Long, so the
					// response must carry it as a number. It is stripped from the output but kept
					// for the database lookup. It must not be null, because it is unboxed into
					// getLastUpdatedBy's long parameter.
					Long checklistItemId= (Long)checklistItem.opt("id");
					checklistItem.remove("id");
					// isNull is true both for a missing key and for JSON null. In that case name
					// is null, and org.json's put with a null value drops the "name" key rather
					// than storing null.
					String name = checklistItem.isNull("fieldname") ? null : checklistItem.optString("fieldname"); 
					checklistItem.put("name",name!=null? convertToODSDPSafeString(name):null);
					checklistItem.remove("fieldname");
					String fieldType=(checklistItem.opt("field_type")!=null)?(String)checklistItem.opt("field_type"):null;
						// Numeric, Radio and Boolean are relabelled; any other type passes through
						// unchanged. The local fieldType keeps the source label, so the "Radio"
						// test for cl_value still matches after the rename.
						if(fieldType!=null && fieldType.equals("Numeric")) {
							checklistItem.put("field_type","Numeric Field");
						}
						if(fieldType!=null && fieldType.equals("Radio")) {
							checklistItem.put("field_type","Radio Button");
						}
						if(fieldType!=null && fieldType.equals("Boolean")) {
							checklistItem.put("field_type","Decision Box");
						}
				
					// cl_value takes the first usable source in order: non-empty text_value, then
					// bool_value, then non-empty long_value, otherwise JSON null. For example,
					// text_value "" with bool_value true gives "true". Radio text is cleaned like
					// the options below so it still matches them.
					if(!checklistItem.isNull("text_value") && !checklistItem.opt("text_value").equals("")) {
						checklistItem.put("cl_value", "Radio".equalsIgnoreCase(fieldType) ? removeInvalidCharsInUDFOptions(checklistItem.optString("text_value")) : convertToODSDPSafeString(checklistItem.optString("text_value")));
					}
					else if(checklistItem.opt("bool_value")!=null) {
						checklistItem.put("cl_value",checklistItem.opt("bool_value").toString());
					}
					else if(checklistItem.opt("long_value")!=null && !checklistItem.opt("long_value").toString().equals("")) {
						checklistItem.put("cl_value",checklistItem.opt("long_value").toString());
					}else {
						checklistItem.put("cl_value",JSONObject.NULL);
					}
					checklistItem.remove("long_value");
					checklistItem.remove("bool_value");
					checklistItem.remove("text_value");
					JSONArray removeInvalidChars = checklistItem.optJSONArray("options");
					JSONArray optionsArray = new JSONArray();
					// Options are rewritten only when present, and each entry must be a String or
					// the cast fails.
					if(removeInvalidChars != null) {
						for(int i1=0; i1< removeInvalidChars.length(); i1++) {
							optionsArray.put(removeInvalidCharsInUDFOptions((String) removeInvalidChars.get(i1)));
						}
						checklistItem.put("options", optionsArray);
					}
					checklistItem.put("is_enabled",true);
					checklistItem.put("order",checklistItem.opt("order")!=null?checklistItem.opt("order").toString():JSONObject.NULL);
					String tableName = "Arc_ModuleChecklistItem";
					String time = null;
					// One database query runs per checklist item, keyed by the checklist id and
					// the item id.
					SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
					sql = getLastUpdatedBy(tableName, id, checklistItemId,sql);
					DataObject db = DataAccessUtil.getInstance().get(sql);
					Row rowValue = db.getRow(tableName);
					time=rowValue.get("LASTUPDATEDTIME")!=null?rowValue.get("LASTUPDATEDTIME").toString():null;
					// The update time is wrapped as {"value": time}. The updater's name comes from
					// the response's last_updated_by, while the id comes from the LASTUPDATEDBY
					// column.
					checklistItem.put("updated_on",time!=null? new JSONObject().put("value", time):JSONObject.NULL);
					JSONObject last_updated_by= new JSONObject();
					last_updated_by.put("name", checklistItem.opt("last_updated_by"));
					last_updated_by.put("id", rowValue.get("LASTUPDATEDBY"));
					checklistItem.put("updated_by",last_updated_by);
					checklistItem.remove("last_updated_by");
					finalChecklistItem.put(checklistItem);
					}
					
				}
			}
			
			// Items that were not JSON objects are skipped, so checklistitems can be shorter than
			// the source array.
			arcChecklist.put("checklistitems", finalChecklistItem);
			arcChecklist.remove("archive_checklist_items");
			transformedData.put("arc_checklist", arcChecklist);
		}
		return transformedData;
	}
	/**
	 * Sets criteria on both CHECKLISTID and CHECKLISTITEMID from the given ids, adds four select
	 * columns to the passed query, and returns that same query object.
	 */
	private SelectQuery getLastUpdatedBy(String tableName, long id,long checklistItemId,SelectQuery sql) {

	    Criteria criteria = new Criteria(Column.getColumn(tableName, "CHECKLISTID"),Long.valueOf(id),0);
	    criteria = criteria.and(new Criteria(Column.getColumn(tableName, "CHECKLISTITEMID"),Long.valueOf(checklistItemId),0));
	    sql.setCriteria(criteria);
	    sql.addSelectColumn(Column.getColumn(tableName, "LASTUPDATEDTIME"));
	    sql.addSelectColumn(Column.getColumn(tableName, "LASTUPDATEDBY"));
	    sql.addSelectColumn(Column.getColumn(tableName, "CHECKLISTID"));
	    sql.addSelectColumn(Column.getColumn(tableName, "CHECKLISTITEMID"));
	    return sql;
	}
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception{
		ArrayList<String> list=new ArrayList<>();
		list.add("name");
		list.add("description");
		return list;
		}
	
}
