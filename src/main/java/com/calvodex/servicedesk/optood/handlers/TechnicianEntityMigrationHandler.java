/*
 * Selects active users that have a linked technician record, counts them, pages through their IDs,
 * flags technicians without a primary email, and reshapes each technician's JSON before migration.
 * getTotalCount and getNextBatch use the same join chain (AaaUser, SDUser, PortalUsers,
 * PortalTechnicians) and the same filters, so the count agrees with what batching yields. Both
 * read the inherited migrationStatus. When it is RE_RUNNING, they use the failure count and failed
 * ID list held in entityDetails instead of querying. getNextBatch pages on the last processed ID
 * stored in entityDetails, which must advance between calls for paging to progress.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianEntityMigrationHandler extends DefaultEntityMigrationHandler {
    private static Logger logger = Logger.getLogger(TechnicianEntityMigrationHandler.class.getName());
    
    @Override
    public Long getTotalCount() throws Exception {
        Long totalCount = 0L;
        migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();

        // During a re-run only previously failed records are migrated, so the total is the stored
        // failure count rather than a fresh query.
        if(migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()) {
            return entityDetails.getFailureCount();
        }

        // Joins login account to service desk user to portal membership to technician record;
        // getNextBatch repeats this chain and these filters.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
        sql.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
        sql.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1));
        sql.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 1));
        Criteria cri = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
        cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
        cri = cri.and(new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 1));
        sql.setCriteria(cri);
        // The count is aliased back to USER_ID under table AaaUser, so the result shows up as the
        // USER_ID value of the first AaaUser row read below.
        Column col = Column.getColumn("AaaUser", "USER_ID").count();
        col.setColumnName("USER_ID");
        col.setTableAlias("AaaUser");
        sql.addSelectColumn(col);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if(dObj != null && dObj.containsTable("AaaUser")) {
            Row row = dObj.getFirstRow("AaaUser");
            // Going through toString converts whatever numeric type the count comes back as; if no
            // AaaUser row is returned the total stays 0.
            totalCount = Long.valueOf(row.get("USER_ID").toString());
        }

        return totalCount;
    }

    @Override
    public List<Long> getNextBatch() throws Exception {
        Long lastProcessedID = 0L;
        Criteria cri = null;
        List<Long> entityIdList = new ArrayList<>();
        migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();

        if(migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()) {
            entityIdList = entityDetails.getFailedIDs();
            int fromIndex = 0;
            if(entityDetails.getLastProcessedID() != null) {
                // indexOf gives -1 when the last processed ID is not in the failed list, so
                // fromIndex falls back to 0 and the re-run starts again from the first failed ID.
                fromIndex = entityIdList.indexOf(entityDetails.getLastProcessedID()) + 1;
            }
            // Returns up to 10 failed IDs after the last processed one, copied out of the subList
            // view. For example, failed IDs [5, 8, 9] with last processed 8 give fromIndex 2 and
            // the batch [9]. With last processed 9, fromIndex is 3 and the batch is empty.
            return new ArrayList<>(entityIdList.subList(fromIndex, Math.min(entityIdList.size(), fromIndex + 10)));
        }


        SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
        sql.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
        sql.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1));
        sql.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 1));
        // Sorting on USER_ID together with the criterion on the last processed ID lets each call
        // continue from where the previous batch ended, without offsets.
        sql.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "USER_ID"), false));
        // On the first call no ID has been processed yet, so no USER_ID bound is added.
        if(entityDetails.getLastProcessedID() != null) {
            lastProcessedID = entityDetails.getLastProcessedID();
            cri = new Criteria(Column.getColumn("AaaUser", "USER_ID"), lastProcessedID, 7);
        }
        Criteria criteria = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 1);
        // cri is still null when there is no last processed ID, so the technician criterion
        // becomes the root and the status filters chain onto it.
        cri = cri != null ? cri.and(criteria) : criteria;
        cri = cri.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0));
        cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        // Caps each fetched page at BATCH_SIZE rows.
        Range range = new Range(1, OPtoODConstants.BATCH_SIZE);
        sql.setRange(range);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if(dObj != null && dObj.containsTable("AaaUser")) {
            Iterator itr = dObj.getRows("AaaUser");
            while(itr.hasNext()) {
                Row row = (Row) itr.next();
                // The cast expects USER_ID to come back as a Long. The list stays empty when no
                // rows match.
                entityIdList.add((Long) row.get("USER_ID"));
            }
        }
        return entityIdList;
    }

    @Override
    public List<Map<String, String>> getUdfModuleList() throws Exception {
        // Both entries, TECHNICIAN and REQUESTER, point at the same UserAdditionalFields* table
        // pattern.
        List<Map<String, String>> udfModuleMap = new ArrayList<>();

        Map<String, String> udfMap = new HashMap<>();
        udfMap.put("module", "TECHNICIAN");
        udfMap.put("tablename", "UserAdditionalFields*");
        udfModuleMap.add(udfMap);

        Map<String, String> udfMap1 = new HashMap<>();
        udfMap1.put("module", "REQUESTER");
        udfMap1.put("tablename", "UserAdditionalFields*");
        udfModuleMap.add(udfMap1);

        return udfModuleMap;
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        // The parent transformation runs first; only its result is reshaped below.
        JSONObject entityJSON = super.getTransformedEntityData(entityData);
        if(entityJSON.has("technician")) {
            JSONObject userJSON = entityJSON.getJSONObject("technician");
            // Keys of user_udf_fields are renamed through the inherited udfFieldsMap. Keys without
            // a mapping are left out of the rebuilt object.
            if(userJSON.has("user_udf_fields")) {
                JSONObject udf_fields = (JSONObject) userJSON.get("user_udf_fields");
                JSONObject modifiedJson = new JSONObject();
                Iterator<String> keys = udf_fields.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (udfFieldsMap.get(key) != null) {
                        Object value = udf_fields.get(key);
                        if(key.startsWith("udf_pick_")) {
                            // Picklist values become strings with invalid option characters
                            // removed.
                            value = removeInvalidCharsInUDFOptions(value.toString());
                        }
                        if(key.startsWith("udf_multiselect_")) {
                            // A multi-select value must be a JSONArray, or the cast throws. Each
                            // element is cleaned in place, so the array inside the input JSON
                            // changes too.
                            JSONArray jsonArray = (JSONArray) value;
                            for(int i = 0 ; i < jsonArray.length() ; i++) {
                                jsonArray.put(i, removeInvalidCharsInUDFOptions(jsonArray.getString(i)));
                            }
                        }
                        if (value instanceof String && (key.startsWith("udf_sline_") || key.startsWith("udf_mline_"))) { // Single and multi line text values are converted to an OD-safe form
                           value = convertToODSDPSafeString(value.toString());
                            // A converted value equal to the text "null" is stored as JSON null
                            // rather than as a string.
                            if("null".equals(value)){
                                value = JSONObject.NULL;
                           }
                        }
                        modifiedJson.put(udfFieldsMap.get(key), value);
                    }
                }
                // The rebuilt object replaces the original, so only mapped, renamed keys reach the
                // output.
                userJSON.put("user_udf_fields", modifiedJson);
                entityJSON.put("technician", userJSON);
            }
        }

        if(entityJSON.has("technician")) {
            JSONObject userJSON = entityJSON.getJSONObject("technician");
            // Same renaming and cleaning for technician_udf_fields, except that converted line
            // text equal to "null" is kept as a string.
            if(userJSON.has("technician_udf_fields")) {
                JSONObject udf_fields = (JSONObject) userJSON.get("technician_udf_fields");
                JSONObject modifiedJson = new JSONObject();
                Iterator<String> keys = udf_fields.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (udfFieldsMap.get(key) != null) {
                        Object value = udf_fields.get(key);
                        if(key.startsWith("udf_pick_")) {
                            value = removeInvalidCharsInUDFOptions(value.toString());
                        }
                        if(key.startsWith("udf_multiselect_")) {
                            JSONArray jsonArray = (JSONArray) value;
                            for(int i = 0 ; i < jsonArray.length() ; i++) {
                                jsonArray.put(i, removeInvalidCharsInUDFOptions(jsonArray.getString(i)));
                            }
                        }
                        if (value instanceof String && (key.startsWith("udf_sline_") || key.startsWith("udf_mline_"))) { // Single and multi line text values are converted to an OD-safe form
                            value = convertToODSDPSafeString(value.toString());
                        }
                        modifiedJson.put(udfFieldsMap.get(key), value);
                    }
                }
                userJSON.put("technician_udf_fields", modifiedJson);
                entityJSON.put("technician", userJSON);
            }
        }

        return entityJSON;
    }

    @Override
    public JSONArray getPreValidationResults() throws Exception {
        JSONArray toReturnArray = new JSONArray();  
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SDUser"));
        sql.addJoin(new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, 1));
        sql.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        sql.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1));
        sql.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1));
        sql.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 1));
        // Compares the contact email against null, and uses the same PortalTechnicians criterion
        // as getTotalCount and getNextBatch.
        Criteria cri = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), null, 0);
        cri = cri.and(new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 1));
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        sql.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if(dObj != null && dObj.containsTable("SDUser")) {
            Iterator itr = dObj.getRows("SDUser");
            while(itr.hasNext()) {
                Row row = (Row) itr.next();
                JSONObject jObj = new JSONObject();
                // Each matched row becomes one error entry, keyed by user ID and titled with the
                // login name looked up for that ID.
                jObj.put("entity_id",row.getLong("USERID"));
                jObj.put("field_name","Primary Email ID");
                jObj.put("entity_title",(Object)ServiceDeskUtil.getInstance().getLoginNameFor(row.getLong("USERID")));
                jObj.put("message","Primary Email ID is mandatory for technician to migrate the data to OD");               
                toReturnArray.put(jObj);
            }
        }      
        return toReturnArray;
    }

    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        // Names the six technician JSON fields whose string values are to be converted to the
        // OD-safe form.
        ArrayList<String> toReturn= new ArrayList<>();

        toReturn.add("name");
        toReturn.add("first_name");
        toReturn.add("last_name");
        toReturn.add("login_name");
        toReturn.add("employee_id");
        toReturn.add("jobtitle");
        
        return toReturn;
    }

 	@Override
    public List<String> getDependentsList() throws Exception {
        // Entity names this migration lists as dependents: the technician UDF field entity and the
        // general UDF field entity.
        List<String> dependentsList = new ArrayList<>();
        dependentsList.add("technician_udf_field");
        dependentsList.add("udf_field");
        return dependentsList;
    }
}
