/*
 * Builds and runs calls to the program's v3 API inside the same process. The static factories on
 * InternalAPICallBuilder choose a concrete builder and preset its entity, operation, id or ids and
 * input: CRUDAPICallBuilder covers one record or a list, and BulkAPICallBuilder covers several
 * ids. The chained setters then adjust the user, the policy flags, the path and the transient
 * values, so they must be called before buildAndInvoke. buildAndInvoke asks the subclass for the
 * InputData, wraps it in an APIRequest, copies every setting onto that request and hands it to the
 * entity's handler. InternalAPICallResult then reads the status, data and messages from the
 * finished request's er and result fields.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls the program's own v3 API in-process (as the actions of rules and other internal callers
 * do): a builder per kind of call, and its result.
 */
public class InternalAPICallDetail {

    private static final Logger LOGGER = Logger.getLogger(InternalAPICallDetail.class.getName());

    private InternalAPICallDetail() {
    }

    /**
     * Collects what a call needs and runs it through the entity's handler, as the current user
     * unless another is set.
     */
    public abstract static class InternalAPICallBuilder {

        /**
         * Set by the factory, or filled in by setAPIURL while still null; buildAndInvoke finds the
         * handler through it, so it must be known before the call runs.
         */
        protected Entity entity;
        protected EntityOperation operation;
        protected Long entityId;
        protected Long[] entityIds;
        /**
         * Typed Object, but both buildInputData versions use it only when it is a JSONObject and
         * treat anything else as no input.
         */
        protected Object input;
        protected String apiURL;
        protected NavigationInfo navInfo;
        protected String convenienceOperation;
        protected Long userId;
        protected boolean skipAuthorization = false;
        protected boolean skipBasicValidation = false;
        protected boolean trackKeys = false;
        protected boolean fromClient = false;
        /**
         * Raw map; buildAndInvoke turns every key into a string with String.valueOf before copying
         * it onto the request.
         */
        protected HashMap transientMap;

        public static CRUDAPICallBuilder getBuilderForGetAPI(Entity entity, Long entityId) {
            return new CRUDAPICallBuilder(entity, EntityOperation.GET, entityId, null);
        }

        public static CRUDAPICallBuilder getBuilderForAddAPI(Entity entity, JSONObject input) {
            return new CRUDAPICallBuilder(entity, EntityOperation.ADD, null, input);
        }

        public static CRUDAPICallBuilder getBuilderForUpdateAPI(Entity entity, Long entityId, JSONObject input) {
            return new CRUDAPICallBuilder(entity, EntityOperation.UPDATE, entityId, input);
        }

        public static CRUDAPICallBuilder getBuilderForDeleteAPI(Entity entity, Long entityId) {
            return new CRUDAPICallBuilder(entity, EntityOperation.DELETE, entityId, null);
        }

        /**
         * A list call with the list_info given.
         */
        public static CRUDAPICallBuilder getBuilderForGetListAPI(Entity entity, JSONObject listInfo) {
            CRUDAPICallBuilder builder = new CRUDAPICallBuilder(entity, EntityOperation.GET, null, null);
            // A null list info becomes an empty object, so listInfo is never null and
            // buildInputData takes its list branch (no id, GET).
            builder.listInfo = listInfo == null ? new JSONObject() : listInfo;
            return builder;
        }

        /**
         * A list call on a path such as "requests/5/tasks".
         */
        public static CRUDAPICallBuilder getBuilderForGetListAPI(String url) {
            // The entity is left null here so that setAPIURL can derive it from the path.
            CRUDAPICallBuilder builder = new CRUDAPICallBuilder(null, EntityOperation.GET, null, null);
            builder.listInfo = new JSONObject();
            builder.setAPIURL(url);
            return builder;
        }

        /**
         * A call on several records of an entity at once.
         */
        public static BulkAPICallBuilder getBuilderForBulkAPI(Entity entity, EntityOperation operation, Long[] entityIds, JSONObject input) {
            BulkAPICallBuilder builder = new BulkAPICallBuilder(operation, entityIds, input);
            // The entity is set before any setAPIURL call, so a later path only sets navInfo and
            // leaves this entity in place.
            builder.entity = entity;
            return builder;
        }

        /**
         * A call on several records at once, on a path such as "requests/5/tasks".
         */
        public static BulkAPICallBuilder getBuilderForBulkAPI(String url, EntityOperation operation, Long[] entityIds, JSONObject input) {
            // No entity is given, so setAPIURL resolves it from the last non-numeric segment of
            // the path.
            BulkAPICallBuilder builder = new BulkAPICallBuilder(operation, entityIds, input);
            builder.setAPIURL(url);
            return builder;
        }

        public InternalAPICallBuilder setUserId(Long userId) {
            this.userId = userId;
            return this;
        }

        public InternalAPICallBuilder setSkipAuthorization(boolean skipAuthorization) {
            this.skipAuthorization = skipAuthorization;
            return this;
        }

        public InternalAPICallBuilder setSkipSecurityValidation(boolean skip) {
            return this;
        }

        public InternalAPICallBuilder setSkipBasicValidation(boolean skipBasicValidation) {
            this.skipBasicValidation = skipBasicValidation;
            return this;
        }

        public InternalAPICallBuilder setTrackKeys(Boolean trackKeys) {
            // A null Boolean counts as false.
            this.trackKeys = Boolean.TRUE.equals(trackKeys);
            return this;
        }

        public InternalAPICallBuilder setFromClient(boolean fromClient) {
            this.fromClient = fromClient;
            return this;
        }

        /**
         * The path of the call ("/requests/5/notes"); it also names the entity and parent.
         */
        public InternalAPICallBuilder setAPIURL(String apiURL) {
            this.apiURL = apiURL;
            if (apiURL != null) {
                // A leading slash is added when missing, so "requests/5/tasks" and
                // "/requests/5/tasks" yield the same path, and substring(1) removes exactly that
                // one slash.
                String path = apiURL.startsWith("/") ? apiURL : "/" + apiURL;
                // A navInfo passed in earlier through setNavInfo is kept, whereas setNavInfo
                // called after this method replaces the derived one, so the call order decides
                // which navInfo is used.
                if (navInfo == null) {
                    navInfo = WorkflowSDPODAPIUtil.getNavigationInfo(path);
                }
                if (entity == null) {
                    String[] tokens = path.substring(1).split("/");
                    // Walks the segments from last to first and skips numeric ids; the first
                    // segment that Entity.getByPath resolves becomes the entity. For
                    // "/requests/5/tasks", "tasks" is tried first, and "requests" is tried only if
                    // "tasks" resolves to null.
                    for (int i = tokens.length - 1; i >= 0 && entity == null; i--) {
                        if (!tokens[i].matches("\\d+")) {
                            entity = Entity.getByPath(tokens[i]);
                        }
                    }
                }
            }
            return this;
        }

        public InternalAPICallBuilder setNavInfo(NavigationInfo navInfo) {
            this.navInfo = navInfo;
            return this;
        }

        public InternalAPICallBuilder setConvenienceOperation(String convenienceOperation) {
            this.convenienceOperation = convenienceOperation;
            return this;
        }

        public InternalAPICallBuilder setInputJSONObject(JSONObject input) {
            this.input = input;
            return this;
        }

        /**
         * Transient values handed to the called request (transient objects by their keys).
         */
        public InternalAPICallBuilder setTransientObj(HashMap transientMap) {
            this.transientMap = transientMap;
            return this;
        }

        public InternalAPICallBuilder setTransientMap(HashMap transientMap) {
            return setTransientObj(transientMap);
        }

        /**
         * One transient value handed to the called request.
         */
        public InternalAPICallBuilder setTransientValue(String key, Object value) {
            // Created lazily; a later setTransientObj replaces the whole map and drops any values
            // added here.
            if (transientMap == null) {
                transientMap = new HashMap();
            }
            transientMap.put(key, value);
            return this;
        }

        protected abstract InputData buildInputData() throws Exception;

        /**
         * Builds the request and runs it; the caller's API request stays the current one after.
         */
        public InternalAPICallResult buildAndInvoke() throws Exception {
            InputData inputData = buildInputData();
            // The operation comes from the factory, and the navInfo comes from setAPIURL or
            // setNavInfo and may be null.
            APIRequest apiRequest = APIRequest.getInstance(inputData, navInfo, true, operation);
            // With no userId set, the request keeps whichever user getInstance gave it.
            if (userId != null) {
                apiRequest.userId = userId;
            }
            // The flags are always copied, so an unset flag sends false.
            apiRequest.requestPolicy.skipAuthorization = skipAuthorization;
            apiRequest.requestPolicy.skipBasicValidation = skipBasicValidation;
            apiRequest.requestPolicy.fromClient = fromClient;
            apiRequest.convenienceOperationName = convenienceOperation;
            if (transientMap != null) {
                for (Object o : transientMap.entrySet()) {
                    Map.Entry e = (Map.Entry) o;
                    apiRequest.setTransientValue(String.valueOf(e.getKey()), e.getValue());
                }
            }
            // The caller's current request is saved before the handler runs and is put back in the
            // finally block, even when the handler throws. If there was no current request,
            // whatever the call left in APIContext stays.
            APIRequest callerRequest = APIContext.getAPIRequest();
            try {
                EntityLocator.getEntityHandler(entity).handleAPICall(apiRequest);
            } finally {
                if (callerRequest != null) {
                    APIContext.setAPIrequest(callerRequest);
                }
            }
            // The result wraps this same request. Failures that the handler records rather than
            // throws show up only through the request's er.
            return new InternalAPICallResult(apiRequest);
        }
    }

    /**
     * Builder of a call on one record, or of a list call.
     */
    public static class CRUDAPICallBuilder extends InternalAPICallBuilder {

        protected JSONObject listInfo;

        protected CRUDAPICallBuilder(Entity entity, EntityOperation operation, Long entityId, JSONObject input) {
            this.entity = entity;
            this.operation = operation;
            this.entityId = entityId;
            this.input = input;
        }

        @Override
        protected InputData buildInputData() throws Exception {
            // Treated as a list call only when list info is set, no single id is given and the
            // operation is GET.
            if (listInfo != null && entityId == null && operation == EntityOperation.GET) {
                // Accepts both {"list_info":{...}} and the bare list info object.
                JSONObject wrapped = listInfo.has("list_info") ? listInfo.getJSONObject("list_info") : listInfo; //No I18N
                return new InputData(entity, wrapped);
            }
            JSONObject json = input instanceof JSONObject ? (JSONObject) input : null;
            // Wraps the input under the entity's name unless that key is already present. For an
            // entity named "request", {"subject":"x"} becomes {"request":{"subject":"x"}}, while
            // {"request":{...}} passes through unchanged.
            if (json != null && entity != null && !json.has(entity.getName())) {
                json = new JSONObject().put(entity.getName(), json);
            }
            return new InputData(json, entity, entityId, trackKeys);
        }
    }

    /**
     * Builder of a call on several records.
     */
    public static class BulkAPICallBuilder extends InternalAPICallBuilder {

        protected BulkAPICallBuilder(EntityOperation operation, Long[] entityIds, JSONObject input) {
            this.operation = operation;
            this.entityIds = entityIds;
            this.input = input;
        }

        @Override
        protected InputData buildInputData() throws Exception {
            // Unlike the CRUD builder, the input is passed as given and is not wrapped under the
            // entity's name.
            JSONObject json = input instanceof JSONObject ? (JSONObject) input : null;
            return new InputData(json, entity, entityIds, trackKeys);
        }
    }

    /**
     * The outcome of an internal call.
     */
    public static class InternalAPICallResult {

        private final APIRequest apiRequest;

        public InternalAPICallResult(APIRequest apiRequest) {
            this.apiRequest = apiRequest;
        }

        public APIRequest getApiRequest() {
            return apiRequest;
        }

        public APIResult getApiResult() {
            // Falls back to an APIResult built from er when the handler set no result.
            return apiRequest.result != null ? apiRequest.result : new APIResult(apiRequest.er);
        }

        public MessageType getResultType() {
            // A request with no er counts as FAILED.
            return apiRequest.er == null ? MessageType.FAILED : apiRequest.er.getFinalStatus();
        }

        public boolean isAPICallSuccessfull() {
            // Success means an er is present and its final status is anything other than FAILED.
            return apiRequest.er != null && apiRequest.er.getFinalStatus() != MessageType.FAILED;
        }

        /**
         * The record, or list of records, the call answered with.
         */
        public Object getOutputData() {
            if (apiRequest.er == null) {
                return null;
            }
            Object data = apiRequest.er.getData();
            // An array of records becomes a JSONArray in the same order; a single record or any
            // other data is returned unchanged.
            if (data instanceof JSONObject[]) {
                JSONArray array = new JSONArray();
                for (JSONObject o : (JSONObject[]) data) {
                    array.put(o);
                }
                return array;
            }
            return data;
        }

        public JSONObject getResultJSON() {
            return apiRequest.er == null ? new JSONObject() : apiRequest.er.getResultJSON();
        }

        public int getFinalHttpStatusCode() {
            // A request with no er is reported as status 500.
            return apiRequest.er == null ? 500 : apiRequest.er.getHttpStatus();
        }

        public String getErrorMessage() {
            try {
                // opt returns null when the key is missing, and String.valueOf then yields the
                // text "null", not a null reference; null is returned only when an exception is
                // caught.
                return String.valueOf(getResultJSON().opt("response_status")); //No I18N
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "No response status", e); //No I18N
                return null;
            }
        }
    }
}
