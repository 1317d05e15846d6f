/*
 * Checks a change request at its close stage: validateUserGivenData validates the close_details
 * description through ChangeODAPIUtil and then the closure code, returning true or throwing, while
 * doFieldsValidation does nothing. The shared instance is made on the first getInstance call.
 */
package com.calvodex.servicedesk.changes.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;

import java.util.Map;

public class CMCloseValidator implements CMBaseValidator {

    private static CMCloseValidator cmClose = null;

    private CMCloseValidator() {

    }

    public static CMCloseValidator getInstance() {
        if(cmClose == null) {
            cmClose = new CMCloseValidator();
        }
        return cmClose;
    }

    @Override
    public boolean validateUserGivenData(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        ChangeODAPIUtil.getInstance().validateDescField(new String[] { "close_details" }, currentBean);
        validateClosureCode(diff, currentBean);
        return true;
    }

    @Override
    public void doFieldsValidation(Map<String, FieldDiff> diff, APIRequest apirequest, EntityBeanObject currentBean) throws Exception {
    }

    /**
     * Error 4012 naming closure_code is raised only when the request's diff includes closure_code
     * and the current bean holds no value for it; a null diff, or one without that key, passes.
     */
    public void validateClosureCode(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws SDPAPIException {
        if (diff != null && diff.containsKey("closure_code")) {
            if (currentBean.isNull("closure_code")) {
                String errorMsg = "Fields: closure_code";
                throw new SDPAPIException(4012, errorMsg);
            }
        }

    }

}
