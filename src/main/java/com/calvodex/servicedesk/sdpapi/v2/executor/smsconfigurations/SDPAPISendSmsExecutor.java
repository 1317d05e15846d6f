/*
 * Sends one SMS for the "add" operation of the send_sms API and reports the result on the form.
 * Demo builds and users without the ModifyRequests role get an error status. Otherwise the
 * message, recipients and optional title go to the notification factory. Its result string is read
 * as JSON; when that parse fails on a send that was not reported as failed, the raw result is
 * wrapped as a messageID. Any later failure becomes an error status instead of an exception.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.smsconfigurations;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.setup.SSConstants;
import com.calvodex.servicedesk.utils.SmsConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SDPAPISendSmsExecutor extends SDPAPIV2ModuleExecutor{
	
	private static Logger logger = Logger.getLogger(SDPAPISendSmsExecutor.class.getName());
	private static MessageUtil messageUtil = MessageUtil.getInstance();

	public SDPAPISendSmsExecutor(SDPAPIForm apiForm) {
		super(apiForm);	
	}

	/**
	 * The result reaches the caller only through outputs and statuses added to the form, so this
	 * always returns null.
	 */
	public Object performOperation() throws SDPAPIException,Exception {
		sendSMSHandler(apiForm);
		return null;
	}

	public String[] getDefaultFields() {
		String[] defaultFields = new String[]{};
		return defaultFields;
	}
	/**
	 * Only the "add" operation is handled; any other operation name leaves the form without a
	 * status.
	 */
	public void sendSMSHandler(SDPAPIForm apiForm) throws SDPAPIException,Exception
	{
		logger.log(Level.INFO, "Inside sendSMSHandler function of SDPAPISendSmsExecutor ");
		if("add".equals(apiForm.getOperationName()))
		{	
			if(SDDataManager.getInstance().isDemoBuild())
			{
				apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error",SSConstants.INVALID_DATA.toString(),new Object[] { "sdp.setup.orgdef.demoonline.jserror" }));
				return ;
			}
			if(HdServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests"))
			{	
				JSONObject inputData = apiForm.getAPIInputData();	
				
				// These reads sit outside the try below, so a missing send_sms object, message or
				// recipients throws out of the handler instead of setting an error status.
				JSONObject send_sms = inputData.getJSONObject("send_sms");
				String message = send_sms.getString("message");
				String recipients = send_sms.getString("recipients");
				
				String from = "";
				String sender_id = "";
				String title = "";
				
				if(send_sms.has("sender_id"))
					 sender_id =  send_sms.getString("sender_id");
				
				// The title stays an empty string when absent and is passed as the notification
				// title.
				if(send_sms.has("title"))
					 title = send_sms.getString("title");  
				
				String module = new String("Send_SMS_API");
				JSONObject output_json = new JSONObject();
				
				
				try {
		    	Long moduleId = null;
		    	
		    	Long userID = apiForm.getTechnicianID();		    	
				
				// moduleId is null here and the technician ID is the sender; the result is either
				// JSON text or a plain value handled by the fallback in the catch below.
				String sms_results = NotificationFactory.getInstance().sendSMSNotification(module, moduleId, recipients, title, message, userID);
				// This flag separates a reported send failure, whose errors are rethrown, from a
				// result that is not JSON, which takes the fallback path.
				boolean smsSendFailed = false;
				
				try
				{
					JSONObject smsResults = new JSONObject(sms_results);
					
					// A missing key makes get throw and a non-Boolean value makes the cast throw;
					// both reach the catch with the flag still false.
					Boolean is_sms_sent = (Boolean)smsResults.get("is_sms_sent");
					
					if(!is_sms_sent)
					{
						smsSendFailed = true;
						// On failure the "response" field holds JSON text, so it is parsed again
						// and data, credits and description are read from it.
						smsResults = new JSONObject(smsResults.getString("response"));
					}
					

                    JSONObject integrations = new JSONObject();

                    HashMap hmp = SmsConfigUtil.getInstance().checkSmsConfigDetails();
					// Without a configured gateway this block is skipped. A successful send then reaches
					// the success status at the end with an empty output object.
					if(SmsConfigUtil.getInstance().isSMSGatewayConfigured()) 
                    {
	                    // The stored actionId leads to the gateway service, whose name is reported
	                    // as the provider.
	                    Long serviceID = IntegrationUtil.getInstance().getServiceID((Long) hmp.get("actionId"));

	                    JSONObject service = IntegrationUtil.getInstance().getServiceDetails(serviceID);
	                    String servicename = service.getString("name");
	                    integrations.put("provider", servicename);
					
					integrations.put("response",smsResults.get("data"));
					integrations.put("credits",smsResults.get("credits"));
					integrations.put("description",smsResults.get("description"));
					output_json.put("send_sms",integrations);
                    }
					
					// A reported failure still returns any provider details gathered above, then
					// returns early so the success status is not added.
					if(!is_sms_sent)
					{
						apiForm.addOutput(output_json);
						apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error","api.send_sms.failed"));
						
						return;
					
					}
				}
				catch(Exception e)
				{
					// Rethrowing sends a failed send's errors to the outer catch, which sets the
					// error status.
					if(smsSendFailed)
						throw e;
					JSONObject Results = new JSONObject();
					Results.put("provider", "Mobile Service");
					// For example, a plain result of 12345 gives {"messageID":12345} under the
					// fixed provider "Mobile Service".
					JSONObject msgID = new JSONObject("{'messageID':"+sms_results+"}");
				    Results.put("response", msgID);
				    output_json.put("send_sms",Results);
				}
				
				apiForm.addOutput(output_json);
				apiForm.addOperationStatus("0",                    messageUtil.constructMSGForm("success","admin.sms_conf.sendsms.successmsg"));
				}
				
				catch(Exception e)
				{
					// Every exception from the send, including the rethrow above, ends here as an
					// error status rather than propagating.
					e.printStackTrace();
					apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error","api.send_sms.failed"));
					
				}
		}
			else
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error","sdp.common.operation.autherror"));
		}
	}
	
	@Override
	 public Map getFieldTypeMap() throws Exception {
	 Map<String, String> attributeToType = new HashMap<String, String>();
	 attributeToType.put("message", "String");
	 attributeToType.put("recipients", "String");
	 return attributeToType;
	}
	
	   /**
	    * This matches the "send_sms" key that the handler reads from the input.
	    */
	   public String getSingularModuleName() throws Exception{
	       return "send_sms";
	 	  }

	     public List getMandatoryInputFields() throws Exception
		  {
	     List fields = new ArrayList();
		    fields.add("message");
		    fields.add("recipients");
	     return fields;
		  }
}
