/*
 * Serves summary GETs and sends every other operation to the default handler.
 * handleEntityOperation prepares the response and input. getSummary then finds the parent ids and
 * checks GET authorization for each under a navigation level rebuilt for that id. It asks
 * getSummaryData for the authorized ids, or getOverallSummary when no id applies. Subclasses
 * supply the numbers by overriding these three methods, whose defaults give only the id or an
 * empty object. A failure on one id becomes a message for that id while the others still get data.
 */
package com.calvodex.sdpod.v3api.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * Base handler of summary entities (counts about a parent record, such as a request's tasks and
 * notes): a GET gives the summary of the parent in the path, or of each id given in bulk, or the
 * overall summary when there is no parent id.
 */
public abstract class SummaryAPIHandler extends DefaultEntityHandler
{
    public SummaryAPIHandler(Entity entity)
    {
        super(entity);
    }

    @Override
    protected APIResult handleEntityOperation(APIRequest apiRequest) throws Exception
    {
        if (apiRequest.operation != EntityOperation.GET) {
            return super.handleEntityOperation(apiRequest);
        }
        // the program's own calls read a summary under its entity's name (request_summary), a client under the path's
        if (apiRequest.er == null || apiRequest.isInternalReq) {
            apiRequest.er = new com.calvodex.sdpod.v3api.EntityOrRelationshipResponse(entity.getName());
        }
        if (apiRequest.inputData == null) {
            // A GET without a body gets an empty input, so getSummary reads it without null
            // checks.
            apiRequest.inputData = new InputData(entity, new JSONObject());
        }
        try {
            return getSummary(apiRequest);
        } catch (SDPAPIException ex) {
            EntityMessages em = new EntityMessages();
            em.addFailure(ex);
            apiRequest.er.addMessages(em);
            return new APIResult(apiRequest.er);
        }
    }

    public APIResult getSummary(APIRequest request) throws Exception
    {
        Long[] ids = null;
        // Bulk ids take precedence over the parent id in the path.
        if (request.isBulkOperation()) {
            ids = request.inputData.getEntityIDs();
        } else if (request.navigationInfo != null && request.navigationInfo.getParentId() != null) {
            ids = new Long[] { request.navigationInfo.getParentId() };
        }
        // Without a list_info in the input there is none (every summary field is returned).
        JSONObject input = request.inputData.getInputJSON();
        ListInfo listInfo = input != null && input.has("list_info") ? request.inputData.getListInfo() : null;
        List<Field> fields = getFieldsToReturn(listInfo);
        if (ids == null || ids.length == 0) {
            request.er.setData(getOverallSummary(request.navigationInfo, listInfo, fields));
            request.er.addMessages(new EntityMessages());
            return new APIResult(request.er);
        }
        // Each id is checked under a fresh level with that id and the original parent entity,
        // field and grandparent, which modifyNavigationInfo may adjust; the original level is
        // restored after the loop.
        NavigationInfo original = request.navigationInfo;
        ArrayList<Long> authorized = new ArrayList<>();
        for (Long id : ids) {
            EntityMessages em = new EntityMessages(id);
            try {
                request.navigationInfo = modifyNavigationInfo(id, new NavigationInfo(original.getParentEntity(), id, original.getRefField(), original.getGrandParentInfo()));
                // Authorization is skipped only when the request policy flag is exactly TRUE; a
                // null flag still checks.
                if (!Boolean.TRUE.equals(request.requestPolicy.skipAuthorization) && !isAuthorized(new AuthInfo(entity, EntityOperation.GET), null, null, request)) {
                    throw new SDPAPIException(4002);
                }
                authorized.add(id);
            } catch (Exception ex) {
                // A failure on one id is recorded on that id's message and logged at FINE, and the
                // loop goes on with the next id.
                em.addFailure(ex);
                LOGGER.log(Level.FINE, ex.getMessage(), ex);
            }
            request.er.addMessages(em);
        }
        request.navigationInfo = original;
        if (authorized.isEmpty()) {
            // When no id passes, the whole call fails with 4002, which handleEntityOperation turns
            // into a message.
            throw new SDPAPIException(4002);
        }
        JSONObject[] data = getSummaryData(authorized, original, listInfo, fields);
        if (request.isBulkOperation()) {
            request.er.setData(data);
        } else {
            // A call that is not bulk gets one object rather than an array; for path id 5, the
            // default gives {"id":"5"}.
            request.er.setData(data.length > 0 ? data[0] : new JSONObject());
        }
        return new APIResult(request.er);
    }

    /** The summary of each parent id: one JSON per id, in order. */
    public JSONObject[] getSummaryData(ArrayList<Long> ids, NavigationInfo parentInfo, ListInfo listInfo, List<Field> requiredFields) throws Exception
    {
        JSONObject[] out = new JSONObject[ids.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = getSummaryData(ids.get(i), parentInfo, listInfo, requiredFields);
        }
        return out;
    }

    /** The summary of one parent id (a handler that counts per record overrides this). */
    public JSONObject getSummaryData(Long id, NavigationInfo parentInfo, ListInfo listInfo, List<Field> requiredFields) throws Exception
    {
        // The default carries only the id, as a string: 5 gives {"id":"5"}.
        return new JSONObject().put("id", id.toString());
    }

    public JSONObject getOverallSummary(NavigationInfo parentInfo, ListInfo listInfo, List<Field> requiredFields) throws Exception
    {
        return new JSONObject();
    }

    /** The summary fields asked for (fields_required), else every field of the entity. */
    protected List<Field> getFieldsToReturn(ListInfo listInfo)
    {
        List<Field> fields = new ArrayList<>();
        List<String> req = listInfo == null ? null : listInfo.getRequiredFields();
        for (Field f : entity.getFields()) {
            // Identifier fields are never listed; without a list of required fields, every other
            // field is.
            if (!f.isIdentifier() && (req == null || req.contains(f.getName()))) {
                fields.add(f);
            }
        }
        return fields;
    }
}
