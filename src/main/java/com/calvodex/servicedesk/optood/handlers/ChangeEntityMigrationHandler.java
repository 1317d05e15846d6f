/*
 * Migrates change-module records and their sub-entities by adapting the inherited default
 * migration handler, choosing behaviour from the current entity name. init preloads the database
 * lookups an entity needs. getData fetches the entity's JSON, either through OPtoODMigrationUtil
 * or by driving an APIHandler directly for approvals. getTransformedEntityData then reshapes that
 * JSON in place, and the remaining overrides supply renames, field lists, metadata URLs and
 * sub-entity ID lists. The handler shares mutable state across calls: the inherited entityName is
 * reassigned around transforms, transient values such as CHANGE_ID pass parent IDs down to child
 * handlers, and change_template transforms need the lookups that init loads.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Almost every override compares the inherited entityName (or the entity details' name) against
 * literal names and falls back to the superclass for any name it does not list.
 */
public class ChangeEntityMigrationHandler extends DefaultEntityMigrationHandler {
    
    private static Logger logger = Logger.getLogger(ChangeEntityMigrationHandler.class.getName());
    /**
     * Filled by init only when the entity is change_notification: notification IDs, types and
     * message IDs joined to Notify_Change. It stays null for every other entity.
     */
    private DataObject notificationDO = null;

    /**
     * Loaded by init only for change_template, together with columnAliasesDO. The udf_pick_
     * handling in getTransformedEntityData reads both and would hit null if init had not run for
     * that entity.
     */
    private DataObject pickListDO = null;
    private DataObject columnAliasesDO = null;
    
    public ChangeEntityMigrationHandler(){
        logger.log(Level.INFO, "ChangeEntityMigrationHandler instantiated");
    }

    @Override
    public void init(EntityDetailsForm entityDetails, OPtoODCoreConfig config)throws Exception{
        // The extra lookups are loaded before super.init runs, and only for the two names tested
        // here. Any other entity goes straight to the superclass initialisation.
        if(entityDetails.getEntityName().equals("change_notification")){
            SelectQuery sql = new SelectQueryImpl(Table.getTable("Notification"));
            sql.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONID"));
            sql.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONTYPE"));
            sql.addSelectColumn(Column.getColumn("Notification", "MESSAGEID"));
            sql.addJoin(new Join("Notification","Notify_Change",new String[]{"NOTIFICATIONID"},new String[]{"NOTIFICATIONID"},2));
            notificationDO = DataAccessUtil.getInstance().get(sql);
            
        }else if(entityDetails.getEntityName().equals("change_template")){

            SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            // Both tables are loaded whole, once per init, so the per-field pick-list checks in
            // getTransformedEntityData are answered from memory instead of one query per value.
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
            columnAliasesDO = DataAccessUtil.getInstance().get(sql);
            // A null Criteria asks for every UDF_PickListValues row, including rows flagged
            // IS_DELETED. Those are filtered later, when values are matched.
            pickListDO = DataAccessUtil.getInstance().get("UDF_PickListValues",(Criteria) null);
        }
        super.init(entityDetails, config);
    }

    @Override
    public String getEntityJsonName() throws Exception{
        // These two renames match the payload keys that getTransformedEntityData moves the same
        // entities' JSON under, so the reported name and the payload key agree.
        if(entityName.equals("risk")){
            return "change_risk";
        }else if(entityName.equals("change_closure_code")){
            return "closure_code";
        }
        return super.getEntityJsonName();
    }
    
    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails)throws Exception{
        if(entityName.equals("change_notification")){
            JSONObject inputJSON = new JSONObject();
            // Passed as input data so that the fetch under the parent change's primary key returns
            // system notifications too.
            inputJSON.put("system_notifications", "true");
            JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON("notifications",entityDetails.getPrimaryKeyValue(), "changes", parentEntityDetails.getPrimaryKeyValue(), inputJSON,null,entityDetails.getApiFramework());
            // Transformed under the generic notification name, so the notification rename map in
            // getOPtoODAtrributeMap matches. The original name is then restored for later calls.
            entityName = "notification";
            JSONObject transformedJSON = getTransformedEntityData(entityData);
            entityName = "change_notification";
            // Recorded on this entity's details so that later code can find which change the
            // notification belongs to.
            entityDetails.setTransientValue("CHANGE_ID", parentEntityDetails.getPrimaryKeyValue());
            return transformedJSON;
        }else if(entityName.equals("change_approval_level")){
            Long parentID = parentEntityDetails.getPrimaryKeyValue();
            // The change ID is stored before the fetch. The change_approval branch later reads it
            // back from its parent, the approval level, to build the approval URL.
            entityDetails.setTransientValue("CHANGE_ID", parentID);
            JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName,entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(), parentID, null,null,entityDetails.getApiFramework());
            entityName = "approval_level";
            JSONObject transformedJSON = getTransformedEntityData(entityData);
            entityName = "change_approval_level";
            return transformedJSON;
        }else if(entityName.equals("change_approval")){
            // The generic approval name is needed for Entity.getByName, for the payload key and
            // for the approval branches of the transform and rename map. It is restored at the end
            // only on the success path; after an exception it remains approval.
            entityName = "approval";
            Entity entity = Entity.getByName(entityName);
            Long changeID = (Long) parentEntityDetails.getTransientValue("CHANGE_ID");
            Long entityId = entityDetails.getPrimaryKeyValue();
            JSONObject entityData;
            try {
                InputData inputData = new InputData(null, entity, entityId, true);
                // The nested path comes from three IDs: the change ID saved on the level's
                // details, the level ID, and this approval's ID. For example, change 5, level 7
                // and approval 9 give "/changes/5/approval_levels/7/approvals/9".
                NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo("/changes/" + changeID + "/approval_levels/"+parentEntityDetails.getPrimaryKeyValue()+"/approvals/"+entityId);
                APIRequest apiRequest = APIRequest.getInstance(inputData, navigationInfo, true, EntityOperation.GET);
                APIHandler handler = apiRequest.getAPIHandler();
                handler.handleAPICall(apiRequest);
                // The result wraps the request's er field after handleAPICall has run. The result
                // JSON is produced from it only after internal fields are stripped below.
                APIResult result = new APIResult(apiRequest.er);

                if(apiRequest.result!=null){
                    apiRequest.result.removeInternalFields(apiRequest.entity);
                }
                entityData = result.getResultJSON(EntityOperation.GET);
            }catch(Exception ex){
                // Only the message of the original exception is logged. The exception thrown to
                // the caller has a fixed text and no cause attached.
                logger.log(Level.SEVERE,"Error occurred while getting response json via OD FW {0}", new Object[]{ex.getMessage()});
                throw new Exception("Error occurred while getting response json via OD FW");
            }
            JSONObject transformedJSON = getTransformedEntityData(entityData);
            entityName = "change_approval";
            return transformedJSON;
        }

        else if(entityName.equals("downtime")){
            // Fetched under the change_downtime name and returned without a transform call.
            // entityName stays change_downtime afterwards.
            entityName = "change_downtime";
            Long parentID = parentEntityDetails.getPrimaryKeyValue();
            JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName,entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(), parentID, null,null,entityDetails.getApiFramework());
            return entityData;
        }


        else if(entityName.contains("note")){
            entityName = "change_note";
            Long parentID = parentEntityDetails.getPrimaryKeyValue();
            JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName,entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(), parentID, null,null,entityDetails.getApiFramework());
            entityName = "note";
            JSONObject transformedJSON = getTransformedEntityData(entityData);
            return transformedJSON;
        }

        // These two entities need CHANGE_ID on their details before the default fetch, as the
        // notification and approval-level branches do.
        if (entityName.equals("change_descriptive_field") || entityName.equals("change_attachment_field")) {
                    entityDetails.setTransientValue("CHANGE_ID", parentEntityDetails.getPrimaryKeyValue());
        }
        return super.getData(parentEntityDetails);
    }
    
    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData)throws Exception{
        super.getTransformedEntityData(entityData);
        JSONObject entityJSON = (JSONObject) entityData.get(entityName);
        if(entityName.equals("change_closure_code")){
            // Closure codes are tagged with module "change" and moved from change_closure_code to
            // closure_code, the name getEntityJsonName reports.
            JSONObject moduleJSON = new JSONObject();
            moduleJSON.put("name", "change");
            entityJSON.put("module", moduleJSON);
            entityData.remove(entityName);
            entityData.put("closure_code", entityJSON);
        }else if(entityName.equals("risk")){
            entityData.remove(entityName);
            entityData.put("change_risk", entityJSON);
        }else if(entityName.equals("change_role")){
            if(entityJSON.has("xpath")){
                entityJSON.remove("xpath");
            }

            // Each stage permission gets the stage's internal_name, looked up by its numeric id in
            // the map AccessTheChange returns. If that lookup yields null, org.json's put removes
            // internal_name instead of setting it.
            JSONArray permissions = entityJSON.getJSONArray("permissions");
            Map stageMap = AccessTheChange.getInstance().getAllStageIDWithName();
            for(int index=0;index<permissions.length();index++){
                JSONObject stagePermission = permissions.getJSONObject(index);
                JSONObject stageJson = stagePermission.getJSONObject("stage");
                Long stageId = stageJson.getLong("id");
                stageJson.put("internal_name",stageMap.get(stageId));
            }

        }else if(entityName.equals("change_stage")){
            if(entityJSON.has("stage_index")){
               entityJSON.remove("stage_index");
            }
        }else if(entityName.equals("change_status")){
            // notification_template must exist, because getJSONObject throws otherwise. Its type
            // is dropped and notify_to is rebuilt from an object holding xpaths into a plain array
            // of role internal names.
            JSONObject notificationTemplate = entityJSON.getJSONObject("notification_template");
            notificationTemplate.remove("type");
            JSONArray internalNames = new JSONArray();
            if(notificationTemplate.has("notify_to")){
                JSONArray xpathArray = notificationTemplate.getJSONObject("notify_to").getJSONArray("xpaths");
                for(Object value : xpathArray){
                    String xpathString = ((JSONObject) value).getString("xpath");
                    // Each xpath is matched against the change_role list. Only the first matching
                    // role's internal_name is used, and xpaths with no match are dropped. For
                    // example, two xpaths of which one matches give a one-element array.
                    JSONArray roles = WorkflowSDPODAPIUtil.getList("change_role", RuleParser.getCriteriaObject("xpath", xpathString, 0));
                    if(roles.length() > 0){
                        internalNames.put(roles.getJSONObject(0).optString("internal_name"));
                    }
                }
            }
            // An empty array is written even when the template had no notify_to, so the key is
            // always present after this branch.
            notificationTemplate.put("notify_to",internalNames);
        }else if(entityName.equals("change")){
            if(entityJSON.has("udf_fields")){
                JSONObject udf_fields = (JSONObject) entityJSON.get("udf_fields");
                Iterator<String> keys = udf_fields.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    Object value = udf_fields.get(key);
                    // Only the literal text "null" is turned into JSON null. Real JSON nulls and
                    // other values are left as they are.
                    if (value.equals("null")) {
                       udf_fields.put(key, JSONObject.NULL);
                    }
                }
            }
            
            if(entityJSON.has("uat_description")){
                // Both description fields are moved to the _details names that getHTMLFieldNames
                // lists for change and that the closure-rule mapping below also produces.
                entityJSON.put("uat_details", entityJSON.get("uat_description"));
                entityJSON.remove("uat_description");
            }
            
            if(entityJSON.has("release_description")){
                entityJSON.put("release_details", entityJSON.get("release_description"));
                entityJSON.remove("release_description");
            }
        }else if(entityName.equals("change_template")){
            
            
            // Templates carry their field values in a nested change object, which must exist for
            // the rest of this branch.
            JSONObject changeFields = entityJSON.getJSONObject("change");

            if(changeFields.has("udf_fields")) {
                JSONObject udf_fields = changeFields.getJSONObject("udf_fields");
                JSONObject modifiedJson = new JSONObject();
                Iterator<String> keys = udf_fields.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // UDF keys without an entry in the inherited udfFieldsMap are dropped from the
                    // rebuilt object. Kept keys are stored under their mapped names.
                    if (udfFieldsMap.get(key) != null) {
                        Object value = udf_fields.get(key);
                        //checking whether the value is null
                        if (!JSONObject.NULL.equals(value)) {
                            if (key.startsWith("udf_pick_")) {
                                // The numeric suffix of the key is the ColumnAliases ID. For
                                // example, udf_pick_301 gives ID 301, whose COLUMNNAME is then
                                // paired with the value to find a pick-list row. A non-numeric
                                // suffix makes Long.valueOf throw.
                                String idString = key.replace("udf_pick_", "");
                                Long udfID = Long.valueOf(idString);
                                Object columnName = columnAliasesDO.getValue("ColumnAliases", "COLUMNNAME", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), udfID, 0));
                                Criteria pickListLeftCrit = new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), columnName, 0);
                                Criteria pickListRightCrit = new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"), value, 0);
                                Criteria pickListCrit = pickListLeftCrit.and(pickListRightCrit);
                                Row pickRow = pickListDO.getRow("UDF_PickListValues", pickListCrit);
                                // A pick value with no matching row, or whose row is flagged
                                // deleted, is migrated as null. A surviving value is cleaned of
                                // invalid option characters.
                                if (pickRow == null || pickRow.getBoolean("IS_DELETED")) {
                                    value = JSONObject.NULL;
                                } else {
                                    value = removeInvalidCharsInUDFOptions(value.toString());
                                }
                            }
                            if (key.startsWith("udf_multiselect_")) {
                                // Multiselect values are assumed to be JSONArrays of strings and
                                // are cleaned element by element in place.
                                JSONArray jsonArray = (JSONArray) value;
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    jsonArray.put(i, removeInvalidCharsInUDFOptions(jsonArray.getString(i)));
                                }
                            }
                            if (value instanceof String) {
                                // Only single-line and multi-line text UDFs get the safe-string
                                // conversion, and only when the value is still a String.
                                if (key.startsWith("udf_sline_") || key.startsWith("udf_mline_") ) {
                                    value = convertToODSDPSafeString(value.toString());
                                }
                            }
                        }
                        // Null values are still written under the mapped name, so a cleared field
                        // stays present in the template.
                        modifiedJson.put(udfFieldsMap.get(key), value);
                    }
                }
                changeFields.put("udf_fields", modifiedJson);
            }

            // The image token, attachment fields and UserSearchOption are removed outright.
            changeFields.remove("image_token");
            entityJSON.remove("UserSearchOption");  
            changeFields.remove("attachment_fields");
            
            // This picks up the rebuilt, already renamed UDF object, or null when the template had
            // none. The submission layout therefore compares field names against the mapped names.
            JSONObject udfFields = changeFields.optJSONObject("udf_fields");
            
            JSONArray layouts = entityJSON.getJSONArray("layouts");
            JSONArray roleLayout=null;
            for(int index=0;index<layouts.length();index++){
                // Only the first section of each layout is processed. Its column_count and
                // position keys are removed before its fields are reworked.
                JSONObject layout = layouts.optJSONObject(index);
                JSONArray sections = layout.optJSONArray("sections");
                JSONObject fields = sections.getJSONObject(0);
                fields.remove("column_count");
                fields.remove("position");
                
                // getString throws when a stage object lacks internal_name. A layout whose stage
                // check fails falls through to the role check on the else branch.
                if(layout.optJSONObject("stage")!=null &&layout.getJSONObject("stage").getString("internal_name") !=null){
                    if("Submission".equals(layout.optJSONObject("stage").optString("internal_name"))){
                    
                        JSONArray submissionLayout=fields.optJSONArray("fields");
                    // maxRow ends up as the highest row number among the submission fields. New
                    // rows are numbered after it.
                    int maxRow=0;
                    JSONObject titleField=null;
                    JSONObject reason_for_changeField=null;
                    JSONObject descriptionField=null;
                    for(int fieldIndex=0;fieldIndex<submissionLayout.length();fieldIndex++)
                    {
                        JSONObject field=submissionLayout.getJSONObject(fieldIndex);
                        String fieldName=field.getString("name");
                        JSONObject position=field.getJSONObject("position");
                        maxRow = position.getInt("row") > maxRow ? position.getInt("row"):maxRow;
                        // fieldName is read before the rename, so the title, reason and
                        // description checks below see the original name.
                        if(udfFieldsMap.containsKey(fieldName)){
                            field.put("name", udfFieldsMap.get(fieldName));
                        }

                            // Title, reason_for_change and description placed in column 2 are
                            // remembered. Their positions are moved to fresh rows in column 1
                            // after the loop.
                            if("title".equals(fieldName) && position.getInt("col") == 2)
                            {
                                titleField = position;
                            }
                            if("reason_for_change".equals(fieldName) && position.getInt("col") == 2)
                            {
                                reason_for_changeField = position;
                            }
                            if("description".equals(fieldName) && position.getInt("col") == 2)
                            {
                                descriptionField = position;

                            }

                            if("sla".equals(fieldName) || "sla_violation".equals(fieldName))
                            {
                                // The index is stepped back after removal so that the field
                                // shifted into this slot is not skipped.
                                submissionLayout.remove(fieldIndex);
                                fieldIndex--;
                            }
                            // Integer division by 6 turns sizes such as 12 into 2, 6 into 1 and 4
                            // into 0. A result of 2 then forces the field into column 1, and any
                            // column above 2 is clamped to 2.
                            position.put("col_size",(position.getInt("col_size") / 6));
                            if(position.getInt("col") > 2){
                                position.put("col", "2");
                            } 
                            
                            if(position.getInt("col_size") == 2){
                                position.put("col","1");
                            }
                        
                    }
                            if(udfFields!=null)
                            {
                                // Append UDF fields missing from the submission layout as new rows
                                Iterator<String> keys = udfFields.keys();
                                // Each UDF not already placed by name in the submission layout is
                                // appended as a new one-wide row in column 1. For example, with
                                // maxRow 4, two missing UDFs get rows "5" and "6".
                                while(keys.hasNext()) {
                                    String key = keys.next(); 
                                    boolean fieldExists=false;
                                    for(int fieldIndex=0;fieldIndex<submissionLayout.length();fieldIndex++)
                                    {
                                        JSONObject field=submissionLayout.getJSONObject(fieldIndex);
                                
                                        if(field.get("name").equals(key))
                                        {
                                            fieldExists=true;
                                            break;
                                        }
                                        
                                    } 
                                    
                                    if(!fieldExists)
                                    {
                                        maxRow++;
                                        String row = String.valueOf(maxRow);
                                        JSONObject otherStageField = new JSONObject().put("name", key).put("position", new JSONObject().put("col", "1").put("col_size", 1).put("row", row).put("row_size",1)).put("mandatory", false);
                                        submissionLayout.put(otherStageField);

                                    }

                                }                                             
                                
                            }
                            // The remembered fields are moved last, in the order title,
                            // reason_for_change, description. Continuing the example, title would
                            // take row "7".
                            if(titleField != null)
                            {
                                maxRow++;
                                titleField.put("row",String.valueOf(maxRow));
                                titleField.put("col","1");
                            }
                            if(reason_for_changeField != null)
                            {
                                maxRow++;
                                reason_for_changeField.put("row",String.valueOf(maxRow));
                                reason_for_changeField.put("col","1");
                            }
                            if(descriptionField != null)
                            {
                                maxRow++;
                                descriptionField.put("row",String.valueOf(maxRow));
                                descriptionField.put("col","1");
                            }
                        }
                        
                }
                else if("role".equalsIgnoreCase(layout.getString("name")) ) {
                    roleLayout=fields.optJSONArray("fields");
                   
                    for(int fieldIndex=0;fieldIndex<roleLayout.length();fieldIndex++) {
                        String role_modified=roleLayout.getJSONObject(fieldIndex).getString("name")
                                .replace("roles.", "");
                        roleLayout.getJSONObject(fieldIndex).put("name", role_modified);
                        }
                    }
                
            }
        }
        else if(entityName.equals("change_closure_rule"))
        {
            // column_name is required, because getString throws otherwise. It is rewritten to the
            // name used on the target side, and the first matching case wins.
            String columnName=entityJSON.getString("column_name");
            Map stagesMap = AccessTheChange.getInstance().getAllStageDefinition();
            JSONObject submissionStageJson = new JSONObject();
            submissionStageJson.put("internal_name", "Submission");
            submissionStageJson.put("stage_index", 1);
            // The Submission stage's name and ID come from the first entry the stage map's
            // iteration yields. An empty map makes next() throw.
            submissionStageJson.put("name", stagesMap.values().iterator().next());
            submissionStageJson.put("id", stagesMap.keySet().iterator().next());
            // Closure rules on UDF columns get the mapped UDF name and have their stage replaced
            // by the Submission stage built above.
            if(udfFieldsMap.containsKey(columnName)){
                entityJSON.put("column_name",udfFieldsMap.get(columnName));
                entityJSON.remove("stage");
                entityJSON.put("stage", submissionStageJson);
           }else if(columnName.contains("tasks")){
                entityJSON.put("column_name", "tasks");
           }else if(columnName.contains("uat_description")){
                entityJSON.put("column_name", "uat_details");
           }else if(columnName.contains("release_description")){
                entityJSON.put("column_name", "release_details");
           }else if(columnName.contains("uat_testplan")){
                entityJSON.put("column_name", "uat_plan");
           }else if(columnName.contains("_APPROVALS")){
                entityJSON.put("column_name","approvals");
           }
        }
        else if(entityName.equals("change_descriptive_field")){
            String  moduleName=entityJSON.getString("name");
            // The field's name is kept as the ATT_MODULE transient value on this entity's details
            // for later use.
            entityDetails.setTransientValue("ATT_MODULE", moduleName);
        }
        else if(entityName.equals("change_attachment_field")) {
            String  moduleName=entityJSON.getString("name");
            entityDetails.setTransientValue("ATT_MODULE", moduleName);
            // Attachment fields are moved under the change_descriptive_field key, matching the
            // rename getMetaDataJSON applies to their URL.
            entityData.put("change_descriptive_field", entityJSON);
            entityData.remove(entityName);
        }else if(entityName.equals("note")){
            entityJSON.remove("attachments");
        }else if(entityName.equals("approval_level")){
            entityJSON.put("associated_entity","change");
            JSONArray approvals = entityJSON.getJSONArray("approvals");
            for(int i=0; i<approvals.length(); i++){
               JSONObject approval = approvals.getJSONObject(i);
               // get throws if obo_approver is missing. Its value, which may be JSON null, moves
               // to original_approver.
               approval.put("original_approver", approval.get("obo_approver"));
               approval.remove("obo_approver");

               if(approval.has("comments") && !approval.isNull("comments")){
                 String comments = approval.optString("comments");
                 // Comments are cut to at most 1000 characters, so a 1500-character comment keeps
                 // its first 1000 and shorter ones are untouched.
                 comments = comments.substring(0,Math.min(comments.length(), 1000));
                 approval.put("comments", comments);
               }
            }

            JSONObject rule = entityJSON.getJSONObject("rule");
            String ruleValue = rule.optString("value");
            List<String> opRules = Arrays.asList("everyone_approves", "anyone_approves", "first_response_action");
            List<String> odRules = Arrays.asList("sdp.approval.everyone_approves", "sdp.approval.anyone_approves", "sdp.approval.first_response_action");
            // The rule value is mapped by matching position in the two parallel lists, such as
            // anyone_approves to sdp.approval.anyone_approves. Unknown values leave the original
            // rule object in place.
            int index = opRules.indexOf(ruleValue);
            if(index!=-1){
                JSONObject newRule = new JSONObject();
                newRule.put("name",odRules.get(index));
                entityJSON.put("rule",newRule);
            }

        }else if(entityName.equals("approval")){
            if(entityJSON.has("comments") && !entityJSON.isNull("comments")){
                 String comments = entityJSON.optString("comments");
                 comments = comments.substring(0,Math.min(comments.length(), 1000));
                 entityJSON.put("comments", comments);
               }
        }else if(entityName.equals("change_downtime")){
            // The downtime payload is moved to the downtime key only when it exists under
            // change_downtime.
            if(entityData.has(entityName)){
                entityData.remove(entityName);
                entityData.put("downtime", entityJSON);
            }
        }
        // The same object passed in is returned, now mutated.
        return entityData;
    }
    
    @Override
    public Map<String,String> getOPtoODAtrributeMap()throws Exception{
        // These names are ones getData sets entityName to around its transform calls, so the
        // renames are returned while those fetches are processed.
        if(entityName.equals("notification"))
        {
            Map <String,String> renamedAttributes=new HashMap<>();
            renamedAttributes.put("title", "subject");
            renamedAttributes.put("from", "sender");
            return renamedAttributes;
        }
        else if(entityName.equals("approval_level")){
            Map<String,String> attributesMap = new HashMap<>();
            attributesMap.put("created_on","created_time");
            attributesMap.put("stage","change_stage");
            return attributesMap;
        }else if(entityName.equals("approval")){
            Map<String,String> attributesMap = new HashMap<>();
            attributesMap.put("obo_approver", "original_approver");
            return attributesMap;
        }
        return super.getOPtoODAtrributeMap();
    }
    
    @Override
    public List<Map<String,String>> getUdfModuleList()throws Exception{
        // A new list is built on each call. It holds one descriptor for change, change_template
        // and change_closure_rule, and is empty for every other entity.
        List<Map<String,String>> udfModuleMap=new ArrayList<>();
        Map<String,String> udfMap = new HashMap<>();
        if(entityName.equals("change_template") || entityName.equals("change_closure_rule") || entityName.equals("change")){
            udfMap.put("tablename", "Change_Fields*");
            udfMap.put("module", "CHANGE");
            udfModuleMap.add(udfMap);
        }
        return udfModuleMap;
    }
    
    @Override
    public JSONObject getMetaDataJSON(String url, String entityName){
        // Only the first matching substring is rewritten, and replace changes every occurrence. A
        // URL containing change_note therefore becomes change_notes.
        if(url.contains("change_downtime")){
            url = url.replace("change_downtime","downtimes");
        }else if(url.contains("change_to_change_role")){
            url = url.replace("change_to_change_role","roles");
        }else if(url.contains("change_status_comment")){
            url = url.replace("change_status_comment", "status_comments");
        }else if(url.contains("note")){
            url = url.replace("note", "notes");
            // The note and attachment branches also change the entity name passed to the
            // superclass, so metadata is looked up under that name.
            entityName = "note";
        }else if(url.contains("change_attachment_field")){
            url = url.replace("change_attachment_field", "change_descriptive_field");
            entityName = "change_descriptive_field";
        }
        return super.getMetaDataJSON(url, entityName);
    }
    
    @Override
    public ArrayList<String> getHTMLFieldNames(){
        // The eight change fields are added on top of whatever HTML field names the superclass
        // returns.
        ArrayList<String> htmlFields = super.getHTMLFieldNames();
        if(entityName.equals("change")){
            htmlFields.add("back_out_plan");
            htmlFields.add("roll_out_plan");
            htmlFields.add("impact_details");
            htmlFields.add("checklist");
            htmlFields.add("review_details");
            htmlFields.add("close_details");
            htmlFields.add("uat_details");
            htmlFields.add("release_details");
        }
        return htmlFields;
    }
        
    @Override
    public String getPluralName() throws Exception{
        // These are the collection names used in the nested approval and notification paths, such
        // as approval_levels.
        if(entityName.equals("change_notification")){
            return "notifications";
        }else if(entityName.equals("change_approval_level")){
            return "approval_levels";
        }else if(entityName.equals("change_approval")){
            return "approvals";
        }
        return super.getPluralName();
    }
    
    @Override
    public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception {
        if("task_dependency".equals(subEntityDetails.getEntityName()) || "worklog".equals(subEntityDetails.getEntityName())) {
            Long primaryKeyValue = entityDetails.getPrimaryKeyValue();
            ArrayList<Long> subEntityIdList = new ArrayList<>();
            String primaryKeyDefinition=subEntityDetails.getPrimaryKeyDefinition();
            String foreignKeyDefinition=subEntityDetails.getForeignKeyDefinition();
            // Both definitions are expected as "TABLE:COLUMN" and split at the first colon, so
            // "A:B" gives table A and column B. A definition with no colon makes substring throw.
            int index=primaryKeyDefinition.indexOf(':');
            String tableName=primaryKeyDefinition.substring(0,index);
            String primaryKeyColumn=primaryKeyDefinition.substring(index+1,primaryKeyDefinition.length());
            int index1=foreignKeyDefinition.indexOf(':');
            String foreignTable=foreignKeyDefinition.substring(0,index1);
            String foreignKeyColumn=foreignKeyDefinition.substring(index1+1,foreignKeyDefinition.length());
            Iterator iter1=null;
            if("task_dependency".equals(subEntityDetails.getEntityName())) {
                SelectQueryImpl taskDependencySql = new SelectQueryImpl(Table.getTable(tableName));
                taskDependencySql.addJoin(new Join(tableName,foreignTable, new String[]{primaryKeyColumn},new String[]{foreignKeyColumn}, 2));
                taskDependencySql.addSelectColumn(Column.getColumn(tableName, "*"));
                taskDependencySql.addSelectColumn(Column.getColumn(foreignTable, foreignKeyColumn));
                // The foreign table is filtered on CHANGEID equal to this change's primary key, so
                // only dependencies of this change's tasks are returned.
                taskDependencySql.setCriteria(new Criteria(Column.getColumn(foreignTable, "CHANGEID"), primaryKeyValue , 0));
                DataObject taskDepDO = DataAccessUtil.getInstance().get(taskDependencySql);
                if (taskDepDO.containsTable(tableName)) {
                    iter1 = taskDepDO.getRows(tableName);
                    Map<Long, List<Long>> taskDependencyMap = new HashMap<>();
                    while (iter1.hasNext()) {
                        Row depRow = (Row) iter1.next();
                        // The dependency index is the returned ID. Each index is mapped to its
                        // parent and child task IDs, and a repeated index overwrites its map
                        // entry.
                        Long dependenyIndex = (Long) depRow.get("DEPENDENCY_INDEX");
                        List<Long> taskids = new ArrayList<>();
                        taskids.add((Long) depRow.get("TASKID"));
                        taskids.add((Long) depRow.get("CHILD_TASKID"));
                        taskDependencyMap.put(dependenyIndex, taskids);
                        subEntityIdList.add(dependenyIndex);
                    }
                    // The map is stored only when rows were found. An empty result returns an
                    // empty list and sets no TaskDependencyMap.
                    subEntityDetails.setTransientValue("TaskDependencyMap", taskDependencyMap);
                }
                return subEntityIdList;
            }
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
            sql.addSelectColumn(Column.getColumn(tableName,"*"));
            Criteria criteria= new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue , 0);
            if("worklog".equals(subEntityDetails.getEntityName())) {
                // Restrict to worklogs charged against tasks of this change
                SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("ChangeToTaskDetails"));
                subQuery.addJoin(new Join("ChangeToTaskDetails", "TaskToCharge", new String[]{"TASKID"}, new String[]{"TASKID"}, 2));
                subQuery.addSelectColumn(Column.getColumn("TaskToCharge", "CHARGEID"));
                subQuery.setCriteria(new Criteria(Column.getColumn("ChangeToTaskDetails", "CHANGEID"), primaryKeyValue, 0));
                DerivedColumn dc = new DerivedColumn("CHARGEID", subQuery);

                // The worklog rows are limited by foreign key and by a comparison of their primary
                // key against the CHARGEID subquery built from this change's tasks.
                criteria = criteria.and(new Criteria(Column.getColumn(tableName, primaryKeyColumn), dc, 9));
            }
            sql.setCriteria(criteria);
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            if (dob.containsTable(tableName)) {
                Iterator itr=dob.getRows(tableName);
                while(itr.hasNext()) {
                    Row row= (Row) itr.next();
                    subEntityIdList.add((Long)row.get(primaryKeyColumn));
                }
            }
            return subEntityIdList;
        }
        return super.getSubEntityIdList(subEntityDetails);
    }
    
    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception{
        // description, name and internal_name are added to the superclass list for every entity,
        // then adjusted per entity name below.
        ArrayList<String> fieldList = super.getODSDPSafeStrFields();
        fieldList.add("description");
        fieldList.add("name");
        fieldList.add("internal_name");
        switch(entityName){
            case "change":
                // For change, short_description and title take the place of description.
                fieldList.remove("description");
                fieldList.add("short_description");
                fieldList.add("title");
                break;
            case "change_descriptive_field":
            case "note":
            case "change_notification":
                fieldList.remove("description");
                break;
            case "change_status_comment":
                fieldList.add("comment");
                break;
            case "change_template":
                fieldList.add("comments");
                break;
            case "change_status":
                fieldList.add("action_name");
                break;
            default:
                break;
        }
        return fieldList;
    }
    
    @Override
    public void handleODInvalidChars(JSONObject entityData) throws Exception{
        if(entityName.equals("change_role")){
            // Every top-level key other than meta is cast to a JSONObject and cleaned. A
            // non-object value under such a key makes the cast fail.
            Iterator<String> keys = entityData.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                if (!"meta".equals(key)) {
                    JSONObject entityJSON = (JSONObject) entityData.get(key);
                    for(String safeStringField : getODSDPSafeStrFields()) {
                        // Only fields present and not JSON null are converted. name and
                        // internal_name then also pass the role-specific cleaning.
                        if(entityJSON.has(safeStringField) && entityJSON.get(safeStringField) != null && entityJSON.get(safeStringField) != JSONObject.NULL) {
                            String str = entityJSON.optString(safeStringField);
                            str = convertToODSDPSafeString(str);
                            if(Arrays.asList("internal_name","name").contains(safeStringField)){
                                str = removeInvalidCharsInChangeRoles(str);
                            }
                            entityJSON.put(safeStringField, str);
                        }
                    }
                }
            }
        }else{
            super.handleODInvalidChars(entityData);
        }
    }
    private String removeInvalidCharsInChangeRoles(String inputString) {
        inputString = removeInvalidCharsInUDFOptions(inputString);
        // After UDF option cleaning, the regex matches a single backslash and replaces it with a
        // space, so "a\b" becomes "a b".
        return inputString.replaceAll("\\\\"," ");
    }

    @Override
    public List<String> getDependentsList()throws Exception{
        List<String> dependentsList = new ArrayList<>();
        // The change_udf_fields dependency is declared for the same three entity names that
        // getUdfModuleList covers.
        if(entityName.equals("change_template") || entityName.equals("change_closure_rule") || entityName.equals("change")){
            dependentsList.add("change_udf_fields");
        }
        return dependentsList;
    }
}
