/*
 * Runs every v3 call on an entity through one pipeline. handleAPICall makes the call the thread's
 * current request, opens a transaction for writes, authorizes, and sends the call to a custom
 * operation or to add, get, list, edit or delete. SDPAPIException and WrappedException become a
 * failure response, which rolls the transaction back. Add and edit share one order: input bean,
 * diff, validator, before-listeners, records saved with it, rows written, collections and
 * sub-entities, history, after-listeners, then the record read back and transformed as the answer.
 * Reads join the entity table, its extension tables and the metadata's joins, merge in rows kept
 * apart, and show references as the referred handler's partial data, cached per call. History goes
 * to the entity's own table and, for a record under a path, to the parent's handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.listener.ListenerEvent;
import com.calvodex.sdpod.v3api.listener.PolicyType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The default handler of a v3 API entity: runs add, get, list, edit and delete on the entity's
 * table (and the extension tables its fields name), the metainfo, allowed-values, total-count,
 * history and trash operations, with the authorization check, the entity's validator, listeners
 * and transformer, and history rows. Every step is a hook that handlers of the project override.
 */
public class DefaultEntityHandler extends PreDefaultEntityHandler
{
    public DefaultEntityHandler(Entity entity)
    {
        super(entity);
    }

    // ---------------------------------------------------------------- entry points

    /**
     * Runs the call with the call set as the thread's current API request, and leaves the result in it:
     * a custom operation of the path (.../_metainfo, .../close) is checked with isAuthorized (the
     * AuthInfo naming the operation, the bean being the record it acts on) and goes to
     * {@link #handleOperation}; an add, get, list, edit or delete is checked with isAuthorized first.
     * A refused or failed call gives a failure response.
     */
    @Override
    public void handleAPICall(APIRequest apiRequest) throws Exception
    {
        // The previous current request is kept, so a nested call (a sub-request, a save of a
        // related record) makes the outer call current again when it ends. Only the outermost call
        // clears it.
        APIRequest previous = APIContext.getAPIRequest();
        APIContext.setAPIrequest(apiRequest);
        try {
            // A call built without an entity or a response gets this handler's, so every later
            // step can rely on both being set.
            if (apiRequest.entity == null) {
                apiRequest.entity = entity;
            }
            if (apiRequest.er == null) {
                apiRequest.er = new EntityOrRelationshipResponse(getResponseName(apiRequest));
            }
            // A call that writes runs in one transaction, undone when the call fails as a whole.
            boolean ownTxn = apiRequest.beginNewTxn && apiRequest.operation != EntityOperation.GET && !DataAccess.isTransactionActive();
            // GETs, calls with beginNewTxn false (as addSubEntities sets) and calls made inside an
            // open transaction use none of their own. A nested write therefore joins the outer
            // transaction and is undone with it.
            if (ownTxn) {
                DataAccess.beginTransaction();
            }
            APIResult result;
            boolean done = false;
            try {
                try {
                    // Parents are filled before anything else, so a path naming a missing parent
                    // fails with 4007 before authorization or the operation runs.
                    fillParentBeans(apiRequest.navigationInfo);
                    if (apiRequest.convenienceOperationName != null) {
                        // Custom operations are authorized here. Add, get, list, edit and delete
                        // are authorized in handleEntityOperation, so overrides of that method
                        // must keep its check.
                        checkAuthorization(apiRequest, getBeanForAuthorization(apiRequest));
                        result = handleOperation(apiRequest);
                    } else {
                        result = handleEntityOperation(apiRequest);
                    }
                } catch (SDPAPIException | WrappedException ex) {
                    // Only SDPAPIException and WrappedException become a failure response here.
                    // Any other exception leaves the method, after the finally has rolled back an
                    // own transaction, because done is still false.
                    apiRequest.er = new EntityOrRelationshipResponse(getResponseName(apiRequest));
                    recordFailure(apiRequest, ex);
                    result = new APIResult(apiRequest.er);
                }
                EntityOrRelationshipResponse er = result != null && result.er != null ? result.er : apiRequest.er;
                // A response whose final status is FAILED counts as not done. add, edit, get and
                // delete record their failures in the response instead of throwing, so those
                // failures roll back too. A null response counts as done.
                done = er == null || er.getFinalStatus() != MessageType.FAILED;
            } finally {
                if (ownTxn) {
                    if (done) {
                        DataAccess.commitTransaction();
                    } else {
                        DataAccess.rollbackTransaction();
                    }
                }
            }
            // The result stays on the request, where callers such as upload read sub.result after
            // the nested call.
            apiRequest.result = result;
            if (result != null && result.er != null) {
                apiRequest.er = result.er;
            }
        } finally {
            if (previous == null) {
                // The outermost call removes the thread's current request so nothing of it is left
                // on the thread.
                APIContext.removeAPIRequest();
            } else {
                APIContext.setAPIrequest(previous);
            }
        }
    }

    /**
     * A custom operation of the call, already authorized: the framework's own (_metainfo,
     * _allowed_values, _total_count, _history); handlers override this for theirs.
     * Without an operation name the call is an add, get, list, edit or delete.
     */
    public APIResult handleOperation(APIRequest apiRequest) throws Exception
    {
        if (apiRequest.convenienceOperationName == null) {
            // Called with no operation name, for example by an override falling back to it, the
            // call is a plain entity operation.
            return handleEntityOperation(apiRequest);
        }
        DefaultOperations defOp = DefaultOperations.getOperation(apiRequest.convenienceOperationName);
        // "upload" is taken only when the framework has no default operation of that name.
        if (defOp == null && "upload".equals(apiRequest.convenienceOperationName)) {
            return upload(apiRequest);
        }
        if (defOp == null) {
            // A name the entity's metadata lists among its operations goes to
            // handleDeclaredOperation. Any other unknown name fails with 4007 naming it.
            if (entity.getOperations().toList().contains(apiRequest.convenienceOperationName)) {
                return handleDeclaredOperation(apiRequest);
            }
            throw new SDPAPIException(4007, apiRequest.convenienceOperationName);
        }
        return handleDefaultOperation(defOp, apiRequest);
    }

    /**
     * Files uploaded to the entity: the attachment entity's upload, as a call of its own under the
     * record's "attachments" collection when the entity has one (the files then join the record
     * named), else under the path (the files are stored for a record to name them later).
     */
    protected APIResult upload(APIRequest apiRequest) throws Exception
    {
        Entity attachment = Entity.getByName("attachment");
        Field attachments = entity.getFieldByName("attachments");
        // held is true only when the entity has an "attachments" field referring to the attachment
        // entity. The sub-request is then given that field, else none.
        boolean held = attachments != null && attachment.getName().equals(attachments.getRefEntityName());
        APIRequest.SubApiRequest sub = new APIRequest.SubApiRequest(apiRequest, held ? attachments : null, new InputData(attachment), true);
        sub.convenienceOperationName = apiRequest.convenienceOperationName;
        // authorized as the record's upload
        sub.requestPolicy = new APIRequest.RequestPolicy();
        // The upload was already authorized as the calling record's operation in handleAPICall, so
        // the attachment call skips its own check. fromClient is carried over from the caller.
        sub.requestPolicy.skipAuthorization = Boolean.TRUE;
        sub.requestPolicy.fromClient = apiRequest.requestPolicy.fromClient;
        attachment.getHandlerInstance().handleAPICall(sub);
        // The attachment call's result becomes this call's result, and handleAPICall takes its
        // response.
        return sub.result;
    }

    /**
     * An operation that the metadata declares and the handler leaves to the framework, on the
     * records under the one of the path through the entity's field that refers to its own entity:
     * an add gives the new record that parent (a reply to a comment); a get lists the records under it.
     */
    protected APIResult handleDeclaredOperation(APIRequest apiRequest) throws Exception
    {
        Field self = EntityFields.getRelationshipField(entity, entity);
        // self is this entity's field that refers to this same entity. Without such a field with a
        // column, or without an id in the path, the declared operation cannot run and fails with
        // 4007.
        if (self == null || self.getColumnName() == null || apiRequest.entityId == null) {
            throw new SDPAPIException(4007, apiRequest.convenienceOperationName);
        }
        if (apiRequest.operation == EntityOperation.ADD) {
            EntityBeanObject bean = apiRequest.inputData == null ? null : apiRequest.inputData.getCurrentBeanObject();
            if (bean != null) {
                // fillMissingFrom only adds the self reference when the input gave none. A call on
                // record 5 whose input lacks that field gets {"id": "5"} in it.
                bean.fillMissingFrom(new JSONObject().put(self.getName(), new JSONObject().put("id", apiRequest.entityId.toString())));
            }
            add(apiRequest);
            return new APIResult(apiRequest.er);
        }
        // A GET builds a transient collection field named after the operation, whose ref_column is
        // the self column. getParentField then picks the self field, buildListQuery filters on the
        // path's id there, and getList answers under the operation's name.
        Field under = new Field(entity, new JSONObject().put("name", apiRequest.convenienceOperationName).put("ref", entity.getName())
                .put("ref_column", self.getColumnName()).put("collection", true).put("internal", true));
        apiRequest.navigationInfo = new NavigationInfo(entity, apiRequest.entityId, under, apiRequest.navigationInfo);
        ListResponse lr = getList(getListInfo(apiRequest), apiRequest);
        apiRequest.er = lr;
        return new APIResult(lr);
    }

    /** An add, get, list, edit or delete, after the authorization check. */
    protected APIResult handleEntityOperation(APIRequest apiRequest) throws Exception
    {
        // Only an UPDATE whose input is an array is handled as a bulk update here. Any other input
        // runs the single-record switch below.
        JSONArray items = apiRequest.operation == EntityOperation.UPDATE && apiRequest.inputData != null ? apiRequest.inputData.getInputArray() : null;
        if (items != null) {
            // a bulk update (an array of the entity's JSON, each with its id or in the place of its id among the call's): each record is checked and edited in turn
            APIResult result = null;
            Long[] ids = apiRequest.inputData.getEntityIDs();
            for (int i = 0; i < items.length(); i++) {
                // Each element's own "id" wins, else the id at the same index in the call's ids.
                // With ids 3 and 4 and two elements without ids, 3 then 4 are edited.
                Long id = items.getJSONObject(i).has("id") ? Long.valueOf(items.getJSONObject(i).get("id").toString()) : ids[i];
                apiRequest.inputData = new InputData(new JSONObject().put(entity.getName(), items.getJSONObject(i)), entity, id);
                apiRequest.entityId = id;
                // The AuthInfo is cleared so each record is authorized on its own by the recursive
                // call. Only the last element's result is returned.
                apiRequest.authInfo = null;
                result = handleEntityOperation(apiRequest);
            }
            return result;
        }
        // Runs before the switch, so a refused call never reaches add, edit, delete or get.
        // getBeanForAuthorization may itself throw 4007 for a record missing or under another
        // parent.
        checkAuthorization(apiRequest, getBeanForAuthorization(apiRequest));
        switch (apiRequest.operation) {
            case ADD:
                add(apiRequest);
                return new APIResult(apiRequest.er);
            case UPDATE:
                edit(apiRequest);
                return new APIResult(apiRequest.er);
            case DELETE:
                return delete(apiRequest);
            case GET:
            default:
                // The id comes from the path, else from the input; with neither, the GET is a
                // list.
                Long id = apiRequest.entityId != null ? apiRequest.entityId : apiRequest.inputData != null ? apiRequest.inputData.getEntityId() : null;
                if (id != null) {
                    return getEntity(id, apiRequest);
                }
                ListResponse lr = getList(getListInfo(apiRequest), apiRequest);
                // The list response replaces the call's, so handleAPICall's failure test reads the
                // list's status.
                apiRequest.er = lr;
                return new APIResult(lr);
        }
    }

    /** Records a failure of the call in its response: the failure's code and message for the call's entity id. */
    protected void recordFailure(APIRequest apiRequest, Exception e)
    {
        // A WrappedException is unwrapped so the response and the log show the real cause. A
        // wrapper whose cause is not an Exception is recorded as itself.
        Exception cause = e instanceof WrappedException && e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        // SDPAPIException is an expected refusal and is not logged. Anything else is logged as
        // SEVERE with its stack trace.
        if (!(cause instanceof SDPAPIException)) {
            LOGGER.log(Level.SEVERE, "v3 API operation on " + entity.getName() + " failed", cause);
        }
        if (apiRequest.er == null) {
            apiRequest.er = new EntityOrRelationshipResponse(getResponseName(apiRequest));
        }
        // The messages carry the call's entity id, which is null for an add that failed before it
        // got one.
        EntityMessages em = new EntityMessages(apiRequest.entityId);
        em.addFailure(cause);
        apiRequest.er.addMessages(em);
    }

    /** An exception of a hook that may not throw checked exceptions, carried to the pipeline unchecked. */
    public static class WrappedException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        /**
         * Thrown by hooks whose signatures allow no checked exceptions, such as moveToTrash.
         * handleAPICall catches it as a failure, and recordFailure records its cause.
         */
        public WrappedException(Exception cause)
        {
            super(cause);
        }
    }

    /** The exception as an unchecked one (itself when it is unchecked). */
    protected static RuntimeException unchecked(Exception e)
    {
        // A RuntimeException is returned as it is. handleAPICall turns it into a failure response
        // only when it is an SDPAPIException or a WrappedException; any other kind propagates.
        return e instanceof RuntimeException ? (RuntimeException) e : new WrappedException(e);
    }

    /** Gives each parent in the path its record's partial data; a parent that does not exist is a 4007. */
    protected void fillParentBeans(NavigationInfo nav) throws Exception
    {
        // Walks from the nearest parent up through the grandparents. A level that already has its
        // bean, or that has no id, is skipped.
        for (NavigationInfo n = nav; n != null; n = n.getGrandParentInfo()) {
            if (n.getParentBean() != null || n.getParentId() == null) {
                continue;
            }
            // A parent whose handler is not a PreDefaultEntityHandler gets neither a bean nor an
            // existence check.
            APIHandler ph = EntityLocator.getEntityHandler(n.getParentEntity());
            if (ph instanceof PreDefaultEntityHandler) {
                EntityBeanObject parent = ((PreDefaultEntityHandler) ph).getPartialData(n.getParentId());
                if (parent == null) {
                    throw new SDPAPIException(4007, "id");
                }
                // The bean is kept on the navigation, so later steps reuse it without another
                // read: the by-parent authorization, isAuthorizedForNonLoginAttachment and doAdd's
                // parent reference.
                n.setParentBean(parent);
            }
        }
    }

    private String getResponseName(APIRequest apiRequest)
    {
        Long id = apiRequest.entityId != null ? apiRequest.entityId : apiRequest.inputData != null ? apiRequest.inputData.getEntityId() : null;
        if (apiRequest.operation == EntityOperation.GET && id == null) {
            // A list answers under the path's collection field name when there is one, for example
            // "notes" under a request's notes, else under the entity's plural.
            return apiRequest.navigationInfo != null && apiRequest.navigationInfo.getRefField() != null ? apiRequest.navigationInfo.getRefField().getName() : entity.getPluralName();
        }
        // a record got under a path that ends at a collection of another entity (an internal get of a request at its
        // /attachments) answers under the name of that entity
        Entity named = apiRequest.operation == EntityOperation.GET && apiRequest.navigationInfo != null && apiRequest.navigationInfo.getRefField() != null
                ? apiRequest.navigationInfo.getRefField().getRefEntity() : null;
        // named is the entity the path's collection field refers to. When it differs from this
        // entity the record answers under that entity's JSON name, otherwise under this entity's
        // own JSON name.
        return named != null && named != entity ? named.getJSONName() : entity.getJSONName();
    }

    /**
     * The bean the authorization check is asked about: the input of an add, the record of a get,
     * delete or custom operation on one id (its absence is a 4007, or no bean for a custom operation), the input of an edit
     * or of a custom operation that updates (the record then being the AuthInfo's old bean); none for a list or several ids.
     */
    protected EntityBeanObject getBeanForAuthorization(APIRequest apiRequest) throws Exception
    {
        if (Boolean.TRUE.equals(apiRequest.requestPolicy.skipAuthorization)) {
            // With authorization skipped no bean is read, which saves a database read.
            return null;
        }
        if (apiRequest.operation == EntityOperation.ADD && apiRequest.convenienceOperationName == null) {
            // An add is judged on what the caller sends, since no stored record exists yet.
            return apiRequest.inputData == null ? null : apiRequest.inputData.getCurrentBeanObject();
        }
        Long[] ids = getInputIds(apiRequest);
        // An id in the path wins. Otherwise exactly one input id is needed; several ids, as in a
        // bulk delete, give no bean and are judged without one.
        Long id = apiRequest.entityId != null ? apiRequest.entityId : ids != null && ids.length == 1 ? ids[0] : null;
        // Entities without a table or an id field, and relation entities, are always judged
        // without a bean.
        if (id == null || entity.getTableName() == null || entity.getIdentifierField() == null || entity.isRelationEntity()) {
            return null;
        }
        DataObject dobj = getEntityDO(id);
        // The same existence and parent tests that getEntity and doEdit make, made before the
        // check.
        if (dobj == null || dobj.getFirstRow(entity.getTableName()) == null || !isInParent(dobj, apiRequest.navigationInfo)) {
            if (apiRequest.convenienceOperationName != null) {
                // A custom operation on no record is checked without one; the operation tells its absence.
                return null;
            }
            throw new SDPAPIException(4007, "id");
        }
        // The stored record becomes the AuthInfo's oldBean, which an authorizer can compare with
        // the input. doEdit sets it again from its own read.
        EntityBeanObject existing = convertToJSON(apiRequest, dobj);
        if (apiRequest.authInfo == null) {
            apiRequest.authInfo = newAuthInfo(apiRequest);
        }
        apiRequest.authInfo.oldBean = existing;
        if (apiRequest.operation == EntityOperation.UPDATE) {
            // An edit, or an operation that changes the record, is asked about what it is given (its id alone when nothing is);
            // an operation given other input than the entity's JSON (close_change's status name) is asked about the record.
            JSONObject given = apiRequest.inputData != null ? apiRequest.inputData.getInputJSON() : null;
            // The input counts as the entity's own JSON for a plain edit, for a custom operation
            // with no input or an empty one, or when it is wrapped under the entity's name or JSON
            // name. Otherwise, for example {"status": "Closed"} for a custom operation, the stored
            // record is judged.
            boolean entityGiven = apiRequest.convenienceOperationName == null || given == null || given.isEmpty() || given.has(entity.getName()) || given.has(entity.getJSONName());
            EntityBeanObject input = apiRequest.inputData != null && entityGiven ? apiRequest.inputData.getCurrentBeanObject() : null;
            if (!entityGiven) {
                return existing;
            }
            if (input == null && apiRequest.convenienceOperationName != null) {
                // A custom update given no bean gets an empty one, so the check sees an edit that
                // touches no fields.
                input = EntityBeanObject.getNewBeanObject(entity);
            }
            if (input != null) {
                // The record's id is set on the input bean, so the check knows which record the
                // change is for.
                input.setId(id);
                return input;
            }
        }
        // A GET, a DELETE or a non-updating custom operation on one id is judged on the stored
        // record.
        return existing;
    }

    private AuthInfo newAuthInfo(APIRequest apiRequest)
    {
        AuthInfo info = new AuthInfo(entity, apiRequest.operation);
        info.operationName = apiRequest.convenienceOperationName;
        info.parentInfo = apiRequest.navigationInfo;
        // The referring field is the path's collection field, and isGetList marks a GET without an
        // id. Together they let an authorizer tell a list under a record from a top-level one.
        info.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
        info.isGetList = apiRequest.operation == EntityOperation.GET && apiRequest.entityId == null;
        return info;
    }

    /** Asks isAuthorized with the call's AuthInfo (built when the call has none); throws 4002 when refused. */
    protected void checkAuthorization(APIRequest apiRequest, EntityBeanObject bean) throws Exception
    {
        // the call's AuthInfo is there for the handler also where the check is skipped (a change worklog list's scoping reads its parent)
        if (apiRequest.authInfo == null) {
            apiRequest.authInfo = newAuthInfo(apiRequest);
        }
        // The skip is tested only after the AuthInfo exists, so a call that skips, such as
        // upload's sub-request, still carries one.
        if (Boolean.TRUE.equals(apiRequest.requestPolicy.skipAuthorization)) {
            return;
        }
        PreDefaultEntityHandler authorizer = this;
        NavigationInfo nav = apiRequest.navigationInfo;
        // Only when the metadata asks and the path has a parent id whose handler is a
        // PreDefaultEntityHandler. The bean is then the parent's from fillParentBeans, while the
        // AuthInfo stays this entity's.
        if (entity.getMetaJSON().optBoolean("authorized_by_parent") && nav != null && nav.getParentId() != null
                && nav.getParentEntity().getHandlerInstance() instanceof PreDefaultEntityHandler) {
            // a sub-entity whose parent's handler decides, on the parent's record (e.g. a release's roles)
            authorizer = (PreDefaultEntityHandler) nav.getParentEntity().getHandlerInstance();
            bean = nav.getParentBean();
        }
        boolean authorized;
        try {
            // The roles from getDefinedRoles go with the question. An SDPAPIException from the
            // authorizer passes through unchanged, while any other exception is logged and counts
            // as a refusal.
            authorized = authorizer.isAuthorized(apiRequest.authInfo, getDefinedRoles(apiRequest), bean, apiRequest);
        } catch (SDPAPIException e) {
            throw e;
        } catch (Exception e) {
            // a check that cannot answer (e.g. a module the licence does not hold) refuses
            LOGGER.log(Level.SEVERE, "Authorization of " + entity.getName() + " refused", e);
            authorized = false;
        }
        if (!authorized) {
            throw new SDPAPIException("sdp.api.unauthorized", 4002);
        }
        AuthInfo info = apiRequest.authInfo;
        // checkParent, set on the AuthInfo during the first check, asks for a second check one
        // level up. It checks a GET of the direct parent, or the operation parentOpertionToCheck
        // names, marked as a child operation and with no roles or bean.
        if (info.checkParent && apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentId() != null) {
            Entity parent = apiRequest.navigationInfo.getParentEntity();
            APIHandler ph = parent.getHandlerInstance();
            if (ph instanceof PreDefaultEntityHandler) {
                AuthInfo pinfo = new AuthInfo(parent, info.parentOpertionToCheck != null ? info.parentOpertionToCheck : EntityOperation.GET);
                pinfo.parentInfo = apiRequest.navigationInfo.getGrandParentInfo();
                pinfo.childOperation = true;
                if (!((PreDefaultEntityHandler) ph).isAuthorized(pinfo, null, null, apiRequest)) {
                    throw new SDPAPIException("sdp.api.unauthorized", 4002);
                }
            }
        }
    }

    /** The roles the metadata names for the call's operation ("roles": {"GET": [...], ...}). */
    protected JSONArray getDefinedRoles(APIRequest apiRequest)
    {
        JSONObject roles = entity.getMetaJSON().optJSONObject("roles");
        if (roles == null || apiRequest.operation == null) {
            return new JSONArray();
        }
        // Keys are the operation enum's names, such as "GET" or "UPDATE". A missing roles object
        // or key gives an empty array, never null.
        JSONArray r = roles.optJSONArray(apiRequest.operation.name());
        return r == null ? new JSONArray() : r;
    }

    protected APIResult handleDefaultOperation(DefaultOperations op, APIRequest apiRequest) throws Exception
    {
        EntityOrRelationshipResponse er;
        // This empty message set goes on every response that leaves the switch by break, so the
        // response carries a status. The trash operations return before that.
        EntityMessages em = new EntityMessages();
        switch (op) {
            case METAINFO:
                er = new EntityOrRelationshipResponse("metainfo");
                er.setData(getMetaInfoFor(apiRequest));
                break;
            case ALLOWED_VALUES:
            case ALLOWED_VALUES_FOR_FIELDS: {
                AllowedValues av = new AllowedValues("allowed_values");
                Long id = apiRequest.entityId;
                EntityBeanObject thisJSON = apiRequest.inputData != null ? apiRequest.inputData.getCurrentBeanObject() : null;
                NavigationInfo nav = apiRequest.navigationInfo;
                // Under a path whose collection field refers to this entity, and with no field
                // named, the answer is which of this entity's records the parent's field may take,
                // computed by this handler's getAllowedValues.
                if (apiRequest.convenienceOperationParam == null && nav != null && nav.getRefField() != null && entity.equals(nav.getRefField().getRefEntity())) {
                    // the records of this entity that the parent's field may refer to (/requests/{id}/template)
                    er = getAllowedValues(nav.getParentEntity(), nav.getRefField(), nav.getParentId(), thisJSON, null, getListInfo(apiRequest));
                    break;
                }
                // A named field (the operation's parameter) asks for that field alone; otherwise
                // every field getFieldsForAllowedValues lists is answered.
                String[] fields = apiRequest.convenienceOperationParam != null ? new String[] { apiRequest.convenienceOperationParam } : getFieldsForAllowedValues();
                for (String fname : fields) {
                    Field f = EntityFields.getFieldByName(entity, fname);
                    if (f == null) {
                        // An unknown field name fails the whole call with 4001 naming it.
                        throw new SDPAPIException(4001, fname);
                    }
                    AllowedValues one = fillAllowedValueForField(apiRequest.inputData, id, entity, f, av, thisJSON);
                    // fillAllowedValueForField normally fills av itself and returns it. An object
                    // of its own, returned by an override, is merged in key by key, a later key
                    // overwriting an earlier one.
                    if (one != null && one != av) {
                        for (String k : one.getAllowedValuesAsJSON().keySet()) {
                            av.getAllowedValuesAsJSON().put(k, one.getAllowedValuesAsJSON().get(k));
                        }
                    }
                }
                er = av;
                break;
            }
            case TOTAL_COUNT: {
                // The count uses the list's own query with the same list_info, but without sort or
                // range. getTotalCount then reads every matching row.
                SelectQuery sq = buildListQuery(getListInfo(apiRequest), apiRequest);
                er = new TotalCountResponse(getPluralName(apiRequest.navigationInfo), getTotalCount(sq));
                break;
            }
            case MOVE_TO_TRASH:
                // The trash operations add a message per id to the call's own response and return
                // before the shared ending below.
                er = apiRequest.er;
                moveToTrash(apiRequest);
                return new APIResult(apiRequest.er);
            case RESTORE_FROM_TRASH:
                er = apiRequest.er;
                restoreFromTrash(apiRequest);
                return new APIResult(apiRequest.er);
            case HISTORY:
            default: {
                er = new EntityOrRelationshipResponse("history");
                // Any other default operation answers the record's history.
                er.setData(getHistory(apiRequest));
                break;
            }
        }
        er.addMessages(em);
        apiRequest.er = er;
        return new APIResult(er);
    }

    /** Response of a total-count call: {"_total_count": {"<plural name>": n}} and the status. */
    private static class TotalCountResponse extends EntityOrRelationshipResponse
    {
        private final String pluralName;
        private final long count;

        TotalCountResponse(String pluralName, long count)
        {
            super("_total_count");
            this.pluralName = pluralName;
            this.count = count;
        }

        @Override
        public JSONObject getResultJSON(EntityOperation operation)
        {
            JSONObject r = new JSONObject();
            // For 12 records listed under a path field named notes the body is {"_total_count":
            // {"notes": 12}}, plus the status putResponseStatus adds.
            r.put("_total_count", new JSONObject().put(pluralName, count));
            putResponseStatus(r);
            return r;
        }
    }

    // ---------------------------------------------------------------- add

    /** Adds the entity from the input; a failure is recorded in the call's response (as the entity's messages). */
    public void add(APIRequest apiRequest)
    {
        JSONArray items = apiRequest.inputData == null ? null : apiRequest.inputData.getInputArray();
        if (items != null) {
            // a bulk add (an array of the entity's JSON): each element is added in turn
            for (int i = 0; i < items.length(); i++) {
                // Each element becomes a single-record input wrapped under the entity's name, and
                // the id is cleared so one element's id does not carry into the next. Each
                // element's add catches its own failure, so a failing element is recorded and the
                // rest still run.
                apiRequest.inputData = new InputData(new JSONObject().put(entity.getName(), items.getJSONObject(i)), entity, (Long) null);
                apiRequest.entityId = null;
                add(apiRequest);
            }
            return;
        }
        try {
            // Exceptions are recorded instead of thrown, so handleAPICall sees a FAILED response
            // and rolls back its own transaction.
            doAdd(apiRequest);
        } catch (Exception e) {
            recordFailure(apiRequest, e);
        }
    }

    private void doAdd(APIRequest apiRequest) throws Exception
    {
        EntityMessages em = new EntityMessages();
        EntityBeanObject newBean = apiRequest.inputData == null ? null : apiRequest.inputData.getCurrentBeanObject();
        // No current bean means the input had nothing for the entity; the add fails with 4012
        // naming it.
        if (newBean == null) {
            throw new SDPAPIException(4012, entity.getName());
        }
        // The path is set on the bean first, then the metadata's defaults for fields the input
        // left out.
        newBean.setParentInfo(apiRequest.navigationInfo);
        newBean.fillDefaultValues();
        Field parentField = getParentField(apiRequest.navigationInfo);
        // A record added under a parent gets the parent reference filled in when the input gave
        // none. It is the parent's bean when fillParentBeans read it, else {"id": "<parent id>"}.
        // A value the caller gave is never overwritten.
        if (parentField != null && parentField.getRefEntity() != null && !newBean.has(parentField.getName()) && apiRequest.navigationInfo.getParentId() != null) {
            // a sub-entity added under its parent refers to it
            NavigationInfo nav = apiRequest.navigationInfo;
            newBean.fillMissingFrom(new JSONObject().put(parentField.getName(), nav.getParentBean() != null ? nav.getParentBean() : new JSONObject().put("id", nav.getParentId().toString())));
        }
        Map<String, FieldDiff> diff = new LinkedHashMap<>();
        // The diff is taken from the caller's keys before validation, and is what the event given
        // to the listeners carries.
        putAddDiff(diff, newBean);
        DefaultEntityValidator validator = entity.getValidator();
        // A null diff tells the validator that the record is new.
        validator.validateAndPreProcess(null, newBean);
        // The input is checked before preProcess derives the computed values from it.
        validator.validate(null, newBean, apiRequest);
        validator.preProcess(null, newBean);

        for (Field f : entity.getFields()) {
            // Only a field marked "auto": "created_time" gets the display form of now here.
            // fillMissingFrom leaves a value the input already gave.
            if ("created_time".equals(f.getMetaJSON().optString("auto", null))) {
                // a new record's creation time is known before it is written (listeners read it)
                newBean.fillMissingFrom(new JSONObject().put(f.getName(), f.getFieldType().getValueToDisplay(System.currentTimeMillis(), f)));
            }
        }
        EntityEvent event = new EntityEvent(EventType.ADD, entity, apiRequest, null, newBean, diff);
        event.setEntityMessages(em);
        // Before-listeners run after validation and may still change the bean. An exception from
        // one stops the add before anything is written.
        fireBefore(event);
        // the values the listeners filled in are set by the add too
        putAddDiff(diff, newBean);
        // Records saved with this one are written after the listeners and before this record, so
        // their ids are in the bean when convertToDO builds the row.
        saveRecordsGivenWith(newBean, apiRequest);

        DataObject dobj = convertToDO(apiRequest);
        // A hook that may add more rows to the same DataObject; it does nothing here.
        addMappingRowsForSubEntity(apiRequest.navigationInfo, entity, dobj, null, EntityOperation.ADD);
        // One add writes the main row, the extension rows and the mapping rows. The DataObject it
        // returns replaces the one built, because the new id is read from it.
        dobj = DataAccess.add(dobj);
        Long id = getIdFromDO(dobj);
        // Collection rows need the new id. written tells writeCollectionRows which tables this add
        // has already written itself.
        writeCollectionRows(newBean, id, dobj, false, apiRequest);
        newBean.setId(id);
        apiRequest.entityId = id;
        if (apiRequest.inputData != null) {
            // The id goes on the bean, the request and the input, so sub-entities, sub-requests
            // and later hooks all see the new record.
            apiRequest.inputData.setEntityId(id);
        }
        // By-handler sub-entities are added before the collected sub-requests. Either failing
        // throws, which add records and handleAPICall rolls back.
        addSubEntities(newBean, apiRequest);
        em.setEntityID(id);
        runSubRequests(apiRequest, id);

        // History is written from the record as read back, not from the input, with the written
        // DataObject as the new state.
        EntityBeanObject resultJSON = get(id, getEntityDO(id));
        List<FieldDiff> hist = addHistoryForOperation(id, "add", null, dobj, null, apiRequest.navigationInfo, null, resultJSON);
        // History rows a handler took out of that DataObject are then deleted from the database as
        // well.
        dropHistoryRowsTakenOut(dobj);
        // A hook for media in the stored record's content; empty here.
        processInlineMediaFiles(resultJSON, id, dobj, apiRequest, diff);
        populateSystemLog(resultJSON, EntityOperation.ADD, diff);

        // After-listeners see the stored record merged with values the input had but the store
        // does not keep. References the input named without an id are given the stored ids in the
        // diff.
        event.new_beanobj = resultJSON != null ? mergeBeans(newBean, resultJSON) : newBean;
        putStoredRefIds(diff, resultJSON);
        fireAfter(event);
        // The ALL-policy listener methods run once, with this single event.
        fireAll(EventType.ADD, java.util.Collections.singletonList(event));

        // The record is read again after the listeners, so changes they made show in the answer. A
        // record gone by then leaves the response without data.
        EntityBeanObject out = get(id, getEntityDO(id));
        if (out != null) {
            transform(out, null, apiRequest);
            apiRequest.er.setData(out);
        }
        apiRequest.er.addMessages(em);
    }

    /**
     * Adds the sub-entities that the add collected as sub-requests (e.g. a new project's members and
     * settings), each under the new record through its field; a failing one fails the add.
     */
    protected void runSubRequests(APIRequest apiRequest, Long id) throws Exception
    {
        // The list is copied first, because each sub-request is removed as it runs and
        // addSubRequest below appends to the same list.
        for (APIRequest.SubApiRequest sub : new ArrayList<>(apiRequest.subRequest)) {
            apiRequest.subRequest.remove(sub);
            Entity subEntity = sub.inputData == null ? null : sub.inputData.getEntity();
            // A sub-request whose input names no entity is logged and skipped; it does not fail
            // the add.
            if (subEntity == null) {
                LOGGER.log(Level.WARNING, "A sub-request of {0} names no known entity", entity.getName());
                continue;
            }
            JSONArray items = sub.inputData.getInputArray();
            if (items == null) {
                // An input that is not an array is treated as one item. Each item becomes its own
                // sub-request with a new input.
                items = new JSONArray().put(sub.inputData.getInputJSON());
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = new JSONObject().put(subEntity.getName(), items.getJSONObject(i));
                APIRequest.SubApiRequest one = (APIRequest.SubApiRequest) apiRequest.addSubRequest(sub.getParentField(), new InputData(item, subEntity, (Long) null, true), true);
                // The new entry is taken straight back out of the request's list so it does not
                // run a second time.
                apiRequest.subRequest.remove(one);
                one.operation = sub.operation;
                one.convenienceOperationName = sub.convenienceOperationName;
                // Each one runs under the new record through the sub-request's field, with the
                // current path above it. A sub-request without a field runs under the current
                // path.
                one.navigationInfo = sub.getParentField() == null ? apiRequest.navigationInfo : new NavigationInfo(entity, id, sub.getParentField(), apiRequest.navigationInfo);
                one.getAPIHandler().handleAPICall(one);
                if (one.er != null && one.er.getFinalStatus() == MessageType.FAILED) {
                    // A failed sub-call fails the add with 4000 naming the field, or the entity
                    // when there is none. The sub-call's own messages are not carried over.
                    throw new SDPAPIException(4000, sub.getParentField() == null ? subEntity.getName() : sub.getParentField().getName());
                }
            }
        }
    }

    /**
     * Writes the records given with this one in the references the metadata marks "save_with_parent"
     * (a workflow action's notification, task or webhook), each through its entity's handler after
     * this record's listeners: added when it carries no id, edited when it does; the reference then
     * names it by its id. The first refusal refuses this record. A record that refers to this one
     * ("load_with_parent": a support group's escalations) is edited so, and added under it after it.
     */
    protected void saveRecordsGivenWith(EntityBeanObject bean, APIRequest apiRequest) throws Exception
    {
        for (Field f : entity.getFields()) {
            // Only single references, not collections, marked save_with_parent or load_with_parent
            // qualify. The field must also be one the caller gave, as an object; defaults and
            // stored values are left alone.
            Entity ref = (f.getMetaJSON().optBoolean("save_with_parent") || f.getMetaJSON().optBoolean("load_with_parent")) && !f.isCollection() ? f.getRefEntity() : null;
            JSONObject given = ref == null || !bean.isUserGivenField(f.getName()) ? null : bean.optJSONObject(f.getName());
            if (given == null) {
                continue;
            }
            JSONObject values = new JSONObject(given.toMap());
            // A copy of the given object, without its id, becomes the referred record's input; the
            // id decides between add and update.
            Object id = values.remove("id");
            boolean isNew = id == null || JSONObject.NULL.equals(id);
            if (isNew && f.getMetaJSON().optBoolean("load_with_parent")) {
                // A new load_with_parent record refers back to this one, so it can only be added
                // once this record has an id. It is queued as an ADD sub-request, which
                // runSubRequests runs after the add.
                apiRequest.addSubRequest(f, new InputData(values, ref, (Long) null), false).operation = EntityOperation.ADD;
                continue;
            }
            // Other records are added or updated through SDPAPIUtil as the calling user, inside
            // this call.
            APIRequest call = isNew ? SDPAPIUtil.invokeAddAPI(ref.getName(), null, values, apiRequest.userId, true, false, false, false, null, false, false)
                    : SDPAPIUtil.invokeUpdateAPI(ref.getName(), Long.valueOf(id.toString()), null, values, apiRequest.userId, true, false, false, false, null, false, false);
            EntityOrRelationshipResponse er = call.result != null && call.result.er != null ? call.result.er : call.er;
            // A failed call, or an add that got no id, refuses this record. The first FAILED
            // message is raised with its own code under "<field>.<its field>", else 4000 on the
            // field.
            if (er == null || er.getFinalStatus() == MessageType.FAILED || (isNew && call.entityId == null)) {
                for (EntityMessages m : er == null ? new ArrayList<EntityMessages>() : er.getMessages()) {
                    for (com.calvodex.sdpod.v3api.message.Message message : m.getMessages()) {
                        if (message.getType() == MessageType.FAILED) {
                            throw new SDPAPIException(message.getErrorCode(), f.getName() + (message.getField() == null ? "" : "." + message.getField()));
                        }
                    }
                }
                throw new SDPAPIException(4000, f.getName());
            }
            // The bean keeps the given values and now names the record by its id as text, so
            // convertToDO stores the reference.
            bean.put(f.getName(), new JSONObject(given.toMap()).put("id", (isNew ? call.entityId : id).toString()));
        }
    }

    /** The diff of an add: each value set on the new record (a collection was empty before). */
    private void putAddDiff(Map<String, FieldDiff> diff, EntityBeanObject newBean)
    {
        for (String key : newBean.getTrackedJSONKeys()) {
            Field f = entity.getFieldByName(key);
            if (f != null && f.isUDFFieldHolder()) {
                // A UDF holder's values are diffed one by one under the additional fields' names.
                putUDFDiff(diff, f, null, newBean.opt(key));
            } else if (!diff.containsKey(key)) {
                // A key already in the diff keeps its first entry, so the second call after the
                // listeners only adds keys they set. The old value is null, or an empty array for
                // a collection, and a reference's new value becomes its id.
                diff.put(key, new FieldDiff(key, f != null && f.isCollection() ? new JSONArray() : null, refId(f, newBean.opt(key))).setField(f));
            }
        }
    }

    private EntityBeanObject mergeBeans(EntityBeanObject input, EntityBeanObject stored) throws Exception
    {
        // The stored values win where both beans have a key. The clone leaves the stored bean
        // untouched.
        EntityBeanObject merged = stored.clone();
        // The input's values that are not stored (defaults, flags without a column) stay with the bean.
        merged.fillMissingFrom(input);
        merged.setParentInfo(input.getParentInfo());
        // The merged bean starts tracking keys and then lists every key the input tracked, so
        // listeners can still tell what the caller set.
        merged.trackUserGivenJSONKeys(true);
        for (String k : input.getTrackedJSONKeys()) {
            if (!merged.getTrackedJSONKeys().contains(k)) {
                merged.getTrackedJSONKeys().add(k);
            }
        }
        return merged;
    }

    /** The id of the entity's row in a DataObject (the first row of the entity table). */
    protected Long getIdFromDO(DataObject dobj) throws Exception
    {
        Row row = dobj.getFirstRow(entity.getTableName());
        Field idField = entity.getIdentifierField();
        Object v = row == null || idField == null ? null : row.get(idField.getColumnName());
        // The id is parsed from its text, so Integer and Long columns both work. A DataObject
        // without the entity's row gives null.
        return v == null ? null : Long.valueOf(v.toString());
    }

    /** The DataObject of the new entity: a row of its table (and of each extension table) from the input bean. */
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception
    {
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        WritableDataObject dobj = new WritableDataObject();
        Map<String, Row> rows = new LinkedHashMap<>();
        Row main = new Row(entity.getTableName());
        // One row per table, main row first. The LinkedHashMap keeps that order, so the main row
        // is added before its extension rows.
        rows.put(entity.getTableName(), main);
        for (Field f : entity.getFields()) {
            // Only fields with their own column, and only those the input gives, get a value;
            // other columns keep their defaults.
            if (!isStoredField(f) || !givesField(bean, f)) {
                continue;
            }
            Row r = rows.computeIfAbsent(f.getTableName(), Row::new);
            r.set(f.getColumnName(), toStoredValue(f, fieldValue(bean, f)));
        }
        // Values of additional fields go to their own tables' rows.
        for (Map.Entry<Field, Object> e : getGivenUDFValues(bean, false).entrySet()) {
            rows.computeIfAbsent(e.getKey().getTableName(), Row::new).set(e.getKey().getColumnName(), toStoredValue(e.getKey(), e.getValue()));
        }
        // Auto values are set after the input, so a creation value the input gave stays (see
        // setAutoValues).
        setAutoValues(rows, apiRequest, true);
        Field parentField = getParentField(apiRequest.navigationInfo);
        // Under a parent, the parent id is written to the parent field's column, in the field's
        // table or else the main table.
        if (parentField != null && apiRequest.navigationInfo.getParentId() != null && parentField.getColumnName() != null) {
            String t = parentField.getTableName() == null ? entity.getTableName() : parentField.getTableName();
            rows.computeIfAbsent(t, Row::new).set(parentField.getColumnName(), apiRequest.navigationInfo.getParentId());
        }
        dobj.addRow(main);
        for (Map.Entry<String, Row> e : rows.entrySet()) {
            if (e.getValue() != main) {
                // Each extension row is tied to the main row by the main row's id value, written
                // into the table's extension column.
                e.getValue().set(getExtensionColumn(e.getKey()), main.get(entity.getIdentifierField().getColumnName()));
                dobj.addRow(e.getValue());
            }
        }
        // Mapping rows come last, because mappingKey reads the main row's values set above.
        writeMappingRows(bean, main, dobj, false);
        return dobj;
    }

    /**
     * Whether the field is a collection kept in a mapping table: the metadata's "table" and "column"
     * hold its values (a support group's technicians, Queue_Technician.TECHNICIANID), each row tied
     * to the record by its "ref_column", which holds the value of the record's column of that name.
     */
    protected static boolean isMappingCollection(Field f)
    {
        // All four are required: a collection, a column for the values, a "table" key in the
        // metadata and a ref_column. A collection lacking any of them is not treated as a mapping
        // collection.
        return f.isCollection() && f.getColumnName() != null && f.getMetaJSON().has("table") && f.getRefColumnName() != null;
    }

    /**
     * Writes the mapping collections the bean gives (on edit, those the input gives, in place of the
     * rows read with the record): a row a value (a referred record's id). A record that holds no
     * value in the ref_column yet gets a new row of the field's "through" table, whose key it takes
     * (an escalation's EscalateToMediator).
     */
    protected void writeMappingRows(EntityBeanObject bean, Row main, DataObject dobj, boolean isEdit) throws Exception
    {
        for (Field f : entity.getFields()) {
            // A field of a group is given inside its group's object, so on edit it counts as given
            // when the group's key was tracked.
            String key = f.getGroup() != null && !f.isGroupHolder() ? f.getGroup() : f.getName();
            // On add every mapping collection in the bean is written. On edit only those the
            // caller gave, so a stored collection the caller left out keeps its rows.
            Object value = isMappingCollection(f) && (!isEdit || bean.getTrackedJSONKeys().contains(key)) ? fieldValue(bean, f) : null;
            // A value that is not a JSON array (missing, null, a single object) writes nothing for
            // this field.
            JSONArray given = value instanceof JSONArray ? (JSONArray) value : null;
            String col = given == null ? null : f.getRefColumnName();
            // the record's field the metadata names the collection's "flag" (has_attachments) says whether it has rows
            Field flag = given == null ? null : entity.getFieldByName(f.getMetaJSON().optString("flag", null));
            // The flag is set on the main row, or on the DataObject's first row of the flag's
            // table. A flag whose table has no row in the DataObject is not set.
            Row flagRow = flag == null ? null : flag.getTableName().equals(entity.getTableName()) ? main : dobj.getFirstRow(flag.getTableName());
            if (flagRow != null) {
                // An empty array sets false; [{"id": 7}] sets true.
                flagRow.set(flag.getColumnName(), given.length() > 0);
                // On edit an extension-table row is marked updated here. The main row is marked by
                // updateDOForEdit.
                if (isEdit && flagRow != main) {
                    dobj.updateRow(flagRow);
                }
            }
            // With a key known, the field's existing rows in the DataObject are removed before the
            // given ones are added, so the given array replaces the stored one.
            if (col != null && mappingKey(main, f) != null) {
                // the rows of this field alone (an escalation's users and roles share their table)
                dobj.deleteRows(f.getTableName(), new Criteria(Column.getColumn(f.getTableName(), col), mappingKey(main, f), QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn(f.getTableName(), f.getColumnName()), null, QueryConstants.NOT_EQUAL)));
            } else if (col != null && f.getMetaJSON().has("through") && given.length() > 0) {
                // A record with no key yet, for a field with a "through" table and at least one
                // value, gets a new row of that table and takes its key column into the main row,
                // so the mapping rows have a key to point to.
                Row through = new Row(f.getMetaJSON().getString("through"));
                dobj.addRow(through);
                main.set(col, through.get(col));
            }
            for (int i = 0; given != null && i < given.length(); i++) {
                Object v = given.get(i);
                Row row = new Row(f.getTableName());
                // A field with no referred entity stores the value as given. Otherwise the
                // referred id, from {"id": ..} or a bare value, is parsed to Long: [{"id": "12"},
                // 13] stores 12 and 13.
                row.set(f.getColumnName(), f.getRefEntity() == null ? v : Long.valueOf((v instanceof JSONObject ? ((JSONObject) v).get("id") : v).toString()));
                row.set(col, mappingKey(main, f));
                dobj.addRow(row);
            }
        }
    }

    /**
     * The record's value in the ref_column of a mapping collection's rows: its own column of that name,
     * else its id (a mapping table that names it otherwise, as ChangeDescriptionToAttachments's DESCRIPTIONID).
     */
    private Object mappingKey(Row main, Field f)
    {
        String col = f.getRefColumnName();
        // The ref_column is matched case-insensitively against the main row's columns. Only when
        // the main table has no such column is the record's id used.
        for (Object c : main.getColumns()) {
            if (col.equalsIgnoreCase(c.toString())) {
                return main.get(col);
            }
        }
        return main.get(entity.getIdColumn());
    }

    /** A mapping collection's values from its rows in the DataObject: each referred record's partial data (its id as stored), else the value. */
    private JSONArray readMappingValues(DataObject dobj, Row main, Field f) throws Exception
    {
        JSONArray values = new JSONArray();
        Object key = mappingKey(main, f);
        // Rows are filtered by the record's key in the ref_column, since the DataObject may hold
        // rows of other records or fields. Without a key the array stays empty.
        Iterator<?> it = key == null ? null : dobj.getRows(f.getTableName(), new Criteria(Column.getColumn(f.getTableName(), f.getRefColumnName()), key, QueryConstants.EQUAL));
        while (it != null && it.hasNext()) {
            Object v = ((Row) it.next()).get(f.getColumnName());
            if (v != null) {
                // Null values are skipped. A referred id becomes the referred handler's partial
                // data with "id" set to the stored value, or {"id": "7"} when the record is gone.
                values.put(f.getRefEntity() == null ? v : getReferredPartialData(v, f).put("id", v));
            }
        }
        return values;
    }

    /**
     * Adds to the record's rows those kept apart that are read with it: the rows of its mapping
     * collections (and their "through" row) and those of the records that refer to it, which the
     * metadata marks "load_with_parent" (a support group's escalations), found by the ref_column.
     */
    private void readRowsKeptApart(DataObject dobj) throws Exception
    {
        Row main = dobj == null ? null : dobj.getFirstRow(entity.getTableName());
        List<String> read = new ArrayList<>();
        // A DataObject without the record's row is left untouched.
        for (Field f : main == null ? new ArrayList<Field>() : entity.getFields()) {
            String col = f.getRefColumnName();
            String table = isMappingCollection(f) ? f.getTableName()
                    : !f.isCollection() && f.getRefEntity() != null && f.getMetaJSON().optBoolean("load_with_parent") ? f.getRefEntity().getTableName() : null;
            // A mapping collection is read by the record's mapping key. A load_with_parent
            // reference is read by the main row's own value in the ref_column, matched against the
            // same column of the referred table.
            Object key = table == null ? null : isMappingCollection(f) ? mappingKey(main, f) : main.get(col);
            // The "through" table, when the field names one, is read with the same column and key.
            for (String t : key == null ? new String[0] : new String[] { table, f.getMetaJSON().optString("through", null) }) {
                // read holds "table.column" pairs, so a table shared by several fields is fetched
                // once per column. merge adds the rows to the record's DataObject.
                if (t != null && !read.contains(t + "." + col)) {
                    read.add(t + "." + col);
                    dobj.merge(DataAccess.get(t, new Criteria(Column.getColumn(t, col), key, QueryConstants.EQUAL)));
                }
            }
        }
    }

    /** Whether the bean gives the field: under its name, or inside its group's object for a field of a group. */
    protected static boolean givesField(JSONObject bean, Field f)
    {
        if (f.getGroup() != null && !f.isGroupHolder()) {
            // A field of a group counts as given only inside its group's object, as in {"<group>":
            // {"<field>": 1}}. A top-level key alone does not count here, though fieldValue would
            // read it.
            JSONObject group = bean.optJSONObject(f.getGroup());
            return group != null && group.has(f.getName());
        }
        return bean.has(f.getName());
    }

    /** The value the bean gives the field (for a field of a group, inside its group's object unless the bean resolved it at the top, as a connector's ends). */
    protected static Object fieldValue(JSONObject bean, Field f)
    {
        // A top-level key wins for a field of a group; otherwise the value is read from the
        // group's object, or null without one.
        if (f.getGroup() != null && !f.isGroupHolder() && !bean.has(f.getName())) {
            JSONObject group = bean.optJSONObject(f.getGroup());
            return group == null ? null : group.opt(f.getName());
        }
        return bean.opt(f.getName());
    }

    /**
     * The additional fields the bean gives in its UDF holders ({"udf_fields": {"udf_sline_301": ..}}),
     * each (the handler's dynamic field, holding its table and column) with its value; on edit only
     * the holders the input gives. A key the holder has no field for is left, as any unknown key.
     */
    protected Map<Field, Object> getGivenUDFValues(EntityBeanObject bean, boolean isEdit) throws Exception
    {
        Map<Field, Object> values = new LinkedHashMap<>();
        for (Field holder : EntityFields.getUDFHolderFields(entity)) {
            JSONObject given = bean.optJSONObject(holder.getName());
            // On edit a holder the input did not give is skipped, so its stored values are not
            // rewritten.
            if (given == null || (isEdit && !bean.getTrackedJSONKeys().contains(holder.getName()))) {
                continue;
            }
            Map<String, Field> udfs = getDynamicFields(holder);
            for (String key : given.keySet()) {
                Field udf = udfs.get(key);
                // Keys without a dynamic field, or whose field has no column, are skipped.
                if (udf != null && udf.getColumnName() != null) {
                    values.put(udf, given.get(key));
                }
            }
        }
        return values;
    }

    /**
     * Writes the rows of the collections stored with the record (metadata "load_with_parent") given
     * with it (e.g. a channel's permissions): each element becomes a row of the collection's table
     * holding the record's id in its parent column (the ref_column, else the field that refers to
     * this entity). On edit the rows given in the input replace the stored ones. Read-only
     * collections, those whose rows name no parent column and, on add, those the handler wrote
     * itself (rows in the record's DataObject) are left. The associations of a many-to-many
     * relationship removed, then those added, go to its handler's bulk history hook.
     */
    protected void writeCollectionRows(EntityBeanObject bean, Long id, DataObject written, boolean isEdit, APIRequest apiRequest) throws Exception
    {
        // Nothing is written without a bean or an id; on add this runs after the main add, so the
        // id exists.
        if (bean == null || id == null) {
            return;
        }
        for (Field f : entity.getFields()) {
            Entity ref = f.isCollection() ? f.getRefEntity() : null;
            // Only writable collections of another entity marked load_with_parent qualify. A
            // java.util.Collection value is turned into a JSONArray first.
            Object given = ref != null && !f.isReadOnly() && f.getMetaJSON().optBoolean("load_with_parent") ? bean.opt(f.getName()) : null;
            if (given instanceof java.util.Collection) {
                given = new JSONArray((java.util.Collection<?>) given);
            }
            if (!(given instanceof JSONArray) || ref.getTableName() == null || ref.getTableName().equals(entity.getTableName())
                    || (isEdit ? !bean.getTrackedJSONKeys().contains(f.getName()) : written != null && written.containsTable(ref.getTableName()))
                    || !(ref.getHandlerInstance() instanceof DefaultEntityHandler)) {
                // Skipped are: a value that is not an array, a referred entity without its own
                // table, on edit a key the caller did not give, on add a table this add already
                // wrote, and a referred entity not handled by a DefaultEntityHandler.
                continue;
            }
            DefaultEntityHandler child = (DefaultEntityHandler) ref.getHandlerInstance();
            // The parent column is the child handler's choice, asked with a path as if the child
            // were under this record through this field.
            Field parentField = child.getParentField(new NavigationInfo(entity, id, f, null));
            if (parentField == null || parentField.getColumnName() == null) {
                continue;
            }
            String table = ref.getTableName();
            JSONArray removed = new JSONArray();
            // On edit the stored rows holding this record's id are read, kept as JSON for the bulk
            // history hook, and deleted before the given rows are added. An empty array therefore
            // removes them all.
            if (isEdit) {
                DataObject stored = DataAccess.get(table, new Criteria(Column.getColumn(table, parentField.getColumnName()), id, QueryConstants.EQUAL));
                if (stored != null && !stored.isEmpty()) {
                    for (Iterator<?> it = stored.getRows(table); it.hasNext();) {
                        removed.put(child.rowToJSON(stored, (Row) it.next()));
                    }
                    stored.deleteRows(table, (Criteria) null);
                    DataAccess.update(stored);
                }
            }
            JSONArray rows = (JSONArray) given;
            WritableDataObject dobj = new WritableDataObject();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject item = rows.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                Row row = new Row(table);
                for (Field cf : ref.getFields()) {
                    if (cf.getColumnName() != null && table.equals(cf.getTableName()) && !cf.isCollection() && !cf.isUDFFieldHolder() && item.has(cf.getName())
                            && !JSONObject.NULL.equals(item.opt(cf.getName()))) {
                        // Only the child's single-valued fields stored in the child table itself
                        // are copied, JSON nulls left out. An identifier is parsed as Long; other
                        // values go through the child's toStoredValue.
                        row.set(cf.getColumnName(), cf.isIdentifier() ? Long.valueOf(item.get(cf.getName()).toString()) : child.toStoredValue(cf, item.get(cf.getName())));
                    }
                }
                // The parent column is set last, so an item cannot name another parent.
                row.set(parentField.getColumnName(), id);
                dobj.addRow(row);
            }
            // An empty array writes nothing.
            if (!dobj.isEmpty()) {
                DataAccess.add(dobj);
            }
            // Receives the removed rows (empty on add) and the given array.
            if (child instanceof MtoNRelationshipHandlerImpl) {
                ((MtoNRelationshipHandlerImpl) child).bulkAssociationsChanged(apiRequest, f, parentField, removed, rows);
            }
        }
    }

    /**
     * Adds the sub-entities given with the record in the collections the metadata marks "by_handler"
     * (a workflow's statements, then its connectors): each element is added by its entity's own
     * handler under the record, in the order given; the first refusal refuses the record.
     */
    protected void addSubEntities(EntityBeanObject bean, APIRequest apiRequest) throws Exception
    {
        for (Field f : entity.getFields()) {
            Entity ref = f.isCollection() && f.getMetaJSON().optBoolean("by_handler") ? f.getRefEntity() : null;
            JSONArray given = ref == null ? null : bean.optJSONArray(f.getName());
            for (int i = 0; given != null && i < given.length(); i++) {
                // Each element is copied, wrapped under the referred entity's name and added as a
                // sub-request under this record through the field.
                APIRequest sub = apiRequest.addSubRequest(f, new InputData(new JSONObject().put(ref.getName(), new JSONObject(given.getJSONObject(i).toMap())), ref, (Long) null, true), true);
                // It is taken back out of the request's list so runSubRequests does not run it
                // again. beginNewTxn false keeps it in this add's transaction.
                apiRequest.subRequest.remove(sub);
                sub.operation = EntityOperation.ADD;
                sub.beginNewTxn = false;
                ref.getHandlerInstance().handleAPICall(sub);
                EntityOrRelationshipResponse er = sub.result != null && sub.result.er != null ? sub.result.er : sub.er;
                if (er != null && er.getFinalStatus() == MessageType.FAILED) {
                    for (EntityMessages m : er.getMessages()) {
                        for (com.calvodex.sdpod.v3api.message.Message message : m.getMessages()) {
                            if (message.getType() == MessageType.FAILED) {
                                // The first FAILED message is raised with its own code under
                                // "<field>.<its field>". A FAILED response without such a message
                                // gives 4000 on the field.
                                throw new SDPAPIException(message.getErrorCode(), f.getName() + (message.getField() == null ? "" : "." + message.getField()));
                            }
                        }
                    }
                    throw new SDPAPIException(4000, f.getName());
                }
            }
        }
    }

    /** The records of a "by_handler" collection of this record, each as its entity's handler reads it. */
    private JSONArray readSubEntities(Field f, Entity ref, Long id) throws Exception
    {
        JSONArray rows = new JSONArray();
        DefaultEntityHandler child = (DefaultEntityHandler) ref.getHandlerInstance();
        Field parentField = child.getParentField(new NavigationInfo(entity, id, f, null));
        // A child with no parent column for this record gives an empty array.
        if (parentField == null || parentField.getColumnName() == null) {
            return rows;
        }
        String idColumn = ref.getIdentifierField().getColumnName();
        SelectQuery sq = new SelectQueryImpl(Table.getTable(ref.getTableName()));
        sq.addSelectColumn(Column.getColumn(ref.getTableName(), idColumn));
        sq.setCriteria(new Criteria(Column.getColumn(ref.getTableName(), parentField.getColumnName()), id, QueryConstants.EQUAL));
        // Only the ids are selected, sorted ascending, and each child is read in full through its
        // handler's get, untransformed.
        sq.addSortColumn(new SortColumn(Column.getColumn(ref.getTableName(), idColumn), true));
        for (Iterator<?> it = DataAccess.get(sq).getRows(ref.getTableName()); it.hasNext();) {
            EntityBeanObject row = child.get(((Number) ((Row) it.next()).get(idColumn)).longValue());
            // A row gone between the select and the get is skipped.
            if (row != null) {
                rows.put(row);
            }
        }
        return rows;
    }

    /**
     * The field of this entity that holds the id of the parent in the path: the field whose column
     * the parent's collection field names (ref_column), else the field that refers to the parent entity.
     */
    protected Field getParentField(NavigationInfo navInfo)
    {
        if (navInfo == null || navInfo.getRefField() == null || navInfo.getParentEntity() == null) {
            return null;
        }
        String col = navInfo.getRefField().getRefColumnName();
        // With a ref_column, the field on that column is used. When the entity has none, an
        // internal long _parent field with no table is made, which callers read from the main
        // table.
        if (col != null) {
            Field f = EntityFields.getFieldByColumnName(entity, col);
            if (f != null) {
                return f;
            }
            return new Field(entity, new JSONObject().put("name", "_parent").put("column", col).put("type", "long").put("internal", true));
        }
        // Without a ref_column, the field that refers to the parent's entity is used, or null when
        // there is none.
        return EntityFields.getRelationshipField(entity, navInfo.getParentEntity());
    }

    /**
     * Sets the fields the metadata marks "auto": created_time / created_by on add, last_updated_time /
     * last_updated_by on add and edit (the time now, the calling user).
     */
    protected void setAutoValues(Map<String, Row> rows, APIRequest apiRequest, boolean isAdd) throws Exception
    {
        for (Field f : entity.getFields()) {
            String auto = f.getMetaJSON().optString("auto", null);
            if (auto == null || f.getColumnName() == null) {
                continue;
            }
            // Auto values starting with "created" are set on add only, those starting with
            // "updated" on add and edit. Any other auto value is never set.
            boolean onAdd = auto.startsWith("created") || auto.startsWith("updated");
            boolean onEdit = auto.startsWith("updated");
            if ((isAdd && !onAdd) || (!isAdd && !onEdit)) {
                continue;
            }
            // A name ending in "_time" takes now in milliseconds; any other takes the calling
            // user's id. A call without a user sets nothing.
            Object v = auto.endsWith("_time") ? Long.valueOf(System.currentTimeMillis()) : apiRequest.userId;
            Row r = rows.get(f.getTableName());
            // A creation value the caller has set (e.g. a merged request's requester as a conversation's sender) stays.
            if (v != null && (onEdit || r == null || r.get(f.getColumnName()) == null)) {
                // On edit the value always overwrites. On add it only fills a table with no row
                // yet or an empty column.
                rows.computeIfAbsent(f.getTableName(), Row::new).set(f.getColumnName(), v);
            }
        }
    }

    /** The column of an extension table that holds the entity's id (metadata "extension_tables", else the id column). */
    protected String getExtensionColumn(String table)
    {
        JSONObject ext = entity.getMetaJSON().optJSONObject("extension_tables");
        if (ext != null && ext.has(table)) {
            // extension_tables {"<table>": "<column>"} ties that table's rows by the named column;
            // any other table by the entity's id column.
            return ext.getString(table);
        }
        return entity.getIdentifierField().getColumnName();
    }

    /**
     * The columns an extension table is joined on: the entity's and the table's, the id and its
     * extension column unless the metadata's joins reach the table from the entity's table (an
     * association joined to the record it links).
     */
    private String[] getExtensionJoinColumns(String table)
    {
        JSONArray j = getJoinTo(table);
        if (j != null && j.getString(0).equals(entity.getTableName())) {
            // For a four-item join from the main table, item 2 is the main table's column and item
            // 3 the extension table's.
            return new String[] { j.getString(2), j.getString(3) };
        }
        return new String[] { entity.getIdentifierField().getColumnName(), getExtensionColumn(table) };
    }

    private boolean isStoredField(Field f)
    {
        // Excluded are fields without a column or table, the identifier, collections, UDF holders
        // and fields read through joins. Every other field is written with the record and read
        // from its rows.
        return f.getColumnName() != null && !f.isIdentifier() && !f.isCollection() && f.getTableName() != null && !f.isUDFFieldHolder() && !isReadThroughJoins(f);
    }

    /** The metadata's join (without an alias) that reaches the table; null when none does. */
    private JSONArray getJoinTo(String table)
    {
        JSONArray joins = entity.getMetaJSON().optJSONArray("joins");
        for (int i = 0; joins != null && i < joins.length(); i++) {
            // Only four-item joins (from table, to table, from column, to column) count, and the
            // first reaching the table wins. Joins with an alias are never used here.
            if (joins.getJSONArray(i).length() == 4 && joins.getJSONArray(i).getString(1).equals(table)) {
                return joins.getJSONArray(i);
            }
        }
        return null;
    }

    /**
     * Whether the field is kept in a table that the joins reach through another table (a user's mail
     * address, in his contact info): it is read and searched through them, not written with the record.
     */
    private boolean isReadThroughJoins(Field f)
    {
        JSONArray j = f.getColumnName() == null || f.getTableName() == null ? null : getJoinTo(f.getTableName());
        // With joins [[M,T1,a,b],[T1,T2,c,d]] from main table M, a field in T2 is read through T1.
        // A field in T1 starts at the main table, so it is stored as an extension field.
        return j != null && !j.getString(0).equals(entity.getTableName());
    }

    /** The row of the table that the joins reach from the record's row; null when there is none. */
    private Row getJoinedRow(DataObject dobj, Row main, String table) throws Exception
    {
        JSONArray j = getJoinTo(table);
        // Recurses back along the joins to the main row, then looks up the row whose to-column
        // holds the from-row's from-column value. Any missing link gives null.
        Row from = j == null ? null : j.getString(0).equals(entity.getTableName()) ? main : getJoinedRow(dobj, main, j.getString(0));
        Object v = from == null ? null : from.get(j.getString(2));
        return v == null ? null : dobj.getRow(table, new Criteria(Column.getColumn(table, j.getString(3)), v, 0));
    }

    protected Object toStoredValue(Field f, Object value) throws Exception
    {
        EntityTransformer t = entity.getTransformer();
        // The transformer, when the entity has one, decides the stored form; otherwise
        // FieldTypes.valueOf converts it.
        Object v = t != null ? t.getValueToStore(f, value) : FieldTypes.valueOf(f, value);
        if (v instanceof String && f.getFieldType() == FieldType.BOOLEAN) {
            // A boolean field's text is parsed: "true" in any case gives true, any other text
            // false.
            v = Boolean.valueOf((String) v);
        }
        return v;
    }

    public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception
    {
    }

    // ---------------------------------------------------------------- get

    /** The entity of the id as the call's response; a failure (4007 when there is no such row) is recorded in the response. */
    public APIResult getEntity(Long id, APIRequest apiRequest)
    {
        try {
            // Failures, a missing record included, are recorded in the response instead of thrown,
            // so callers always get a result.
            return doGetEntity(id, apiRequest);
        } catch (Exception e) {
            recordFailure(apiRequest, e);
            return new APIResult(apiRequest.er);
        }
    }

    private APIResult doGetEntity(Long id, APIRequest apiRequest) throws Exception
    {
        DataObject dobj = getEntityDO(id);
        // A record that exists but lies under another parent than the path's fails the same way as
        // a missing one.
        if (dobj == null || dobj.isEmpty() || dobj.getFirstRow(entity.getTableName()) == null || !isInParent(dobj, apiRequest.navigationInfo)) {
            throw new SDPAPIException(4007, "id");
        }
        EntityBeanObject bean = convertToJSON(apiRequest, dobj);
        // The scope hook sees the bean before the transformer, which gets the input's list_info.
        scopeEntityData(apiRequest, bean);
        transform(bean, apiRequest.inputData != null ? apiRequest.inputData.listInfoObj : null, apiRequest);
        // The response is rebuilt with the name getResponseName gives for this get.
        apiRequest.er = new EntityOrRelationshipResponse(getResponseName(apiRequest));
        apiRequest.er.setData(bean);
        apiRequest.er.addMessages(new EntityMessages(id));
        return new APIResult(apiRequest.er);
    }

    private boolean isInParent(DataObject dobj, NavigationInfo navInfo) throws Exception
    {
        Field pf = getParentField(navInfo);
        // No parent field, no column or no parent id means there is nothing to check.
        if (pf == null || pf.getColumnName() == null || navInfo.getParentId() == null) {
            return true;
        }
        Row row = dobj.getFirstRow(pf.getTableName() == null ? entity.getTableName() : pf.getTableName());
        Object v = row == null ? null : row.get(pf.getColumnName());
        // The parent column's value must equal the path's id compared as Long: a stored "5"
        // matches id 5, and an empty column fails.
        return v != null && navInfo.getParentId().equals(Long.valueOf(v.toString()));
    }

    public EntityBeanObject get(APIRequest apiRequest) throws Exception
    {
        return get(apiRequest.entityId);
    }

    /** The entity's JSON for an id (untransformed); null when there is no such row. */
    public EntityBeanObject get(Long id) throws Exception
    {
        return get(id, getEntityDO(id));
    }

    public EntityBeanObject get(Long id, DataObject dobj) throws Exception
    {
        if (dobj == null || dobj.isEmpty() || dobj.getFirstRow(entity.getTableName()) == null) {
            return null;
        }
        // The JSON is built for the thread's current call, which is null outside any call.
        APIRequest req = APIContext.getAPIRequest();
        return convertToJSON(req, dobj);
    }

    /** The DataObject of one row of the entity, with its extension tables' rows. */
    public DataObject getEntityDO(Long id) throws Exception
    {
        SelectQuery sq = getSelectQueryForEntityGet(id);
        // A missing id yields a DataObject without the main row, which callers test for.
        DataObject dobj = DataAccess.get(sq);
        // Rows kept apart (mapping collections, load_with_parent records) are merged in after the
        // main select, so the DataObject holds the whole record.
        readRowsKeptApart(dobj);
        return dobj;
    }

    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception
    {
        SelectQuery sq = getSelectQueryWithoutSelectColumns();
        addSelectColumnsToSelectQuery(sq, new ListInfo());
        Field idField = entity.getIdentifierField();
        // Only the id is filtered here; the path's parent is checked afterwards by isInParent.
        sq.setCriteria(new Criteria(Column.getColumn(entity.getTableName(), idField.getColumnName()), id, 0));
        return sq;
    }

    /**
     * The entity's table joined (left) with each extension table its fields name; one the metadata
     * lists as "required_extension_tables" is joined inner: only the rows that have it are the
     * entity's (technicians are the users with a PortalTechnicians row).
     */
    protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(entity.getTableName()));
        String idCol = entity.getIdentifierField().getColumnName();
        JSONArray required = entity.getMetaJSON().optJSONArray("required_extension_tables");
        for (String t : getExtensionTables()) {
            // Each extension table is joined on the columns getExtensionJoinColumns gives: inner
            // when listed as required, otherwise left.
            int joinType = required != null && required.toList().contains(t) ? Join.INNER_JOIN : Join.LEFT_JOIN;
            String[] key = getExtensionJoinColumns(t);
            sq.addJoin(new Join(entity.getTableName(), t, new String[] { key[0] }, new String[] { key[1] }, joinType));
        }
        // Further tables the entity's queries name (e.g. the parents of its rows), as the metadata lists them,
        // a fifth item being the alias the queries give the joined table.
        JSONArray joins = entity.getMetaJSON().optJSONArray("joins");
        for (int i = 0; joins != null && i < joins.length(); i++) {
            JSONArray j = joins.getJSONArray(i);
            // Five-item joins are always added with their alias. Four-item ones are added only
            // when their table is not already joined as an extension table, so no table is joined
            // twice.
            if (j.length() > 4) {
                sq.addJoin(new Join(j.getString(0), j.getString(1), new String[] { j.getString(2) }, new String[] { j.getString(3) }, j.getString(0), j.getString(4), Join.LEFT_JOIN));
            } else if (!getExtensionTables().contains(j.getString(1))) {
                sq.addJoin(new Join(j.getString(0), j.getString(1), new String[] { j.getString(2) }, new String[] { j.getString(3) }, Join.LEFT_JOIN));
            }
        }
        return sq;
    }

    protected List<String> getExtensionTables()
    {
        List<String> tables = new ArrayList<>();
        for (Field f : entity.getFields()) {
            // Tables of stored fields come first in field order, then the tables the metadata
            // names, then each UDF holder's table. Duplicates and the main table are left out.
            if (isStoredField(f) && !f.getTableName().equals(entity.getTableName()) && !tables.contains(f.getTableName())) {
                tables.add(f.getTableName());
            }
        }
        // and those the metadata names though no field is stored there (a request's additional-field rows), read and written with the record
        JSONObject ext = entity.getMetaJSON().optJSONObject("extension_tables");
        List<String> named = new ArrayList<>(ext == null ? java.util.Collections.<String>emptySet() : ext.keySet());
        // and the table of each UDF holder's additional fields (a change's Change_Fields)
        for (Field holder : EntityFields.getUDFHolderFields(entity)) {
            named.add(UDFValueHandler.getUDFTable(holder));
        }
        for (String t : named) {
            if (!tables.contains(t) && !t.equals(entity.getTableName())) {
                tables.add(t);
            }
        }
        return tables;
    }

    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception
    {
        query.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
        for (String t : getExtensionTables()) {
            query.addSelectColumn(Column.getColumn(t, "*"));
        }
        // and the tables on the way to the fields read through the joins
        for (Field f : entity.getFields()) {
            // For a field read through joins, every table on the way back to the main table is
            // selected, so getJoinedRow can walk the rows.
            for (JSONArray j = isReadThroughJoins(f) ? getJoinTo(f.getTableName()) : null; j != null; j = getJoinTo(j.getString(0))) {
                query.addSelectColumn(Column.getColumn(j.getString(1), "*"));
            }
        }
        // the row holds the fields the select is given here (a handler adds those its transformer reads, then drops)
        input.setSelectedFields(input.getRequiredFields() == null ? null : new ArrayList<>(input.getRequiredFields()));
    }

    public void addPreRowsForGet(SelectQuery query) throws Exception
    {
    }

    /** The entity's JSON from its DataObject: each stored field, references as their partial data. */
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
    {
        Row main = dobj.getFirstRow(entity.getTableName());
        for (Field f : main == null ? new ArrayList<Field>() : entity.getFields()) {
            // the rows kept apart, when a handler gives the record without them (a notification template from its cache)
            if (isMappingCollection(f) && !dobj.containsTable(f.getTableName())) {
                // When any mapping collection's table is missing from the DataObject, all rows
                // kept apart are read once and the loop stops.
                readRowsKeptApart(dobj);
                break;
            }
        }
        // Scalar fields come from rowToJSON, which handlers may override; collections are added
        // after it.
        EntityBeanObject bean = rowToJSON(dobj, main);
        // A collection whose rows the get query joined in (the DataObject holds its table) is read from them;
        // one the metadata marks "load_with_parent" is read by its rows' parent column first (an empty list when it has none);
        // one it marks "by_handler" is read record by record through its entity's handler.
        for (Field f : entity.getFields()) {
            Entity ref = f.isCollection() ? f.getRefEntity() : null;
            if (isMappingCollection(f) && main != null) {
                JSONArray values = readMappingValues(dobj, main, f);
                if (values.length() == 0 && f.getMetaJSON().optBoolean("omit_null")) {
                    continue; // one the metadata marks "omit_null" shows only when it has values (a request's resolution attachments)
                }
                // one of a group (a notification's users and xpaths) shows inside the group's object
                if (f.getGroup() != null && bean.optJSONObject(f.getGroup()) == null) {
                    // A collection of a group gets its group's object created when the bean has
                    // none yet.
                    bean.put(f.getGroup(), new JSONObject());
                }
                (f.getGroup() == null ? bean : bean.getJSONObject(f.getGroup())).put(f.getName(), values);
                continue;
            }
            if (ref != null && f.getMetaJSON().optBoolean("by_handler") && main != null && bean.getId() != null) {
                // by_handler collections need the record's id and are read through the child's
                // handler, each child with a full get.
                bean.put(f.getName(), readSubEntities(f, ref, bean.getId()));
                continue;
            }
            if (ref != null && ref.getTableName() != null && !ref.getTableName().equals(entity.getTableName()) && !dobj.containsTable(ref.getTableName())
                    && f.getMetaJSON().optBoolean("load_with_parent") && main != null) {
                // A load_with_parent collection not yet in the DataObject is read by the child's
                // field that refers to this entity, else by the field's ref_column, matched
                // against this record's id.
                Field parentField = EntityFields.getRelationshipField(ref, entity);
                String parentColumn = parentField != null ? parentField.getColumnName() : f.getRefColumnName();
                dobj.merge(DataAccess.get(ref.getTableName(), new Criteria(Column.getColumn(ref.getTableName(), parentColumn), main.get(entity.getIdentifierField().getColumnName()), QueryConstants.EQUAL)));
            }
            if (ref != null && ref.getTableName() != null && !ref.getTableName().equals(entity.getTableName())
                    && (dobj.containsTable(ref.getTableName()) || (f.getMetaJSON().optBoolean("load_with_parent") && main != null))
                    && ref.getHandlerInstance() instanceof DefaultEntityHandler) {
                JSONArray rows = new JSONArray();
                // Every row of the referred table in the DataObject becomes one child JSON through
                // the child handler's rowToJSON; the rows are not filtered again.
                for (java.util.Iterator<?> it = dobj.getRows(ref.getTableName()); it.hasNext();) {
                    rows.put(((DefaultEntityHandler) ref.getHandlerInstance()).rowToJSON(dobj, (Row) it.next()));
                }
                // An empty result is still put unless the field is marked omit_null.
                if (rows.length() > 0 || !f.getMetaJSON().optBoolean("omit_null")) {
                    bean.put(f.getName(), rows); // one the metadata marks "omit_null" shows only when it has rows (an action's field updates)
                }
            }
        }
        return bean;
    }

    protected EntityBeanObject rowToJSON(DataObject dobj, Row main) throws Exception
    {
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
        String idCol = entity.getIdentifierField().getColumnName();
        Object id = main.get(idCol);
        // an id kept as text (a task closure field's field name) is given as it is
        bean.put("id", id == null ? null : id.toString());
        Map<String, Row> ext = new HashMap<>();
        for (String t : getExtensionTables()) {
            String[] key = getExtensionJoinColumns(t);
            // Extension rows are found by the join column: the id for an ordinary extension table,
            // or the main row's own value when the metadata joins from another column. A table
            // with no row leaves its fields null.
            Row r = dobj.getRow(t, new Criteria(Column.getColumn(t, key[1]), key[0].equals(idCol) ? id : main.get(key[0]), 0));
            if (r != null) {
                ext.put(t, r);
            }
        }
        for (Field f : entity.getFields()) {
            if (!isStoredField(f) && !isReadThroughJoins(f)) {
                continue;
            }
            // A value comes from one of three places: the row reached through the joins, the main
            // row, or the extension row of the field's table.
            Row r = isReadThroughJoins(f) ? getJoinedRow(dobj, main, f.getTableName()) : f.getTableName().equals(entity.getTableName()) ? main : ext.get(f.getTableName());
            Object v = r == null ? null : r.get(f.getColumnName());
            if (v == null && f.getMetaJSON().optBoolean("omit_null")) {
                continue; // a composite value that readers take as present only when set
            }
            if (f.getGroup() != null && !f.isGroupHolder()) {
                // a field of a group shows inside the group's object, when it has a value
                if (v != null) {
                    JSONObject group = bean.optJSONObject(f.getGroup());
                    bean.put(f.getGroup(), (group == null ? new JSONObject() : group).put(f.getName(), toJSONValue(f, v)));
                }
                continue;
            }
            // A null value is still put, as JSONObject.NULL through toJSONValue, so every stored
            // field is present unless marked omit_null.
            bean.put(f.getName(), toJSONValue(f, v));
        }
        // each UDF holder as {udf name: value} from the rows of its additional fields' tables
        for (Field holder : EntityFields.getUDFHolderFields(entity)) {
            // Every UDF holder is always present, possibly empty. Only additional fields whose
            // table has a row get a value.
            JSONObject udfs = new JSONObject();
            for (Field udf : getDynamicFields(holder).values()) {
                Row r = ext.get(udf.getTableName());
                if (r != null && udf.getColumnName() != null) {
                    udfs.put(udf.getName(), toJSONValue(udf, r.get(udf.getColumnName())));
                }
            }
            bean.put(holder.getName(), udfs);
        }
        return bean;
    }

    /** A stored value as the JSON shows it: references as the referred row's partial data, ids and times as strings, dates as {value, display_value}. */
    protected Object toJSONValue(Field f, Object v) throws Exception
    {
        if (v == null) {
            return JSONObject.NULL;
        }
        Entity ref = f.getRefEntity();
        // A single reference becomes the referred record's data through getNameForReferEntity. A
        // collection falls through to the value branches below.
        if (ref != null && !f.isCollection()) {
            Object name = getNameForReferEntity(v, f);
            // A hook that gives the value itself leaves the referred row's partial data to be shown.
            return name instanceof JSONObject ? name : getReferredPartialData(v, f);
        }
        FieldType type = f.getFieldType();
        // Dates and time differences are given in their field type's display form.
        if (FieldType.isDate(type) || type == FieldType.TIMEDIFF) {
            return type.getValueToDisplay(v, f);
        }
        if (type == FieldType.LONG) {
            // Long values are given as text: 1234567890123 becomes "1234567890123".
            return v.toString();
        }
        return v;
    }

    /** The partial data of the referred row (id and name fields); the id alone when that row is gone. */
    protected Object getNameForReferEntity(Object value, Field field) throws Exception
    {
        return getReferredPartialData(value, field);
    }

    private JSONObject getReferredPartialData(Object value, Field field) throws Exception
    {
        Entity ref = field.getRefEntity();
        APIHandler h = ref == null ? null : ref.getHandlerInstance();
        // The referred entity's handler is asked for the partial data of the id, parsed from the
        // stored value's text. A handler that finds nothing, or that is not a
        // PreDefaultEntityHandler, gives {"id": "<value>"}.
        if (h instanceof PreDefaultEntityHandler) {
            EntityBeanObject partial = ((PreDefaultEntityHandler) h).getPartialData(ref, Long.valueOf(value.toString()));
            if (partial != null) {
                return partial;
            }
        }
        return new JSONObject().put("id", value.toString());
    }

    /** The records whose partial data the thread is building, so that references back to them end. */
    private static final ThreadLocal<java.util.Set<String>> PARTIALS_IN_PROGRESS = ThreadLocal.withInitial(java.util.HashSet::new);

    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception
    {
        if (id == null || entity.getTableName() == null) {
            return null;
        }
        APIRequest req = APIContext.getAPIRequest();
        String key = "PARTIAL_" + entity.getName() + "_" + id;
        // Within a call, partial data is cached on the request under "PARTIAL_<entity>_<id>" and a
        // clone is returned, so repeated references cost one read per call and callers may change
        // their copy. Outside a call nothing is cached.
        if (req != null && req.getTransientValue(key) != null) {
            return ((EntityBeanObject) req.getTransientValue(key)).clone();
        }
        DataObject dobj = getEntityDO(id);
        Row main = dobj == null ? null : dobj.getFirstRow(entity.getTableName());
        if (main == null) {
            return null;
        }
        EntityBeanObject partial = EntityBeanObject.getNewBeanObject(entity);
        partial.setId(id);
        partial.setPartialObject(true);
        // PARTIALS_IN_PROGRESS is per thread and uses the same keys as the cache. If record A's
        // partial fields refer to B, whose partial fields refer back to A, the inner read of A
        // finds its key taken. It returns the id-only partial, which is not cached, and the cycle
        // ends.
        if (!PARTIALS_IN_PROGRESS.get().add(key)) {
            return partial; // a reference back to a record whose partial data is being built shows its id
        }
        try {
            for (Field f : EntityFields.getPartialFields(entity)) {
                if (f.getColumnName() == null && f.getDefaultValue() != null) {
                    // a partial field that nothing stores shows its default (a user's picture)
                    partial.put(f.getName(), f.getDefaultValue() instanceof JSONObject ? new JSONObject(f.getDefaultValue().toString()) : f.getDefaultValue());
                }
                // The identifier is already set. Fields neither stored nor read through joins are
                // skipped, after a default has been put for one without a column.
                if (f.isIdentifier() || !isStoredField(f) && !isReadThroughJoins(f)) {
                    continue;
                }
                // one read through the metadata's joins (a user's email_id) from the joined row
                Row r = isReadThroughJoins(f) ? getJoinedRow(dobj, main, f.getTableName()) : f.getTableName().equals(entity.getTableName()) ? main : dobj.getFirstRow(f.getTableName());
                // Unlike rowToJSON, an extension field is read from the DataObject's first row of
                // its table.
                Object v = r == null ? null : r.get(f.getColumnName());
                partial.put(f.getName(), toJSONValue(f, v));
            }
        } finally {
            // The key is removed in finally, so a failure does not leave the record marked for the
            // rest of the thread.
            PARTIALS_IN_PROGRESS.get().remove(key);
        }
        if (req != null) {
            // The cached object is the one just built, and every caller gets a clone of it.
            req.setTransientValue(key, partial);
        }
        return partial.clone();
    }

    public JSONArray getPartialData(Long[] ids) throws Exception
    {
        JSONArray arr = new JSONArray();
        // Ids with no record are dropped, so the array can be shorter than the ids; a null array
        // gives an empty one.
        if (ids != null) {
            for (Long id : ids) {
                EntityBeanObject p = getPartialData(id);
                if (p != null) {
                    arr.put(p);
                }
            }
        }
        return arr;
    }

    /**
     * Called on each bean of a get and of a list before the transformer; empty here.
     */
    public void scopeEntityData(APIRequest apiRequest, EntityBeanObject obj)
    {
    }

    /** Runs the entity's transformer on one bean. */
    protected void transform(EntityBeanObject bean, ListInfo listInfo, APIRequest apiRequest) throws Exception
    {
        EntityTransformer t = entity.getTransformer();
        if (t != null) {
            // Without a transformer the bean is left as it is. The transformer gets a new empty
            // map each time and the call's path.
            t.transformEntityJSON(bean, listInfo, new HashMap<>(), apiRequest == null ? null : apiRequest.navigationInfo);
        }
    }

    // ---------------------------------------------------------------- list

    protected ListInfo getListInfo(APIRequest apiRequest)
    {
        if (apiRequest.inputData == null) {
            // A call without input gets an empty InputData for the entity, kept on the request, so
            // later steps find the same list_info.
            apiRequest.inputData = new InputData(entity);
        }
        return apiRequest.inputData.getListInfo();
    }

    protected Long[] getInputIds(APIRequest apiRequest)
    {
        return apiRequest.inputData == null ? null : apiRequest.inputData.getEntityIDs();
    }

    /** The rows of the list call: criteria of the parent, search, filter and scoping, sorted and paged. */
    public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception
    {
        if (input != null && input.getGroupByFields() != null) {
            // group_by in the list_info switches to the grouped list, which has no paging.
            return getGroupedList(input, apiRequest);
        }
        SelectQuery sq = buildListQuery(input, apiRequest);
        handleSortField(input, sq);
        // The page asks for one row more than row_count: with row_count 10 up to 11 rows are read.
        sq.setRange(getRange(input, true));
        JSONArray rows = converToJSONArray(apiRequest, sq, input);
        boolean hasMore = rows.length() > input.getRowCount();
        if (hasMore) {
            // An extra row means more exist; it is dropped, leaving 10 rows and has_more_rows
            // true.
            rows.remove(rows.length() - 1);
        }
        input.setHasMoreRows(hasMore);
        if (Boolean.TRUE.equals(input.getTotalCount())) {
            // The count runs on a freshly built query with the same criteria, because
            // getTotalCount clears the range of the query it is given.
            input.setTotalCount(getTotalCount(buildListQuery(input, apiRequest)));
        }
        // The list answers under the path field's name when under a path, else the plural.
        String name = apiRequest.navigationInfo != null && apiRequest.navigationInfo.getRefField() != null ? apiRequest.navigationInfo.getRefField().getName() : entity.getPluralName();
        return new ListResponse(name, rows, input, new EntityMessages(), rows.length(), hasMore);
    }

    /**
     * A list grouped by the fields list_info names in group_by (none: all records in one group):
     * a row for each group with the group's values of those fields and, for each required field
     * "field:count", the number of its records that have that field.
     */
    private ListResponse getGroupedList(ListInfo input, APIRequest apiRequest) throws Exception
    {
        List<String> groupBy = input.getGroupByFields();
        List<String> required = input.getRequiredFields() == null ? new ArrayList<String>() : input.getRequiredFields();
        // Required fields are cleared while the rows are read, so whole rows are read. They are
        // restored in finally, which also covers a failure.
        input.setFieldsRequired((List<String>) null);
        JSONArray rows;
        try {
            rows = converToJSONArray(apiRequest, buildListQuery(input, apiRequest), input);
        } finally {
            input.setFieldsRequired(required);
        }
        Map<String, JSONObject> groups = new LinkedHashMap<>();
        // Without group_by the loop starts at -1 with an empty row, so one group exists even for
        // no records. The -1 pass adds nothing to the counts.
        for (int i = groupBy.isEmpty() ? -1 : 0; i < rows.length(); i++) {
            JSONObject row = i < 0 ? new JSONObject() : rows.getJSONObject(i);
            JSONObject key = new JSONObject();
            for (String g : groupBy) {
                key.put(g, row.opt(g));
            }
            // Groups are keyed by the JSON text of their values and kept in the order first seen.
            JSONObject group = groups.computeIfAbsent(key.toString(), k -> key);
            for (String req : required) {
                if (req.endsWith(":count")) {
                    // For "<field>:count" each row whose field is not null adds one. With group_by
                    // ["status"] and three Open rows, two having an owner, "owner:count" gives
                    // {"status": Open, "owner:count": 2}.
                    group.put(req, group.optLong(req) + (i >= 0 && !row.isNull(req.substring(0, req.length() - 6)) ? 1 : 0));
                }
            }
        }
        String name = apiRequest.navigationInfo != null && apiRequest.navigationInfo.getRefField() != null ? apiRequest.navigationInfo.getRefField().getName() : entity.getPluralName();
        // has_more_rows is always false, and the row count is the number of groups.
        return new ListResponse(name, new JSONArray(groups.values()), input, new EntityMessages(), groups.size(), false);
    }

    protected SelectQuery buildListQuery(ListInfo input, APIRequest apiRequest) throws Exception
    {
        SelectQuery sq = getSelectQueryWithoutSelectColumns();
        addSelectColumnsToSelectQuery(sq, input);
        Criteria crit = null;
        Field parentField = getParentField(apiRequest.navigationInfo);
        // Under a path with a parent id, rows must hold it in the parent field's column, in the
        // main table when the field names no table.
        if (parentField != null && parentField.getColumnName() != null && apiRequest.navigationInfo.getParentId() != null) {
            String t = parentField.getTableName() == null ? entity.getTableName() : parentField.getTableName();
            crit = new Criteria(Column.getColumn(t, parentField.getColumnName()), apiRequest.navigationInfo.getParentId(), 0);
        }
        // the handler's scoping sees the parent's criterion and runs before the search criteria (a handler may keep what getSearchCriteria reads)
        sq.setCriteria(andCrit(sq.getCriteria(), crit));
        // Scoping runs on the query after the parent criterion is set on it.
        applyScopingRulesForSelectQuery(sq, apiRequest);
        // a scoping that replaces the criteria (reminders: the user's own) still lists the parent's records alone
        if (crit != null && !holds(sq.getCriteria(), crit)) {
            // holds finds the parent criterion by its text, so it is added again only when the
            // scoping dropped it.
            sq.setCriteria(andCrit(sq.getCriteria(), crit));
        }
        // Search, filter and global search are joined with AND; each may be null, which andCrit
        // passes over.
        crit = getSearchCriteria(input, sq);
        crit = andCrit(crit, getFilterCriteria(sq, input, apiRequest.navigationInfo));
        crit = andCrit(crit, getGlobalSearchCriteria(input, sq));
        // a list shows the records out of trash, and those in it under the entity's trash filter
        String trashFilter = getTrashFilterName();
        // A list whose filter is the trash filter name asks for the trashed records, any other
        // list for the rest. The default criteria are null, so only overriding handlers change the
        // list.
        crit = andCrit(crit, getCriteriaForTrashEntities(trashFilter == null || input == null || !trashFilter.equalsIgnoreCase(input.getFilterName())));
        Criteria existing = sq.getCriteria();
        // Added to whatever criteria the query already has after scoping.
        sq.setCriteria(andCrit(existing, crit));
        return sq;
    }

    /** The criteria of the records in trash or, excluding those, of the others; none when the entity has no trash. */
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria)
    {
        return null;
    }

    /** The name of the list filter that shows the records in trash (those getCriteriaForTrashEntities gives). */
    public String getTrashFilterName()
    {
        return "trash";
    }

    /** True if the criterion is the criteria or one of the terms they join by AND. */
    private static boolean holds(Criteria all, Criteria one)
    {
        // Criteria are compared by their text. Descent goes only through AND nodes that are not
        // negated, so (A AND B) AND C holds B, while A OR B and NOT (A AND B) do not.
        if (all == null || all.toString().equals(one.toString())) {
            return all != null;
        }
        return " AND ".equals(all.getOperator()) && !all.toString().startsWith("NOT (") && (holds(all.getLeftCriteria(), one) || holds(all.getRightCriteria(), one));
    }

    protected static Criteria andCrit(Criteria a, Criteria b)
    {
        // Null-tolerant AND: null and c give c, two nulls give null.
        return a == null ? b : b == null ? a : a.and(b);
    }

    protected Range getRange(ListInfo input, boolean oneMore)
    {
        // The range starts at start_index and asks row_count rows, plus one when asked, so getList
        // can tell whether more rows follow.
        return new Range(input.getStartIndex(), input.getRowCount() + (oneMore ? 1 : 0));
    }

    /** Criteria from search_fields (text fields match anywhere, case-insensitively) and search_criteria. */
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception
    {
        Criteria crit = null;
        if (input == null) {
            return null;
        }
        if (input.getSearchInput() != null) {
            for (ListInfo.SearchInput si : input.getSearchInput()) {
                // A name may carry one dot: "owner.name" searches the owner's name field, while a
                // bare reference searches the referred entity's display field.
                String[] parts = si.getFieldName().split("\\.");
                Field f = EntityFields.getFieldByName(entity, parts[0]);
                // An unknown field, or one without a column, fails the list with 4001 naming it.
                if (f == null || f.getColumnName() == null) {
                    throw new SDPAPIException(4001, si.getFieldName());
                }
                Criteria c;
                // A reference searched by text (not an object, not all digits) joins the referred
                // table under the alias "<field>_s" and matches the value wrapped as "*<text>*" in
                // the chosen sub-field.
                if (f.getRefEntity() != null && !(si.getFieldValueObject() instanceof JSONObject) && !isNumber(si.getFieldValue())) {
                    Entity ref = f.getRefEntity();
                    String sub = parts.length > 1 ? parts[1] : ref.getDisplayFieldName();
                    Field subField = EntityFields.getFieldByName(ref, sub);
                    if (subField == null) {
                        throw new SDPAPIException(4001, si.getFieldName());
                    }
                    String alias = f.getName() + "_s";
                    // The alias keeps this join apart from any other join of the referred table in
                    // the same query.
                    sq.addJoin(new Join(f.getTableName(), ref.getTableName(), new String[] { f.getColumnName() }, new String[] { ref.getIdentifierField().getColumnName() }, f.getTableName(), alias, Join.LEFT_JOIN));
                    c = new Criteria(Column.getColumn(alias, subField.getColumnName()), "*" + si.getFieldValue() + "*", 2, false);
                } else {
                    // Otherwise references and non-text fields use comparator 0, while string and
                    // HTML fields use comparator 2, which getCriteriaForField wraps in *.
                    c = getCriteriaForField(f, si.getFieldValueObject(), f.getRefEntity() != null || f.getFieldType() != FieldType.STRING && f.getFieldType() != FieldType.HTML ? 0 : 2);
                }
                crit = andCrit(crit, c);
            }
        }
        if (input.getSearchRule() != null) {
            // search_criteria is converted on the same query, so joins the conversion needs go
            // onto it.
            crit = andCrit(crit, input.getSearchRule().getAsCriteria(new EntityCriteriaRuleConvertor(entity, sq) {
                @Override
                public Criteria convert(com.calvodex.sdpod.v3api.rule.Operation operation) throws Exception
                {
                    // a field without a column that the handler builds no criteria for (a release role's xpath, which it searches itself) adds none here
                    Object left = operation.getLeftOperand();
                    Field f = left instanceof com.calvodex.sdpod.v3api.rule.Variable ? EntityFields.getFieldByName(entity, ((com.calvodex.sdpod.v3api.rule.Variable) left).getName()) : null;
                    // A field without a column counts only when getCriteriaForField, asked with no
                    // value, builds criteria for it; otherwise the condition adds nothing.
                    return f != null && f.getColumnName() == null && getCriteriaForField(f, null, 0) == null ? null : super.convert(operation);
                }
            }));
        }
        return crit;
    }

    private static boolean isNumber(Object v)
    {
        // True for a Number or text made only of digits: "12" is a number, while "12a", "-5" and
        // "" are not.
        return v instanceof Number || (v != null && v.toString().matches("\\d+"));
    }

    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception
    {
        // The value is first converted to the field's stored type.
        Object stored = FieldTypes.valueOf(field, val);
        Column col = Column.getColumn(field.getTableName(), field.getColumnName());
        if (comparator == 2 || comparator == 3) {
            // Comparators 2 and 3 wrap the value: "disk" becomes "*disk*".
            return new Criteria(col, "*" + stored + "*", comparator, false);
        }
        if (stored instanceof String) {
            // A String value is passed with false as the fourth argument; other types use the
            // three-argument form.
            return new Criteria(col, stored, comparator, false);
        }
        return new Criteria(col, stored, comparator);
    }

    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException
    {
        if (input == null || input.getFilterBy() == null) {
            return null;
        }
        Object c = getCriteriaForFilter(new JSONObject(input.getFilterBy()), entity.getName());
        if (c instanceof JSONObject) {
            // The saved criteria come as a rule in JSON, either an object or an array, parsed by
            // RuleParser onto this query. A value already of type Criteria is used as it is, and
            // null adds nothing.
            return getCriteria(RuleParser.getRule((JSONObject) c), sq);
        }
        return c instanceof JSONArray ? getCriteria(RuleParser.getRule((JSONArray) c), sq) : (Criteria) c;
    }

    /**
     * The criteria of list_info's filter_by: a saved filter's ({"id": ...}) stored search criteria; a
     * request view's ({"name": ...}) criteria for the signed-in user; none for other names (the trash
     * filter, names a handler reads itself).
     */
    protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException
    {
        try {
            if (filterBy.has("id")) {
                // A saved filter's id is looked up through CustomFilterUtil.
                return CustomFilterUtil.getInstance().getFilterCriteriaJSON(filterBy.getLong("id"));
            }
            String name = filterBy.optString("name", null);
            // A named view is only read for the request module, for the current call's user; other
            // names give null.
            return name == null || !"request".equals(module) ? null : HdSelectQueryUtil.getInstance().getViewCriteria(name, APIContext.getAPIRequest().userId);
        } catch (SDPAPIException e) {
            throw e;
        } catch (Exception e) {
            // Any failure other than an SDPAPIException becomes 4001 on filter_by.
            throw new SDPAPIException(4001, "filter_by");
        }
    }

    protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception
    {
        if (input == null || input.getGlobalSearchString() == null || input.getGlobalSearchString().isEmpty()) {
            return null;
        }
        String field = entity.getDisplayFieldName();
        Field f = field == null ? null : entity.getFieldByName(field);
        // The display field must contain the text, wrapped as "*text*". An entity without a
        // display field ignores global search.
        return f == null ? null : new Criteria(Column.getColumn(f.getTableName(), f.getColumnName()), "*" + input.getGlobalSearchString() + "*", 2, false);
    }

    /** Hook for handlers that restrict which rows a user sees; the default adds nothing. */
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
    {
        // The default scoping is applyEntityScope, which is empty here.
        applyEntityScope(query);
    }

    /** Sorts by sort_field (or each of sort_fields), else by id. */
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception
    {
        boolean sorted = false;
        if (input != null && input.getSortFields() != null) {
            for (int i = 0; i < input.getSortFields().length(); i++) {
                JSONObject sf = input.getSortFields().getJSONObject(i);
                Field f = EntityFields.getFieldByName(entity, sf.getString("sort_field"));
                // An unknown entry in sort_fields is skipped without error.
                if (f != null && f.getColumnName() != null) {
                    // Each sort_fields entry adds a column in order: "desc" in any case sorts
                    // descending, anything else ascending.
                    query.addSortColumn(new SortColumn(Column.getColumn(f.getTableName(), f.getColumnName()), !"desc".equalsIgnoreCase(sf.optString("sort_order", "asc"))));
                    sorted = true;
                }
            }
        } else if (input != null && input.getSortField() != null) {
            Field f = EntityFields.getFieldByName(entity, input.getSortField());
            if (f == null || f.getColumnName() == null) {
                // A single sort_field must name a field with a column, else the list fails with
                // 4001 on sort_field.
                throw new SDPAPIException(4001, "sort_field");
            }
            query.addSortColumn(new SortColumn(Column.getColumn(f.getTableName(), f.getColumnName()), input.isAscending()));
            sorted = true;
        }
        if (!sorted) {
            // With nothing sorted, by id, ascending unless the list_info says otherwise; a null
            // list_info sorts ascending. A sort_fields array of only unknown names ends here too.
            query.addSortColumn(new SortColumn(Column.getColumn(entity.getTableName(), entity.getIdentifierField().getColumnName()), input == null || input.isAscending()));
        }
    }

    protected void handleSortField(ListInfo input, DataObject dobj) throws Exception
    {
    }

    /** The list's rows as transformed JSON, one more than the page when there are more. */
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception
    {
        DataObject dobj = DataAccess.get(query);
        JSONArray arr = new JSONArray();
        // For the transformer: under key 0 the header (field names, the id first), then each row's values by id.
        Map<Long, Object[]> byId = new LinkedHashMap<>();
        List<String> header = new ArrayList<>();
        // The header's first name is the identifier field's, then each stored field in field
        // order; key 0 holds it.
        header.add(entity.getIdentifierField().getName());
        for (Field f : entity.getFields()) {
            if (!f.isIdentifier() && isStoredField(f)) {
                header.add(f.getName());
            }
        }
        byId.put(0L, header.toArray());
        List<EntityBeanObject> beans = new ArrayList<>();
        Iterator<?> it = dobj.getRows(entity.getTableName());
        while (it.hasNext()) {
            Row r = (Row) it.next();
            // Each row becomes a bean through rowToJSON and is scoped before its values are
            // collected for the transformer.
            EntityBeanObject bean = rowToJSON(dobj, r);
            scopeEntityData(apiRequest, bean);
            beans.add(bean);
            Object[] values = new Object[header.size()];
            // a row whose id is text (a task closure field's field name) is keyed by its place
            boolean numericId = bean.opt("id").toString().matches("\\d+");
            // A numeric id is used as the row's key; a text id is keyed by the map's size at that
            // point, so the first such row gets 1.
            values[0] = numericId ? bean.getId() : bean.opt("id");
            for (int i = 1; i < values.length; i++) {
                Object value = bean.opt(header.get(i));
                // a reference as its column holds it: the id
                values[i] = value instanceof EntityBeanObject ? ((EntityBeanObject) value).getId() : value;
            }
            byId.put(numericId ? bean.getId() : Long.valueOf(byId.size()), values);
        }
        EntityTransformer t = entity.getTransformer();
        if (t != null) {
            // initListRendering sees every row of the page before the first bean is transformed.
            t.initListRendering(apiRequest, byId);
        }
        for (EntityBeanObject b : beans) {
            // Beans are transformed in row order with the call's list_info.
            transform(b, listInfo, apiRequest);
            arr.put(b);
        }
        return arr;
    }

    /** The number of rows the query gives (without its range). */
    protected long getTotalCount(SelectQuery sq) throws SDPAPIException
    {
        try {
            // The range is cleared on the query passed in, which changes it for the caller as
            // well.
            sq.setRange(null);
            DataObject dobj = DataAccess.get(sq);
            long count = 0;
            // Every matching row is read and counted in memory: 250 matching rows are all fetched
            // to answer 250.
            for (Iterator<?> it = dobj.getRows(entity.getTableName()); it.hasNext(); it.next()) {
                count++;
            }
            return count;
        } catch (com.adventnet.persistence.DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Count of " + entity.getName() + " failed", e);
            // Only a DataAccessException becomes 4000, after being logged; other exceptions pass
            // through.
            throw new SDPAPIException(4000);
        }
    }

    /**
     * The total count of the listed records and each metric the list info asks for as a required
     * field "field:max" (also min, sum, avg, count), under that same key; null when no record has a value.
     */
    public EntityOrRelationshipResponse getMetrics(ListInfo listInfo, APIRequest apiRequest) throws Exception
    {
        List<String> required = listInfo.getRequiredFields();
        SelectQuery sq;
        // Required fields are cleared while the query is built, so their ":max" forms are not
        // taken as columns, and restored in finally.
        listInfo.setFieldsRequired((List<String>) null);
        try {
            sq = buildListQuery(listInfo, apiRequest);
        } finally {
            listInfo.setFieldsRequired(required);
        }
        JSONObject metrics = new JSONObject().put("total_count", getTotalCount(sq));
        DataObject dobj = null;
        for (String req : required == null ? new ArrayList<String>() : required) {
            // The operation is what follows the last colon, lower-cased: "cost:SUM" gives field
            // cost and op sum. A key without a colon is ignored.
            int colon = req.lastIndexOf(':');
            if (colon < 0) {
                continue;
            }
            Field f = EntityFields.getFieldByName(entity, req.substring(0, colon));
            String op = req.substring(colon + 1).toLowerCase();
            // Only stored fields are allowed. An unknown name, or a field read through joins,
            // fails the call with 4001 on the whole key.
            if (f == null || !isStoredField(f)) {
                throw new SDPAPIException(4001, req);
            }
            if (dobj == null) {
                // The rows are read once for all metrics, when the first one needs them.
                dobj = DataAccess.get(sq);
            }
            Double acc = null;
            long n = 0;
            // The first column value of every row of the field's table counts; values that are not
            // numbers, null included, are skipped.
            for (Iterator<?> it = dobj.getRows(f.getTableName()); it.hasNext();) {
                Object v = ((Row) it.next()).get(f.getColumnName());
                if (!(v instanceof Number)) {
                    continue;
                }
                double d = ((Number) v).doubleValue();
                n++;
                // Any op other than max and min, such as sum, avg, count or an unknown one, adds
                // the values up.
                if (acc == null) {
                    acc = d;
                } else if ("max".equals(op)) {
                    acc = Math.max(acc, d);
                } else if ("min".equals(op)) {
                    acc = Math.min(acc, d);
                } else {
                    acc += d;
                }
            }
            Object value;
            if ("count".equals(op)) {
                value = n;
            } else if (acc == null) {
                value = JSONObject.NULL;
            } else if ("avg".equals(op)) {
                value = acc / n;
            } else {
                // With values 2, 3 and 5: max 5, min 2, sum 10, avg 3.3333333333333335, count 3. A
                // whole result is given as a long, so a sum of 10.0 shows as 10. With no numeric
                // values count gives 0 and the others null.
                value = acc == Math.rint(acc) ? (Object) acc.longValue() : acc;
            }
            metrics.put(req, value);
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("metrics");
        // The data is an array holding the one metrics object.
        er.setData(new JSONObject[] { metrics });
        return er;
    }

    // ---------------------------------------------------------------- edit

    /** Edits the entity with the input; a failure is recorded in the call's response. */
    public void edit(APIRequest apiRequest)
    {
        JSONArray items = apiRequest.inputData == null ? null : apiRequest.inputData.getInputArray();
        if (items != null) {
            // an edit of several records (an array of the entity's JSON, each with its id or in the place of its id among the call's): each is edited in turn
            Long[] ids = apiRequest.inputData.getEntityIDs();
            for (int i = 0; i < items.length(); i++) {
                // As in handleEntityOperation's bulk update: each element's "id" wins, else the id
                // at its index. The AuthInfo is cleared, so doEdit builds a new one per record; a
                // failing element is recorded and the next one runs.
                Long id = items.getJSONObject(i).has("id") ? Long.valueOf(items.getJSONObject(i).get("id").toString()) : ids[i];
                apiRequest.inputData = new InputData(new JSONObject().put(entity.getName(), items.getJSONObject(i)), entity, id);
                apiRequest.entityId = id;
                apiRequest.authInfo = null;
                edit(apiRequest);
            }
            return;
        }
        // Only when the path has no id and the input holds an array under the entity's name, such
        // as {"<entity>": [{"id": 1, ..}, {"id": 2, ..}]}.
        JSONObject given = apiRequest.inputData == null || apiRequest.entityId != null ? null : apiRequest.inputData.getInputJSON();
        if (given != null && given.optJSONArray(entity.getName()) != null) {
            // an edit of several records given as {entity: [..]}, each bean with its id (a handler may have set it): each is edited in turn, the whole input kept
            for (EntityBeanObject bean : apiRequest.inputData.getBeanObjectArrayInInput()) {
                // A bean without "id" sets the id to null.
                apiRequest.entityId = bean.has("id") ? Long.valueOf(bean.get("id").toString()) : null;
                apiRequest.inputData.setEntityId(apiRequest.entityId);
                // Each bean becomes the input's current bean while the whole input stays, so hooks
                // reading the input see every element.
                apiRequest.inputData.setCurrentBeanObject(bean);
                apiRequest.authInfo = null;
                try {
                    doEdit(apiRequest);
                } catch (Exception e) {
                    recordFailure(apiRequest, e);
                }
            }
            return;
        }
        try {
            doEdit(apiRequest);
        } catch (Exception e) {
            recordFailure(apiRequest, e);
        }
    }

    private void doEdit(APIRequest apiRequest) throws Exception
    {
        // Only the first input id is edited; several records need one of the array forms above.
        Long[] ids = getInputIds(apiRequest);
        if (ids == null || ids.length == 0) {
            throw new SDPAPIException(4007, "id");
        }
        EntityMessages em = new EntityMessages(ids[0]);
        Long id = ids[0];
        DataObject dobj = getEntityDO(id);
        // A missing record, or one under another parent than the path's, fails with 4007.
        if (dobj == null || dobj.getFirstRow(entity.getTableName()) == null || !isInParent(dobj, apiRequest.navigationInfo)) {
            throw new SDPAPIException(4007, "id");
        }
        // from a copy: a handler may take rows out of what it converts (a support group its escalations)
        EntityBeanObject oldBean = convertToJSON(apiRequest, (DataObject) dobj.clone());
        // The old bean is read-only, so hooks and listeners cannot change what diffs and history
        // compare against.
        oldBean.markreadonly(true);
        if (apiRequest.inputData.getInputJSON() == null && apiRequest.inputData.isCustomOperation()) {
            // an operation given no input that edits the record (a solution's expire) edits it with an empty input, or with the bean it set
            EntityBeanObject set = apiRequest.inputData.getCurrentBeanObject();
            apiRequest.inputData = InputData.getInputDataForCustomOperation(new JSONObject(), entity, id);
            apiRequest.inputData.setCurrentBeanObject(set);
        }
        EntityBeanObject newBean = apiRequest.inputData.getCurrentBeanObject();
        if (newBean == null) {
            throw new SDPAPIException(4012, entity.getName());
        }
        // The id is set on the input bean, overriding any id in its body.
        newBean.setId(id);
        newBean.setParentInfo(apiRequest.navigationInfo);
        if (apiRequest.authInfo == null) {
            apiRequest.authInfo = newAuthInfo(apiRequest);
        }
        apiRequest.authInfo.oldBean = oldBean;
        // This first diff holds what the caller changed and is used to refuse non-editable fields.
        // Sending a non-editable field's unchanged value passes, since it changes nothing.
        Map<String, FieldDiff> diff = getInputDiff(oldBean, newBean);
        // A field the handler names non-editable for this record may not be changed.
        JSONArray nonEditable = getNonEditableFields(id, oldBean, "edit");
        for (int i = 0; nonEditable != null && i < nonEditable.length(); i++) {
            if (diff.containsKey(nonEditable.optString(i))) {
                // The first such key in the list fails the edit with 4001 naming it.
                throw new SDPAPIException(4001, nonEditable.optString(i));
            }
        }
        // The validator sees the whole record as it will be: the stored values with the input over them.
        newBean.fillMissingFrom(oldBean);
        newBean.fillDefaultValues();
        DefaultEntityValidator validator = entity.getValidator();
        // The same three validator steps as in add, now given the old bean and the diff.
        validator.validateAndPreProcess(oldBean, newBean);
        validator.validate(diff, newBean, apiRequest);
        validator.preProcess(diff, newBean);
        for (String k : oldBean.keySet()) {
            // A key present in both beans, not given by the caller but now different, is marked
            // given. The values are compared as one-key JSON objects with similar().
            if (newBean.has(k) && !newBean.getTrackedJSONKeys().contains(k) && !new JSONObject().put(k, oldBean.get(k)).similar(new JSONObject().put(k, newBean.get(k)))) {
                // a stored value the validator changed in the bean (a support group's escalations pruned to its technicians) is written as given
                newBean.insertTrackedKey(k);
            }
        }
        // The diff is taken again, so listeners and history see the validator's changes.
        diff = getInputDiff(oldBean, newBean);

        EntityEvent event = new EntityEvent(EventType.UPDATE, entity, apiRequest, oldBean, newBean, diff);
        event.setEntityMessages(em);
        fireBefore(event);
        // Records given with this one are written after the before-listeners and before this
        // record's rows.
        saveRecordsGivenWith(newBean, apiRequest);

        // oldDO is read fresh, after the listeners and the saved records, as history's old state;
        // dobj, read at the start, is the one updated.
        DataObject oldDO = getEntityDO(id);
        updateDOForEdit(apiRequest, dobj);
        // History reads the changes from the updated DataObject's pending writes.
        DataObject updatedDO = (DataObject) dobj.clone();
        // Writes the rows marked updated or added and the mapping rows replaced in dobj.
        DataAccess.update(dobj);
        // Collections stored with the record are replaced after the main update.
        writeCollectionRows(newBean, id, dobj, true, apiRequest);
        DataObject newDO = getEntityDO(id);
        EntityBeanObject resultJSON = get(id, newDO);
        // History compares oldDO with the clone taken before the update, and hands the diffs on to
        // the parent's history under a path.
        List<FieldDiff> hist = addHistoryForOperation(id, "edit", null, updatedDO, oldDO, apiRequest.navigationInfo, oldBean, resultJSON);
        dropHistoryRowsTakenOut(updatedDO);
        // The edit's hook for HTML content; empty here.
        handleHTMLContent(resultJSON, newDO, apiRequest, diff);
        populateSystemLog(resultJSON, EntityOperation.UPDATE, diff);

        // After-listeners see the stored record merged with input-only values, and the diff
        // carries stored ids for references named without one.
        event.new_beanobj = mergeBeans(newBean, resultJSON);
        putStoredRefIds(diff, resultJSON);
        fireAfter(event);
        fireAll(EventType.UPDATE, java.util.Collections.singletonList(event));

        // The record is read again after the listeners, so their changes show in the answer.
        EntityBeanObject out = get(id, getEntityDO(id));
        transform(out, null, apiRequest);
        apiRequest.er.setData(out);
        apiRequest.er.addMessages(em);
    }

    /** The fields the input changes: each user-given key whose value differs from the old bean's. */
    protected Map<String, FieldDiff> getInputDiff(EntityBeanObject oldBean, EntityBeanObject newBean)
    {
        Map<String, FieldDiff> diff = new LinkedHashMap<>();
        // Only user-given keys count, so defaults and values filled in from the old bean are not
        // changes.
        for (String key : newBean.getTrackedJSONKeys()) {
            Object oldV = oldBean == null ? null : oldBean.opt(key);
            Object newV = newBean.opt(key);
            Field f = entity.getFieldByName(key);
            if (f != null && f.isUDFFieldHolder()) {
                putUDFDiff(diff, f, oldV, newV);
            } else if (!sameValue(oldV, newV)) {
                // Reference values are stored in the diff as their ids.
                diff.put(key, new FieldDiff(key, refId(f, oldV), refId(f, newV)).setField(f));
            }
        }
        return diff;
    }

    /** The changes of a UDF holder's values, each under its additional field's name (udf_pick_301) with the holder. */
    private static void putUDFDiff(Map<String, FieldDiff> diff, Field holder, Object oldV, Object newV)
    {
        JSONObject olds = oldV instanceof JSONObject ? (JSONObject) oldV : new JSONObject();
        JSONObject news = newV instanceof JSONObject ? (JSONObject) newV : new JSONObject();
        // Only the new values' keys are compared, so a key dropped from the input is no change.
        for (String key : news.keySet()) {
            if (!sameValue(olds.opt(key), news.opt(key))) {
                // Each entry is keyed by the additional field's name and carries the holder's name
                // beside it.
                diff.put(key, new FieldDiff(key, holder.getName(), olds.opt(key), news.opt(key)));
            }
        }
    }

    /** A reference field's value in a diff is the referred record's id (as the hooks read it); other values stay as given. */
    /** A reference the input named without its id is known by it once stored: the diff takes the stored record's. */
    private static void putStoredRefIds(Map<String, FieldDiff> diff, EntityBeanObject stored)
    {
        for (Map.Entry<String, FieldDiff> e : diff.entrySet()) {
            Field f = e.getValue().getField();
            Object v = e.getValue().getNewValue();
            // Only single references whose new value named no id qualify. An input {"name": "Sam"}
            // gets the stored record's id, say 17, so after-listeners compare ids.
            if (stored != null && f != null && f.getRefEntity() != null && !f.isCollection() && v instanceof JSONObject && !((JSONObject) v).has("id")) {
                e.setValue(new FieldDiff(e.getKey(), e.getValue().getOldValue(), refId(f, stored.opt(e.getKey()))).setField(f));
            }
        }
    }

    private static Object refId(Field f, Object v)
    {
        // Only a single reference given as an object with an id changes: {"id": "17"} becomes 17L.
        // Collections, bare values and objects without an id stay as they are.
        if (f != null && f.getRefEntity() != null && !f.isCollection() && v instanceof JSONObject && ((JSONObject) v).has("id")) {
            return Long.valueOf(((JSONObject) v).get("id").toString());
        }
        return v;
    }

    private static boolean sameValue(Object a, Object b)
    {
        Object x = comparable(a);
        Object y = comparable(b);
        // Both sides are reduced by comparable first, so null and JSONObject.NULL are the same,
        // and a value compares equal to its text.
        return x == null ? y == null : x.equals(y);
    }

    private static Object comparable(Object v)
    {
        if (v == null || JSONObject.NULL.equals(v)) {
            return null;
        }
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            // An object's id comes first, then its "value" (a date's {value, display_value}), then
            // its whole JSON text.
            if (o.has("id")) {
                return o.opt("id").toString();
            }
            if (o.has("value")) {
                return o.opt("value").toString();
            }
            return o.toString();
        }
        // Anything else compares as its toString, so 1, 1L and "1" all give "1".
        return v.toString();
    }

    /** Sets the columns of the existing rows from the input bean's user-given fields. */
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
    {
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        Row main = dobj.getFirstRow(entity.getTableName());
        Object id = main.get(entity.getIdentifierField().getColumnName());
        Map<String, Row> rows = new HashMap<>();
        rows.put(entity.getTableName(), main);
        List<Row> added = new ArrayList<>();
        Map<Field, Object> values = new LinkedHashMap<>();
        for (Field f : entity.getFields()) {
            boolean grouped = f.getGroup() != null && !f.isGroupHolder();
            // A field is written when it is stored, the caller gave it or its group, and the bean
            // holds it. Values the validator filled in are only written when doEdit marked them
            // given.
            if (isStoredField(f) && bean.getTrackedJSONKeys().contains(grouped ? f.getGroup() : f.getName()) && givesField(bean, f)) {
                values.put(f, fieldValue(bean, f));
            }
        }
        // Adds the additional fields of holders the input gave.
        values.putAll(getGivenUDFValues(bean, true));
        for (Map.Entry<Field, Object> e : values.entrySet()) {
            Field f = e.getKey();
            Row r = rows.get(f.getTableName());
            if (r == null) {
                // A table with no row among those already collected is looked up in the
                // DataObject. If still missing, a new row tied to the id by the extension column
                // is made and later added instead of updated.
                r = dobj.getFirstRow(f.getTableName());
                if (r == null) {
                    r = new Row(f.getTableName());
                    r.set(getExtensionColumn(f.getTableName()), id);
                    added.add(r);
                }
                rows.put(f.getTableName(), r);
            }
            r.set(f.getColumnName(), toStoredValue(f, e.getValue()));
        }
        // Mapping rows are replaced inside the same DataObject, so they go out in the same update.
        writeMappingRows(bean, main, dobj, true);
        Map<String, Row> autoRows = new HashMap<>();
        // Auto values are collected in scratch rows, and on edit only those starting with
        // "updated" are set.
        setAutoValues(autoRows, apiRequest, false);
        for (Map.Entry<String, Row> e : autoRows.entrySet()) {
            // Each scratch row's columns are copied onto the record's row of that table; a table
            // with no row in the DataObject gets none.
            Row target = rows.get(e.getKey()) != null ? rows.get(e.getKey()) : dobj.getFirstRow(e.getKey());
            if (target != null) {
                for (String c : e.getValue().getChangedColumns()) {
                    target.set(c, e.getValue().get(c));
                }
                rows.put(e.getKey(), target);
            }
        }
        for (Row r : rows.values()) {
            // Rows found in the DataObject are marked updated, and rows made here are added.
            if (!added.contains(r)) {
                dobj.updateRow(r);
            }
        }
        for (Row r : added) {
            dobj.addRow(r);
        }
    }

    protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception
    {
    }

    protected void processInlineMediaFiles(EntityBeanObject entityJSON, Long entityId, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception
    {
    }

    public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception
    {
        // The default allows no copy of inline media.
        return false;
    }

    // ---------------------------------------------------------------- delete

    /** Deletes each id given; the failure of an id is recorded in the response. */
    public APIResult delete(APIRequest apiRequest)
    {
        try {
            // As with get, a failure of the call as a whole is recorded and a result returned.
            return doDelete(apiRequest);
        } catch (Exception e) {
            recordFailure(apiRequest, e);
            return new APIResult(apiRequest.er);
        }
    }

    private APIResult doDelete(APIRequest apiRequest) throws Exception
    {
        Long[] ids = getInputIds(apiRequest);
        if (ids == null || ids.length == 0) {
            throw new SDPAPIException(4007, "id");
        }
        EntityOrRelationshipResponse er = apiRequest.er;
        List<EntityEvent> events = new ArrayList<>();
        // Each id is deleted on its own. An SDPAPIException for one id goes into that id's
        // messages and the next id runs; any other exception ends the whole delete.
        for (Long id : ids) {
            EntityMessages em = new EntityMessages(id);
            try {
                DataObject dobj = getEntityDO(id);
                if (dobj == null || dobj.getFirstRow(entity.getTableName()) == null || !isInParent(dobj, apiRequest.navigationInfo)) {
                    throw new SDPAPIException(4007, "id");
                }
                EntityBeanObject bean = convertToJSON(apiRequest, dobj);
                // The bean is read-only, so listeners cannot change the deleted record's state.
                bean.markreadonly(true);
                // Listeners of a delete read the deleted record as the old bean and as the new one.
                EntityEvent event = new EntityEvent(EventType.DELETE, entity, apiRequest, bean, bean, null);
                event.setEntityMessages(em);
                // Before-listeners may refuse one id by throwing an SDPAPIException; handleDelete
                // then writes the deletion.
                fireBefore(event);
                handleDelete(dobj, apiRequest, bean);
                if (isHistoryToBeCapturedForDelete()) {
                    // History gets the old DataObject and the old bean; the new ones are null.
                    addHistoryForOperation(id, "delete", null, null, dobj, apiRequest.navigationInfo, bean, null);
                }
                event.deleteSuccess = true;
                populateSystemLog(bean, EntityOperation.DELETE, null);
                fireAfter(event);
                events.add(event);
            } catch (SDPAPIException ex) {
                em.addFailure(ex);
            }
            // Messages are added for every id, success or failure.
            er.addMessages(em);
        }
        // The ALL-policy listener methods get the last successful event once for the whole call,
        // and none run when every id failed.
        fireAll(EventType.DELETE, events);
        return new APIResult(er);
    }

    /** Deletes the entity's rows (and its extension tables' and mapping collections' rows). */
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception
    {
        for (Field f : entity.getFields()) {
            if (isMappingCollection(f)) {
                // Null criteria drop every row of the mapping table held in the DataObject.
                // readRowsKeptApart filled it with this record's rows.
                entityDO.deleteRows(f.getTableName(), (Criteria) null);
            }
        }
        for (String t : getExtensionTables()) {
            // Only extension tables joined on the id column are removed. One joined from another
            // column of the main row holds a record of its own, which stays.
            if (!getExtensionJoinColumns(t)[0].equals(entity.getIdentifierField().getColumnName())) {
                continue; // the record it links stays (an association's task template)
            }
            List<Row> rows = new ArrayList<>();
            // Rows are gathered into a list before any is deleted, so the deletions do not run
            // while the DataObject's rows are being iterated.
            for (Iterator<?> it = entityDO.getRows(t); it.hasNext();) {
                rows.add((Row) it.next());
            }
            for (Row r : rows) {
                entityDO.deleteRow(r);
            }
        }
        entityDO.deleteRow(entityDO.getFirstRow(entity.getTableName()));
        // One update writes all the deletions, the main row's included.
        DataAccess.update(entityDO);
    }

    public Criteria getCriteriaForDelete() throws Exception
    {
        return null;
    }

    protected boolean isHistoryToBeCapturedForDelete()
    {
        // By default deletes reach history only for entities naming a parent entity.
        return entity.getParentEntityName() != null;
    }

    public boolean isValidEntity(Long[] ids) throws Exception
    {
        // Every id must exist; the first missing one gives false, and an empty array gives true.
        // The path's parent is not checked.
        for (Long id : ids) {
            DataObject dobj = getEntityDO(id);
            if (dobj == null || dobj.getFirstRow(entity.getTableName()) == null) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- trash

    protected boolean isTrashable()
    {
        return entity.isTrashable();
    }

    protected void moveToTrash(APIRequest request)
    {
        try {
            setTrashState(request, true);
        } catch (Exception e) {
            // The method declares no checked exceptions, so a checked failure is wrapped.
            // handleAPICall records the wrapped cause as the call's failure.
            throw unchecked(e);
        }
    }

    protected void restoreFromTrash(APIRequest request)
    {
        try {
            setTrashState(request, false);
        } catch (Exception e) {
            throw unchecked(e);
        }
    }

    /** Moves the given ids to or from trash through the entity's "is_trashed"/"deleted_time" fields. */
    private void setTrashState(APIRequest request, boolean trash) throws Exception
    {
        if (!isTrashable()) {
            // An entity that is not trashable fails with 4007 naming the operation.
            throw new SDPAPIException(4007, request.convenienceOperationName);
        }
        Map<Long, Pair<EntityBeanObject, DataObject>> data = new LinkedHashMap<>();
        Map<Long, EntityMessages> messages = new LinkedHashMap<>();
        Long[] ids = getInputIds(request);
        if (ids == null) {
            // The ids come from the input, else from the path. With neither, nothing is changed
            // and no messages are added.
            ids = request.entityId == null ? new Long[0] : new Long[] { request.entityId };
        }
        for (Long id : ids) {
            DataObject dobj = getEntityDO(id);
            EntityMessages em = new EntityMessages(id);
            messages.put(id, em);
            if (dobj == null || dobj.getFirstRow(entity.getTableName()) == null) {
                // A missing id gets a failure message and is skipped; the others still go on.
                em.addFailure(new SDPAPIException(4007, "id"));
                continue;
            }
            // The bean read now is the old state handed to the listeners.
            data.put(id, Pair.of(convertToJSON(request, dobj), dobj));
        }
        // Messages are added only after handleTrash, so it can add to each id's messages.
        handleTrash(data, messages, request, trash);
        for (EntityMessages em : messages.values()) {
            request.er.addMessages(em);
        }
    }

    protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest apiRequest, boolean moveToTrash) throws Exception
    {
        Field trashed = entity.getFieldByName("is_trashed");
        Field deletedTime = entity.getFieldByName("deleted_time");
        for (Map.Entry<Long, Pair<EntityBeanObject, DataObject>> e : entityData.entrySet()) {
            DataObject dobj = e.getValue().getRight();
            Row row = dobj.getFirstRow(entity.getTableName());
            // Only fields in the main table are set: is_trashed to the move's direction, and
            // deleted_time to now on a move or null on a restore.
            if (trashed != null && entity.getTableName().equals(trashed.getTableName())) {
                row.set(trashed.getColumnName(), moveToTrash);
            }
            if (deletedTime != null && entity.getTableName().equals(deletedTime.getTableName())) {
                row.set(deletedTime.getColumnName(), moveToTrash ? Long.valueOf(System.currentTimeMillis()) : null);
            }
            dobj.updateRow(row);
            // Each record is written in its own update.
            DataAccess.update(dobj);
            // Listeners get MARKED_AS_DELETED for a move and UPDATE for a restore, with the record
            // read after the write as the new bean. No before-listeners run.
            EventType type = moveToTrash ? EventType.MARKED_AS_DELETED : EventType.UPDATE;
            EntityEvent event = new EntityEvent(type, entity, apiRequest, e.getValue().getLeft(), get(e.getKey()), null);
            event.setEntityMessages(entitymesages.get(e.getKey()));
            fireAfter(event);
        }
    }

    protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException
    {
        Field deleted = entity.getFieldByName("is_deleted");
        // An entity without an is_deleted field is left as is. Ids with no row are skipped.
        if (deleted == null) {
            return;
        }
        try {
            for (Long id : ids) {
                DataObject dobj = getEntityDO(id);
                Row row = dobj == null ? null : dobj.getFirstRow(entity.getTableName());
                if (row != null) {
                    row.set(deleted.getColumnName(), Boolean.TRUE);
                    dobj.updateRow(row);
                    DataAccess.update(dobj);
                }
            }
        } catch (SDPAPIException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Marking " + entity.getName() + " deleted failed", e);
            // Any failure other than an SDPAPIException is logged and becomes 4000.
            throw new SDPAPIException(4000);
        }
    }

    // ---------------------------------------------------------------- listeners

    protected void fireBefore(EntityEvent event) throws Exception
    {
        for (EntityListener l : entity.getListeners()) {
            // Listeners run in the entity's order, and the first exception stops the rest and the
            // operation.
            l.beforeDBEvent(event);
        }
    }

    protected void fireAfter(EntityEvent event) throws Exception
    {
        for (EntityListener l : entity.getListeners()) {
            // For each listener, afterDBEvent first, then its methods annotated for this event
            // type with policy EACH.
            l.afterDBEvent(event);
            invokeAnnotated(l, event, PolicyType.EACH);
        }
    }

    /** Calls the listeners' methods marked for all entities of the call, once per call. */
    protected void fireAll(EventType type, List<EntityEvent> events) throws Exception
    {
        if (events.isEmpty()) {
            return;
        }
        for (EntityListener l : entity.getListeners()) {
            // Only the last event is passed: a delete of ids 3, 4 and 5 gives the ALL methods the
            // event of 5.
            invokeAnnotated(l, events.get(events.size() - 1), PolicyType.ALL);
        }
    }

    private void invokeAnnotated(EntityListener l, EntityEvent event, PolicyType policy) throws Exception
    {
        // getMethods lists public methods, inherited ones included. A method must carry
        // @ListenerEvent with this type and policy and take exactly one parameter.
        for (Method m : l.getClass().getMethods()) {
            ListenerEvent le = m.getAnnotation(ListenerEvent.class);
            if (le != null && le.eventType() == event.getType() && le.policyType() == policy && m.getParameterCount() == 1) {
                try {
                    m.invoke(l, event);
                } catch (java.lang.reflect.InvocationTargetException ite) {
                    if (ite.getCause() instanceof Exception) {
                        // An exception thrown inside the method is unwrapped and rethrown as
                        // itself. A cause that is not an Exception leaves the
                        // InvocationTargetException to be thrown.
                        throw (Exception) ite.getCause();
                    }
                    throw ite;
                }
            }
        }
    }

    // ---------------------------------------------------------------- metainfo

    /** {name, display_name, fields: {field: meta}} of the fields the call may see. */
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception
    {
        JSONObject meta = new JSONObject();
        meta.put("name", entity.getName());
        meta.put("display_name", entity.getDisplayValue());
        meta.put("display_name_plural", entity.getPluralName());
        JSONObject fields = new JSONObject();
        for (Field f : entity.getFields()) {
            // Internal fields never show; includeFieldInMetainfo, true here, may hide more.
            if (f.isInternal() || !includeFieldInMetainfo(f, apiRequest.inputData, apiRequest.navigationInfo)) {
                continue;
            }
            JSONObject fm = f.getMetaInfo(apiRequest.reqPath, null);
            // the fields of the record a reference names, those the handler includes (a criteria's sub-fields)
            JSONObject children = new JSONObject();
            // Child fields are only listed for single references. includeChildFields is false
            // here, so by default none are.
            for (Field cf : f.isCollection() || f.getRefEntity() == null ? new ArrayList<Field>() : f.getRefEntity().getFields()) {
                if (!cf.isInternal() && includeChildFields(f, cf, apiRequest.inputData)) {
                    children.put(cf.getName(), cf.getMetaInfo(apiRequest.reqPath, null));
                }
            }
            // a UDF holder lists the additional fields the call may see, as a group lists its own
            for (Field udf : f.isUDFFieldHolder() ? getDynamicFields(f).values() : new ArrayList<Field>()) {
                if (includeFieldInMetainfo(udf, apiRequest.inputData, apiRequest.navigationInfo)) {
                    JSONObject um = udf.getMetaInfo(apiRequest.reqPath, null);
                    // Custom attributes of each additional field are laid over its metadata.
                    JSONObject uc = getCustomAttributesForField(udf, false, apiRequest);
                    for (String k : uc == null ? new JSONObject().keySet() : uc.keySet()) {
                        um.put(k, uc.get(k));
                    }
                    children.put(udf.getName(), um);
                }
            }
            // A UDF holder always gets "fields", even an empty one; other fields only when they
            // have children.
            if (children.length() > 0 || f.isUDFFieldHolder()) {
                fm.put("fields", children);
            }
            JSONObject custom = getCustomAttributesForField(f, false, apiRequest);
            if (custom != null) {
                for (String k : custom.keySet()) {
                    // Custom attributes override the metadata's keys of the same name.
                    fm.put(k, custom.get(k));
                }
            }
            fields.put(f.getName(), fm);
        }
        meta.put("fields", fields);
        return meta;
    }

    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo)
    {
        return true;
    }

    /** Whether the metainfo of a reference lists a field of the record it names; none unless the handler says so. */
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData)
    {
        return false;
    }

    protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest)
    {
        return null;
    }

    protected JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper)
    {
        JSONArray arr = new JSONArray();
        // By default the non-editable list is every field the metadata marks not editable,
        // whatever the record.
        for (Field f : entity.getFields()) {
            if (!f.isEditable()) {
                arr.put(f.getName());
            }
        }
        return arr;
    }

    protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception
    {
        return new JSONArray();
    }

    // ---------------------------------------------------------------- allowed values

    /** The fields whose allowed values an allowed-values call gives: the reference and selectable fields. */
    protected String[] getFieldsForAllowedValues()
    {
        List<String> names = new ArrayList<>();
        for (Field f : entity.getFields()) {
            // Single fields that are not internal or the identifier, and that refer to an entity
            // or carry allowed values.
            if (!f.isInternal() && !f.isIdentifier() && (f.getRefEntityName() != null || f.getAllowedValues() != null) && !f.isCollection()) {
                names.add(f.getName());
            }
        }
        return names.toArray(new String[0]);
    }

    protected List<Field> getFieldListToGenerateAllowedValues(EntityBeanObject entityJSON, Long entityID) throws Exception
    {
        List<Field> fields = new ArrayList<>();
        for (String n : getFieldsForAllowedValues()) {
            Field f = entity.getFieldByName(n);
            if (f != null) {
                fields.add(f);
            }
        }
        return fields;
    }

    /** Fills the allowed values of one field of this entity into the response. */
    protected AllowedValues fillAllowedValueForField(InputData inputData, Long id, Entity entity, Field field, EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws SDPAPIException
    {
        // The response passed in is filled when it is an AllowedValues, else a new one.
        AllowedValues av = er instanceof AllowedValues ? (AllowedValues) er : new AllowedValues("allowed_values");
        // A fixed list from the metadata is used as it is, but only for a field that refers to no
        // entity.
        if (field.getAllowedValues() != null && field.getRefEntity() == null) {
            av.addAllowedValues(field.getName(), field.getAllowedValues());
            return av;
        }
        Entity ref = field.getRefEntity();
        if (ref == null) {
            // A field with neither allowed values nor a referred entity fails with 4001 naming it.
            throw new SDPAPIException(4001, field.getName());
        }
        APIHandler h = ref.getHandlerInstance();
        if (!(h instanceof EntityHandler)) {
            // A referred handler that is not an EntityHandler adds nothing, without error.
            return av;
        }
        // The call's list_info narrows and pages the referred rows.
        ListInfo li = inputData != null && inputData.listInfoObj != null ? inputData.listInfoObj : new ListInfo();
        AllowedValues refValues;
        try {
            refValues = ((EntityHandler) h).getAllowedValues(entity, field, id, thisEntityJSON, null, li);
        } catch (SDPAPIException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Allowed values of " + field + " failed", e);
            // Any failure other than an SDPAPIException is logged and becomes 4000.
            throw new SDPAPIException(4000);
        }
        // Only the field's own key is taken from the referred handler's answer; an answer without
        // it gives an empty array.
        av.addAllowedValues(field.getName(), refValues.getAllowedValuesAsJSON().optJSONArray(field.getName()) != null
                ? refValues.getAllowedValuesAsJSON().getJSONArray(field.getName()) : new JSONArray());
        return av;
    }

    /**
     * The rows of this entity that a field of the referring entity may refer to, as partial data:
     * the base criteria, changed by the hook, plus the search of the list_info.
     */
    @Override
    public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, ListInfo listInfo) throws Exception
    {
        APIRequest req = APIContext.getAPIRequest();
        SelectQuery sq = getSelectQueryWithoutSelectColumns();
        addSelectColumnsToSelectQuery(sq, listInfo);
        ArrayList<Join> joins = new ArrayList<>();
        Criteria crit = getBaseCriteriaForAllowedValues(null, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, req);
        // The base criteria come first, then the hook that may narrow them and add joins. The
        // joins go onto the query before the search criteria are built on it.
        crit = modifyCriteriaForReferEntityAllowedValues(crit, referringEntity, referringEntityId, referringField, thisEntityJSON, currentValueInDB, joins, req);
        for (Join j : joins) {
            sq.addJoin(j);
        }
        crit = andCrit(crit, getSearchCriteria(listInfo, sq));
        sq.setCriteria(crit);
        handleSortField(listInfo, sq);
        if (listInfo != null) {
            // The page asks no extra row, unlike a list.
            sq.setRange(getRange(listInfo, false));
        }
        DataObject dobj = DataAccess.get(sq);
        JSONArray values = new JSONArray();
        for (Iterator<?> it = dobj.getRows(entity.getTableName()); it.hasNext();) {
            Row r = (Row) it.next();
            Object id = r.get(entity.getIdentifierField().getColumnName());
            // Each row's id is turned into partial data, one cached read per id within a call.
            EntityBeanObject p = getPartialData(Long.valueOf(id.toString()));
            if (p != null) {
                values.put(p);
            }
        }
        AllowedValues av = new AllowedValues("allowed_values");
        // Keyed by the referring field's name, as fillAllowedValueForField reads it.
        av.addAllowedValues(referringField.getName(), values);
        return av;
    }

    /** The criteria handlers narrow with and(): when none is given, the empty one (every row). */
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception
    {
        return crit == null ? new Criteria() : crit;
    }

    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
    {
        // This overload returns what it was given, null included; getCriteriaForAllowedValues
        // passes null.
        return crit;
    }

    protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception
    {
        return getBaseCriteriaForAllowedValues(null, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, new ArrayList<>(), apiRequest);
    }

    /** Hook: the referred entity's handler narrows the rows a referring field may take. */
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
    {
        return baseCrit;
    }

    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception
    {
        // Delegates to the overload that takes a joins list, so an override of that one serves
        // both. Joins added through this path are not used.
        return modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, referringEntityId, referringField, referEntJSON, currentValueInDB, new ArrayList<Join>(), apiRequest);
    }

    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Field referringField, Object referEntData, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
    {
        return baseCrit;
    }

    /**
     * The id of the row a referring field names ({"id": ..} or by its name field), when that row
     * is among the allowed values (or is the value already stored); null otherwise.
     */
    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception
    {
        if (thisEntityJSON == null) {
            return null;
        }
        APIRequest req = APIContext.getAPIRequest();
        Field idField = entity.getIdentifierField();
        Criteria crit;
        // An id wins over a name, and a JSON null id counts as no id.
        String idStr = thisEntityJSON.has("id") && !thisEntityJSON.isNull("id") ? thisEntityJSON.get("id").toString() : null;
        if (idStr != null) {
            if (!idStr.matches("\\d+")) {
                // A non-digit id such as "abc" or "-1" names nothing and gives null.
                return null;
            }
            Long id = Long.valueOf(idStr);
            if (id.equals(currentValueInDB)) {
                // The value already stored is accepted without a query, even when it is no longer
                // among the allowed values.
                return id;
            }
            crit = new Criteria(Column.getColumn(entity.getTableName(), idField.getColumnName()), id, 0);
        } else {
            String nameField = entity.getDisplayFieldName();
            if (!thisEntityJSON.has(nameField) && thisEntityJSON.has("internal_name") && entity.getFieldByName("internal_name") != null) {
                // a row named by its internal name (e.g. a release role as the release's pickup names it)
                nameField = "internal_name";
            }
            Field nf = nameField == null ? null : entity.getFieldByName(nameField);
            Object name = nf == null ? null : thisEntityJSON.opt(nameField);
            if (name == null || JSONObject.NULL.equals(name)) {
                // With neither an id nor a name, nothing is named and the answer is null.
                return null;
            }
            // The name is matched against the name field's column with comparator 0 and false as
            // the fourth argument.
            crit = new Criteria(Column.getColumn(nf.getTableName(), nf.getColumnName()), name.toString(), 0, false);
        }
        ArrayList<Long> current = new ArrayList<>();
        if (currentValueInDB != null) {
            current.add(currentValueInDB);
        }
        ArrayList<Join> joins = new ArrayList<>();
        // The allowed-values criteria are built with the stored value in the list, so a handler
        // can keep it allowed.
        Criteria allowed = getBaseCriteriaForAllowedValues(null, referringEntity, referringField, referringEntityId, thisEntityJSON, current, req);
        allowed = modifyCriteriaForReferEntityAllowedValues(allowed, referringEntity, referringEntityId, referringField, thisEntityJSON, currentValueInDB, joins, req);
        SelectQuery sq = getSelectQueryWithoutSelectColumns();
        for (Join j : joins) {
            sq.addJoin(j);
        }
        // Only the main table's columns are selected. The first matching row's id is answered, so
        // two rows with the same name give whichever the database returns first.
        sq.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
        sq.setCriteria(andCrit(crit, allowed));
        DataObject dobj = DataAccess.get(sq);
        Row r = dobj.getFirstRow(entity.getTableName());
        if (r == null) {
            return null;
        }
        return Long.valueOf(r.get(idField.getColumnName()).toString());
    }

    @Override
    public ArrayList<Long> checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB) throws Exception
    {
        ArrayList<Long> ids = new ArrayList<>();
        for (int i = 0; i < thisEntityData.length(); i++) {
            Object o = thisEntityData.get(i);
            // A bare value is taken as an id: 7 becomes {"id": "7"}.
            JSONObject json = o instanceof JSONObject ? (JSONObject) o : new JSONObject().put("id", o.toString());
            // Each is checked without a stored value, so checkAllowedValueAndGetID's shortcut
            // never applies here.
            Long id = checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, json, null);
            // An id that is no longer allowed still passes when it is among the stored values, so
            // stored [3] accepts 3; anything else fails with 4001 on the field.
            if (id == null && !(currentValueInDB != null && json.has("id") && currentValueInDB.contains(Long.valueOf(json.get("id").toString())))) {
                throw new SDPAPIException(4001, referringField.getName());
            }
            // The input's order is kept, and an id accepted only through the stored values is
            // parsed from the input.
            ids.add(id != null ? id : Long.valueOf(json.get("id").toString()));
        }
        return ids;
    }

    // ---------------------------------------------------------------- history

    /**
     * Writes a history row (and its diff rows) for an operation on the entity when it has a
     * history table, and hands the operation to the parent's history for a sub-entity.
     */
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
    {
        List<FieldDiff> diffs = new ArrayList<>();
        // Only an edit with both DataObjects gets field diffs, HTML fields included; other
        // operations are written without diff rows here.
        if ("edit".equals(operation) && newdo != null && olddo != null) {
            diffs = getDiff(olddo, newdo);
            getDiffForHtmlField(oldBean, olddo, newBean, newdo, diffs);
        }
        // the ids of the records in the path (none for a record of its own)
        Map<String, Long> idMap = new LinkedHashMap<>();
        // putIfAbsent keeps the nearest record of each entity. A record under task 9 under problem
        // 4 gives {task: 9, problem: 4}.
        for (NavigationInfo n = info; n != null; n = n.getGrandParentInfo()) {
            if (n.getParentId() != null) {
                idMap.putIfAbsent(n.getParentEntity().getName(), n.getParentId());
            }
        }
        // No row is written for an entity without a history table or key column, nor for an edit
        // that changed nothing.
        if (entity.getHistoryTable() != null && entity.getHistoryFKCol() != null && !("edit".equals(operation) && diffs.isEmpty())) {
            WritableDataObject hdo = new WritableDataObject();
            Row h = new Row(entity.getHistoryTable());
            h.set(entity.getHistoryFKCol(), id);
            // The row holds the operation name, the signed-in user and the time. The new
            // DataObject, or the old one on delete, goes to fillHistoryRow for handlers to read.
            fillHistoryRow(h, getOperationNameForHistory(entity, operation, idMap), getUserIdForHistory(), desc, newdo != null ? newdo : olddo, null, null, null);
            hdo.addRow(h);
            // The add returns the row with its generated id, which the diff rows point to.
            DataObject savedDO = DataAccess.add(hdo);
            if (newdo instanceof WritableDataObject && newdo.getFirstRow(entity.getHistoryTable()) == null) {
                // Handlers read the new history row (its id) from the record's DataObject.
                ((WritableDataObject) newdo).addLoadedRow(entity.getHistoryTable(), savedDO.getFirstRow(entity.getHistoryTable()));
            }
            if (entity.getHistoryDiffTable() != null && !diffs.isEmpty()) {
                Row saved = savedDO.getFirstRow(entity.getHistoryTable());
                WritableDataObject ddo = new WritableDataObject();
                // A hook called before the diff rows are built; empty here.
                fillHistoryDiffRow(entity, diffs, entity.getHistoryDiffTable(), newdo, olddo, saved);
                for (FieldDiff d : diffs) {
                    Row dr = new Row(entity.getHistoryDiffTable());
                    dr.set(historyDiffColumns.get("id"), saved.get(historyColumns.get("id")));
                    // An additional field is stored as "<holder>.<field>". Values are stored as
                    // text, and null stays null.
                    dr.set(historyDiffColumns.get("field"), d.getUDFHolder() == null ? d.getFieldOrColName() : d.getUDFHolder() + "." + d.getFieldOrColName());
                    dr.set(historyDiffColumns.get("old_value"), d.getOldValue() == null ? null : d.getOldValue().toString());
                    dr.set(historyDiffColumns.get("new_value"), d.getNewValue() == null ? null : d.getNewValue().toString());
                    ddo.addRow(dr);
                }
                DataAccess.add(ddo);
            }
        }
        // a parent's history entry written as its sub-entity (a space's space_history) is no operation on the parent to record
        Field parentHistory = info == null || info.getParentEntity() == null || info.getParentEntity().getHistoryField() == null ? null
                : info.getParentEntity().getFieldByName(info.getParentEntity().getHistoryField());
        // Handed on for any record under a parent, unless this entity is the parent's own history
        // entity.
        if (info != null && info.getParentId() != null && (parentHistory == null || parentHistory.getRefEntity() != entity)) {
            // The partial fields come from the main row of the new or old DataObject, and are
            // rebuilt from the old bean when that row is gone.
            EntityBeanObject partial = getPartialFieldsForParentHistory(newdo != null ? newdo : olddo);
            if (partial == null && oldBean != null) {
                // a deleted record's row has left its DataObject: its partial fields are the old bean's (a reference by its id)
                partial = EntityBeanObject.getNewBeanObject(entity);
                partial.setId(oldBean.getId());
                for (Field f : EntityFields.getPartialFields(entity)) {
                    Object v = oldBean.opt(f.getName());
                    // References become their ids, matching the form
                    // getPartialFieldsForParentHistory gives.
                    partial.put(f.getName(), v instanceof JSONObject && f.getRefEntity() != null ? ((JSONObject) v).opt("id") : v);
                }
            }
            propagateHistoryToParent(id, operation, desc, newdo != null ? newdo : olddo, info, diffs, partial, idMap, null);
        }
        return diffs;
    }

    /**
     * The history rows of the entity that its handler took out of the record's DataObject after
     * they were written (a problem note's own entry, which the problem's history holds as its
     * child's) leave the database too, with their diff rows.
     */
    private void dropHistoryRowsTakenOut(DataObject dobj) throws Exception
    {
        // Nothing to do without a DataObject or a history table.
        if (dobj == null || entity.getHistoryTable() == null) {
            return;
        }
        for (ActionInfo ai : dobj.getOperations()) {
            Row r = ai.getValue();
            // Walks the DataObject's recorded operations. Each DELETE of a history-table row
            // removes that history row and its diff rows by history id, diff rows first.
            if (ai.getOperation() == ActionInfo.DELETE && entity.getHistoryTable().equalsIgnoreCase(r.getTableName())) {
                Object historyId = r.get(historyColumns.get("id"));
                if (entity.getHistoryDiffTable() != null) {
                    DataAccess.delete(new Criteria(Column.getColumn(entity.getHistoryDiffTable(), historyDiffColumns.get("id")), historyId, QueryConstants.EQUAL));
                }
                DataAccess.delete(new Criteria(Column.getColumn(entity.getHistoryTable(), historyColumns.get("id")), historyId, QueryConstants.EQUAL));
            }
        }
    }

    private Long getUserIdForHistory()
    {
        // Taken from APIContext's signed-in user, not from the request's userId.
        return APIContext.getLoggedInUserId();
    }

    /** The changed columns of the entity's rows between the old and the new DataObject. */
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception
    {
        List<FieldDiff> diffs = new ArrayList<>();
        for (Field f : entity.getFields()) {
            // HTML fields are left to getDiffForHtmlField.
            if (!isStoredField(f) || f.isHtml()) {
                continue;
            }
            Row o = olddo == null ? null : olddo.getFirstRow(f.getTableName());
            Row n = newdo == null ? null : newdo.getFirstRow(f.getTableName());
            Object ov = o == null ? null : o.get(f.getColumnName());
            Object nv = n == null ? null : n.get(f.getColumnName());
            // Each side reads the first row of the field's table. A column changed from 2 to 3
            // gives a diff 2 → 3 under the column name, or the field name when the entity is set
            // so.
            if (!sameValue(ov, nv)) {
                diffs.add(new FieldDiff(getColumnNameForHistoryDiff(f), ov, nv).setField(f));
            }
        }
        for (Field holder : EntityFields.getUDFHolderFields(entity)) {
            for (Field udf : getDynamicFields(holder).values()) {
                Row o = olddo == null ? null : olddo.getFirstRow(udf.getTableName());
                Row n = newdo == null ? null : newdo.getFirstRow(udf.getTableName());
                Object ov = o == null ? null : o.get(udf.getColumnName());
                Object nv = n == null ? null : n.get(udf.getColumnName());
                // Additional fields are compared the same way and named by their field name, with
                // the holder beside it.
                if (!sameValue(ov, nv)) {
                    diffs.add(new FieldDiff(udf.getName(), holder.getName(), ov, nv).setField(udf));
                }
            }
        }
        return diffs;
    }

    protected String getColumnNameForHistoryDiff(Field field)
    {
        return entity.isFieldNameInHistoryDiff() ? field.getName() : field.getColumnName();
    }

    protected void getDiffForHtmlField(EntityBeanObject oldBean, DataObject olddo, EntityBeanObject newBean, DataObject newdo, List<FieldDiff> diffForHistory) throws Exception
    {
        for (Field f : entity.getFields()) {
            // Adds to the same list, after the other fields' diffs.
            if (!f.isHtml() || !isStoredField(f)) {
                continue;
            }
            Row o = olddo == null ? null : olddo.getFirstRow(f.getTableName());
            Row n = newdo == null ? null : newdo.getFirstRow(f.getTableName());
            Object ov = o == null ? null : o.get(f.getColumnName());
            Object nv = n == null ? null : n.get(f.getColumnName());
            if (!sameValue(ov, nv)) {
                diffForHistory.add(new FieldDiff(getColumnNameForHistoryDiff(f), ov, nv).setField(f));
            }
        }
    }

    protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception
    {
        // Operation, owner and time are always set. The description is set only when given and the
        // table has such a column.
        historyRow.set(historyColumns.get("operation"), operation);
        historyRow.set(historyColumns.get("operation_owner"), userId);
        historyRow.set(historyColumns.get("operation_time"), getOperTimeForHistory());
        if (desc != null && historyColumns.get("description") != null) {
            historyRow.set(historyColumns.get("description"), desc);
        }
        if (additionalInfo != null) {
            // additionalInfo's keys are taken as column names, such as the FK mappings
            // writeChildHistory passes.
            for (String k : additionalInfo.keySet()) {
                historyRow.set(k, additionalInfo.get(k));
            }
        }
    }

    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception
    {
    }

    protected long getOperTimeForHistory()
    {
        return System.currentTimeMillis();
    }

    /**
     * The operation name stored in history, in upper case: add is CREATE and edit is UPDATE;
     * a child's operation is prefixed by the child entity.
     */
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap)
    {
        // add becomes CREATE and edit UPDATE; any other name is only upper-cased, so
        // "attachment_add" gives ATTACHMENT_ADD.
        String op = "add".equals(operation) ? "create" : "edit".equals(operation) ? "update" : operation;
        if (entityObj == null || entityObj == entity || entityObj.getName().equals(entity.getName())) {
            return op.toUpperCase();
        }
        // A child entity's operation gets the child's name in front: a child "task"'s add gives
        // TASK_CREATE.
        return (entityObj.getName() + "_" + op).toUpperCase();
    }

    protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newdo) throws Exception
    {
        // Null without a DataObject or main row; addHistoryForOperation then falls back to the old
        // bean.
        if (newdo == null) {
            return null;
        }
        Row r = newdo.getFirstRow(entity.getTableName());
        if (r == null) {
            return null;
        }
        Object id = r.get(entity.getIdentifierField().getColumnName());
        EntityBeanObject p = EntityBeanObject.getNewBeanObject(entity);
        p.setId(id == null ? null : Long.valueOf(id.toString()));
        for (Field f : EntityFields.getPartialFields(entity)) {
            // Only partial fields in the main table are taken.
            if (isStoredField(f) && entity.getTableName().equals(f.getTableName())) {
                // a reference as the id it stores: the parent's history keeps and later shows it by id
                Object v = r.get(f.getColumnName());
                p.put(f.getName(), f.getRefEntity() != null && v != null ? v : toJSONValue(f, v));
            }
        }
        return p;
    }

    /** Hands a sub-entity's operation to the parent entity's handler as a child operation of the parent. */
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception
    {
        Entity parent = info.getParentEntity();
        APIHandler h = parent.getHandlerInstance();
        // A parent handled by another kind of handler gets nothing.
        if (!(h instanceof DefaultEntityHandler)) {
            return;
        }
        DefaultEntityHandler ph = (DefaultEntityHandler) h;
        // An edit goes with its diffs to addHistoryForChildUpdate; any other operation goes with
        // the partial object to addHistoryForChildOperation.
        if ("edit".equals(operation)) {
            ph.addHistoryForChildUpdate(info.getParentId(), entity, operation, desc, historyDiffValues, childDO, entityIDMap, additionalInfo);
        } else {
            ph.addHistoryForChildOperation(info.getParentId(), entity, operation, desc, partialObj, childDO, entityIDMap);
        }
    }

    protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception
    {
        // The child's name, or its id, becomes the diff written to this entity's history.
        writeChildHistory(id, childEntity, operation, desc, childObj, childDO, entityIDMap, null, getHistoryDiffValuesForChildOperation(childEntity, childObj, childDO));
    }

    /**
     * The history row of a child's edit with the child's changed values; written here, not through
     * the addHistoryForChildOperation hook (handlers call this from that hook). Without an id the
     * parent is the one of this entity in the ids of the path.
     */
    protected void addHistoryForChildUpdate(Long id, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception
    {
        // An edit with no diffs writes nothing.
        if (differingValues == null || differingValues.isEmpty()) {
            return;
        }
        Long parentId = id != null ? id : entityIDMap != null ? entityIDMap.get(entity.getName()) : null;
        writeChildHistory(parentId, childEntity, operationName, desc, null, newdo, entityIDMap, additionalInfo, differingValues);
    }

    private void writeChildHistory(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap, JSONObject additionalInfo, List<FieldDiff> diffs) throws Exception
    {
        // A parent without a history table or key column records nothing for its children.
        if (entity.getHistoryTable() == null || entity.getHistoryFKCol() == null) {
            return;
        }
        WritableDataObject hdo = new WritableDataObject();
        Row h = new Row(entity.getHistoryTable());
        // the record of this entity in the path (a module's rules hand on a sub-entity's child with the sub-entity's id)
        h.set(entity.getHistoryFKCol(), entityIDMap != null && entityIDMap.get(entity.getName()) != null ? entityIDMap.get(entity.getName()) : id);
        // additionalInfo is laid over the FK mappings, and both become columns of the row.
        JSONObject extra = fillFKMappingsForChildHistory(operation, childEntity.getName(), entityIDMap);
        if (additionalInfo != null) {
            extra = extra == null ? new JSONObject() : extra;
            for (String k : additionalInfo.keySet()) {
                extra.put(k, additionalInfo.get(k));
            }
        }
        // A child "task" with operation "edit" is named TASK_UPDATE.
        fillHistoryRow(h, getOperationNameForHistory(childEntity, operation, entityIDMap), getUserIdForHistory(), desc, childDO, childObj, entityIDMap, extra);
        hdo.addRow(h);
        DataObject savedDO = DataAccess.add(hdo);
        if (entity.getHistoryDiffTable() != null && diffs != null && !diffs.isEmpty()) {
            Row saved = savedDO.getFirstRow(entity.getHistoryTable());
            WritableDataObject ddo = new WritableDataObject();
            for (FieldDiff d : diffs) {
                Row dr = new Row(entity.getHistoryDiffTable());
                dr.set(historyDiffColumns.get("id"), saved.get(historyColumns.get("id")));
                // Unlike the entity's own history, diff names here carry no UDF holder prefix.
                dr.set(historyDiffColumns.get("field"), d.getFieldOrColName());
                dr.set(historyDiffColumns.get("old_value"), d.getOldValue() == null ? null : d.getOldValue().toString());
                dr.set(historyDiffColumns.get("new_value"), d.getNewValue() == null ? null : d.getNewValue().toString());
                ddo.addRow(dr);
            }
            DataAccess.add(ddo);
        }
    }

    protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String, Long> entityIDMap)
    {
        return null;
    }

    /** The child's partial fields as the diff of a child's add or delete. */
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws Exception
    {
        List<FieldDiff> diffs = new ArrayList<>();
        if (partialObj != null) {
            String name = getColNameValueForHisDiffAddDelOper(entityObj);
            Object v = partialObj.opt(name);
            // A child task named "Backup" gives a diff task: null → "Backup"; a missing or null
            // name gives its id.
            diffs.add(new FieldDiff(entityObj.getName(), null, v != null && !JSONObject.NULL.equals(v) ? v : partialObj.opt("id")));
            if ("attachment".equals(entityObj.getName()) && partialObj.has("module")) {
                // the module its holder's handler names for it (a release note's, a release stage field's)
                diffs.add(new FieldDiff("module", null, partialObj.get("module")));
            }
        }
        return diffs;
    }

    protected String getColNameValueForHisDiffAddDelOper(Entity entityObj)
    {
        // The display field, or "id" when the entity has none.
        String n = entityObj.getDisplayFieldName();
        return n == null ? "id" : n;
    }

    /** The history of one row: its history rows, newest first, each with its diff. */
    protected JSONArray getHistory(APIRequest apiRequest) throws Exception
    {
        Long id = apiRequest.entityId;
        // Needs an id and a history table, else it fails with 4007 on history.
        if (id == null || entity.getHistoryTable() == null) {
            throw new SDPAPIException(4007, "history");
        }
        List<String> tables = new ArrayList<>();
        tables.add(entity.getHistoryTable());
        if (entity.getHistoryDiffTable() != null) {
            tables.add(entity.getHistoryDiffTable());
        }
        SelectQuery sq = buildHistorySelectQuery(tables, apiRequest.navigationInfo);
        ListInfo li = getListInfo(apiRequest);
        // Only history rows of this record, narrowed by the scope hook.
        sq.setCriteria(andCrit(new Criteria(Column.getColumn(entity.getHistoryTable(), entity.getHistoryFKCol()), id, 0), getHistoryFilterCriteria(li, id, apiRequest.navigationInfo)));
        // Newest first, with the history id breaking ties at the same time.
        for (SortColumn sc : getHistorySortColumn(li, sq)) {
            sq.addSortColumn(sc);
        }
        DataObject dob = DataAccess.get(sq);
        // The same DataObject serves as the source of both history and diff rows.
        return getHistoryJSON(dob, entity.getHistoryTable(), entity.getHistoryDiffTable(), dob, id, EntityFields.getPartialFields(entity));
    }

    protected SelectQuery buildHistorySelectQuery(List<String> tableList, NavigationInfo navigationInfo) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableList.get(0)));
        sq.addSelectColumn(Column.getColumn(tableList.get(0), "*"));
        for (int i = 1; i < tableList.size(); i++) {
            // Each further table is left-joined on the history id, so history rows without diffs
            // still come back.
            sq.addJoin(new Join(tableList.get(0), tableList.get(i), new String[] { historyColumns.get("id") }, new String[] { historyDiffColumns.get("id") }, Join.LEFT_JOIN));
            sq.addSelectColumn(Column.getColumn(tableList.get(i), "*"));
        }
        return sq;
    }

    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception
    {
        return getHistoryScopeCriteria(navigationInfo);
    }

    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception
    {
        return null;
    }

    protected List<SortColumn> getHistorySortColumn(ListInfo listInfo, SelectQuery selectQuery) throws Exception
    {
        List<SortColumn> l = new ArrayList<>();
        l.add(new SortColumn(Column.getColumn(entity.getHistoryTable(), historyColumns.get("operation_time")), false));
        l.add(new SortColumn(Column.getColumn(entity.getHistoryTable(), historyColumns.get("id")), false));
        return l;
    }

    protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception
    {
        JSONArray arr = new JSONArray();
        // Owners are shown as the user entity's partial data, else as {"id": ..}.
        Entity user = Entity.getByName("user");
        for (Iterator<?> it = dob.getRows(historyTable); it.hasNext();) {
            Row r = (Row) it.next();
            JSONObject h = new JSONObject();
            Object hid = r.get(historyColumns.get("id"));
            // Ids are given as text, and the time in the DATETIME display form.
            h.put("id", hid == null ? null : hid.toString());
            String op = r.getString(historyColumns.get("operation"));
            h.put("operation", transformOperationName(op, historyDiffDO));
            Object time = r.get(historyColumns.get("operation_time"));
            if (time != null) {
                h.put("time", FieldType.DATETIME.getValueToDisplay(time, null));
            }
            Object by = r.get(historyColumns.get("operation_owner"));
            if (by != null) {
                APIHandler uh = user == null ? null : user.getHandlerInstance();
                EntityBeanObject p = uh instanceof PreDefaultEntityHandler ? ((PreDefaultEntityHandler) uh).getPartialData(Long.valueOf(by.toString())) : null;
                h.put("by", p != null ? p : new JSONObject().put("id", by.toString()));
            }
            if (historyColumns.get("description") != null) {
                // the description as text, "null" when there is none (handlers read it with getString)
                h.put("description", String.valueOf(r.get(historyColumns.get("description"))));
            }
            if (hisdiff != null) {
                // Each diff row: transformHistoryDiffRow (null drops it), then getJSONForDiffRow
                // (null drops it), then transformHistoryDiffJson on the entry.
                JSONArray diff = new JSONArray();
                // Only diff rows with this history row's id are taken.
                for (Iterator<?> dit = historyDiffDO.getRows(hisdiff, new Criteria(Column.getColumn(hisdiff, historyDiffColumns.get("id")), hid, 0)); dit.hasNext();) {
                    Row dr = (Row) dit.next();
                    String field = dr.getString(historyDiffColumns.get("field"));
                    Object prev = dr.get(historyDiffColumns.get("old_value"));
                    Object cur = dr.get(historyDiffColumns.get("new_value"));
                    Object t = transformHistoryDiffRow(dr, op, field, prev, cur, false);
                    if (!(t instanceof JSONObject)) {
                        continue;
                    }
                    JSONObject tj = (JSONObject) t;
                    // The transformed row's keys are the diff table's column names. A missing
                    // field key keeps the row's field, and missing values become null.
                    JSONObject entry = getJSONForDiffRow(tj.optString(historyDiffColumns.get("field"), field),
                            tj.has(historyDiffColumns.get("new_value")) ? tj.opt(historyDiffColumns.get("new_value")) : null,
                            tj.has(historyDiffColumns.get("old_value")) ? tj.opt(historyDiffColumns.get("old_value")) : null);
                    if (entry != null) {
                        diff.put(transformHistoryDiffJson(entry));
                    }
                }
                h.put("diff", diff);
            }
            // Each entry passes through transformHistoryJson with its row before it is added.
            arr.put(transformHistoryJson(h, r));
        }
        return arr;
    }

    /** One entry of a history's diff: the field (or column) name with the previous and current values. */
    protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception
    {
        JSONObject d = new JSONObject();
        d.put("field", fieldOrColName);
        // Called with the current value first and the previous second, the opposite order to
        // transformHistoryDiffRow.
        d.put("current_value", curVal == null ? JSONObject.NULL : curVal);
        d.put("previous_value", prevVal == null ? JSONObject.NULL : prevVal);
        return d;
    }

    protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception
    {
        // The row form hands on to the value form, and isEncrypted is not read there.
        return transformHistoryDiffRow(operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }

    /** A diff row as JSON under the history diff table's column names (field, previous and current value). */
    protected Object transformHistoryDiffRow(String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted)
    {
        JSONObject row = new JSONObject();
        row.put(historyDiffColumns.get("field"), fieldOrColumnName);
        row.put(historyDiffColumns.get("old_value"), previousValue == null ? JSONObject.NULL : previousValue);
        row.put(historyDiffColumns.get("new_value"), currentValue == null ? JSONObject.NULL : currentValue);
        return row;
    }

    /** Turns the entry's field name into {name, display_name}. */
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception
    {
        Object field = histDiff.opt("field");
        if (field instanceof String) {
            Field f = entity.getFieldByName((String) field);
            // an additional field's diff is named after its holder (udf_fields.udf_sline_301)
            f = f == null ? com.calvodex.sdpod.v3api.utils.APIFrameworkUtil.getFieldForXPath(entity, (String) field) : f;
            // "priority" becomes {"name": "priority", "display_name": <the field's display
            // value>}. An unknown name shows as itself.
            histDiff.put("field", new JSONObject().put("name", field).put("display_name", f != null ? f.getDisplayValue() : field));
        }
        return histDiff;
    }

    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception
    {
        return historyJson;
    }

    protected String transformOperationName(String operationName, DataObject historyDiffDO)
    {
        return operationName;
    }

    protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception
    {
        String name = entityObj.getDisplayFieldName();
        Field f = name == null ? null : entityObj.getFieldByName(name);
        if (f == null || dataObject == null) {
            return null;
        }
        Row r = dataObject.getFirstRow(f.getTableName());
        Object v = r == null ? null : r.get(f.getColumnName());
        // The display field's value from the first row of its table, as text. It is null when the
        // entity has no display field or the row or value is missing.
        return v == null ? null : v.toString();
    }

    // ---------------------------------------------------------------- system log

    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff)
    {
        // Only for entities with the system log on, and only with a result.
        if (!entity.isSysLogEnabled() || resultJSON == null) {
            return;
        }
        HashMap<String, String> info = getSysLogInfo(resultJSON, operation, fieldDiff);
        if (info != null) {
            // Logged at INFO with the entity, the operation and getSysLogInfo's map; a null map
            // logs nothing.
            LOGGER.log(Level.INFO, "System log: {0} {1} {2}", new Object[] { entity.getName(), operation, info });
        }
    }

    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff)
    {
        HashMap<String, String> info = new HashMap<>();
        info.put("entity", entity.getName());
        // The id as text, "null" when the bean has none.
        info.put("id", String.valueOf(resultJSON.getId()));
        info.put("operation", operation.name());
        return info;
    }

    // ---------------------------------------------------------------- misc hooks

    public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception
    {
        return info;
    }

    /** The additional fields of the UDF holder, by API name (the ColumnAliases rows of its table). */
    public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception
    {
        return UDFValueHandler.getDynamicFields(udfHolder);
    }

    public String getDisplayNameColumn(DataObject dobj, Row currRow) throws Exception
    {
        String n = entity.getDisplayFieldName();
        Field f = n == null ? null : entity.getFieldByName(n);
        // The display field's column, or null when the entity has no display field.
        return f == null ? null : f.getColumnName();
    }

    public String getIdentifier(Object val)
    {
        return val == null ? null : val.toString();
    }

    protected Field getFieldForColumn(Column leftcol, Object rightVal)
    {
        // Matched by the column name alone; leftcol's table and the value are not read.
        return EntityFields.getFieldByColumnName(entity, leftcol.getColumnName());
    }

    protected boolean isMergedField(Column leftCol, Column rightCol)
    {
        return false;
    }

    public Criteria getInActiveFieldCriteria(Field deleted) throws Exception
    {
        // Rows whose column of the given field equals false.
        return new Criteria(Column.getColumn(deleted.getTableName(), deleted.getColumnName()), Boolean.FALSE, 0);
    }

    protected Criteria handleOldFormat(Criteria c) throws Exception
    {
        return c;
    }

    /** The column a field's criteria compares. */
    public Column getCriteriaColumnForField(Field field)
    {
        return Column.getColumn(field.getTableName(), field.getColumnName());
    }

    /** Adds the columns of the referred entity's table that its partial data needs, joined through the field. */
    public void addPartialDataColumnsForRefEntity(SelectQuery query, Entity refEntity, Field field) throws Exception
    {
        // A field "owner" on table T gives the alias "owner_T", so two references to one table get
        // two joins.
        String alias = field.getName() + "_" + refEntity.getTableName();
        query.addJoin(new Join(field.getTableName(), refEntity.getTableName(), new String[] { field.getColumnName() }, new String[] { refEntity.getIdentifierField().getColumnName() }, field.getTableName(), alias, Join.LEFT_JOIN));
        for (Field f : EntityFields.getPartialFields(refEntity)) {
            // Only partial fields stored in the referred main table are selected.
            if (f.getColumnName() != null && refEntity.getTableName().equals(f.getTableName())) {
                query.addSelectColumn(Column.getColumn(alias, f.getColumnName()));
            }
        }
    }

    protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception
    {
        Entity ref = field.getRefEntity();
        SelectQuery sq = new SelectQueryImpl(Table.getTable(ref.getTableName()));
        sq.addSelectColumn(Column.getColumn(ref.getTableName(), "*"));
        String col = field.getRefColumnName();
        // Without a ref_column no criteria are set, and every row of the referred table is
        // selected.
        if (col != null) {
            sq.setCriteria(new Criteria(Column.getColumn(ref.getTableName(), col), id, 0));
        }
        return sq;
    }

    protected SelectQuery getSubQueryForRefEntity(Entity refEntity) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(refEntity.getTableName()));
        sq.addSelectColumn(Column.getColumn(refEntity.getTableName(), refEntity.getIdentifierField().getColumnName()));
        return sq;
    }

    /** The search criteria JSON that a query criteria on this entity's columns stands for. */
    public JSONObject getCriteriaAsRuleObject(Criteria criteria, boolean ignoreUnknown) throws Exception
    {
        if (criteria == null) {
            return null;
        }
        // A leaf, meaning a criteria with a column, becomes {"field", "condition", "value"}, with
        // the field found by column name.
        if (criteria.getColumn() != null) {
            Field f = EntityFields.getFieldByColumnName(entity, criteria.getColumn().getColumnName());
            if (f == null) {
                if (ignoreUnknown) {
                    return null;
                }
                // An unknown column fails with 4001, unless ignoreUnknown drops it.
                throw new SDPAPIException(4001, criteria.getColumn().getColumnName());
            }
            com.calvodex.sdpod.v3api.rule.Operation.Conditions cond = com.calvodex.sdpod.v3api.rule.Operation.Conditions.getValueForComparator(criteria.getComparator());
            JSONObject o = new JSONObject();
            o.put("field", f.getName());
            // A comparator with no known condition becomes "is".
            o.put("condition", cond == null ? "is" : cond.getKey());
            o.put("value", criteria.getValue());
            return o;
        }
        JSONObject left = getCriteriaAsRuleObject(criteria.getLeftCriteria(), ignoreUnknown);
        JSONObject right = getCriteriaAsRuleObject(criteria.getRightCriteria(), ignoreUnknown);
        // A side that gives null is dropped and the other returned alone.
        if (left == null) {
            return right;
        }
        if (right == null) {
            return left;
        }
        JSONArray children = new JSONArray();
        children.put(left);
        // The right side carries the node's operator as logical_operator, trimmed and upper-cased:
        // " and " gives "AND". Both sides go into {"children": [left, right]}.
        right.put("logical_operator", criteria.getOperator() == null ? "AND" : criteria.getOperator().trim().toUpperCase());
        children.put(right);
        JSONObject group = new JSONObject();
        group.put("children", children);
        return group;
    }

    protected Object traverse(String[] path, int pos, Field field, JSONObject obj)
    {
        // Walks a dotted path through nested JSON: ["owner","name"] on {"owner": {"name": "A"}}
        // gives "A".
        if (obj == null || pos >= path.length) {
            return obj;
        }
        Object v = obj.opt(path[pos]);
        // It stops early at a value that is not an object and returns it. With pos already past
        // the end it returns the object itself.
        if (pos == path.length - 1 || !(v instanceof JSONObject)) {
            return v;
        }
        Entity ref = field == null ? null : field.getRefEntity();
        return traverse(path, pos + 1, ref == null ? null : ref.getFieldByName(path[pos + 1]), (JSONObject) v);
    }

    protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj)
    {
        // Path "/tasks", id 9 and field "notes" give "/tasks/9/notes".
        return entity.getPath() + "/" + id + (fieldName == null ? "" : "/" + fieldName);
    }

    protected List<String> getModifiedFieldsRequired(List<String> fieldsRequired)
    {
        return fieldsRequired;
    }

    protected List<String> getTableListForMetaInfoCache(String module)
    {
        List<String> l = new ArrayList<>();
        l.add(entity.getTableName());
        return l;
    }

    protected String[] getAllowedTemplateModules(APIRequest apiRequest, Entity referringEntity) throws Exception
    {
        // The referring entity's name, else this entity's.
        return new String[] { referringEntity == null ? entity.getName() : referringEntity.getName() };
    }

    protected void handleTemplateAssociation(DataObject dob, NavigationInfo info, EntityBeanObject currentBean) throws Exception
    {
    }

    protected boolean isNewUDFFlow()
    {
        return false;
    }

    public boolean isSubReqErrorMsgNeeded()
    {
        return false;
    }

    public boolean isAuthorizedForNonLoginAttachment(AuthInfo parentInfo, EntityBeanObject parentBean, APIRequest apiRequest) throws Exception
    {
        // False here, so a record's attachments are never read without login unless its handler
        // overrides this; AttachmentHandler asks it.
        return false;
    }

    public String getReferringColumnName(Field refField) throws Exception
    {
        return refField.getColumnName();
    }

    protected SelectQuery getSelectQueryForPartialData(Entity referringEntity, Field referringField, List<String> partialFieldsRequired) throws Exception
    {
        // Selects all columns, whatever partial fields are asked for.
        SelectQuery sq = getSelectQueryWithoutSelectColumns();
        addSelectColumnsToSelectQuery(sq, new ListInfo());
        return sq;
    }

    protected void addColumnInSelectQuery(SelectQuery query, Field field)
    {
        if (field.getColumnName() != null) {
            query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName()));
        }
    }

    /** A token naming an image of a record (entity, id, user and time), which the media download checks. */
    public String generateImageToken(String entityName, Long id, APIRequest apiRequest, boolean forCopy)
    {
        // The user is the call's, else the signed-in user.
        Long user = apiRequest != null ? apiRequest.userId : APIContext.getLoggedInUserId();
        String raw = entityName + ":" + id + ":" + user + ":" + System.currentTimeMillis() + (forCopy ? ":copy" : "");
        // The token is the text "<entity>:<id>:<user>:<millis>", with ":copy" added for a copy, in
        // URL-safe Base64 without padding. For example "task:9:5:1000" is encoded before it is
        // returned.
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(raw.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The plural name of the entity in the path: the referring field's name under a parent, else the entity's plural. */
    public String getPluralName(NavigationInfo navigationInfo)
    {
        return navigationInfo != null && navigationInfo.getRefField() != null ? navigationInfo.getRefField().getName() : entity.getPluralName();
    }

    /** The query of a list call (criteria, scoping and sort; no range). */
    public SelectQuery getSelectQueryForList(ListInfo input, APIRequest apiRequest, Object unused) throws Exception
    {
        // Same criteria and sort as a list, but no range.
        SelectQuery sq = buildListQuery(input, apiRequest);
        handleSortField(input, sq);
        return sq;
    }

    public void processImageFields(EntityBeanObject entityJSON, Long entityId, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception
    {
    }

    /** The first row that the rule matches; null when none does. */
    public EntityBeanObject searchAndGet(com.calvodex.sdpod.v3api.rule.Rule rule) throws Exception
    {
        SelectQuery sq = getSelectQueryWithoutSelectColumns();
        addSelectColumnsToSelectQuery(sq, new ListInfo());
        sq.setCriteria(getCriteria(rule, sq));
        // The range asks for a single row, returned as untransformed JSON, or null when nothing
        // matches.
        sq.setRange(new Range(1, 1));
        DataObject dobj = DataAccess.get(sq);
        Row r = dobj.getFirstRow(entity.getTableName());
        return r == null ? null : rowToJSON(dobj, r);
    }

    /** The parent's column in a child table (the identifier's column by default). */
    public String getParentColumnName(Field identifierField, String parentTable, String childTable)
    {
        return identifierField.getColumnName();
    }

    /**
     * Empty here; getFromCache and the default scoping call it.
     */
    public void applyEntityScope(SelectQuery query)
    {
    }

    /** Whether the record is in trash (its "is_trashed" field, else a set "deleted_time"). */
    protected boolean isTrashedInstance(Long id) throws Exception
    {
        // A missing record is not trashed.
        EntityBeanObject bean = id == null ? null : get(id);
        if (bean == null) {
            return false;
        }
        if (bean.has("is_trashed")) {
            // is_trashed wins when the bean has it; otherwise any deleted_time that is not null
            // counts.
            return bean.optBoolean("is_trashed");
        }
        Object dt = bean.opt("deleted_time");
        return dt != null && !JSONObject.NULL.equals(dt);
    }

    /** The column of the entity's field named (its table as the query names it). */
    protected Column getColumn(String fieldName, SelectQuery query) throws Exception
    {
        // The query is not read; the field's own table names the column.
        Field f = EntityFields.getFieldByName(entity, fieldName);
        if (f == null || f.getColumnName() == null) {
            throw new SDPAPIException(4001, fieldName);
        }
        return Column.getColumn(f.getTableName(), f.getColumnName());
    }

    /** The rule validator for criteria on the module entity's fields. */
    public com.calvodex.sdpod.v3api.rulevalidator.RuleValidator getRuleValidatorInstance(Entity moduleEntity, Object context, EntityBeanObject bean) throws Exception
    {
        // Each call makes a new EntityRuleValidator for the module entity and bean; context is not
        // read.
        return new com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator(moduleEntity, bean);
    }
}
