/*
 * Reads and updates a request's sharing details through the v2 API, for the "update" and "GET_ALL"
 * operations. A licence check runs first. An update validates the input through ShareAPIUtil,
 * writes it with WorkOrderUtil, then rereads the saved share JSON and reshapes it for output. It
 * reports each warning gathered during the write, followed by a success status. GET_ALL only reads
 * and reshapes. ServiceDeskException and other failures become operation statuses on the form, and
 * GET_ALL is renamed GET in a finally block.
 */
package com.calvodex.servicedesk.sdpapi.request;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.kbase.util.SolutionAssociationUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ShareAPIExecutor extends SDPAPIV2ModuleExecutor {
	private static Logger logger = Logger.getLogger(ShareAPIExecutor.class.getName());
	private static MessageUtil messageUtil = MessageUtil.getInstance();
	private static ShareAPIUtil shareUtil = ShareAPIUtil.getInstance();
	private Set mandatoryList = new HashSet();

    public ShareAPIExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    @Override
    public Object performOperation() throws SDPAPIException, Exception {
        // The module check applies only under the SCP licence; its exception carries code 7001 and
        // is thrown outside the try, so it reaches the caller instead of becoming a status.
        if (ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("RequestSharing")) {
            throw new SDPAPIException("Under-licensed to perform this operation", 7001);
        } else {
            String operationName = apiForm.getOperationName();
            Long woID = apiForm.getParentEntityID();
            JSONObject inputJson = null;
            Long userID = apiForm.getTechnicianID();
            // The bundle is built for the caller's user id and supplies the localized entity name
            // used in the success messages.
            SDResourceBundle bnd = new SDResourceBundle(userID);
            // optJSONObject returns null when element 0 is absent or not an object, so an empty
            // array leaves inputJson null.
            if (apiForm.getEntityInputArray().optJSONObject(0) != null) {
                inputJson = apiForm.getEntityInputArray().getJSONObject(0);
            }
            try{
            	// An update goes ahead only for a request that is neither archived nor trashed and
            	// is viewable. For example, an update on an archived request fails this test and
            	// also fails the GET_ALL test below, so it ends with the invalid-operation error.
            	if("update".equalsIgnoreCase(operationName) && !(SolutionAssociationUtil.getInstance().isArchiveRequest(woID) || !SolutionAssociationUtil.getInstance().isRequestViewable(woID)
            			|| SolutionAssociationUtil.getInstance().isTrashRequest(woID))) {
            		if (ServiceDeskUtil.getInstance().isUserContainsRole("ShareRequest")) {
            			ArrayList warningList = new ArrayList();
                        shareUtil.handleInputValidation(inputJson, woID);
                        // Input is fetched again from the form's array after validation; with an
                        // empty array, getJSONObject(0) throws JSONException, which the generic
                        // handler reports as sdp.api.operation.error.
                        inputJson = apiForm.getEntityInputArray().getJSONObject(0);
                        WorkOrderUtil.getInstance().updateShareDetails(woID, inputJson, userID, bnd, warningList);
                        JSONObject shareJSON = WorkOrderUtil.getInstance().getShareDetailsJSON(woID);
                        // An empty share JSON is still added as output, just without the output
                        // reshaping.
                        if (shareJSON.length() > 0) {
                        	shareUtil.handleOutputConstruction(shareJSON, false);
                        }
                        apiForm.addOutput(apiForm.getEntity(), shareJSON);
                        // Each warning becomes its own status under id "0", added before the
                        // success status keyed by the request id.
                        for(int i = 0; i < warningList.size(); i++) {
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("warning", (String) warningList.get(i)));
                        }
                        apiForm.addOperationStatus(woID.toString(), messageUtil.constructMSGForm("success", "api.updated.success", Arrays.asList(bnd.getString("sdp.request.share.details"))));
                    } else {
                        throw messageUtil.constructSDException("sdp.common.operation.autherror");
                    }
            	} else if("GET_ALL".equalsIgnoreCase(operationName) && (ApprovalUtil.getInstance().isApproverOfRequest(woID, null) || SolutionAssociationUtil.getInstance().isRequestViewable(woID))) {
            		if (HdServiceDeskUtil.getInstance().isTechnician()) {
            			JSONObject shareJSON = WorkOrderUtil.getInstance().getShareDetailsJSON(woID);
                        if (shareJSON.length() > 0) {
                        	shareUtil.handleOutputConstruction(shareJSON, false);
                        }
                        apiForm.addOutput(apiForm.getEntity(), shareJSON);
                        apiForm.addOperationStatus(woID.toString(), messageUtil.constructMSGForm("success", "api.fetched.success", Arrays.asList(bnd.getString("sdp.request.share.details"))));
            		} else {
            			throw messageUtil.constructSDException("sdp.common.operation.autherror");
            		}           		
            	} else {
            		// Reached for unknown operations, for updates on archived, trashed or
            		// unviewable requests, and for GET_ALL by a caller who is neither approver nor
            		// viewer.
            		throw messageUtil.constructSDException("sdp.api.errormessage.invalid.operation");
            	}
            }  catch (Exception ex) {
                if (ex instanceof ServiceDeskException) {
                	apiForm.addOperationStatus("0", ((ServiceDeskException) ex).getStatusMessageForm());
                } else if (ex instanceof Exception && ex.getMessage() != null && ex.getMessage().contains("NO WORKORDER WITH ID")) {
                	apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.request.invalidrequestid.error"));
                } else {
                	apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.operation.error"));
                    logger.log(Level.SEVERE, "Exception in processing share api ---> {0}", ex.getMessage());
                    ex.printStackTrace();
                }
            } finally {
				// Being in finally, the rename happens whether the branch succeeded or threw,
				// since every exception from the try is caught above.
				if ("GET_ALL".equalsIgnoreCase(operationName)) {
					apiForm.setOperationName("GET");
				}

			}
            return null;
        }
    }

    @Override
    public String[] getDefaultFields() throws Exception {
        // The default fields are taken from ShareAPIUtil.
        return ShareAPIUtil.defaultFields;
    }

    @Override
    public String getSingularModuleName() throws Exception {
        return "share";
    }

	/**
	 * Returning false switches off the framework's own input validation for this module; checks
	 * run through handleInputValidation in the update branch.
	 */
	@Override
	public Boolean isValidationNeeded() throws Exception {
		return false;
	}
}
