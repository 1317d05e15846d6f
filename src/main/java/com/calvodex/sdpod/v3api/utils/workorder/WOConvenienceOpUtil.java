/*
 * Each custom request operation takes one of two routes. Some build a small "request" JSON of
 * changes and hand it to editRequests, which replays it as a full update call for each target id
 * through the request entity's handler. The others call the tag, merge, link, approval,
 * life-cycle, checklist and template utilities directly and wrap the outcome in an
 * EntityOrRelationshipResponse. Target ids come from the call's bulk id list, or else its path id.
 * Read-only operations first confirm through requestDO that the request exists. A single shared
 * instance keeps no state.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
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
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.handlerimpl.WorkOrderHandler;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.RequestNotificationHandler;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.servicedesk.workorder.approval.handler.RequestMLAHandler;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.workflow.lifecycle.LifeCycleInstanceData;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.adventnet.persistence.DataAccess;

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
        // The "request" object is copied through toMap, so later put and remove calls (such as
        // dropping "transition") leave the caller's input untouched.
        return req == null ? new JSONObject() : new JSONObject(req.toMap());
    }

    private static Long[] ids(APIRequest apiRequest) throws SDPAPIException
    {
        // Bulk ids in the input take priority; only when there are none is the path id used, and
        // with neither the call fails with 4007.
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
            // Each id gets its own update call that wraps the changes under "request" and carries
            // the caller's navigation info and user id. The skip-authorization flag is copied
            // across, and the operation name is cleared so the nested call is an ordinary update,
            // not a custom operation.
            APIRequest edit = APIRequest.getInstance(new InputData(new JSONObject().put("request", changes), request, id), apiRequest.navigationInfo, true, EntityOperation.UPDATE, false, apiRequest.userId);
            edit.requestPolicy.skipAuthorization = apiRequest.requestPolicy.skipAuthorization;
            edit.convenienceOperationName = null;
            // The request's validators and history tell a close, assign or resolution by the operation of the call.
            WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(edit).setCurrentConvenienceOperation(WOConvenienceOperations.getOperation(apiRequest.convenienceOperationName, apiRequest.convenienceOperationParam, apiRequest.operation));
            // The handler runs the whole update path for this edit; its outcome is read afterwards
            // from edit.er, not from a return value.
            request.getHandlerInstance().handleAPICall(edit);
            // An edit that produced no response adds nothing for its id, and the loop moves on to
            // the next id.
            if (edit.er == null) {
                continue;
            }
            for (Object m : edit.er.getMessages()) {
                EntityMessages em = (EntityMessages) m;
                // Messages are tagged with the id being edited, so a bulk call reports each
                // request separately. The success key is added only to messages whose final status
                // is success, and never when the key is null.
                em.setEntityID(id);
                if (em.getFinalStatus() == MessageType.SUCCESS && successKey != null) {
                    em.addLocalizedSuccessMessage(successKey);
                }
                er.addMessages(em);
            }
            // Only a successful edit's data is kept, and each success overwrites the last: with
            // ids 5 and 7 both succeeding, the response holds request 7.
            if (edit.er.getData() != null && edit.er.getFinalStatus() == MessageType.SUCCESS) {
                er.setData((JSONObject) edit.er.getData());
            }
        }
        return new APIResult(er);
    }

    private static JSONObject status(String name)
    {
        // Statuses are given by name, not by id, for the edits below.
        return new JSONObject().put("name", name);
    }

    /** Closes the request: status Closed, with the closure details given. */
    public APIResult closeRequest(APIRequest apiRequest) throws Exception
    {
        JSONObject changes = new JSONObject();
        JSONObject in = input(apiRequest);
        // closure_info is passed through only when the caller sent it; the status is always set to
        // Closed.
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
        // Only group, technician and site are copied, and other keys are ignored. When none of the
        // three is present, the call fails with 4012 naming technician.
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
        // Without a calling user there is no one to assign, so pick-up is refused with 4002.
        // Otherwise the user's id, as a string, becomes the technician id.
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
        // As with closure_info, the comments go into the edit only when given; the Cancelled
        // status is always set.
        if (in.has("status_change_comments")) {
            changes.put("status_change_comments", in.get("status_change_comments"));
        }
        return editRequests(apiRequest, changes, "sdp.api.request.cancelled.success");
    }

    /** The requester asks for the request to be cancelled, with the reason ({"request": {"reason_for_cancel"}}). */
    public APIResult requestForCancellation(APIRequest apiRequest) throws Exception
    {
        // The flag is always set to true, while the reason is copied only when given. No success
        // message is added.
        JSONObject changes = new JSONObject().put("cancel_requested", true);
        JSONObject in = input(apiRequest);
        if (in.has("reason_for_cancel")) {
            changes.put("reason_for_cancel", in.get("reason_for_cancel"));
        }
        return editRequests(apiRequest, changes, null);
    }

    public APIResult revokeCancelRequested(APIRequest apiRequest) throws Exception
    {
        // Revoking sets the same flag back to false through the same edit path, again with no
        // success message.
        return editRequests(apiRequest, new JSONObject().put("cancel_requested", false), null);
    }

    /**
     * Sets the tags of the request to those given ({"tags": [{"id"} or {"name"}...]}): the mapping
     * rows and the TAG_ADDED / TAG_REMOVED history (CommonUtil.associateTags).
     */
    public APIResult addRequestTag(APIRequest apiRequest) throws Exception
    {
        // The tags are read from under "request", as are the other edit inputs.
        JSONArray tags = input(apiRequest).optJSONArray("tags");
        if (tags == null) {
            throw new SDPAPIException(4012, "tags");
        }
        HashMap<Long, String> tagMap = new HashMap<>();
        for (int i = 0; i < tags.length(); i++) {
            JSONObject tag = tags.optJSONObject(i);
            Row row = null;
            if (tag != null && tag.has("id")) {
                // An entry with an id is looked up by TAGID, and otherwise one with a name by
                // TAGNAME. An entry with neither, or one that matches no row, fails the whole call
                // with 4001 before any tag is associated.
                row = DBUtilities.getInstance().getTheFirstRow("Tags", new Criteria(Column.getColumn("Tags", "TAGID"), Long.valueOf(tag.get("id").toString()), QueryConstants.EQUAL));
            } else if (tag != null && tag.has("name")) {
                row = DBUtilities.getInstance().getTheFirstRow("Tags", new Criteria(Column.getColumn("Tags", "TAGNAME"), tag.getString("name"), QueryConstants.EQUAL, false));
            }
            if (row == null) {
                throw new SDPAPIException(4001, "tags");
            }
            // Keyed by TAGID, so one tag given twice, once by id and once by name, collapses to a
            // single entry.
            tagMap.put((Long) row.get("TAGID"), (String) row.get("TAGNAME"));
        }
        // The same tag map is applied to every target id, so a bulk call tags all of its requests
        // alike.
        CommonUtil.getInstance().associateTags("request", new ArrayList<Long>(Arrays.asList(ids(apiRequest))), tagMap, apiRequest.userId);
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("request");
        // The response carries no data, only a message for the path id, even when several requests
        // were tagged.
        er.addMessages(new EntityMessages(apiRequest.entityId));
        return new APIResult(er);
    }

    /** Moves the requests to another portal (WorkOrderMoveUtil). */
    public APIResult moveRequests(APIRequest apiRequest) throws Exception
    {
        Long id = WorkOrderMoveUtil.getInstance().moveRequests(apiRequest);
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("request");
        // When the move gives back an id, that id is the response data; a null id leaves only the
        // message.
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
        // merge_requests is read at the top level of the input, not under "request".
        JSONArray children = in == null ? null : in.optJSONArray("merge_requests");
        if (children == null || children.length() == 0) {
            throw new SDPAPIException(4012, "merge_requests");
        }
        Long[] childIds = new Long[children.length()];
        for (int i = 0; i < children.length(); i++) {
            Object o = children.get(i);
            // Each child may be an object with an id or a bare id; both are parsed from their
            // string form.
            childIds[i] = Long.valueOf(o instanceof JSONObject ? ((JSONObject) o).get("id").toString() : o.toString());
        }
        ArrayList<Long> all = new ArrayList<Long>();
        all.add(apiRequest.entityId);
        for (Long child : childIds) {
            // The parent is listed first, so a child equal to the parent or a repeated child fails
            // with 4001. For example, merging 10 with [11, 11] is refused at the second 11.
            if (all.contains(child)) {
                throw new SDPAPIException(4001, "merge_requests");
            }
            all.add(child);
        }
        // Checks access and service templates, and keeps the requests' data (WO_MERGE_DO) for the merge.
        JSONObject valid = WorkOrderUtil.getInstance().validateWOMerge(apiRequest, all, true);
        if ("failure".equals(valid.optString("status"))) {
            String message = valid.optString("message");
            // Failures are mapped by message text: unauthorised access gives 4002, invalid request
            // gives 4007, and any other message gives 4001.
            throw "unauthorised access".equals(message) ? new SDPAPIException(4002) : "invalid request".equals(message) ? new SDPAPIException(4007, "merge_requests") : new SDPAPIException(4001, "merge_requests");
        }
        // The merge runs only after validation passes. Only the child ids are passed; the parent
        // is the path request.
        WorkOrderUtil.getInstance().mergeConversationToRequest(apiRequest.entityId, childIds, apiRequest.userId);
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
        // Ids are handled one at a time in key order. An exception for one id stops the loop, and
        // the ids before it stay changed.
        for (Long id : entityData.keySet()) {
            if (trash) {
                com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().deleteToTrash(id);
            } else {
                com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().restoreWorkorder(id);
            }
        }
    }

    /** The ids of the requests given as {"link_requests": [{"linked_request": {"id"}, "comments"}...]}, and the first comment. */
    private static Long[] linkedIds(APIRequest apiRequest, String[] comment) throws SDPAPIException
    {
        JSONObject in = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON();
        // link_requests is read at the top level of the input. Every entry must hold a
        // linked_request with an id, or the call fails with 4012.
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
                // Linking a request to itself is refused with 4001, and so are the ids after it.
                throw new SDPAPIException(4001, "linked_request");
            }
            // Only the first link that carries comments sets the shared comment. If links 2 and 3
            // both have comments, link 2's text is used and link 3's is dropped.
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
        // The one-element array lets linkedIds hand back the comment along with the ids.
        String[] comment = new String[1];
        Long[] ids = linkedIds(apiRequest, comment);
        // Every target is checked for access before anything is written, so one inaccessible id
        // fails the call with 4002 and nothing is linked.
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
        // A throwaway holder is passed because the removal takes no comment.
        Long[] ids = linkedIds(apiRequest, new String[1]);
        com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().removeRequestLink(apiRequest.entityId, new java.util.ArrayList<Long>(java.util.Arrays.asList(ids)), apiRequest.userId);
        return linkResult(apiRequest, "sdp.api.request.unlinked.success");
    }

    /** The requests linked to this one: [{"linked_request": {"id", "subject"}}...]. */
    public APIResult getAllLinkedRequests(APIRequest apiRequest) throws Exception
    {
        java.util.List<JSONObject> links = new java.util.ArrayList<>();
        for (Object id : com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().getLinkedRequests(apiRequest.entityId)) {
            // Each subject is read from the database on its own. A missing subject becomes JSON
            // null, so every entry keeps its subject key.
            Object subject = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.getFieldValueFromDB("request", (Long) id, "subject");
            links.add(new JSONObject().put("linked_request", new JSONObject().put("id", id.toString()).put("subject", subject == null ? JSONObject.NULL : subject)));
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("link_requests");
        // the links as the callers read them (a worklog copied to the linked requests)
        er.setData(links.toArray(new JSONObject[0]));
        er.addMessages(new EntityMessages(apiRequest.entityId));
        return new APIResult(er);
    }

    /** Adds copies of the checklists given ({"checklists": [{"id"}...]}) to the request, after its own (ChecklistUtil). */
    public APIResult associateChecklists(APIRequest apiRequest) throws Exception
    {
        JSONObject in = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON();
        JSONArray checklists = in == null ? null : in.optJSONArray("checklists");
        if (checklists == null || checklists.length() == 0) {
            throw new SDPAPIException(4012, "checklists");
        }
        ArrayList<Long> checklistIds = new ArrayList<Long>();
        for (int i = 0; i < checklists.length(); i++) {
            Object c = checklists.get(i);
            // As with merges, a checklist may be given as an object with an id or as a bare id.
            checklistIds.add(Long.valueOf(c instanceof JSONObject ? ((JSONObject) c).get("id").toString() : c.toString()));
        }
        // The request's existence is confirmed first, so an unknown id fails with 4007 before any
        // checklist is copied.
        requestDO(apiRequest.entityId);
        // A false result from the copy becomes 4001 on checklists.
        if (!ChecklistUtil.copyChecklistGroupDetails(apiRequest.entityId, null, apiRequest.userId, true, checklistIds)) {
            throw new SDPAPIException(4001, "checklists");
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("checklists");
        er.addMessages(new EntityMessages(apiRequest.entityId));
        return new APIResult(er);
    }

    /**
     * Submits the request for approval: each level given ({"approval_levels": [{"name", "approvals"
     * or "approvers": [{"approver": {...}} or a user]}...]}) is added with its approvals
     * (RequestMLAUtil), and the approvers of the request's current level are sent its notification.
     */
    public APIResult submitForApproval(APIRequest apiRequest) throws Exception
    {
        JSONObject in = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON();
        JSONArray levels = in == null ? null : in.optJSONArray("approval_levels");
        RequestMLAUtil mla = RequestMLAUtil.getInstance();
        // Levels may be left out only when the request already has a current approval level; the
        // call then only re-sends that level's notification.
        if ((levels == null || levels.length() == 0) && mla.getCurrentApprovalLevelId(apiRequest.entityId) == null) {
            throw new SDPAPIException(4012, "approval_levels");
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("approval_levels");
        JSONArray added = new JSONArray();
        for (int i = 0; levels != null && i < levels.length(); i++) {
            // Each level is copied, so removing its approvers leaves the input intact. When both
            // keys are present, "approvals" is used and "approvers" stays on the copy.
            JSONObject level = new JSONObject(levels.getJSONObject(i).toMap());
            Object given = level.has("approvals") ? level.remove("approvals") : level.remove("approvers");
            JSONArray approvers = given instanceof JSONArray ? (JSONArray) given : new JSONArray();
            // A level with no approvers, or whose value is not an array, fails with 4012.
            if (approvers.length() == 0) {
                throw new SDPAPIException(4012, "approvals");
            }
            JSONArray approvals = new JSONArray();
            for (int j = 0; j < approvers.length(); j++) {
                JSONObject a = approvers.getJSONObject(j);
                // An entry already shaped as an approver or carrying an email_id is kept as it is,
                // while a bare user object is wrapped as {"approver": user}.
                approvals.put(a.has("approver") || a.has("email_id") ? a : new JSONObject().put("approver", a));
            }
            // A level is added with its approvals (the level validator refuses an empty level).
            HashMap levelResult = mla.addApprovalLevel(apiRequest.entityId, level.put("approvals", approvals), false, false, false, null);
            JSONObject addedLevel = (JSONObject) levelResult.get("approval_level");
            if (addedLevel == null) {
                // The first refused level ends the call with that level's messages. Levels added
                // before it remain, and no notification is sent.
                return failed(er, levelResult, apiRequest);
            }
            added.put(addedLevel);
        }
        // The current level is read after the additions, so it reflects any levels this call
        // added.
        Long current = mla.getCurrentApprovalLevelId(apiRequest.entityId);
        if (current != null) {
            // The notification is sent as the submitting user (RequestMLAListener.preDB reads the flag).
            HashMap<String, Object> submitted = new HashMap<String, Object>();
            submitted.put("submit_for_approval", Boolean.TRUE);
            mla.sendApprovalNotification(apiRequest.entityId, current, null, true, false, apiRequest.userId, submitted);
        }
        er.setData(added);
        er.addMessages(new EntityMessages(apiRequest.entityId));
        return new APIResult(er);
    }

    /** The response of a call whose approval level or approvals were refused: that call's messages. */
    private static APIResult failed(EntityOrRelationshipResponse er, HashMap result, APIRequest apiRequest)
    {
        Object messages = result.get("message");
        // A collection of messages from the level call is passed through as it is; any other shape
        // becomes one generic 4000 failure on approval_levels.
        if (messages instanceof java.util.Collection) {
            for (Object m : (java.util.Collection<?>) messages) {
                er.addMessages((EntityMessages) m);
            }
        } else {
            EntityMessages em = new EntityMessages(apiRequest.entityId);
            em.addFailure(4000, "approval_levels");
            er.addMessages(em);
        }
        return new APIResult(er);
    }

    /**
     * Marks (or unmarks) the request as resolved at first contact: an edit of its is_fcr (with the
     * request's rules: only a technician may change it, a pending request keeps it false), and the
     * FCR history of each request that now holds the value.
     */
    public APIResult updateFCR(APIRequest apiRequest, boolean isFCR) throws Exception
    {
        APIResult result = editRequests(apiRequest, new JSONObject().put("is_fcr", isFCR), null);
        for (EntityMessages em : result.er.getMessages()) {
            // History is added only where the edit succeeded and the stored FCR now equals the
            // asked value. A pending request asked for true keeps false and so records nothing.
            if (em.getFinalStatus() == MessageType.SUCCESS && WorkOrderUtil.getInstance().checkFCRStatus(em.getEntityID()) == isFCR) {
                WorkOrderUtil.getInstance().addFCRHistoryInfo(isFCR, em.getEntityID(), apiRequest.userId);
            }
        }
        return result;
    }

    public APIResult addResolution(APIRequest apiRequest) throws Exception
    {
        JSONObject in = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON();
        JSONObject res = in == null ? null : in.optJSONObject("resolution");
        if (res == null) {
            throw new SDPAPIException(4012, "resolution");
        }
        // The resolution object is sent inside the edit as it is, with no success message added.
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
        // A resolution stored as an object is returned directly. A plain value or a missing one is
        // wrapped as {"content": value}, with a missing value becoming JSON null.
        er.setData(res instanceof JSONObject ? (JSONObject) res : new JSONObject().put("content", res == null ? JSONObject.NULL : res));
        er.addMessages(new EntityMessages(apiRequest.entityId));
        return new APIResult(er);
    }

    /** The request's row with its states and life cycle (4007 when there is none). */
    private static DataObject requestDO(Long id) throws Exception
    {
        DataObject woDO = id == null ? null : com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil.getInstance().getMinimalWorkOrderDO(id);
        // A null id and a DataObject without WorkOrderStates both give 4007.
        if (woDO == null || !woDO.containsTable("WorkOrderStates")) {
            throw new SDPAPIException(4007, "id");
        }
        return woDO;
    }

    /**
     * Executes a transition of the request's life cycle ({"request": {"transition": {"id"}, and the
     * fields the transition asks for}}): the request moves to the transition's target status, as an
     * edit that the life cycle checks.
     */
    public APIResult executeTransition(APIRequest apiRequest) throws Exception
    {
        JSONObject changes = input(apiRequest);
        JSONObject transition = changes.optJSONObject("transition");
        if (transition == null || !transition.has("id")) {
            throw new SDPAPIException(4012, "transition");
        }
        // Once "transition" is removed, the remaining input becomes the edit's fields, and the
        // status is then set to the transition's target.
        changes.remove("transition");
        DataObject woDO = requestDO(apiRequest.entityId);
        // The life cycle is found from the request's own DataObject; a request without one leaves
        // lifeCycle null, and the transition is then refused.
        LifeCycleInstanceData lifeCycle = RequestLifeCycleUtil.getInstance().getLifeCycleInstanceData(RequestLifeCycleUtil.getInstance().getLifeCycleIDForEntity(null, woDO));
        TransitionBean bean = lifeCycle == null ? null : lifeCycle.getTransitionBeanFromMap(Long.valueOf(transition.get("id").toString()));
        // The transition must start at the current status. One that leaves Open, sent while the
        // request is On Hold, fails with 4001, as does an id unknown to the life cycle.
        if (bean == null || !bean.getSourceNodeEntityID().equals(woDO.getFirstValue("WorkOrderStates", "STATUSID"))) {
            throw new SDPAPIException(4001, "transition");
        }
        changes.put("status", new JSONObject().put("id", bean.getTargetNodeEntityID().toString()));
        return editRequests(apiRequest, changes, null);
    }

    /** The transitions of the request's life cycle that leave its current status (none without a life cycle). */
    public APIResult getTransitions(APIRequest apiRequest) throws Exception
    {
        DataObject woDO = requestDO(apiRequest.entityId);
        LifeCycleInstanceData lifeCycle = RequestLifeCycleUtil.getInstance().getLifeCycleInstanceData(RequestLifeCycleUtil.getInstance().getLifeCycleIDForEntity(null, woDO));
        // Without a life cycle an empty list is returned instead of an error.
        ArrayList<TransitionBean> transitions = lifeCycle == null ? new ArrayList<TransitionBean>() : lifeCycle.getOutgoingTransitions((Long) woDO.getFirstValue("WorkOrderStates", "STATUSID"));
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("transitions");
        er.setData(transitions.toArray(new JSONObject[0]));
        er.addMessages(new EntityMessages(apiRequest.entityId));
        return new APIResult(er);
    }

    /** The statuses the request may move to: those its life cycle connects to the current one, else every other status. */
    public APIResult getConnectedStatuses(APIRequest apiRequest) throws Exception
    {
        DataObject woDO = requestDO(apiRequest.entityId);
        Long current = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
        LifeCycleInstanceData lifeCycle = RequestLifeCycleUtil.getInstance().getLifeCycleInstanceData(RequestLifeCycleUtil.getInstance().getLifeCycleIDForEntity(null, woDO));
        ArrayList<Long> next = new ArrayList<Long>();
        if (lifeCycle != null) {
            // With a life cycle, only the statuses it connects to the current one are offered.
            // Without one, every StatusDefinition not marked deleted is listed except the current
            // status.
            next = lifeCycle.getNextNodeEntityIDs(current);
        } else {
            Iterator<?> rows = DataAccess.get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)).getRows("StatusDefinition");
            while (rows.hasNext()) {
                Long status = (Long) ((Row) rows.next()).get("STATUSID");
                if (!status.equals(current)) {
                    next.add(status);
                }
            }
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("statuses");
        // The status ids are turned into partial status data by the status entity's handler, in
        // the order they were collected.
        er.setData(((DefaultEntityHandler) Entity.getByName("status").getHandlerInstance()).getPartialData(next.toArray(new Long[0])));
        er.addMessages(new EntityMessages(apiRequest.entityId));
        return new APIResult(er);
    }

    /** The fields each status of the request's template asks for (WorkOrderAPIUtil.getStatusMandatoryFieldsJSON). */
    public APIResult getStatusMandatoryFieldsForRequest(APIRequest apiRequest) throws Exception
    {
        Object templateId = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.getFieldValueFromDB("request", apiRequest.entityId, "template");
        // A request with no template, or an id that matches no request, fails with 4007; the
        // template id is then cast to Long.
        if (templateId == null) {
            throw new SDPAPIException(4007, "id");
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("request");
        er.setData(WorkOrderAPIUtil.getInstance().getStatusMandatoryFieldsJSON(apiRequest.entityId, (Long) templateId));
        er.addMessages(new EntityMessages(apiRequest.entityId));
        return new APIResult(er);
    }

    /** The SLA escalations set for the request: level, type and time (WorkOrderAPIUtil.getRequestSLAEscalations). */
    public APIResult getSLAEscalations(APIRequest apiRequest) throws Exception
    {
        // Only confirms that the request exists (4007 otherwise) before its escalations are read.
        requestDO(apiRequest.entityId);
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("sla_escalations");
        er.setData(WorkOrderAPIUtil.getInstance().getRequestSLAEscalations(apiRequest.entityId));
        er.addMessages(new EntityMessages(apiRequest.entityId));
        return new APIResult(er);
    }

    /** The request as its handler reads it, and the handler that fills a text's $variables from it. */
    private static WorkOrderHandler requestHandler() throws Exception
    {
        return (WorkOrderHandler) Entity.getByName("request").getHandlerInstance();
    }

    /** The texts of a template JSON (subject, description, content) with the request's variables filled. */
    private static JSONObject withRequestValues(Long id, JSONObject template) throws Exception
    {
        WorkOrderHandler handler = requestHandler();
        EntityBeanObject wo = handler.get(id);
        // Only string values of these four keys are filled; missing keys and non-string values
        // stay as they are.
        for (String key : new String[] { "subject", "title", "description", "content" }) {
            if (template.opt(key) instanceof String) {
                template.put(key, handler.replaceVariables(id, template.getString(key), wo, false));
            }
        }
        return template;
    }

    /**
     * A reply template's or notification template's content for the request, its variables filled
     * (/requests/{id}/reply_templates/{template id}): the content the request's conversations give
     * (RequestNotificationHandler.getReplyOrNotificationContent).
     */
    public APIResult getReplyOrNotificationContent(APIRequest apiRequest) throws Exception
    {
        requestDO(apiRequest.entityId);
        Entity request = Entity.getByName("request");
        // The content is fetched as a GET on the request's notifications field. The original
        // operation name and parameter are carried along, so the notification handler receives the
        // same template selection.
        NavigationInfo conversations = new NavigationInfo(request, apiRequest.entityId, EntityFields.getFieldByName(request, "notifications"), null);
        APIRequest content = APIRequest.getInstance(apiRequest.inputData, conversations, true, EntityOperation.GET, false, apiRequest.userId);
        content.convenienceOperationName = apiRequest.convenienceOperationName;
        content.convenienceOperationParam = apiRequest.convenienceOperationParam;
        return ((RequestNotificationHandler) Entity.getByName("request_notification").getHandlerInstance()).getReplyOrNotificationContent(content);
    }

    /** The mail that sends the request for review: its subject and description from the request, to be edited and sent (send_for_review). */
    public APIResult getReviewMailContent(APIRequest apiRequest) throws Exception
    {
        requestDO(apiRequest.entityId);
        // The subject puts the request id between double hashes before the subject. "to" starts
        // empty for the caller to fill before sending.
        JSONObject mail = withRequestValues(apiRequest.entityId, new JSONObject().put("subject", "##${id}## ${subject}").put("description", "${description}"));
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("send_for_review");
        er.setData(mail.put("to", new JSONArray()));
        er.addMessages(new EntityMessages(apiRequest.entityId));
        return new APIResult(er);
    }

    /** The notification the approvers of the request's current level get, its variables filled (RequestMLAHandler.getNotificationJSON). */
    public APIResult getApprovalNotificationContent(APIRequest apiRequest) throws Exception
    {
        requestDO(apiRequest.entityId);
        // The notification is built by the approval-level entity's handler for this request and
        // the calling user.
        RequestMLAHandler levels = (RequestMLAHandler) Entity.getByName("request_approval_level").getHandlerInstance();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("notification");
        er.setData(levels.getNotificationJSON(apiRequest.entityId, apiRequest.userId));
        er.addMessages(new EntityMessages(apiRequest.entityId));
        return new APIResult(er);
    }

    /** What the new-request form needs: the template given and the includes asked for (WorkOrderAPIUtil.getRequestNewFormJSON). */
    public APIResult getNewFormCombinedResponse(APIRequest apiRequest) throws Exception
    {
        JSONObject form = WorkOrderAPIUtil.getInstance().getRequestNewFormJSON(apiRequest);
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("newform");
        JSONObject status = form.optJSONObject("response_status");
        // A form whose response_status reports failed becomes a 4001 on template rather than a
        // response carrying that failure.
        if (status != null && "failed".equals(status.optString("status"))) {
            throw new SDPAPIException(4001, "template");
        }
        er.setData(form);
        er.addMessages(new EntityMessages());
        return new APIResult(er);
    }

    /** The options of a resource question of a service request (questions/{question id},options[,{option id}]). */
    public APIResult getQuestionAllowedValues(APIRequest apiRequest) throws Exception
    {
        // The parameter is split on commas: "12,options,30" gives question 12 and option 30, while
        // "12,options" gives no option id. The list_info, when given, pages the options.
        String[] param = apiRequest.convenienceOperationParam.split(",");
        Long optionId = param.length > 2 ? Long.valueOf(param[2]) : null;
        ListInfo listInfo = apiRequest.inputData == null ? null : apiRequest.inputData.getListInfo();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("options");
        er.setData(ResourceQuestionUtil.getInstance().getQuestionOptions(Long.valueOf(param[0]), listInfo, optionId));
        er.addMessages(new EntityMessages(apiRequest.entityId));
        return new APIResult(er);
    }
}
