/*
 * Runs the request-specific side of note handling: bookkeeping after a note is added, updated or
 * deleted, history rows, copying a note to linked requests, mention checks, notifications, and
 * adding notes through the v3 API. The add, update and delete hooks keep the work order's
 * SHOWNOTESTOTECH flag and last-update time current, then pass through addNotesHistory, which
 * writes description, visibility and attachment changes into one DataObject. validateMentions
 * checks user mentions and then hands placeholder mentions to validatePlaceHolderMentions. Both
 * collect rejected names and throw a 4001 error at the end. Most reads and writes go through
 * SDPAPIUtil API calls, so the v3 pipeline's own hooks run again on those nested calls.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FileReaderUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.NotesTransientObject;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.comment.mentions.MentionsUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * This Util file is introduced to write the functionality related to request notes.
 */
public class RequestNotesAPIUtil extends NotesAPIUtil {
    /**
     * Lazily created shared instance returned by getInstance; the constructor is protected so
     * callers go through that accessor.
     */
    private static RequestNotesAPIUtil notesUtil = null;
    /**
     * Shared WorkOrderUtil handle, assigned in postInvokeNotesAddition and on first use in
     * addNotesHistory; addNotesAttachmentHistory reads it directly, so one of those two must have
     * run first in the JVM.
     */
    private static WorkOrderUtil woUtil = null;
    private static Logger logger = Logger.getLogger(RequestNotesAPIUtil.class.getName());

    /**
     * Synchronized so concurrent first calls cannot each build their own instance; every later
     * call returns the same object.
     */
    public static synchronized RequestNotesAPIUtil getInstance() {
        if (notesUtil == null) {
            notesUtil = new RequestNotesAPIUtil();
        }
        return notesUtil;
    }

    /**
     *  Constructor is protected to avoid directly creating an object and keep it a singleton object.
     */
    protected RequestNotesAPIUtil() {
    }


    /**
     * Placeholders which resolve to a single user, so that the mention can be mapped to that user id.
     */
    public static ArrayList<String> getPlaceHoldersForSingleUser() {
        // A new list is built on every call, so callers may change the result without affecting
        // later calls.
        ArrayList<String> placeHolders = new ArrayList<>();
        placeHolders.add("ticket_owner");
        placeHolders.add("requester");
        placeHolders.add("on_behalf_of");
        placeHolders.add("editor");
        placeHolders.add("linked_to_request_owner");
        return placeHolders;
    }


    /**
     * Same as the single-user list but without linked_to_request_owner. A placeholder must appear
     * here to pass validatePlaceHolderMentions; otherwise an unsupported.placeholder error is
     * thrown.
     */
    public static ArrayList<String> supportedPlaceHolderList() {
        ArrayList<String> supportedPlaceHolders = new ArrayList<>();
        supportedPlaceHolders.add("ticket_owner");
        supportedPlaceHolders.add("requester");
        supportedPlaceHolders.add("on_behalf_of");
        supportedPlaceHolders.add("editor");
        return supportedPlaceHolders;
    }

    private Boolean isGivenPlaceHolderSupported(String placeholder) {

        // Builds a fresh supported list per lookup; the comparison is case-sensitive.
        return supportedPlaceHolderList().contains(placeholder);
    }


    public Boolean canSendNotificationUsingAPI() {
        return Boolean.TRUE;
    }



    /**
     * Called after a note has been saved. The first block runs only for technicians or for a
     * request that had no notes yet. Inside it, first-response marking, last-update time and the
     * has-notes flag are each guarded separately. History is then written for every addition, and
     * linked requests receive a copy only when a technician asked for it.
     */
    public void postInvokeNotesAddition(WorkOrder requestObj, NotesBean newBean, Boolean isTechnician, NotesTransientObject notesTransientObject) throws Exception
    {
        Boolean hasNotes = requestObj.getHasNotes();
        if(isTechnician || hasNotes == false) {
            Boolean markFirstResponse=newBean.optBoolean("mark_first_response");
            Long woID = requestObj.getWorkOrderID();
            woUtil = WorkOrderUtil.getInstance();
            // First response is stamped only when all three hold: the note asked for it, the
            // author is a technician, and WorkOrderUtil allows setting responded time through
            // notes for this request.
            if (markFirstResponse && isTechnician && woUtil.canSupportRespondedDateThroNotes(woID)) {
                JSONObject respondedTime = (JSONObject) requestObj.opt("responded_time");
                // An existing responded_time is never overwritten, so only the first qualifying
                // note sets it.
                if (respondedTime == null) {
                    JSONObject inputData = new JSONObject();
                    JSONObject dateValue = new JSONObject();
                    dateValue.put("value", System.currentTimeMillis());
                    inputData.put("responded_time", dateValue);
                    // Goes through the request UPDATE API rather than a direct write, so the
                    // request's own update handling runs; the value is the current time in epoch
                    // milliseconds.
                    SDPAPIUtil.invokeAPICall("request", requestObj.getWorkOrderID(), EntityOperation.UPDATE, inputData, null, true,
                            null);
                }
            }
            if (isTechnician) {
                woUtil.setLastUpdateTimeInDB(woID,WorkOrderUtil.WOAction.TECH_NOTES);
            }
            // Flips the flag to true only when it was explicitly false; a null flag leaves the
            // table untouched.
            if (hasNotes != null && hasNotes == false) {
                setHasNotes(woID,Boolean.TRUE);
            }
        }
        addNotesHistory(requestObj.getWorkOrderID(), newBean, null, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "CREATE");
        if(isTechnician && newBean.optBoolean("add_to_linked_requests")) {
            // The copies made there carry add_to_linked_requests set to false, so when this same
            // hook runs for each copy it does not fan out again.
            addNotesToLinkedRequests(requestObj.getWorkOrderID(), newBean, notesTransientObject);
        }

    }

    /**
     * Writes SHOWNOTESTOTECH on the WorkOrderStates row matched by WORKORDERID through a direct
     * update query, bypassing the API layer.
     */
    private void setHasNotes(Long woId, Boolean hasNotes) throws Exception
    {
        UpdateQuery uq = new UpdateQueryImpl("WorkOrderStates");
        Criteria c = new Criteria(
                Column.getColumn("WorkOrderStates", "WORKORDERID"), woId,
                0);
        uq.setCriteria(c);
        uq.setUpdateColumn("SHOWNOTESTOTECH", hasNotes);
        ResourcesUtil.getInstance().update(uq);
    }


    public void postInvokeNotesUpdate(WorkOrder requestObj, NotesBean inputObject, NotesBean oldNoteObj) throws Exception
    {
        // Technician status comes from the current request context here, unlike the addition hook,
        // which takes it as a parameter.
        Boolean isTechnician=ServiceDeskUtil.getInstance().isTechnician();
        if(isTechnician) {
            WorkOrderUtil.getInstance().setLastUpdateTimeInDB(requestObj.getId(),WorkOrderUtil.WOAction.TECH_NOTES);
        }
        addNotesHistory(requestObj.getWorkOrderID(), inputObject, oldNoteObj, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "UPDATE");
    }

    /**
     * Called after a note is removed. It lists the request's remaining notes through the API and
     * clears the has-notes flag when none remain, deletes the note's inline image folder, and
     * records a DELETE history entry.
     */
    public void postInvokeNotesDelete(Long workorderID, NotesBean notesObj) throws Exception
    {

        String urlPath = "/requests/"+workorderID+"/notes";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        // The GET runs after the delete, so an empty notes array means the note just removed was
        // the last one.
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request_note", null,
                EntityOperation.GET, null, navInfo, true,
                null);
        JSONObject result = apiRequest.er.getResultJSON(EntityOperation.GET);
        JSONArray notes = result.getJSONArray("notes");
        if (notes.length() == 0) {
            setHasNotes(workorderID,false);
        }
        deleteNotesinlineImages(notesObj.getId(), workorderID);
        addNotesHistory(workorderID, notesObj, null, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "DELETE");

    }


    /**
     * Copies a just-added note onto every request linked to woID by calling the note ADD API once
     * per linked request. Attachments are copied separately after each copy exists. Inline image
     * links are repointed from the upload URL to the saved note's URL. Linked requests that reject
     * the copy are gathered into one warning message rather than failing the original addition.
     */
    private void addNotesToLinkedRequests(Long woID, NotesBean bean, NotesTransientObject noteTransient) throws Exception {
        // All later edits (description, removed keys, the linked flag) are applied to this clone
        // rather than to bean.
        NotesBean newBean = (NotesBean) bean.clone();
        ArrayList linkedRequests = WorkOrderUtil.getInstance().getLinkedRequests(woID);
        ArrayList failedList = new ArrayList();
        Long userId = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        JSONArray attachmentArray = null;
        Boolean hasAttachments = false;
        // With no linked requests nothing happens at all, including the attachment and image
        // handling.
        if (linkedRequests != null && linkedRequests.size() != 0) {
            // Attachments are remembered here and then stripped from the bean before each ADD,
            // because they are attached by id after each copy's note id is known.
            if(newBean.has("attachments")){
                if(newBean.getAttachments().length() >0) {
                    hasAttachments=true;
                    attachmentArray = newBean.getAttachments();
                }
            }
            String description = newBean.getDescription();
            newBean.setDescription(description);
            String descFromInput=null;
            // The raw input description is preferred over the saved one, because it still holds
            // image links in their pre-save form.
            if(noteTransient.getInputNote()!=null) {
                descFromInput = noteTransient.getInputNote();
                String unassociatedUrl = "/api/v3/requests/" + woID + "/notes/images/";
                // Only rewrites when the input references images uploaded to this request's notes
                // before the note had an id.
                if (descFromInput.contains("src=\"" + unassociatedUrl)) {
                    Document htmlDoc = Jsoup.parse(descFromInput);
                    Elements imageElements = htmlDoc.getElementsByTag("img");
                    for (Element img : imageElements) {
                        String imageSrc = img.attr("src");
                        String newSrc = "";
                        // Matches a src that is exactly the upload prefix plus its own last path
                        // segment. For woID 5 and note 9, "/api/v3/requests/5/notes/images/a.png"
                        // becomes "/api/v3/requests/5/notes/9/images/a.png" if the saved
                        // description holds that link, and becomes an empty src otherwise.
                        if (imageSrc.startsWith(unassociatedUrl + imageSrc.substring(imageSrc.lastIndexOf("/") + 1))) {
                            newSrc = "/api/v3/requests/" + woID + "/notes/" + newBean.getId() + "/images/" + imageSrc.substring(imageSrc.lastIndexOf("/") + 1);
                            if (newBean.getDescription().contains("src=\"" + newSrc)) {
                                imageSrc = newSrc;
                            } else {
                                imageSrc = "";
                            }
                            img.attr("src", imageSrc);
                        }
                    }
                    // Re-serialises with pretty printing turned off so the body HTML is not
                    // reformatted, and that body becomes the copy's description.
                    htmlDoc = StringUtil.getInstance().getStringBasedOnJSOUPPrettyPrint(htmlDoc, false);
                    descFromInput = htmlDoc.body().html();
                }
                newBean.setDescription(descFromInput);
            }
            // Dropped so each copy is attributed by the ADD call itself rather than carrying the
            // source note's value.
            if(newBean.has("last_updated_by")) {
                newBean.remove("last_updated_by");
            }
            for (int i = 0; i < linkedRequests.size(); i++) {
                Long linkedRequestId = (Long) linkedRequests.get(i);

                String urlPath = "/requests/"+linkedRequestId+"/notes";
                NavigationInfo notesNavInfo = SDPAPIUtil.getNavigationInfo(urlPath);
                // Set on every pass so each copy's own post-add hook does not copy again to its
                // linked requests.
                newBean.put("add_to_linked_requests",false);
                newBean.remove("request");
                if(hasAttachments) {
                    newBean.remove("attachments");
                }
               // Runs as userId from the current API context, so that user's permissions on each
               // linked request decide whether the copy is accepted.
               APIRequest newRequest =  SDPAPIUtil.invokeAPICall("request_note", null,
                        EntityOperation.ADD, newBean, notesNavInfo, null,
                        false, userId, false, null);
                if (SDPAPIUtil.isAPICallSuccessfull(newRequest)){
                    JSONObject resObj = newRequest.er.getResultJSON(EntityOperation.ADD);
                    // A successful call without a note body is skipped silently and not counted as
                    // a failure.
                    if (!resObj.has("note") || JSONObject.NULL.equals(resObj.get("note"))) {
                        continue;
                    }
                    JSONObject noteOutput = resObj.getJSONObject("note");
                    Long noteId = noteOutput.getLong("id");
                    if(hasAttachments) {
                        String urlPathFrAttachment = "/requests/" + linkedRequestId + "/notes/" + noteId;
                        NavigationInfo attchNavInfo = SDPAPIUtil.getNavigationInfo(urlPathFrAttachment);
                        try {
                            int attachToCopySize = 0;
                            if (attachmentArray != null) {
                                attachToCopySize = attachmentArray.length();
                            }
                            // Collects source attachment ids; a missing id becomes 0 through
                            // optLong.
                            ArrayList<Long> attachIds = new ArrayList<Long>();
                            for (int j = 0; j < attachToCopySize; j++) {
                                attachIds.add(Long.valueOf(attachmentArray.getJSONObject(j).optLong("id")));
                            }

                            // Attaches the collected ids to the new note under the linked
                            // request's note navigation path.
                            APIResult apiResult = AttachmentUtil.getInstance().handleAttachments(attachIds, attchNavInfo, Entity.getByName("request_note"), noteId, userId, "attachments");
                            if (apiResult.er.getData() != null) {
                                DataObject attachmentHistory = ResourcesUtil.getInstance().constructDataObject();
                                // The handler may return a single object or an array; both are
                                // normalised to an array. That array replaces attachmentArray, so
                                // the next linked request in the loop copies from these returned
                                // ids.
                                attachmentArray = apiResult.er.getData() instanceof JSONObject ? new JSONArray().put(apiResult.er.getData()) : new JSONArray(apiResult.er.getData());
                                addNotesAttachmentHistory(attachmentHistory, attachmentArray, userId, linkedRequestId, noteId.toString(), "NOTES_ATT_ADD");
                                ResourcesUtil.getInstance().add(attachmentHistory);
                            }
                            // A FAILED status is turned into an exception that the surrounding
                            // catch logs, so one request's attachment failure does not stop the
                            // loop.
                            if (apiResult.er.getFinalStatus() == MessageType.FAILED) {
                                logger.log(Level.SEVERE, "Error response:{0}", apiResult.er.getResultJSON(EntityOperation.ADD).get("response_status"));
                                throw new Exception("Error occurred while copying attachments");
                            }
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Error occurred while copying attachments for notes in linked requests requestId: {0} noteId {1}", new Object[]{linkedRequestId, noteId});
                            e.printStackTrace();
                        }
                    }
                }
                else
                {
                    JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(newRequest);
                    int errorCode = errMsg.optInt("status_code");
                    // Status 4510 only gets its message logged; every failed request, whatever the
                    // code, is added to failedList.
                    if (errorCode == 4510)
                    {
                        String failureMessage = errMsg.optString("message");
                        logger.log(Level.SEVERE, "Note Addition for the Linked Request {0} was negated.Reason : {1}", new Object[]{linkedRequestId, failureMessage});
                    }
                    failedList.add(linkedRequestId.toString());
                }
            }
            if (failedList.size() > 0) {
                logger.log(Level.SEVERE, "The technician does not have permission to access some of child requests.  Hence not adding notes to them : {0}", failedList);
                if(noteTransient.getEntityMessages() != null) {
                    // The warning lists failed ids joined by commas, e.g. "12,15". It is added
                    // only when the transient object carries an entity message holder.
                    noteTransient.getEntityMessages().addMessageObj(new Message(MessageType.WARNING, APICodes.CodeEnum.LINKED_REQ_OP_FAILED.getCode(), SDResourceBundle.getI18nMsg("linked.note.addition.failed", new Object[]{(failedList.stream().collect(Collectors.joining(",")))})));
                }
            }
        }

    }



    /**
     * Builds one DataObject holding a history row with NOTE and NOTE_TYPE diffs when the
     * description or visibility changed, plus attachment add or delete rows, then persists it with
     * a single add call. operation is "CREATE", "UPDATE" or "DELETE". oldNoteObj is read only for
     * UPDATE.
     */
    public DataObject addNotesHistory(Long workorderID,NotesBean inputObject, NotesBean oldNoteObj,Long userID, String operation) throws Exception {
        String newDesc=inputObject.getDescription();
        String oldDesc="";
        DataObject historyObj = DataAccessUtil.getInstance().constructDataObject();
        if(woUtil == null) {
            woUtil = WorkOrderUtil.getInstance();
        }
        if("UPDATE".equals(operation)) {
            oldDesc = oldNoteObj.getDescription();
        }
        Boolean isDescSame = false;
        // For CREATE and DELETE oldDesc stays "", so the description counts as the same only when
        // the new one is also empty.
        if(newDesc != null && oldDesc != null ){
            if (newDesc.equals(oldDesc)) {
                isDescSame = true;
            }
        }
        // "-" means no visibility recorded. For DELETE both sides stay "-", so a DELETE entry is
        // written only when the note's description is non-empty.
        String oldShowToReq="-";
        String newShowToReq="-";
        if("UPDATE".equals(operation)) {
            oldShowToReq=oldNoteObj.optBoolean("show_to_requester") ? "Public" : "Private";
            newShowToReq=inputObject.optBoolean("show_to_requester") ? "Public" : "Private";
        }
        else if("CREATE".equals(operation)){
            newShowToReq= inputObject.optBoolean("show_to_requester") ? "Public" : "Private";
        }

        // Example: creating a public note "hi" gives NOTE "" to "hi" and NOTE_TYPE "-" to
        // "Public". Updating "hi" from Private to Public keeps the description but still writes a
        // row, because visibility differs.
        if (!isDescSame || !newShowToReq.equals(oldShowToReq)) {
            Row historyRow = woUtil.createHistoryRow(workorderID, userID, operation);
            historyObj.addRow(historyRow);
            historyObj.addRow(woUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "NOTE", oldDesc, newDesc));
            if("CREATE".equals(operation)){
                historyObj.addRow(woUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "NOTE_TYPE", oldShowToReq, newShowToReq));
            }
            if("UPDATE".equals(operation)){
                if(!newShowToReq.equals(oldShowToReq)) {
                    historyObj.addRow(woUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "NOTE_TYPE", oldShowToReq, newShowToReq));
                }
            }
        }
        // Attachment history is never written for deletes. For CREATE, every input attachment is
        // treated as added.
        if((inputObject.getAttachments() != null && inputObject.getAttachments().length() > 0) && !"DELETE".equalsIgnoreCase(operation)){
            JSONArray deletedAttachments = null;
            JSONArray addedAttachments = inputObject.getAttachments();
            if( "UPDATE".equals(operation)){
                if( oldNoteObj.getAttachments() != null && oldNoteObj.getAttachments().length() > 0 ) {
                    // With old attachments present, the id-based diff decides what was added and
                    // what was removed; without them, all input attachments count as added.
                    HashMap diffAttachments = getAddedAndDeletedAttachmentsForHistory(oldNoteObj.getAttachments(), inputObject.getAttachments(), "id");
                    deletedAttachments = (JSONArray) diffAttachments.get("deletedAttachments");
                    addedAttachments = (JSONArray) diffAttachments.get("AddedAttachments");
                }
            }
            if(addedAttachments != null && addedAttachments.length() > 0){
                addNotesAttachmentHistory(historyObj,addedAttachments,userID,workorderID,(String)inputObject.opt("id"),"NOTES_ATT_ADD");
            }
            if (deletedAttachments != null && deletedAttachments.length() > 0) {
                addNotesAttachmentHistory(historyObj,deletedAttachments,userID,workorderID,(String)inputObject.opt("id"),"NOTES_ATT_DELETE");
            }
        }
        else if("UPDATE".equals(operation) && oldNoteObj != null && oldNoteObj.getAttachments() != null &&  oldNoteObj.getAttachments().length() >= 0 && inputObject.getAttachments() != null && inputObject.getAttachments().length()==0){
            addNotesAttachmentHistory(historyObj,oldNoteObj.getAttachments(),userID,workorderID,(String)inputObject.opt("id"),"NOTES_ATT_DELETE");
        }
        // May persist an empty DataObject when nothing changed.
        return ResourcesUtil.getInstance().add(historyObj);
    }

    /**
     * Writes one history row for the operation, with the note id in DESCRIPTION, and a
     * NOTES_ATTACHMENT diff whose new value is the comma-joined names. Entries without a name,
     * such as the empty placeholders left by the diff method, are skipped.
     */
    public void addNotesAttachmentHistory(DataObject historyObj, JSONArray attachments, Long userID, Long workOrderID, String notesId, String operation) throws Exception  {
        String fileNames = "";
        for(int i =0; i < attachments.length(); i++){
            JSONObject attchObj = attachments.optJSONObject(i);
            if(attchObj  != null){
                if(attchObj.has("name")) {
                    fileNames += attchObj.opt("name") + ",";
                }
            }
        }
        // Example: names a.txt and b.png build "a.txt,b.png," and the trailing comma is cut off.
        // When no entry has a name, no row is added.
        if(!fileNames.equals("")){

            Row notesHisRow = woUtil.createHistoryRow(workOrderID, userID, operation);
            notesHisRow.set("DESCRIPTION",notesId);
            historyObj.addRow(notesHisRow);
            historyObj.addRow(woUtil.createHistoryDiffRow(notesHisRow.get("HISTORYID"), "NOTES_ATTACHMENT", "", fileNames.substring(0, fileNames.length() - 1)));
        }
    }

    /**
     * Compares attachments on comparisonKey and returns position-preserving copies. Each matched
     * pair is replaced by an empty object in both copies, so for old [A,B] and new [B,C],
     * deletedAttachments is [A,{}] and AddedAttachments is [{},C].
     */
    public HashMap getAddedAndDeletedAttachmentsForHistory(JSONArray oldAttachments, JSONArray newAttachments,String comparisonKey) throws Exception {
        HashMap<String,JSONArray> diffObjects = new HashMap<>();
        // The string round trip gives arrays that can be blanked without touching the caller's
        // arrays.
        JSONArray oldArr = new JSONArray(oldAttachments.toString());
        JSONArray newArr = new JSONArray(newAttachments.toString());
        if(oldAttachments!= null && newAttachments != null && comparisonKey != null) {
            for (int i = 0; i < newAttachments.length(); i++) {
                JSONObject newAttachment = newAttachments.getJSONObject(i);
                for (int j = 0; j < oldAttachments.length(); j++) {
                    JSONObject oldAttachment = oldAttachments.getJSONObject(j);
                    if (JSONUtil.getInstance().jsonObjectEquals(newAttachment, oldAttachment, comparisonKey, null)) {
                        oldArr.put(j, new JSONObject());
                        newArr.put(i, new JSONObject());
                        // Stops at the first match, so one new attachment clears at most one old
                        // entry.
                        break;
                    }
                }
            }
        }
        diffObjects.put("deletedAttachments", oldArr);
        diffObjects.put("AddedAttachments", newArr);

        return diffObjects;
    }


    /**
     * Strips the notify_technician request flag from the bean so it does not travel with the
     * stored or returned note.
     */
    public void removeNoteStateEntries(EntityBeanObject noteObject) {
        noteObject.remove("notify_technician");
    }


    /**
     * Does nothing when the request has no technician assigned.
     */
    public void notifyTechnicianForNotes(WorkOrder requestObj, NotesBean notesBean) throws Exception {
        Long techId =requestObj.getTechnicianID();
        if (techId != null) {
            notifyNotes(requestObj.getId(),techId, notesBean);
        }
    }


    /**
     * Fetches one note through the request/{woId}/notes navigation as the API-context user and
     * returns the raw result data.
     */
    public JSONObject getNote(Long woId , Long noteId) throws Exception
    {
        Entity requestEntity = Entity.getByName("request");
        NavigationInfo navInfo = new NavigationInfo(requestEntity, woId,
                EntityFields.getFieldByName(requestEntity,"notes"), null);
        APIRequest apirequest = SDPAPIUtil.invokeAPICall("request_note", noteId,
                EntityOperation.GET, null,navInfo,
                null, false, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(),null,null);
        JSONObject output = (JSONObject) apirequest.er.getData();
        return output;
    }

    public JSONArray getAllNotesUsingAPI(Long woId, JSONArray fieldsRequired, JSONObject listInfo) throws Exception
    {
        logger.log(Level.INFO,"Getting all notes for workorder id : {0} using v3 API",new Object[]{woId});
        String urlPath = "/requests/"+woId+"/notes";
        // Writes fields_required into the caller's listInfo before the list call.
        listInfo.put("fields_required", fieldsRequired);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request_note", listInfo, urlPath, null, true, false);
        // Returns null when the response has no notes array.
        JSONArray notesOutput = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("notes");
        return notesOutput;
    }
    /**
     * Converts up to 100 notes, most recently updated first, into maps keyed USERNAME,
     * RECORDEDDATE, DESCRIPTION, NOTESID and SCOPE. Any exception is logged and whatever was built
     * so far is returned, so a failure looks like a shorter or empty list.
     */
    public List getAllNotes(Long woId) throws Exception
    {
        ArrayList list=new ArrayList();
        try{
            logger.log(Level.INFO, "Inside getAllNotes() method");
            JSONObject list_info=new JSONObject();
            list_info.put("row_count",100);
            list_info.put("sort_field","last_updated_time");
            list_info.put("sort_order","desc");
            JSONArray fieldsRequired = new JSONArray();
            fieldsRequired.put("description");
            fieldsRequired.put("last_updated_by");
            fieldsRequired.put("last_updated_time");
            fieldsRequired.put("show_to_requester");
            JSONArray notesOutput = getAllNotesUsingAPI(woId, fieldsRequired, list_info);
            if (notesOutput != null && notesOutput.length() > 0) {
                for (int i = 0; i < notesOutput.length(); i++) {
                    JSONObject note = notesOutput.getJSONObject(i);
                    HashMap map = new HashMap();
                    // USERNAME and RECORDEDDATE are set only when the value is an object; a null
                    // or scalar value leaves the key absent.
                    if(note.has("last_updated_by")) {
                        if (note.optJSONObject("last_updated_by") != null) {
                            map.put("USERNAME", note.getJSONObject("last_updated_by").optString("name"));
                        }
                    }
                    if(note.has("last_updated_time")) {
                        if(note.optJSONObject("last_updated_time") != null ) {
                            map.put("RECORDEDDATE", note.getJSONObject("last_updated_time").optString("display_value"));
                        }
                    }
                    map.put("DESCRIPTION", note.optString("description"));
                    map.put("NOTESID", note.optString("id"));
                    // SCOPE is "Public" only for a true show_to_requester; a missing flag counts
                    // as Private.
                    if(note.optBoolean("show_to_requester")){
                        map.put("SCOPE","Public");
                    }else{
                        map.put("SCOPE","Private");
                    }
                    list.add(map);
                }
            }
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception occurred while getting notes for WorkOrderId : {0}", new Object[]{woId});
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Reads every row of tableName for the work order and removes the inline image folder of each
     * NOTESID found. The table must therefore have WORKORDERID and NOTESID columns. Errors are
     * logged and not rethrown.
     */
    public void deleteWoNotesInlineImages(Long woId, String tableName) throws Exception {
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
            sql.addSelectColumn(Column.getColumn(tableName, "*"));
            sql.setCriteria(new Criteria(Column.getColumn(tableName, "WORKORDERID"), woId, 0));
            DataObject noteDO = DataAccessUtil.getInstance().get(sql);
            if (!noteDO.isEmpty() && noteDO.containsTable(tableName)) {
                Iterator it = noteDO.get(tableName,"NOTESID");
                while(it.hasNext()){
                    Long noteID = (Long)it.next();
                    deleteNotesinlineImages(noteID,woId);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Error occurred while deleting notes inline images");
            e.printStackTrace();
        }
    }



    /**
     * Deletes the files in rootDir/inlineimages/Notes/{noteID} and then the folder itself if it
     * ended up empty. Only the top level is cleared, so a subfolder keeps the folder in place. A
     * null noteID or a missing folder does nothing, and errors are logged and not rethrown.
     */
    public void deleteNotesinlineImages(Long noteID,Long woId) throws Exception{
        try {
            if(noteID != null) {
                String path = SDDataManager.getInstance().getRootDir()+File.separator+"inlineimages"+File.separator+"Notes";
                String targetLocation = path + File.separator+noteID.toString();
                FileReaderUtil fr = new FileReaderUtil();
                File targetFolder = fr.getFile(targetLocation);
                if (targetFolder.isDirectory()) {
                    String[] files = targetFolder.list();
                    for (String file : files) {
                        File img = new File(targetFolder, file);
                        if (img.exists()) {
                            img.delete();
                        }
                    }
                    if (targetFolder.list().length == 0) {
                        targetFolder.delete();
                    }

                }
            }
        }catch (Exception e){
            logger.log(Level.SEVERE,"Error occurred while deleting notes inline images");
            e.printStackTrace();
        }
    }





    /**
     * From the notes mentions, filter out the place holders specific to notes and finds out the mapping
     * users to the place holders.
     * Also remove the invalid place holders from the note description.
     *
     * @param notesDescription Note description from which invalid mentions are removed.
     * @return the updated note description
     * @throws Exception
     */
    public String validatePlaceHolderMentions(Long currentUser, Long woId, DataObject workOrderDO, NotesTransientObject transObj, NotesBean noteBean, ArrayList<String> placeholderMentionObjList, ArrayList<String> invalidMentions, String notesDescription) throws Exception {
        // Handles each placeholder id in turn. Empty, null or "null" ids are skipped. An unknown
        // id throws invalid.placeholder.mention, and an unsupported name throws
        // unsupported.placeholder. For a supported name, the resolved users decide whether the
        // mention is kept, bound to a user id, or removed from the description.
        if (placeholderMentionObjList != null) {
            String notesForOperation = transObj.getNotesKeyForParentOperation();
            for (String pId : placeholderMentionObjList) {
                JSONObject notifyDetails = new JSONObject();
                Long placeHolderId =pId!=null && !"null".equals(pId) && !pId.isEmpty()?Long.parseLong(pId):null;
                if(placeHolderId != null) {
                    String placeHolder = HdServiceDeskUtil.getInstance().getPlaceHolderName(placeHolderId, "NAME");
                    if (placeHolder != null) {
                        if (isGivenPlaceHolderSupported(placeHolder) == true) {
                            // A requester author may use only ticket_owner; any other placeholder
                            // from a requester is stripped from the description.
                            if ("ticket_owner".equals(placeHolder) || !"requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(currentUser))) {
                                // Fills notifyDetails with the placeholder's users array and
                                // toAddress, read from workOrderDO.
                                WorkOrderUtil.getInstance().appendPlaceHolderAddress(placeHolder, "E-Mail", notifyDetails, workOrderDO, "toAddress");
                                if (notifyDetails.has("users")) {
                                    JSONArray userIds = notifyDetails.getJSONArray("users");
                                    if (userIds.length() != 0) {
                                        for (int i = 0; i < userIds.length(); i++) {
                                            if (userIds.opt(i) != null) {
                                                // A requester-type user cannot see a private note,
                                                // so the placeholder name is added to
                                                // invalidMentions once and that user is skipped;
                                                // validateMentions throws later.
                                                if ("requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userIds.getLong(i)))) {
                                                    if (!noteBean.isPublic()) {
                                                        if (!invalidMentions.contains(placeHolder)) {
                                                            invalidMentions.add(placeHolder);
                                                        }
                                                        continue;
                                                    }
                                                }
                                                if (WorkOrderUtil.getInstance().checkUserAccessPersmission(woId, workOrderDO, userIds.getLong(i)) && HdServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", userIds.getLong(i))) {
                                                    // Binds the mention to a concrete id only when the
                                                    // placeholder stands for one user and exactly one
                                                    // user resolved, e.g. requester resolving to [42]
                                                    // writes 42 into that placeholder mention.
                                                    if(getPlaceHoldersForSingleUser().contains(placeHolder) && userIds.length() == 1){
                                                        Long userIdForMention=(Long)userIds.optLong(i);
                                                        if(userIdForMention != null){
                                                            notesDescription =MentionsUtil.getInstance().setUserIdForMention(notesDescription,"placeholder",pId,userIdForMention.toString());
                                                        }
                                                    }
                                                    transObj.addMention(userIds.getLong(i));
                                                } else {
                                                    // A resolved user without access to the request, or
                                                    // without the ViewRequests role, has the mention
                                                    // removed from the description rather than failing
                                                    // the save.
                                                    notesDescription=NotesAPIUtil.getInstance("request").removeInvalidMention("placeholder",placeHolderId,notesDescription);
                                                }
                                            } else {
                                                notesDescription=NotesAPIUtil.getInstance("request").removeInvalidMention("placeholder",placeHolderId,notesDescription);
                                            }
                                        }
                                    } else {
                                        notesDescription=NotesAPIUtil.getInstance("request").removeInvalidMention("placeholder",placeHolderId,notesDescription);
                                    }
                                } else if ("cc_users".equals(placeHolder)) {
                                    if (!noteBean.isPublic()) {
                                        invalidMentions.add(placeHolder);
                                    }
                                }
                                // Mail addresses are queued even when some resolved users were
                                // rejected above.
                                if (notifyDetails.has("toAddress") && !notifyDetails.getString("toAddress").trim().isEmpty()) {
                                    transObj.addToMentionsMailAddresses(notifyDetails.getString("toAddress"));
                                }
                            } else {
                                notesDescription=NotesAPIUtil.getInstance("request").removeInvalidMention("placeholder",placeHolderId,notesDescription);
                            }

                        } else {
                            if(notesForOperation!=null) {
                                String notesKey = notesForOperation;
                                // When the note belongs to a parent operation, the error field is
                                // prefixed with that key, e.g. "<key>.description" instead of
                                // "description".
                                throw new SDPAPIException("unsupported.placeholder", placeHolder, 4001, notesKey + "." + "description");
                            }
                            throw new SDPAPIException("unsupported.placeholder", placeHolder, 4001, "description");

                        }
                    } else {
                        if(notesForOperation!=null) {
                            String notesKey = notesForOperation;
                            throw new SDPAPIException("invalid.placeholder.mention", 4001, notesKey + "." + "description");
                        }
                        throw new SDPAPIException("invalid.placeholder.mention",4001,"description");
                    }
                }
            }
        }
        return notesDescription;
    }

    /**
     * Starts from the notification query for the request, joins WorkOrderNotes and Notes on their
     * ids, and narrows to this note on this work order, selecting all note columns ordered by
     * CREATEDTIME.
     */
    @Override
    public DataObject getNotesDOForNotification(Long noteId, Long parentEntityId , Entity entity) throws Exception {
        SelectQuery sql = NotificationFactory.getInstance().getSelectQuery("Request", parentEntityId);
        String[] joinCol1 = { "WORKORDERID" };
        String[] joinCol2 = { "WORKORDERID" };
        String[] joinCol3 = { "CREATEDBY" };
        String[] joinCol4 = { "USER_ID" };
        Join join1 = new Join("WorkOrder", "WorkOrderNotes", joinCol1,joinCol2, 1);
        Join join3 = new Join("WorkOrderNotes", "Notes", new String[] { "NOTESID" },new String[] { "NOTESID" }, 2);
        sql.addJoin(join1);
        sql.addJoin(join3);
        Criteria crit = new Criteria(Column.getColumn("WorkOrderNotes","WORKORDERID"), parentEntityId, 0);
        crit=crit.and(new Criteria(Column.getColumn("WorkOrderNotes","NOTESID"), noteId, 0));
        sql.setCriteria(crit);
        sql.addSelectColumn(Column.getColumn("Notes", "*"));
        sql.addSelectColumn(Column.getColumn("WorkOrderNotes", "*"));
        SortColumn sc = new SortColumn(Column.getColumn("Notes","CREATEDTIME"), false);
        sql.addSortColumn(sc);
        DataObject notesDO = DataAccessUtil.getInstance().get(sql);
        return notesDO;
    }

    /**
     * From the notes mentions object, collect the place holder and user mentions.
     * Validate through places holders & normal mentions separately.
     * @param noteBean
     * @param mentionsMap Map of mention details. Can include user and placeholder mentions.
     * @param transObj NotesTransient Object.
     * @param notesDescription Note Description
     * @return the updated note description
     * @throws Exception
     */
    @Override
    public String validateMentions(NotesBean noteBean, Map<String, List<String>> mentionsMap, NotesTransientObject transObj,String notesDescription) throws Exception {
        // Checks user mentions and then placeholder mentions against the request's work order DO.
        // Mentions the author cannot use, or users without access, are removed from the
        // description. Mentions that a private note would expose to a requester are collected and
        // reported together as a 4001 error.
        Long currentUser = APIContext.getAPIRequest().userId;
        ArrayList<String> invalidMentions= new ArrayList<>();
        WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        if (mentionsMap != null) {
            String notesForOperation = transObj.getNotesKeyForParentOperation();
            Long woId = transObj.getModuleId();
            HashMap<String,List<String>> reqTablesList = new HashMap<>();
            // Only these columns are loaded; the access checks and placeholder resolution below
            // work from them.
            reqTablesList.put("WorkOrder", Arrays.asList("REQUESTERID", "ISSHARED", "SITEID", "DEPTID", "OBOID","HASDEPENDENCY"));
            reqTablesList.put("WorkOrderStates", Arrays.asList("EDITORID", "OWNERID", "EMAIL_CC", "LINKEDWORKORDERID", "HASLINKEDREQUEST"));
            DataObject workOrderDO = WorkOrderUtil.getInstance().getWorkOrderDO(woId,reqTablesList);

            Boolean reqInMention=false;
                //User mentions
                ArrayList<String> noScopeUserMentions = new ArrayList<>();
                ArrayList<String> userMentions = (ArrayList<String>) mentionsMap.get("user");
                if (userMentions != null && userMentions.size() > 0) {
                    for (String userID : userMentions) {
                        // Blank, null or "null" ids are skipped; a non-numeric id throws
                        // NumberFormatException.
                        Long userIdLong=userID!=null && !"null".equals(userID) && !userID.isEmpty()?Long.parseLong(userID):null;
                        if(userIdLong != null) {
                            String userName = ServiceDeskUtil.getInstance().getUserName(userIdLong);
                            if (userName != null) {
                                // When the author is a requester, every user mention is stripped
                                // and marked as out of scope.
                                if ("requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(currentUser))) {
                                    notesDescription = removeInvalidMention("user", userIdLong, notesDescription);
                                    noScopeUserMentions.add(userID.toString());
                                } else {
                                    if ("requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userIdLong))) {
                                        // Mentioning a requester on a private note is recorded by
                                        // user name for the error, not stripped.
                                        if (!noteBean.isPublic()) {
                                            invalidMentions.add(userName);
                                            continue;
                                        }
                                    }
                                    if (WorkOrderUtil.getInstance().checkUserAccessPersmission(woId, workOrderDO, userIdLong) && HdServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", userIdLong)) {
                                        // A permitted requester mention switches mention delivery
                                        // to system_notification through the transient object's
                                        // extra params.
                                        if ("requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userIdLong)) && !reqInMention) {
                                            JSONObject extraParams = new JSONObject();
                                            extraParams.put("notificationType", "system_notification");
                                            transObj.setExtraParamsForMentions(extraParams);
                                        }
                                    } else {
                                        notesDescription = removeInvalidMention("user", userIdLong, notesDescription);
                                        noScopeUserMentions.add(userID.toString());
                                    }
                                }
                            } else {
                                // A user id with no name lookup rejects the whole request rather
                                // than being stripped.
                                if (notesForOperation != null) {
                                    String notesKey = notesForOperation;
                                    throw new SDPAPIException("invalid.user.mention", 4001, notesKey + "." + "description");
                                }
                                throw new SDPAPIException("invalid.user.mention", 4001, "description");
                            }
                        }
                    }
                }

                // Place Holder Mentions
                if (mentionsMap.containsKey("placeholder") && mentionsMap.get("placeholder") != null && mentionsMap.get("placeholder").size() > 0) {
                    notesDescription = validatePlaceHolderMentions(currentUser, woId, workOrderDO, transObj, noteBean, (ArrayList<String>) mentionsMap.get("placeholder"), invalidMentions, notesDescription);

                }
                // Privilege scoped info based on user mentions
                if (invalidMentions.size() > 0) {
                    JSONObject msgObj = new JSONObject();
                    JSONArray mentions = new JSONArray();
                    for (int i = 0; i < invalidMentions.size(); i++) {
                        mentions.put(invalidMentions.get(i));
                    }
                    msgObj.put("mentions", (Object) mentions);
                    if(notesForOperation!=null) {
                        String notesKey = notesForOperation;
                        throw new SDPAPIException(4001, notesKey + "." + "description",msgObj);
                    }
                    throw new SDPAPIException(4001, "description",msgObj);
                }
                // userMentions is the list held in mentionsMap, so stripped ids are also dropped
                // from the caller's map and receive no mention notification.
                if (noScopeUserMentions.size() > 0) {
                    userMentions.removeAll(noScopeUserMentions);
                }

        }
        return notesDescription;

    }

    @Override
    public String getNotifyTypeForDynamicNotification(String parentEntity) {
        // Fixed notify type for request note mentions; parentEntity is not consulted.
        return "request-notes-mention";
    }

    @Override
    public String getModuleNameForDynamicNotification(String parentEntity) {
        return "Request";
    }

    /**
     *
     * @param template Template of the mention mail
     * @param toAddress Mention to mailaddresses
     * @param notificationMode Mode as it is Email
     * @param extraParams Any extra Params needed for notification.
     * @param parentEntity This is the parent entity of the Action (WorkOrder/Subtask etc)
     * @param baseTable Base table of the Note Entity
     * @throws Exception
     */
    @Override
    public Long sendImmediateMentionNotification(String template, String toAddress, String notificationMode, DataObject notesDO, JSONObject extraParams,String parentEntity,Long parentEntityId, String baseTable, Entity entity) throws Exception {
        // Adds nothing to the inherited behaviour; returns the parent's notification id.
        Long notificationID = super.sendImmediateMentionNotification(template,toAddress,notificationMode,notesDO,extraParams,parentEntity,parentEntityId,baseTable,entity);

        return notificationID;
    }

    public String getEmailNotificationTemplate() {
        return "Request_Notes_Mention";
    }

    /**
     * Enforces the Notes_Attachment_Count MAX_ALLOWED_COUNT global setting; an unset or empty
     * value means no limit. With a limit of 5, six attachments throw api.max.limit.exceeded
     * (10001) on "attachments", prefixed by the parent key when present, while five pass.
     */
    public void notesAttachmentValidations(NotesBean noteBean, NotesTransientObject transObj) throws Exception {
        if(noteBean.has("attachments") && noteBean.optJSONArray("attachments") != null ) {
            JSONArray attachments = noteBean.getAttachments();
            String paramValue = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Notes_Attachment_Count", "MAX_ALLOWED_COUNT");
            if(paramValue != null && !"".equals(paramValue)){
                // A non-numeric setting makes Integer.valueOf throw NumberFormatException.
                Integer max_count = Integer.valueOf(paramValue);
                if(attachments.length() > max_count){
                    if(transObj.getNotesKeyForParentOperation()!=null) {
                            String notesKey = transObj.getNotesKeyForParentOperation();
                            throw new SDPAPIException("api.max.limit.exceeded", max_count, 10001, notesKey + "." + "attachments");
                    }
                    throw new SDPAPIException("api.max.limit.exceeded", max_count, 10001, "attachments");

                }
            }

        }

    }


    /**
     * Adds a note to the given request through the v3 API.
     */
    public Long addNotes(Long workOrderID, String notesText, Long userID, String isPublic, String notifyTechnician) throws Exception {
        // Defaults markFirstResponse to false.
        return addNotes(workOrderID, notesText, userID, isPublic, notifyTechnician, Boolean.FALSE) ;

    }

    /**
     * This function is similar to {@link #addNotes(Long, String, Long, String, String)} but takes additional parameter mark first response flag.
     * Based on markFirstResponse, first responded_time of the request will set. Only if the notes added by any technician user.
     */
    public Long addNotes(Long workOrderID, String notesText, Long userID, String isPublic, String notifyTechnician, Boolean markFirstResponse) throws Exception {
        // This overload always passes false for addToLinkedRequests.
        return addNotes(workOrderID, notesText, userID, isPublic, notifyTechnician, Boolean.FALSE, markFirstResponse) ;
    }

    /**
     * This function is similar to {@link #addNotes(Long, String, Long, String, String, Boolean)} but takes additional parameter addToLinkedRequests.
     */
    public Long addNotes(Long workOrderID, String notesText, Long userID, String isPublic, String notifyTechnician, Boolean addToLinkedRequests, Boolean markFirstResponse) throws Exception
    {
        // Continues the chain with no inline images and no attachments.
        return  addNotes(workOrderID, notesText, userID, isPublic, notifyTechnician, addToLinkedRequests,markFirstResponse, (String[])null,(String[])null);
    }

    public Long addNotes(Long workOrderID, String notesText, Long userID, String isPublic, String notifyTechnician, Boolean addToLinkedRequests, Boolean markFirstResponse, String[] inlineImgs, String[] attachments)throws Exception
    {
        return addNotes(workOrderID,notesText,userID,isPublic,notifyTechnician,addToLinkedRequests,markFirstResponse,inlineImgs,attachments, null);
    }

        /**
         * Builds a request_note bean and adds it through the v3 ADD call. It returns the new
         * note's id, or null when workOrderID is null or a successful response carries no note id.
         * An unsuccessful call throws an Exception carrying the API message, or "Internal error".
         */
        public Long addNotes(Long workOrderID, String notesText, Long userID, String isPublic, String notifyTechnician, Boolean addToLinkedRequests, Boolean markFirstResponse, String[] inlineImgs, String[] attachments, HashMap transMap) throws Exception
        {
        if (workOrderID != null) {
            NotesBean noteBean = (NotesBean) EntityBeanObject.getNewBeanObject(Entity.getByName("request_note"));
            // Only "true" or "on" make the note public; anything else, including null, makes it
            // private.
            if (isPublic != null && (isPublic.equals("true") || isPublic.equals("on"))) {
                noteBean.setIsPublic(true);
            } else {
                noteBean.setIsPublic(false);
            }
            noteBean.setDescription(notesText);
            if (userID == null) {
                // Falls back to the API-context user, so the note is attributed to the caller of
                // the current request.
                userID = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
            }
            if (userID != null) {
                noteBean.setAddedBy(userID);
            }
            noteBean.setMarkFirstResponse(markFirstResponse);
            if(inlineImgs != null){
                // Rewrites the caller's array in place: for userID 7, "a.png" becomes
                // "/inline/Notes/7/a.png".
                for(int i=0;i<inlineImgs.length;i++){
                    inlineImgs[i]="/inline/Notes/"+userID+"/"+inlineImgs[i];
                }
                noteBean.setImages(new JSONArray(inlineImgs));
            }
            noteBean.setAddToLinkedRequests(addToLinkedRequests);
            if(attachments != null){
                noteBean.setAttachments(new JSONArray(attachments));
            }
            String urlPath = "/requests/"+workOrderID+"/notes";
            NavigationInfo notesNavInfo = SDPAPIUtil.getNavigationInfo(urlPath);
            // Runs as userID with transMap passed through, so the post-add hook (first response,
            // linked copies, history) runs inside this call.
            APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request_note", null,
                    EntityOperation.ADD, noteBean, notesNavInfo, null,
                    true, userID,true,transMap);
            if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                JSONObject resObj = apiRequest.er.getResultJSON(EntityOperation.ADD);
                if (resObj.has("note") && !JSONObject.NULL.equals(resObj.get("note"))) {
                    JSONObject noteOutput = resObj.getJSONObject("note");
                    if (noteOutput != null && noteOutput.has("id") && noteOutput.opt("id") != null) {
                        // Technician notification is sent only for "on" and only when the bean has
                        // a request parent attached.
                        if (notifyTechnician != null &&  notifyTechnician.equals("on")) {
                            WorkOrder requestObj = (WorkOrder) noteBean.getParentObject("request");
                                if (requestObj != null) {
                                    notifyNotes(workOrderID,requestObj.getTechnicianID(), (NotesBean) noteOutput);
                                }
                        }
                        // The id is parsed from its string form, so numeric and string ids both
                        // work.
                        return Long.parseLong(noteOutput.opt("id").toString());
                    }
                }
            }else{
                logger.log(Level.SEVERE,"Error occurred while adding notes for workorderid : {0}",new Object[]{workOrderID});
                JSONObject errorMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(apiRequest);
                if(errorMsg.has("message")){
                    throw new Exception("Error : " + errorMsg.optString("message"));
                }
                throw new Exception("Internal error");
            }
        }
        return null;
    }


    @Override
    public HashMap<String, String> replaceParentEntityDetails(Long parentEntityId, String title, String description) throws Exception {
        // Loads the request as the system user so placeholder replacement does not depend on the
        // caller's permissions, then returns the replaced subject and description under
        // notify_title and notify_description. A null id falls back to the parent class.
        if(parentEntityId != null){
            WorkOrder woBean = null;
            JSONObject resultJson = new JSONObject();
            woBean =(WorkOrder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"), parentEntityId).setUserId(ServiceDeskUtil.getInstance().getSystemUser()).buildAndInvoke().getOutputData();
            RequestNotificationAPIUtil.getInstance().getReplacedDollarContent(description,title,woBean,resultJson,"E-Mail");
            HashMap<String, String> notificationDetails = new HashMap<String, String>();
            notificationDetails.put("notify_title",resultJson.optString("subject"));
            notificationDetails.put("notify_description",resultJson.optString("description"));
            return notificationDetails;
        }
        return super.replaceParentEntityDetails(parentEntityId,title,description);
    }

    /**
     * Builds note_time, note_user and note_desc from the bean, preferring the update fields over
     * the added fields, and sends the AddedNotes notification to userID. Any exception is logged
     * and swallowed so the note operation still succeeds.
     */
    public void notifyNotes(Long workorderID, Long userID, NotesBean notesBean) {
        try {
            Map<String, Object> inputData = new HashMap<>();
            if (notesBean != null) {
                inputData.put("note_time", notesBean.getUpdatedTime() == null ? notesBean.getAddedTime() : notesBean.getUpdatedTime());
                inputData.put("note_user", ServiceDeskUtil.getInstance().getUserName(notesBean.getLastUpdatedBy() == null ? notesBean.getAddedBy() : notesBean.getLastUpdatedBy()));
                inputData.put("note_desc", notesBean.getDescription());
            }
            WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, inputData, workorderID, userID, "AddedNotes", null);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to notify for request addition. {0}", e);
            e.printStackTrace();
        }
    }


    public void transformAttachments(NotesBean notesBean)throws Exception {
        /**
         * Appends an image access token to the attachment urls for approval key requests made by the system user
         */
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Runs only for approval-key requests made as the system user; in every other case the
        // URLs are left unchanged.
        if(apiRequest != null && apiRequest.getTransientValue("approvalKey") != null && HdServiceDeskUtil.getInstance().isSystemUserInAPI())
        {
            // One token is issued per note, with the request_note expiry, and reused for all its
            // attachments.
            String token = InlineImageUtil.getInstance().getImageToken("request_note",notesBean.getId(),null,InlineImageUtil.getExpiryTimeForImage("request_note"));
            JSONArray attachArray = notesBean.getAttachments();
            for(Object attachJSON : attachArray)
            {
                String content_url = ((JSONObject)attachJSON).optString("content_url");
                // For content_url "/files/1" the result is "/files/1?key=" plus the token; a
                // missing URL becomes just "?key=" plus the token.
                content_url = content_url+"?key="+token;
                ((JSONObject)attachJSON).putOpt("content_url", content_url);
            }
        }
    }
}
