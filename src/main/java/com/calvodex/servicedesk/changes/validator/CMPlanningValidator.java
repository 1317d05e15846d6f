/*
 * Validates planning-stage change data. When a request is being linked to a change as
 * request_caused_by_change or request_initiated_change, WorkOrderAuthorizationUtil checks the link
 * and any failure is both recorded and rethrown. After that, validateUserGivenData always runs the
 * description-field check on the four planning text fields and returns true. doFieldsValidation
 * does nothing.
 */
package com.calvodex.servicedesk.changes.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;

import java.util.Arrays;
import java.util.Map;

public class CMPlanningValidator implements CMBaseValidator{
    
    private static CMPlanningValidator cmPlanning;

    public static CMPlanningValidator getInstance() {
        if (cmPlanning == null) {
            cmPlanning = new CMPlanningValidator();
        }
        return cmPlanning;
    }
    
    private CMPlanningValidator() {
        
    }

    @Override
    public boolean validateUserGivenData(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        String entityName = apiRequest.entity.getName();
        // The association check runs only for ADD on one of these two entity names.
        if (Arrays.asList(new String[]{"request_caused_by_change", "request_initiated_change"}).contains(entityName) && apiRequest.operation.equals(EntityOperation.ADD)) {
            validateRequestAssociation(apiRequest);
        }
        String[] planningDescFields = new String[]{
            "roll_out_plan", 
            "back_out_plan", 
            "checklist",
            "impact_details",
        };
        // Runs for every entity and operation that reaches this method. It is skipped only when
        // the association check above has thrown.
        ChangeODAPIUtil.getInstance().validateDescField(planningDescFields, currentBean);
        return true;
    }

    @Override
    public void doFieldsValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
    }

    public void validateRequestAssociation(APIRequest apiRequest) throws Exception {
        // The parent id from the navigation path is the record being linked to, and the request id
        // comes from the input's request.id. getJSONObject and getLong throw when either is
        // missing.
        Long assocID = apiRequest.navigationInfo.getParentId();
        Long woID = apiRequest.inputData.getCurrentBeanObject().getJSONObject("request").getLong("id");
        String entityName = apiRequest.entity.getName();
        try {
            WorkOrderAuthorizationUtil.getInstance().validateAssociateInput(entityName, entityName, woID, assocID, false);
        } catch (SDPAPIException ex) {
            EntityMessages em = new EntityMessages();
            em.addFailure(ex);
            apiRequest.er.addMessages(em);
            throw ex;
        }
    }
}
