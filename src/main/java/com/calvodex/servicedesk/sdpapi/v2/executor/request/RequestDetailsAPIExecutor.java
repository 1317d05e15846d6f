/*
 * Returns the details of one request, here a work order, for the API. performOperation finds the
 * work order by the parent entity ID, falling back to the parent of a conversation ID. It decides
 * access either by the normal user permission check or by validating an approval ID or key, then
 * has WorkOrderAPIUtil build the details JSON. That JSON's response_status becomes the operation
 * status on apiForm and the rest becomes the entity output. Failures end as status messages rather
 * than escaping.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.request;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class RequestDetailsAPIExecutor extends SDPAPIV2ModuleExecutor{

	private static Logger logger = Logger.getLogger(RequestDetailsAPIExecutor.class.getName());
	
	public RequestDetailsAPIExecutor(SDPAPIForm apiForm) {
		super(apiForm);
	}

	@Override
	public Object performOperation() throws SDPAPIException, Exception {
		try{
			Long woID = null;
			apiForm.getApiInputString();
			JSONObject detailsJSON=new JSONObject();
			apiForm.setListInfoRequired(false);
			apiForm.getEntity();
			woID = apiForm.getParentEntityID();
			DataObject woDO = null;
			Long userId = null;
			userId = ServiceDeskUtil.getInstance().getUserId();
			boolean requestAccess = false;
			boolean fromApproval = false;
			// When the lookup fails with a message containing NO WORKORDER WITH ID, the ID is
			// tried as a conversation. Its parent work order is loaded and woID is replaced, so
			// the later access checks and details use the parent. Any other failure becomes an
			// internal-error exception.
			try{
				woDO = WorkOrderAuthorizationUtil.getInstance().getMinimalWorkOrderDO(woID);
			}
			catch(Exception ex){
				if(ex.getMessage() != null && ex.getMessage().contains("NO WORKORDER WITH ID")){//No I18N
					Long parentWoId = ConversationUtil.getInstance().getParentWoId(woID);
					if(parentWoId == null){
						logger.log(Level.SEVERE, "Invalid request id");
						throw messageUtil.constructSDException("sdp.request.invalidrequestid.error");
					}
					woDO = WorkOrderAuthorizationUtil.getInstance().getMinimalWorkOrderDO(parentWoId);
					woID = parentWoId;
				}
				else{
					ex.printStackTrace();
					throw messageUtil.constructSDException("sdp.api.internalerror");
				}
			}
			Long approvalId = null;
			String approvalKey = null;
			// Approval credentials are read in this order: approvalId from the JSON input, then
			// approvalKey from the JSON only for a logged-in user, otherwise the APPROVAL_KEY
			// request parameter, which may itself be absent.
			if (apiForm.getHttpRequest() != null) {
				JSONObject inputData = apiForm.getAPIInputData();
				if (inputData != null) {
					if (!inputData.isNull("approvalId")) {
						approvalId = inputData.optLong("approvalId");
					}
					else if (userId != null && !inputData.isNull("approvalKey")) {
						approvalKey = inputData.optString("approvalKey");
					}
					else {
						approvalKey = apiForm.getHttpRequest().getParameter("APPROVAL_KEY");
					}
				}
			}
			// Without approval credentials, access is checked only for a logged-in user; with no
			// user ID requestAccess stays false and the authorization error below is thrown.
			if (approvalId == null && approvalKey == null) {
				// Normal flow
				if(userId != null){
					requestAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(woID, woDO, null);
				}
			}
			else {
				HashMap<String, Object> validationResult = ApprovalUtil.getInstance().validateRequestApproval(approvalId, woID, userId, approvalKey);
				Integer errorCode = (Integer)validationResult.get("errorcode");
				// The listed error codes are not counted as failures, so access is granted unless
				// validation returns some other code; fromApproval is then passed on to the
				// details builder.
				if (errorCode != null && (errorCode.equals(60005) || errorCode.equals(60004) || errorCode.equals(60003) || errorCode.equals(70003))) {
					errorCode = null;
				}
				requestAccess = (errorCode == null);
				fromApproval = true;
			}
			if(!requestAccess){
				throw messageUtil.constructSDException("sdp.common.operation.autherror");
			}
			detailsJSON = WorkOrderAPIUtil.getInstance().getRequestDetailsJSON(apiForm.getHttpRequest(),woID,woDO,apiForm,fromApproval);
			JSONObject responseStatusJson = detailsJSON.getJSONObject("response_status");
			String status = responseStatusJson.get("status").toString();
			// failed maps to a generic error, warning to the first message's key or text plus its
			// fields array, and any other status to success; the output step below runs in every
			// case.
			if("failed".equals(status)){
					apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.unknown.error"));
					logger.log(Level.SEVERE,"RequestAPI::getRequestDetails :Error Occured {0}", detailsJSON);
			}
			else if("warning".equals(status)){
                JSONArray messages = responseStatusJson.optJSONArray("messages");
    			JSONObject message = messages!=null?messages.optJSONObject(0):null;
    			JSONArray infoFields = message!=null?message.optJSONArray("fields"):null;
    			String[] apiInfoFields =  infoFields != null ? infoFields.toList().toArray(new String[infoFields.length()]) : null;
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("warning", getMessageForStatusCode(message),null,null,apiInfoFields));
			}
			else{
					apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.api.operation.success"));
			}
			logger.log(Level.FINE,"detailsJSON :: "+  detailsJSON );
			// response_status is stripped so it is not sent as data, and output is added only if
			// any other key remains.
			detailsJSON.remove("response_status");
			if(detailsJSON.length()>0){
				apiForm.addOutput(apiForm.getEntity(), detailsJSON);
			}
		}
		catch(Exception e){
			// ServiceDeskException carries its own status form, such as the invalid-request and
			// authorization errors thrown above; anything else is printed and reported as an
			// unknown error.
			if (e instanceof ServiceDeskException) {
				apiForm.addOperationStatus("0", ((ServiceDeskException) e).getStatusMessageForm());
			} 
			else {
				e.printStackTrace();
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.unknown.error"));
			}
		}
		return null;
	}
	
	/**
	 * Status code 21004 maps to the key apicodes.21004; any other code returns the message text,
	 * and a null message returns sdp.api.unknown.error. For example, status_code 4000 with message
	 * "x" yields "x". A non-null message must hold both status_code and message, as getLong and
	 * getString throw JSONException on a missing key.
	 */
	public String getMessageForStatusCode(JSONObject message){
    	
    	Long status_code = message!=null?message.getLong("status_code"):null;//No I18N
    	String messageString = message!=null?message.getString("message"):null;//No I18N
    	Map<String,String> statusVsMessage = new HashMap<String, String>();
    	statusVsMessage.put("21004","apicodes.21004");//No I18N
    	if(status_code != null && statusVsMessage.containsKey(Long.toString(status_code))){
    		return statusVsMessage.get(Long.toString(status_code));
    	}
    	else if(messageString != null){
    		return messageString;
    	}
    	return "sdp.api.unknown.error";//No I18N
    }

	public String[] getDefaultFields() throws Exception {
		return WorkOrderAPIUtil.defaultFields;
	}

	@Override
	public HashMap<String, Object> getFieldTypeMap() throws Exception {
		return new HashMap();
	}
	
	/**
	 * Always false, and getFieldTypeMap declares no fields.
	 */
	@Override
	public Boolean isValidationNeeded() throws Exception {
		return Boolean.FALSE;
	}

	@Override
	public String getSingularModuleName() throws Exception {
		return "request_detail";
	}


}
