/*
 * Routes the convenience operations of the AI entity by action name to the Zia utility calls, and
 * hands any other action to the default handler. The prediction and notification actions first
 * check that the matching Zia feature is enabled. If it is not, they return an empty list with a
 * failed message rather than an error. Any error inside the dispatch is logged. API exceptions
 * pass through unchanged, and all other exceptions become a 4004 API error.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.ZIAAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAIHandler extends DefaultEntityHandler {
	private static final Logger LOGGER = Logger.getLogger(SDPAIHandler.class.getName());
	public SDPAIHandler(Entity entity){
		super(entity);
	}
	private static Logger logger = Logger.getLogger(SDPAIHandler.class.getName());
	 @Override
	    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	    {

	        APIResult result = null;
	
	        ListInfo listInfo = apiRequest.inputData.listInfoObj;
	        EntityMessages em = new EntityMessages();
	        ListResponse response = null;
	
	        String actionName = apiRequest.convenienceOperationName;
	        try{
	        	// The first three action names are matched case-sensitively, and the later ones
	        	// ignore case.
	        	if (actionName.equals("get_all_prediction")) {
	                 result = ZIAAPIUtil.getInstance().getAllPredictions(apiRequest);
	                 return result; 
	             }
	             if (actionName.equals("approval_notifications")) {
	                 ListInfo listinfo = apiRequest.inputData.listInfoObj;
					Boolean isZiaEnabled = AIModuleDAO.getInstance()
							.isZiaActionEnabled("general","approvalprediction");
					// A disabled feature yields a normal list response with zero objects, no more
					// rows and a localized failure message.
					if (!isZiaEnabled) {
						em.addLocalizedMesasge(MessageType.FAILED, "zia.api.zianotenabled");
						response = new ListResponse(actionName, new JSONArray(), listinfo, em, 0, Boolean.FALSE);
						return new APIResult(response);
					}
	                 JSONObject responseObject = ZIAAPIUtil.getInstance().getApprovalNotifications(apiRequest);
	                 JSONArray data = responseObject.getJSONArray("data");
	                 JSONObject listObj = responseObject.getJSONObject("list_info");

					 // The total count is copied into the caller's list info only when both exist.
					 // The object count and the more-rows flag are always read from the service's
					 // list_info.
					 if (listinfo != null && listObj.has("total_count")) {
						 listinfo.setTotalCount(listObj.getInt("total_count"));
					 }

					 response = new ListResponse(actionName, data, listinfo, em, listObj.getInt("no_of_objects"), listObj.getBoolean("has_more_rows"));
	                 return new APIResult(response);
	             }
	             else if (actionName.equals("all_notifications")) {
						
	         		// Makes sure get_total_count is true before fetching. A list info is created
	         		// for that purpose when the request had none.
	         		if(apiRequest.inputData.listInfoObj == null) {
	         			   JSONObject listObj = new JSONObject();
	         			   listObj.put("get_total_count", true);
	         			   apiRequest.inputData.setListInfo(new ListInfo(listObj));
	         		 }
	         		else {
	         			 apiRequest.inputData.getListInfoJSON().put("get_total_count", true);
	         		} 
	         		
	         		JSONObject data = ZIAAPIUtil.getInstance().getAllNotifications(apiRequest);
						
						EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("all_notifications");					
						er.addMessages(em);
						er.setData(data);
						return new APIResult(er);	
					}
	        	else if(actionName.equalsIgnoreCase("reopen_notifications")) {
						ListInfo listinfo = apiRequest.inputData.listInfoObj;
					
						Boolean isZiaEnabled = AIModuleDAO.getInstance()
								.isZiaActionEnabled("request","reopenprediction");
						if (!isZiaEnabled) {
							em.addLocalizedMesasge(MessageType.FAILED, "zia.api.zianotenabled");
							response = new ListResponse(actionName, new JSONArray(), listinfo, em, 0, Boolean.FALSE);
							return new APIResult(response);
						}

						 JSONObject responseObject = ZIAAPIUtil.getInstance().getReopenNotifications(apiRequest);
						 JSONArray data = responseObject.getJSONArray("data");
						 JSONObject listObj = responseObject.getJSONObject("list_info");
						if (listinfo != null && listObj.has("total_count")) {
							listinfo.setTotalCount(listObj.getInt("total_count"));
						}
						 response = new ListResponse(actionName, data, listinfo, em, listObj.getInt("no_of_objects"), listObj.getBoolean("has_more_rows"));
						 return new APIResult(response);
					 }
	        	else if(actionName.equalsIgnoreCase("categoryprediction")) {
	        		
	        		Boolean isZiaEnabled = AIModuleDAO.getInstance()
       					.isZiaActionEnabled("request", "categoryprediction");
       				if (!isZiaEnabled) {
       					em.addLocalizedMesasge(MessageType.FAILED, "zia.api.zianotenabled");
       					response = new ListResponse(actionName, new JSONArray(), listInfo, em, 0, Boolean.FALSE);
       					return new APIResult(response);
       				}

	         		// An empty or missing input body throws a plain exception, which the catch
	         		// below turns into API error 4004.
	         		if(apiRequest.inputData == null || apiRequest.inputData.getInputJSON() == null || apiRequest.inputData.getInputJSON().length() == 0)
	         		{
	         			throw new Exception();
	         		}
	         		//default method comes here
	         		return  ZIAAPIUtil.getInstance().getZiaPrediction(apiRequest,actionName);
	        		
	        	}
	        	else if(actionName.equalsIgnoreCase("templateprediction")) {
	        		Boolean isZiaEnabled = AIModuleDAO.getInstance()
		       					.isZiaActionEnabled("request", "templateprediction");
		       				if (!isZiaEnabled) {
		       					em.addLocalizedMesasge(MessageType.FAILED, "zia.api.zianotenabled");
		       					response = new ListResponse(actionName, new JSONArray(), listInfo, em, 0, Boolean.FALSE);
		       					return new APIResult(response);
		       				}

		         		if(apiRequest.inputData == null || apiRequest.inputData.getInputJSON() == null || apiRequest.inputData.getInputJSON().length() == 0)
		         		{
		         			throw new Exception();
		         		}
		         		//default method comes here
		         		return  ZIAAPIUtil.getInstance().getZiaPrediction(apiRequest,actionName);
	        	}
	        }
	        catch(Exception e) {
	        	// The message and stack trace are logged for every failure before it is rethrown
	        	// or wrapped.
	        	LOGGER.log(Level.SEVERE, e.getMessage(), e);
				if(e instanceof SDPAPIException) {
					throw e;
				}
				throw new SDPAPIException(4004);
	        }
	        // Reached only for actions that none of the names above match.
	        return super.handleOperation(apiRequest);
			
	    }

}
