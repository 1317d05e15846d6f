/*
 * Checks the input of a module's approval levels and clarifications on top of the default entity
 * checks. validate first adopts the request's entity and runs the inherited validation. For a
 * level it then requires every approver in the level's approvals to pass getNotAllowedUsers; for a
 * clarification it runs the module's clarification hook and applies the same user check to the
 * "to" list. A user is refused when the service desk gives no name for the id or the lookup
 * throws. Any refusal ends the call with an SDPAPIException naming the field; the empty hooks are
 * for a module's own rules.
 */
package com.calvodex.servicedesk.approval;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The validator of a module's approval levels and approvals: a level needs a name and approvers that may
 * approve (active users); the module's validator adds its own rules.
 */
public class MLAModuleValidator extends DefaultEntityValidator
{
    private static Logger logger = Logger.getLogger(MLAModuleValidator.class.getName());

    public MLAModuleValidator()
    {
        // No entity is known at construction; validate sets it from each request before the
        // inherited checks run.
        super(null);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
    {
        if (apiRequest != null && apiRequest.entity != null) {
            this.entity = apiRequest.entity; // one validator serves the module's approval entities
        }
        // The inherited result is what gets returned; the level and clarification checks below
        // report failure only by throwing.
        boolean valid = super.validate(diff, currentBean, apiRequest);
        // Level entities end in approval_level (request_approval_level...). Other names containing
        // clarification are clarifications, and an approval itself gets only the inherited checks.
        if (apiRequest != null && apiRequest.entity != null && apiRequest.entity.getName().endsWith("approval_level")) {
            validateApprovalLevel(diff, currentBean, apiRequest);
        }
        else if (apiRequest != null && apiRequest.entity != null && apiRequest.entity.getName().contains("clarification")) {
            validateApprovalClarification(diff, currentBean, apiRequest);
            // the users a clarification is asked of must be ones the module lets answer it
            if (currentBean.optJSONArray("to") != null && !getNotAllowedUsers(currentBean.getJSONArray("to"), apiRequest).isEmpty()) {
                // The exception names the field, "to", and does not list the refused users.
                throw new SDPAPIException(4001, "to");
            }
        }
        return valid;
    }

    /** Checks a clarification asked or answered on an approval (nothing by default); the module's validator adds its rules. */
    public void validateApprovalClarification(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
    {
    }

    /** Checks an operation on a clarification (marking it resolved or pending) on the approval (nothing by default). */
    public void validateApprovalClarificationActions(Long approvalId, APIRequest apiRequest, String convenienceOperation) throws Exception
    {
    }

    /** Checks an approve or reject of an approval of the level (the level with its approvals); the module's validator adds its rules. */
    public void validateApprovalActions(APIRequest apiRequest, JSONObject approvalLevel) throws Exception
    {
    }

    /** Checks an approval level: its approvers must all be users who may approve. */
    public void validateApprovalLevel(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
    {
        // A null bean, or one without an approvals array, passes: nothing is checked when the
        // input holds no approvals.
        JSONArray approvals = currentBean == null ? null : currentBean.optJSONArray("approvals");
        if (approvals == null) {
            return;
        }
        JSONArray approvers = new JSONArray();
        for (int i = 0; i < approvals.length(); i++) {
            // Only approvals that carry an approver object are checked; the rest are skipped, not
            // refused.
            JSONObject approver = approvals.getJSONObject(i).optJSONObject("approver");
            if (approver != null) {
                approvers.put(approver);
            }
        }
        // One refused approver is enough to fail the whole level.
        ArrayList<Long> notAllowed = getNotAllowedUsers(approvers, apiRequest);
        if (!notAllowed.isEmpty()) {
            throw new SDPAPIException(4001, "approver");
        }
    }

    /** The users of the list (objects with id) who may not approve: those that are not active users. */
    public ArrayList<Long> getNotAllowedUsers(JSONArray users, APIRequest apiRequest)
    {
        ArrayList<Long> notAllowed = new ArrayList<>();
        // A null list gives an empty result.
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            // Entries that are not objects or that lack an id are ignored rather than refused.
            if (user == null || !user.has("id")) {
                continue;
            }
            // The id goes through its string form, so 12 and "12" both work; a non-numeric id
            // throws NumberFormatException out of this method, since it is outside the try.
            Long userId = Long.valueOf(user.get("id").toString());
            try {
                // A user with no name is refused. For ids 5 and 9 where only 9 has no name, the
                // result is [9].
                if (ServiceDeskUtil.getInstance().getUserName(userId) == null) {
                    notAllowed.add(userId);
                }
            }
            catch (Exception e) {
                logger.log(Level.FINE, "User check failed for " + userId, e);
                // A failed lookup refuses the user as well, so an error can never let an approver
                // through.
                notAllowed.add(userId);
            }
        }
        return notAllowed;
    }
}
