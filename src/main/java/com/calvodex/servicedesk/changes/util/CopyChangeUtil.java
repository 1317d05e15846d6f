/*
 * Copies an existing change into a new one, together with its downtimes, attachments,
 * attachment-field files, approval levels and tasks. handleCopyChange reads the source change as
 * JSON and keeps only the fields its template shows. It then strips values that must not carry
 * over, turns attachments into descriptors and queues downtimes as sub-requests of one ADD
 * request, which it runs through the change handler. Only after that ADD succeeds and the new ids
 * exist are files copied, approval levels rebuilt (when no workflow is set) and tasks re-added.
 * The helpers share state through arguments: entitiesForAttach, attachObj and attachmentFieldsObj
 * are filled before the ADD and read after it, so this call order is required.
 */
package com.calvodex.servicedesk.changes.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one shared instance; handleCopyChange is the only public entry, and every other method is
 * a private step that reads or fills JSON and list arguments passed in by it.
 */
public class CopyChangeUtil {

    /**
     * Created on the first getInstance call and returned unchanged afterwards.
     */
    private static CopyChangeUtil copychgUtil;

    /**
     * Set once in the static block and used by copyDowntimeAsSubRequests to look up the Planning
     * stage; if getInstance throws, the error is only logged and the field stays null.
     */
    private static ChangeAdminODAPIUtil chgAdminODUtil;
    private static final Logger LOGGER = Logger.getLogger(CopyChangeUtil.class.getName());

    static {
        try {
            chgAdminODUtil = ChangeAdminODAPIUtil.getInstance();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error getting instance of utils", ex.getMessage());
        }
    }

    private CopyChangeUtil() {

    }

    /**
     * Builds the instance on first use, then returns the same object on every later call.
     */
    public static CopyChangeUtil getInstance() {
        if (copychgUtil == null) {
            copychgUtil = new CopyChangeUtil();
        }

        return copychgUtil;
    }

    /**
     * apiRequest.entityId names the source change and apiRequest.entity is the change entity used
     * to build and run the new ADD; any exception is turned into a failure message in the returned
     * result instead of being thrown.
     */
    public APIResult handleCopyChange(APIRequest apiRequest) {

        Long oldChangeID = apiRequest.entityId;
        Entity changeEntity = apiRequest.entity;
        // Starts as an empty change response so the catch block and the final APIResult have a
        // response even when a step fails before the ADD runs.
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("change");
        JSONObject inputData = null;
        try {

            // The full source change is read once here; the template, attachments, workflow and
            // sub-objects used by later steps all come from this JSON.
            JSONObject oldChange = SDPAPIUtil.getJSONObjectForEntity("change", oldChangeID, EntityOperation.GET, null, null, true, null);

            // Throws when the source has no template object; the catch below reports it as a
            // failure.
            Long templateId = oldChange.getJSONObject("template").getLong("id");

            HashMap templateProperties = ChangeTemplateODAPIUtil.getInstance().getTemplateProperties(templateId);
            // The template's FIELDS set decides both which top-level fields are copied and which
            // udf keys survive.
            Set fieldsList = (Set) templateProperties.get("FIELDS");
            String[] fieldsToAdd = getFieldsForCopyChange(fieldsList);
            // org.json copies only the named keys present in oldChange and places the same nested
            // objects, so sub-objects such as udf_fields, roles or impact_details are shared with
            // oldChange.
            inputData = new JSONObject(oldChange, fieldsToAdd);
           
            inputData.put("comment", "The above stage/status is set as part of copy Change process");
            JSONObject udfValues = inputData.optJSONObject("udf_fields");
            if (udfValues != null) {
                ArrayList<String> fieldsToRemove = new ArrayList<>();
                // When every udf key is a template field, this scan is skipped and only the date
                // pass below can remove keys.
                if (!fieldsList.containsAll(udfValues.keySet())) {
                    Iterator udfValuesItr = udfValues.keySet().iterator();

                    // Example: udf_fields {udf_sline_1, udf_date_2, udf_x} with FIELDS holding
                    // udf_sline_1 and udf_date_2; this pass marks udf_x, and the next pass marks
                    // udf_date_2, leaving only udf_sline_1.
                    while (udfValuesItr.hasNext()) {
                        String udfValue = (String) udfValuesItr.next();
                        if (!fieldsList.contains(udfValue)) {
                            fieldsToRemove.add(udfValue);
                        }
                    }
                }
                // Marks allowed udfs whose lower-cased name starts with udf_date, so date values
                // never reach the new change.
                Iterator udfValuesItr = udfValues.keySet().iterator();
                while (udfValuesItr.hasNext()) 
                {
                    String udfValue = (String)udfValuesItr.next();
                    if(fieldsList.contains(udfValue) && udfValue.toLowerCase().startsWith("udf_date")){
                    fieldsToRemove.add(udfValue);
                    }
                }    
                // Keys are removed only after both iterations finish, because removing from the
                // map while iterating its keySet would throw ConcurrentModificationException.
                for (String field : fieldsToRemove) {
                    inputData.optJSONObject("udf_fields").remove(field);
                }
            }
            // Each role loses its id and change link, leaving only the role data for the ADD; a
            // missing roles array skips the loop.
            JSONArray rolesArray = inputData.optJSONArray("roles");
            for(int i=0; rolesArray != null && i<rolesArray.length(); i++) {
                JSONObject roleJSON = rolesArray.getJSONObject(i);
                roleJSON.remove("id");
                roleJSON.remove("change");
            }

            JSONObject attachObj = new JSONObject();
            ArrayList<String> entitiesForAttach = new ArrayList<String>();
            // "change" stands for the top-level change and the other names for its descriptive
            // sub-objects; copyAttachmentFieldsAsSubRequests later appends attachment-field names,
            // and the full list then drives copyAttachFilesToNewPath.
            entitiesForAttach.addAll(Arrays.asList("change", "impact_details", "back_out_plan", "roll_out_plan", "checklist"));
            // Fills attachObj with descriptors per module and empties the attachments arrays in
            // inputData, so the ADD creates the change without files; the files are copied once
            // the new ids exist.
            HashMap<String, String> attachKeyToPathMap = copyAttachJSONToInputData(oldChange, inputData, entitiesForAttach, attachObj);

            // The ADD runs as the system user with input limited to the trimmed inputData.
            APIRequest copyRequest = APIRequest.getInstance(InputData.getInputDataForCustomOperation(inputData, changeEntity, null), null, false, EntityOperation.ADD, Boolean.FALSE, ServiceDeskUtil.getInstance().getSystemUser());
            // Keeps the ADD and its sub-requests from starting a transaction of their own.
            copyRequest.beginNewTxn = false;
            // Lets handlers of the ADD see the source change id.
            copyRequest.setTransientValue("COPY_CHANGE", oldChangeID);
            // Downtimes must be queued before handleAPICall, because they run as sub-requests of
            // copyRequest.
            copyDowntimeAsSubRequests(oldChangeID, changeEntity, copyRequest, oldChange);
            JSONObject attachmentFieldsObj = new JSONObject();
			// Reads the source change's attachment fields before the ADD, extending
			// entitiesForAttach and filling attachmentFieldsObj and attachObj for the file copy
			// after it.
			attachKeyToPathMap.putAll(copyAttachmentFieldsAsSubRequests(oldChangeID, attachmentFieldsObj, entitiesForAttach, attachObj, oldChange));
            EntityHandler handler = (EntityHandler) changeEntity.getHandlerInstance();
            handler.handleAPICall(copyRequest);
           
            er = copyRequest.result.er;
            // The follow-up copies run only on SUCCESS; otherwise er is returned with its failure
            // messages and nothing more is copied.
            if(er.getFinalStatus() == MessageType.SUCCESS) {
                JSONObject resultJSON = er.getResultJSON(EntityOperation.GET);
                resultJSON = resultJSON.getJSONObject("change");
                
                Long newChangeID = resultJSON.getLong("id");
                
                // Passed as transient values to each approval-level ADD so those handlers also see
                // the source change id.
                HashMap<String, Long> transObj = new HashMap();
                transObj.put("COPY_CHANGE", oldChangeID);
                
                // File copying needs the ids in resultJSON, which is why it runs only after the
                // ADD.
                copyAttachFilesToNewPath(entitiesForAttach, resultJSON, attachmentFieldsObj, attachObj, copyRequest.userId);
                // isNull is true both when workflow is absent and when it is JSON null; only then
                // are approval levels copied by hand.
                if(inputData.isNull("workflow")) {
                    copyApprovalStage(newChangeID, oldChangeID, copyRequest.userId, transObj);
                }
                copyTasks(oldChangeID, newChangeID, oldChange);
                
            }
        } catch (Exception ex) {
            EntityMessages em = new EntityMessages();
            em.addFailure(ex);
            er.addMessages(em);
        }
        
       
        APIResult apiResult = new APIResult(er);
        // Strips fields the change entity marks as internal before the result is returned.
        apiResult.removeInternalFields(changeEntity);
        return apiResult;
    }
    
    
    /**
     * For each listed stage, lists the source change's attachment fields and keeps only those with
     * attachments; for each it fetches the field, appends its internal name to entitiesForAttach,
     * stores the field JSON in attachmentFieldObj and its descriptors in attachObj.
     */
    private HashMap<String, String> copyAttachmentFieldsAsSubRequests(Long changeID, JSONObject attachmentFieldObj, ArrayList<String> entitiesForAttach, JSONObject attachObj, JSONObject oldChange) throws Exception{
    	
    	// UAT is the only stage handled; the search below adds the uat_testplan name only for it.
    	String[] stagesWithAttFields = {"UAT"};
    	String urlPath = "/changes/" + changeID + "/attachment_fields";
    	
    	HashMap<String, String> attachKeyToPathMap = new HashMap(); 
    	
        for(String stage : stagesWithAttFields) {
        	 JSONObject searchFields = new JSONObject().put("stage.id", ChangeAdminUtil.getInstance().getStageId(stage));
        	 
        	 if(stage.equals("UAT")) {
        		 searchFields.put("internal_name", "uat_testplan");
        	 }
        	
        	// The list call returns only name, internal_name and has_attachments, so the
        	// attachments themselves need the single GET below.
        	JSONArray fieldsRequired = new JSONArray().put("name").put("internal_name").put("has_attachments");
            JSONObject listInfo = new JSONObject().put("search_fields", searchFields).put("fields_required", fieldsRequired);
            JSONObject input = new JSONObject().put("list_info", listInfo);
            
            URIParseResult uriContext = EntityLocator.getURIParseResult(urlPath);
            NavigationInfo navInfo = uriContext.navigationInfo;
            String firstTokenInPath = uriContext.firstTokenInPath;
            HashMap transientValue = new HashMap();
            // Hands the already-read source change to the list handler under PARENT_CHANGE_JSON.
            transientValue.put("PARENT_CHANGE_JSON", oldChange);
            
            APIRequest oldRequest = SDPAPIUtil.invokeListAPICall("change_attachment_field", input, navInfo, urlPath, firstTokenInPath, null, true, false, null, null, transientValue, true);
            JSONObject resultAttJSON = oldRequest.er.getResultJSON(EntityOperation.GET);
            
            for (Object attField : resultAttJSON.getJSONArray("attachment_fields")) {
                JSONObject oldFieldJSON = (JSONObject) attField;
                // Fields without attachments are skipped, so they never enter entitiesForAttach
                // and get no file-copy step.
                if(oldFieldJSON.getBoolean("has_attachments")) {
                    navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                    // Fetches the single field by id to get its attachments array.
                    APIRequest oldAttRequest = SDPAPIUtil.invokeAPICall("change_attachment_field", oldFieldJSON.getLong("id"), EntityOperation.GET, listInfo, navInfo, null, false, null, false, null);
                    JSONObject oldAttJSON = oldAttRequest.er.getResultJSON(EntityOperation.GET);
                    oldAttJSON = oldAttJSON.getJSONObject("attachment_field");
                    String attachField = oldAttJSON.getString("internal_name");
                    // Adding the internal name routes this field through the attachment-field
                    // branch of copyAttachFilesToNewPath.
                    entitiesForAttach.add(attachField);
                    JSONArray newAttachArray = getAttachJSONArrayForCopyChange(oldAttJSON.optJSONArray("attachments"), attachField, attachKeyToPathMap);
                    // Kept by internal name so copyAttachFilesToNewPath can look the field up
                    // later.
                    attachmentFieldObj.put(attachField, oldAttJSON);
                    attachObj.put(attachField, newAttachArray);
                }
            }
        }
        
        return attachKeyToPathMap;
    }
    
    /**
     * Reads the ChangeAttachmentField rows of changeId and maps each INTERNAL_NAME to its ID; if
     * two rows share a name, the later row wins. Query errors are rethrown as RuntimeException.
     */
    private HashMap<String, Long> getAttachmentFieldIDs(Long changeId) {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ChangeAttachmentField"));
        sql.addSelectColumn(Column.getColumn("ChangeAttachmentField", "ID"));
        sql.addSelectColumn(Column.getColumn("ChangeAttachmentField", "INTERNAL_NAME"));
        sql.setCriteria(new Criteria(new Column("ChangeAttachmentField","CHANGEID") , changeId, 0));
        HashMap<String, Long> changeAttachmentFieldsObj = null; 
        try {
            // The transformer walks the whole result set and builds the map, which execQuery
            // returns.
            changeAttachmentFieldsObj = (HashMap<String, Long>) SDQueryExecutor.execQuery(sql, (SDQueryExecutor.SDDataSetTransformer) (dataSet)->{
               HashMap<String, Long> map = new HashMap(); 
               while(dataSet.next()) {
                   Long id = dataSet.getAsLong("ID");
                   String internalname = dataSet.getAsString("INTERNAL_NAME");
                   map.put(internalname, id);
               }
                return map;
            });
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (QueryConstructionException e) {
            throw new RuntimeException(e);
        }
        return changeAttachmentFieldsObj;

    }
    
    /**
     * Lists the source change's downtimes page by page and adds one downtime sub-request per entry
     * to copyRequest, carrying only the description; each sub-request skips authorization and is
     * given the Planning stage.
     */
    private void copyDowntimeAsSubRequests(Long changeID, Entity changeEntity, APIRequest copyRequest, JSONObject oldChange) throws Exception {
        int startIndex = 0;
        boolean hasMore = false;
        String urlPath = "/changes/" + changeID + "/downtimes";
        // Pages of 100 start at index 0; example: 230 downtimes give pages at 0, 100 and 200, and
        // the loop ends when has_more_rows comes back false.
        do {
            JSONObject listInfo = new JSONObject().put("start_index", startIndex).put("row_count", 100);
            URIParseResult uriContext = EntityLocator.getURIParseResult(urlPath);
            NavigationInfo navInfo = uriContext.navigationInfo;
            String firstTokenInPath = uriContext.firstTokenInPath;
            HashMap transientValue = new HashMap();
            transientValue.put("PARENT_CHANGE_JSON", oldChange);
            APIRequest oldDtRequest = SDPAPIUtil.invokeListAPICall("change_downtime", new JSONObject().put("list_info", listInfo), navInfo, urlPath, firstTokenInPath, null, true, false, null, null, transientValue, true);
            JSONObject resultJSON = oldDtRequest.er.getResultJSON(EntityOperation.GET);
            hasMore = (Boolean) resultJSON.getJSONObject("list_info").get("has_more_rows");
            JSONArray oldDowntimes = resultJSON.getJSONArray("downtimes");
            // Takes the first stage matching the Planning internal name; it is passed to every
            // sub-request through USER_GIVEN_STAGE.
            JSONObject downtimeStage = (chgAdminODUtil.getChangeStagesFromInternalNames("Planning")).getJSONObject(0);
            for (int i = 0; i < oldDowntimes.length(); i++) {
                JSONObject downtime = oldDowntimes.getJSONObject(i);
                String dtDesc = downtime.getString("description");

                JSONObject downtimeData = new JSONObject().put("description", dtDesc);

                // The sub-request is tied to the change's downtimes field, so it runs as part of
                // the ADD in handleCopyChange.
                APIRequest dtReq = copyRequest.addSubRequest(EntityFields.getFieldByName(changeEntity, "downtimes"), InputData.getInputDataForCustomOperation(downtimeData, Entity.getByName("change_downtime"), null), true);
                dtReq.requestPolicy.skipAuthorization = true;
                dtReq.setTransientValue("USER_GIVEN_STAGE", downtimeStage);
            }
            startIndex += 100;
        } while (hasMore);
    }

    /**
     * Handles each module in entitiesForAttach: "change" compares the top-level JSONs, while other
     * names compare sub-objects of the same key. Modules missing on either side are skipped, such
     * as a sub-object the template dropped from inputData.
     */
    private HashMap<String, String> copyAttachJSONToInputData(JSONObject oldChangeData, JSONObject inputData, ArrayList<String> entitiesForAttach, JSONObject attachObj) throws Exception {
        HashMap<String, String> attachKeyToPathMap = new HashMap(); 
        for (String module : entitiesForAttach) {
            JSONObject oldModuleJSON = "change".equals(module) ? oldChangeData : oldChangeData.optJSONObject(module);
            JSONObject newModuleJSON = "change".equals(module) ? inputData : inputData.optJSONObject(module);
            if (oldModuleJSON == null || newModuleJSON == null) {
                continue;
            }

            // The descriptors are built before the put below, which matters because a sub-object
            // may be the same instance in oldChangeData and inputData.
            JSONArray newAttachArray = getAttachJSONArrayForCopyChange(oldModuleJSON.optJSONArray("attachments"), module, attachKeyToPathMap);
            
            // The ADD is sent with an empty attachments array, so the files are not attached by
            // the ADD itself.
            newModuleJSON.put("attachments", new JSONArray());
            attachObj.put(module, newAttachArray);
        }
        return attachKeyToPathMap;
    }

    /**
     * Turns each old attachment into a descriptor holding name, size, content type, description,
     * authentication id, the module name and old_attachment_id. The file-copy steps pass
     * old_attachment_id to handleAttachments. A null array yields an empty one, and a missing
     * required key throws JSONException.
     */
    private JSONArray getAttachJSONArrayForCopyChange(JSONArray oldAttachArray, String module, HashMap<String, String> attachKeyToPathMap) throws Exception {
        JSONArray newAttachArray = new JSONArray();
        for (int i = 0; oldAttachArray != null && i < oldAttachArray.length(); i++) {
            JSONObject oldAttachJSON = oldAttachArray.getJSONObject(i);
            String description = oldAttachJSON.optString("description");
            // Fails if the attachment has no path
            oldAttachJSON.getString("path");
            String fileName = oldAttachJSON.getString("name");
            Long attachmentId = oldAttachJSON.getLong("id");
            long fileSize  = oldAttachJSON.getLong("attachmentsize");
            String contentType = oldAttachJSON.getString("content_type");
            // isNull covers both an absent key and JSON null, so either gives a null authId.
            Long authId = oldAttachJSON.isNull("authentication_id") ? null : oldAttachJSON.getLong("authentication_id");
            JSONObject newAttachJSON = new JSONObject();
            newAttachJSON.put("name", fileName);
            newAttachJSON.put("old_attachment_id", attachmentId); // Only used to support copy change
            newAttachJSON.put("attachmentsize", fileSize);
            newAttachJSON.put("is_entity_associated", "true");
            newAttachJSON.put("module", module);
            newAttachJSON.put("content_type", contentType);
            newAttachJSON.put("description", description);
            // org.json's put with a null value removes the key, so descriptors without an
            // authentication id carry no such key.
            newAttachJSON.put("authentication_id", authId);
            newAttachArray.put(newAttachJSON);
        }
       
        return newAttachArray;
    }
    /**
     * For each module with descriptors, this finds the owning entity, navigation and id in the new
     * change, then copies every file by its old attachment id. "change" uses the new change
     * itself. The four descriptive sub-objects use change_descriptive_field and their id from
     * resultJSON. Any other name is taken as an attachment field, with its id read from the
     * database.
     */
    private void copyAttachFilesToNewPath(ArrayList<String> entitiesForAttach, JSONObject resultJSON, 
                                          JSONObject attachmentFieldsObj, JSONObject attachObj, long userId) throws Exception {
        HashMap<String, Long> attFieldsMap = null;
        for(String module : entitiesForAttach) {
            // Modules left out by copyAttachJSONToInputData, or fields without attachments, have
            // no array here and are skipped.
            if (attachObj.optJSONArray(module) == null) {
                continue;
            }
            JSONObject moduleJSON = null;
            Entity entity = Entity.getByName("change");
            NavigationInfo navInfo = null;
            Long moduleId = null;
            if(module.equals("change")) {
                moduleJSON = resultJSON;
                moduleId = moduleJSON.getLong("id");
            }
            else {
                if(module.equals("roll_out_plan") || module.equals("back_out_plan") || module.equals("impact_details") || module.equals("checklist")){
                    moduleJSON = resultJSON.getJSONObject(module);
                    // The navigation is built while entity is still the change entity, because the
                    // module field belongs to it; only afterwards is entity switched.
                    navInfo = new NavigationInfo(entity, resultJSON.getLong("id"), EntityFields.getFieldByName(entity, module), null);
                    entity = Entity.getByName("change_descriptive_field");
                    moduleId = moduleJSON.getLong("id");
                }
                else {
                    // The database is queried at most once per call, and only when an
                    // attachment-field module is present.
                    if(attFieldsMap == null) {
                        attFieldsMap = getAttachmentFieldIDs(resultJSON.getLong("id"));
                    }
                    moduleJSON = attachmentFieldsObj.getJSONObject(module);
                    navInfo = new NavigationInfo(entity, resultJSON.getLong("id"), EntityFields.getFieldByName(entity, module), null);
                    entity = Entity.getByName("change_attachment_field");
                    // Null when the new change has no attachment field with this internal name.
                    moduleId = attFieldsMap.get(module);
                }
            }
             
            // Looked up on the entity chosen above, so each branch gets the attachments field of
            // its own entity.
            Field attachmentField = EntityFields.getFieldByName(entity, "attachments");
            
            JSONArray attachArray = (JSONArray) attachObj.get(module);
            for (int i = 0; attachArray != null && i < attachArray.length(); i++) {
                JSONObject attachJSON = attachArray.getJSONObject(i);
                AttachmentAPIUtil.getInstance().handleAttachments(attachJSON.getLong("old_attachment_id"), navInfo, entity, moduleId, attachmentField, userId);
            }
            
        }
    }
    /**
     * Only implementation tasks are copied, through copyImplementationDetails.
     */
    private void copyTasks(Long oldChangeID, Long newChangeID, JSONObject oldChange) throws Exception {
        copyImplementationDetails(oldChangeID, newChangeID, oldChange);
    }

    /**
     * Returns udf_fields first, followed by the default fields that the template lists; example:
     * FIELDS {title, priority, roles, foo} gives [udf_fields, title, priority, roles]. udf_fields
     * is always included because handleCopyChange filters its keys itself.
     */
    private String[] getFieldsForCopyChange(Set fieldsList) {
        String[] defaultFields = {"title", "description", "change_type", "priority", "urgency", "impact", "risk", "category", "subcategory", "item", "site", "group", "assets", "services", "workflow", "template", "reason_for_change", "impact_details", "roll_out_plan", "back_out_plan", "checklist", "change_requester", "change_manager", "change_owner", "roles", "uat_description", "release_description"};
        ArrayList<String> fieldsToAdd = new ArrayList(Collections.singleton("udf_fields"));
        for (String field : defaultFields) {
            if (fieldsList.contains(field)) {
                fieldsToAdd.add(field);
            }
        }
        return fieldsToAdd.toArray(new String[0]);
    }

    /**
     * Lists the source change's non-deleted approval levels and, for each one, reads its approvals
     * and posts a matching level under the new change. A failed post or any exception is logged
     * and rethrown, so handleCopyChange reports it as a failure.
     */
    private void copyApprovalStage(Long changeId, Long oldChangeId, Long userID, HashMap<String, Long> transObj) throws Exception {

        try {
            String levelsUrl = new StringBuilder().append("/changes/").append(oldChangeId).append("/").append("approval_levels").append("/").toString();
            String newLevelsUrl = new StringBuilder().append("/changes/").append(changeId).append("/").append("approval_levels").append("/").toString();
            Entity chgEntity = Entity.getByName("change");
            Field aplField = EntityFields.getFieldByName(chgEntity, "approval_levels");
            // The new levels are posted under the approval_levels field of the new change, with
            // the change itself as parent navigation.
            NavigationInfo newLevelsNavInfo = new NavigationInfo(chgEntity, changeId, aplField, new NavigationInfo(chgEntity, changeId, null, null));

            JSONObject criteria = new JSONObject();
            criteria.put("field", "deleted");
            criteria.put("value", false);
            criteria.put("condition", "=");

            // Only levels with deleted = false are listed.
            JSONObject listInfo = new JSONObject().put("search_criteria", criteria);
            APIRequest getLevelsApiRequest = SDPAPIUtil.invokeListAPICall("approval_level", listInfo, levelsUrl, null, false, false);
            
            JSONObject levelsJson = getLevelsApiRequest.result.getResultJSON(EntityOperation.GET);
            JSONArray levelsArray = levelsJson.getJSONArray("approval_levels");

            // Maps stage ids to stage names; it decides below whether a level belongs to the
            // Approval stage.
            ReadOnlyMap stageMap = CMQueryUtil.getInstance().getAllStageDefinition();
           Set stageKeySet = stageMap.keySet();
           Iterator <Long> stageKeyItr = stageKeySet.iterator();
           // Looked up by approver id to keep only CAB members in Approval-stage levels.
           HashMap allCABMembers = ChangeAdminUtil.getInstance().getAllCABMembers();
            for (int i = 0; i < levelsArray.length(); i++) {
                JSONObject levelJSONObject = levelsArray.getJSONObject(i);
                Long levelId = levelJSONObject.getLong("id");
                String name = levelJSONObject.getString("name");
                JSONObject rule = levelJSONObject.getJSONObject("rule");
                
               Long stageId =  levelJSONObject.getJSONObject("stage").getLong("id");
                String approvalsUrl = new StringBuilder().append(levelsUrl).append(levelId).append("/").append("approvals").append("/").toString();
                NavigationInfo approvalsNavInfo = SDPAPIUtil.getNavigationInfo(approvalsUrl);
                APIRequest getApprovalsApiRequest = SDPAPIUtil.invokeAPICall("approval", null, EntityOperation.GET, null, approvalsNavInfo, null, null, false, false, false, userID,false,null,false);
                
                JSONObject approvalsJson = getApprovalsApiRequest.result.getResultJSON(EntityOperation.GET);
                JSONArray approvalsArray = approvalsJson.getJSONArray("approvals");

                JSONArray postApprovalsArray = new JSONArray();
                boolean isApprovalStage = false;
                    // Throws NullPointerException when the level's stage id is not in the stage
                    // map.
                    if(stageMap.get(stageId).equals("Approval"))
                    {
                        isApprovalStage = true;
                    }
                for (int j = 0; j < approvalsArray.length(); j++) {

                    JSONObject approvalJSONObject = approvalsArray.getJSONObject(j);
                    Long approverId = approvalJSONObject.getJSONObject("approver").getLong("id");
                    // Example: in an Approval-stage level, approvers 5 (CAB member) and 7 (not)
                    // give only 5; in any other stage both are copied. Deleted approvals are
                    // always dropped.
                    if (!approvalJSONObject.getBoolean("deleted") && (!isApprovalStage || allCABMembers.containsKey(approverId))) {
                        JSONObject postApproverJSONObject = new JSONObject();
                        // The new approval carries only the approver's id.
                        postApproverJSONObject.put("approver", new JSONObject("{id:\"" + approverId + "\"}"));

                        postApprovalsArray.put(postApproverJSONObject);

                    }

                }
                // Copies the rule, name and stage id; a level whose approvers were all filtered
                // out is still posted with an empty approvals array.
                JSONObject postLevelJSONObject = new JSONObject();
                postLevelJSONObject.put("rule", rule);
                postLevelJSONObject.put("name", name);
                postLevelJSONObject.put("stage", new JSONObject().put("id", stageId));
                postLevelJSONObject.put("approvals", postApprovalsArray);

                APIRequest postApprovalLevelApiRequest = SDPAPIUtil.invokeAPICall("change_approval_level", null, EntityOperation.ADD, postLevelJSONObject, newLevelsNavInfo, null, null, false, false, false, userID, false, transObj, false);
               JSONObject response = postApprovalLevelApiRequest.result.getResultJSON(EntityOperation.ADD);
                // A "Failed" status, in any letter case, stops the remaining levels and ends in
                // the catch below.
                if(response.getJSONObject("response_status").getString("status").equalsIgnoreCase("Failed")){
                    throw new Exception();
                }
            }

        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while copying approval stage: {0}", e);
            throw e;
        }

    }

    /**
     * Collects every task of the source change page by page and strips change, associated_entity
     * and status. Group and owner move into marked_group and marked_owner, and attachments move
     * into descriptors tagged with the old task id. Each task is then added under the new change
     * and its files copied.
     */
    private void copyImplementationDetails(Long oldChangeID, Long newChangeID, JSONObject oldChange) throws Exception {
        int startIndex = 1;
        Boolean hasMoreRows = false;
        JSONArray allTasks = new JSONArray();
        JSONArray fieldsReq = new JSONArray();
        // Attachments are requested so that task files can be copied after each task is re-added.
        fieldsReq.put("title").put("id").put("description").put("group").put("owner").put("priority").put("task_type").put("marked_owner").put("marked_group").put("status").put("stage").put("email_before").put("additional_cost").put("estimated_effort").put("template").put("attachments");
        HashMap<String, String> attachKeyToPathMap = new HashMap<>();
        JSONObject attachObject = new JSONObject();
        JSONArray allTaskAttachments = new JSONArray();
        Entity entity = Entity.getByName("change_task");
        do {
            JSONObject tasks = getAlltasks(oldChangeID, fieldsReq, startIndex, true, oldChange);
            JSONArray taskArray = tasks.optJSONArray("tasks");
            if (taskArray.length() != 0) {
                int len = taskArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject task = (JSONObject) taskArray.get(i);
                   task.remove("change");
                   task.remove("associated_entity");
                   task.remove("status");
                    // Group and owner are nulled and kept only as marked values, so the new task
                    // starts unassigned.
                    if(!task.isNull("group")){
                        task.put("marked_group", task.getJSONObject("group"));
                        task.put("group", JSONObject.NULL);
                    }
                    if(!task.isNull("owner")){
                        task.put("marked_owner", task.getJSONObject("owner"));
                        task.put("owner", JSONObject.NULL);
                    }
                    if(task.has("attachments"))
                    {
                        // Descriptors from all pages build up in allTaskAttachments, each tagged
                        // below with the id of the task it came from.
                        JSONArray taskAttachments = getAttachJSONArrayForCopyChange(task.getJSONArray("attachments"), "change_task", attachKeyToPathMap);
                        for(Object obj : taskAttachments) {
                            ((JSONObject) obj).put("taskId", task.get("id"));
                            allTaskAttachments.put((JSONObject) obj);
                        }
                        task.put("attachments", new JSONArray());
                    }
                    allTasks.put(task);
                    attachObject.put("change_task", allTaskAttachments);
                   
                }
                   
                JSONObject listInfo = tasks.getJSONObject("list_info");
                // The next page starts after the rows just returned; example: 150 tasks with pages
                // of 99 start at 1 and then 100.
                startIndex += listInfo.getInt("row_count");
                hasMoreRows = listInfo.getBoolean("has_more_rows");
            }

        } while (hasMoreRows);
        if (allTasks.length() != 0) {
            HashMap<String, Object> transObj = new HashMap();
            transObj.put("COPY_CHANGE", oldChangeID);
            // Reads the new change after its ADD so every task add sees it as the parent.
            transObj.put("PARENT_CHANGE_JSON", SDPAPIUtil.getJSONObjectForEntity("change", newChangeID, EntityOperation.GET, null, null, true, null));
            for (Object task : allTasks) {
                APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("change_task", "/changes/" + newChangeID + "/tasks", (JSONObject) task, ServiceDeskUtil.getInstance().getUserId(), true, true, true, false, transObj, false, false);
                // The first task that fails to add stops the copy and throws, leaving later tasks
                // uncopied.
                if (apiRequest.result.er.getFinalStatus() != MessageType.SUCCESS) {
                    LOGGER.log(Level.SEVERE, "Exception while copying implementation stage");
                    throw new Exception("Exception while copying implementation stage");
                }
                else
                    {
                        // The new task's id is the target for that task's copied files.
                        Long newTaskId = (Long)((JSONObject)apiRequest.result.getResultJSON(EntityOperation.GET).get("task")).getLong("id");
                         Field attachmentField = EntityFields.getFieldByName(entity, "attachments");
                         // Every task scans all collected descriptors and copies only those whose
                         // stored taskId matches this task's id.
                         for(int i=0; allTaskAttachments != null && i < allTaskAttachments.length(); i++)
                         {
                             JSONObject attachJSON = allTaskAttachments.getJSONObject(i);
                             if(String.valueOf(attachJSON.getLong("taskId")).equals(((JSONObject) task).get("id")))
                             {
                                 String urlPath = new StringBuilder().append("/changes/").append(newChangeID).append("/").append("tasks").toString();
                                 NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                                AttachmentAPIUtil.getInstance().handleAttachments(attachJSON.getLong("old_attachment_id"), navInfo, entity, newTaskId, attachmentField, ServiceDeskUtil.getInstance().getUserId());
                             }
                         }  
                    }
            }

        }

    }

    /**
     * Fetches one page of up to 99 tasks of changeId starting at startIndex and returns the list
     * result JSON, with tasks and list_info; skipAuth is passed straight to the list call.
     */
    private JSONObject getAlltasks(Long changeId, JSONArray fieldsReq, int startIndex, boolean skipAuth , JSONObject oldChange) throws Exception {
        JSONObject list_info = new JSONObject();
        list_info.put("fields_required", fieldsReq);
        list_info.put("row_count", 99);
        list_info.put("start_index", startIndex);
        String urlPath = "changes/" + changeId + "/tasks";
         URIParseResult uriContext = EntityLocator.getURIParseResult(urlPath);
            NavigationInfo navInfo = uriContext.navigationInfo;
            String firstTokenInPath = uriContext.firstTokenInPath;
           HashMap transientValue = new HashMap();
            transientValue.put("PARENT_CHANGE_JSON", oldChange);
         APIRequest oldDtRequest = SDPAPIUtil.invokeListAPICall("change_task", new JSONObject().put("list_info", list_info), navInfo, urlPath, firstTokenInPath, null, skipAuth, false, null, null, transientValue, true);
        return oldDtRequest.er.getResultJSON(EntityOperation.GET);

    }
}
