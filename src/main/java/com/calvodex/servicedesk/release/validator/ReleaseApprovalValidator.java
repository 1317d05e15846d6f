/*
 * Validates multilevel approval input for releases on top of the shared module validator. Approval
 * level edits must use one of a fixed set of rule values. A reset of approval levels is allowed
 * only if the release's status history shows it left the earliest of the requested stages after
 * first reaching it; the history comes from the release_status_comment list API.
 */
package com.calvodex.servicedesk.release.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validator for Release Multilevel Approval.
 */
public class ReleaseApprovalValidator extends MLAModuleValidator {

    private static ReleaseApprovalValidator releaseApprovalValidator = null;

    private ReleaseApprovalValidator() {
        // Empty Constructor
    }

    /**
     * Created lazily on the first call and reused afterwards.
     */
    public static ReleaseApprovalValidator getInstance() {

        if (releaseApprovalValidator == null) {
            releaseApprovalValidator = new ReleaseApprovalValidator();
        }

        return releaseApprovalValidator;
    }

    @Override
    public void validateApprovalLevel(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // Base-class checks run first, so their errors take precedence over the rule check.
        super.validateApprovalLevel(diff, currentBean, apiRequest);

        JSONObject ruleBean = currentBean.getJSONObject("rule");
        String rule = ruleBean.getString("value");
        // Only these seven literal values are accepted; a missing "rule" object or "value" key
        // fails earlier, in getJSONObject or getString.
        if (!("33".equals(rule) || "50".equals(rule) || "75".equals(rule) || "100".equals(rule)
                || "anyone_approves".equals(rule) || "everyone_approves".equals(rule) || "first_response_action".equals(rule))) {
            throw new SDPAPIException("api.mla.change.incorrect.rule", 4201, "approval");
        }
    }

    /**
   	 * Checks that the release has come back to the earliest of the given stages
   	 * before its approval levels are reset.
   	 * @param apiRequest
   	 * @throws Exception
   	 */
   	
       public void validateResetApprovalLevels( APIRequest apiRequest ) throws Exception {

           // Both values are read from the request's transient store, so whoever calls this must
           // have set them.
           Long releaseId = (Long)apiRequest.getTransientValue("approval_module_id");
           JSONArray stageId = (JSONArray)apiRequest.getTransientValue("stageid");
           boolean isValid = isStageVisited(releaseId,stageId);
           if(!isValid) {
               throw new SDPAPIException("api.mla.change.stage.not.revisited", 4201, "approval_level");
           }
       }
       
       public boolean validateStageId(Long stageId) throws Exception {
           
           JSONObject stageJSON = ReleaseAdminUtil.getInstance().getStagePartialDataFromCache(stageId, "id");
           return stageJSON != null;
       }
           
       /**
        * Returns true exactly when some status comment after the first one at the smallest given
        * stage is at a different stage; a release that never reached that stage gives false.
        */
       public boolean isStageVisited(Long releaseId, JSONArray stageIds) throws Exception {
           boolean isValid = true;
           // An empty array makes getLong(0) throw, so callers must pass at least one stage ID.
           Long stageId = stageIds.getLong(0);
           for(int i=0; i<stageIds.length(); i++) {
               long currentStageId = stageIds.getLong(i);
               if(stageId > currentStageId) {
                   stageId = currentStageId;
               }
           }

           boolean isVisitedOnce=false;
           boolean isVisitingAgain=false;
           // The 0 start value is never compared, because previousStage is only read once the
           // target stage has been seen, by which time it holds a real stage.
           Long previousStage = 0l;
           
           JSONObject listInfo = new JSONObject();
           // Only one page of up to 100 comments, in ascending id order, is requested, so the walk
           // never looks past that page.
           listInfo.put("row_count", 100);
           listInfo.put("sort_field", "id");
           listInfo.put("sort_order", "asc");

           String reqPath = "/releases/" + releaseId + "/status_comments";
           APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("release_status_comment", listInfo, reqPath, null, true, false);
           
           // Walk the status history in order and look for a return to the earliest stage after leaving it
           JSONArray statusComments = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONArray("status_comments");
           for(int i=0; i<statusComments.length(); i++) {
               EntityBeanObject comment = (EntityBeanObject)statusComments.get(i);
               Long currentStageId = comment.getEntityBeanObject("stage").getId();
               // Example with target 3: history 3,5,3 is valid at the third entry (back at 3 from
               // 5); 3,5 is valid at the last entry; 3,3 is invalid; 5,6 is invalid.
               if(isVisitedOnce) {
                   if(currentStageId.equals(stageId) && !previousStage.equals(stageId)) {
                       isVisitingAgain = true;
                       break;
                   }
                   else {
                       if(i==statusComments.length()-1 && !currentStageId.equals(stageId)) {
                           isVisitingAgain = true;
                           break;
                       }
                   }
               }
               else {
                   if(currentStageId.equals(stageId)) {
                       isVisitedOnce = true;
                   }
               }
               previousStage = currentStageId;
           }
           
           if(!isVisitingAgain) {
               isValid = false;
           }
           return isValid;
       }

}
