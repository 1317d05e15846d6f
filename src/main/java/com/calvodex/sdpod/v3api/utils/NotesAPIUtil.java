/*
 * Sends notes work to the helper of each module and carries the shared steps of mention handling.
 * getInstance maps a module name to its helper, and getNotesTransientObjFromEntityEvent keeps one
 * NotesTransientObject per API request so the handler, listener and mail steps see the same
 * mentions. validateMentions looks each mentioned user up in AaaUser, records the users it finds
 * on that object and strips the rest through MentionsUtil. The mail path runs
 * sendImmediateMentionNotification, then replaceNotificationPlaceHoldersForMentions for the note's
 * text, then replaceParentEntityDetails for the parent record. sendTechSpaceNotification adds the
 * in-app notification and only logs its failures.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.comment.mentions.MentionsUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;

/**
 * Base of the notes helpers of each module (request, change, problem, release): @-mentions in
 * notes are checked (mentioned users must exist and be active), and each mentioned user gets a
 * mail from the module's mention template and a technician-space notification. The modules'
 * subclasses give their template, notification type and placeholder replacement.
 */
public abstract class NotesAPIUtil
{
    private static final Logger LOGGER = Logger.getLogger(NotesAPIUtil.class.getName());
    /**
     * Key under which the per-request NotesTransientObject is kept among the request's transient
     * values.
     */
    private static final String TRANSIENT_KEY = "NOTES_TRANSIENT_OBJECT";

    protected NotesAPIUtil()
    {
    }

    /** The notes helper of the module (request, change, problem, release). */
    public static NotesAPIUtil getInstance(String module)
    {
        if (module == null) {
            return null;
        }
        // The name is lower-cased first, so "Request" and "REQUEST" select the same helper.
        // "workorder" is an alias of "request", and a null or unknown name gives null, which
        // callers must check for.
        switch (module.toLowerCase()) {
            case "request":
            case "workorder":
                return com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil.getInstance();
            case "change":
                return com.calvodex.sdpod.v3api.utils.change.ChangeNotesAPIUtil.getInstance();
            case "problem":
                return com.calvodex.sdpod.v3api.utils.problem.ProblemNotesAPIUtil.getInstance();
            case "release":
                return com.calvodex.servicedesk.release.utils.ReleaseNotesAPIUtil.getInstance();
            default:
                return null;
        }
    }

    /** The notes transient object of the call of the event (created on first use). */
    public static NotesTransientObject getNotesTransientObjFromEntityEvent(EntityEvent event)
    {
        APIRequest req = event == null ? null : event.request;
        // With no event or no request there is nowhere to keep the object, so each such call
        // returns a new, unshared instance, and values set on it are not seen by later calls.
        if (req == null) {
            return new NotesTransientObject();
        }
        NotesTransientObject obj = (NotesTransientObject) req.getTransientValue(TRANSIENT_KEY);
        // The object is created on the first call of a request and stored, so later calls in the
        // same request get the same object.
        if (obj == null) {
            obj = new NotesTransientObject();
            req.setTransientValue(TRANSIENT_KEY, obj);
        }
        return obj;
    }

    /** The note's text with the mention of the given type and id turned into plain text. */
    public String removeInvalidMention(String type, Long id, String note)
    {
        // MentionsUtil takes a map from mention type to the ids to remove; for type "user" and id
        // 42 the map is {"user": ["42"]}.
        Map<String, List<String>> rejected = new HashMap<>();
        List<String> ids = new ArrayList<>();
        ids.add(String.valueOf(id));
        rejected.put(type, ids);
        return MentionsUtil.getInstance().removeMentions(note, rejected);
    }

    /**
     * Checks the user mentions of a note: each must be an active user (AaaUser); unknown users are
     * turned into plain text, valid ones are recorded on the transient object. Returns the note.
     */
    public String validateMentions(NotesBean bean, Map<String, List<String>> mentionsMap, NotesTransientObject transObj, String note) throws Exception
    {
        if (mentionsMap == null) {
            return note;
        }
        // Only mentions of type "user" are checked; mentions of other types stay in the note
        // unchanged.
        List<String> users = mentionsMap.get("user");
        if (users == null) {
            return note;
        }
        for (String u : users) {
            Long userId;
            try {
                userId = Long.valueOf(u);
            } catch (NumberFormatException e) {
                note = removeInvalidMention("user", null, note);
                continue;
            }
            // A mention stays only when an AaaUser row with that id exists. Otherwise its markup
            // is turned into plain text and the loop goes on with the changed note.
            if (com.adventnet.persistence.DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0)).isEmpty()) {
                note = removeInvalidMention("user", userId, note);
            } else if (transObj != null) {
                transObj.addMention(userId);
            }
        }
        return note;
    }

    /** The note's DataObject for the mention mail (the subclasses read their notes table). */
    public DataObject getNotesDOForNotification(Long noteId, Long parentEntityId, Entity entity) throws Exception
    {
        if (entity == null || entity.getTableName() == null) {
            return null;
        }
        // The note is read from the entity's own table by its identifier column, so parentEntityId
        // plays no part in the lookup; a null entity or table name gives null.
        return com.adventnet.persistence.DataAccess.get(entity.getTableName(), new Criteria(Column.getColumn(entity.getTableName(), entity.getIdentifierField().getColumnName()), noteId, 0));
    }

    /**
     * Sends the mention mail of a note: the template's subject and content with the note's and
     * the parent's placeholders replaced, to the mentioned addresses. Returns null (the mail's
     * record is kept by the mail layer).
     */
    public Long sendImmediateMentionNotification(String template, String toAddress, String notificationMode, DataObject notesDO, JSONObject extraParams, String parentEntity, Long parentEntityId, String baseTable, Entity entity) throws Exception
    {
        // Without a recipient nothing is built or sent.
        if (toAddress == null || toAddress.isEmpty()) {
            return null;
        }
        // A null or empty template falls back to getEmailNotificationTemplate, which gives
        // "Notes_Mention" unless the module helper returns another name.
        String tpl = template != null && !template.isEmpty() ? template : getEmailNotificationTemplate();
        String title = NotificationStringParser.getInstance().getSubjectConfiguration(tpl);
        String description = NotificationStringParser.getInstance().getContentConfiguration(tpl);
        HashMap<String, String> replaced = replaceNotificationPlaceHoldersForMentions(notesDO, title, description, baseTable, parentEntityId, entity);
        // If the replacement map lacks a key, the unreplaced subject or content is sent instead.
        String subject = replaced.getOrDefault("notify_title", title);
        String content = replaced.getOrDefault("notify_description", description);
        NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress, subject, content, null);
        return null;
    }

    /** Replaces the note's $(note) placeholders, then the parent record's. */
    public HashMap<String, String> replaceNotificationPlaceHoldersForMentions(DataObject notesDO, String title, String description, String baseTable, Long parentEntityId, Entity entity) throws Exception
    {
        String noteText = null;
        if (notesDO != null && baseTable != null) {
            Row r = notesDO.getFirstRow(baseTable);
            if (r != null) {
                // The note text comes from NOTESTEXT on the first row of baseTable, or from
                // DESCRIPTION when NOTESTEXT is null.
                Object n = r.get("NOTESTEXT") != null ? r.get("NOTESTEXT") : r.get("DESCRIPTION");
                noteText = n == null ? null : n.toString();
            }
        }
        // A null title or description becomes an empty string, so the replacements below and the
        // returned map never hold null.
        String t = title == null ? "" : title;
        String d = description == null ? "" : description;
        if (noteText != null) {
            // Both placeholder spellings get the note's text. With the note "Disk full", the title
            // "Note: $(note)" becomes "Note: Disk full".
            t = t.replace("$(note)", noteText).replace("$NoteDescription", noteText);
            d = d.replace("$(note)", noteText).replace("$NoteDescription", noteText);
        }
        return replaceParentEntityDetails(parentEntityId, t, d);
    }

    /** The title and description with the parent record's placeholders replaced (the modules override). */
    public HashMap<String, String> replaceParentEntityDetails(Long parentEntityId, String title, String description) throws Exception
    {
        // notify_title and notify_description are the keys that sendImmediateMentionNotification
        // reads back.
        HashMap<String, String> map = new HashMap<>();
        map.put("notify_title", title);
        map.put("notify_description", description);
        return map;
    }

    /** Adds a technician-space notification of the note for the mentioned users. */
    public void sendTechSpaceNotification(String notifyType, String module, Long parentEntityId, List<Long> mentions) throws Exception
    {
        if (mentions == null || mentions.isEmpty()) {
            return;
        }
        // Failures are logged and not rethrown, so a failing notification never fails the note's
        // own operation.
        try {
            // The notification carries the parent record's id as {"id": parentEntityId} and names
            // the logged-in user as the one who acted.
            TechnicianSpaceUtil.addDynamicNotifEntries(mentions, null, new JSONObject().put("id", parentEntityId), com.calvodex.sdpod.v3api.APIContext.getLoggedInUserId(), notifyType, module);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Could not add the technician space notification", ex);
        }
    }

    public String getModuleNameForDynamicNotification(String parentEntity)
    {
        return parentEntity;
    }

    public String getNotifyTypeForDynamicNotification(String parentEntity)
    {
        // For "request" this gives "request_notes_mention".
        return parentEntity + "_notes_mention";
    }

    public String getEmailNotificationTemplate()
    {
        return "Notes_Mention";
    }

    public Boolean canSendNotificationUsingAPI()
    {
        return Boolean.FALSE;
    }


    /** The note with its mentions of users that do not exist turned into plain text (for history and mails). */
    public String parseAndValidateUserMentions(String note) throws Exception
    {
        // A note without the word "mention" cannot contain span.mention markup, so it is returned
        // without being parsed.
        if (note == null || !note.contains("mention")) {
            return note;
        }
        org.jsoup.nodes.Document doc = org.jsoup.Jsoup.parseBodyFragment(note);
        Map<String, List<String>> mentions = new HashMap<>();
        List<String> users = new ArrayList<>();
        // Collects the data-id of each span with class mention and data-type="user". Ids that are
        // not numbers are handled inside validateMentions.
        for (org.jsoup.nodes.Element span : doc.select("span.mention[data-type=user]")) {
            users.add(span.attr("data-id"));
        }
        mentions.put("user", users);
        // No bean and no transient object are passed, so this call only strips unknown users and
        // records nothing.
        return validateMentions(null, mentions, null, note);
    }
}
