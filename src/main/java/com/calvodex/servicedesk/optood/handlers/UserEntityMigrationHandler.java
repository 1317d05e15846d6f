/*
 * Migrates service-desk users who are not technicians, in batches, into requester records.
 * getNextBatch picks the next page of user IDs, or a slice of previously failed IDs during a
 * re-run. It also marks resigned and system default users in deletedUserIDs and loads their JSON
 * into deletedUserList, so getData can answer for them from that list instead of from the parent
 * handler. The caller must therefore fetch a batch before asking for any entity's data in it.
 * Other overrides supply UDF metadata, rename and clean UDF values, list safe-string fields and
 * run pre-migration checks on email, phone and mobile values.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps per-batch state in its two instance fields, so one instance should serve one migration
 * run, with getData calls following the getNextBatch call for the same batch.
 */
public class UserEntityMigrationHandler extends DefaultEntityMigrationHandler {

    private static Logger logger = Logger.getLogger(UserEntityMigrationHandler.class.getName());
    /**
     * JSON user records for the current batch's resigned and system default users. It is replaced
     * by the list API result and then extended by addSystemDefaultUser, and getJSONObjectForUser
     * reads it.
     */
    private JSONArray deletedUserList = new JSONArray();
    /**
     * IDs from the latest batch that getData must answer from deletedUserList. It is rebuilt on
     * every getNextBatch call.
     */
    private ArrayList<Long> deletedUserIDs = new ArrayList<>();

    /**
     * During a re-run the total is the inherited failure count, not a database count. Otherwise it
     * counts every non-technician user row, each with its SDUser row.
     */
    @Override
    public Long getTotalCount() throws Exception {
        Long totalCount = 0L;
        migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
        // The status is read again on every call instead of being cached, so a switch to
        // re-running takes effect on the next count.
        if (migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()) {
            return entityDetails.getFailureCount();
        }

        logger.log(Level.INFO, "UserEntityMigrationHandler getTotalCount() instantiated");
        SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
        sql.addJoin(new Join("AaaUser", "SDUser",
                new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
        sql.addJoin(new Join("SDUser", "PortalUsers",
                new String[]{"USERID"}, new String[]{"USERID"}, 1));
        sql.addJoin(new Join("PortalUsers", "PortalTechnicians",
                new String[]{"ID"}, new String[]{"ID"}, 1));

        sql.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "USER_ID"), true));
        // Only users that are not technicians
        Criteria cri = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 0);
        sql.setCriteria(cri);

        sql.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sql.addSelectColumn(Column.getColumn("SDUser", "*"));
        logger.log(Level.INFO, "DefaultEntityMigrationHandler getTotalCount sql ::::::"+sql.toString());
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        // An empty or missing result leaves the count at zero rather than returning null.
        if (dObj != null && dObj.containsTable("AaaUser") && !dObj.isEmpty()) {
            totalCount = (long) dObj.size("AaaUser");
        }

        return totalCount;
    }

    /**
     * Returns the IDs to migrate next and, as a side effect, refreshes deletedUserIDs and possibly
     * deletedUserList for the same IDs. It throws if the list API call for resigned users fails.
     */
    @Override
    public List<Long> getNextBatch() throws Exception {
        logger.log(Level.INFO, "UserEntityMigrationHandler getNextBatch() instantiated");
        Long lastProcessedID = 0L;
        Criteria cri = null;
        List<Long> entityIdList = new ArrayList<>();
        List<Long> reRunBatch = null;

        migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
        // Re-run mode walks the stored failed IDs in slices of ten, resuming after the last
        // processed one. For example, with failed IDs [5, 9, 12, 20] and last processed ID 9,
        // indexOf gives 1, so fromIndex is 2 and the slice is [12, 20]. If the last processed ID
        // is not in the list, indexOf returns -1 and the slice starts at index 0.
        if (migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()) {
            entityIdList = entityDetails.getFailedIDs();
            int fromIndex = 0;
            if (entityDetails.getLastProcessedID() != null) {
                fromIndex = entityIdList.indexOf(entityDetails.getLastProcessedID()) + 1;
            }
            reRunBatch = new ArrayList<>(entityIdList.subList(fromIndex, Math.min(entityIdList.size(), (fromIndex + 10))));
            // An empty slice is returned at once with no database query, meaning no failed IDs are
            // left after the last processed one.
            if (reRunBatch.isEmpty()) {
                return reRunBatch;
            }
            // A fresh list is needed here because entityIdList still refers to the list from
            // getFailedIDs, and the row loop below would otherwise append to it.
            entityIdList = new ArrayList<>();
        }

        // Reset per batch so IDs marked in an earlier batch are not treated as deleted here.
        deletedUserIDs = new ArrayList<>();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
        sql.addJoin(new Join("AaaUser", "SDUser",
                new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
        sql.addJoin(new Join("SDUser", "PortalUsers",
                new String[]{"USERID"}, new String[]{"USERID"}, 1));
        sql.addJoin(new Join("PortalUsers", "PortalTechnicians",
                new String[]{"ID"}, new String[]{"ID"}, 1));

        sql.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "USER_ID"), false));

        if (reRunBatch != null) {
            // A re-run looks up only the failed IDs of this batch.
            cri = new Criteria(Column.getColumn("AaaUser", "USER_ID"), reRunBatch.toArray(), 8);
        } else if (entityDetails.getLastProcessedID() != null) {
            lastProcessedID = entityDetails.getLastProcessedID();
            // A normal run filters on the last processed user ID so that each call moves to the
            // next page; with no ID yet, only the technician filter applies.
            cri = new Criteria(Column.getColumn("AaaUser", "USER_ID"), lastProcessedID, 7);
        }

        Criteria criteria = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 0);
        // The non-technician condition is always combined in, so a re-run ID that now belongs to a
        // technician is not fetched here.
        cri = (cri != null) ? cri.and(criteria) : criteria;
        sql.setCriteria(cri);

        sql.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sql.addSelectColumn(Column.getColumn("SDUser", "*"));
        // PortalUsers columns are selected so that each user's STATUS can be checked in the loop
        // below.
        sql.addSelectColumn(Column.getColumn("PortalUsers", "*"));

        // Fetches at most BATCH_SIZE rows (or the re-run batch size), starting from the first row
        // that matches.
        Range range = new Range(1, (reRunBatch != null) ? reRunBatch.size() : OPtoODConstants.BATCH_SIZE);
        sql.setRange(range);
        logger.log(Level.INFO, "DefaultEntityMigrationHandler getNextBatch sql ::::::"+sql.toString());
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        // In re-run mode these IDs are collected but not returned; the loop still matters because
        // it fills deletedUserIDs for the slice.
        if (dObj != null && dObj.containsTable("AaaUser")) {
            Iterator itr = dObj.getRows("AaaUser");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                entityIdList.add((Long) row.get("USER_ID"));
                Row portalUsersRow = dObj.getRow("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), row.get("USER_ID"), 0));
                // Resigned users and system default users (fixed creation time) are fetched separately
                if ((portalUsersRow != null && "RESIGNED".equals((portalUsersRow.getString("STATUS")))) || (1096278446000L == row.getLong("CREATEDTIME"))) {
                    // For example, a user whose PortalUsers status is RESIGNED, or whose
                    // CREATEDTIME equals the fixed system value, is added here. Every other user
                    // goes through the parent handler in getData.
                    deletedUserIDs.add(row.getLong("USER_ID"));
                }
            }
        }
        if (deletedUserIDs != null) {
            logger.log(Level.INFO, "UserEntityMigration Handler getNextBatch() deletedUserIDs -->"+deletedUserIDs.toString());
        }
        // The API call and the system default lookup run only when this batch holds at least one
        // such user; otherwise deletedUserList is left as it was.
        if (deletedUserIDs.size() > 0) {
            JSONObject chJObj = new JSONObject();
            chJObj.put("field", "id");
            chJObj.put("condition", "is");
            chJObj.put("logical_operator", "AND");
            // The child condition narrows the status search to exactly the IDs found in this
            // batch.
            chJObj.put("value", deletedUserIDs.toArray());

            JSONArray chArray = new JSONArray();
            chArray.put(chJObj);

            JSONObject searchJSON = new JSONObject();
            searchJSON.put("field", "status");
            searchJSON.put("value", "RESIGNED");
            searchJSON.put("condition", "is");
            searchJSON.put("children", chArray);

            JSONObject listInfo = new JSONObject();
            listInfo.put("row_count", deletedUserIDs.size());
            listInfo.put("start_index", 1);
            listInfo.put("search_criteria", searchJSON);
            // Fetches resigned users in this batch through the list API, with room for every ID in
            // deletedUserIDs. Only users whose status is RESIGNED and whose ID is in deletedUserIDs are
            // returned.
            APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("user", listInfo, null, null, false, false);
            // Any status other than SUCCESS aborts the whole batch with an exception that lists
            // the affected IDs.
            if (!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                logger.log(Level.INFO, "Exception  : "+apiRequest.er.getResultJSON(EntityOperation.GET));
                throw new Exception("Exception while trying to fetch deleted user data for user ID : "+deletedUserIDs);
            }
            logger.log(Level.INFO, "UserEntityMigration Handler deletedUserList Updated");
            // The API result replaces the list outright, so resigned users from an earlier batch
            // are dropped before the system default users are appended.
            deletedUserList = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONArray("users");
            if (deletedUserList != null) {
                logger.log(Level.INFO, "UserEntityMigration Handler deletedUserList-->"+deletedUserList.toString());
            }
            addSystemDefaultUser();
        }
        // The failed-ID slice is returned as is, even for IDs that no longer matched the query.
        return (reRunBatch != null) ? reRunBatch : entityIdList;
    }

    /**
     * Builds JSON records for all system default users, matched by their shared creation time, and
     * appends them to deletedUserList. It then rewrites created_time for any list entry that
     * matches a resigned user in the database. It needs deletedUserList to be set by the caller
     * beforehand, and it fetches all such users, not just those in the current batch.
     */
    private void addSystemDefaultUser() throws Exception {

        logger.log(Level.INFO, "UserEntityMigration Handler addSystemDefaultUser() instantiated");
        SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
        sql.addJoin(new Join("AaaUser", "SDUser",
                new String[]{"USER_ID"}, new String[]{"USERID"}, 1));

        // System default users share this fixed creation time
        sql.setCriteria(new Criteria(Column.getColumn("AaaUser", "CREATEDTIME"), 1096278446000L, 0));
        sql.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sql.addSelectColumn(Column.getColumn("SDUser", "*"));
        logger.log(Level.INFO, "UserEntityMigration Handler addSystemDefaultUser() sql :::::::::"+sql.toString());
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        // Both tables must be present, and each user row is paired with its SDUser row by ID;
        // users without one are skipped.
        if (dObj != null && dObj.containsTable("AaaUser") && dObj.containsTable("SDUser")) {
            Iterator itr = dObj.getRows("AaaUser");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Row sdRow = dObj.getRow("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), row.get("USER_ID"), 0));
                if (sdRow != null) {
                    JSONObject jObj = new JSONObject();
                    // Missing optional columns become JSONObject.NULL, so each built record
                    // carries every key with an explicit null.
                    if (sdRow.get("EMPLOYEEID") != null) {
                        jObj.put("employee_id", sdRow.get("EMPLOYEEID"));
                    } else {
                        jObj.put("employee_id", JSONObject.NULL);
                    }
                    jObj.put("id", row.get("USER_ID"));
                    // "name" comes from the AaaUser FIRST_NAME column, while "first_name" comes
                    // from the SDUser FIRSTNAME column below.
                    jObj.put("name", row.get("FIRST_NAME"));
                    if (sdRow.get("LASTNAME") != null) {
                        jObj.put("last_name", sdRow.get("LASTNAME"));
                    } else {
                        jObj.put("last_name", JSONObject.NULL);
                    }
                    if (sdRow.get("MIDDLENAME") != null) {
                        jObj.put("middle_name", sdRow.get("MIDDLENAME"));
                    } else {
                        jObj.put("middle_name", JSONObject.NULL);
                    }
                    jObj.put("type", "User");
                    if (sdRow.get("FIRSTNAME") != null) {
                        jObj.put("first_name", sdRow.get("FIRSTNAME"));
                    } else {
                        jObj.put("first_name", JSONObject.NULL);
                    }
                    jObj.put("profile_pic_url", JSONObject.NULL);
                    jObj.put("is_user_anonymized", false);
                    JSONObject createdTime = new JSONObject();
                    createdTime.put("value", row.get("CREATEDTIME"));
                    // created_time is an object holding the raw stored value and a display string
                    // formatted for the current user through getTimeAsString.
                    createdTime.put("display_value", ServiceDeskUtil.getInstance().getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) row.get("CREATEDTIME"), "N/A"));
                    jObj.put("created_time", createdTime);
                    // Because the list lookup returns the first matching id, a user already in the
                    // API result keeps that earlier entry.
                    deletedUserList.put(jObj);
                }
            }
        }
        // This pass covers API entries and system default entries alike, and it is skipped when
        // the list is empty.
        if (deletedUserList.length() > 0) {

            SelectQuery delSql = new SelectQueryImpl(Table.getTable("PortalUsers"));
            delSql.addJoin(new Join("PortalUsers", "AaaUser",
                    new String[]{"USERID"}, new String[]{"USER_ID"}, 1));

            delSql.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
            delSql.addSelectColumn(Column.getColumn("PortalUsers", "STATUS"));
            delSql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            delSql.addSelectColumn(Column.getColumn("AaaUser", "CREATEDTIME"));
            // The query loads every resigned user, not only this batch's users; entries are
            // matched by id in the loop below.
            delSql.setCriteria(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "RESIGNED", 0));
            DataObject delDO = DataAccessUtil.getInstance().get(delSql);

            for (int index = 0; index < deletedUserList.length(); index++) {
                JSONObject jObj = deletedUserList.getJSONObject(index);
                Row row = delDO.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), jObj.get("id"), 0));
                // Entries with no resigned row, such as system default users that are not
                // resigned, keep the created_time they already had.
                if (row != null) {
                    JSONObject createdTime = new JSONObject();
                    createdTime.put("value", row.get("CREATEDTIME"));
                    createdTime.put("display_value", ServiceDeskUtil.getInstance().getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) row.get("CREATEDTIME"), "N/A"));
                    jObj.put("created_time", createdTime);
                }
            }
        }
        if (deletedUserList != null) {
            logger.log(Level.INFO, "UserEntityMigration Handler addSystemDefaultUser() deletedUserList-->"+deletedUserList.toString());
        }
    }

    /**
     * Declares a single UDF source, the REQUESTER module, whose table name is given with a
     * trailing asterisk.
     */
    @Override
    public List<Map<String, String>> getUdfModuleList() throws Exception {
        List<Map<String, String>> udfModuleMap = new ArrayList<>();
        Map<String, String> udfMap = new HashMap<>();
        udfMap.put("module", "REQUESTER");
        udfMap.put("tablename", "UserAdditionalFields*");
        udfModuleMap.add(udfMap);
        return udfModuleMap;
    }

    /**
     * Collects the FIELD_ID of every field mapping whose entity API name is "orguser" or "user",
     * and returns a criteria that matches those IDs against ColumnAliases.COLUMNALIASESID.
     */
    @Override
    public Criteria getUDFCriteria() throws Exception {
        logger.log(Level.INFO, "UserEntityMigration Handler getUDFCriteria() instantiated");
        SelectQuery sql = new SelectQueryImpl(Table.getTable("EntityDefinition"));
        sql.addJoin(new Join("EntityDefinition", "EntityFieldMapping",
                new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 1));

        sql.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
        sql.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));
        sql.addSelectColumn(Column.getColumn("EntityFieldMapping", "*"));

        Criteria cri = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "orguser", 0);
        cri = cri.or(new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "user", 0));
        logger.log(Level.INFO, "UserEntityMigration Handler getUDFCriteria() sql :::::::::"+sql.toString());
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        ArrayList<Long> fieldIDArr = new ArrayList<>();
        // With no mappings the list stays empty and the criteria is built from an empty array.
        if (dObj.containsTable("EntityFieldMapping")) {
            Iterator itr = dObj.getRows("EntityFieldMapping");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                fieldIDArr.add(row.getLong("FIELD_ID"));
            }
        }
        return new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), fieldIDArr.toArray(), 8);
    }

    /**
     * Resigned and system default users of the current batch are served from deletedUserList; all
     * other users come from the parent handler, with its "user" object rewrapped under
     * "requester".
     */
    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        logger.log(Level.INFO, "UserEntityMigration Handler getData() instantiated");
        Long entityID = entityDetails.getPrimaryKeyValue();
        if (deletedUserIDs.contains(entityID)) {
            if (deletedUserIDs != null) {
                logger.log(Level.INFO, "UserEntityMigration Handler getData() deletedUserIDs"+deletedUserIDs.toString());
            }
            return getJSONObjectForUser(entityID);
        }

        // Renaming the key to "requester" matches the entity name set in getMetaDataJSON.
        return new JSONObject().put("requester", (super.getData(parentEntityDetails)).getJSONObject("user"));
    }

    /**
     * Looks up the record with a matching "id", marks its status as RESIGNED in place and wraps it
     * under "requester". It returns null when the ID is absent, for example if the list API
     * omitted that user.
     */
    private JSONObject getJSONObjectForUser(Long entityID) {
        logger.log(Level.INFO, "UserEntityMigration Handler getJSONObjectForUser() instantiated");
        if (deletedUserList != null) {
            logger.log(Level.INFO, "UserEntityMigration Handler deletedUserList"+deletedUserList.toString());
        }
        for (int i = 0; i < deletedUserList.length(); i++) {
            JSONObject jObj = deletedUserList.getJSONObject(i);
            // getLong converts the stored id to a long, so records built from database values and
            // records from the API compare the same way.
            if (entityID.equals(jObj.getLong("id"))) {
                jObj.put("status", "RESIGNED");
                return new JSONObject().put("requester", jObj);
            }
        }

        return null;
    }

    /**
     * Keeps the parent metadata but sets the entity name to "requester".
     */
    @Override
    public JSONObject getMetaDataJSON(String url, String entityName) {

        JSONObject jObj = super.getMetaDataJSON(url, entityName);
        jObj.put("entity", "requester");

        return jObj;
    }

    /**
     * After the parent transformation, the user's UDF object is rebuilt: keys missing from the
     * inherited udfFieldsMap are dropped, and the remaining keys are renamed to their mapped
     * names, with values cleaned by field type.
     */
    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        logger.log(Level.INFO, "UserEntityMigration Handler getTransformedEntityData() instantiated");

        JSONObject entityJSON = super.getTransformedEntityData(entityData);
        if (entityJSON.has("user")) {
            JSONObject userJSON = entityJSON.getJSONObject("user");
            if (userJSON.has("user_udf_fields")) {
                JSONObject udfFields = (JSONObject) userJSON.get("user_udf_fields");
                JSONObject modifiedJson = new JSONObject();
                Iterator<String> keys = udfFields.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (udfFieldsMap.get(key) != null) {
                        Object value = udfFields.get(key);

                        // Pick-list values are cleaned as a single string.
                        if (key.startsWith("udf_pick_")) {
                            value = removeInvalidCharsInUDFOptions(value.toString());
                        }

                        // Multi-select values must be a JSONArray; each element is cleaned and
                        // written back in place.
                        if (key.startsWith("udf_multiselect_")) {
                            JSONArray jsonArray = (JSONArray) value;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jsonArray.put(i, removeInvalidCharsInUDFOptions(jsonArray.getString(i)));
                            }
                        }

                        // Single-line and multi-line text values pass through the safe-string
                        // conversion. For example, a udf_sline_ value "null" ends up as a JSON
                        // null instead of the literal text.
                        if (
                                (value instanceof String) &&
                                (key.startsWith("udf_sline_") || key.startsWith("udf_mline_"))
                        ) {
                            value = convertToODSDPSafeString(value.toString());
                            if ("null".equals(value)) {
                                value = JSONObject.NULL;
                            }
                        }

                        // The cleaned value is stored under the mapped name, so the original key
                        // does not appear in the output.
                        modifiedJson.put(udfFieldsMap.get(key), value);
                    }
                }
                // The user object is modified in place and then put back, so the returned JSON
                // holds the rebuilt UDF map.
                userJSON.put("user_udf_fields", modifiedJson);
                entityJSON.put("user", userJSON);
            }
        }

        return entityJSON;
    }

    /**
     * Returns one JSON entry per problem, each with entity_id, field_name, entity_title (the login
     * name) and message. Duplicate primary emails are listed first, then emails with unsupported
     * characters, then phone and mobile problems.
     */
    @Override
    public JSONArray getPreValidationResults() throws Exception
    {
        JSONArray toReturnArray = new JSONArray();


        SelectQuery sql = new SelectQueryImpl(Table.getTable("SDUser"));
        sql.addJoin(new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, 1));
        sql.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        sql.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));


        // Email IDs used by more than one user
        SelectQuery subSql = new SelectQueryImpl(Table.getTable("SDUser"));
        subSql.addJoin(new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, 1));
        subSql.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        subSql.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1));
        subSql.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));

        // The grouped subquery counts user IDs for each email and keeps the groups whose count
        // passes the HAVING test against 1.
        Column col = new Column("SDUser", "USERID").count();
        GroupByColumn gbc1 = new GroupByColumn(new Column("AaaContactInfo", "EMAILID"), false);
        List<GroupByColumn> list = new ArrayList<>();
        list.add(gbc1);
        GroupByClause gbcl = new GroupByClause(list, new Criteria(col, 1, 5));
        subSql.setGroupByClause(gbcl);

        DerivedColumn column = new DerivedColumn("AaaContactInfo", subSql);

        // The outer query selects users whose email appears in the subquery result, so each user
        // sharing an address gets its own entry; two users on one address give two entries.
        sql.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), column, 8, false));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj != null && dObj.containsTable("SDUser")) {
            Iterator itr = dObj.getRows("SDUser");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                JSONObject jObj = new JSONObject();
                jObj.put("entity_id", row.getLong("USERID"));
                jObj.put("field_name", "Primary Email ID");
                jObj.put("entity_title", ServiceDeskUtil.getInstance().getLoginNameFor(row.getLong("USERID")));
                jObj.put("message", "Primary Email ID field has duplicate value which are not allowed in OD");
                toReturnArray.put(jObj);
            }
            
        }

        // The helpers append to the same array, so their entries follow the duplicate-email
        // entries.
        preValidationForEmailSplCh(toReturnArray);

        preValidationForPhoneMobile (toReturnArray);

        return toReturnArray;
    }

    /**
     * Flags each contact email that fails the pattern, reporting the owning user found through
     * AaaUserContactInfo.
     */
    private void preValidationForEmailSplCh(JSONArray toReturnArray) throws Exception
    {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SDUser"));
        sql.addJoin(new Join("SDUser", "AaaUserContactInfo", new String[]{"USERID"}, new String[]{"USER_ID"}, 2));
        sql.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2));
        sql.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), null, 1));
        sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sql.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));

        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj != null && dObj.containsTable("AaaContactInfo")) {
            Iterator itr = dObj.getRows("AaaContactInfo");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String email = row.getString("EMAILID");
                String regex = "^[\\w]([\\w\\-\\.\\+\\'\\/]*)@([\\w\\-\\.]*)(\\.[a-zA-Z]{2,22}(\\.[a-zA-Z]{2}){0,2})$";
                Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(email);
                if(!matcher.matches())
                {
                    // The owning user is resolved from the AaaUserContactInfo rows in the same
                    // result by CONTACTINFO_ID.
                    Row auRow = dObj.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"), row.get("CONTACTINFO_ID"), 0));
                    JSONObject jObj = new JSONObject();
                    jObj.put("entity_id", auRow.get("USER_ID"));
                    jObj.put("field_name", "Primary Email ID");
                    jObj.put("entity_title", ServiceDeskUtil.getInstance().getLoginNameFor(auRow.getLong("USER_ID")));
                    jObj.put("message", "Primary Email ID field has unsupported special char which are not allowed in OD");
                    toReturnArray.put(jObj);
                }
            }
            
        }
    }

    /**
     * Checks the landline and mobile numbers of each fetched contact separately, so one contact
     * can add two entries.
     */
    private void preValidationForPhoneMobile(JSONArray toReturnArray) throws Exception 
    {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SDUser"));
        sql.addJoin(new Join("SDUser", "AaaUserContactInfo", new String[]{"USERID"}, new String[]{"USER_ID"}, 2));
        sql.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2));
        sql.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), null, 1));
        sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sql.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "LANDLINE"));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "MOBILE"));

        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj != null && dObj.containsTable("AaaContactInfo")) {
            Iterator itr = dObj.getRows("AaaContactInfo");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String phone = row.getString("LANDLINE");
                String mobile = row.getString("MOBILE");
                // Allowed characters are letters, digits, hyphen, parentheses, space, plus, dot
                // and colon, with at least one character. For example, "+1 (555) 010-0199"
                // matches, while "555#12" and an empty string fail.
                String regex = "^([0-9A-Za-z\\-\\(\\)\\ \\+\\.\\:])+$";
                Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                // Null numbers are skipped, so only values that are present can be reported.
                if(phone != null && !pattern.matcher(phone).matches())
                {
                    Row auRow = dObj.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"), row.get("CONTACTINFO_ID"), 0));
                    JSONObject jObj = new JSONObject();
                    jObj.put("entity_id", auRow.get("USER_ID"));
                    jObj.put("field_name", "Phone");
                    jObj.put("entity_title", ServiceDeskUtil.getInstance().getLoginNameFor(auRow.getLong("USER_ID")));
                    jObj.put("message", "Phone field has unsupported special char which are not allowed in OD");
                    toReturnArray.put(jObj);
                }
                if(mobile != null && !pattern.matcher(mobile).matches())
                {
                    Row auRow = dObj.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"), row.get("CONTACTINFO_ID"), 0));
                    JSONObject jObj = new JSONObject();
                    jObj.put("entity_id", auRow.get("USER_ID"));
                    jObj.put("field_name", "Mobile");
                    jObj.put("entity_title", ServiceDeskUtil.getInstance().getLoginNameFor(auRow.getLong("USER_ID")));
                    jObj.put("message", "Mobile field has unsupported special char which are not allowed in OD");
                    toReturnArray.put(jObj);
                }
            }
            
        }
    }

    /**
     * Names the seven user fields that go through the safe-string conversion.
     */
    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception
    {
        ArrayList<String> toReturn = new ArrayList<>();
        toReturn.add("name");
        toReturn.add("first_name");
        toReturn.add("last_name");
        toReturn.add("login_name");
        toReturn.add("description");
        toReturn.add("employee_id");
        toReturn.add("jobtitle");

        return toReturn;
    }

    /**
     * Reports one dependency, "udf_field".
     */
    @Override
    public List<String> getDependentsList() throws Exception {
        ArrayList<String> dependentsList = new ArrayList<>();
        dependentsList.add("udf_field");
        return dependentsList;
    }
}
