/*
 * Validator for review-stage change data; its only check is the description-field validation of
 * review_details, after which it returns true. doFieldsValidation does nothing, and getInstance
 * hands out one shared instance.
 */
package com.calvodex.servicedesk.changes.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;

import java.util.Map;

public class CMReviewValidator implements CMBaseValidator{
    
    private static CMReviewValidator cmReview;

    public static CMReviewValidator getInstance() {
        if (cmReview == null) {
            cmReview = new CMReviewValidator();
        }
        return cmReview;
    }

    private CMReviewValidator() {
        
    }

    @Override
    public boolean validateUserGivenData(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // Any failure comes out of validateDescField as an exception; nothing here catches it.
        ChangeODAPIUtil.getInstance().validateDescField(new String[]{"review_details"}, currentBean);
        return true;
    }

    @Override
    public void doFieldsValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
    }
    
}
