/*
 * Serves the configuration API, whose only supported operation is GET_ALL. That operation builds
 * one JSON object from request configuration, approval, chat, security, FAFR and change-module
 * settings and adds it to the form's output under the form's entity name. performOperation reads
 * the operation name, input data and technician from the SDPAPIForm passed to the constructor,
 * writes the output and status back to that same form, and always returns null. isValidationNeeded
 * turns validation off for GET_ALL.
 */
package com.calvodex.servicedesk.sdpapi.v3.executor.admin;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.approval.util.ApprovalConfigUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v3.util.admin.ConfigurationsUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.MobileAppConfigUtil;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationsExecutor extends SDPAPIV2ModuleExecutor{
	/**
	 * Static, and reassigned to MessageUtil.getInstance() on every performOperation call.
	 */
	private static MessageUtil messageUtil = null;
	public static final String REQUEST = "request";
	public static final String MODULE= "module";
	private static Logger logger = Logger.getLogger(ConfigurationsExecutor.class.getName());
	public ConfigurationsExecutor(SDPAPIForm apiForm) {
		super(apiForm);
		
	}

	public Object performOperation() throws SDPAPIException,Exception {
		String operationName = apiForm.getOperationName();
		messageUtil = MessageUtil.getInstance();
		apiForm.setListInfoRequired(false);
		JSONObject configurationsJson = null;
		JSONObject chatObj = null;
		
		JSONObject  inputJson = apiForm.getAPIInputData();
		Long userId = apiForm.getTechnicianID();
		String userType=ServiceDeskUtil.getInstance().getUserType(userId);
		if("GET_ALL".equalsIgnoreCase(operationName)) {
			apiForm.setAPIInputData(WorkOrderAPIUtil.getInstance().defaultListInfo(inputJson));
			// Defaults to "request" unless list_info.search_fields.module is given; for example,
			// {"list_info":{"search_fields":{"module":"problem"}}} gives "problem", and the
			// request configuration is then skipped.
			String module = REQUEST;
			configurationsJson = new JSONObject();
			JSONArray fieldsRequired = inputJson.optJSONArray("fields_required");
			if(inputJson.has("list_info")){
				JSONObject listInfo = inputJson.getJSONObject("list_info");
				if(listInfo.has("search_fields")) {
					JSONObject searchFields = listInfo.getJSONObject("search_fields");
					if(searchFields.has(MODULE)) {
						module = searchFields.get(MODULE).toString();
					}
				}
			}
			
			// Request configuration loads only for the request module and a user with one of these
			// three roles; otherwise configurationsJson stays the empty object created above and
			// gets only the keys added below.
			if(REQUEST.equalsIgnoreCase(module) && (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests") || ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") || ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestMaintenances")))
			{
				configurationsJson = ConfigurationsUtil.getInstance().getRequestConfigJson(fieldsRequired);
			}
			configurationsJson.put("enable_resolve_for_clarification_reply", Boolean.valueOf(ApprovalConfigUtil.getInstance().getApprovalConfigValue("Enable_Resolved", "Approval_Clarification")));
			chatObj = ChatUtil.getInstance().getChatConfigJsonForMobileApp(userId,userType);
			configurationsJson.put("chat", chatObj);
			configurationsJson.put("security_props", MobileAppConfigUtil.getSecurityPropsForMobileApp());
			// The FAFR flag is always added outside MSP/SCP; inside them it is added only when the
			// feature flag is on.
			if(!ServiceDeskUtil.isMSPOrSCP() || FeatureConfigurator.IS_FAFR_API_FOR_MOBILE_ENABLED){
				configurationsJson.put("ffr_mobile_enabled", Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("ISFAFRENABLED", "FAFR")));
			}
			if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
				//checking change module user access
				configurationsJson.put("is_change_module_accessible", AccessTheChange.getInstance().toAccessChangeModule());
			} else {
				configurationsJson.put("is_change_module_accessible", false);
			}
			apiForm.addOutput(apiForm.getEntity(),configurationsJson);
			apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.admin.api.operation.fetched")); //No i18n
		}
		else{
			// Any other operation name records an error status and adds no output.
			apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.errormessage.invalid.operation")); //No i18n
		}
		return null;
	}
	
	public String[] getDefaultFields()throws Exception {
		return new String[]{
		   };
	}
	
	public Boolean isValidationNeeded( )throws Exception{
		// Compares case-sensitively, while performOperation ignores case, so "get_all" still runs
		// but is validated.
		if("GET_ALL".equals(apiForm.getOperationName())){
			return false;
		}
		return true;
	}
}
