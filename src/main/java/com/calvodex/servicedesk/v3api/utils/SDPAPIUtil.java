/*
 * Lets server code call the v3 API in-process. Every public invoke and get method funnels into the
 * private invoke, or into invokeList for lists. These resolve the entity, shape the input as the
 * servlet would, build an APIRequest with its policy flags and transient values, and run the
 * entity's handler. Afterwards they put back the APIRequest the thread held before. Results are
 * read from the request's er and result, with isAPICallSuccessfull as the shared success test. The
 * remaining methods are stateless helpers for values, criteria, paths, licences, users and
 * responses.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.security.SecurityUtil;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers around the v3 API: internal calls to the API (add, get, list, update, delete, bulk and convenience
 * operations), i18n strings, date and number JSON values, criteria merging and small request utilities.
 * An internal call builds an {@link APIRequest} as the v3 servlet would and runs it through the entity's handler.
 */
public class SDPAPIUtil
{
    private static Logger logger = Logger.getLogger(SDPAPIUtil.class.getName());
    /**
     * Patterns for display_value. A new SimpleDateFormat is built per call with no locale or zone,
     * so month names and times follow the server's default locale and time zone.
     */
    private static final String DATE_TIME_FORMAT = "MMM d, yyyy hh:mm a";
    private static final String DATE_FORMAT = "MMM d, yyyy";

    /**
     * Runs one internal API call and returns the request, holding the result (result and er).
     */
    private static APIRequest invoke(String entityName, Long entityId, Long[] entityIds, EntityOperation operation, Object input, NavigationInfo navInfo,
            String reqPath, String convenienceOperation, Long userId, Boolean skipAuthorization, Map transientValues, Boolean beginNewTxn) throws Exception
    {
        // Each shorter overload fills its missing trailing flag with FALSE: isImport here,
        // skipValidation in the next one. Callers of these two therefore never skip validation.
        return invoke(entityName, entityId, entityIds, operation, input, navInfo, reqPath, convenienceOperation, userId, skipAuthorization, transientValues, beginNewTxn,
                Boolean.FALSE);
    }

    private static APIRequest invoke(String entityName, Long entityId, Long[] entityIds, EntityOperation operation, Object input, NavigationInfo navInfo,
            String reqPath, String convenienceOperation, Long userId, Boolean skipAuthorization, Map transientValues, Boolean beginNewTxn, Boolean isImport)
            throws Exception
    {
        return invoke(entityName, entityId, entityIds, operation, input, navInfo, reqPath, convenienceOperation, userId, skipAuthorization, transientValues, beginNewTxn,
                isImport, Boolean.FALSE);
    }

    /** The call; with skipValidation the entity's validation is skipped (an internal edit that asks it, as a change's notes_present set by its note listener). */
    private static APIRequest invoke(String entityName, Long entityId, Long[] entityIds, EntityOperation operation, Object input, NavigationInfo navInfo,
            String reqPath, String convenienceOperation, Long userId, Boolean skipAuthorization, Map transientValues, Boolean beginNewTxn, Boolean isImport,
            Boolean skipValidation) throws Exception
    {
        // The entity is first looked up by name; a matching entity found through the path can
        // replace it below.
        Entity entity = Entity.getByName(entityName);
        // A reqPath is parsed only when no NavigationInfo was given, so an explicit navInfo wins
        // over the path.
        if (navInfo == null && reqPath != null && !reqPath.trim().isEmpty()) {
            navInfo = getNavigationInfo(reqPath);
        }
        Entity inPath = navInfo == null || navInfo.getRefField() == null ? null : navInfo.getRefField().getRefEntity();
        // The match is by suffix: an entity named x_approval, referred to in the path, replaces
        // approval.
        if (inPath != null && inPath.getName().endsWith("_" + entityName)) {
            // a module's entity named by its common name (approval, approval_level) under the module's path
            entity = inPath;
        }
        if (entity == null) {
            // An unknown entity name fails with code 4001 before the input is touched.
            throw new SDPAPIException(4001, entityName);
        }
        // The EntityBeanObject test sits inside the JSONObject branch, so a bean is wrapped even
        // when it has a key named like the entity. Empty input, and input that already holds
        // list_info, stay as they are. Example: {"subject":"x"} for entity request becomes
        // {"request":{"subject":"x"}}.
        if (input instanceof JSONObject && convenienceOperation == null && operation != EntityOperation.GET && (input instanceof EntityBeanObject
                || (!((JSONObject) input).has(entity.getName()) && !((JSONObject) input).has("list_info") && !((JSONObject) input).isEmpty()))) {
            // A bean (or a bare JSON of the entity) is the entity's JSON itself: the input holds it under the entity's name. A get's input is its include and fields.
            input = new JSONObject().put(entity.getName(), input);
        }
        // InputData follows the input's shape: a ready InputData is used as is; a JSONArray
        // becomes bulk input; a convenience operation gets its own form; an id array makes
        // multi-record input; anything else is single-record input. A non-JSONObject input in the
        // later branches fails with ClassCastException.
        InputData inputData;
        if (input instanceof InputData) {
            inputData = (InputData) input;
        }
        else if (input instanceof JSONArray) {
            // A single id is passed as a one-element array; entityIds, when given, replaces it
            // afterwards.
            inputData = new InputData((JSONArray) input, entity, entityId == null ? null : new Long[]{entityId}, true);
            if (entityIds != null) {
                inputData.setEntityIDs(entityIds);
            }
        }
        else if (convenienceOperation != null) {
            inputData = InputData.getInputDataForCustomOperation(input == null ? new JSONObject() : (JSONObject) input, entity, entityId);
            if (entityIds != null) {
                inputData.setEntityIDs(entityIds);
            }
        }
        else if (entityIds != null) {
            inputData = new InputData(input == null ? new JSONObject() : (JSONObject) input, entity, entityIds, true);
        }
        else {
            inputData = new InputData(input == null ? new JSONObject() : (JSONObject) input, entity, entityId);
        }
        // Without an explicit user the call runs as the current one: the outer API request's user,
        // else the logged-in user.
        if (userId == null) {
            userId = getCurrentUser();
        }
        APIRequest apiRequest = APIRequest.getInstance(inputData, navInfo, true, operation, Boolean.TRUE.equals(isImport), userId);
        if (convenienceOperation != null) {
            apiRequest.convenienceOperationName = convenienceOperation;
        }
        if (Boolean.TRUE.equals(skipAuthorization)) {
            apiRequest.requestPolicy.skipAuthorization = true;
        }
        // Always assigned, so basic validation is skipped only when TRUE is passed, never left
        // over from an earlier setting.
        apiRequest.requestPolicy.skipBasicValidation = Boolean.TRUE.equals(skipValidation);
        // A null beginNewTxn keeps whatever the APIRequest starts with.
        if (beginNewTxn != null) {
            apiRequest.beginNewTxn = beginNewTxn.booleanValue();
        }
        if (transientValues != null) {
            // Keys are turned into strings; values are passed on as they are.
            for (Object key : transientValues.keySet()) {
                apiRequest.setTransientValue(String.valueOf(key), transientValues.get(key));
            }
        }
        // The thread's current request is saved before the handler runs and put back afterwards,
        // even when the handler throws. When there was none, whatever the handler left in
        // APIContext stays.
        APIRequest previous = APIContext.getAPIRequest();
        try {
            apiRequest.getAPIHandler().handleAPICall(apiRequest);
        }
        finally {
            if (previous != null) {
                APIContext.setAPIrequest(previous);
            }
        }
        // A handler that only filled er still yields a result built from it, so callers can read
        // apiRequest.result without a null check.
        if (apiRequest.result == null) {
            apiRequest.result = new APIResult(apiRequest.er);
        }
        logger.log(Level.FINE, "Internal API call {0} {1} {2} : {3}", new Object[] { operation, entityName, entityId, apiRequest.er == null ? null : apiRequest.er.getFinalStatus() });
        return apiRequest;
    }

    /** The operation (e.g. a delete) on the records of the entity with these ids. */
    public static APIRequest invokeAPICall(String entityName, Long[] entityIds, EntityOperation operation) throws Exception
    {
        // No input and no path, with authorization skipped, run as the current user; suited to
        // id-only operations such as deletes.
        return invoke(entityName, null, entityIds, operation, null, null, null, null, null, Boolean.TRUE, null, null);
    }

    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, Object input, NavigationInfo navInfo, Boolean skipAuthorization,
            Map transientValues) throws Exception
    {
        // The path, if any, comes only from navInfo, since reqPath is passed as null.
        return invoke(entityName, entityId, null, operation, input, navInfo, null, null, null, skipAuthorization, transientValues, null);
    }

    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, Object input, NavigationInfo navInfo, String convenienceOperation,
            Boolean skipAuthorization, Long userId, Boolean trackKeys, Map transientValues) throws Exception
    {
        return invoke(entityName, entityId, null, operation, input, navInfo, null, convenienceOperation, userId, skipAuthorization, transientValues, null);
    }

    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, Object input, NavigationInfo navInfo, String convenienceOperation,
            String reqPath, Boolean skipAuthorization, Boolean skipValidation, Boolean isBulk, Long userId, Boolean beginNewTxn, Map transientValues,
            Boolean trackKeys) throws Exception
    {
        // reqPath is parsed into navigation inside invoke only when navInfo is null.
        return invoke(entityName, entityId, null, operation, input, navInfo, reqPath, convenienceOperation, userId, skipAuthorization, transientValues, beginNewTxn);
    }

    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, Object input, NavigationInfo navInfo, String convenienceOperation,
            String reqPath, Boolean skipAuthorization, Boolean skipValidation, Boolean isBulk, Long userId, Boolean beginNewTxn, Map transientValues,
            Boolean trackKeys, Boolean fromWebClient) throws Exception
    {
        return invoke(entityName, entityId, null, operation, input, navInfo, reqPath, convenienceOperation, userId, skipAuthorization, transientValues, beginNewTxn);
    }

    public static APIRequest invokeAddAPI(String entityName, String reqPath, Object input, Long userId, Boolean skipAuthorization, Boolean skipValidation,
            Boolean beginNewTxn, Boolean trackKeys, Map transientValues, Boolean isImport, Boolean skipNotification) throws Exception
    {
        // An add has no id; the record comes from the input, wrapped under the entity's name when
        // it is plain JSON. isImport is passed through.
        return invoke(entityName, null, null, EntityOperation.ADD, input, null, reqPath, null, userId, skipAuthorization, transientValues, beginNewTxn, isImport);
    }

    public static APIRequest invokeBulkAddAPI(String entityName, String reqPath, JSONArray input, Long userId, Boolean skipAuthorization, Boolean skipValidation,
            Boolean beginNewTxn, Boolean trackKeys, Map transientValues, Boolean isImport, Boolean skipNotification) throws Exception
    {
        // A JSONArray input becomes bulk InputData in invoke, one element per record.
        return invoke(entityName, null, null, EntityOperation.ADD, input, null, reqPath, null, userId, skipAuthorization, transientValues, beginNewTxn, isImport);
    }

    public static APIRequest invokeGetAPI(String entityName, Long entityId, String reqPath, Long userId, Boolean skipAuthorization, Boolean skipValidation,
            Boolean beginNewTxn, Map transientValues) throws Exception
    {
        // A get with no input; invoke never wraps GET input under the entity's name.
        return invoke(entityName, entityId, null, EntityOperation.GET, null, null, reqPath, null, userId, skipAuthorization, transientValues, beginNewTxn);
    }

    public static APIRequest invokeGetAPI(String entityName, Long entityId, JSONObject input, String reqPath, Long userId, Boolean skipAuthorization,
            Boolean skipValidation, Boolean beginNewTxn, Map transientValues) throws Exception
    {
        // The input, such as include or fields, is passed to the get unwrapped.
        return invoke(entityName, entityId, null, EntityOperation.GET, input, null, reqPath, null, userId, skipAuthorization, transientValues, beginNewTxn);
    }

    /** A list call; the list info is the list_info JSON itself. */
    public static APIRequest invokeListAPICall(String entityName, JSONObject listInfo, String reqPath, Long userId, Boolean skipAuthorization, Boolean skipValidation)
            throws Exception
    {
        // A null listInfo becomes an empty list_info, so the call still runs.
        JSONObject input = new JSONObject().put("list_info", listInfo == null ? new JSONObject() : listInfo);
        return invokeList(entityName, input, null, reqPath, userId, skipAuthorization, null, null);
    }

    /** A list call; the input holds list_info. */
    public static APIRequest invokeListAPICall(String entityName, JSONObject input, NavigationInfo navInfo, String reqPath, String firstTokenInPath, Long userId,
            Boolean skipAuthorization, Boolean skipValidation, String convenienceOperation, Object unused, Map transientValues, Boolean beginNewTxn) throws Exception
    {
        return invokeList(entityName, input == null ? new JSONObject() : input, navInfo, reqPath, userId, skipAuthorization, convenienceOperation, transientValues);
    }

    /**
     * Follows invoke's steps, but always as a GET built from the entity and list input: no id, id
     * array, import flag, transaction flag or validation flag is set.
     */
    private static APIRequest invokeList(String entityName, JSONObject input, NavigationInfo navInfo, String reqPath, Long userId, Boolean skipAuthorization,
            String convenienceOperation, Map transientValues) throws Exception
    {
        Entity entity = Entity.getByName(entityName);
        if (navInfo == null && reqPath != null && !reqPath.trim().isEmpty()) {
            navInfo = getNavigationInfo(reqPath);
        }
        Entity inPath = navInfo == null || navInfo.getRefField() == null ? null : navInfo.getRefField().getRefEntity();
        if (inPath != null && inPath.getName().endsWith("_" + entityName)) {
            // a module's entity named by its common name (approval, approval_level) under the module's path
            entity = inPath;
        }
        if (entity == null) {
            throw new SDPAPIException(4001, entityName);
        }
        InputData inputData = new InputData(entity, input);
        // A null user is resolved to the current user here, as invoke does.
        APIRequest apiRequest = APIRequest.getInstance(inputData, navInfo, true, EntityOperation.GET, Boolean.FALSE, userId == null ? getCurrentUser() : userId);
        if (convenienceOperation != null) {
            apiRequest.convenienceOperationName = convenienceOperation;
        }
        if (Boolean.TRUE.equals(skipAuthorization)) {
            apiRequest.requestPolicy.skipAuthorization = true;
        }
        if (transientValues != null) {
            for (Object key : transientValues.keySet()) {
                apiRequest.setTransientValue(String.valueOf(key), transientValues.get(key));
            }
        }
        APIRequest previous = APIContext.getAPIRequest();
        try {
            apiRequest.getAPIHandler().handleAPICall(apiRequest);
        }
        finally {
            if (previous != null) {
                APIContext.setAPIrequest(previous);
            }
        }
        if (apiRequest.result == null) {
            apiRequest.result = new APIResult(apiRequest.er);
        }
        return apiRequest;
    }

    public static APIRequest invokeUpdateAPI(String entityName, Long entityId, String reqPath, Object input, Long userId, Boolean skipAuthorization,
            Boolean skipValidation, Boolean beginNewTxn, Boolean trackKeys, Map transientValues, Boolean isImport, Boolean skipNotification) throws Exception
    {
        // The only public entry shown that carries skipValidation through to invoke.
        return invoke(entityName, entityId, null, EntityOperation.UPDATE, input, null, reqPath, null, userId, skipAuthorization, transientValues, beginNewTxn, isImport,
                skipValidation);
    }

    public static APIRequest invokeBulkUpdateAPI(String entityName, Long[] entityIds, String reqPath, Object input, Long userId, Boolean skipAuthorization,
            Boolean skipValidation, Boolean beginNewTxn, Boolean trackKeys, Map transientValues, Boolean isImport, Boolean skipNotification) throws Exception
    {
        // The ids and the one input go together into the multi-record InputData branch of invoke.
        return invoke(entityName, null, entityIds, EntityOperation.UPDATE, input, null, reqPath, null, userId, skipAuthorization, transientValues, beginNewTxn);
    }

    /** Bulk update where each element of the array names its own id. */
    public static APIRequest invokeBulkUpdateAPI(String entityName, String reqPath, JSONArray input, Long userId, Boolean skipAuthorization, Boolean skipValidation,
            Boolean beginNewTxn, Boolean trackKeys, Map transientValues, Boolean isImport, Boolean skipNotification) throws Exception
    {
        return invoke(entityName, null, null, EntityOperation.UPDATE, input, null, reqPath, null, userId, skipAuthorization, transientValues, beginNewTxn);
    }

    public static APIRequest invokeDeleteAPI(String entityName, Long entityId, String reqPath, Long userId, Boolean skipAuthorization, Boolean skipValidation,
            Boolean beginNewTxn, Map transientValues) throws Exception
    {
        // A delete has no input; invoke builds an empty single-record input for the id.
        return invoke(entityName, entityId, null, EntityOperation.DELETE, null, null, reqPath, null, userId, skipAuthorization, transientValues, beginNewTxn);
    }

    public static APIRequest invokeBulkDelete(String entityName, Long[] entityIds, String reqPath, Long userId, Boolean skipAuthorization, Boolean skipValidation,
            Boolean beginNewTxn, Map transientValues, Boolean skipNotification) throws Exception
    {
        // The id array selects the multi-record branch with empty input.
        return invoke(entityName, null, entityIds, EntityOperation.DELETE, null, null, reqPath, null, userId, skipAuthorization, transientValues, beginNewTxn);
    }

    public static APIRequest invokeBulkOperation(String entityName, Long[] entityIds, EntityOperation operation, Object input, NavigationInfo navInfo,
            String convenienceOperation, String reqPath, Boolean skipAuthorization, Boolean skipValidation, Object listInfo, Object unused, Long userId,
            Boolean beginNewTxn, Boolean trackKeys, Map transientValues, Boolean isImport, Boolean skipNotification) throws Exception
    {
        // Any operation on several ids; a convenience name selects the custom-operation input
        // form.
        return invoke(entityName, null, entityIds, operation, input, navInfo, reqPath, convenienceOperation, userId, skipAuthorization, transientValues, beginNewTxn);
    }

    public static APIRequest invokeConvenienceOperation(String entityName, Long entityId, String reqPath, EntityOperation operation, Object input, Long userId,
            String convenienceOperation, Map transientValues, Boolean skipAuthorization, Boolean skipValidation, Boolean beginNewTxn, Boolean trackKeys,
            Object unused, Boolean isImport) throws Exception
    {
        // A convenience operation on one record; a null input becomes an empty JSON in invoke.
        return invoke(entityName, entityId, null, operation, input, null, reqPath, convenienceOperation, userId, skipAuthorization, transientValues, beginNewTxn);
    }

    /** A convenience operation on several records of the entity at once. */
    public static APIRequest invokeConvenienceOperation(String entityName, Long[] entityIds, String reqPath, EntityOperation operation, Object input, Long userId,
            Boolean skipAuthorization, Boolean skipValidation, String convenienceOperation, Object unused, Boolean beginNewTxn, Boolean trackKeys,
            Map transientValues, Boolean isImport) throws Exception
    {
        // A single id is also passed as entityId, so one-record operations see it both ways. For
        // zero or several ids entityId is null.
        return invoke(entityName, entityIds != null && entityIds.length == 1 ? entityIds[0] : null, entityIds, operation, input, null, reqPath, convenienceOperation,
                userId, skipAuthorization, transientValues, beginNewTxn);
    }

    /** Whether the call ended with a success status. */
    public static boolean isAPICallSuccessfull(APIRequest apiRequest)
    {
        // A request, its er and a SUCCESS final status are all required; a missing er counts as
        // failure.
        return apiRequest != null && apiRequest.er != null && apiRequest.er.getFinalStatus() == MessageType.SUCCESS;
    }

    /** The JSON of one entity record, fetched through the API; null when the call fails. */
    public static JSONObject getJSONObjectForEntity(String entityName, Long entityId, EntityOperation operation, String reqPath, Map transientValues,
            Boolean skipAuthorization, Long userId) throws Exception
    {
        // A null operation means GET. A failed call gives null instead of throwing.
        APIRequest apiRequest = invoke(entityName, entityId, null, operation == null ? EntityOperation.GET : operation, null, null, reqPath, null, userId,
                skipAuthorization, transientValues, null);
        if (!isAPICallSuccessfull(apiRequest)) {
            return null;
        }
        // Only the record under the entity's JSON name is returned, or null when that key is
        // absent.
        return apiRequest.result.getResultJSON(EntityOperation.GET).optJSONObject(Entity.getByName(entityName).getJSONName());
    }

    /** The records of a list call on the entity, as a JSON array. */
    public static JSONArray getJSONArrayForEntity(String entityName, JSONObject listInfo, String reqPath, Boolean skipAuthorization, Boolean skipValidation)
            throws Exception
    {
        // A failed call and a missing plural key both give an empty array, so an error looks the
        // same as an empty list.
        APIRequest apiRequest = invokeListAPICall(entityName, listInfo, reqPath, null, skipAuthorization, skipValidation);
        if (!isAPICallSuccessfull(apiRequest)) {
            return new JSONArray();
        }
        JSONObject result = apiRequest.result.getResultJSON(EntityOperation.GET);
        Entity entity = Entity.getByName(entityName);
        JSONArray array = result.optJSONArray(entity.getPluralName());
        return array == null ? new JSONArray() : array;
    }

    /** The bean of one entity record, read through the API as the system user. */
    public static EntityBeanObject getEntityBeanObject(String entityName, Long entityId) throws Exception
    {
        // Authorization is skipped and the user is resolved to the current one inside invoke.
        APIRequest apiRequest = invoke(entityName, entityId, null, EntityOperation.GET, null, null, null, null, null, Boolean.TRUE, null, null);
        if (!isAPICallSuccessfull(apiRequest)) {
            // Any failure, a missing record included, is reported as code 4001 on id.
            throw new SDPAPIException(4001, "id");
        }
        Object data = apiRequest.er.getData();
        // A bean the handler left in er is used directly; otherwise the result JSON is turned into
        // a bean.
        if (data instanceof EntityBeanObject) {
            return (EntityBeanObject) data;
        }
        return Entity.getBeanObject(entityName, apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject(Entity.getByName(entityName).getJSONName()));
    }

    /** The id and identifying fields of a referenced record (id and its display field). */
    public static JSONObject getRefEntityPartialData(Entity entity, Long entityId) throws Exception
    {
        if (entity == null || entityId == null) {
            return null;
        }
        // Read with authorization skipped; a missing record gives null.
        JSONObject json = getJSONObjectForEntity(entity.getName(), entityId, EntityOperation.GET, null, null, Boolean.TRUE, null);
        if (json == null) {
            return null;
        }
        JSONObject partial = new JSONObject().put("id", json.opt("id"));
        String displayField = entity.getDisplayFieldName();
        // Only id and the display field are kept. Example: a display field name gives
        // {"id":5,"name":"x"}.
        if (displayField != null && json.has(displayField)) {
            partial.put(displayField, json.get(displayField));
        }
        return partial;
    }

    /**
     * A value read straight from the entity's table: the row's DataObject when no field is named, else the
     * value of the field's column.
     */
    public static Object getFieldValueFromDB(String entityName, Long entityId, String fieldName) throws Exception
    {
        Entity entity = Entity.getByName(entityName);
        if (entity == null || entityId == null) {
            return null;
        }
        // The main table row is read directly, bypassing the API and its authorization, matched on
        // the entity's id column.
        DataObject dataObject = DataAccessUtil.getInstance().get(entity.getTableName(), new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), entityId, 0));
        if (fieldName == null) {
            // Without a field, the DataObject is the answer, or null when no row exists;
            // validateEntityID depends on that null.
            return dataObject.isEmpty() ? null : dataObject;
        }
        Field field = entity.getFieldByName(fieldName);
        if (field == null || dataObject.isEmpty()) {
            return null;
        }
        // A field stored in another table is read from that table, matched on the entity's id
        // column name. The main row must still exist, because it was checked above.
        String table = field.getTableName() == null ? entity.getTableName() : field.getTableName();
        if (!table.equalsIgnoreCase(entity.getTableName())) {
            dataObject = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, entity.getIdColumn()), entityId, 0));
            if (dataObject.isEmpty()) {
                return null;
            }
        }
        return dataObject.getFirstValue(table, field.getColumnName());
    }

    /** Whether a record of the entity with that id exists. */
    public static boolean validateEntityID(Entity entity, Long entityId) throws Exception
    {
        return getFieldValueFromDB(entity.getName(), entityId, null) != null;
    }

    /** Checks a value given for a field: a reference must name an existing record, a pick list one of its values. */
    public static void checkForAllowedValue(Entity entity, Field field, Object unused, Object value, Object unused2) throws Exception
    {
        // Null and JSON null values pass unchecked.
        if (field == null || value == null || value == JSONObject.NULL) {
            return;
        }
        Entity refEntity = field.getRefEntity();
        if (refEntity != null) {
            Long id = null;
            // The id may come as {"id":..}, as a number, or as digit-only text such as "12". Other
            // forms, such as "abc" or an object without id, pass unchecked.
            if (value instanceof JSONObject && ((JSONObject) value).has("id")) {
                id = Long.valueOf(((JSONObject) value).get("id").toString());
            }
            else if (value instanceof Number || value.toString().matches("\\d+")) {
                id = Long.valueOf(value.toString());
            }
            if (id != null && !validateEntityID(refEntity, id)) {
                // Error 4001 names the field whose referred record does not exist.
                throw new SDPAPIException(4001, field.getName());
            }
            return;
        }
        // A field with neither a reference nor an allowed list accepts any value.
        JSONArray allowed = field.getAllowedValues();
        if (allowed != null && allowed.length() > 0) {
            for (int i = 0; i < allowed.length(); i++) {
                Object allowedValue = allowed.get(i);
                // Allowed values may be plain or {"name":..}. Both sides are compared as text, so
                // 5 and "5" match, but an id given for a named value does not.
                Object plain = allowedValue instanceof JSONObject ? ((JSONObject) allowedValue).opt("name") : allowedValue;
                if (String.valueOf(plain).equals(String.valueOf(value))) {
                    return;
                }
            }
            throw new SDPAPIException(4001, field.getName());
        }
    }

    /** The ids of the records in a response: the id of each element of its first array, or its single record. */
    public static List<Long> getIDListFromResponse(JSONObject response)
    {
        List<Long> ids = new ArrayList<>();
        if (response == null) {
            return ids;
        }
        // Every top-level key is scanned. Arrays contribute each element's id; objects other than
        // response_status contribute their own id. Key order follows the JSONObject, so the order
        // across keys is not fixed.
        for (Iterator<String> it = response.keys(); it.hasNext();) {
            String key = it.next();
            Object value = response.get(key);
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    if (obj != null && obj.has("id")) {
                        // Ids are parsed from their text, so 5 and "5" both work; a non-numeric id
                        // throws NumberFormatException.
                        ids.add(Long.valueOf(obj.get("id").toString()));
                    }
                }
            }
            else if (value instanceof JSONObject && !"response_status".equals(key) && ((JSONObject) value).has("id")) {
                ids.add(Long.valueOf(((JSONObject) value).get("id").toString()));
            }
        }
        return ids;
    }

    /** The ids of the records of an array of records. */
    public static List<Long> getIDListFromResponse(JSONArray records)
    {
        // Wraps the array under one key so that the JSONObject form collects each element's id.
        return getIDListFromResponse(new JSONObject().put("records", records));
    }

    /**
     * For each id, the record that the entity's record belongs to: the first of its fields that refers to a
     * parent record (request, problem, change, release, project, milestone).
     */
    public static Map<Long, Pair<Entity, Long>> getAssociatedEntityIds(Entity entity, Long[] ids) throws Exception
    {
        Map<Long, Pair<Entity, Long>> map = new HashMap<>();
        // Checked in this order; the first parent the record's JSON holds as an object with an id
        // wins. A record holding both request and project maps to its request.
        String[] parents = { "request", "problem", "change", "release", "project", "milestone" };
        for (Long id : ids) {
            JSONObject json = getJSONObjectForEntity(entity.getName(), id, EntityOperation.GET, null, null, Boolean.TRUE, null);
            // Records that cannot be read are left out of the map instead of failing the whole
            // batch.
            if (json == null) {
                continue;
            }
            for (String parent : parents) {
                JSONObject ref = json.optJSONObject(parent);
                if (ref != null && ref.has("id")) {
                    map.put(id, Pair.of(Entity.getByName(parent), Long.valueOf(ref.get("id").toString())));
                    break;
                }
            }
        }
        return map;
    }

    /** The authorization input for an operation done on another entity than the request's own. */
    public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo parentInfo, String operationName, Boolean fromLinks)
    {
        // A null fromLinks counts as false.
        AuthInfo authInfo = new AuthInfo(entity, operation, Boolean.TRUE.equals(fromLinks));
        authInfo.parentInfo = parentInfo;
        authInfo.operationName = operationName;
        return authInfo;
    }

    /** What the named operation of the entity does: its HTTP method in lower case. */
    public static EntityOperationInfo getEntityOperation(Entity entity, String operation)
    {
        if (operation == null) {
            // A null operation counts as a read.
            return new EntityOperationInfo(operation, "get");
        }
        for (EntityOperation op : EntityOperation.values()) {
            // Standard operations match by enum name or HTTP method, ignoring case; the answer is
            // that operation's method in lower case.
            if (op.name().equalsIgnoreCase(operation) || op.getHttpMethod().equalsIgnoreCase(operation)) {
                return new EntityOperationInfo(operation, op.getHttpMethod().toLowerCase());
            }
        }
        // Next come the entity's declared operations, matched by exact name, where a method is
        // given.
        JSONArray operations = entity == null ? null : entity.getOperations();
        if (operations != null) {
            for (int i = 0; i < operations.length(); i++) {
                JSONObject op = operations.optJSONObject(i);
                if (op != null && operation.equals(op.optString("name")) && op.has("method")) {
                    return new EntityOperationInfo(operation, op.getString("method").toLowerCase());
                }
            }
        }
        String lower = operation.toLowerCase();
        // Otherwise the name decides. A leading _, get..., metainfo, allowed_values and history
        // are reads; create is post; anything else is put. Example: close gives put, get_summary
        // gives get.
        boolean isRead = lower.startsWith("_") || lower.startsWith("get") || lower.equals("metainfo") || lower.equals("allowed_values") || lower.equals("history");
        return new EntityOperationInfo(operation, isRead ? "get" : "create".equals(lower) ? "post" : "put");
    }

    /** An operation of an entity with its HTTP method. */
    public static class EntityOperationInfo
    {
        private final String name;
        private final String method;

        EntityOperationInfo(String name, String method)
        {
            this.name = name;
            this.method = method;
        }

        public String getName()
        {
            return name;
        }

        public String getMethod()
        {
            return method;
        }
    }

    /** The navigation (parent chain) of a v3 URL path such as /requests/1/tasks. */
    public static NavigationInfo getNavigationInfo(String urlPath) throws Exception
    {
        if (urlPath == null) {
            return null;
        }
        String path = urlPath.trim();
        // Paths with or without the leading slash or the /api/v3 prefix are accepted:
        // api/v3/requests/1/tasks becomes /requests/1/tasks before parsing.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (path.startsWith("/api/v3")) {
            path = path.substring("/api/v3".length());
        }
        URIParseResult parsed = EntityLocator.getURIParseResult(path);
        // a reference of a record not yet written (/requests/service_category): the values it may take
        Field field = parsed.convenienceOperationName == null ? null : parsed.entity.getFieldByName(parsed.convenienceOperationName);
        // When the last segment names a reference field of the entity, a NavigationInfo is built
        // around that field, which invoke then uses to pick the referred entity. Otherwise the
        // parser's own navigation is returned.
        return field != null && field.getRefEntity() != null ? new NavigationInfo(parsed.entity, parsed.entityId, field, parsed.navigationInfo) : parsed.navigationInfo;
    }

    /** The v3 path of an entity record or operation, below its parent's path when asked. */
    public static String constructPath(NavigationInfo parentInfo, Entity entity, Object entityId, String operation, String suffix, boolean withParent)
    {
        StringBuilder path = new StringBuilder();
        // The parent path is used when asked for, or when the parent has an id. Its trailing slash
        // is dropped so that no double slash appears.
        if (parentInfo != null && (withParent || parentInfo.getParentId() != null)) {
            String parentPath = parentInfo.getPath();
            if (parentPath != null) {
                path.append(parentPath.endsWith("/") ? parentPath.substring(0, parentPath.length() - 1) : parentPath);
            }
        }
        // The entity path is used, else the plural name, with a slash ensured. Parent /requests/5,
        // entity tasks, id 8 and operation close give /requests/5/tasks/8/close.
        String entityPath = entity.getPath() != null ? entity.getPath() : entity.getPluralName();
        if (!entityPath.startsWith("/")) {
            path.append('/');
        }
        path.append(entityPath);
        if (entityId != null && !entityId.toString().isEmpty()) {
            path.append('/').append(entityId);
        }
        if (operation != null && !operation.isEmpty()) {
            path.append('/').append(operation);
        }
        if (suffix != null && !suffix.isEmpty()) {
            path.append('/').append(suffix);
        }
        return path.toString();
    }

    /** The user the current call runs as: the API request's user, else the logged-in user. */
    public static Long getCurrentUser()
    {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // An ongoing API request's user wins over the session's logged-in user.
        if (apiRequest != null && apiRequest.userId != null) {
            return apiRequest.userId;
        }
        return getLoggedInUser();
    }

    /** The logged-in user's id. */
    public static Long getLoggedInUser()
    {
        Long userId = APIContext.getLoggedInUserId();
        if (userId == null) {
            try {
                // Falls back to ServiceDeskUtil; any failure there is logged at FINE and leaves
                // null.
                userId = ServiceDeskUtil.getInstance().getUserId();
            }
            catch (Exception e) {
                logger.log(Level.FINE, "No logged-in user", e);
            }
        }
        return userId;
    }

    /** The i18n text for the key, in the current user's language. */
    public static String getI18NString(String key)
    {
        return getI18NString(key, null);
    }

    /** The i18n text for the key with its arguments filled in, in the current user's language. */
    public static String getI18NString(String key, Object[] args)
    {
        try {
            // The bundle is built per call for the logged-in user, not for the API request's user.
            SDResourceBundle bundle = new SDResourceBundle(getLoggedInUser());
            return args == null ? bundle.getString(key) : bundle.getString(key, args);
        }
        catch (Exception e) {
            logger.log(Level.FINE, "No i18n text for " + key, e);
            // A missing key or a bundle error returns the key itself, so callers always get some
            // text.
            return key;
        }
    }

    /** A date-time value as the API writes it: value (epoch ms as text) and display_value. */
    public static JSONObject getDateTimeObject(Object millis)
    {
        if (millis == null || millis == JSONObject.NULL || millis.toString().isEmpty()) {
            return null;
        }
        // Numbers and numeric text are accepted, and non-numeric text throws
        // NumberFormatException. value is written back as text: 1500 gives "1500".
        long value = Long.parseLong(millis.toString());
        return new JSONObject().put("value", String.valueOf(value)).put("display_value", new SimpleDateFormat(DATE_TIME_FORMAT).format(new Date(value)));
    }

    /** A date value as the API writes it: value (epoch ms as text) and display_value. */
    public static JSONObject getDateObject(Long millis)
    {
        if (millis == null) {
            return null;
        }
        return new JSONObject().put("value", String.valueOf(millis)).put("display_value", new SimpleDateFormat(DATE_FORMAT).format(new Date(millis)));
    }

    /** A decimal value as the API writes it: value and display_value with two decimals. */
    public static JSONObject getDoubleObject(Object value)
    {
        if (value == null || value == JSONObject.NULL || value.toString().isEmpty()) {
            return null;
        }
        double d = Double.parseDouble(value.toString());
        // value keeps full precision while display_value rounds to two decimals: 3.14159 gives
        // 3.14. String.format uses the default locale, so the decimal mark may be a comma.
        return new JSONObject().put("value", d).put("display_value", String.format("%.2f", d));
    }

    /** Joins two criteria with AND; either may be null. */
    public static Criteria mergeCriteria(Criteria c1, Criteria c2)
    {
        return mergeCriteria(c1, c2, true);
    }

    /** Joins two criteria with AND (or OR when isAnd is false); either may be null. */
    public static Criteria mergeCriteria(Criteria c1, Criteria c2, boolean isAnd)
    {
        // A null side returns the other untouched, and two nulls give null. Otherwise the two are
        // joined with and or or.
        if (c1 == null) {
            return c2;
        }
        if (c2 == null) {
            return c1;
        }
        return isAnd ? c1.and(c2) : c1.or(c2);
    }

    /** Decrypts a parameter value made by {@link SecurityUtil#getEncodeKey}, as its text. */
    public static String decrypt(String value) throws Exception
    {
        Map<String, String> values = SecurityUtil.getInstance().decryptParamValues(value);
        // One entry under the empty key is plain text and returned as is. Otherwise the entries
        // are joined back into key=value pairs with &, in the map's iteration order.
        if (values.size() == 1 && values.containsKey("")) {
            return values.get("");
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            sb.append(sb.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    /** The caller's address: the first X-Forwarded-For entry, else the remote address. */
    public static String getClientIP(HttpServletRequest request)
    {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (forwarded != null && !forwarded.trim().isEmpty()) {
            // Only the first comma-separated entry of X-Forwarded-For is used, trimmed: "a, b"
            // gives a.
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }

    /** Whether the call came from the product's own web client. */
    public static boolean fromWebClient(APIRequest apiRequest)
    {
        return apiRequest != null && apiRequest.isFromWebClient();
    }

    /** Whether the call came from one of the product's own clients (web or internal). */
    public static boolean isRequestFromOurOwnClient(APIRequest apiRequest)
    {
        // A null request counts as not from our own client.
        return apiRequest != null && (apiRequest.isFromWebClient() || apiRequest.isInternalCall());
    }

    /** The licence module that an entity needs, as the licence check names it. */
    public static Object getLicenseToCheck(String entityName)
    {
        // Prefixes are tested on the lower-cased name in this order. Anything unmatched, null
        // included, needs Requests. Example: change_task gives ChangeModule, and milestone gives
        // Projects.
        String name = entityName == null ? "" : entityName.toLowerCase();
        if (name.startsWith("problem")) {
            return "ProblemModule";
        }
        if (name.startsWith("change")) {
            return "ChangeModule";
        }
        if (name.startsWith("release")) {
            return "Release";
        }
        if (name.startsWith("project") || name.startsWith("milestone")) {
            return "Projects";
        }
        if (name.startsWith("solution") || name.startsWith("topic")) {
            return "Solutions";
        }
        if (name.startsWith("asset") || name.startsWith("product")) {
            return "Assets";
        }
        if (name.startsWith("purchase")) {
            return "Purchase";
        }
        if (name.startsWith("contract")) {
            return "Contracts";
        }
        if (name.startsWith("space")) {
            return "Space";
        }
        if (name.startsWith("chat") || name.startsWith("channel")) {
            return "Chat";
        }
        if (name.startsWith("survey")) {
            return "Survey";
        }
        if (name.startsWith("service_catalog") || name.startsWith("service_template")) {
            return "ServiceCatalog";
        }
        return "Requests";
    }

    /** Whether the licence allows the entity's module. */
    public static boolean validateLicenseForEntity(String entityName) throws Exception
    {
        // The module name is cast back to String for the licence check.
        return ServiceDeskUtil.getInstance().isModuleEnabled((String) getLicenseToCheck(entityName));
    }

    /** The JSON answer for a request refused by a security check. */
    public static JSONObject getSecurityErrorResponse(Exception ex)
    {
        JSONObject status = new JSONObject().put("status_code", 4000).put("status", "failed");
        // Status 4000 appears both at the top level and in the single message. A null exception
        // gives an empty message, while a null message gives the text null.
        status.put("messages", new JSONArray().put(new JSONObject().put("status_code", 4000).put("type", "failed").put("message", ex == null ? "" : String.valueOf(ex.getMessage()))));
        return new JSONObject().put("response_status", status);
    }

    /** Writes the content to the response with the given type and status. */
    public static void writeResponse(HttpServletResponse response, String content, String contentType, int status) throws Exception
    {
        response.setStatus(status);
        response.setContentType(contentType);
        // The encoding is set before getWriter, so the writer uses UTF-8. Null content writes
        // nothing but still sets the status and type.
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.write(content == null ? "" : content);
        out.flush();
    }

    /** Records a file read or written on behalf of a user in the log. */
    public static void logFileIO(String requestPath, String fileName, long size, String filePath, Long userId, String module, String clientIP, boolean isUpload)
    {
        // Logged at INFO, so the entry appears under default logging levels, unlike the FINE
        // traces elsewhere.
        logger.log(Level.INFO, "File {0} : {1} ({2} bytes) in {3} by user {4} for {5} from {6} via {7}",
                new Object[] { isUpload ? "upload" : "download", fileName, size, filePath, userId, module, clientIP, requestPath });
    }
}
