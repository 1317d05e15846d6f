package com.calvodex.sdpod.v3api.utils.workorder;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.ConversationUtil;

/**
 * The custom operations of a request (PUT /requests/{id}/close, /assign, /pickup...). The
 * operations that change fields of the request run as an edit of the request (with its
 * validator, listeners, workflows and history); the others are done by the request utilities.
 */
public class WOConvenienceOpUtil
{
    private static final WOConvenienceOpUtil INSTANCE = new WOConvenienceOpUtil();

    public static WOConvenienceOpUtil getInstance()
    {
        return INSTANCE;
    }

    /** The request JSON of the input (under "request"), or an empty object. */
    private static JSONObject input(APIRequest apiRequest)
    {
        JSONObject in = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON();
        JSONObject req = in == null ? null : in.optJSONObject("request");
        return req == null ? new JSONObject() : new JSONObject(req.toMap());
    }

    private static Long[] ids(APIRequest apiRequest) throws SDPAPIException
    {
        Long[] ids = apiRequest.inputData == null ? null : apiRequest.inputData.getEntityIDs();
        if (ids == null || ids.length == 0) {
            ids = apiRequest.entityId == null ? null : new Long[] { apiRequest.entityId };
        }
        if (ids == null) {
            throw new SDPAPIException(4007, "id");
        }
        return ids;
    }

    /** Edits each request of the call with the given JSON, as the call's user, and gives the edited request(s). */
    private APIResult editRequests(APIRequest apiRequest, JSONObject changes, String successKey) throws Exception
    {
        Entity request = Entity.getByName("request");
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("request");
        for (Long id : ids(apiRequest)) {
            APIRequest edit = APIRequest.getInstance(new InputData(new JSONObject().put("request", changes), request, id), apiRequest.navigationInfo, true, EntityOperation.UPDATE, false, apiRequest.userId);
            edit.requestPolicy.skipAuthorization = apiRequest.requestPolicy.skipAuthorization;
            edit.convenienceOperationName = null;
            request.getHandlerInstance().handleAPICall(edit);
            if (edit.er == null) {
                continue;
            }
            for (Object m : edit.er.getMessages()) {
                EntityMessages em = (EntityMessages) m;
                em.setEntityID(id);
                if (em.getFinalStatus() == MessageType.SUCCESS && successKey != null) {
                    em.addLocalizedSuccessMessage(successKey);
                }
                er.addMessages(em);
            }
            if (edit.er.getData() != null && edit.er.getFinalStatus() == MessageType.SUCCESS) {
                er.setData((JSONObject) edit.er.getData());
            }
        }
        return new APIResult(er);
    }

    private static JSONObject status(String name)
    {
        return new JSONObject().put("name", name);
    }

    /** Closes the request: status Closed, with the closure details given. */
    public APIResult closeRequest(APIRequest apiRequest) throws Exception
    {
        JSONObject changes = new JSONObject();
        JSONObject in = input(apiRequest);
        if (in.has("closure_info")) {
            changes.put("closure_info", in.get("closure_info"));
        }
        changes.put("status", status("Closed"));
        return editRequests(apiRequest, changes, "sdp.api.request.closed.success");
    }

    /** Assigns the request to the group and/or technician given. */
    public APIResult assignRequest(APIRequest apiRequest) throws Exception
    {
        JSONObject in = input(apiRequest);
        JSONObject changes = new JSONObject();
        for (String k : new String[] { "group", "technician", "site" }) {
            if (in.has(k)) {
                changes.put(k, in.get(k));
            }
        }
        if (changes.length() == 0) {
            throw new SDPAPIException(4012, "technician");
        }
        return editRequests(apiRequest, changes, "sdp.api.request.assigned.success");
    }

    /** Assigns the request to the calling technician. */
    public APIResult pickUpRequest(APIRequest apiRequest) throws Exception
    {
        if (apiRequest.userId == null) {
            throw new SDPAPIException("sdp.api.unauthorized", 4002);
        }
        return editRequests(apiRequest, new JSONObject().put("technician", new JSONObject().put("id", apiRequest.userId.toString())), "sdp.api.request.pickedup.success");
    }

    public APIResult reopenRequest(APIRequest apiRequest) throws Exception
    {
        return editRequests(apiRequest, new JSONObject().put("status", status("Open")), "sdp.api.request.reopened.success");
    }

    public APIResult cancelRequest(APIRequest apiRequest) throws Exception
    {
        JSONObject changes = new JSONObject().put("status", status("Cancelled"));
        JSONObject in = input(apiRequest);
        if (in.has("cancel_comment")) {
            changes.put("cancel_comment", in.get("cancel_comment"));
        }
        return editRequests(apiRequest, changes, "sdp.api.request.cancelled.success");
    }

    public APIResult requestForCancellation(APIRequest apiRequest) throws Exception
    {
        JSONObject changes = new JSONObject().put("cancellation_requested", true).put("cancel_requested_time", new JSONObject().put("value", String.valueOf(System.currentTimeMillis())));
        JSONObject in = input(apiRequest);
        if (in.has("cancel_requested_comment")) {
            changes.put("cancel_requested_comment", in.get("cancel_requested_comment"));
        }
        return editRequests(apiRequest, changes, null);
    }

    public APIResult revokeCancelRequested(APIRequest apiRequest) throws Exception
    {
        return editRequests(apiRequest, new JSONObject().put("cancellation_requested", false), null);
    }

    /** Adds the tags given to the request. */
    public APIResult addRequestTag(APIRequest apiRequest) throws Exception
    {
        JSONObject in = input(apiRequest);
        if (!in.has("tags")) {
            throw new SDPAPIException(4012, "tags");
        }
        return editRequests(apiRequest, new JSONObject().put("tags", in.get("tags")), null);
    }

    /** Moves the requests to another portal (WorkOrderMoveUtil). */
    public APIResult moveRequests(APIRequest apiRequest) throws Exception
    {
        Long id = WorkOrderMoveUtil.getInstance().moveRequests(apiRequest);
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("request");
        if (id != null) {
            er.setData(new JSONObject().put("id", id.toString()));
        }
        er.addMessages(new EntityMessages(apiRequest.entityId));
        return new APIResult(er);
    }

    /** Merges the requests given ({"merge_requests": [{"id"}...]}) into this one. */
    public APIResult mergeRequests(APIRequest apiRequest) throws Exception
    {
        JSONObject in = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON();
        JSONArray children = in == null ? null : in.optJSONArray("merge_requests");
        if (children == null || children.length() == 0) {
            throw new SDPAPIException(4012, "merge_requests");
        }
        Long[] childIds = new Long[children.length()];
        for (int i = 0; i < children.length(); i++) {
            Object o = children.get(i);
            childIds[i] = Long.valueOf(o instanceof JSONObject ? ((JSONObject) o).get("id").toString() : o.toString());
        }
        ConversationUtil.getInstance().mergeRequestUsingAPI(apiRequest.entityId, childIds, apiRequest.userId);
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("request");
        EntityMessages em = new EntityMessages(apiRequest.entityId);
        em.addLocalizedSuccessMessage("sdp.api.request.merged.success");
        er.addMessages(em);
        return new APIResult(er);
    }

    /** Moves the requests to trash (they keep their data and can be restored). */
    public void moveToTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entityMessages) throws Exception
    {
        setTrashed(entityData, entityMessages, true);
    }

    public void restoreFromTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entityMessages) throws Exception
    {
        setTrashed(entityData, entityMessages, false);
    }

    /** Trashing clears the request's ISPARENT flag (WorkOrderUtil.deleteToTrash); restoring sets it again. */
    private void setTrashed(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entityMessages, boolean trash) throws Exception
    {
        for (Long id : entityData.keySet()) {
            if (trash) {
                com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().deleteToTrash(id);
            } else {
                com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().restoreWorkorder(id);
            }
        }
    }

    private static APIResult notAvailable(APIRequest apiRequest) throws SDPAPIException
    {
        throw new SDPAPIException(4007, apiRequest.convenienceOperationName);
    }

    /** The ids of the requests given as {"link_requests": [{"linked_request": {"id"}, "comments"}...]}, and the first comment. */
    private static Long[] linkedIds(APIRequest apiRequest, String[] comment) throws SDPAPIException
    {
        JSONObject in = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON();
        JSONArray links = in == null ? null : in.optJSONArray("link_requests");
        if (links == null || links.length() == 0) {
            throw new SDPAPIException(4012, "link_requests");
        }
        Long[] ids = new Long[links.length()];
        for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.optJSONObject(i);
            JSONObject linked = link == null ? null : link.optJSONObject("linked_request");
            if (linked == null || !linked.has("id")) {
                throw new SDPAPIException(4012, "linked_request");
            }
            ids[i] = Long.valueOf(linked.get("id").toString());
            if (ids[i].equals(apiRequest.entityId)) {
                throw new SDPAPIException(4001, "linked_request");
            }
            if (comment[0] == null && link.has("comments")) {
                comment[0] = link.optString("comments", null);
            }
        }
        return ids;
    }

    private static APIResult linkResult(APIRequest apiRequest, String successKey)
    {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("link_requests");
        EntityMessages em = new EntityMessages(apiRequest.entityId);
        em.addLocalizedSuccessMessage(successKey);
        er.addMessages(em);
        return new APIResult(er);
    }

    /** Links the requests given to this one (a request that is itself linked hands the links to its parent). */
    public APIResult linkRequests(APIRequest apiRequest) throws Exception
    {
        String[] comment = new String[1];
        Long[] ids = linkedIds(apiRequest, comment);
        for (Long id : ids) {
            if (!com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().checkUserAccessPersmission(id)) {
                throw new SDPAPIException(4002);
            }
        }
        com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().linkRequests(apiRequest.entityId, ids, apiRequest.userId, comment[0]);
        return linkResult(apiRequest, "sdp.api.request.linked.success");
    }

    /** Removes the links of the requests given from this one. */
    public APIResult unlinkRequests(APIRequest apiRequest) throws Exception
    {
        Long[] ids = linkedIds(apiRequest, new String[1]);
        com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().removeRequestLink(apiRequest.entityId, new java.util.ArrayList<Long>(java.util.Arrays.asList(ids)), apiRequest.userId);
        return linkResult(apiRequest, "sdp.api.request.unlinked.success");
    }

    /** The requests linked to this one: [{"linked_request": {"id", "subject"}}...]. */
    public APIResult getAllLinkedRequests(APIRequest apiRequest) throws Exception
    {
        JSONArray links = new JSONArray();
        for (Object id : com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().getLinkedRequests(apiRequest.entityId)) {
            Object subject = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.getFieldValueFromDB("request", (Long) id, "subject");
            links.put(new JSONObject().put("linked_request", new JSONObject().put("id", id.toString()).put("subject", subject == null ? JSONObject.NULL : subject)));
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("link_requests");
        er.setData(links);
        er.addMessages(new EntityMessages(apiRequest.entityId));
        return new APIResult(er);
    }

    public APIResult associateChecklists(APIRequest apiRequest) throws Exception
    {
        return notAvailable(apiRequest);
    }

    /**
     * Submits the request for approval: the approvers given ({"approvals": [{"approver": {"id"}}...]})
     * join its current approval level (a first level when it has none), and the approvals of that level
     * are mailed, with the notification given ({"notification": {"title", "description"}}) or the level's.
     */
    public APIResult submitForApproval(APIRequest apiRequest) throws Exception
    {
        Long requestId = apiRequest.entityId;
        JSONObject in = apiRequest.inputData == null || apiRequest.inputData.getInputJSON() == null ? new JSONObject() : apiRequest.inputData.getInputJSON();
        JSONObject given = in.optJSONObject("request") != null && in.getJSONObject("request").length() > 0 ? in.getJSONObject("request") : in;
        JSONArray approvals = given.optJSONArray("approvals");
        com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil mla = com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil.getInstance();
        Long levelId = mla.getCurrentApprovalLevelId(requestId);
        String levels = "/requests/" + requestId + "/approval_levels";
        APIRequest added = null;
        if (levelId == null) {
            added = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeAddAPI("request_approval_level", levels, new JSONObject().put("approvals", approvals == null ? new JSONArray() : approvals),
                    apiRequest.userId, false, false, false, false, null, false, false);
            levelId = mla.getCurrentApprovalLevelId(requestId);
        } else {
            for (int i = 0; approvals != null && i < approvals.length() && (added == null || com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.isAPICallSuccessfull(added)); i++) {
                added = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeAddAPI("request_approval", levels + "/" + levelId + "/approvals", approvals.getJSONObject(i),
                        apiRequest.userId, false, false, false, false, null, false, false);
            }
        }
        if (added != null && !com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.isAPICallSuccessfull(added)) {
            apiRequest.er = added.result != null && added.result.er != null ? added.result.er : added.er;
            return new APIResult(apiRequest.er);
        }
        if (levelId == null) {
            throw new SDPAPIException(4012, "approvals");
        }
        java.util.HashMap<String, Object> transientValues = new java.util.HashMap<>();
        transientValues.put("submit_for_approval", Boolean.TRUE);
        JSONObject notification = given.optJSONObject("notification");
        APIRequest sent = notification == null ? mla.sendApprovalNotification(requestId, levelId, null, false, false, apiRequest.userId, transientValues)
                : mla.sendApprovalNotification(requestId, levelId, null, new JSONObject().put("approval", new JSONObject().put("notification", notification)), false, false, apiRequest.userId, transientValues);
        EntityOrRelationshipResponse er = sent.result != null && sent.result.er != null ? sent.result.er : sent.er;
        return new APIResult(er);
    }

    public APIResult addResolution(APIRequest apiRequest) throws Exception
    {
        JSONObject in = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON();
        JSONObject res = in == null ? null : in.optJSONObject("resolution");
        if (res == null) {
            throw new SDPAPIException(4012, "resolution");
        }
        return editRequests(apiRequest, new JSONObject().put("resolution", res), null);
    }

    public APIResult getResolution(APIRequest apiRequest) throws Exception
    {
        Entity request = Entity.getByName("request");
        EntityBeanObject wo = ((com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler) request.getHandlerInstance()).get(apiRequest.entityId);
        if (wo == null) {
            throw new SDPAPIException(4007, "id");
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("resolution");
        Object res = wo.opt("resolution");
        er.setData(res instanceof JSONObject ? (JSONObject) res : new JSONObject().put("content", res == null ? JSONObject.NULL : res));
        er.addMessages(new EntityMessages(apiRequest.entityId));
        return new APIResult(er);
    }

    public APIResult executeTransition(APIRequest apiRequest) throws Exception
    {
        return notAvailable(apiRequest);
    }

    /** The transitions of the request's life cycle that leave its current status, each with the status it leads to. */
    public APIResult getTransitions(APIRequest apiRequest) throws Exception
    {
        com.calvodex.sdpod.v3api.bean.WorkOrder wo = WorkOrderAPIUtil.getInstance().getWorkOrderBean(apiRequest.entityId);
        if (wo == null) {
            throw new SDPAPIException(4007, "id");
        }
        com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil lifeCycleUtil = com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil.getInstance();
        com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleInstanceData lifeCycle = lifeCycleUtil.getLifeCycleInstanceData(lifeCycleUtil.getLifeCycleIDForEntity(wo.getTemplateID(), wo));
        JSONArray transitions = new JSONArray();
        for (com.calvodex.sdpod.v3api.bean.TransitionBean t : lifeCycle == null ? new java.util.ArrayList<com.calvodex.sdpod.v3api.bean.TransitionBean>() : lifeCycle.getOutgoingTransitions(wo.getStatusID())) {
            Long target = t.getTargetNodeEntityID();
            Object name = target == null ? null : com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.getFieldValueFromDB("status", target, "name");
            transitions.put(new JSONObject().put("id", t.get("id").toString()).put("name", t.opt("name")).put("during_mandatory_fields", t.getDuringMandatoryFields())
                    .put("target_status", target == null ? JSONObject.NULL : new JSONObject().put("id", target.toString()).put("name", name == null ? JSONObject.NULL : name)));
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("transitions");
        er.setData(transitions);
        er.addMessages(new EntityMessages(apiRequest.entityId));
        return new APIResult(er);
    }

    public APIResult getConnectedStatuses(APIRequest apiRequest) throws Exception
    {
        return notAvailable(apiRequest);
    }

    /** The fields each status of the request's template asks for (WorkOrderAPIUtil.getStatusMandatoryFieldsJSON). */
    public APIResult getStatusMandatoryFieldsForRequest(APIRequest apiRequest) throws Exception
    {
        Object templateId = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.getFieldValueFromDB("request", apiRequest.entityId, "template");
        if (templateId == null) {
            throw new SDPAPIException(4007, "id");
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("request");
        er.setData(WorkOrderAPIUtil.getInstance().getStatusMandatoryFieldsJSON(apiRequest.entityId, (Long) templateId));
        er.addMessages(new EntityMessages(apiRequest.entityId));
        return new APIResult(er);
    }

    public APIResult getSLAEscalations(APIRequest apiRequest) throws Exception
    {
        return notAvailable(apiRequest);
    }

    public APIResult getReplyOrNotificationContent(APIRequest apiRequest) throws Exception
    {
        return notAvailable(apiRequest);
    }

    public APIResult getReviewMailContent(APIRequest apiRequest) throws Exception
    {
        return notAvailable(apiRequest);
    }

    /** The approval mail of the request's current level (or of the next level, when asked for a level to be added). */
    public APIResult getApprovalNotificationContent(APIRequest apiRequest) throws Exception
    {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("notification");
        er.setData(com.calvodex.servicedesk.workorder.approval.handler.RequestMLAHandler.getInstance().getNotificationJSON(apiRequest.entityId, apiRequest.userId));
        er.addMessages(new EntityMessages(apiRequest.entityId));
        return new APIResult(er);
    }

    public APIResult getNewFormCombinedResponse(APIRequest apiRequest) throws Exception
    {
        return notAvailable(apiRequest);
    }

    public APIResult getQuestionAllowedValues(APIRequest apiRequest) throws Exception
    {
        return notAvailable(apiRequest);
    }
}
