/*
 * Saves and reads the SMS gateway setup for admins on non-demo builds. For "add" or "update", it
 * either switches to mail-to-SMS, or checks a supplied integration service with a send_sms action,
 * replaces the stored gateway service with it, and records that action's ID and the unicode type.
 * "GET_ALL" reports either mail mode or the full data of the service behind the stored action ID.
 * Both paths rely on the config map from SmsConfigUtil, whose smsMail and actionId entries also
 * drive deleteExistingSmsService. Save failures are tagged 18008 or 18009 and then mapped to
 * message exceptions.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.smsconfigurations;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.setup.SSConstants;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.SmsConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPISmsConfigExecutor extends SDPAPIV2ModuleExecutor{
	
	private static Logger logger = Logger.getLogger(SDPAPISmsConfigExecutor.class.getName());
	private static MessageUtil messageUtil = MessageUtil.getInstance();
	IntegrationUtil integUtil = null;

	public SDPAPISmsConfigExecutor(SDPAPIForm apiForm) {
		super(apiForm);	
	}

	public Object performOperation() throws SDPAPIException,Exception {
		smsConfigHandler(apiForm);
		return null;
	}

	public String[] getDefaultFields() {
		String[] defaultFields = new String[]{};
		return defaultFields;
	}
	/**
	 * Operations other than add, update and GET_ALL set nothing on the form.
	 */
	public void smsConfigHandler(SDPAPIForm apiForm) throws Exception
	{
		List paramlist = new ArrayList();
		Long userid = apiForm.getTechnicianID();
		// The bundle is built for the technician, so the module name in success messages is
		// localized for that user.
		SDResourceBundle bnd = new SDResourceBundle(userid);
		paramlist.add(bnd.getString("admin.sms_config"));
		
		logger.log(Level.FINE, "Inside smsConfigHandler function of SDPAPISmsConfigExecutor ");
		if("add".equals(apiForm.getOperationName()) || "update".equals(apiForm.getOperationName()))
		{
			if(SDDataManager.getInstance().isDemoBuild())
			{
				apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error",SSConstants.INVALID_DATA.toString(),new Object[] { "sdp.setup.orgdef.demoonline.jserror" }));
				return ;
			}

			if(HdServiceDeskUtil.getInstance().isSDAdmin())
			{
				try
				{
					JSONObject inputJson = apiForm.getAPIInputData();
					JSONObject sms_configs = inputJson.getJSONObject("sms_configurations");
					String unicode_type = null;

					// getBoolean throws when sms_mail is missing or not boolean; since sms_mail is
					// mandatory only for add, an update without it ends in the server error
					// exception below.
					if(sms_configs.getBoolean("sms_mail"))   //For integration Mail to SMS
					{
						// Switching to mail-to-SMS removes any existing gateway service.
						deleteExistingSmsService();
						// Mail mode is stored with no action ID and no unicode type.
						SmsConfigUtil.getInstance().updateSmsConfigDetails(true, null,null);
						apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success","api.saved.success",paramlist));
					}
					else
					{
						// unicode_type stays null when the key is absent or holds JSON null.
						if(sms_configs.has("unicode_type")  && !sms_configs.isNull("unicode_type"))
							unicode_type = sms_configs.getString("unicode_type");
						
						// Any integrations value that is not a JSON object, including a string,
						// gets the type-check error status.
						if(sms_configs.get("integrations") instanceof JSONObject){
						JSONObject service = sms_configs.getJSONObject("integrations");
						
						// optString turns either a JSON array or its text into a string that is
						// parsed again, so both forms are accepted; a missing actions key gives an
						// empty string, which fails to parse and ends in the server error
						// exception.
						service.put("actions",new JSONArray(service.optString("actions")));
						
						JSONArray actions = service.getJSONArray("actions");
						
						// Only the first action named send_sms (any case) is saved, and the method
						// returns there. If none matches, an error status is reported after the
						// loop.
						for(int i=0; i < actions.length(); i++){
							// Any failure for an action is wrapped: the URL check's exception
							// becomes code 18008 and anything else, such as a missing
							// request_configs path, becomes 18009.
							try{
							if(actions.getJSONObject(i).getString("name").equalsIgnoreCase("send_sms")){
								
								String url = actions.getJSONObject(i).getJSONObject("request_configs").getJSONObject("request_params").getString("url");
								
								try
								{
									// A rejected URL is turned into a v3 invalid-URL exception,
									// which the outer catch finally reports as
									// "api.common.invalid_url".
									CommonUtil.getInstance().checkIPBasedURL(url);
								}
								catch(Exception e)
								{
									throw new com.calvodex.sdpod.v3api.SDPAPIException("api.common.invalid_url", 4001);
								}
								
								// Order matters: the service ID exists only after the save, and
								// the send_sms action ID is looked up from that ID.
								// The existing gateway service is deleted only once the new input
								// has passed the checks above.
								deleteExistingSmsService();
								IntegrationUtil.getInstance().saveServiceDetails(service,null);
								Long serviceId =  IntegrationUtil.getInstance().getServiceID(service.getString("name")); 	
								
								SmsConfigUtil.getInstance().updateSmsConfigDetails(false, IntegrationUtil.getInstance().getActionID("send_sms",serviceId),unicode_type); //save and not execute
								
								//Special case for Site24x7 regarding Refresh Token
								if(service.getString("name").equalsIgnoreCase("Site24x7")){
									// The service's own getRefreshToken action is executed as the
									// current user, and nothing more is done unless its response
									// has data.refresh_token.
									Long getRefreshToken = IntegrationUtil.getInstance().getActionID("getRefreshToken",serviceId);
									JSONObject response = IntegrationUtil.getInstance().executeAction(getRefreshToken,null,null,null,ServiceDeskUtil.getInstance().getUserId());
									
									if(response.has("data") && response.getJSONObject("data").has("refresh_token")){
										String refreshToken = response.getJSONObject("data").getString("refresh_token");
										
										Long getAccessTokenID = IntegrationUtil.getInstance().getActionID("getAccessToken",serviceId);
										
										JSONObject actionDetails = IntegrationUtil.getInstance().getFullActionDetails(getAccessTokenID);
										
										JSONObject getAccessToken = actionDetails.getJSONObject("request_configs");
										JSONObject urlParams = getAccessToken.getJSONObject("url_params");
										
										// The refresh token is written into the getAccessToken
										// action's URL parameters so it is sent with later token
										// requests.
										urlParams.put("refresh_token",refreshToken);
										getAccessToken.put("url_params",urlParams);
										
										// encrypt_me lists the paths of the three URL parameters
										// to be encrypted when the config is saved.
										getAccessToken.put("encrypt_me", new JSONArray().put("url_params.refresh_token").put("url_params.client_id").put("url_params.client_secret"));
										
										// These keys are dropped so only url_params, encrypt_me
										// and any remaining keys are saved for this action.
										getAccessToken.remove("request_headers");
										getAccessToken.remove("request_payload");
										getAccessToken.remove("request_fields");
										getAccessToken.remove("request_params");
										getAccessToken.remove("response_format");
										
										IntegrationUtil.getInstance().saveServiceActionReqConfigDetails(getAccessTokenID,getAccessToken);
									}
								}
								
								JSONObject output_json = new JSONObject();
								
								//Add log
								ServiceDeskUtil.getInstance().populateSystemLog("Admin","SMS Settings","SMS Configurations has been saved successfully ","",2,1);
								// The response echoes the input with sms_mail set to false and
								// integrations replaced by the stored service data.
								sms_configs.put("sms_mail", false);
								sms_configs.put("integrations",IntegrationUtil.getInstance().getFullServiceData(serviceId));
								output_json.put("sms_configurations", sms_configs);
								apiForm.addOutput(output_json);                                
								apiForm.addOperationStatus("0",
										messageUtil.constructMSGForm("success","api.saved.success",paramlist));
								
								return;
							}
							}catch(Exception e){
								if(e instanceof com.calvodex.sdpod.v3api.SDPAPIException){
									ServiceDeskException sde = new ServiceDeskException("Exception while trying to save SMS Configurations", e);
									sde.setErrorCode(18008);
									throw sde;
								}
								ServiceDeskException sde = new ServiceDeskException("Exception while trying to save SMS Configurations", e);
								sde.setErrorCode(18009);
								throw sde;
							}
						}
						// Reached when no action is named send_sms, including an empty actions
						// array.
						apiForm.addOperationStatus("0",
								messageUtil.constructMSGForm("error","admin.sms_conf.service.typecheck.error"));
                       	}
	                    else{
	                    	apiForm.addOperationStatus("0",
	    							messageUtil.constructMSGForm("error","admin.sms_conf.service.typecheck.error"));
	                     }
					} 
					
				}
				catch(Exception e)
				{
					// Only code 18008 maps to the invalid URL message; 18009, JSON errors and any
					// other failure give the generic server error.
					if(e instanceof ServiceDeskException && ((ServiceDeskException)e).getErrorCode() == 18008){
						throw messageUtil.constructSDException("api.common.invalid_url");
					}
					throw messageUtil.constructSDException("sdp.api.change.server.error");
				}
			}
			else
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error","sdp.common.operation.autherror"));
		}

		else if("GET_ALL".equals(apiForm.getOperationName()))
		{
			logger.log(Level.FINE, "Inside get all smsconfigurations");
			apiForm.setListInfoJson(null);
			
			
			if(HdServiceDeskUtil.getInstance().isSDAdmin())
			{
				try
				{
					HashMap hmp = SmsConfigUtil.getInstance().checkSmsConfigDetails();
					JSONObject output_json = new JSONObject();
					JSONObject	sms_configs = new JSONObject();
					
					// In mail mode the output holds only sms_mail true, with no integrations or
					// unicode type.
					if(!SmsConfigUtil.getInstance().isSMSGatewayConfigured())
					{
						sms_configs.put("sms_mail",true);
						output_json.put( "sms_configurations", sms_configs);
						apiForm.addOutput(output_json);   
						apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success","api.fetched.success",paramlist));
	
					}
					else
					{
						try
						{
							// A missing actionId or unknown service fails here; the exception
							// thrown below is caught by the outer catch, so callers see
							// "sdp.api.change.server.error".
							Long serviceId = IntegrationUtil.getInstance().getServiceID(new Long(hmp.get("actionId").toString()));
							
							sms_configs.put("sms_mail",false);
							sms_configs.put("unicode_type",hmp.get("unicode_type"));
							sms_configs.put("integrations",IntegrationUtil.getInstance().getFullServiceData(serviceId));
							output_json.put( "sms_configurations", sms_configs);
							apiForm.addOutput(output_json);   
							apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success","api.fetched.success",paramlist));
							
						}
						catch(Exception e)
						{
							throw messageUtil.constructSDException("sdp.api.operation.error");
						}
						
					}
	
				}
	
				catch(Exception e)
				{
	
					throw messageUtil.constructSDException("sdp.api.change.server.error");
				}
			}
			else
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error","sdp.common.operation.autherror"));
		}
	}
	
	
	@Override
	 public Map getFieldTypeMap() throws Exception {
	 Map<String, String> attributeToType = new HashMap<String, String>();
	 attributeToType.put("sms_mail", "Boolean");
	 attributeToType.put("integrations", SDPAPIFieldTypeConstants.OBJECT);
	 attributeToType.put("unicode_type", "String");
	 return attributeToType;
	}
	
	   public String getSingularModuleName() throws Exception{
	       return "sms_configurations";
	 	  }

	     /**
	      * A new list is built per call; sms_mail is mandatory only for add, so update requests
	      * may omit it.
	      */
	     public List getMandatoryInputFields() throws Exception
		  {
	     List mandatoryFields = new ArrayList();
	     if(apiForm.getOperationName().equals("add")){
	     mandatoryFields.add("sms_mail");
	     }
	     return mandatoryFields;
		  }
	 
	 /**
	  * The stored service is deleted only when the config map records smsMail as "false" with a
	  * non-null actionId that resolves to a service; in mail mode or with no record nothing is
	  * removed.
	  */
	 private void deleteExistingSmsService() throws Exception{
		 HashMap hmp = SmsConfigUtil.getInstance().checkSmsConfigDetails();
		 if(hmp.containsKey("smsMail") && "false".equals(hmp.get("smsMail").toString()) && hmp.get("actionId") != null){
			 Long existingServiceID = IntegrationUtil.getInstance().getServiceID(new Long(hmp.get("actionId").toString()));
			 if(existingServiceID != null){
				 IntegrationUtil.getInstance().deleteService(existingServiceID);
			 }
			 
		 }
	 }
}
