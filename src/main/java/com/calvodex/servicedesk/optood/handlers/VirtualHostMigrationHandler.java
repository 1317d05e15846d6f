/*
 * Prepares virtual host and virtual machine records for migration, and supplies the lookups the
 * inherited migration flow asks for. getTransformedEntityData edits the JSON held under the
 * handler's entityName in place: it tags the VM type, caps and cleans the hardware lists,
 * reconciles dates, normalises limits and remaps user-defined fields through the inherited
 * udfFieldsMap. getPreValidationResults reports virtual machines that have no host.
 * getSubEntityIdList reads child row ids for the current primary key, and joins cost factors for
 * the two cost sub-entities. The remaining overrides return fixed lists of UDF modules, dependents
 * and fields that need safe-string conversion.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class VirtualHostMigrationHandler extends DefaultEntityMigrationHandler{
private static Logger logger = Logger.getLogger(VirtualHostMigrationHandler.class.getName());
    
    public VirtualHostMigrationHandler(){
        logger.log(Level.INFO,"VirtualHostMigrationHandler instantiated");
    }
    
    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception{
        // The record sits in the wrapper under the key equal to entityName. Every edit below
        // changes that nested object, and the same wrapper object is returned at the end.
        JSONObject entityJSON = (JSONObject) entityData.get(entityName);
        // vm_type becomes 1 for virtual_host and 2 for virtual_machine, with the name matched in
        // any letter case; any other entity name gets no vm_type at all.
        if(entityName.equalsIgnoreCase("virtual_host")) {
            entityJSON.put("vm_type",new Integer(1));
        }
        if(entityName.equalsIgnoreCase("virtual_machine")){
            entityJSON.put("vm_type",new Integer(2));
        }
        // Copies org_serial_number into serial_number and then deletes the old key, so only
        // serial_number reaches the output.
        entityJSON.put("serial_number", entityJSON.get("org_serial_number"));
        entityJSON.remove("org_serial_number");
        // Only these hardware arrays are capped, and only when they hold more than 100 entries; a
        // missing field or a JSON null is left as it is.
        String[] fields = {"network_adapters", "processors", "memory_modules", "hard_disks", "logical_drives" , "physical_drives" , "printer_details",	"mouse", "video_card", "ports",	"usb_controllers"};
        for (String field : fields) {
            if (entityJSON.has(field) && entityJSON.get(field) != JSONObject.NULL) {
            JSONArray field_data = entityJSON.getJSONArray(field);
            if (field_data.length() > 100) {
                List<Object> list = field_data.toList();
                // subList(0, 99) keeps indices 0 to 98, so a 150-entry list becomes 99 entries,
                // while a list of exactly 100 is not touched.
                list = list.subList(0, 99);
                entityJSON.put(field, new JSONArray(list));
            }
            }
        }
        // Rebuilds the adapter list from the possibly capped array, copying only the adapters that
        // pass the address check into newData.
        JSONArray adapters = entityJSON.getJSONArray("network_adapters");
        JSONArray newData = new JSONArray();
        for(int count=0;count<adapters.length();count++){
            JSONObject data = adapters.getJSONObject(count);
            if(!data.getString("ip_address").equals("-")) {
                String ip_address = data.getString("ip_address");
                if (ip_address.split(",").length>1) {
                    data.put("ip_address", ip_address.split(",")[0]);
                }
                // A dhcp value other than true or false in any letter case, such as "yes" or "",
                // is replaced with "false"; a value like "True" is kept unchanged.
                if (!data.getString("dhcp").equalsIgnoreCase("true") && !data.getString("dhcp").equalsIgnoreCase("false")) {
                    data.put("dhcp","false");
                }
                newData.put(data);
            }
        }
        entityJSON.put("network_adapters",newData);
        // remove returns the old id value, so each monitor's id moves to index in a single step.
        JSONArray monitors = entityJSON.getJSONArray("monitors");
        for(int count=0;count<monitors.length();count++){
            JSONObject data = monitors.getJSONObject(count);
            data.put("index", data.remove("id"));
        }
        // When used_by_asset holds a value, the user and department fields are removed from the
        // output.
        if (entityJSON.has("used_by_asset") && entityJSON.get("used_by_asset") != JSONObject.NULL) {
            entityJSON.remove("user");
            entityJSON.remove("department");
        }
        // Drop expiry/warranty dates that fall before the acquisition date or warranty dates after the expiry date
        if(!entityJSON.has("acquisition_date") || entityJSON.get("acquisition_date") == JSONObject.NULL){
            // Without an acquisition date, only the two expiry dates are compared: a
            // warranty_expiry later than expiry_date removes warranty_expiry. Every date is read
            // from the value member of its date object.
            if(entityJSON.has("expiry_date") && entityJSON.get("expiry_date") != JSONObject.NULL && entityJSON.has("warranty_expiry") && entityJSON.get("warranty_expiry") != JSONObject.NULL){
                Long expiry_date = entityJSON.getJSONObject("expiry_date").getLong("value");
                Long warranty_expiry = entityJSON.getJSONObject("warranty_expiry").getLong("value");
                if(warranty_expiry > expiry_date){
                    entityJSON.remove("warranty_expiry");
                }
            }
        } else {
            // With an acquisition date, the later dates are checked against it. For example,
            // acquisition 1000, expiry 900 and warranty 950 removes expiry (900 < 1000) and also
            // warranty (950 < 1000).
            if(entityJSON.has("expiry_date") && entityJSON.get("expiry_date") != JSONObject.NULL){
                Long acquisition_date = entityJSON.getJSONObject("acquisition_date").getLong("value");               
                Long expiry_date = entityJSON.getJSONObject("expiry_date").getLong("value");
                if(expiry_date < acquisition_date){
                    entityJSON.remove("expiry_date");
                }
                if(entityJSON.has("warranty_expiry") && entityJSON.get("warranty_expiry") != JSONObject.NULL){
                    Long warranty_expiry = entityJSON.getJSONObject("warranty_expiry").getLong("value");
                    if(warranty_expiry < acquisition_date){
                        entityJSON.remove("warranty_expiry");
                    }
                    // This compares against the expiry value held in the local variable, even when
                    // expiry_date was removed from the record just above.
                    if(warranty_expiry > expiry_date){
                        entityJSON.remove("warranty_expiry");
                    }
                }
            } else if(entityJSON.has("warranty_expiry") && entityJSON.get("warranty_expiry") != JSONObject.NULL){
                Long acquisition_date = entityJSON.getJSONObject("acquisition_date").getLong("value");
                Long warranty_expiry = entityJSON.getJSONObject("warranty_expiry").getLong("value");
                if(warranty_expiry < acquisition_date){
                    entityJSON.remove("warranty_expiry");
                }
            }
        }

        /**
        * Map "unlimited" memory and CPU limits to -1.
        */
        if(entityJSON.has("memory_limit") && entityJSON.get("memory_limit") != JSONObject.NULL && entityJSON.get("memory_limit").equals("unlimited")){
            entityJSON.put("memory_limit", -1);
        }
        if(entityJSON.has("cpu_limit") && entityJSON.get("cpu_limit") != JSONObject.NULL && entityJSON.get("cpu_limit").equals("unlimited")){
            entityJSON.put("cpu_limit", -1);
        }

        // Builds a new workstation UDF object. Keys without a mapping in udfFieldsMap are dropped,
        // and the kept keys are stored under their mapped names.
        if(entityJSON.has("workstation_udf_fields")){
        JSONObject udf_fields = (JSONObject) entityJSON.get("workstation_udf_fields");
        JSONObject modifiedJson = new JSONObject();
        Iterator<String> keys = udf_fields.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if(udfFieldsMap.get(key) != null){
                Object value = udf_fields.get(key);
                // toString turns every pick value into a String, so a JSON null becomes the text
                // "null" and goes to the final branch rather than the non-string branch.
                if(key.startsWith("udf_pick_")){
                value = removeInvalidCharsInUDFOptions(value.toString());
                }
                if(key.startsWith("udf_multiselect_")) { //strip invalid characters from each multi-select option
                    // The array is changed in place and is still not a String, so the next check
                    // copies it across as it is.
                    JSONArray jsonArray = (JSONArray) value; 
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonArray.put(i, removeInvalidCharsInUDFOptions(jsonArray.getString(i)));
                    }
                }
                if(!(value instanceof String)){
                modifiedJson.put(udfFieldsMap.get(key), value);
                }
                else if(key.startsWith("udf_sline_") || key.startsWith("udf_mline_") ){
                value = convertToODSDPSafeString(value.toString());
                modifiedJson.put(udfFieldsMap.get(key), value);
                }
                else{
                // For pick fields, a "-" value or an original JSON null is left out, and other
                // strings are kept. The null test reads the original entry because value has
                // already been turned into text.
                if(!key.startsWith("udf_pick_") || (!((String)value).equals("-") && !(udf_fields.get(key) == JSONObject.NULL ))){
                modifiedJson.put(udfFieldsMap.get(key), value);
                }
                }
            }
        }
        entityJSON.put("workstation_udf_fields", modifiedJson);
        }

        // Applies the same mapping and cleaning rules as the workstation block to the udf_fields
        // object.
        if(entityJSON.has("udf_fields")){
        JSONObject udf_fields = (JSONObject) entityJSON.get("udf_fields");
        JSONObject modifiedJson = new JSONObject();
        Iterator<String> keys = udf_fields.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if(udfFieldsMap.get(key) != null){
                Object value = udf_fields.get(key);
                if(key.startsWith("udf_pick_")){
                value = removeInvalidCharsInUDFOptions(value.toString());
                }
                if(key.startsWith("udf_multiselect_")) { //strip invalid characters from each multi-select option
                    JSONArray jsonArray = (JSONArray) value; 
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonArray.put(i, removeInvalidCharsInUDFOptions(jsonArray.getString(i)));
                    }
                }
                if(!(value instanceof String)){
                modifiedJson.put(udfFieldsMap.get(key), value);
                }
                else if(key.startsWith("udf_sline_") || key.startsWith("udf_mline_") ){
                value = convertToODSDPSafeString(value.toString());
                modifiedJson.put(udfFieldsMap.get(key), value);
                }
                else{
                if(!key.startsWith("udf_pick_") || (!((String)value).equals("-") && !(udf_fields.get(key) == JSONObject.NULL ))){
                modifiedJson.put(udfFieldsMap.get(key), value);
                }
                }
            }
        }
        entityJSON.put("udf_fields", modifiedJson);
        }
        
        return entityData;
    }
    
    @Override
    public List<Map<String,String>> getUdfModuleList() throws Exception{
        // Returns two entries in this order, resource then workstation, each giving a module name
        // and its table name pattern.
        List<Map<String,String>> udfModuleMap = new ArrayList<>();
        Map<String,String> udfMap = new HashMap<>();
        udfMap.put("module" , "resource");
        udfMap.put("tablename" , "Resource_Fields*");
        udfModuleMap.add(udfMap);
        
        Map<String,String> udfMap1 = new HashMap<>();
        udfMap1.put("module", "workstation");
        udfMap1.put("tablename", "Workstation_Fields*");
        udfModuleMap.add(udfMap1);
        
        return udfModuleMap;
    }
    
    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception{
        // Lists only the name attribute for this entity, building a new list on each call.
        ArrayList<String> list = new ArrayList<>();
        list.add("name");
        return list;
    }

    @Override
    public JSONArray getPreValidationResults() throws Exception{
        JSONArray toReturnArray = new JSONArray();
        // Only virtual_machine is checked; every other entity gets an empty array.
        if(this.entityName.equalsIgnoreCase("virtual_machine")){
            // Selects VMInfo rows whose HOSTID criteria compares to null, joined to SystemInfo on
            // WORKSTATIONID so the workstation name is available in the same result.
            SelectQuery sql = new SelectQueryImpl(Table.getTable("VMInfo"));
            sql.addSelectColumn(Column.getColumn("VMInfo", "HOSTID"));
            sql.addSelectColumn(Column.getColumn("VMInfo", "WORKSTATIONID"));
            sql.addJoin(new Join("VMInfo", "SystemInfo", new String[]{"WORKSTATIONID"}, new String[]{"WORKSTATIONID"}, 2));
            sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
            sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"));
            sql.setCriteria(new Criteria(Column.getColumn("VMInfo", "HOSTID"), null, 0));
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            if(dObj != null && dObj.containsTable("VMInfo")){
                Iterator itr = dObj.getRows("VMInfo");
                while(itr.hasNext()){
                    Row row = (Row)itr.next();
                    JSONObject jObj = new JSONObject();
                    jObj.put("entity_id", row.getLong("WORKSTATIONID"));
                    // The title comes from the SystemInfo row in the same result whose
                    // WORKSTATIONID matches. Each hostless virtual machine produces exactly one
                    // error entry.
                    jObj.put("entity_title", dObj.getRow("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), row.getLong("WORKSTATIONID"), 0)).getString("WORKSTATIONNAME"));
                    jObj.put("field_name", "Virtual Host");
                    jObj.put("message", "Virtual Host is mandatory for adding Virtual Machine in OD");
                    toReturnArray.put(jObj);
                }
            }
        }
        return toReturnArray;
    }

    @Override
    public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception{
        logger.log(Level.INFO,"DefaultEntityMigrationHandler getSubEntityIdList instantiated");
        // Reads the sub-entity rows whose foreign key equals this entity's primary key value, and
        // returns their primary key values.
        Long primaryKeyValue = entityDetails.getPrimaryKeyValue();
        ArrayList<Long> subEntityIdList = new ArrayList<>();
        String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();
        String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();
        // 58 is the character code of ':', so definitions are read as table:column; "T:ID" gives
        // table T and column ID. Only the column part of the foreign key definition is used, and
        // it is applied to the primary key's table.
        int index = primaryKeyDefinition.indexOf(58);
        String tableName = primaryKeyDefinition.substring(0, index);
        String primaryKeyColumn = primaryKeyDefinition.substring(index+1, primaryKeyDefinition.length());
        int index1 = foreignKeyDefinition.indexOf(58);
        String foreignKeyColumn = foreignKeyDefinition.substring(index1+1, foreignKeyDefinition.length());
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "*"));
        Criteria criteria = new Criteria(Column.getColumn(tableName, foreignKeyColumn),primaryKeyValue,0);
        // For the two cost sub-entities, the rows are joined to ResourceCostFactor and also
        // filtered on COSTFACTORDESC against "Purchase Cost".
        if(subEntityDetails.getEntityName().equalsIgnoreCase("virtual_host_cost") || subEntityDetails.getEntityName().equalsIgnoreCase("virtual_machine_cost")){
            sql.addSelectColumn(Column.getColumn("ResourceCostFactor", "*"));
            sql.addJoin(new Join(tableName, "ResourceCostFactor", new String[]{"RESOURCECOSTFACTORID"}, new String[]{"RESOURCECOSTFACTORID"}, 1));
            criteria = criteria.and(new Criteria(Column.getColumn("ResourceCostFactor", "COSTFACTORDESC"),"Purchase Cost",1));
        }
        sql.setCriteria(criteria);
        RelationalAPI.getInstance().getSelectSQL(sql);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        // When no rows match, the list comes back empty. Each value is cast to Long, so the
        // primary key column must hold long values.
        if (dob.containsTable(tableName)) {
            Iterator itr = dob.getRows(tableName);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                subEntityIdList.add((Long) row.get(primaryKeyColumn));
            }
        }
        return subEntityIdList;
    }

    @Override
    public List<String> getDependentsList() throws Exception{
        // Names the two UDF field entities this entity depends on: the asset one, then the
        // workstation one.
        List<String> dependentsList = new ArrayList<>();
        dependentsList.add("asset_udf_field");
		dependentsList.add("workstation_udf_field");
        return dependentsList;
    }
}
