/*
 * Validates release-stage change data. On a change UPDATE while the stage's internal_name is
 * "Release", it rejects any edit of release_scheduled_start or release_scheduled_end with 4009.
 * For the change_downtime convenience operation copy_scheduled_to_actual, it lists the chosen
 * downtimes under the parent change and stores them on the request as the transient value
 * DOWNTIMES_FOR_COPY for later steps. Whatever the entity, it then validates release_description.
 */
package com.calvodex.servicedesk.changes.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMReleaseValidator implements CMBaseValidator{
    
    private static CMReleaseValidator cmRelease=null;
    private static final Logger LOGGER = Logger.getLogger(CMReleaseValidator.class.getName());
    
    public static CMReleaseValidator getInstance() {
        if (cmRelease == null) {
            cmRelease = new CMReleaseValidator();
        }
        return cmRelease;
    }
    
    private CMReleaseValidator() {
        
    }

    @Override
    public boolean validateUserGivenData(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        LOGGER.log(Level.INFO, "Validating User given data diff in ReleaseValidator: {0}", diff);
        if(apiRequest.entity.getName().equals("change")) {
            if(apiRequest.operation.equals(EntityOperation.UPDATE)) {
                List<String> nonEditableFields = Arrays.asList("release_scheduled_start", "release_scheduled_end");
                // getJSONObject and getString throw when the bean has no stage object or no
                // internal_name, so an updated change must carry both.
                String current_stage = currentBean.getJSONObject("stage").getString("internal_name");
                // Either field alone in the diff is enough to reject the update. The error always
                // lists both field names, wrapped as a single list inside the argument list.
                if(current_stage.equals("Release") && (diff.containsKey("release_scheduled_start") || diff.containsKey("release_scheduled_end"))) {
                    throw new SDPAPIException(4009, Arrays.asList(new List[]{nonEditableFields}));
                }
            }
        }
        else if (apiRequest.entity.getName().equals("change_downtime")) {
            LOGGER.log(Level.INFO, "Validating downtimes data ");
            String convenienceOperationName = apiRequest.convenienceOperationName;
            if("copy_scheduled_to_actual".equals(convenienceOperationName)) {
                Long changeIdForSubentity = apiRequest.navigationInfo.getParentId();
                // The downtime ids come from the request's entity id list, and the search
                // criterion limits the listing to exactly those ids.
                Long[] downtimeIds = apiRequest.inputData.getEntityIDs();
                JSONObject searchRule = RuleParser.getCriteriaObject("id", downtimeIds, 8);
                JSONObject input_data = new JSONObject();
                input_data.put("search_criteria", searchRule);
                // Change 42 gives the path "/changes/42/downtimes", so only downtimes belonging to
                // the parent change can be matched.
                String path = "/changes/" + changeIdForSubentity+"/"+"downtimes";
                // The listing runs as the calling user, identified by apiRequest.userId.
                APIRequest downtimeRequest = SDPAPIUtil.invokeListAPICall("change_downtime", input_data, path,apiRequest.userId,Boolean.FALSE,Boolean.FALSE);
                // All the listed downtimes are kept. An empty list fails with 4001 on "downtimes".
                JSONArray downtimes = downtimeRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("downtimes");
                if(downtimes == null || downtimes.length() == 0) {
                    throw new SDPAPIException(4001, Arrays.asList("downtimes"));
                }
                else {
                    // Stored on the request under DOWNTIMES_FOR_COPY so that later handling of the
                    // same request can use the listed downtimes without listing them again.
                    apiRequest.setTransientValue("DOWNTIMES_FOR_COPY",downtimes);
                }
            }
        }
        // Runs for every entity, after the stage and downtime checks have passed.
        ChangeODAPIUtil.getInstance().validateDescField(new String[]{"release_description"}, currentBean);
        return true;
    }

    @Override
    public void doFieldsValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
    }
    
}
