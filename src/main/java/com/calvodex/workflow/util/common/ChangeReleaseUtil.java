/*
 * Removes workflow references to field options in the change module when an option is deleted or
 * marked deleted. Both public methods map a table or entity name to a workflow field name and an
 * entity name. They then clear update-action rows for that option id through WorkflowActionUtil
 * and pass the option to WorkflowUtil.handleFieldValueDelete. The final flag is false for a soft
 * delete and true for a removed row. Every exception is printed and swallowed, so callers never
 * see a failure.
 */
package com.calvodex.workflow.util.common;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.utils.WorkflowActionUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Logger;

public class ChangeReleaseUtil {

    private final Logger logger = Logger.getLogger(ChangeReleaseUtil.class.getName());

    /**
     * Created eagerly in the static block, so getInstance returns this instance once the class is
     * loaded.
     */
    private static ChangeReleaseUtil chgRelUtil = null;

    static {
        chgRelUtil = new ChangeReleaseUtil();
    }

    public static ChangeReleaseUtil getInstance() {
        return chgRelUtil;
    }

    private ChangeReleaseUtil() {

    }

    /**
     * Acts only when the DataObject records update actions and the first ISDELETED value in the
     * given table is true. Entity names listed below are mapped to workflow field names; any other
     * name is used as the field name unchanged, e.g. "impact" stays "impact".
     */
    public void CheckAndHandleInactiveFieldForWF(String entityName, DataObject dOb, String tablename, String pkColumnName, String displayColumnName) {

        try {
            // Requires a WritableDataObject; any other implementation throws ClassCastException,
            // which is swallowed below.
            WritableDataObject wDobj = (WritableDataObject) dOb;
            HashMap<String, String> updateMap = wDobj.getActionsFor("update");
            if (updateMap != null) {
                // A null ISDELETED value throws on unboxing at the if below and is swallowed, so
                // nothing is cleaned up.
                Boolean isMarkedDeleted = (Boolean) dOb.getFirstValue(tablename, "ISDELETED");
                if (isMarkedDeleted) {
                    String fieldName = entityName;
                    if (entityName.equals("service_category")) {
                        fieldName = "services";
                    } else if (entityName.equals("change_closure_code")) {
                        fieldName = "closure_code";
                    } else if (entityName.equals("support_group")) {
                        fieldName = "group";
                    } else if (entityName.equals("ci")) {
                        fieldName = "assets";
                    } else if (entityName.equals("change_template")) {
                        fieldName = "template";
                    }
                    Long moduleBaseId = (Long) dOb.getFirstValue(tablename, pkColumnName);
                    String optionName = (String) dOb.getFirstValue(tablename, displayColumnName);
                    // The option id is passed as a one-element list of its string form.
                    WorkflowActionUtil.clearDeletedFieldUpdateActionRows(fieldName, new ArrayList(Arrays.asList(new String[]{moduleBaseId.toString()})), null);
                    // The returned instance is discarded; only the call is made before the static
                    // handleFieldValueDelete.
                    WorkflowUtil.getInstance("change");
                    // False marks a soft delete, while CheckAndHandleDeletedFieldForWF passes true
                    // for removed rows.
                    WorkflowUtil.handleFieldValueDelete(entityName, moduleBaseId, optionName, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps a deleted row's table to its id column, display column, workflow field name and entity
     * name. Tables not listed leave entityName null, and the method then does nothing. Example: a
     * QueueDefinition row with QUEUEID 7 gives field "group" and entity "support_group" for id 7.
     */
    public void CheckAndHandleDeletedFieldForWF(String tableName, Row row) {

        try {
            Long id = null;
            String entityName = null;
            String fieldName = null;
            String optionName = "";
            if (tableName.equals("CategoryDefinition")) {
                id = row.getLong("CATEGORYID");
                optionName = row.getString("CATEGORYNAME");
                fieldName = "category";
                entityName = "category";
            } else if (tableName.equals("SubCategoryDefinition")) {
                id = row.getLong("SUBCATEGORYID");
                fieldName = "subcategory";
                entityName = "subcategory";
                optionName = row.getString("NAME");
            } else if (tableName.equals("ImpactDefinition")) {
                id = row.getLong("IMPACTID");
                fieldName = "impact";
                entityName = "impact";
                optionName = row.getString("NAME");
            } else if (tableName.equals("UrgencyDefinition")) {
                id = row.getLong("URGENCYID");
                fieldName = "urgency";
                entityName = "urgency";
                optionName = row.getString("NAME");
            } else if (tableName.equals("PriorityDefinition")) {
                id = row.getLong("PRIORITYID");
                fieldName = "priority";
                entityName = "priority";
                optionName = row.getString("PRIORITYNAME");
            } else if (tableName.equals("ChangeTypeDefinition")) {
                id = row.getLong("CHANGETYPEID");
                fieldName = "change_type";
                entityName = "change_type";
                optionName = row.getString("NAME");
            } else if (tableName.equals("Change_ClosureCode")) {
                id = row.getLong("ID");
                entityName = "change_closure_code";
                fieldName = "closure_code";
                optionName = row.getString("NAME");
            } else if (tableName.equals("SDOrganization")) {
                id = row.getLong("ORG_ID");
                fieldName = "site";
                entityName = "site";
                optionName = row.getString("NAME");
            } else if (tableName.equals("QueueDefinition")) {
                id = row.getLong("QUEUEID");
                entityName = "support_group";
                fieldName = "group";
                optionName = row.getString("QUEUENAME");
            } else if (tableName.equals("ItemDefinition")) {
                id = row.getLong("ITEMID");
                fieldName = "item";
                entityName = "item";
                optionName = row.getString("NAME");
            } else if (tableName.equals("RiskDefinition")) {
                id = row.getLong("RISKID");
                fieldName = "risk";
                entityName = "risk";
                optionName = row.getString("NAME");
            } else if (tableName.equals("ReasonForChangeDetails")) {
                id = row.getLong("ID");
                fieldName = "reason_for_change";
                entityName = "reason_for_change";
                optionName = row.getString("NAME");
            } else if (tableName.equals("ServiceDefinition")) {
                id = row.getLong("SERVICEID");
                entityName = "service_category";
                fieldName = "services";
                optionName = row.getString("NAME");
            } else if (tableName.equals("CI")) {
                id = row.getLong("CIID");
                entityName = "ci";
                fieldName = "assets";
                optionName = row.getString("CINAME");
            } else if (tableName.equals("Change_StageDefinition")) {
                id = row.getLong("WFSTAGEID");
                fieldName = "change_stage";
                entityName = "change_stage";
                optionName = row.getString("NAME");
            } else if (tableName.equals("ChangeTemplate")) {
                id = row.getLong("TEMPLATEID");
                entityName = "change_template";
                fieldName = "template";
                optionName = row.getString("NAME");
            } else if (tableName.equals("ClosureCode")) {
                id = row.getLong("CLOSURECODEID");
                entityName = "closure_code";
                fieldName = "closure_code";
                optionName = row.getString("CLOSURECODENAME");
            }
            // Each listed branch sets both names, id and optionName, so this single check decides
            // whether any cleanup runs.
            if (entityName != null) {
                WorkflowActionUtil.clearDeletedFieldUpdateActionRows(fieldName, new ArrayList(Arrays.asList(new String[]{id.toString()})), null);
                WorkflowUtil.getInstance("change");
                WorkflowUtil.handleFieldValueDelete(entityName, id, optionName, true);

                // Change types and CIs are shared with releases, so clear the release-side references too
                if ("change_type".equals(entityName)) {
                    // The names differ by call: action rows are cleared under "release_type" and
                    // "configuration_items", while handleFieldValueDelete receives "release_type"
                    // and "ciforrelease".
                    WorkflowActionUtil.clearDeletedFieldUpdateActionRows("release_type", new ArrayList(Arrays.asList(new String[]{id.toString()})), null);
                    WorkflowUtil.handleFieldValueDelete("release_type", id, optionName, true);
                } else if ("ci".equals(entityName)) {
                    WorkflowActionUtil.clearDeletedFieldUpdateActionRows("configuration_items", new ArrayList(Arrays.asList(new String[]{id.toString()})), null);
                    WorkflowUtil.handleFieldValueDelete("ciforrelease", id, optionName, true);
                }
            }
        } catch (Exception e) {
            // Exceptions from any table branch or cleanup call end here and are only printed.
            e.printStackTrace();
        }

    }

}
