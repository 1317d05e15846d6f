/*
 * Answers the GET_ALL operation for a request's template fields. It looks up the template of the
 * parent request and reads an optional "type" from the first input object, defaulting to "view".
 * When the user has the ViewRequests role and the request is viewable, it adds the template's
 * field JSON as output with a success status. Failures inside that branch become operation
 * statuses on the form rather than thrown exceptions, and the operation name is then changed to
 * GET.
 */
package com.calvodex.servicedesk.sdpapi.request;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.kbase.util.SolutionAssociationUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RequestFieldsExecutor extends SDPAPIV2ModuleExecutor {

    private static Logger logger = Logger.getLogger(RequestFieldsExecutor.class.getName());
    private static MessageUtil messageUtil = MessageUtil.getInstance();

    public RequestFieldsExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    @Override
    public Object performOperation() throws SDPAPIException, Exception {
        String operationName = apiForm.getOperationName();
        Long reqId = apiForm.getParentEntityID();
        // The template lookup runs before the operation name is checked and outside the try, so
        // any exception it raises leaves performOperation directly instead of becoming a status.
        Long templateID = WOTemplateUtil.getInstance().getTemplateForWorkOrder(reqId.toString());
        Long userID = apiForm.getTechnicianID();
        String type = "view";
        JSONObject inputJson = null;
        // In org.json, optJSONObject returns null when index 0 is missing or is not an object, so
        // an empty input array simply leaves inputJson null.
        if (apiForm.getEntityInputArray().optJSONObject(0) != null) {
            inputJson = apiForm.getEntityInputArray().getJSONObject(0);
        }
        if (inputJson != null && inputJson.has("type")) {
            // The cast is outside the try, so a non-string "type" value raises ClassCastException
            // to the caller.
            type = (String) inputJson.get("type");
        }
        if ("GET_ALL".equals(operationName)) {
            try {
                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
                    // A request that is not viewable adds neither output nor a status.
                    if (SolutionAssociationUtil.getInstance().isRequestViewable(reqId)) {
                        JSONObject fieldsJson = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateID, userID, type);
                        apiForm.addOutput(apiForm.getEntity(), fieldsJson);
                        apiForm.addOperationStatus(apiForm.getParentEntity(), messageUtil.constructMSGForm("success", "api.fetched.success", Arrays.asList("Request fields")));
                    }
                } else {
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.validation.unauthorised"));
                    logger.log(Level.INFO, "User not allowed to perform get request operation");
                }
            } catch (Exception ex) {
                if (ex instanceof ServiceDeskException) {
                    apiForm.addOperationStatus("0", ((ServiceDeskException) ex).getStatusMessageForm());
                } else if (ex instanceof Exception && ex.getMessage() != null && ex.getMessage().contains("NO WORKORDER WITH ID")) {
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.request.invalidrequestid.error"));
                } else {
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.operation.error"));
                    logger.log(Level.SEVERE, "Exception in getting request fields ---> {0}", ex.getMessage());
                    ex.printStackTrace();
                }
            }
            // This comes after the try, so the rename happens whether the fetch succeeded or a
            // status was recorded.
            apiForm.setOperationName("GET");
        }
        return null;
    }

    @Override
    public String[] getDefaultFields() throws Exception {
        return new String[]{
                "type"
        };
    }

    @Override
    public HashMap<String, Object> getFieldTypeMap() throws Exception {
        // Declares "type" as the only input field, typed String, matching getDefaultFields.
        HashMap fieldType = new HashMap();
        fieldType.put("type", "String");
        return fieldType;

    }

    @Override
    public String getSingularModuleName() throws Exception {
        return "request_fields";
    }
}
