/*
 * Serves the v3 GET_ALL listing of conversations under a parent change or request, writing
 * results, list_info and status messages onto the shared apiForm; performOperation itself always
 * returns null. performOperation reads parent entity, id, sub-entity and operation from apiForm,
 * checks view rights through isAuthorizedToPerformOperation, then either pages change
 * conversations itself and fills list_info through setListInfo, or hands request conversations to
 * ConversationAPIUtil.getAllConversationDetails. isValidAPIRequest checks the path shape and
 * entity before any of this. The static messageUtil and convUtil are only assigned inside
 * performOperation, so isAuthorizedToPerformOperation relies on performOperation having run first.
 */
package com.calvodex.servicedesk.sdpapi.v3.executor.conversation;

import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v3.util.conversation.ConversationAPIUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationAPIExecutor extends SDPAPIV2ModuleExecutor
{
	private static MessageUtil messageUtil = null; 																	//No I18N
	private static ConversationAPIUtil convUtil = null;
	private static Logger logger = Logger.getLogger(ConversationAPIExecutor.class.getName());
	private static String singularName = "";																		//No I18N
	AeSdpBridgeInterface sdpBridge;

	public ConversationAPIExecutor(SDPAPIForm apiForm)
	{
		super(apiForm);
		try
		{
			// If loading fails, the stack trace is printed and construction continues with
			// sdpBridge left null, although isValidAPIRequest calls it on non-asset builds.
			sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance(); 	//No I18N
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * total_count comes from a separate count query, while row_count is whatever the caller
	 * passes; for example start 21 with 20 requested but 7 returned gives start_index 21,
	 * row_count 7. Errors from getTotalCount propagate, but JSON errors are only printed.
	 */
	private void setListInfo(Long startIndex,Long rowCount,String module, Long moduleId, boolean needSystemNotification) throws Exception
	{
		Integer totalCount=0;
		totalCount = ConversationAPIUtil.getInstance().getTotalCount(module,moduleId, needSystemNotification);
		try {
			JSONObject listInfo = apiForm.getListInfoJson();
			listInfo.put("total_count", totalCount);																																			//No I18N
			listInfo.put("row_count", rowCount);																		//No I18N
			listInfo.put("start_index", startIndex);																//No I18N
			apiForm.setListInfoJson(listInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object performOperation() throws SDPAPIException, Exception {

		String module = apiForm.getParentEntity();
		Long moduleId = apiForm.getParentEntityID();
		String subEntity = apiForm.getEntity();

		JSONObject jsonObject = null;
		String operationName = apiForm.getOperationName();

		messageUtil = MessageUtil.getInstance();
		convUtil = ConversationAPIUtil.getInstance();
		JSONObject inputJson = apiForm.getAPIInputData();
		boolean isSystemUser = false;
		boolean hasPrivilege = true;

		// A null technician id marks the caller as a system user, and
		// isAuthorizedToPerformOperation then skips the request permission check for them.
		if(apiForm.getTechnicianID()==null) {
			isSystemUser = true;
		}

		apiForm.setSystemUser(isSystemUser);
		boolean needSystemNotification = false;
		boolean isAscending = false;
		boolean isFromApproval = false;

		if (operationName.equalsIgnoreCase("GET_ALL")) {
			// GET_ALL aimed at a single conversation id is not served: null is returned with no
			// output or status.
			if(apiForm.getEntityID()!=null){
				return null;
			}
			// optBoolean gives false when forMove is absent; the flag lets
			// isAuthorizedToPerformOperation skip the permission check.
			apiForm.setForMoveRequest(inputJson.optBoolean("forMove"));
			if(inputJson.has("fromApproval")) {//Approval Module
				isFromApproval = (Boolean) inputJson.get("fromApproval");
			}

			// An unauthorized caller gets null back with no status added here.
			if(!isAuthorizedToPerformOperation(module, moduleId, "view")) {
				return null;
			}

			if (apiForm.getEntityID() == null ) {
				if( module.equalsIgnoreCase("changes")){
					// Paging defaults to start 1 and 20 rows; each list_info field overrides its
					// default on its own.
					Long startIndex = new Long(1);
					Long rowCount = new Long(20);
					if(inputJson.has("list_info"))	{																		//No I18N
						JSONObject listInfo = (JSONObject) inputJson.get("list_info");											//No I18N
						if(listInfo.has("start_index")){																//No I18N
							startIndex = listInfo.getLong("start_index");												//No I18N
						}
						if(listInfo.has("row_count")){																	//No I18N
							rowCount = listInfo.getLong("row_count");											//No I18N
						}
					}
					if(inputJson.has("system_notifications")) {
						needSystemNotification = inputJson.getBoolean("system_notifications");
					}

					// Only "asc", in any case, sorts ascending; any other value, or no sort_order,
					// sorts descending.
					if(inputJson.has("sort_order")) {
						if(inputJson.get("sort_order").toString().equalsIgnoreCase("asc")){
							isAscending = true;
						}else{
							isAscending = false;
						}
					}
					jsonObject = ConversationAPIUtil.getInstance().getConversationAsJSON(module, moduleId, startIndex, rowCount, needSystemNotification,isAscending);
					apiForm.addOutput(jsonObject);																		//No I18N
					// row_count is taken from the conversations actually returned, not from the
					// rows requested.
					Long actualRowCount = new Long ( ((JSONArray) jsonObject.get("conversations")).length());								//No I18N
					setListInfo(startIndex,actualRowCount,module,moduleId, needSystemNotification);
					StatusMessageForm statusForm = MessageUtil.getInstance().constructMSGForm("success", "sdp.api.operation.success");		//No I18N
					statusForm.setStatusType("operation_success");												//No I18N
					apiForm.addOperationStatus("0",statusForm);								//No I18N
				}else {
					// Requests must also pass validateListInfo; a failure, or any module other
					// than changes or requests, gets an invalid-operation error and a cleared
					// list_info.
					if(module.equalsIgnoreCase("requests") && convUtil.validateListInfo(apiForm)) {
						// Any other sub-entity falls through with no output and no status.
						if("conversations".equals(subEntity)){
							inputJson.put("is_system_user", isSystemUser);
							if(isFromApproval && !isSystemUser){
								// The whole list_info is replaced by one holding only row_count
								// 500, so any start_index the caller sent is dropped.
								JSONObject row_count=new JSONObject().put("row_count",500L);
								inputJson.put("list_info",row_count);
							}
							JSONObject conversationJSON = convUtil.getAllConversationDetails(moduleId, inputJson, convUtil.isTechnician(apiForm));
							// Output and success status are added only when the result carries a
							// "conversation" array; it is published under the plural key
							// "conversations".
							if (!JSONObject.NULL.equals(conversationJSON) && conversationJSON.optJSONArray("conversation") != null) {
								apiForm.addOutput("conversations", conversationJSON.optJSONArray("conversation"));
								apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("success", "api.fetched.success", Arrays.asList("conversations")));
							}
						}

					} else {
						apiForm.addOperationStatus("0",
								messageUtil.constructMSGForm("error", "sdp.api.errormessage.invalid.operation"));
						apiForm.setListInfoJson(null);
						return null;
					}
				}

			}

		}
		return null;
	}

	@Override
	public Map<String, String> getFieldTypeMap() throws Exception
	{
		// Maps each conversation attribute name to its type tag; the merged_* and mail fields
		// cover merge notes and notifications.
		Map<String,String> attributeToType= new HashMap<String, String>();
		attributeToType.put("performed_by","ReferEntity_User");
		attributeToType.put("performed_time","DateTime");
		attributeToType.put("from","ReferEntity_User");
		attributeToType.put("sent_time","DateTime");
		attributeToType.put("time","DateTime");
		attributeToType.put("created_by","ReferEntity_User");

		//for merge...Notes
		attributeToType.put("merged_by","ReferEntity_User");
		attributeToType.put("merged_on","DateTime");
		attributeToType.put("title","String");
		attributeToType.put("to","String_Array");
		attributeToType.put("cc","String_Array");
		attributeToType.put("description","String");
		attributeToType.put("type","String");

		attributeToType.put("has_attachments","Boolean");
		attributeToType.put("id","Integer");
		return attributeToType;
	}

	@Override
	public String[] getDefaultFields() throws Exception
	{
		return new String[] {"id"	};
	}

	private enum possibleSubEntity {
		notes, notifications;
	}

	@Override
	public String getSingularModuleName() throws Exception
	{
		// singularName is never reassigned, so this always returns the empty string.
		return singularName;
	}

	@Override
	public boolean isValidAPIRequest(String requestPath) throws Exception {
		// "/changes/42/conversations" splits into ["changes", "42", "conversations"]; only that
		// three-segment form can pass, and a non-numeric id makes Long.parseLong throw
		// NumberFormatException.
		String[] url = requestPath.substring(1).split("/");
		if (url.length == 3 && url[2].equalsIgnoreCase("conversations")) {
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			Long moduleId = Long.parseLong(url[1]);
			// On asset builds this falls through and returns false.
			if (!sdUtil.isAssetBuild()) {
				boolean isChangeValid = sdpBridge.isValidEntity(url[0], moduleId, "view");//No I18N
				if (!isChangeValid) {
					// The form is built with the "success" type, then marked "failure" before it
					// is added.
					StatusMessageForm statusForm = MessageUtil.getInstance().constructMSGForm("success","sdp.change.invalidchangeid.error");
					statusForm.setStatusType("failure");
					apiForm.addOperationStatus("0", statusForm);
				}
				return isChangeValid;
			}
		}
		return false;
	}

	private boolean isAuthorizedToPerformOperation(String module,Long moduleId,String operation) throws Exception {
		if(module.equalsIgnoreCase("changes")) {
			// Changes are checked through AccessTheChange with the literal string "null" as one
			// argument.
			return AccessTheChange.getInstance().hasNotificationAuthorization(operation,apiForm.getTechnicianID(),"null",moduleId);
		} else if(module.equalsIgnoreCase("requests")){
			try{
				boolean hasPrivilege = true;
				boolean checkPermission = true;
				if(apiForm.getHttpRequest() != null){
					// With an HTTP request, an approver matched by APPROVAL_KEY skips the
					// permission check, and a non-null key that matches no approver is rejected;
					// the forMove and system-user flags are then never consulted.
					String approvalKey = apiForm.getHttpRequest().getParameter("APPROVAL_KEY");
					if (ApprovalUtil.getInstance().isApproverOfRequest(moduleId, approvalKey)) {
						checkPermission = false;

					}
					else if(approvalKey != null){
						throw messageUtil.constructSDException("sdp.common.operation.autherror");
					}
				}
				else if(apiForm.getForMoveRequest()) {
					checkPermission = false;

				}
				else if(apiForm.getSystemUser()){
					checkPermission = false;	
				}
				if(checkPermission){
					hasPrivilege = convUtil.checkUserPermission(moduleId);
				}
				return hasPrivilege;
			} catch (Exception e) {
				// list_info is cleared so no paging data goes out with the error before it is
				// rethrown.
				apiForm.setListInfoJson(null);
				throw e;
			}

		}
		// Modules other than changes and requests are always allowed.
		return true;
	}
}
