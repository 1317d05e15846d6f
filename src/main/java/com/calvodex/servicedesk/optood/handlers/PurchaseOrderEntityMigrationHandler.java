/*
 * Migrates purchase order records. For the "purchase_order" entity, getData calls the migration
 * util's getResponseJSON for the current primary key. It then stores that key and the entity name
 * as the transient values "PURCHASEORDER_ID" and "PURCHASE_ORDER" and hands off to the parent's
 * getData. getTransformedEntityData turns string attachment ids into numeric "file_id" fields and
 * rebuilds udf_fields under their mapped names, cleaning each value by type. The other overrides
 * supply the created-time column, the UDF table pattern and module, the dependent
 * "purchase_udf_field" entity and a first-entity flag in the metadata.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseOrderEntityMigrationHandler extends DefaultEntityMigrationHandler {

    private static Logger logger = Logger.getLogger(PurchaseOrderEntityMigrationHandler.class.getName());


    /**
     * Primary key of the purchase order last handled by getData; it is also published as the
     * "PURCHASEORDER_ID" transient value.
     */
    private Long parentID;

    private String parentName;


    public PurchaseOrderEntityMigrationHandler() {
        logger.log(Level.INFO, " PurchaseOrderEntityMigrationHandler instantiated");
    }

    @Override
    public String getCreatedTimeColumnField() {
        // Names DATEORDERED as the created-time column; appendCreatedTimeCriteria below returns
        // true for this handler.
        return "DATEORDERED";
    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        logger.log(Level.INFO, "PO getData() instantiated");
        // Only the "purchase_order" entity records the parent id and name; any other entity name
        // goes straight to super.getData.
        if (entityName.equals("purchase_order")) {
            OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, entityDetails.getPrimaryKeyValue(), null, null, null, null, entityDetails.getApiFramework());
            parentID = entityDetails.getPrimaryKeyValue();
            parentName = entityDetails.getEntityName();
            // These transient values are set before super.getData runs, so they are already on
            // entityDetails during that call.
            entityDetails.setTransientValue("PURCHASEORDER_ID", parentID);
            entityDetails.setTransientValue("PURCHASE_ORDER", parentName);

        }
        return super.getData(parentEntityDetails);
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        // getJSONObject throws if the payload has no object under entityName.
        JSONObject entityjson = entityData.getJSONObject(entityName);
        JSONObject attachmentUpdate = new JSONObject();
        if (entityjson.has("attachments") && entityjson.get("attachments") != null) {
            for (int i = 0; i < entityjson.getJSONArray("attachments").length(); i++) {
                // Each attachment must be a JSONObject whose "id" is a String; the object is
                // edited in place, so {"id":"301"} becomes {"file_id":301}.
                attachmentUpdate = (JSONObject) entityjson.getJSONArray("attachments").get(i);
                if (attachmentUpdate.has("id")) {
                    Long id = Long.parseLong((String) attachmentUpdate.get("id"));
                    attachmentUpdate.put("file_id", id);
                    attachmentUpdate.remove("id");
                }
            }
            // The array elements were already changed in place, so this removes the same array and
            // puts it back under "attachments".
            JSONArray attachments = entityjson.getJSONArray("attachments");
            entityjson.remove("attachments");
            entityjson.put("attachments", attachments);

        }
        if (entityjson.has("udf_fields")) {
            JSONObject udf_fields = (JSONObject) entityjson.get("udf_fields");
            // Collects only the UDF keys that have an entry in udfFieldsMap, each stored under its
            // mapped name; unmapped keys are dropped from the output.
            JSONObject modifiedJson = new JSONObject();
            Iterator<String> keys = udf_fields.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (udfFieldsMap.get(key) == null) {
                    continue;//skip fields with no mapping
                }
                Object value = udf_fields.get(key);
                if (key.startsWith("udf_pick_")) {
                    // Pick-list values are stringified before cleaning, so a JSON null turns into
                    // its text form here; it is filtered out further down.
                    value = this.removeInvalidCharsInUDFOptions(value.toString());
                }
                if (key.startsWith("udf_multiselect_")) {
                    // Multi-select values must be a JSONArray of strings; each option is cleaned
                    // and written back at the same index.
                    JSONArray jsonArray = (JSONArray) value;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonArray.put(i, this.removeInvalidCharsInUDFOptions(jsonArray.getString(i)));
                    }
                }
                if (key.startsWith("udf_decimal_")) {
                    // Decimal values become a cost object holding the same safe-string text twice:
                    // 12.5 becomes {"value":s,"secondary_currency":{"value":s}}, where s is the
                    // converted "12.5".
                    JSONObject cost = new JSONObject();
                    JSONObject secondaryCurrency = new JSONObject();
                    secondaryCurrency.put("value", this.convertToODSDPSafeString(value.toString()));
                    cost.put("secondary_currency", secondaryCurrency);
                    cost.put("value", this.convertToODSDPSafeString(value.toString()));
                    value = cost;
                }
                // Single-line and multi-line values are converted only when they are Strings;
                // other value types pass through unchanged.
                if (value instanceof String && (key.startsWith("udf_sline_") || key.startsWith("udf_mline_"))) {
                    value = this.convertToODSDPSafeString(value.toString());
                }
                if (key.startsWith("udf_pick_")) {
                    // A pick-list value of "-", or one that was JSON null in the source, is
                    // skipped, so it never reaches the mapped output.
                    if (((String) value).equals("-") || udf_fields.get(key) == JSONObject.NULL) {
                        continue;
                    }
                }
                modifiedJson.put(udfFieldsMap.get(key), value);
            }
            entityjson.put("udf_fields", modifiedJson);
        }
        return entityData;
    }

    @Override
    public List<Map<String, String>> getUdfModuleList() throws Exception {
        // Returns a single module entry that pairs the "purchaseorder_fields*" table pattern with
        // the PURCHASE module.
        List<Map<String, String>> udfModuleMap = new ArrayList();
        Map<String, String> udfMap = new HashMap();
        udfMap.put("tablename", "purchaseorder_fields*");
        udfMap.put("module", "PURCHASE");
        udfModuleMap.add(udfMap);
        return udfModuleMap;
    }

    @Override
    public JSONObject getMetaDataJSON(String url, String entityName) {

        JSONObject jObj = super.getMetaDataJSON(url, entityName);
        // When no last processed ID is recorded, or it is 0, the metadata is flagged as the first
        // entity.
        if (entityDetails.getLastProcessedID() == null || entityDetails.getLastProcessedID() == 0) {
            jObj.put("isFirstEntity", true);

        }

        return jObj;
    }

    @Override
    public List<String> getDependentsList() throws Exception {
        List<String> dependentsList = new ArrayList();
        // Declares "purchase_udf_field" as the only dependent entity.
        dependentsList.add("purchase_udf_field");
        return dependentsList;
    }

    @Override
    public Boolean appendCreatedTimeCriteria() {
        return true;
    }

}
