/*
 * Checks input when a change is linked to a project, so that the same link is not made twice.
 * validateUserGivenData acts only on an ADD of change_project_association. It then calls
 * validateProjectAssociation, which builds a search from the request's initiated_by side and runs
 * a list query over existing associations. When a match is found, failure 4008 is added to the
 * request's message collector (apiRequest.er) instead of being thrown, and validateUserGivenData
 * still returns true. doFieldsValidation does nothing.
 */
package com.calvodex.servicedesk.changes.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMImplementationValidator implements CMBaseValidator{
    
    private static CMImplementationValidator cmImplementation =null; 
    
    /**
     * Builds the single shared instance on the first call and returns that same object on every
     * later call.
     */
    public static CMImplementationValidator getInstance()  {
        if (cmImplementation == null)
            cmImplementation = new CMImplementationValidator();
        return cmImplementation;
    }
    
    private CMImplementationValidator() {
        
    }
    
    @Override
    public boolean validateUserGivenData(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // Only adding an association is checked. Updates, deletes and other entities pass straight
        // through, and the boolean from the check is not used here.
        if (apiRequest.entity.getName().equals("change_project_association") && apiRequest.operation.equals(EntityOperation.ADD)) {
            validateProjectAssociation(apiRequest);
        }
        
        return true;
    }

    @Override
    public void doFieldsValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
    }
    
    /**
     * Returns true when no matching association exists. Returns false without adding any message
     * when initiated_by is neither "change" nor "project", and returns false after adding failure
     * 4008 when a match or a null result comes back.
     */
    public boolean validateProjectAssociation (APIRequest apiRequest) throws Exception {
        JSONObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
        // org.json getString throws JSONException when initiated_by is absent, so the input must
        // always carry it.
        String initiatedBy = inputJSON.getString("initiated_by");
        JSONObject searchRule = new JSONObject();
        if (initiatedBy.equals("change")) {
            Long projectId = inputJSON.getJSONObject("project").getLong("id");
            searchRule.put("field", "project.id").put("condition", "=").put("value", projectId);
        } else if (initiatedBy.equals("project")) {
            // When initiated_by is "project", the change id is not read from the input but comes
            // from the parent id in the request's navigation path.
            Long changeID = apiRequest.navigationInfo.getParentId();
            searchRule.put("field", "change.id").put("condition", "=").put("value", changeID);
        } else {
            return false;
        }
        // The child criterion is ANDed with the id rule, so only associations made from the same
        // side count. For example, initiated_by "change" with project 12 searches for project.id =
        // 12 AND initiated_by is "change".
        JSONArray initiatedByCri = new JSONArray();
        initiatedByCri.put(new JSONObject().put("field", "initiated_by").put("condition", "is").put("value", initiatedBy).put("logical_operator", "AND"));
        searchRule.put("children", initiatedByCri);
        JSONObject listInfo = new JSONObject().put("search_criteria", searchRule);
        JSONArray result = SDPAPIUtil.getJSONArrayForEntity("change_project_association", listInfo, null, true, false);
        // A null result goes to the failure branch as well. Only a non-null, empty array lets the
        // link through.
        if (result != null && result.length() == 0) {
            return true;
        } else {
            EntityMessages messages = new EntityMessages();
            messages.addFailure(new SDPAPIException(4008));
            apiRequest.er.addMessages(messages);
            return false;
        }
    }
    
}
