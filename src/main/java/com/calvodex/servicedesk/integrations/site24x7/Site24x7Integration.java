/*
 * Handles Site24x7 automation menu actions on a request: execute reads "action" from the HTML data
 * and routes to fetchAssets or checkAndExecuteMenuAction. fetchAssets lists associated assets
 * whose IPs match Site24x7 server monitors. checkAndExecuteMenuAction records an initiated menu
 * status, then executeSite24x7Action sends the automation with destination monitors limited to
 * selected IDs that getDestinationMonitors also finds by IP. Results are JSON with a success or
 * failure "message", a "result" text and often an ADD_NOTE operation holding that text. Under an
 * MSP license the thread's account is switched to the request's account and restored in finally.
 */
package com.calvodex.servicedesk.integrations.site24x7;

import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Site24x7Integration extends DefaultActionInterface {

	private static final Logger LOGGER = Logger.getLogger(Site24x7Integration.class.getName());

	@Override
	public JSONObject execute(ExecutorData data) throws Exception {

		// Starts empty so the failure branches below can add to it; the routed branches replace it
		// with the delegate's JSON.
		JSONObject resultJson = new JSONObject();
		String resultMessage = null;

		try {

			JSONObject htmlDataJson = data.getHtmlDataJson();
			HashMap additionalProps = data.getAdditionalProps();
			JSONObject requestDetailsJson = data.getDataJSON();

			String action = null;

			if (htmlDataJson.has("action")) {
				action = (String) htmlDataJson.get("action");
				// Only these two action values are routed; any other value gives failure with
				// "Unknown action".
				if (action.equals("executeMenuAction")) {

					resultJson = checkAndExecuteMenuAction(additionalProps,htmlDataJson,requestDetailsJson);

				}else if(action.equals("fetchAssets")) {
					
					resultJson = fetchAssets(additionalProps,htmlDataJson,requestDetailsJson);
					
				}else {
					resultMessage = "Unknown action";
					resultJson.put("message", "failure");
				}
				
			} else {
				resultMessage = "Action is null";
				resultJson.put("message", "failure");
			}
		} catch (Exception e) {
			e.printStackTrace();
			resultMessage = "Exception while trying to invoke Site24x7 automation action";
			resultJson.put("message", "failure");
		}
		// putOpt adds nothing when resultMessage is null, so on routed paths the delegate's own
		// "result" is kept.
		resultJson.putOpt("result", resultMessage);
		LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : Site24x7Integration : Result json to return : {0}",
				resultJson);

		return resultJson;
	}
	
	private JSONObject fetchAssets(HashMap additionalProps, JSONObject htmlDataJson, JSONObject requestDetailsJson) {
		JSONObject jsonToReturn = new JSONObject();
		JSONArray assetList = new JSONArray();

		try {
			// MENUID may be any object whose toString parses as a long; a parse error falls to the
			// catch and yields failure.
			Long menuId = Long.parseLong(additionalProps.get("MENUID").toString());
			
			JSONObject menuDetailsJson = RequestActionExecutionUtil.getInstance().getMenuDetails(menuId); 
			
            // The action ID is the text after the prefix, e.g. "site24x7_action_42" gives "42"; an
            // INTERNAL_NAME without the prefix throws here and yields failure.
            String actionId = menuDetailsJson.getString("INTERNAL_NAME").split("site24x7_action_")[1];
			Long workOrderId = htmlDataJson.getLong("WORKORDERID");
			ArrayList associatedAssetDetailsList = Site24x7API.Site24x7APIUtil.getAssociatedAssetDetails(workOrderId);
			
			Boolean isServerAction = Site24x7API.isServerAction(actionId);
			
            
            // Non-server actions still return success, with an empty assetList.
            if(isServerAction) {
            	JSONArray serverListFromSite24x7 = Site24x7API.getServerMonitorList();
            	
            	// match each associated asset's IPs against the Site24x7 server monitors
            	for(int i=0;i<associatedAssetDetailsList.size();i++) {
            		HashMap assetDetails = (HashMap)associatedAssetDetailsList.get(i);
            		ArrayList ipList = (ArrayList) assetDetails.get("ipList");
            		
            		for(int j=0;j<serverListFromSite24x7.length();j++) {
	        			JSONObject monitorDetails = (JSONObject)serverListFromSite24x7.get(j);
	                	Object monitorId = monitorDetails.get("id");
	        			if(monitorDetails.has("ip")) {
	                		String ipAddress = monitorDetails.getString("ip");
	                		// An asset whose IPs match several monitors is put once per match,
	                		// each time with site24x7MonitorId set to that monitor.
	                		if(ipList.indexOf(ipAddress)!=-1) {
	                			assetDetails.put("site24x7MonitorId", monitorId);
	                			assetList.put(assetDetails);
	                			
	                		}
	                	}
	                	
	                }
            	}
            	
            	
            }
			
			jsonToReturn.put("message", "success");
			
			LOGGER.log(Level.FINE, "SITE24X7_ACTION_INOVKED : fetchAssets : jsonToReturn : {0}",
					jsonToReturn);
			jsonToReturn.put("menuDetails", menuDetailsJson);
			jsonToReturn.put("assetList", assetList);
			
		
			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "SITE24X7_ACTION_INOVKED : Exception :");
			e.printStackTrace();
			jsonToReturn.put("message", "failure");

		} 

		return jsonToReturn;
	}


	private JSONObject checkAndExecuteMenuAction(HashMap additionalProps, JSONObject htmlDataJson,JSONObject requestDetailsJson) {
		JSONObject resultJson=null;
		String resultMessage = null;
		Long accountIdInThread = null;

		try {
			
			Long workOrderId = htmlDataJson.getLong("WORKORDERID");
			// A USERID of another type fails this cast and ends in the catch with failure.
			Long userId = (Long) additionalProps.get("USERID");
			Long menuId = Long.parseLong(additionalProps.get("MENUID").toString());
			SDResourceBundle bnd = new SDResourceBundle(userId);
			
			JSONObject menuDetailsJson = RequestActionExecutionUtil.getInstance().getMenuDetails(menuId); 
			
			
			if(ServiceDeskUtil.isMSPLicense()){
		        accountIdInThread = AccountThreadLocal.getAccountId();

		        Long woAccId = MSPFactory.getMSPDeskUtil().getWOAccountId(workOrderId);

		        // A menu tied to another account is refused before the thread's account is
		        // changed; menus without accountid pass.
		        if(menuDetailsJson.has("accountid") && !woAccId.equals(menuDetailsJson.getLong("accountid"))){

		            resultJson = new JSONObject();
		            resultMessage = "This action is not allowed";
		            resultJson.put("message", "failure");
		            resultJson.put("result", resultMessage);
		            return resultJson;
		        }

		        // Later calls run under the request's account; the value saved above is put back
		        // in finally.
		        AccountThreadLocal.setAccountId(woAccId);
		    }
			
			JSONObject addMenuStatusJson = new JSONObject();
			Boolean addNotes = Boolean.TRUE;
			
			// Both THIRDPARTY_APP_ID and NAME are required; otherwise the result is failure with
			// the missing-parameters text and a note.
			if (additionalProps != null && menuDetailsJson.has("THIRDPARTY_APP_ID") && menuDetailsJson.has("NAME")) {
				
				String actionName = (String)menuDetailsJson.get("NAME");

				addMenuStatusJson.put("actionId",menuDetailsJson.get("THIRDPARTY_APP_ID"));
				addMenuStatusJson.put("actionName", actionName);
				addMenuStatusJson.put("workOrderId", workOrderId);
				addMenuStatusJson.put("userId", userId);
				// The status record starts as initiated with the current time; its woToActionId
				// and actionStartTime are read back from the response and later form the
				// thirdparty_id.
				addMenuStatusJson.put("actionStatus", Site24x7API.SDPMenuActionStatus.INITIATED.getStatus());
				addMenuStatusJson.put("actionStartTime", System.currentTimeMillis());

				JSONObject addMenuStatusResponse = Site24x7API.SDPMenuAPI.ADD_MENU_STATUS.getResponse(addMenuStatusJson);

				LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : addMenuStatusResponse : {0}",
						addMenuStatusResponse);

				JSONObject menuStatusDetails = (JSONObject) addMenuStatusResponse.get("menuStatusDetails");
				Long woToActionId = menuStatusDetails.getLong("woToActionId");

				// When the response has "inProgress", the automation is still sent but its result
				// is discarded: the answer is success with reason IN_PROGRESS, and a note is added
				// because addNotes stays true.
				if(addMenuStatusResponse.has("inProgress")) {
					// menu action already in initiated status. 

					resultJson = new JSONObject();
					resultMessage = Site24x7API.SDPMenuActionStatus.IN_PROGRESS.getMessage(actionName, woToActionId.toString(),bnd);
					resultJson.put("message", "success");
					resultJson.put("reason", "IN_PROGRESS");
					LOGGER.log(Level.FINE, "SITE24X7_ACTION_INOVKED : Action already initiated");
					
					executeSite24x7Action(addMenuStatusResponse,additionalProps,requestDetailsJson,htmlDataJson,menuDetailsJson);

				}else if(addMenuStatusResponse.has("menuStatusDetails")) {

					resultJson = executeSite24x7Action(addMenuStatusResponse,additionalProps,requestDetailsJson,htmlDataJson,menuDetailsJson);

					// A test_action_time in the automation response counts as a started action, so
					// success is returned without a note.
					if(resultJson.has("test_action_time")) {
						
						// initiated status
						resultMessage = Site24x7API.SDPMenuActionStatus.INITIATED.getMessage(actionName, woToActionId.toString(),bnd);
						resultJson.put("message", "success");
						resultJson.put("reason", "INITIATED");
						addNotes = Boolean.FALSE;

					}else if(resultJson.has("message") && resultJson.get("message").toString().contains(Site24x7API.SDPMenuActionStatus.IN_PROGRESS.getResponseMessage())){

						resultMessage = Site24x7API.SDPMenuActionStatus.IN_PROGRESS.getMessage(actionName, woToActionId.toString(),bnd);
						resultJson.put("message", "success");
						resultJson.put("reason", "IN_PROGRESS");
						addNotes = Boolean.FALSE; 
						
					}else {
						
						// Any other response keeps the automation's JSON but marks it failure and
						// adds a FAILED note.
						resultMessage = Site24x7API.SDPMenuActionStatus.FAILED.getMessage(actionName, woToActionId.toString(),bnd);
						resultJson.put("message", "failure");
					}
					
				}else {
					
					resultJson = new JSONObject();
					resultMessage = Site24x7API.SDPMenuActionStatus.FAILED.getMessage(actionName, woToActionId.toString(),bnd);
					resultJson.put("message", "failure");
					
					
				}

			} else {

				resultJson = new JSONObject();
				resultMessage = "Missing one of the following parameters needed for executing automation : action_id|action_name|destination_monitors";
				resultJson.put("message", "failure");
			}

			// The note carries resultMessage, which at this point is set on every branch.
			if(addNotes) {
				resultJson.put("operation", getOperationJsonArray(resultMessage));
			}

			

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "SITE24X7_ACTION_INOVKED : Exception : ");
			e.printStackTrace();
			resultMessage = "Exception while trying to invoke Site24x7 automation action";
			// resultJson is still null when the exception comes before any branch has built it.
			if (resultJson == null) {
				resultJson = new JSONObject();
			}
			resultJson.put("message", "failure");
		} finally {
			// Only restores when an account was read, which happens only under an MSP license.
			if (accountIdInThread != null) {
				AccountThreadLocal.setAccountId(accountIdInThread);
			}
		}
		// This overwrites any "result" from the automation response with the text chosen above.
		resultJson.put("result", resultMessage);
		LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : Result json to return : {0}",
				resultJson);

		return resultJson;
	}

	/**
	 * Builds [{"OPERATIONNAME":"ADD_NOTE","INPUT_DATA":[{"notes":{"notestext":message}}]}];
	 * filling objects after adding them works because the arrays hold the same objects.
	 */
	private JSONArray getOperationJsonArray(String message) {

		JSONObject operationJson = new JSONObject();
		JSONArray operationArr = new JSONArray();
		JSONArray inputArr = new JSONArray();
		JSONObject notesJson = new JSONObject();
		JSONObject notesDetails = new JSONObject();

		notesDetails.put("notestext", message);

		operationArr.put(operationJson);
		operationJson.put("INPUT_DATA", inputArr);
		operationJson.put("OPERATIONNAME", "ADD_NOTE");
		inputArr.put(notesJson);
		notesJson.put("notes", notesDetails);

		return operationArr;
	}

	/**
	 * Returns IDs of server monitors whose "ip" is in the request's associated IP list; monitors
	 * without an ip are skipped.
	 */
	private JSONArray getDestinationMonitors(JSONObject requestDetailsJson,JSONObject htmlDataJson) {

		Long workOrderId = htmlDataJson.getLong("WORKORDERID");

		JSONArray destinationMonitors = new JSONArray();
		
		JSONArray site24x7MonitorsList = Site24x7API.getServerMonitorList(); 
		ArrayList ipAddressList = Site24x7API.getIpAddressAssociated(workOrderId);  

		for(int i=0;i<site24x7MonitorsList.length();i++) {
			JSONObject monitorDetails = (JSONObject) site24x7MonitorsList.get(i);
			Object monitorId = monitorDetails.get("id");
			if(monitorDetails.has("ip")) {
				String ipAddress = monitorDetails.getString("ip");
				if(ipAddressList.indexOf(ipAddress)!=-1) {
					destinationMonitors.put(monitorId);
				}
			}
		}

		return destinationMonitors;
	}

	private JSONObject executeSite24x7Action(JSONObject addMenuStatusResponse, HashMap additionalProps,JSONObject requestDetailsJson,JSONObject htmlDataJson,JSONObject menuDetailsJson) {
		JSONObject resultJson = null;
		
		JSONObject executeAutomationJson = new JSONObject();


		
		JSONObject menuStatusDetails = (JSONObject) addMenuStatusResponse.get("menuStatusDetails");
		
		JSONArray selectedMonitors = (JSONArray)htmlDataJson.get("assetSelectedID");
		JSONArray destinationMonitors = new JSONArray();
		// With an empty selection the monitor lookup is skipped and no destination_monitors are
		// sent.
		if(selectedMonitors.length() > 0) {
			JSONArray associatedMonitors = getDestinationMonitors(requestDetailsJson, htmlDataJson);
			for(int i=0;i<selectedMonitors.length();i++) {
				Object selectedId = selectedMonitors.get(i);
				for(int j=0;j<associatedMonitors.length();j++) {
					// Comparing as strings lets a numeric 9 match "9"; e.g. selected [5, 9] with
					// associated [9, 12] gives [9], in selection order, each ID at most once per
					// selected entry.
					if(String.valueOf(associatedMonitors.get(j)).equals(String.valueOf(selectedId))) {
						destinationMonitors.put(selectedId);
						break;
					}
				}
			}
		}
		Long woToActionId = menuStatusDetails.getLong("woToActionId");
		Long actionStartTime = menuStatusDetails.getLong("actionStartTime");
		
		JSONObject thirdpartyDetails = new JSONObject();
		// Joins the two values with a hyphen, e.g. woToActionId 17 and actionStartTime 1000 give
		// "17-1000".
		thirdpartyDetails.put("thirdparty_id",woToActionId+"-"+actionStartTime);
		thirdpartyDetails.put("thirdparty_name","SDP");

		executeAutomationJson.put("thirdparty_details", thirdpartyDetails);
		executeAutomationJson.put("action_id", menuDetailsJson.get("THIRDPARTY_APP_ID"));
		executeAutomationJson.put("action_name", menuDetailsJson.get("NAME"));
		
		// When no selected ID matches an associated monitor, the key is omitted entirely rather
		// than sent empty.
		if(destinationMonitors.length() >0) {
			executeAutomationJson.put("destination_monitors", destinationMonitors);
		}
		
		

		resultJson = Site24x7API.executeITAutomation(executeAutomationJson); 
		
		LOGGER.log(Level.INFO, "SITE24X7_ACTION_INOVKED : output after executing automation : resultJson : {0}",
				resultJson);


		return resultJson;
	}
	
}
