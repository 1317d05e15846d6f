package com.calvodex.servicedesk.changes.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Map;

/**
 * Contract for change validators. validateUserGivenData reports failure by throwing, so a normal
 * return is always true. doFieldsValidation returns nothing and also reports failure only by
 * throwing. Note that its parameter order differs from validateUserGivenData: the request comes
 * before the bean.
 */
public interface CMBaseValidator {

    /**
     * <code>validateUserGivenData</code> method validates the diff map, fetch current saved data and does more validation based on the stages.
     * 
     * @param diff map consists of what keys are paased in the request body and its new and old values.
     * @param currentBean having key values from DB for the record which is to be updated.
     * @param apiRequest APIRequest object containing method, request and many more parameters to get the values inside apiRequest
     * @return true if all the validations pass; otherwise an exception is thrown.
     * 
     */
    public boolean validateUserGivenData(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception;

    /**
     * <code>doFieldsValidation</code> method validates the fields given in the request.
     * 
     * @param diff map consists of what keys are paased in the request body and its new and old values.
     * @param currentBean having key values from DB for the record which is to be updated.
     * @param apiRequest APIRequest object containing method, request and many more parameters to get the values inside apiRequest
     * 
     */
    public void doFieldsValidation(Map<String, FieldDiff> diff, APIRequest apirequest, EntityBeanObject currentBean) throws Exception;

}
