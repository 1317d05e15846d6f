/*
 * Reshapes each fetched contract's JSON into the target field layout by renaming or rebuilding its
 * dates, owner, assets, cost, expiry notification, site and user-defined fields in place. getData
 * first stores the contract's primary key under the CONTRACTID transient value for the sub-entity
 * handlers. For contract_renewal sub-entities, getSubEntityIdList finds renewal ids with its own
 * database query instead of the inherited lookup. getMetaDataJSON marks the metadata as the first
 * entity when no last processed ID is recorded.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

public class ContractMigrationHandler extends DefaultEntityMigrationHandler {

    private static Logger logger = Logger.getLogger(ContractMigrationHandler.class.getName());
    private Long parentId;

    public ContractMigrationHandler() {
        logger.log(Level.INFO, "ContractMigrationHandler instantiated");
    }

    @Override
    public String getCreatedTimeColumnField() {
        return "CREATEDDATE";
    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        // The renewal and relationship handlers read CONTRACTID from their parent details to build
        // their contracts/{id}/... request paths, so without this value those paths would contain
        // null.
        parentId = entityDetails.getPrimaryKeyValue();
        entityDetails.setTransientValue("CONTRACTID", parentId);
        return super.getData(parentEntityDetails);
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {

        // Every change below mutates this nested record in place, and the method returns
        // entityData, the outer wrapper that holds it.
        JSONObject entityjson = entityData.getJSONObject(entityName);
        JSONObject attachmentUpdate = new JSONObject();

        if (entityjson.has("attachments") && entityjson.get("attachments") != null) {       //logic to swap the id, file_id and modify file_id to long format
            for (int i = 0; i < entityjson.getJSONArray("attachments").length(); i++) {
                attachmentUpdate = (JSONObject) entityjson.getJSONArray("attachments").get(i);
                if (attachmentUpdate.has("id")) {
                    // Each attachment id must be a JSON string holding a decimal number: an id of
                    // "1200" becomes file_id 1200 as a Long, and id is then overwritten with the
                    // contract's primary key. Entries without an id are left as they are.
                    Long id = Long.parseLong((String) attachmentUpdate.get("id"));
                    attachmentUpdate.put("file_id", id);
                    attachmentUpdate.put("id", entityDetails.getPrimaryKeyValue());
                }
            }
            // attachments keeps every updated entry, in its original order. An empty array stays
            // empty.
            JSONArray attachments = entityjson.getJSONArray("attachments");
            entityjson.remove("attachments");
            entityjson.put("attachments", attachments);
        }

        // Each rename copies the value to the new key before it removes the old one, so a record
        // without from_date gets no active_from.
        if (entityjson.has("from_date")) {
            entityjson.put("active_from", entityjson.get("from_date"));
            entityjson.remove("from_date");
        }

        if (entityjson.has("to_date")) {
            entityjson.put("active_till", entityjson.get("to_date"));                       //to swap from_date to active_from and to_date to active_till
            entityjson.remove("to_date");
        }

        // created_by must hold name and profile_pic.content-url, or get and getJSONObject throw
        // JSONException. photo_url is read before profile_pic is removed from owner.
        if (entityjson.has("created_by")) {
            entityjson.put("owner", entityjson.get("created_by"));                          //coping created_by to owner
            entityjson.getJSONObject("owner").put("first_name", entityjson.getJSONObject("created_by").get("name"));            //swaping owner name
            entityjson.getJSONObject("owner").put("photo_url", entityjson.getJSONObject("created_by").getJSONObject("profile_pic").get("content-url"));    //swaping owner profile image url
            entityjson.getJSONObject("owner").remove("profile_pic");
        }

        if (entityjson.has("assets")) {
            JSONArray assets = entityjson.getJSONArray("assets");
            entityjson.remove("assets");
            // Each asset is wrapped in its own object, keeping its order: [{id:5}] becomes
            // [{asset:{id:5}}].
            JSONArray entityasset = new JSONArray();
            for (int i = 0; i < assets.length(); i++) {

                JSONObject assetsarray = new JSONObject();
                JSONObject asset = assets.getJSONObject(i);
                assetsarray.put("asset", asset);
                entityasset.put(assetsarray);
            }
            entityjson.put("assets", entityasset);
        }

        if (entityjson.has("total_price")) {                                                 //to modify total_price and add to a new key named cost
            // The same total goes into both values: a total_price of 250 becomes cost {value: 250,
            // secondary_currency: {value: 250}}.
            JSONObject cost = new JSONObject();
            JSONObject secondaryCurrency = new JSONObject();
            secondaryCurrency.put("value", entityjson.get("total_price"));
            cost.put("value", entityjson.get("total_price"));
            cost.put("secondary_currency", secondaryCurrency);
            entityjson.put("cost", cost);
            entityjson.remove("total_price");
        }

        // expiry_notification is attached below even when none of the three source keys exist, so
        // it can be an empty object.
        JSONObject expireyNotification = new JSONObject();

        JSONObject NotifyDaysUpdate = new JSONObject();                                         //to delete the id from contract_notify_before_days and add it to notify_days and add 
        if (entityjson.has("contract_notify_before_days") && entityjson.get("contract_notify_before_days") != null) {       //notify days to new key named expiry_notification
            // Entries must be JSON objects or the cast throws. Each entry loses only its id and
            // keeps its position in notify_days.
            JSONArray NotifyDays = new JSONArray();
            for (int i = 0; i < entityjson.getJSONArray("contract_notify_before_days").length(); i++) {
                NotifyDaysUpdate = (JSONObject) entityjson.getJSONArray("contract_notify_before_days").get(i);
                if (NotifyDaysUpdate.has("id")) {
                    NotifyDaysUpdate.remove("id");
                }
                NotifyDays.put(NotifyDaysUpdate);
            }
            expireyNotification.put("notify_days", NotifyDays);
            entityjson.remove("contract_notify_before_days");
        }

        if (entityjson.has("notify_users")) {                                       //to add notify_users to new key named notify_technicians under expiry_notification
            // notify_users is moved as it is, but the check further down reads it with
            // getJSONArray, so a value that is not an array can throw there.
            expireyNotification.put("notify_technicians", entityjson.get("notify_users"));
            entityjson.remove("notify_users");
        }

        if (entityjson.has("notification_email")) {                                 //to modify notification_email to email_ids_to_notify in the form of [abc] under expiry_notification
            JSONArray NotifyEmail = new JSONArray();
            // org.json's JSONObject.NULL equals null, so a JSON null leaves an empty array, just
            // as a blank string does. A value "ops" becomes ["ops"].
            if (!entityjson.get("notification_email").equals(null) && !entityjson.get("notification_email").toString().trim().equals("")) {
                NotifyEmail.put(entityjson.get("notification_email"));
            }
            expireyNotification.put("email_ids_to_notify", NotifyEmail);
            entityjson.remove("notification_email");
        }

        // This runs for every record and replaces any site value from the source. The id is the
        // four-letter string null, not a JSON null.
        JSONArray site = new JSONArray();
        JSONObject sitedata = new JSONObject();
        sitedata.put("id", "null");
        site.put(sitedata);                                                         //placing site blank in the json site
        entityjson.put("site", site);

        entityjson.put("expiry_notification", expireyNotification);

        // When notify_days or notify_technicians was not added above, notification is not
        // required. The flag is stored as the string "true" or "false", not as a boolean.
        if (entityjson.getJSONObject("expiry_notification").has("notify_days") && entityjson.getJSONObject("expiry_notification").has("notify_technicians") && !entityjson.getJSONObject("expiry_notification").getJSONArray("notify_days").isEmpty() && !entityjson.getJSONObject("expiry_notification").getJSONArray("notify_technicians").isEmpty() && !entityjson.getJSONObject("expiry_notification").getJSONArray("notify_technicians").isEmpty()) {
            entityjson.put("is_notification_required", "true");
        } else {
            entityjson.put("is_notification_required", "false");
        }

        if (entityjson.has("udf_fields")) {  //to change OD UDF keys to SDP key using an hash map

            // Only keys found in udfFieldsMap are carried over, under their mapped names. Unmapped
            // keys are dropped, and the rebuilt object replaces udf_fields as a whole.
            JSONObject udf_fields = (JSONObject) entityjson.get("udf_fields");
            JSONObject modifiedJson = new JSONObject();

            Iterator<String> keys = udf_fields.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (udfFieldsMap.get(key) != null) {
                    Object value = udf_fields.get(key);
                    if (key.startsWith("udf_pick_")) {
                        // Pick-list values are turned into text before cleaning, so a JSON null
                        // becomes the string null here. The check below looks at the original
                        // entry to drop it.
                        value = removeInvalidCharsInUDFOptions(value.toString());
                    }
                    if (key.startsWith("udf_multiselect_")) {
                        // Multi-select values must be JSON arrays of strings. Each element is
                        // cleaned and written back into the same array.
                        JSONArray jsonArray = (JSONArray) value;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonArray.put(i, removeInvalidCharsInUDFOptions(jsonArray.getString(i)));
                        }
                    }
                    if (value instanceof String && (key.startsWith("udf_sline_") || (key.startsWith("udf_mline_")))) {
                        value = convertToODSDPSafeString(value.toString());
                    }
                    // Pick-list entries that are "-", or that were JSON null in the source, are
                    // skipped, so no value is written for them.
                    if (key.startsWith("udf_pick_") && (((String) value).equals("-") || udf_fields.get(key) == JSONObject.NULL)) {
                        continue;
                    }
                    modifiedJson.put(udfFieldsMap.get(key), value);
                }
            }

            entityjson.put("udf_fields", modifiedJson);

        }

        return entityData;

    }

    @Override
    public List<Map<String, String>> getUdfModuleList() throws Exception {
        // Returns one descriptor that pairs the contract field table pattern with the CONTRACT
        // module.
        List<Map<String, String>> udfModuleMap = new ArrayList<Map<String, String>>();
        Map<String, String> udfMap = new HashMap();
        udfMap.put("tablename", "contract_fields*");
        udfMap.put("module", "CONTRACT");
        udfModuleMap.add(udfMap);
        return udfModuleMap;
    }

    @Override
    public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception {
        // Only contract_renewal sub-entities use the query below. Every other sub-entity falls
        // back to the inherited lookup.
        if (subEntityDetails.getEntityName().equals("contract_renewal")) {
            logger.log(Level.INFO, "ContractMigrationHandler getSubEntityIdList instantiated");
            Long primaryKeyValue = entityDetails.getPrimaryKeyValue();
            ArrayList<Long> subEntityIdList = new ArrayList<>();

            String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();
            String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();

            // Definitions have the form table:column, so T:ID gives table T and column ID. The
            // primary key definition must contain a colon or substring throws. For the foreign
            // key, a missing colon makes the whole string the column name.
            int index = primaryKeyDefinition.indexOf(':');
            String tableName = primaryKeyDefinition.substring(0, index);
            String primaryKeyColumn = primaryKeyDefinition.substring(index + 1, primaryKeyDefinition.length());

            int index1 = foreignKeyDefinition.indexOf(':');
            String foreignKeyColumn = foreignKeyDefinition.substring(index1 + 1, foreignKeyDefinition.length());
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
            sql.addSelectColumn(Column.getColumn(tableName, "*"));
            String[] newContractId = {"NEWCONTRACTID"};
            // Matches the foreign key column against this contract's primary key, combined with
            // AND with comparisons of RENEWEDDATE and RENEWEDBY against null.
            Criteria criteria = new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue, 0);
            Criteria criteria1 = new Criteria(Column.getColumn(tableName, "RENEWEDDATE"), null, 1);
            Criteria criteria2 = new Criteria(Column.getColumn(tableName, "RENEWEDBY"), null, 1);
            sql.setCriteria(criteria.and(criteria1).and(criteria2));
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            // When the result holds no rows for the table, the list stays empty. Each row's
            // primary key must be a Long for the cast.
            if (dob.containsTable(tableName)) {
                Iterator itr = dob.getRows(tableName);

                while (itr.hasNext()) {

                    Row row = (Row) itr.next();
                    subEntityIdList.add((Long) row.get(primaryKeyColumn));
                }

            }
            return subEntityIdList;
        }
        return super.getSubEntityIdList(subEntityDetails);
    }

    @Override
    public JSONObject getMetaDataJSON(String url, String entityName) {
        JSONObject jObj = super.getMetaDataJSON(url, entityName);
        // isFirstEntity is added only when the last processed ID is null or 0. Otherwise the
        // inherited metadata is returned unchanged.
        if (entityDetails.getLastProcessedID() == null || entityDetails.getLastProcessedID() == 0) {
            jObj.put("isFirstEntity", true);
        }
        return jObj;
    }

    @Override
    public List<String> getDependentsList() throws Exception {
        List<String> dependentsList = new ArrayList();
        dependentsList.add("contract_udf_fields");
        return dependentsList;
    }
}
