/*
 * Supplies problem-specific behaviour on top of NotesAPIUtil. It keeps a problem's NOTESPRESENT
 * flag in step with its note count and names the template, type and module used for mention
 * notifications. Before notifying, it strips mentions of users who lack the ViewProblems role or
 * fail the site restriction for the problem. It also fills problem placeholders and links in the
 * title and description before handing them to the base class. getInstance creates one shared
 * instance on first call.
 */
package com.calvodex.sdpod.v3api.utils.problem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.NotesTransientObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProblemNotesAPIUtil extends NotesAPIUtil {
    private static ProblemNotesAPIUtil probNotesAPIUtil;

    private Logger logger;

    public ProblemNotesAPIUtil() {
        this.logger = Logger.getLogger(ProblemNotesAPIUtil.class.getName());
    }

    public static ProblemNotesAPIUtil getInstance() {
        if (probNotesAPIUtil == null) {
            probNotesAPIUtil = new ProblemNotesAPIUtil();
        }
        return probNotesAPIUtil;
    }

    /**
     * Gets the note count through the problem_note total-count convenience GET, then writes
     * NOTESPRESENT only when it differs. For example, a count of 0 with the flag true writes
     * false, while a count of 3 with the flag true writes nothing. Any exception is logged and
     * swallowed, so callers never see a failure.
     */
    public void updateNotesPresent(Long probId) {
        try {
            Long notesCount;
            APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("problem_note",null, "problems/" + probId + "/notes/_total_count", EntityOperation.GET , null, ServiceDeskUtil.getInstance().getUserId(), true, true,null, null, false, false, null, false);
            EntityOrRelationshipResponse er =  apiReq.result.er;
            if(er.getFinalStatus().equals(MessageType.SUCCESS)){
                // optLong yields 0 when "notes" is absent, so a missing count is treated as no
                // notes.
                notesCount = ((JSONObject) er.getData()).optLong("notes");
            }else{
                logger.log(Level.SEVERE, "Problem while retrieving total notes count");
                return;
            }


            DataObject dob = DataAccessUtil.getInstance().get("Problem", new Criteria(Column.getColumn("Problem", "PROBLEMID"), probId, 0));
            Row probRow = dob.getFirstRow("Problem");
            if(!(probRow.getBoolean("NOTESPRESENT").equals(notesCount > 0))){
                probRow.set("NOTESPRESENT", notesCount > 0);
                dob.updateRow(probRow);
                DataAccessUtil.getInstance().update(dob);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while updating problem NotesPresent",e);
        }
    }

    public String getEmailNotificationTemplate() {
        return "Problem_Notes_Mention";
    }

    @Override
    public String getNotifyTypeForDynamicNotification(String parentEntity) {
        return "prob-note-mention";
    }

    @Override
    public String getModuleNameForDynamicNotification(String parentEntity) {
        return "Problem";
    }

    @Override
    public DataObject getNotesDOForNotification(Long noteId, Long parentEntityId, Entity entity) throws Exception {
        DataObject notesDO = super.getNotesDOForNotification(noteId, parentEntityId, entity);
        DataObject probDO = ProblemManagementUtil.getInstance().getProblemDO(parentEntityId.toString());
        // Merging the problem data into the notes data lets placeholder replacement resolve
        // problem fields from the single returned object.
        notesDO.merge(probDO);
        return notesDO;
    }

    @Override
    public String validateMentions(NotesBean bean,Map<String,List<String>> mentionsMap,NotesTransientObject transObj, String note) throws Exception {
        // The list is cast to ArrayList and later filtered in place, so the caller's mentions map
        // loses the out-of-scope users as well.
        ArrayList<String> userMentions = (ArrayList<String>) mentionsMap.get("user");
        ArrayList<String> noScopeUsers = new ArrayList<String>();
        if (userMentions != null && userMentions.size() > 0) {
            for (String userID : userMentions) {
                // A null, "null" or empty id is skipped. A non-numeric id throws
                // NumberFormatException out of this method.
                Long userId = (userID != null && !userID.equals("null") && !userID.isEmpty()) ? Long.parseLong(userID) : null;
                if (userId == null) {
                    continue;
                }
                // optLong gives 0 when the problem object has no id.
                Long problemId = bean.getJSONObject("problem").optLong("id");
                if (!ServiceDeskUtil.getInstance().getRolesForUser(userId).contains("ViewProblems") || !ProblemAndChangeUtil.getInstance().checkSiteRestriction("Problem", problemId, userId)) {
                    noScopeUsers.add(userId.toString());
                    note = removeInvalidMention("user", userId, note);
                }
            }
            // Users are removed only after the loop finishes, which avoids a
            // ConcurrentModificationException while iterating the same list.
            userMentions.removeAll(noScopeUsers);
        }
        return note;
    }

    @Override
    public HashMap<String, String> replaceNotificationPlaceHoldersForMentions(DataObject notesDO, String title, String description, String baseTable, Long parentEntityId, Entity entity) throws Exception {
        // Problem placeholders are replaced first and problem links second; the base class then
        // applies its own remaining replacements.
        title = NotificationUtil.getInstance().getReplacedString(title, notesDO, NotificationUtil.getInstance().getReplaceListForProblem(), true);
        description = NotificationUtil.getInstance().getReplacedString(description, notesDO, NotificationUtil.getInstance().getReplaceListForProblem(), true);
        title = ProblemAndChangeUtil.getInstance().replaceLink(title, parentEntityId, "Problem");
        description = ProblemAndChangeUtil.getInstance().replaceLink(description, parentEntityId, "Problem");
        return super.replaceNotificationPlaceHoldersForMentions(notesDO, title, description, baseTable, parentEntityId, entity);
    }

    public Boolean canSendNotificationUsingAPI(){
        return true;
    }
}
