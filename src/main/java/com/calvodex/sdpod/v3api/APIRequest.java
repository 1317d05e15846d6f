/*
 * Carries one v3 API call through the pipeline: what is asked (entity, id, operation, input), by
 * whom, under which policy flags, and later its response. getInstance builds a top-level request
 * and derives its path; addSubRequest builds child requests for sub-entities that take the
 * parent's operation, user and policy and extend its navigation chain. Transient values let stages
 * pass per-call data to each other.
 */
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * One call of the v3 API, from the servlet or from code: the entity, id, operation and custom
 * operation, the input, the parent chain, the calling user and the policy flags; the handler
 * fills in the response (er) and the result. Values that parts of the pipeline hand to each other
 * for this call are kept as transient values.
 */
public class APIRequest
{
    /** Flags that relax the pipeline for a call. */
    public static class RequestPolicy
    {
        /**
         * Starts as FALSE, while the primitive flags below default to false.
         */
        public Boolean skipAuthorization = Boolean.FALSE;
        public boolean isImport;
        public boolean fromClient;
        public boolean fromReport;
        public boolean skipBasicValidation;
    }

    /** A call made inside another (a sub-entity written with its parent). */
    public static class SubApiRequest extends APIRequest
    {
        private final APIRequest parentRequest;
        private final Field parentField;

        public SubApiRequest(APIRequest parentRequest, Field parentField, InputData inputData, boolean internal)
        {
            this.parentRequest = parentRequest;
            this.parentField = parentField;
            this.inputData = inputData;
            this.entity = inputData.getEntity();
            this.entityId = inputData.getEntityId();
            // Operation and user come from the parent, while entity and id come from the
            // sub-entity's own input.
            this.operation = parentRequest.operation;
            this.userId = parentRequest.userId;
            this.isInternalReq = internal;
            // The policy object is shared with the parent, not copied, so changing a flag on
            // either affects both.
            this.requestPolicy = parentRequest.requestPolicy;
            // a sub-request keeps its own transient values; the parent's are reached through getParentRequest
            this.navigationInfo = parentField == null ? parentRequest.navigationInfo
                    : new NavigationInfo(parentRequest.entity, parentRequest.entityId, parentField, parentRequest.navigationInfo);
        }

        public APIRequest getParentRequest()
        {
            return parentRequest;
        }

        public Field getParentField()
        {
            return parentField;
        }

        @Override
        public boolean isSubRequest()
        {
            return true;
        }
    }

    public InputData inputData;
    public NavigationInfo navigationInfo;
    public Long userId;
    public String convenienceOperationName;
    public String convenienceOperationParam;
    public EntityOperation operation;
    public Entity entity;
    public Long entityId;
    public EntityOrRelationshipResponse er;
    public APIResult result;
    /**
     * Each request gets its own policy object unless a sub-request replaces it with its parent's.
     */
    public RequestPolicy requestPolicy = new RequestPolicy();
    public AuthInfo authInfo;
    public String reqPath;
    public String firstTokenInPath;
    public boolean beginNewTxn = true;
    public boolean isInternalReq;
    /**
     * Sub-requests created through addSubRequest, in creation order.
     */
    public List<SubApiRequest> subRequest = new ArrayList<>();

    /**
     * setTransientValue removes a key instead of storing null.
     */
    protected Map<String, Object> transientValues = new HashMap<>();
    private boolean fillHtml = true;
    private String client;

    protected APIRequest()
    {
    }

    public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean isInternalReq, EntityOperation operation)
    {
        APIRequest current = APIContext.getAPIRequest();
        // The user is that of the thread's current API request when one is set; if that user is
        // null the next overload falls back to the signed-in user; with no current request the
        // signed-in user is used directly.
        return getInstance(inputData, navigationInfo, isInternalReq, operation, false, current != null ? current.userId : APIContext.getLoggedInUserId());
    }

    public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean isInternalReq, EntityOperation operation, boolean isImport, Long userId)
    {
        APIRequest req = new APIRequest();
        req.inputData = inputData;
        req.navigationInfo = navigationInfo;
        req.isInternalReq = isInternalReq;
        req.operation = operation;
        req.requestPolicy.isImport = isImport;
        // A null user falls back to the user of the current thread's call.
        req.userId = userId != null ? userId : APIContext.getLoggedInUserId();
        if (inputData != null) {
            req.entity = inputData.getEntity();
            req.entityId = inputData.getEntityId();
        }
        // Without an entity, reqPath and firstTokenInPath stay null.
        if (req.entity != null) {
            // The path follows the navigation chain when there is one, otherwise the entity's own
            // path, and the id is appended when known.
            StringBuilder path = new StringBuilder(navigationInfo != null ? navigationInfo.getPath() : req.entity.getPath());
            if (req.entityId != null) {
                path.append('/').append(req.entityId);
            }
            req.reqPath = path.toString();
            // the path's first token, as the servlet reads it (a sub-entity's is its top parent's)
            req.firstTokenInPath = req.reqPath.substring(1).split("/")[0];
        }
        return req;
    }

    /** A sub-request for a sub-entity written through the field of this request's entity. */
    public APIRequest addSubRequest(Field field, InputData data, boolean internal)
    {
        SubApiRequest sub = new SubApiRequest(this, field, data, internal);
        subRequest.add(sub);
        return sub;
    }

    public APIRequest addSubRequest(InputData data)
    {
        // No parent field and internal: the sub-request keeps the parent's navigation info
        // unchanged.
        return addSubRequest(null, data, true);
    }

    public APIHandler getAPIHandler()
    {
        return EntityLocator.getEntityHandler(entity);
    }

    /** The name of the entity (or relationship) the call is on. */
    public String getEntityOrRelationshipName()
    {
        return entity == null ? null : entity.getName();
    }

    public Object getTransientValue(String key)
    {
        return transientValues.get(key);
    }

    public void setTransientValue(String key, Object value)
    {
        // Setting null deletes the key, so getTransientValue then answers null just as for a key
        // never set.
        if (value == null) {
            transientValues.remove(key);
        } else {
            transientValues.put(key, value);
        }
    }

    public boolean isSubRequest()
    {
        return false;
    }

    /** True when the call addresses several ids at once (ids given in input_data or the list of an import). */
    public boolean isBulkOperation()
    {
        if (inputData == null) {
            return false;
        }
        Long[] ids = inputData.getEntityIDs();
        // Example: ids {5} alone is not bulk, {5, 6} is, and any input array makes it bulk
        // whatever the ids.
        return (ids != null && ids.length > 1) || inputData.getInputArray() != null;
    }

    public void setClient(String client)
    {
        this.client = client;
    }

    public String getClient()
    {
        return client;
    }

    public boolean isFromMobileClient()
    {
        return "mobile".equalsIgnoreCase(client);
    }

    public boolean isFromWebClient()
    {
        // The fromClient policy flag also marks a web call, even without a client name.
        return "web".equalsIgnoreCase(client) || requestPolicy.fromClient;
    }

    /** True when the call was made by code, not by an HTTP client. */
    public boolean isInternalCall()
    {
        // A request whose client was never set counts as internal.
        return isInternalReq || client == null;
    }

    public boolean isUserInRole(String role) throws Exception
    {
        // Without a user the answer is false and no role lookup is made.
        return userId != null && HdServiceDeskUtil.getInstance().isUserContainsRole(role, userId);
    }

    public boolean isFillHtml()
    {
        return fillHtml;
    }

    public void setFillHtml(boolean fillHtml)
    {
        this.fillHtml = fillHtml;
    }
}
