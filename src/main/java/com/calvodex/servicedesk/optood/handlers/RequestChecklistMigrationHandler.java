/*
 * Turns a module checklist record into a "checklist" payload. getTransformedEntityData renames
 * title to name and maps the status "Verified" or "Not Verified" to a boolean. For each checklist
 * item it folds the typed value into cl_value and trims last_updated_by to name and id. It then
 * queries ModuleChecklistItem joined to ColumnAliases, using addSelectQueryForItemDetails. The
 * item gets either a reference by COLUMNALIASESID or, when no alias id is found, an inline
 * definition marked deleted. The result holds only the "checklist" key, and it is an empty object
 * when "module_checklist" is absent. getPluralName and getEntityJsonName supply "checklists" and
 * "checklist".
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestChecklistMigrationHandler extends DefaultEntityMigrationHandler {


    @Override
    public String getPluralName() throws Exception {
        return "checklists";
    }

    @Override
    public String getEntityJsonName() throws Exception {
        return "checklist";
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        JSONObject entityJSON = new JSONObject();
        // optJSONObject returns null when "module_checklist" is missing or not an object, which
        // leads to the empty result.
        JSONObject checklist = entityData.optJSONObject("module_checklist");
        if (checklist != null) {
            checklist.put("name", checklist.opt("title"));
            checklist.remove("title");

            // Any status other than these two strings is left unchanged.
            if (!(checklist.opt("status") == null) && checklist.opt("status").equals("Not Verified")) {
                checklist.put("status", false);
            }
            else if (!(checklist.opt("status") == null) && checklist.opt("status").equals("Verified")) {
                checklist.put("status", true);
            }


            // The items are edited in place, so the same array is later stored under
            // "checklistitems".
            JSONArray checklistItems = checklist.optJSONArray("checklist_items");
            if (checklistItems.length() != 0) {
                for (int i = 0; i < checklistItems.length(); i++) {
                    JSONObject item = checklistItems.optJSONObject(i);
                    // Elements that are not JSON objects are left untouched.
                    if (item != null) {
                        item.remove("checklist");
                        String fieldType = item.opt("field_type") != null ? (String) item.opt("field_type") : null;
                        if(fieldType != null && fieldType.equalsIgnoreCase("Single Line")) {
                            // Single Line text goes through the safe-string conversion; optString
                            // reads a missing text_value as an empty string.
                            String text_value = item.optString("text_value") == null && item.isNull("text_value")?null: this.convertToODSDPSafeString(item.optString("text_value"));
                                item.put("cl_value", text_value);
                            
                        
                        } else if( fieldType != null && fieldType.equalsIgnoreCase("Radio")) {
                            String text_value = item.optString("text_value") == null && item.isNull("text_value")?null: this.removeInvalidCharsInUDFOptions(item.optString("text_value"));
                            item.put("cl_value", text_value);
                        } else if(fieldType != null && fieldType.equalsIgnoreCase("Boolean") && item.opt("bool_value") != null) {
                            item.put("cl_value", item.opt("bool_value").toString());
                        } else if(fieldType != null && fieldType.equalsIgnoreCase("Numeric") ){
                            // Numeric items copy long_value directly; in org.json, put with a null
                            // value removes the key, so a missing long_value leaves cl_value
                            // unset.
                            item.put("cl_value", item.opt("long_value"));
                        }else{
                                item.put("cl_value", JSONObject.NULL);
                            }
                        // The per-type source fields are dropped once their value has been folded
                        // into cl_value.
                        item.remove("text_value");
                        item.remove("long_value");
                        item.remove("bool_value");
                        item.remove("field_type");
                        // last_updated_by is cut down to name and id; a value that is not an
                        // object is kept as it is.
                        JSONObject last_updated_by = item.optJSONObject("last_updated_by");
                        JSONObject newJson = new JSONObject();
                        if (last_updated_by != null){
                            newJson.put("name", last_updated_by.opt("name"));
                            newJson.put("id", last_updated_by.opt("id"));
                            item.put("last_updated_by",newJson);                          
                        }

                        long id=0;
                        JSONObject temp = new JSONObject();
                        String tableName="ModuleChecklistItem";
                        SelectQuery selectQuery ;
                        // The item "id" must be a numeric String, or parseLong and the cast fail.
                        Long checklistItemId = Long.parseLong((String) item.opt("id"));
                        selectQuery = new SelectQueryImpl(Table.getTable(tableName));
                        selectQuery = addSelectQueryForItemDetails(selectQuery, tableName, checklistItemId);
                        DataObject db=DataAccessUtil.getInstance().get(selectQuery);
                        if(db!=null) {
                            // A COLUMNALIASESID in the joined ColumnAliases row becomes the item
                            // reference id; without that row or value the id stays 0.
                            Row firstRow = db.getRow("ColumnAliases");
                            
                            id = firstRow != null && firstRow.get("COLUMNALIASESID") != null ? Long.parseLong(String.valueOf(firstRow.get("COLUMNALIASESID"))) : 0L;
                            temp.put("id",id);
                            // With no alias id, the item is sent as an inline definition, built
                            // from the ModuleChecklistItem row and flagged "deleted".
                            if(id == 0){
                                String field_type = "";
                                firstRow = db.getRow(tableName);
                                JSONObject itemDetails = new JSONObject();
                                itemDetails.put("name", this.convertToODSDPSafeString((String) firstRow.get("FIELDNAME")));
                                field_type = firstRow != null ? (String) firstRow.get("FIELD_TYPE") : null;
                                if(fieldType != null && field_type.equalsIgnoreCase("Radio")) {
                                    field_type = "Radio Button";
                                    // OPTIONS loses its first and last character and is split on
                                    // commas, and each piece loses its own outer characters. For
                                    // example, ["A","B"] gives the options A and B.
                                    String options=(String) firstRow.get("OPTIONS");
                                    options = options.substring(1, options.length()-1);
                                    String strArray[] = options.split(",");
                                    JSONArray  radioBtnOptions = new JSONArray();
                                        
                                    for(int j=0;j < strArray.length;j++){
                                        JSONObject jsonObject = new JSONObject();
                                        strArray[j] = strArray[j].substring(1, strArray[j].length()-1);
                                        jsonObject.put("name", this.convertToODSDPSafeString(strArray[j]));
                                        radioBtnOptions.put(j,jsonObject);
                                    }
                                    itemDetails.put("allowed_values",radioBtnOptions);
                                    
                                }else if(fieldType != null && field_type.equalsIgnoreCase("Boolean")) {
                                    // Boolean and Numeric types are renamed for the target; other
                                    // types keep their stored FIELD_TYPE text.
                                    field_type = "Decision Box";
                                }
                                else if(fieldType != null && field_type.equalsIgnoreCase("Numeric")) {
                                    field_type = "Numeric Field";
                                }
                                itemDetails.put("field_type",field_type);
                                itemDetails.put("deleted", "true");
                                item.put("item",itemDetails);
                            }
                            else{
                                item.put("item",temp);
                            }
                            // The source id and fieldname are replaced by the item reference, and
                            // every migrated item is marked enabled.
                            item.remove("id");
                            item.remove("fieldname");
                            item.put("is_enabled",true);
                            String time = null;
                            // updated_on is taken from LASTUPDATEDTIME on the first
                            // ModuleChecklistItem row, wrapped as {"value": time}, or as JSON null
                            // when there is no time.
                            firstRow = db.getFirstRow(tableName);
                            time = firstRow.get("LASTUPDATEDTIME") != null ? firstRow.get("LASTUPDATEDTIME").toString() : null ;
                            item.put("updated_on", new JSONObject().put("value", time != null ? time : JSONObject.NULL));
                            // updated_by takes the trimmed last_updated_by object; if that is
                            // absent, opt returns null and updated_by is not set.
                            item.put("updated_by", item.opt("last_updated_by"));
                            item.remove("last_updated_time");
                            item.remove("last_updated_by");
                        
                        }
                    }
                }
            }
            // Renames "checklist_items" to "checklistitems" on the checklist object.
            checklist.remove("checklist_items");
            checklist.put("checklistitems", checklistItems);
            entityJSON.put("checklist", checklist);
        }
        return entityJSON;
    }
    /**
     * Adds the item and alias columns to the given query and limits it to one CHECKLISTITEMID. It
     * joins ColumnAliases on FIELDNAME against ALIASNAME, only for aliases whose TABLENAME is
     * Checklist_Fields. It returns the same query object it was given.
     */
    private SelectQuery addSelectQueryForItemDetails(SelectQuery selectQuery, String tableName, long checklistItemId) {
        
        selectQuery.addSelectColumn(Column.getColumn(tableName, "CHECKLISTITEMID"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "FIELDNAME"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "CHECKLISTITEMID"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "FIELD_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "OPTIONS"));
        selectQuery.addSelectColumn(Column.getColumn(tableName, "LASTUPDATEDTIME"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
        Criteria criteria = new Criteria(Column.getColumn(tableName, "CHECKLISTITEMID"), Long.valueOf(checklistItemId), 0);
        selectQuery.setCriteria(criteria);
        Criteria joinCriteria = new Criteria(Column.getColumn(tableName, "FIELDNAME"), Column.getColumn("ColumnAliases", "ALIASNAME"), 0);
        joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Checklist_Fields", 0));
        selectQuery.addJoin(new Join(Table.getTable(tableName), Table.getTable("ColumnAliases"), joinCriteria, 1));
        return selectQuery;
    }

    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		// Lists the checklist fields that are given the safe-string treatment.
		ArrayList<String> list = new ArrayList<String>();
		list.add("name");		
        list.add("description");		
        list.add("comments");		
        list.add("help_text");		
		return list;
	}

}
