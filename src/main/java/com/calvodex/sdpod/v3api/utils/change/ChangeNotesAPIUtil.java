/*
 * Adapts the shared notes behaviour to change notes. It loads the mentioned note, links each
 * mention notification it sends to the change, fills the change's details into the notification
 * title and body, and drops user mentions of people with no access to the change. The overridden
 * methods are called by the inherited notes flow in NotesAPIUtil. The helper instances are looked
 * up once in the static block and shared by every call.
 */
package com.calvodex.sdpod.v3api.utils.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.NotesTransientObject;
import com.calvodex.servicedesk.change.auth.AccessTheChange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ChangeNotesAPIUtil extends NotesAPIUtil {
    private static final Logger LOGGER = Logger.getLogger(ChangeNotesAPIUtil.class.getName());
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ChangeNotesAPIUtil notesUtil = null;
    private static DataAccessUtil dataAccUtil;
    private static ServiceDeskUtil sdUtil;
    private static AccessTheChange chgAccess;

    static {
        try {
            dataAccUtil = DataAccessUtil.getInstance();
            sdUtil = ServiceDeskUtil.getInstance();
            chgAccess = AccessTheChange.getInstance();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error getting instance of utils {0}", new Object[]{ex.getMessage()});
        }
    }

    /**
     * Returns the one shared instance, creating it on the first call.
     */
    public static ChangeNotesAPIUtil getInstance() {
        if (notesUtil == null){
            notesUtil = new ChangeNotesAPIUtil();
        }
        return notesUtil;
    }

    /**
     * Private, so instances come only through getInstance.
     */
    private ChangeNotesAPIUtil() {
    }

    public String getEmailNotificationTemplate() {
        return "Change_Notes_Mention";
    }

    @Override
    public DataObject getNotesDOForNotification(Long noteId, Long parentEntityId, Entity entity) throws Exception {
        // Fetches every column of the SDPNotes row for noteId; parentEntityId and entity play no
        // part in the lookup.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SDPNotes"));
        sql.addSelectColumn(Column.getColumn("SDPNotes", "*"));
        Criteria criteria = new Criteria(Column.getColumn("SDPNotes", "NOTESID"), noteId, 0);
        sql.setCriteria(criteria);
        return dataAccUtil.get(sql);
    }

    @Override
    public Long sendImmediateMentionNotification(String template, String toAddress, String notificationMode, DataObject notesDO, JSONObject extraParams, String parentEntity, Long parentEntityId, String baseTable, Entity entity) throws Exception {

        // The base class sends the notification; this override only records the result.
        Long notificationId = super.sendImmediateMentionNotification(template, toAddress, notificationMode, notesDO, extraParams, parentEntity, parentEntityId, baseTable, entity);

        // A null id means nothing was sent, so no Notify_Change row is written; otherwise one row
        // links the notification id to the change id and is saved at once.
        if(notificationId != null){
            DataObject dObj = dataAccUtil.constructDataObject();
            Row notRow = new Row("Notify_Change");
            notRow.set("CHANGEID", parentEntityId);
            notRow.set("NOTIFICATIONID", notificationId);
            dObj.addRow(notRow);
            dataAccUtil.add(dObj);
        }

        return notificationId;

    }

    @Override
    public HashMap<String,String> replaceNotificationPlaceHoldersForMentions(DataObject notesDO, String title, String description, String baseTable, Long parentEntityId, Entity entity) throws Exception {
        // Pure delegation to the base class; nothing change-specific is added.
        return super.replaceNotificationPlaceHoldersForMentions(notesDO, title, description, baseTable, parentEntityId, entity);
    }

    @Override
    public HashMap<String,String> replaceParentEntityDetails(Long parentEntityId, String title, String description) throws Exception {
        // Loads the change's data with the notification select query so its values can replace the
        // placeholders in the text.
        SelectQuery sqlWO = NotificationFactory.getInstance().getSelectQuery("Change",parentEntityId);
        DataObject dObject = DataAccessUtil.getInstance().get(sqlWO);
        // The description and title are replaced with the same replace list and differ only in the
        // last flag, true for the description and false for the title.
        description = ChangeManagementUtil.getInstance().getReplacedString(description,dObject,NotificationUtil.getInstance().getReplaceListForChange(),null,true);
        title = ChangeManagementUtil.getInstance().getReplacedString(title,dObject,NotificationUtil.getInstance().getReplaceListForChange(),null,false);
        // replaceLink returns the final text under "subject" and "content", which are exposed as
        // notify_title and notify_description.
        Hashtable ht = ChangeManagementUtil.getInstance().replaceLink(title,description,-1L,parentEntityId);

        HashMap<String,String> notificationDetails = new HashMap<>();

        notificationDetails.put("notify_title",(String)ht.get("subject"));
        notificationDetails.put("notify_description",(String)ht.get("content"));

        return notificationDetails;
    }

    public Boolean canSendNotificationUsingAPI(){
        return Boolean.TRUE;
    }

    /**
     * Only the "user" mention type is accepted for change notes.
     */
    public ArrayList<String> validMentionTypes() {
       ArrayList<String>validMentionTypes = new ArrayList<>(1);
       validMentionTypes.add("user");
       return validMentionTypes;
    }

    @Override
    public String validateMentions(NotesBean bean, Map<String, List<String>> mentionsMap, NotesTransientObject transObj, String note) throws Exception {

        // The base validation runs first, and its returned note is what this method filters
        // further.
        note = super.validateMentions(bean, mentionsMap, transObj, note);

        if(mentionsMap!=null && mentionsMap.containsKey("user")){
            // Reads the change id as a string from the bean's "change" object; a missing key makes
            // the JSON lookup throw.
            String changeID = bean.getJSONObject("change").getString("id");
            // The list from the map is edited in place, so the caller sees the removed mentions.
            // The cast expects the map to hold an ArrayList.
            ArrayList<String> userMentions = (ArrayList) mentionsMap.get("user");
            ArrayList<String> noScopeUserMentions = new ArrayList<>();
            Long userIdLong;
            for(String mention: userMentions){
                // A mention that is not "null" or empty must be numeric, or parsing throws
                // NumberFormatException.
                userIdLong = (!"null".equals(mention) && !mention.isEmpty()) ? Long.parseLong(mention) : null;
                // Mentions without a user id can never be removed, so skip them before parsing
                if(userIdLong == null){
                    continue;
                }
                // The mention is kept if any one of three checks passes. The user may hold a role
                // on this change, or be an approver for a stage. Otherwise they need the
                // ViewChanges role and must also pass the change/user site check. For example, a
                // user with no roles who is not an approver and who has ViewChanges but fails the
                // site check is removed.
                ArrayList roles = AccessTheChange.getInstance().getChangeRoleIDsOfUser(mention,changeID);
                Boolean isApprover = chgAccess.isUserChangeApproverForStage(mention, changeID,null);
                Boolean viewChangePerm =ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges",Long.valueOf(mention))&&chgAccess.changeAndUserSiteCheck(new Long(changeID),Long.parseLong(mention),null);

                if(userIdLong != null && roles.isEmpty() && !isApprover && !viewChangePerm){
                    // The note returned by removeInvalidMention replaces the current note, so each
                    // removal builds on the one before it.
                    note = removeInvalidMention("user", userIdLong, note);
                    noScopeUserMentions.add(mention);
                }
            }
            // Removal waits until after the loop so that the list is not changed while it is still
            // being iterated.
            if(noScopeUserMentions.size() > 0){
                userMentions.removeAll(noScopeUserMentions);
            }
            return note;
        }
        return note;
    }

    @Override
    public String getModuleNameForDynamicNotification(String parentEntity) {
        return "Change";
    }

    @Override
    public String getNotifyTypeForDynamicNotification(String parentEntity) {
        return "change-notes-mention";
    }
}
