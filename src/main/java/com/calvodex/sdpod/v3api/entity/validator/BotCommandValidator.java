/*
 * Validates bot commands after the parent checks pass. Commands without a service id only need a
 * name that is unique among the user's existing bot commands. Commands bound to a service must
 * belong to the msTeams integration, respect a cap on added commands, carry a usable configuration
 * where one is required, and have no apostrophe in the name. Errors raised while reading the
 * configuration become a 4001 error on whichever field was being checked, configuration or
 * custom_function.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.utils.SDPBotUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BotCommandValidator extends DefaultEntityValidator
{
	 public BotCommandValidator(Entity entity)
	 {
		 super(entity);
	 }
	 
	 @Override
	 public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
	 {                                                            
		 boolean flag = super.validate(diff, currentBean, apiRequest);                      
		 if(!flag)                                                                          
		 {                                                                                 
			 return false;
		 }                                                                                 
		 
		 // A missing or JSON-null service_id takes the standalone path, which returns early and so
		 // skips the service, configuration and apostrophe checks below.
		 if(!(currentBean.has("service_id") && currentBean.get("service_id") != JSONObject.NULL))
		 {
			 // An update that keeps the name skips the duplicate-name scan, where the command's own
			 // stored name would match.
			 if((apiRequest.operation.equals(EntityOperation.UPDATE) && diff.containsKey("name")) || apiRequest.operation.equals(EntityOperation.ADD)) 
			 {
				 String botCommandName = currentBean.getString("name");
				 JSONArray botCommandsArray = SDPBotUtil.getInstance().getBotCommandsArray(null, apiRequest.userId);
				 for(int index = 0; index < botCommandsArray.length(); index++)
				 {
					 JSONObject botCommand = botCommandsArray.getJSONObject(index);
					 if(botCommand.get("command").equals(botCommandName))
					 {
						 throw new SDPAPIException(4008, "name");
					 }
				 }
			 }
			 return true;
		 }
		 
		 Long serviceID = currentBean.getLong("service_id");
		 String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
		 
		 if(!"msTeams".equals(serviceName))
		 {
			 throw new SDPAPIException(4001, "service_id");
		 }
		 
		 String operationName = apiRequest.operation.name();
		 HashMap<String, JSONObject> botCommandMap = SDPBotUtil.getInstance().getBotCommands(serviceID);
		 // The cap counts the commands already stored for the service: with 100 stored an add
		 // passes, and with 101 it fails with 4018.
		 if(operationName.equals("ADD") && botCommandMap.size() > 100)
		 {
			 throw new SDPAPIException(4018);
		 }
		 
		 String currentField = "configuration";
		 
		 try
		 {
			 // Configuration is inspected on add, and on update only for commands whose
			 // internal_name contains _custom; other updates leave it unchecked.
			 if(currentBean.has("configuration") && (!operationName.equals("UPDATE") || currentBean.getString("internal_name").contains("_custom")))
			 {
				 
				 JSONObject config = new JSONObject(currentBean.getString("configuration"));
				 
				 if(config.has("custom_function"))
				 {
					 currentField = "custom_function";
					 JSONObject customFunction = config.getJSONObject("custom_function");
					 // The referenced function must be global and its stored name must match the
					 // name that was sent, otherwise 4001 on custom_function.
					 JSONObject customFunctionDetailsObj = CustomFunctionUtil.getCustomFunctionByID(Long.parseLong(customFunction.getString("id")));
					 
					 if(!customFunctionDetailsObj.getString("function_type").equals("global") || 
							 !customFunctionDetailsObj.getString("name").equals(customFunction.getString("name")))
					 {
						 throw new SDPAPIException(4001, "custom_function");
					 }
				 }
				
				 else if((apiRequest.requestPolicy.fromClient && operationName.equals("ADD")) || 
				 		 (apiRequest.requestPolicy.fromClient && operationName.equals("UPDATE") && currentBean.getString("internal_name").contains("_custom")))
				 {
					 // A client add, or a client update of a custom command, whose configuration
					 // has no custom_function is rejected.
					 throw new SDPAPIException(4001, currentField);
				 }
			 }
			 else
			 {
				 // Leaving out the configuration is an error only for client adds, and it is
				 // reported as 4012.
				 if(apiRequest.requestPolicy.fromClient && operationName.equals("ADD"))
				 {
					 throw new SDPAPIException(4012, currentField);
				 }
			 }
		 }
		 catch(SDPAPIException sdpapiException)
		 {
			 // SDPAPIException is rethrown unchanged so the specific codes above survive the
			 // generic catch below.
			 throw sdpapiException;
		 }
		 catch(Exception e)
		 {
			 throw new SDPAPIException(4001, currentField);
		 }
		 
		 if(currentBean.getString("name").contains("'"))
		 {
			 throw new SDPAPIException(4001, "name");
		 }
		  
		  
		 return true;                                                                        
	}
}
