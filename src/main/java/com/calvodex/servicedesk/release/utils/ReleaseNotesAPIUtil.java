/*
 * Validates and rewrites @mentions in release notes, and customizes the mention notifications that
 * follow. validateMentions checks user and placeholder IDs, strips users who cannot view the
 * release from the note text, and trims them from the caller's user mention list.
 * replaceNotificationPlaceHoldersForMentions loads the saved note through the GET API and fills
 * template variables from the release details plus that note. sendImmediateMentionNotification
 * sends through the parent class, then links any resulting notification to the release in
 * Notify_Release.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.NotesTransientObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReleaseNotesAPIUtil extends NotesAPIUtil {

    protected ReleaseNotesAPIUtil() {

    }

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and JVM class
     * initialization ensures only one is created.
     */
    private static class InstanceHolder {
        static final ReleaseNotesAPIUtil INSTANCE = new ReleaseNotesAPIUtil();
    }

    public static ReleaseNotesAPIUtil getInstance(){ return InstanceHolder.INSTANCE; }

    @Override
    public String validateMentions(NotesBean noteBean, Map<String, List<String>> mentionsMap, NotesTransientObject transObj, String note) throws Exception {

        // With a null map, the note text is returned unchanged and nothing is checked.
        if(mentionsMap != null) {
            Long releaseId = transObj.getModuleId();
            EntityBeanObject releaseBean = ReleaseUtil.getInstance().getReleaseBeanWithReqFields(releaseId);

            ArrayList<String> noScopeUserMentions = new ArrayList<String>();

            ArrayList<String> userMentions = (ArrayList<String>) mentionsMap.get("user");

            if (userMentions != null && userMentions.size() > 0) {
                for (String userID : userMentions) {
                    // Null, empty or literal "null" IDs are skipped; any other non-numeric ID
                    // makes Long.parseLong throw NumberFormatException.
                    Long userIdLong = (userID != null && !"null".equals(userID) && !userID.isEmpty()) ? Long.valueOf(Long.parseLong(userID)) : null;
                    if (userIdLong != null) {
                        String userName = ServiceDeskUtil.getInstance().getUserName(userIdLong);
                        // An unknown user fails the whole call, while a known user who cannot view
                        // the release only has the mention stripped from the note and is queued
                        // for removal.
                        if (userName == null) {
                            throw new SDPAPIException("invalid.user.mention", 4001, "description");
                        } else if (!ReleaseAuthUtil.getInstance().canView(releaseBean, userIdLong)) {
                            note = removeInvalidMention("user", userIdLong, note);
                            noScopeUserMentions.add(userID);
                        }
                        // This runs for every resolvable user, including those just stripped for
                        // scope, and each match writes the same notificationType onto transObj.
                        if (("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userIdLong))) ||
                            ("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userIdLong)))) {
                            JSONObject extraParams = new JSONObject();
                            extraParams.put("notificationType", "RLS_Notes_Mention");
                            transObj.setExtraParamsForMentions(extraParams);
                        }
                    }
                }
            }
            // Placeholder IDs are only checked for existence; they are never removed from the
            // note.
            if (mentionsMap.containsKey("placeholder") && mentionsMap.get("placeholder") != null && mentionsMap.get("placeholder").size() > 0) {
                ArrayList<String> placeholderList = (ArrayList<String>) mentionsMap.get("placeholder");
                if (placeholderList != null) {
                    for (String pId : placeholderList) {
                        Long placeHolderId = (pId != null && !"null".equals(pId) && !pId.isEmpty()) ? Long.valueOf(Long.parseLong(pId)) : null;
                        if (placeHolderId != null) {
                            String placeHolder = HdServiceDeskUtil.getInstance().getPlaceHolderName(placeHolderId, "NAME");
                            if (placeHolder == null) {
                                throw new SDPAPIException(4001, "description", new JSONObject().put("mention", "invalid placeholder"));
                            }
                        }
                    }
                }
            }
            // Removal happens after the loop so the list being iterated is not modified. It
            // changes the list held in mentionsMap, so the caller sees only in-scope users.
            if (noScopeUserMentions.size() > 0) {
                userMentions.removeAll(noScopeUserMentions);
            }
        }
        return note;
    }

    @Override
    public HashMap<String, String> replaceNotificationPlaceHoldersForMentions(DataObject notesDO, String title, String description, String baseTable,Long releaseId,Entity entity) throws Exception {
        // If the data object is empty or lacks baseTable, title and description come back exactly
        // as given.
        if (!notesDO.isEmpty()) {
            if (notesDO.containsTable(baseTable)) {
                // Only the first NOTESID in baseTable is used, even if the data object holds
                // several notes.
                Long noteId = (Long) notesDO.getFirstValue(baseTable, "NOTESID");

                APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("release_note", noteId, "/releases/" + releaseId + "/notes", null, true, true, false, null);
                JSONObject noteJson = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("note");

                EntityBeanObject releaseBean = ReleaseUtil.getInstance().getReleaseDetails(releaseId);
                // Attaching the fetched note under "note" lets replaceVariables read note fields
                // as well as release fields.
                releaseBean.put("note", noteJson);

                Entity releaseEntity = Entity.getByName("release");
                APIHandler handler = releaseEntity.getHandlerInstance();

                // The release entity's handler must be a PreDefaultEntityHandler for this cast to
                // succeed; title and description are passed with different final flags.
                title = ((PreDefaultEntityHandler) handler).replaceVariables(releaseId, title, releaseBean, false);
                description = ((PreDefaultEntityHandler) handler).replaceVariables(releaseId, description, releaseBean, true);
            }
        }

        HashMap<String, String> notificationDetails = new HashMap<String, String>();
        notificationDetails.put("notify_title",title);
        notificationDetails.put("notify_description",description);

        return notificationDetails;
    }

    /**
     * Notify type, module name and email template are fixed strings for releases, whatever
     * parentEntity holds.
     */
    @Override
    public String getNotifyTypeForDynamicNotification(String parentEntity){
        return "release-notes-mention";
    }

    @Override
    public String getModuleNameForDynamicNotification(String parentEntity){
        return "Release";
    }

    public String getEmailNotificationTemplate(){
        return "Notify_Release_NoteAddition";
    }

    @Override
    public Long sendImmediateMentionNotification(String template,String toAddress,String notificationMode,DataObject notesDO, JSONObject extraParams, String parentEntity,Long parentEntityId, String baseTable,Entity entity) throws Exception {
        Long notificationID = super.sendImmediateMentionNotification(template,toAddress,notificationMode,notesDO,extraParams,parentEntity,parentEntityId,baseTable,entity);
        // A null ID from the parent class means nothing was sent, so no link row is written.
        if(notificationID != null) {
            DataObject dob = ResourcesUtil.getInstance().constructDataObject();
            Row row = new Row("Notify_Release");
            row.set("RELEASEID", parentEntityId);
            row.set("NOTIFICATIONID", notificationID);
            dob.addRow(row);
            DataAccessUtil.getInstance().add(dob);
        }
        return notificationID;
    }
}
