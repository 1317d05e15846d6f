/*
 * Checks approval requests and approval actions for the request module, and is shared through one
 * instance built when the class loads. Validation of a new approval level, of an approval action
 * and of a clarification each finds the request id, then hands it with the approval JSON to
 * RequestMLAUtil for the request-specific checks. The request id comes either from the transient
 * value "approval_module_id" or from the navigation info, so callers must have set one of these
 * first. Limits and comment rules are read from global configuration on each call and are not
 * cached.
 */
package com.calvodex.servicedesk.workorder.approval.validator;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestDetailsBean;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestMLAValidator extends MLAModuleValidator
{

    /**
     * Built once in the static block and returned by getInstance; the private constructor keeps
     * other code from creating more instances.
     */
    private static RequestMLAValidator requestMLAValidator = null;

    static
    {
        requestMLAValidator = new RequestMLAValidator();
    }

    public static RequestMLAValidator getInstance()
    {
        return requestMLAValidator;
    }

    private RequestMLAValidator()
    {

    }

    /**
     * Only an ADD is checked, and it must carry at least one approval; any other operation passes
     * with no checks.
     */
    @Override
    public void validateApprovalLevel(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
    {
        // Read from a transient value that an earlier step of the API call must have stored.
        Long requestId = (Long) apiRequest.getTransientValue("approval_module_id");
        if (apiRequest.operation.equals(EntityOperation.ADD))
        {
            JSONArray approvalsArrayInput = currentBean.optJSONArray("approvals");
            if (approvalsArrayInput != null)
            {
                // Runs for any non-null array, including an empty one that the next check then
                // rejects, so history is written before the error is thrown.
                RequestMLAUtil.getInstance().addHistoryForInvalidApprovers(requestId, approvalsArrayInput, false, true);
            }
            // A null array and an empty array both raise error 4201 against the "approvals" field.
            if (approvalsArrayInput == null || approvalsArrayInput.length() == 0)
            {
                throw new SDPAPIException("api.mla.request.empty.level.error", 4201, "approvals");
            }
        }
    }

    /**
     * Finds the approval whose id equals the API request's entity id inside the given level and
     * passes it to RequestMLAUtil; a policy that skips basic validation bypasses all of this.
     */
    public void validateApprovalActions(APIRequest apiRequest, JSONObject approvalLevel) throws Exception
    {
        if (apiRequest.requestPolicy.skipBasicValidation)
        {
            return;
        }
        Long requestId = MultiLevelApprovalUtil.getInstance().getModuleId("approval", apiRequest.navigationInfo);
        Long approvalId = apiRequest.entityId;
        JSONArray approvals = approvalLevel.getJSONArray("approvals");
        // If no id matches, this empty object is what gets validated.
        JSONObject approval = new JSONObject();
        for (int i = 0; i < approvals.length(); i++)
        {
            // org.json's getLong throws when an entry has no "id", which aborts the whole
            // validation.
            Long currentId = approvals.getJSONObject(i).getLong("id");
            if (currentId.equals(approvalId))
            {
                approval = approvals.getJSONObject(i);
                break;
            }
        }
        RequestMLAUtil.getInstance().validateApprovalActions(requestId, approval);
    }

    /**
     * Service requests take their limit from the "MaxAllowedApprovalLevels" setting; any other
     * request is held to a single level.
     */
    public int getMaxAllowedApprovalLevels(Long requestId) throws Exception
    {
        if (RequestMLAUtil.getInstance().getRequestDetailsBean(requestId).isServiceRequest())
        {
            return GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("MaxAllowedApprovalLevels", "ApprovalRestriction");
        }
        else
        {
            return 1;
        }
    }

    public int getMaxAllowedApprovals() throws Exception
    {
        return GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("MaxAllowedApprovals", "ApprovalRestriction");
    }

    /**
     * Returns false only when mandatory comments are on and the configured action is "all" or
     * equals the operation; for example, with "reject" configured, "approve" still returns true.
     */
    public boolean allowEmptyComments(String operation) throws Exception
    {
        boolean mandateApprovalComments = ServiceDeskUtil.getInstance().isMandateApprovalComments();
        if (mandateApprovalComments)
        {
            String actionNameForMandateComments = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ApprovalAction", "ActionNameForMandateComments").toString();
            if ("all".equals(actionNameForMandateComments) || actionNameForMandateComments.equals(operation))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns what MultiLevelApprovalUtil reports for all approval levels of this request, using
     * the API request bound to the current context.
     */
    public boolean allowApprovalAdditionToApprovedLevel(Long requestId) throws Exception
    {
        APIRequest apiRequest = APIContext.getAPIRequest();
        return MultiLevelApprovalUtil.getInstance().isAllApprovalLevelApproved("request", requestId, null, apiRequest);
    }

    public void validateApprovalClarification(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
    {
        Long requestId = (Long) apiRequest.getTransientValue("approval_module_id");
        // Fetched before the branch, although only the non-GET path uses it.
        JSONObject approvalJSON = MultiLevelApprovalUtil.getInstance().getApprovalJSONFromAPIRequest(apiRequest, apiRequest.entityId);
        // A GET only fails for a trashed request; every other operation checks the comment length
        // and then the approval actions.
        if (apiRequest.operation == EntityOperation.GET)
        {
            RequestDetailsBean reqDetailsBean = RequestMLAUtil.getInstance().getRequestDetailsBean(requestId);
            if (reqDetailsBean.isTrashed())
            {
                throw new SDPAPIException("api.validation.trash.invalid.operation", 4201, "approval");
            }
        }
        else
        {
            // A content string of 2000 characters passes and one of 2001 fails; a missing
            // "content" is not checked.
            if (currentBean.has("content") && currentBean.getString("content").length() > 2000)
            {
                throw new SDPAPIException("api.approval.clarification.comment.maxlength", 2000, 4201, "content");
            }
            RequestMLAUtil.getInstance().validateApprovalActions(requestId, approvalJSON);
        }
    }

    /**
     * Listing the approvers who have clarifications needs no checks; every other convenience
     * operation validates the approval that entityId identifies.
     */
    public void validateApprovalClarificationActions(Long entityId, APIRequest apiRequest, String convenienceOperation) throws Exception
    {
        if (!"get_approvers_having_clarifications".equals(convenienceOperation))
        {
            Long requestId = (Long) apiRequest.getTransientValue("approval_module_id");
            JSONObject approvalJSON = MultiLevelApprovalUtil.getInstance().getApprovalJSONFromAPIRequest(apiRequest, entityId);
            RequestMLAUtil.getInstance().validateApprovalActions(requestId, approvalJSON);
        }
    }

    // Every user other than the request's requester is not allowed
    @Override
    public ArrayList<Long> getNotAllowedUsers(JSONArray users, APIRequest apiRequest)
    {
        // Starts from the parent's list and adds to it, so users the parent excludes stay
        // excluded.
        ArrayList<Long> notAllowedUsers = super.getNotAllowedUsers(users, apiRequest);
        try
        {
            Long requestId = (Long) apiRequest.getTransientValue("approval_module_id");
            Long requesterId = RequestMLAUtil.getInstance().getRequestDetailsBean(requestId).getRequesterId();
            for (int index = 0; index < users.length(); index++)
            {
                // optLong gives 0 when an entry lacks "id", so such an entry is added as 0 unless
                // the requester id is 0.
                Long userId = users.optJSONObject(index).optLong("id");
                // The contains check keeps each id only once in the result.
                if (!notAllowedUsers.contains(userId) && !(requesterId.equals(userId)))
                {
                    notAllowedUsers.add(userId);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is logged and the list built so far is returned instead of being thrown.
            logger.log(Level.SEVERE, "Exception when getting not allowed users for approval clarifications ", e);
        }
        return notAllowedUsers;
    }

    /**
     * This is initialized after the static block has built the instance, which works only because
     * the constructor does not log.
     */
    private static Logger logger = Logger.getLogger(RequestMLAValidator.class.getName());
}
