/*
 * Converts exported workstation records into the shape the target expects, and supplies the
 * queries and lists that the inherited migration flow calls for this entity.
 * getTransformedEntityData edits one record's JSON in place: it trims hardware arrays, cleans
 * network adapters and monitors, drops dates that break ordering, and renames custom-field keys
 * through the inherited udfFieldsMap. getEntitySelectQuery narrows the parent query before passing
 * it to the superclass. getSubEntityIdList reads the parent's key from the inherited entityDetails
 * to fetch child row ids.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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

public class WorkstationMigrationHandler extends DefaultEntityMigrationHandler {
    private static Logger logger = Logger.getLogger(WorkstationMigrationHandler.class.getName());

    public WorkstationMigrationHandler() {
        logger.log(Level.INFO, "WorkstationMigrationHandler instantiated");
    }

    /**
     * Works on the object held under the inherited entityName key and returns the same outer
     * object it was given, so callers see every edit.
     */
    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        JSONObject entityJSON = (JSONObject) entityData.get(entityName);
        entityJSON.put("vm_type", new Integer(0));
        entityJSON.put("serial_number", entityJSON.get("org_serial_number"));
        entityJSON.remove("org_serial_number");
        // Any of these arrays with more than 100 entries is cut to its first 99 entries; fields
        // that are absent or JSON null are skipped.
        String[] fields = {"network_adapters", "processors", "memory_modules", "hard_disks", "logical_drives", "physical_drives", "printer_details", "mouse", "video_card", "ports", "usb_controllers"};
        for (String field: fields) {
            if(entityJSON.has(field) && entityJSON.get(field) != JSONObject.NULL) {
                JSONArray field_data = entityJSON.getJSONArray(field);
                if (field_data.length() > 100) {
                    List<Object> list = field_data.toList();
                    list = list.subList(0, 99);
                    entityJSON.put(field, new JSONArray(list));//Trunc
                }
            }
        }
        // network_adapters and monitors must be present as arrays, or org.json's getJSONArray
        // throws.
        JSONArray adapters = entityJSON.getJSONArray("network_adapters");
        JSONArray newData = new JSONArray();
        for (int count = 0; count < adapters.length(); count++) {
            JSONObject data = adapters.getJSONObject(count);
            if (!data.getString("ip_address").equals("-")) {
                String ip_address = data.getString("ip_address");
                if (ip_address.split(",").length > 1) {
                    data.put("ip_address", ip_address.split(",")[0]);
                }
                // A dhcp value other than true or false in any case, e.g. "Yes", becomes "false".
                if (!data.getString("dhcp").equalsIgnoreCase("true") && !data.getString("dhcp").equalsIgnoreCase("false")) {
                    data.put("dhcp", "false");
                }
                newData.put(data);
            }
        }
        entityJSON.put("network_adapters", newData);
        JSONArray monitors = entityJSON.getJSONArray("monitors");
        for (int count = 0; count < monitors.length(); count++) {
            JSONObject data = monitors.getJSONObject(count);
            // Renames each monitor's id key to index, keeping its value.
            data.put("index", data.remove("id"));
        }
        // When the record points at a using asset, user and department are removed.
        if(entityJSON.has("used_by_asset") && entityJSON.get("used_by_asset") != JSONObject.NULL){
            entityJSON.remove("user");
            entityJSON.remove("department");
        }
        // Only the first branch whose dates are all present runs, and it compares the value fields
        // of the date objects. E.g. acquisition 100, expiry 200, warranty 250: expiry stays,
        // warranty is removed because 250 > 200.
        if(entityJSON.has("acquisition_date") && entityJSON.get("acquisition_date") != JSONObject.NULL
                && entityJSON.has("expiry_date") &&  entityJSON.get("expiry_date") != JSONObject.NULL){
            Long acquisition_date = entityJSON.getJSONObject("acquisition_date").getLong("value");
            Long expiry_date = entityJSON.getJSONObject("expiry_date").getLong("value");
            if(expiry_date < acquisition_date)
                entityJSON.remove("expiry_date");
            // Uses the expiry read above even if that date was just removed.
            if(entityJSON.has("warranty_expiry") && entityJSON.get("warranty_expiry") != JSONObject.NULL){
                Long warranty_expiry = entityJSON.getJSONObject("warranty_expiry").getLong("value");
                if(warranty_expiry < acquisition_date)
                    entityJSON.remove("warranty_expiry");
                if(warranty_expiry > expiry_date)
                    entityJSON.remove("warranty_expiry");
            }
        }
        else if(entityJSON.has("expiry_date") &&  entityJSON.get("expiry_date") != JSONObject.NULL
                && entityJSON.has("warranty_expiry") && entityJSON.get("warranty_expiry") != JSONObject.NULL){
            Long expiry_date = entityJSON.getJSONObject("expiry_date").getLong("value");
            Long warranty_expiry = entityJSON.getJSONObject("warranty_expiry").getLong("value");
            if(warranty_expiry > expiry_date)
                entityJSON.remove("warranty_expiry");
        }
        else if(entityJSON.has("acquisition_date") && entityJSON.get("acquisition_date") != JSONObject.NULL
                && entityJSON.has("warranty_expiry") && entityJSON.get("warranty_expiry") != JSONObject.NULL){
            Long acquisition_date = entityJSON.getJSONObject("acquisition_date").getLong("value");
            Long warranty_expiry = entityJSON.getJSONObject("warranty_expiry").getLong("value");
            if(warranty_expiry < acquisition_date)
                entityJSON.remove("warranty_expiry");
        }

        // Keeps only keys found in udfFieldsMap and stores each under its mapped name. Pick values
        // and each multiselect element go through removeInvalidCharsInUDFOptions, single and multi
        // line strings go through convertToODSDPSafeString, and a pick value of "-" is dropped.
        if(entityJSON.has("workstation_udf_fields")) {
            JSONObject udf_fields = (JSONObject) entityJSON.get("workstation_udf_fields");
            JSONObject modifiedJson = new JSONObject();
            Iterator<String> keys = udf_fields.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (udfFieldsMap.get(key) != null) {
                    Object value = udf_fields.get(key);

                    if (key.startsWith("udf_pick_")) {
                        value = removeInvalidCharsInUDFOptions(value.toString());
                    }
                    if (key.startsWith("udf_multiselect_")) {
                        JSONArray jsonArray = (JSONArray) value;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonArray.put(i, removeInvalidCharsInUDFOptions(jsonArray.getString(i)));
                        }
                    }
                    if (value instanceof String && (key.startsWith("udf_sline_") || key.startsWith("udf_mline_")))
                        value = convertToODSDPSafeString(value.toString());

                    if(key.startsWith("udf_pick_") && (((String) value).equals("-") || udf_fields.get(key) == JSONObject.NULL))
                        continue;

                    modifiedJson.put(udfFieldsMap.get(key), value);
                }
            }
            entityJSON.put("workstation_udf_fields", modifiedJson);
        }

        // Same key mapping and cleaning as the workstation custom fields above, applied to the
        // general udf_fields object.
        if(entityJSON.has("udf_fields")) {
            JSONObject udf_fields = (JSONObject) entityJSON.get("udf_fields");
            JSONObject modifiedJson = new JSONObject();
            Iterator<String> keys = udf_fields.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (udfFieldsMap.get(key) != null) {
                    Object value = udf_fields.get(key);

                    if(key.startsWith("udf_pick_"))
                        value = removeInvalidCharsInUDFOptions(value.toString());
                    if(key.startsWith("udf_multiselect_")) {
                        JSONArray jsonArray = (JSONArray) value;
                        for (int i = 0; i < jsonArray.length(); i++)
                            jsonArray.put(i, removeInvalidCharsInUDFOptions(jsonArray.getString(i)));
                    }
                    if (value instanceof String && (key.startsWith("udf_sline_") || key.startsWith("udf_mline_")))
                        value = convertToODSDPSafeString(value.toString());

                    if (key.startsWith("udf_pick_") && (((String) value).equals("-") || udf_fields.get(key) == JSONObject.NULL))
                        continue;

                    modifiedJson.put(udfFieldsMap.get(key), value);
                }
            }
            entityJSON.put("udf_fields", modifiedJson);
        }
        return entityData;
    }
    /**
     * Names two custom-field modules, resource and workstation, each paired with a table name
     * pattern that ends in '*'.
     */
    @Override
    public List<Map<String, String>> getUdfModuleList() throws Exception {
        List<Map<String, String>> udfModuleMap = new ArrayList<>();

        Map<String, String> udfMap = new HashMap<String, String>();
        udfMap.put("module", "resource");
        udfMap.put("tablename", "Resource_Fields*");
        udfModuleMap.add(udfMap);

        Map<String, String> udfMap1 = new HashMap<String, String>();
        udfMap1.put("module", "workstation");
        udfMap1.put("tablename", "Workstation_Fields*");
        udfModuleMap.add(udfMap1);
        return udfModuleMap;
    }
    /**
     * name is the only field listed here.
     */
    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        ArrayList<String> list = new ArrayList<>();
        list.add("name");
        return list;
    }
    /**
     * Adds joins to VMInfo and VMHosts on WORKSTATIONID so the criteria can test for missing
     * matches, then lets the superclass finish the query.
     */
    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception
    {
        sql.addJoin(new Join(entityTableName, "VMInfo", new String[]{"WORKSTATIONID"}, new String[]{"WORKSTATIONID"}, 1));
        sql.addJoin(new Join(entityTableName, "VMHosts", new String[]{"WORKSTATIONID"}, new String[]{"WORKSTATIONID"}, 1));

        // Keep only workstations that are neither virtual machines nor VM hosts
        Criteria cri = new Criteria(Column.getColumn("VMInfo", "HOSTID"),null, 0);
        cri = cri.and(new Criteria(Column.getColumn("VMHosts", "WORKSTATIONID"),null,0));
        // setCriteria is called before super.getEntitySelectQuery, so the superclass receives the
        // query with this filter in place.
        sql.setCriteria(cri);

        return super.getEntitySelectQuery(sql);
    }
    /**
     * Each definition is a "Table:Column" string. E.g. "T:ID" gives table T and key column ID.
     * Only the column part of the foreign key definition is used, and both strings need a ':' or
     * substring throws. Ids are returned in row order, and the list is empty when no rows match.
     */
    @Override
    public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception
    {
        logger.log(Level.INFO, "DefaultEntityMigrationHandler getSubEntityIdList instantiated");
        Long primaryKeyValue = entityDetails.getPrimaryKeyValue();
        ArrayList<Long> subEntityIdList = new ArrayList<Long>();
        String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();
        String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();

        int index = primaryKeyDefinition.indexOf(':');
        String tableName = primaryKeyDefinition.substring(0, index);
        String primaryKeyColumn = primaryKeyDefinition.substring(index + 1, primaryKeyDefinition.length());

        int index1 = foreignKeyDefinition.indexOf(':');
        String foreignKeyColumn = foreignKeyDefinition.substring(index1 + 1, foreignKeyDefinition.length());

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "*"));

        // Selects child rows whose foreign key column equals the parent's primary key value.
        Criteria criteria = new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue, 0);

        // For workstation_cost rows, joins ResourceCostFactor and ANDs a condition on
        // COSTFACTORDESC against "Purchase Cost" onto the key match.
        if(subEntityDetails.getEntityName().equalsIgnoreCase("workstation_cost")){
            sql.addSelectColumn(Column.getColumn("ResourceCostFactor","*"));
            sql.addJoin(new Join(tableName, "ResourceCostFactor", new String[]{"RESOURCECOSTFACTORID"}, new String[]{"RESOURCECOSTFACTORID"}, 1));
            criteria = criteria.and(new Criteria(Column.getColumn("ResourceCostFactor", "COSTFACTORDESC"), "Purchase Cost", 1));
        }
        sql.setCriteria(criteria);

        RelationalAPI.getInstance().getSelectSQL(sql);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if (dob.containsTable(tableName)) {
            Iterator itr = dob.getRows(tableName);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                // Each primary key value is cast to Long, so the column must hold Long values.
                subEntityIdList.add((Long) row.get(primaryKeyColumn));
            }
        }
        return subEntityIdList;
    }
    /**
     * Lists asset_udf_field and workstation_udf_field as this entity's dependents.
     */
    @Override
    public List<String> getDependentsList() throws Exception {
        List<String> dependentsList = new ArrayList<>();
        dependentsList.add("asset_udf_field");
        dependentsList.add("workstation_udf_field");
        return dependentsList;
    }
}
