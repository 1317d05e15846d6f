/*
 * Rewrites exported form field rules into the target's request_fafr JSON shape and pages through
 * the rule ids that the migration run processes. getTotalCount fills the state the other methods
 * read: entityTableName and entityColumnName, which getNextBatch queries; a task key offset in
 * entityDetails, which task actions use; and orgRolesFromOD, which approver values use.
 * getTransformedEntityData renames events and action keys through getOPtoODAtrributeMap, UDF field
 * names through the inherited udfFieldsMap, and resource keys through getFormatResourceKey.
 * getUdfModuleList, getUDFCriteria and getDependentsList describe the UDF metadata and the
 * entities these rules depend on.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FFRMigrationHandler extends DefaultEntityMigrationHandler {
    private static Logger logger = Logger.getLogger(FFRMigrationHandler.class.getName());
    /**
     * Org roles read from the target, keyed by role name. Each entry's "xpath" becomes the prefix
     * of a rewritten approver id. Only getTotalCount sets it, and only when the ServiceCatalog
     * module is enabled.
     */
    private JSONObject orgRolesFromOD;
    private HashMap udfAliases;
    private HashMap serviceUdfAliases;
    private JSONObject udfFieldsJsonForFafr;

    public FFRMigrationHandler() {
        logger.log(Level.INFO, "RequestFAFRHandler instantiated");
    }

    /**
     * Returns null when the entity name key is absent. If criteria or action rewriting throws, the
     * error is logged and rethrown, so no partly converted rule is returned.
     */
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        if (!entityData.has(this.entityName)) {
            return null;
        } else {
            // Holds the id of the first request template only. Resource keys in the trigger,
            // criteria and action fields are rewritten only when it is set; without a template
            // they keep their source form.
            Long templateId = null;
            JSONObject entityJSON = (JSONObject) entityData.get(this.entityName);
            Map<String, String> optoodAttributeMap = this.getOPtoODAtrributeMap();
            if (entityJSON.has("request_templates")) {
                JSONArray reqTemplates = entityJSON.getJSONArray("request_templates");
                if (reqTemplates.length() > 0) {
                    templateId = reqTemplates.getJSONObject(0).getLong("id");
                }
            }

            if (entityJSON.has("execute_on")) {
                entityJSON.put("execute_on", entityJSON.getString("execute_on"));
            }

            // convertToODSDPSafeString is inherited, so what it strips from the name is decided
            // outside this class.
            if (entityJSON.has("name")) {
                entityJSON.put("name", this.convertToODSDPSafeString(entityJSON.getString("name")));
            }

            // Maps the event through the rename table, so "create" becomes "add" and "both"
            // becomes "all". An event missing from the table maps to null, and org.json's put with
            // a null value removes the key.
            if (entityJSON.has("event")) {
                entityJSON.put("event", optoodAttributeMap.get(entityJSON.getString("event")));
            }

            // A trigger such as "udf_fields.X" is renamed only when udfFieldsMap has an entry for
            // X. Otherwise it is left as it was.
            if (entityJSON.has("on_field_change") && entityJSON.get("on_field_change").toString().startsWith("udf") && this.udfFieldsMap.get(entityJSON.get("on_field_change").toString().split("\\.")[1]) != null) {
                entityJSON.put("on_field_change", "udf_fields." + this.udfFieldsMap.get(entityJSON.get("on_field_change").toString().split("\\.")[1]));
            }

            if (templateId != null && entityJSON.has("on_field_change") && entityJSON.get("on_field_change").toString().startsWith("resource")) {
                entityJSON.put("on_field_change", this.getFormatResourceKey(entityJSON.get("on_field_change").toString(), templateId));
            }

            try {
                int i;
                if (entityJSON.has("criteria")) {
                    JSONArray criteriaArray = entityJSON.getJSONArray("criteria");

                    // The field name is read once, before any rewrite, so the resource and value
                    // checks below test the source name rather than the renamed one.
                    for (i = 0; i < criteriaArray.length(); ++i) {
                        String fields = criteriaArray.getJSONObject(i).getString("field");
                        if (fields.startsWith("udf_fields.") && this.udfFieldsMap.size() != 0 && this.udfFieldsMap.get(fields.split("\\.")[1]) != null) {
                            criteriaArray.getJSONObject(i).put("field", "udf_fields." + this.udfFieldsMap.get(fields.split("\\.")[1]));
                        }

                        if (templateId != null && fields.startsWith("resource.")) {
                            criteriaArray.getJSONObject(i).put("field", this.getFormatResourceKey(fields, templateId));
                        }

                        JSONArray values = criteriaArray.getJSONObject(i).optJSONArray("values");
                        // Only approver values and pick or multi-select UDF values are rewritten;
                        // values for other fields pass through untouched.
                        if (values != null && (fields.equals("service_approvers") || fields.contains("udf_pick_") || fields.contains("udf_multiselect_"))) {
                            for (int j = 0; j < values.length(); ++j) {
                                String value = values.getJSONObject(j).getString("id");
                                if (fields.equals("service_approvers")) {
                                    // An org role id carries the numeric role id before its first
                                    // underscore. The id is resolved to a name and then to the
                                    // target's name for that role. If the target has the role, the
                                    // id becomes its xpath plus the lowercased source id, so
                                    // "5_orgRoleId" with xpath "p" gives "p.5_orgroleid".
                                    if (value.contains("_orgRoleId")) {
                                        String org_value = this.getOrgRoleName(new Long(value.split("_")[0]));
                                        org_value = OPtoODMigrationUtil.getInstance().getODOrgRoleNameForOP(org_value);
                                        if (!this.orgRolesFromOD.isNull(org_value)) {
                                            String pathName = this.orgRolesFromOD.getJSONObject(org_value).get("xpath").toString();
                                            values.getJSONObject(j).put("id", pathName + "." + value.toLowerCase());
                                        }
                                    } else {
                                        // Any other approver id is read as a user id up to its
                                        // first underscore. That user's email is added next to the
                                        // id, and the id itself is kept.
                                        values.getJSONObject(j).put("email", HdServiceDeskUtil.getInstance().getUserEMailID(new Long(value.split("_")[0])));
                                    }
                                } else {
                                    // Pick and multi-select option ids are cleaned by the
                                    // inherited removeInvalidCharsInUDFOptions so they match the
                                    // option values on the target.
                                    values.getJSONObject(j).put("id", this.removeInvalidCharsInUDFOptions(value));
                                }
                            }
                        }
                    }
                }

                if (entityJSON.has("actions")) {
                    JSONArray actionArray = entityJSON.getJSONArray("actions");
                    // Loaded at most once per rule and reused for every task action in it, since
                    // every lookup uses the same request template.
                    DataObject requestTaskDO = null;

                    for (i = 0; i < actionArray.length(); ++i) {
                        // The id is removed first because the action name is then read as the
                        // first remaining key. Each action object is therefore expected to carry
                        // exactly one key besides id.
                        actionArray.getJSONObject(i).remove("id");
                        Iterator listKEY = actionArray.getJSONObject(i).keys();
                        String oldKey = listKEY.next().toString();
                        // The offset that getTotalCount stored, added to task mapping ids so they
                        // do not collide with existing task ids.
                        Long maxID = this.entityDetails.getTaskTempKeyValue();
                        // The same action object is placed under its renamed key, so the edits
                        // below to its field and values arrays appear under both keys until the
                        // old key is dropped.
                        actionArray.getJSONObject(i).put(optoodAttributeMap.get(oldKey), actionArray.getJSONObject(i).get(oldKey));
                        JSONArray fieldArrray = actionArray.getJSONObject(i).getJSONObject(optoodAttributeMap.get(oldKey)).optJSONArray("field");
                        JSONArray valueArrray = actionArray.getJSONObject(i).getJSONObject(optoodAttributeMap.get(oldKey)).optJSONArray("values");
                        // Uses the same value rewriting as the criteria loop, but the first field
                        // entry alone decides which kind applies.
                        if (valueArrray != null && fieldArrray != null && (fieldArrray.getString(0).equals("service_approvers") || fieldArrray.getString(0).contains("udf_pick_") || fieldArrray.getString(0).contains("udf_multiselect_"))) {
                            for (int j = 0; j < valueArrray.length(); ++j) {
                                String value = valueArrray.getJSONObject(j).getString("id");
                                if (fieldArrray != null && fieldArrray.get(0).toString().equals("service_approvers")) {
                                    if (value.contains("_orgRoleId")) {
                                        String org_value = this.getOrgRoleName(new Long(value.split("_")[0]));
                                        org_value = OPtoODMigrationUtil.getInstance().getODOrgRoleNameForOP(org_value);
                                        if (!this.orgRolesFromOD.isNull(org_value)) {
                                            String pathName = this.orgRolesFromOD.getJSONObject(org_value).get("xpath").toString();
                                            valueArrray.getJSONObject(j).put("id", pathName + "." + value.toLowerCase());
                                        }
                                    } else {
                                        valueArrray.getJSONObject(j).put("email", HdServiceDeskUtil.getInstance().getUserEMailID(new Long(value.split("_")[0])));
                                    }
                                } else {
                                    valueArrray.getJSONObject(j).put("id", this.removeInvalidCharsInUDFOptions(value));
                                }
                            }
                        }

                        for (int j = 0; fieldArrray != null && j < fieldArrray.length(); ++j) {
                            // For set, unset, show and hide task actions, field entries are task
                            // template ids. Each one is replaced by its RequestTaskTemplate
                            // MAPPINGID plus the offset: MAPPINGID 12 with offset 5000 gives 5012.
                            // An id with no mapping row is left unchanged. This step reads
                            // request_templates with getJSONArray, so that key must be present.
                            if (oldKey.endsWith("task_action") && entityJSON.getJSONArray("request_templates").length() != 0) {
                                if (requestTaskDO == null) {
                                    SelectQueryImpl requestTaskQuery = new SelectQueryImpl(Table.getTable("RequestTaskTemplate"));
                                    requestTaskQuery.addSelectColumn(Column.getColumn("RequestTaskTemplate", "MAPPINGID"));
                                    requestTaskQuery.addSelectColumn(Column.getColumn("RequestTaskTemplate", "REQTEMPLATEID"));
                                    requestTaskQuery.addSelectColumn(Column.getColumn("RequestTaskTemplate", "TEMPLATEID"));
                                    requestTaskQuery.setCriteria(new Criteria(Column.getColumn("RequestTaskTemplate", "REQTEMPLATEID"), entityJSON.getJSONArray("request_templates").getJSONObject(0).getLong("id"), 0));
                                    requestTaskDO = DataAccessUtil.getInstance().get(requestTaskQuery);
                                }

                                Iterator iter = requestTaskDO.getRows("RequestTaskTemplate", new Criteria(Column.getColumn("RequestTaskTemplate", "TEMPLATEID"), fieldArrray.getLong(j), 0));
                                if (iter.hasNext()) {
                                    Row row = (Row) iter.next();
                                    Long mappingId = row.getLong("MAPPINGID");
                                    fieldArrray.put(j, maxID + mappingId);
                                }
                            }

                            // Runs after the task mapping, so a task entry is then stored as a
                            // string; 5012 becomes "5012". UDF and resource entries are renamed in
                            // the same way as in the criteria loop.
                            if (fieldArrray.get(j).toString().startsWith("udf_fields.") && this.udfFieldsMap.get(fieldArrray.get(j).toString().split("\\.")[1]) != null) {
                                fieldArrray.put(j, "udf_fields." + this.udfFieldsMap.get(fieldArrray.get(j).toString().split("\\.")[1]));
                            } else if (templateId != null && fieldArrray.get(j).toString().startsWith("resource.")) {
                                fieldArrray.put(j, this.getFormatResourceKey(fieldArrray.get(j).toString(), templateId));
                            } else {
                                fieldArrray.put(j, fieldArrray.get(j).toString());
                            }
                        }

                        // execute_script_action maps to itself, so removing the old key would also
                        // delete the copy just made.
                        if (!oldKey.equals("execute_script_action")) {
                            actionArray.getJSONObject(i).remove(oldKey);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.WARNING, "FFR Migration failed for rule {0}", entityJSON.getString("id"));
                throw e;
            }

            // The same entityData object is returned, now holding the converted rule under
            // request_fafr with the ffr entry removed.
            entityData.put("request_fafr", entityJSON);
            entityData.remove("ffr");
            return entityData;
        }
    }

    /**
     * Builds a new map on each call. It covers both event names and action keys. The identity
     * entries for "edit" and "execute_script_action" stop them from mapping to null.
     */
    public Map<String, String> getOPtoODAtrributeMap() throws Exception {
        HashMap renamedAttributes = new HashMap();
        renamedAttributes.put("onfield_change", "on_field_change");
        renamedAttributes.put("onform_load", "on_form_load");
        renamedAttributes.put("onform_submit", "on_form_submit");
        renamedAttributes.put("enable_action", "enable_fields");
        renamedAttributes.put("disable_action", "disable_fields");
        renamedAttributes.put("show_action", "show_fields");
        renamedAttributes.put("hide_action", "hide_fields");
        renamedAttributes.put("mandate_action", "mandate_fields");
        renamedAttributes.put("non_mandate_action", "non_mandate_fields");
        renamedAttributes.put("clear_field_action", "clear_field_value");
        renamedAttributes.put("show_resource_action", "show_resource");
        renamedAttributes.put("hide_resource_action", "hide_resource");
        renamedAttributes.put("set_task_action", "set_tasks");
        renamedAttributes.put("unset_task_action", "unset_tasks");
        renamedAttributes.put("show_task_action", "show_tasks");
        renamedAttributes.put("hide_task_action", "hide_tasks");
        renamedAttributes.put("add_options_action", "add_options");
        renamedAttributes.put("remove_options_action", "remove_options");
        renamedAttributes.put("set_field_action", "set_value");
        renamedAttributes.put("execute_script_action", "execute_script_action");
        renamedAttributes.put("both", "all");
        renamedAttributes.put("create", "add");
        renamedAttributes.put("edit", "edit");
        return renamedAttributes;
    }

    /**
     * The primary key definition is split at the first character with code 58: the text before it
     * is the table and the text after it is the column. A re-run counts only the stored failures.
     * A normal run counts the rule rows that pass the two MODULE conditions.
     */
    public Long getTotalCount() throws Exception {
        this.migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
        String primaryKeyDefinition = this.entityDetails.getPrimaryKeyDefinition();
        int index = primaryKeyDefinition.indexOf(58);
        this.entityTableName = primaryKeyDefinition.substring(0, index);
        this.entityColumnName = primaryKeyDefinition.substring(index + 1, primaryKeyDefinition.length());
        Long totalCount;
        if (this.migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()) {
            totalCount = this.entityDetails.getFailureCount();
        } else {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(this.entityTableName));
            Column col = Column.getColumn(this.entityTableName, this.entityColumnName);
            sql.addSelectColumn(col.count());
            Criteria criteria = new Criteria(Column.getColumn(this.entityTableName, "MODULE"), "CHANGE", 1);
            criteria = criteria.and(new Criteria(Column.getColumn(this.entityTableName, "MODULE"), "PAGESCRIPT", 1));
            sql.setCriteria(criteria);
            totalCount = DButilities.getInstance().executeAndGetCountFromDB(sql, 1);
        }

        // When there is work, the task key offset becomes the highest TASKID plus 1000. Sorting
        // descending with Range(1, 1) fetches only that row, so a top id of 4000 gives 5000. With
        // no tasks the offset stays 0.
        if (totalCount > 0L) {
            Long maxID = 0L;
            SelectQuery taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
            taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
            taskQuery.addSortColumn(new SortColumn(Column.getColumn("TaskDetails", "TASKID"), false));
            Range range = new Range(1, 1);
            taskQuery.setRange(range);
            DataObject dob = DataAccessUtil.getInstance().get(taskQuery);
            if (dob.containsTable("TaskDetails")) {
                Row row = dob.getFirstRow("TaskDetails");
                maxID = (Long) row.get("TASKID") + 1000L;
            }

            this.entityDetails.setTaskTempKeyValue(maxID);
        }

        // Without ServiceCatalog the org role JSON is never fetched and stays unset.
        if (HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            this.orgRolesFromOD = OPtoODMigrationUtil.getInstance().getODOrgRolesJSON(this.odUrlMap);
        }

        return totalCount;
    }

    /**
     * Reads ORGROLENAME from the first OrgRoles row that matches the id.
     */
    private String getOrgRoleName(Long orgRoleId) throws Exception {
        String name = "";
        SelectQuery sql = new SelectQueryImpl(Table.getTable("OrgRoles"));
        sql.addSelectColumn(Column.getColumn("OrgRoles", "ORGROLENAME"));
        sql.addSelectColumn(Column.getColumn("OrgRoles", "ORGROLEID"));
        sql.setCriteria(new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), orgRoleId, 0));
        DataObject dobj = DataAccessUtil.getInstance().get(sql);
        Row orgRolesrow = dobj.getFirstRow("OrgRoles");
        name = orgRolesrow.getString("ORGROLENAME");
        return name;
    }

    /**
     * A re-run pages through the stored failed ids in steps of 10, starting after the last
     * processed id. For failed ids [9, 7, 4] with last processed 7, indexOf gives 1, so the batch
     * is [4]. An id not in the list gives indexOf -1, so the batch restarts from index 0.
     */
    public List<Long> getNextBatch() throws Exception {
        Long lastProcessedID = 0L;
        Criteria criteria = null;
        List entityIdList = new ArrayList();
        this.migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
        int fromIndex;
        if (this.migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue()) {
            entityIdList = this.entityDetails.getFailedIDs();
            fromIndex = 0;
            if (this.entityDetails.getLastProcessedID() != null) {
                fromIndex = entityIdList.indexOf(this.entityDetails.getLastProcessedID()) + 1;
            }

            // The slice is copied, so the caller gets a list apart from the subList view of the
            // stored failures.
            return new ArrayList(entityIdList.subList(fromIndex, Math.min(entityIdList.size(), fromIndex + 10)));
        } else {
            SelectQuery entityQuery = new SelectQueryImpl(Table.getTable(this.entityTableName));
            entityQuery.addSelectColumn(Column.getColumn(this.entityTableName, this.entityColumnName));
            // Ids are read in descending order. After the first batch, the criterion on
            // lastProcessedID continues from the smallest id handled so far.
            entityQuery.addSortColumn(new SortColumn(Column.getColumn(this.entityTableName, this.entityColumnName), false));
            if (this.entityDetails.getLastProcessedID() != null) {
                lastProcessedID = this.entityDetails.getLastProcessedID();
                criteria = new Criteria(Column.getColumn(this.entityTableName, this.entityColumnName), lastProcessedID, 7);
            }

            Criteria criteria1 = new Criteria(Column.getColumn(this.entityTableName, "MODULE"), "CHANGE", 1);
            criteria = criteria != null ? criteria.and(criteria1) : criteria1;
            criteria = criteria.and(new Criteria(Column.getColumn(this.entityTableName, "MODULE"), "PAGESCRIPT", 1));
            // Entities that are not admin entities are also limited to rows whose CREATEDTIME
            // falls within the startTime and endTime window, using the inherited bounds.
            if (!this.entityDetails.isAdminEntity()) {
                entityQuery.addSelectColumn(Column.getColumn(this.entityTableName, "CREATEDTIME"));
                Criteria startEndTimeCriteria = new Criteria(Column.getColumn(this.entityTableName, "CREATEDTIME"), Long.valueOf(this.startTime), 5);
                startEndTimeCriteria = startEndTimeCriteria.and(Column.getColumn(this.entityTableName, "CREATEDTIME"), Long.valueOf(this.endTime), 6);
                criteria = criteria.and(startEndTimeCriteria);
            }

            entityQuery.setCriteria(criteria);
            Range range = new Range(1, OPtoODConstants.BATCH_SIZE);
            entityQuery.setRange(range);
            DataObject dob = DataAccessUtil.getInstance().get(entityQuery);
            if (dob.containsTable(this.entityTableName)) {
                Iterator itr = dob.getRows(this.entityTableName);

                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    entityIdList.add((Long) row.get(this.entityColumnName));
                }
            }

            return entityIdList;
        }
    }

    /**
     * Returns a single module entry, REQUEST, because these rules only use request UDFs.
     */
    public List<Map<String, String>> getUdfModuleList() throws Exception {
        List udfModuleMap = new ArrayList();
        Map udfMap = new HashMap();
        udfMap.put("module", "REQUEST");
        udfModuleMap.add(udfMap);
        return udfModuleMap;
    }

    /**
     * Selects ColumnAliases rows whose TABLENAME matches the work order field table patterns. The
     * service catalog table patterns are added only when that module is enabled.
     */
    public Criteria getUDFCriteria() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Fields*", 2);
        criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Multi_Fields*", 2));
        if (HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceCatalog_Fields*", 2));
            criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceReq_*", 2));
        }

        return criteria;
    }

    private JSONObject getResourceMap() throws Exception {
        int start_index = 1;
        JSONObject questionsJson = new JSONObject();
        Boolean has_more_rows = Boolean.valueOf(true);
        String url = this.odUrlMap.get("ondemand_url");
        url = url + "/api/v3/questions";
        String accessToken = this.odUrlMap.get("accessToken");

        while (has_more_rows.booleanValue()) {
            String input_data = "{\"list_info\": {\"row_count\": 100, \"start_index\": " + start_index + ", \"get_total_count\": true, }}";
            JSONObject responseJSON = OPtoODMigrationUtil.getInstance().getResponseJSON(url, input_data, accessToken, "GET", null, false);
            if (responseJSON.length() > 0) {
                JSONObject list_info = (JSONObject) responseJSON.get("list_info");
                has_more_rows = Boolean.valueOf(list_info.getBoolean("has_more_rows"));
                JSONArray questionArray = (JSONArray) responseJSON.get("questions");
                for (int i = 0; i < questionArray.length(); i++) {
                    JSONObject questionJson = (JSONObject) questionArray.get(i);
                    questionsJson.put(questionJson.getString("question"), questionJson.getString("field_key"));
                }
                start_index += 100;
            } else {
                has_more_rows = false;
            }
        }
        return questionsJson;
    }

    /**
     * "resource.res_301.qstn_7" splits into "resource.res_301" and "_7". Id 301 is swapped for its
     * association id with the template, say 88, which gives "resource.res_88.qstn_7". The literal
     * "null" yields null, and the caller's put then removes that key.
     */
    public String getFormatResourceKey(String resKey, Long templateId) throws Exception {
        String formatResKey = null;
        if (!resKey.equals("null")) {
            String[] qnPart = resKey.split(".qstn");
            Long resId = new Long(qnPart[0].substring(qnPart[0].indexOf("res_") + 4));
            Long resTempMappingId = ResourceQuestionUtil.getInstance().getAssociationForResource(resId, templateId);
            formatResKey = "resource.res_" + resTempMappingId;
            if (qnPart.length > 1) {
                formatResKey = formatResKey + ".qstn" + qnPart[1];
            }
        }
        return formatResKey;
    }

    /**
     * UDF metadata for incidents is always a dependency; service UDFs are one only when
     * ServiceCatalog is enabled, which matches getUDFCriteria.
     */
    @Override
    public List<String> getDependentsList() throws Exception {
        List<String> dependentsList = new ArrayList<>();
        dependentsList.add("incident_udf_field");
        if (HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            dependentsList.add("service_udf_field");
        }
        return dependentsList;
    }

}
