/*
 * Validator for UAT-stage change data; its only check is the description-field validation of
 * uat_description, after which it returns true. doFieldsValidation does nothing, and getInstance
 * hands out one shared instance.
 */
package com.calvodex.servicedesk.changes.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;

import java.util.Map;
import java.util.logging.Logger;

public class CMUatValidator implements CMBaseValidator{

    private static CMUatValidator cmUat;
    private static final Logger LOGGER = Logger.getLogger(CMUatValidator.class.getName());
    
    public static CMUatValidator getInstance() {
        if (cmUat == null) {
            cmUat = new CMUatValidator();
        }
        return cmUat;
    }
    
    private CMUatValidator() {
        
    }

    @Override
    public boolean validateUserGivenData(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // Failures surface as exceptions from validateDescField and are not caught here.
        ChangeODAPIUtil.getInstance().validateDescField(new String[]{"uat_description"}, currentBean);
        return true;
    }

    @Override
    public void doFieldsValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
    }
}
