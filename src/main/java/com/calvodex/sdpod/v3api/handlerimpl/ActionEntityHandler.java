/*
 * Handles API calls for workflow actions. It gates access by module licence and admin roles,
 * limits which actions are marked deleted, cleans up notification data on delete, and scopes
 * queries and returned data by module. handleOperation answers two extra GET operations by sending
 * a nested metainfo request to another entity's handler and reshaping the result. get_metainfo
 * filters the fields through isFieldAllowed, while get_meta_data_json builds a skeleton of field
 * names through constructMetaDataJSON, which recurses through constructFieldData,
 * constructGroupFieldData and the lookup helpers. Those helpers pass a set of entity names down
 * the recursion, so a lookup back to an entity already on the path is not expanded again. Other
 * operations, unauthorized requests and failed nested requests fall through to the base handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.WorkflowActionUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowModuleUtil;
import com.calvodex.servicedesk.utils.WFLicenseUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance serves one entity, held in the inherited entity field. The scoping code below also
 * handles entities other than workflow_action that reach actions through an action or action_id
 * field.
 */
public class ActionEntityHandler extends DefaultEntityHandler {

    public static final String WFNOTIFICATION_TYPE = "wfnotification";
    public static final String INVOKEURL = "InvokeURL";
    public static final String CUSTOMFUNCTION = "CustomFunction";

    private static final Logger LOGGER = Logger.getLogger(ActionEntityHandler.class.getName());

    public ActionEntityHandler(Entity entity) {
        super(entity);
    }

    public boolean isSubReqErrorMsgNeeded() {
        return true;
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {

        try {

            // With a bean object present, the module name in it decides the answer directly for
            // change, release and request. Any other module, or a bean with no module, falls
            // through to the base check. For example, a change action requested by an SDAdmin
            // while the change licence is off returns false.
            if (info.originalEntity.getName().equals("workflow_action") && eob != null && !eob.isNull("module")) {

                String module = eob.getEntityBeanObject("module").optString("name");

                if (module.equalsIgnoreCase("change")) {
                    return WFLicenseUtil.isChangeModuleEnabled() && apiRequest.isUserInRole("SDAdmin");
                } else if (module.equalsIgnoreCase("release")) {
                    return WFLicenseUtil.isReleaseModuleEnabled() && apiRequest.isUserInRole("SDAdmin");
                } else if (module.equalsIgnoreCase("request")) {
                    return apiRequest.isUserInRole("SDAdmin") || apiRequest.isUserInRole("SDSiteAdmin") || apiRequest.isUserInRole("HelpdeskConfig") || apiRequest.isUserInRole("ConfigureHelpdesk");
                }

            } else if (info.originalEntity.getName().equals("workflow_action") && eob == null) {
                // Without a bean object, the module is taken from the request itself. Failures are
                // thrown as exceptions rather than returned as false, and passing cases still go
                // on to the base check.
                String module = WorkflowActionUtil.sanitizeAndGetModuleForOperation(apiRequest);

                if ("change".equalsIgnoreCase(module) || "release".equalsIgnoreCase(module)) {

                    boolean isModuleEnabled = "change".equalsIgnoreCase(module) ? WFLicenseUtil.isChangeModuleEnabled() : WFLicenseUtil.isReleaseModuleEnabled();

                    if (!isModuleEnabled) {
                        throw new SDPAPIException(7001);
                    }

                    if (!apiRequest.isUserInRole("SDAdmin")) {
                        throw new SDPAPIException(4002);
                    }

                } else if ("request".equalsIgnoreCase(module)) {

                    if (!apiRequest.isUserInRole("SDAdmin") && !apiRequest.isUserInRole("SDSiteAdmin") && !apiRequest.isUserInRole("HelpdeskConfig") && !apiRequest.isUserInRole("ConfigureHelpdesk")) {
                        throw new SDPAPIException(4002);
                    }
                }
            }
        } catch (Exception e) {
            // Every exception, including the SDPAPIExceptions thrown above, is logged and rethrown
            // unchanged.
            LOGGER.log(Level.SEVERE, "Exception while checking enabled modules for actions", e);
            throw e;
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    @Override
    protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {

        try {

            // entityData is read by position, so entry i must describe ids[i]; the loop pairs them
            // by index.
            JSONArray entityData = getPartialData(ids);

            ArrayList<Long> actionIds = new ArrayList<>();

            for (int i = 0; i < entityData.length(); i++) {

                JSONObject eob = entityData.getJSONObject(i);

                // An action without a module object yields an empty name and is left out.
                String moduleName = eob.optJSONObject("module") != null ? eob.optJSONObject("module").getString("name") : "";

                // Only change and release actions are passed on to be marked as deleted; this
                // method does not mark actions of other modules.
                if ("change".equals(moduleName) || "release".equals(moduleName)) {
                    actionIds.add(ids[i]);
                }
            }

            // When no id qualifies, the base method is not called at all.
            if (actionIds.size() > 0) {
                super.markAsDeleted(entity, actionIds.toArray(new Long[actionIds.size()]), reqList);
            }

        } catch (SDPAPIException e) {
            // API errors pass through unchanged; any other failure is logged and replaced by
            // SDPAPIException(4000).
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting actions", e);
            throw new SDPAPIException(4000);
        }
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {

        // Only workflow_action beans whose type name is Notification, in any case, trigger this
        // cleanup. The notification id is taken from the first WFNotification row in the data
        // object, and its data is removed before the base delete runs.
        if (entityJSON.getEntityOrRelationName().equalsIgnoreCase("workflow_action") && entityJSON.getJSONObject("type").getString("name").equalsIgnoreCase("Notification")) {
            Long notificationId = (Long) entityDO.getFirstRow("WFNotification").get("WFNOTIFICATIONID");
            NotificationActionHandler.deleteNotificationData(notificationId);
        }

        super.handleDelete(entityDO, apiRequest, entityJSON);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {

        EntityOperation operation = apiRequest.operation;
        String operationName = apiRequest.convenienceOperationName;

        AuthInfo authInfo = new AuthInfo(entity, operation);

        // Authorization uses the current bean, which may be null. A false result skips both custom
        // operations and goes straight to the base handler.
        if (isAuthorized(authInfo, null, apiRequest.inputData.getCurrentBeanObject(), apiRequest)) {

            if (EntityOperation.GET.equals(operation)) {

                // get_metainfo returns the metainfo of the entity named by the entity param,
                // keeping only the fields an action may set.
                if ("get_metainfo".equals(operationName)) {
                    //Request data creation 
                    String entityName = null;
                    // Query parameters take precedence over the input JSON, and the name is
                    // lowercased before lookup.
                    if (apiRequest.inputData.getParams() != null) {
                        entityName = apiRequest.inputData.getParams().get("entity")[0];
                    } else if (apiRequest.inputData.getInputJSON() != null) {
                        entityName = apiRequest.inputData.getInputJSON().optString("entity");
                    }

                    Entity entity = Entity.getByName(entityName.toLowerCase());
                    if (entity == null) {
                        throw new SDPAPIException(4001, "entity");
                    }
                    APIHandler handler = EntityLocator.getEntityHandler(entity);
                    JSONObject inputDataJson = new JSONObject();
                    boolean forFieldUpdate;
                    // from=AdminCustomActions marks the nested request as being for field updates
                    // and also enables the account removal below.
                    if (apiRequest.inputData.getParams() != null && apiRequest.inputData.getParams().get("from") != null && "AdminCustomActions".equals(apiRequest.inputData.getParams().get("from")[0])) {
                        inputDataJson.put("for", "fieldupdate");
                        forFieldUpdate = true;
                    } else {
                        forFieldUpdate = false;
                    }
                    // A fresh GET request named metainfo is sent to the target entity's own
                    // handler. Its outcome is read from request.er and request.result after
                    // handleAPICall returns.
                    InputData inputData = InputData.getInputDataForCustomOperation(inputDataJson, entity, null);
                    APIRequest request = APIRequest.getInstance(inputData, null, true, EntityOperation.GET);
                    request.convenienceOperationName = "metainfo";
                    handler.handleAPICall(request);

                    // If the nested request did not succeed, nothing is returned here and control
                    // reaches the base handleOperation at the end.
                    if (request.er.getFinalStatus() == MessageType.SUCCESS) {
                        JSONObject modifiedFields = new JSONObject();
                        JSONObject result = request.result.getResultJSON(EntityOperation.GET);
                        JSONObject metainfo = result.optJSONObject("metainfo");
                        if (metainfo != null && metainfo.length() > 0 && metainfo.has("fields")) {
                            JSONObject fields = metainfo.getJSONObject("fields");

                            Iterator<String> iter = fields.keys();
                            while (iter.hasNext()) {
                                String fieldName = iter.next();
                                JSONObject fieldProps = fields.getJSONObject(fieldName);
                                // isFieldAllowed may also prune sub-fields of a group in place, so
                                // the fieldProps copied into modifiedFields are already filtered.
                                boolean allowed = isFieldAllowed(entity, fieldName, fieldProps);
                                if (allowed) {
                                    modifiedFields.put(fieldName, fieldProps);
                                }
                            }
                            // MSP: the account field is not offered for field updates
                            if (ServiceDeskUtil.isMSPLicense() && forFieldUpdate) {
                                modifiedFields.remove("account");
                            }
                            // The filtered set replaces the original fields object inside
                            // metainfo, which is then returned as the response data.
                            metainfo.put("fields", modifiedFields);
                        }
                        EntityOrRelationshipResponse res = new EntityOrRelationshipResponse("metainfo");
                        res.setData(metainfo);

                        return new APIResult(res);
                    }
                } else if ("get_meta_data_json".equals(operationName)) {
                    String entityName = null;
                    if (apiRequest.inputData.getParams() != null) {
                        entityName = apiRequest.inputData.getParams().get("entity")[0];
                    } else if (apiRequest.inputData.getInputJSON() != null) {
                        entityName = apiRequest.inputData.getInputJSON().optString("entity");
                    }

                    // Unlike get_metainfo, the name is looked up exactly as given. The same string
                    // becomes the top-level key of the result.
                    Entity entity = Entity.getByName(entityName);
                    if (entity == null) {
                        throw new SDPAPIException(4001, "entity");
                    }
                    APIHandler handler = EntityLocator.getEntityHandler(entity);
                    InputData inputData = InputData.getInputDataForCustomOperation(new JSONObject(), entity, null);
                    APIRequest request = APIRequest.getInstance(inputData, null, true, EntityOperation.GET);
                    request.convenienceOperationName = "metainfo";
                    handler.handleAPICall(request);

                    if (request.er.getFinalStatus() == MessageType.SUCCESS) {
                        JSONObject result = request.result.getResultJSON(EntityOperation.GET);
                        JSONObject metainfo = result.getJSONObject("metainfo");
                        // constructMetaDataJSON skips UDF holder fields, so custom fields are
                        // added separately below.
                        JSONObject modFields = constructMetaDataJSON(metainfo, entity);
                        JSONObject fieldJSON = metainfo.getJSONObject("fields");

                        // Each custom field maps its display name to its path. For example, a key
                        // udf_char1 named Cost becomes "Cost": "udf_fields.udf_char1".
                        if (fieldJSON.has("udf_fields")) {
                            JSONObject udf_json = fieldJSON.optJSONObject("udf_fields");

                            JSONObject modified_udf_json = new JSONObject();
                            JSONObject udfFields = udf_json.optJSONObject("fields");
                            Iterator<String> udfKeys = udfFields.keys();

                            while (udfKeys.hasNext()) {
                                String udfKey = udfKeys.next();
                                JSONObject udfJson = udfFields.optJSONObject(udfKey);
                                modified_udf_json.put(udfJson.getString("name"), "udf_fields." + udfKey);
                            }

                            // The udf_fields entry is added only when at least one custom field
                            // exists.
                            if (modified_udf_json.length() > 0) {
                                modFields.put("udf_fields", modified_udf_json);
                            }
                        }
                        JSONObject metaData = new JSONObject();
                        metaData.put(entityName, modFields);
                        EntityOrRelationshipResponse res = new EntityOrRelationshipResponse("metaDataJSON");
                        res.setData(metaData);

                        return new APIResult(res);
                    }
                }
            }
        }

        // Reached for every other operation, for unauthorized requests, and when a nested metainfo
        // request does not succeed.
        return super.handleOperation(apiRequest);
    }

    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception {
        // Partial data for a single id is the full record returned by get.
        return get(id);
    }

    /**
     * Each top-level field is built with a null path set, so lookup tracking starts afresh for
     * every field. Metainfo that is empty or has no fields gives an empty object.
     */
    private JSONObject constructMetaDataJSON(JSONObject metainfo, Entity entity) {
        JSONObject toReturn = new JSONObject();

        if (metainfo.length() > 0 && metainfo.has("fields")) {
            JSONObject fields = metainfo.getJSONObject("fields");

            Iterator<?> iter = fields.keys();

            while (iter.hasNext()) {
                String fieldName = (String) iter.next();
                JSONObject fieldProps = fields.getJSONObject(fieldName);

                constructFieldData(entity, fieldName, fieldProps, toReturn, null);
            }
        }

        return (toReturn);
    }

    /**
     * Writes one field into entityJSON, or nothing at all. Internal, standalone CRUD and UDF
     * holder fields are skipped, as is any field with neither a table nor a group holder role.
     */
    private void constructFieldData(Entity entity, String fieldName, JSONObject fieldProps, JSONObject entityJSON, HashSet<String> parsed_entities) {
        if (parsed_entities == null) {
            parsed_entities = new HashSet<>();
        }

        Field field = EntityFields.getFieldByName(entity, fieldName);
        if (field.isInternal() || field.isStandaloneCRUD() || field.isUDFFieldHolder()) {
            return;
        }

        if (field.getTableName() != null || field.isGroupHolder()) {

            FieldType fieldType = field.getFieldType();

            // A lookup whose referenced entity is already on the path is logged and left out
            // entirely. This stops cycles such as A to B to A.
            if (fieldType == FieldType.REFERED_FIELD) {
                if (!parsed_entities.contains(field.getRefEntityName())) {
                    constructLookupFieldData(entity, fieldName, field, entityJSON, parsed_entities);
                } else {
                    LOGGER.log(Level.INFO, "GET_META_DATA_JSON recursive reference found Entity : {0} and Field :{1} ", new Object[]{entity.getName(), fieldName});
                }

                return;
            }

            if (field.isGroupHolder()) {
                String groupName = field.getName();

                // A group whose fields object is non-empty becomes a nested object, and one whose
                // fields object is empty is omitted. A group without a fields key falls through
                // and is written as "".
                if (fieldProps.has("fields")) {

                    if (fieldProps.getJSONObject("fields").length() == 0) {
                        return;
                    }

                    JSONObject groupObj = new JSONObject();

                    JSONObject groupFields = fieldProps.getJSONObject("fields");

                    Iterator<String> iter = groupFields.keys();
                    while (iter.hasNext()) {
                        String groupKeyName = iter.next();
                        JSONObject groupFieldProps = groupFields.getJSONObject(groupKeyName);
                        constructGroupFieldData(entity, groupKeyName, groupFieldProps, groupObj, parsed_entities);
                    }

                    entityJSON.put(groupName, groupObj);

                    return;
                }
            }

            // Plain column fields are written as empty-string placeholders.
            entityJSON.put(fieldName, "");

        }
    }

    /**
     * Applies the same rules as constructFieldData to a field inside a group. It recurses into
     * itself for groups nested within groups and shares the caller's set of path entities.
     */
    private void constructGroupFieldData(Entity entity, String fieldName, JSONObject fieldProps, JSONObject entityJSON, HashSet<String> parsed_entities) {
        if (parsed_entities == null) {
            parsed_entities = new HashSet<>();
        }

        Field field = EntityFields.getFieldByName(entity, fieldName);
        if (field.isInternal() || field.isStandaloneCRUD() || field.isUDFFieldHolder()) {
            return;
        }

        if (field.getTableName() != null || field.isGroupHolder()) {

            FieldType fieldType = field.getFieldType();

            if (fieldType == FieldType.REFERED_FIELD) {
                if (!parsed_entities.contains(field.getRefEntityName())) {
                    constructLookupFieldData(entity, fieldName, field, entityJSON, parsed_entities);
                } else {
                    LOGGER.log(Level.INFO, "GET_META_DATA_JSON recursive reference found Entity : {0} and Field :{1} ", new Object[]{entity.getName(), fieldName});
                }

                return;
            }

            if (field.isGroupHolder()) {
                String groupName = field.getName();

                if (fieldProps.has("fields")) {

                    if (fieldProps.getJSONObject("fields").length() == 0) {
                        return;
                    }

                    JSONObject groupObj = new JSONObject();

                    JSONObject groupFields = fieldProps.getJSONObject("fields");

                    Iterator<String> iter = groupFields.keys();
                    while (iter.hasNext()) {
                        String groupKeyName = iter.next();
                        JSONObject groupFieldProps = groupFields.getJSONObject(groupKeyName);
                        constructGroupFieldData(entity, groupKeyName, groupFieldProps, groupObj, parsed_entities);
                    }

                    entityJSON.put(groupName, groupObj);

                    return;
                }
            }

            entityJSON.put(fieldName, "");

        }
    }

    /**
     * Only partial fields of the referenced entity are kept. Each is built with constructFieldData
     * using the same path set, so further lookups inside it expand recursively until an entity
     * repeats. Metainfo without fields writes "" for the lookup.
     */
    private void constructLookupDisplayFields(String lookupFieldName, Entity refEntity, JSONObject entityJSON, JSONObject metainfo, HashSet<String> parsed_entities) {
        JSONObject lookupToReturn = new JSONObject();

        if (metainfo.length() > 0 && metainfo.has("fields")) {
            JSONObject fields = metainfo.getJSONObject("fields");

            Iterator<?> iter = fields.keys();

            while (iter.hasNext()) {
                String fieldName = (String) iter.next();
                Field field = refEntity.getFieldByName(fieldName);
                if (field.isPartialField()) {

                    JSONObject fieldProps = fields.getJSONObject(fieldName);

                    constructFieldData(refEntity, fieldName, fieldProps, lookupToReturn, parsed_entities);
                }
            }
            entityJSON.put(lookupFieldName, lookupToReturn);
        } else {
            entityJSON.put(lookupFieldName, "");
        }

    }

    /**
     * Collection lookups are written as "" and not expanded. The set is seeded with the entities
     * already on the lookup path and the referenced entity, and the parent is added after a
     * successful fetch, so lookups back to any of them are not expanded again.
     */
    private void constructLookupFieldData(Entity parentEntity, String fieldName, Field field, JSONObject entityJSON) {
        constructLookupFieldData(parentEntity, fieldName, field, entityJSON, null);
    }

    /**
     * The incoming set is copied, so entities added for this branch are not seen by sibling
     * lookups. Example: request.requester references user, so the copy holds {user}, then {user,
     * request} after the fetch. A user field pointing back to request is then skipped, while a
     * field pointing to department can still expand.
     */
    private void constructLookupFieldData(Entity parentEntity, String fieldName, Field field, JSONObject entityJSON, HashSet<String> pathEntities) {

        try {
            HashSet<String> parsed_entities = pathEntities == null ? new HashSet<>() : new HashSet<>(pathEntities);
            parsed_entities.add(field.getRefEntityName());
            if (field.isCollection()) {
                entityJSON.put(fieldName, "");
            } else {
                NavigationInfo navInfo = new NavigationInfo(parentEntity, null, field, null);
                APIHandler handler = EntityLocator.getEntityHandler(field.getRefEntity());
                InputData inputData = InputData.getInputDataForCustomOperation(new JSONObject(), field.getRefEntity(), null);
                APIRequest request = APIRequest.getInstance(inputData, navInfo, true, EntityOperation.GET);
                request.convenienceOperationName = "metainfo";
                // Metainfo is fetched through the referenced entity's handler, with navigation
                // info from the parent field. If the fetch does not succeed, the lookup is not
                // written at all.
                handler.handleAPICall(request);
                if (request.er.getFinalStatus() == MessageType.SUCCESS) {
                    JSONObject result = request.result.getResultJSON(EntityOperation.GET);
                    JSONObject metainfo = result.getJSONObject("metainfo");
                    parsed_entities.add(parentEntity.getName());
                    constructLookupDisplayFields(fieldName, field.getRefEntity(), entityJSON, metainfo, parsed_entities);
                }
            }

        } catch (SDPAPIException e) {
            // Failures are logged and swallowed, so one failing lookup leaves its field out
            // without stopping the rest of the skeleton.
            LOGGER.log(Level.SEVERE, "Exception while constructing Field Data", e);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while constructing Field Data", e);
        }
    }

    /**
     * A field is allowed when it is known, writable, and neither an identifier nor internal.
     * Standalone CRUD fields are refused except the listed plan, details and description fields.
     * An allowed field must also have a table or be a UDF holder or group holder.
     */
    private boolean isFieldAllowed(Entity entity, String fieldName, JSONObject fieldProps) {
        Field field = EntityFields.getFieldByName(entity, fieldName);

        if (field == null) {
            return (false);
        }

       if (field.isInternal() || field.isReadOnly() || field.isIdentifier() 
                || (field.isStandaloneCRUD() && !(field.getName().equals("back_out_plan")
                    || field.getName().equals("roll_out_plan")|| field.getName().equals("impact_details") 
                    || field.getName().equals("checklist") || field.getName().equals("review_details") 
                    || field.getName().equals("close_details") || field.getName().equals("uat_description")  || field.getName().equals("release_description") ))) {
            return (false);
        }

        if (field.getTableName() != null || field.isUDFFieldHolder() || field.isGroupHolder()) {

            // Group sub-fields are checked recursively, and disallowed ones are removed in place
            // through the iterator, which changes the caller's metainfo. A group whose fields end
            // up empty is refused; a group without a fields key is allowed.
            if (field.isGroupHolder()) {

                if (fieldProps.has("fields")) {
                    JSONObject groupFields = fieldProps.getJSONObject("fields");
                    Iterator<String> iter = groupFields.keys();
                    while (iter.hasNext()) {
                        String groupName = iter.next();
                        JSONObject groupProps = groupFields.getJSONObject(groupName);
                        boolean allowed = isFieldAllowed(entity, groupName, groupProps);

                        if (!allowed) {
                            iter.remove();
                        }
                    }
                }
                if (fieldProps.has("fields") && fieldProps.getJSONObject("fields").length() == 0) {
                    return false;
                }
            }
            return true;
        }

        // Fields with no table and no holder role are refused.
        return (false);
    }

    /**
     * The id is not used; the bean is built only by merging entityJSON into a new bean object.
     */
    protected EntityBeanObject getPartialDataFromEntityJSON(Long id, JSONObject entityJSON) throws Exception {
        EntityBeanObject beanObj = entity.getNewBeanObject();
        beanObj.merge(entityJSON);
        return beanObj;
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // With no API request, no scoping is applied at all, not even the base class scoping.
        if (apiRequest == null) {
            //Executed by system (APIRequest instance will be null)
            return;
        }

        Criteria origCrit = query.getCriteria();
        ArrayList<Long> excludeModules = new ArrayList<>();   //No I18N

        // Change and release actions are excluded unless their licence is on and the user is
        // SDAdmin; request actions are never excluded here. For example, a non-admin user gets
        // both module ids in the list.
        if (!WFLicenseUtil.isChangeModuleEnabled() || !apiRequest.isUserInRole("SDAdmin")) {
            excludeModules.add(WorkflowModuleUtil.getModuleId("change"));  //No I18N
        }

        if (!WFLicenseUtil.isReleaseModuleEnabled() || !apiRequest.isUserInRole("SDAdmin")) {
            excludeModules.add(WorkflowModuleUtil.getModuleId("release"));  //No I18N
        }

        if (!excludeModules.isEmpty()) {
            // For entities other than workflow_action, WorkFlowAction is joined through the column
            // of the action field, or of action_id when action does not exist. If neither exists,
            // no join is added, yet the module criteria below still refers to WorkFlowAction.
            if (!entity.getName().equals("workflow_action")) {
                Field actionField = EntityFields.getFieldByName(entity, "action");  //No I18N
                if (actionField == null) {
                    actionField = EntityFields.getFieldByName(entity, "action_id");  //No I18N
                }
                if (actionField != null) {
                    query.addJoin(new Join(actionField.getTableName(), "WorkFlowAction", new String[]{actionField.getColumnName()}, new String[]{"WFACTIONID"}, 1));  //No I18N
                }
            }

            Criteria scopeCrit = new Criteria(Column.getColumn("WorkFlowAction", "MODULEID"), excludeModules.toArray(), 9);  //No I18N
            // The module criteria is combined with any existing criteria using and, so earlier
            // filters stay in force.
            query.setCriteria(origCrit == null ? scopeCrit : origCrit.and(scopeCrit));
        }

        super.applyScopingRulesForSelectQuery(query, apiRequest);
    }
    
    @Override
    public void scopeEntityData(APIRequest apiRequest, EntityBeanObject obj) {
        // The module may arrive as an object with a name or as a plain string. With neither, it
        // stays empty and both steps below are skipped.
        String module = "";
        if (obj != null && obj.has("module")) {
            if (obj.optJSONObject("module") != null && !JSONObject.NULL.equals(obj.optJSONObject("module"))) {
                module = obj.optJSONObject("module").optString("name");      //No I18N
            } else {
                module = obj.optString("module");      //No I18N
            }
        }

        // For request-module actions, change_stage is removed from the task.
        if (module.equals("request") && obj.opt("task") != null) {
            obj.getJSONObject("task").remove("change_stage");
        }

        // When the service catalog licence is off, field updates named service_category are
        // dropped from request actions. The rest keep their order in a new array that replaces the
        // old one.
        if (module.equals("request") && obj.opt("field_update") != null && !JSONObject.NULL.equals(obj.opt("field_update")) && obj.optJSONArray("field_update").length() > 0 && !WFLicenseUtil.isServiceCatalogModuleEnabled()) {
            JSONArray fieldUpdates = obj.optJSONArray("field_update");
            JSONArray fieldUpdatesNew = new JSONArray();
            for (int i = 0; i < fieldUpdates.length(); i++) {
                JSONObject fieldUpdate = fieldUpdates.optJSONObject(i);
                if (!"service_category".equals(fieldUpdate.optString("name"))) {
                    fieldUpdatesNew.put(fieldUpdate);
                }
            }
            obj.put("field_update", fieldUpdatesNew);
        }
    }
    
    /**
     * Does nothing, so no mapping rows are added here for sub-entities.
     */
    public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception {
        
    }
    
    /**
     * Adds a non-system criteria for field update searches run as system operations.
     */
    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        Criteria returnCrit = super.getSearchCriteria(input, sq);

        if (input.getSearchRule() != null) {           

            // The whole rule is lowercased and matched by substring, so both words can appear
            // anywhere in it, in any case.
            String ruleString = input.getSearchRule().toString().toLowerCase();
            if (ruleString.contains("system_operation") && ruleString.contains("fieldupdate")) {
                Criteria systemCrit = new Criteria(Column.getColumn("WorkFlowAction", "IS_SYSTEM"), false, 0);  //No I18N
                // Combined with and when the base class produced criteria; otherwise used alone.
                returnCrit = returnCrit != null ? returnCrit.and(systemCrit) : systemCrit;
            }
        }
        return returnCrit;
    }

}
