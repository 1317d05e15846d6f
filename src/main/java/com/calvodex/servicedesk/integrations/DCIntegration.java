/*
 * Deploys configuration templates through the "UEM Products" integration and lists the templates
 * and targets a request can use. execute reads "action" from the HTML data JSON and loads the
 * connection settings and build number. It then takes one of two paths. "TemplateAction" resolves
 * the target's domain from local tables, checks the computer or domain with the remote API,
 * records an ExternalTask with ExternalTaskDetails rows, calls deployConfig, and maps the task to
 * the work order. "gettemplate" checks the API key, the server and the build number, then fetches
 * templates through getResponseFromDC and collects the linked workstation and the requester's
 * logins.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DCIntegration extends DefaultActionInterface{

	/**
	 * Shared instance, created lazily by getInstance.
	 */
	private static DCIntegration dcIntegration = null;
	private static Logger logger = Logger.getLogger(DCIntegration.class.getName());
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static DCIntegration getInstance(){
		if(dcIntegration == null){
			dcIntegration = new DCIntegration();
		}
		return dcIntegration;
	}
	
	/**
	 * Any action other than "TemplateAction" or "gettemplate" returns an empty JSON object.
	 * Callers read the outcome from "sdp_status" or, for template listing, from the "templates",
	 * "workstationnames", "url" and "usernames" keys.
	 */
	public JSONObject execute(ExecutorData data) throws Exception{
		JSONObject resultJson = new JSONObject();
		JSONObject dataJson = data.getHtmlDataJson();
		String action = dataJson.getString("action");
		String licenseType=null;
		Properties URLProp = new Properties();
		Long requestId=null;
		// Stays 0 if the lookup below fails, and 0 is below the 100139 threshold that gettemplate
		// checks.
		int compatablity = 0;
		// Decides between the "admin_" and plain variants of the gettemplate status codes.
		boolean isAdmin=ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
		// Failures here are only logged, so execution continues with any values not yet set left
		// at their defaults, for example licenseType null.
		try {
			licenseType = ServiceDeskUtil.getInstance().getLicenseType();
			JSONObject dcAppJSON = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
			URLProp.put("protocol", dcAppJSON.get("protocol").toString());
			URLProp.put("hostName", dcAppJSON.get("server").toString());
			URLProp.put("port", dcAppJSON.get("port").toString());
			compatablity =  UEMMetaDataUtil.getBuildNumber();
		} catch (Exception e) {
		logger.log(Level.SEVERE,"Error while getting the Basic details "+e); }
		// These getString and getLong reads sit outside the try below, so a missing key throws a
		// JSONException out of execute instead of producing an "sdp_status".
		if (action.equalsIgnoreCase("TemplateAction")) {
			String userNameforDC = dataJson.getString("userName");
			String workstationNameforDC = dataJson.getString("workstation");
			// String.valueOf accepts the template id whether the JSON holds it as a number or as a
			// string.
			String templateid = String.valueOf(dataJson.get("templateid"));
			String template = dataJson.getString("template");
			String isClosed = dataJson.getString("isclose");
			requestId = (Long) dataJson.getLong("requestId");
			String domainName=null;
			String osname =null;
			try {
			 String response = null;
			 String installationstatus = null;
			 
				 // A non-empty workstation name takes precedence, and the user name is used only
				 // when no workstation is given.
				 if(workstationNameforDC!=null && !workstationNameforDC.equalsIgnoreCase("")){
				 // Looks up the workstation by name joined through SystemInfoDomain to DomainInfo.
				 // If several domain rows come back, the loop keeps the last one. If none match,
				 // domainName stays null for the remote call.
				 SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("SystemInfo"));
				 sqlImpl.addSelectColumn(Column.getColumn("SystemInfo", "*"));
				 sqlImpl.addSelectColumn(Column.getColumn("SystemInfoDomain", "*"));
				 sqlImpl.addSelectColumn(Column.getColumn("DomainInfo", "*"));
				 sqlImpl.addJoin(new Join("SystemInfo", "SystemInfoDomain", new String[] { "WORKSTATIONID" }, new String[] { "WORKSTATIONID" }, 2));
				 sqlImpl.addJoin(new Join("SystemInfoDomain", "DomainInfo", new String[] { "DOMAINID" }, new String[] { "DOMAINID" }, 2));
				 sqlImpl.setCriteria(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), workstationNameforDC, 2,Boolean.FALSE));
				DataObject domainObject = DataAccessUtil.getInstance().get(sqlImpl);
				if (domainObject != null) {
					Iterator it = domainObject.getRows("DomainInfo");
					while (it.hasNext()) {
						Row domain = (Row) it.next();
						domainName = (String) domain.get("DOMAINNAME");
					}
				}
				
				  response= DCAPIChannel.getInstance().getComputerStatus(domainName, workstationNameforDC ,DCBundlingUtil.getDCAPIKey());
				JSONObject responsefromDC=new JSONObject(response);
				JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
				JSONArray responseArray = responseJSON.getJSONArray("computers");
				
				// On a match, the remote NetBIOS domain name and OS name replace the local values.
				// The workstation name is cut to its host part, e.g. "PC01.corp.local" becomes
				// "pc01". A name whose first dot is at index 0 is left unchanged.
				if (responseArray.length() > 0) {
					JSONObject value = responseArray.getJSONObject(0);
					installationstatus = String.valueOf(value.get("installation_status"));
					domainName = value.getString("domain_netbios_name");
					osname = value.getString("os_name");
					 int index=workstationNameforDC.toLowerCase().indexOf(".");
					if (index>0) {
						workstationNameforDC = workstationNameforDC.toLowerCase().substring(0, index);
					}
				}else{
					// Fallback when the first lookup finds nothing: a null domain becomes "-", and
					// the shortened host name is retried with the domain-based lookup.
					if (domainName==null) {
						domainName="-";
					}
					
					 int index=workstationNameforDC.toLowerCase().indexOf(".");
					if (index>0) {
						workstationNameforDC = workstationNameforDC.toLowerCase().substring(0, index);
					}
					response= DCAPIChannel.getInstance().getComputerStatusfromdomain(domainName, workstationNameforDC ,DCBundlingUtil.getDCAPIKey());
				responsefromDC=new JSONObject(response);
				responseJSON = responsefromDC.getJSONObject("message_response");
				responseArray = responseJSON.getJSONArray("computers");
				if(responseArray.length() > 0){
				JSONObject value = responseArray.getJSONObject(0);
				domainName = value.getString("domain_netbios_name");
				installationstatus = String.valueOf(value.get("installation_status"));
				osname= value.getString("os_name");
				}else{
					// Neither lookup found the computer, so execute returns before any task row is
					// created.
					resultJson.put("sdp_status","computernotavailable");
					return resultJson;
				}
				}
				
				 }else{
					 // User target: the domain comes from the AaaLogin row with that name, and the
					 // last matching row wins.
					 SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("AaaLogin"));
					 sqlImpl.addSelectColumn(Column.getColumn("AaaLogin", "*"));
					 sqlImpl.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), userNameforDC, 2,Boolean.FALSE));
					DataObject domainObject = DataAccessUtil.getInstance().get(sqlImpl);
					if (domainObject != null) {
						Iterator iter = domainObject.getRows("AaaLogin");
						while (iter.hasNext()) {
							Row domainRow = (Row) iter.next();
							domainName = (String) domainRow.get("DOMAINNAME");
						}
					}
					// If checkDomain returns null after a failure, the JSONObject constructor
					// throws and the outer handler reports "Exception".
					response = checkDomain(domainName);
					JSONObject responsefromDC=new JSONObject(response);
					JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
					JSONArray responseArray = responseJSON.getJSONArray("computers");
					// A single computer in the domain is enough to count the domain as existing.
					if (responseArray.length() > 0) {
						installationstatus =  "domainexist";
					}else{
						installationstatus =  "domainnotavailable";
					}
				 
				 }
				
				// Stop unless a usable computer target or an existing user domain was found
				if ((workstationNameforDC==null || workstationNameforDC.equalsIgnoreCase("") || installationstatus.equalsIgnoreCase("23") || installationstatus.equalsIgnoreCase("21"))
						&& (userNameforDC==null || userNameforDC.equalsIgnoreCase("") || !installationstatus.equalsIgnoreCase("domainexist"))) {
					// Status "23" becomes computernotavailable and "21" becomes agentnotinstalled,
					// while domainnotavailable passes through unchanged.
					if (installationstatus.equalsIgnoreCase("23")) {
						resultJson.put("sdp_status","computernotavailable");
						return resultJson;
					} else if(installationstatus.equalsIgnoreCase("21")){
						resultJson.put("sdp_status","agentnotinstalled");
						return resultJson;
					} else if(installationstatus.equalsIgnoreCase("domainnotavailable")){
						resultJson.put("sdp_status","domainnotavailable");
						return resultJson;
					}
					// Other stopping cases return with no "sdp_status". For example, with an empty
					// workstation and an empty user name, checkDomain can still find computers and
					// yield "domainexist".
					return resultJson;
				}
				// The ExternalTask row is added first so the detail rows can carry its TASKID. The
				// detail rows placed in the returned data object are written only by the update()
				// call after a successful deployment.
				Long userId = ServiceDeskUtil.getInstance().getUserId();
			DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
			Row externalRow = new Row("ExternalTask");
			externalRow.set("CREATEDTIME",System.currentTimeMillis());
			externalRow.set("CREATEDBY",userId);
			dataObject.addRow(externalRow);
			dataObject = ResourcesUtil.getInstance().add(dataObject);
			dataObject.addRow((addTaskDetails((Long) externalRow.get("TASKID"), "Template Name",template)));
			dataObject.addRow((addTaskDetails((Long) externalRow.get("TASKID"), "Operation Type","Deploy Configuration")));
			dataObject.addRow((addTaskDetails((Long) externalRow.get("TASKID"), "Task Name", "Deploy Configuration"))); 
			dataObject.addRow((addTaskDetails((Long) externalRow.get("TASKID"), "Task Type", "Deploy Configuration")));
			// Records the user as the target when a user name is given, otherwise the shortened
			// workstation name.
			if(userNameforDC!=null && !userNameforDC.equalsIgnoreCase("")){
				dataObject.addRow((addTaskDetails((Long) externalRow.get("TASKID"), "For Users", userNameforDC)));
			}else{
			dataObject.addRow((addTaskDetails((Long) externalRow.get("TASKID"), "For Workstations", workstationNameforDC)));
			}
			Row taskRow = dataObject.getRow("ExternalTask");
			Long taskId = (Long) dataObject.getFirstValue("ExternalTask", "TASKID");
			
			// Builds the targets payload, e.g. for computer pc01 in CORP:
			// [{"domains":["CORP"],"filter":{"type":"computer","values":[{"value":"pc01","domain":"CORP"}]}}].
			// A user target has the same shape with type "user".
			JSONObject responseJson = new JSONObject();
			JSONArray targetJSONarray = new JSONArray();
			JSONArray valueJSONarray = new JSONArray();
			JSONObject filterJSONobject = new JSONObject();
			JSONObject valuesJSONobject = new JSONObject();
			JSONArray domainArray = new JSONArray();
			domainArray.put(domainName);
			responseJson.put("domains", domainArray);
			if(userNameforDC!=null && !userNameforDC.equalsIgnoreCase("")){
				valuesJSONobject.put("value", userNameforDC);
				filterJSONobject.put("type", "user");
			}else{
			filterJSONobject.put("type", "computer");
			valuesJSONobject.put("value", workstationNameforDC);
			}
			valuesJSONobject.put("domain", domainName);
			valueJSONarray.put(valuesJSONobject);
			filterJSONobject.put("values", valueJSONarray);
			responseJson.put("filter", filterJSONobject);
			targetJSONarray.put(responseJson);
			
			try {
				// If the deployment call or the parsing fails, the handler below logs it and sets
				// "sdp_status" to "Exception" unless a status was already stored. The task row
				// added earlier then stays without a work order mapping.
				response = deployConfig(taskId, templateid, osname, targetJSONarray,workstationNameforDC);
				JSONObject responseJSON = new JSONObject(response);
				String responsefromDC= responseJSON.getString("status");
				 resultJson.put("sdp_status",responsefromDC);
				// "sdp_status" is stored before "deploytemplate" is read. A response without that
				// part therefore keeps the server's status instead of "Exception", but the mapping
				// and details are still not saved.
				JSONObject messageResponse = responseJSON.getJSONObject("message_response");
				JSONObject deploytemplate = messageResponse.getJSONObject("deploytemplate");
				String collid = String.valueOf(deploytemplate.get("colln_id"));
				String configStatus = deploytemplate.getString("config_status");
				// Links the work order to the task. IS_CLOSE is set only when "isclose" equals
				// "true", ignoring case, and is otherwise left unset.
				Row mapper = new Row("WorkOrderToExternalTasks");
	            mapper.set("WORKORDERID", requestId);
	            mapper.set("TASKID", taskRow.get("TASKID"));
	            if(isClosed!=null && isClosed.equalsIgnoreCase("true")){
	            	 mapper.set("IS_CLOSE", true);
	            }
	            dataObject.addRow(mapper);
	            ResourcesUtil.getInstance().update(dataObject);
	            // Collection ID and Status go into a separate data object that is added after the
	            // update, so they are saved only when the mapping save succeeds.
	            DataObject DO = ResourcesUtil.getInstance().constructDataObject();
	            Row detailsRow = addTaskDetails((Long) externalRow.get("TASKID"), "Collection ID", collid);
	            DO.addRow(detailsRow);
	            Row statusRow = addTaskDetails((Long) externalRow.get("TASKID"), "Status", configStatus);
	            DO.addRow(statusRow);
	            ResourcesUtil.getInstance().add(DO);
			} catch (Exception e) {
				logger.log(Level.SEVERE,"Error while deploying template configuration in desktop central"+e);
				if (!resultJson.has("sdp_status")) {
					resultJson.put("sdp_status","Exception");
				}
			}
			
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Error while deploying template configuration"+e);
			resultJson.put("sdp_status","Exception");
		}
		
		}else if(action.equalsIgnoreCase("gettemplate")){
			// Template listing path. Every failure inside is logged, and whatever was put into
			// resultJson up to that point is returned, usually nothing.
			try {
			requestId = (Long) dataJson.getLong("requestId");
			LinkedHashMap requestDetails = SDPAPIRequestUtil.getInstance().getRequestDetails(String.valueOf(requestId));
			String requesterName = (String) requestDetails.get("REQUESTER");
			boolean isServerRunning = false;
			
			// Failures of the connection test or the API version call are swallowed.
			// isServerRunning then stays false, which leads to server_down unless the API key
			// check fails first.
			try{
			isServerRunning = DCBundlingUtil.getInstance().testDCConnection();
			DCAPIChannel.getDesktopCentralAPIVersion(compatablity);
			}catch(Exception e){
				logger.log(Level.INFO,"catch");
			}
		          // The checks run in order: an API key reported as "false" gives auth_failed, a
		          // failed connection gives server_down, and a build below 100139 gives
		          // incompatiable. Admins get the "admin_" prefixed codes.
		          String isValidAPIKey=	DCBundlingUtil.getInstance().requestValidateAPIKey();
			
			if (isValidAPIKey != null && isValidAPIKey.equals("false")) {
				if (isAdmin) {
					resultJson.put("sdp_status","admin_auth_failed");
				}else{
					resultJson.put("sdp_status","auth_failed");
				}

				
			} else if (!isServerRunning) {
				
				if (isAdmin) {
					resultJson.put("sdp_status","admin_server_down");
				}else{
					resultJson.put("sdp_status","server_down");
				}
			
				
			} else if (compatablity <  100139) {
				if (isAdmin) {
					resultJson.put("sdp_status","admin_incompatiable");
				}else{
					resultJson.put("sdp_status","incompatiable");
				}
				
			}else{
				
			
				// The template path is built from the channel's current API version, read after
				// getDesktopCentralAPIVersion was called above.
				String servlet="/api/"+DCAPIChannel.desktopCentralAPIVersion+"/configuration/Template";
				JSONObject json =getResponseFromDC(servlet,"gettemplate",DCBundlingUtil.getDCAPIKey());
				// A null result from getResponseFromDC or an "error_code" in the response leaves
				// resultJson empty, with no "sdp_status".
				if(json != null && !json.has("error_code")) {
					JSONObject responseJson= json.getJSONObject("message_response");
					JSONObject resultJs= responseJson.getJSONObject("template");
					JSONObject resuljs= new JSONObject();
					// Only object-valued entries are kept, each under its original key with Name,
					// type, Desc and ostype. Apostrophes in Name and Desc become "%27", e.g.
					// "Bob's PC" becomes "Bob%27s PC".
					Iterator<?> keys = resultJs.keys();

					while( keys.hasNext() ){
					    String key = (String)keys.next();
					    if ( resultJs.get(key) instanceof JSONObject ){
					    	JSONObject tempjson= resultJs.getJSONObject(key);
					    	String desc = tempjson.getString("Desc");
					    	desc = desc.replaceAll("'","%27");
					    	String type = tempjson.getString("type");
					    	String name = tempjson.getString("Name");
					    	name = name.replaceAll("'","%27");
					    	String ostype = tempjson.getString("ostype");
					    	HashMap map = new HashMap();
					    	map.put("Name", name);
					    	map.put("type", type);
					    	map.put("Desc", desc);
					    	map.put("ostype", ostype);
					    	resuljs.put(key, map);
					    }
					}
					// Base address of the integration plus the fragment that opens the templates
					// page in its web client.
					String url = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
					url = url + "/webclient#/uems/configuration/templates/";
					JSONObject urljson = new JSONObject();
					JSONObject citoWorkorderID = new JSONObject();
					HashMap workstationmap =new HashMap();
					// A workstation is offered only when the license type is known, is not
					// "Standard", and exactly one asset is linked to the request. Zero or several
					// assets leave "workstationnames" empty.
					if(licenseType !=null && !licenseType.equalsIgnoreCase("Standard")){	
						JSONArray assetList = WorkOrderToAssetUtil.getInstance().getAssociatedASSETsAsJSON(new Long(requestId));
						int size = assetList.length();
					if (size == 1) {
						JSONObject assetJSON = assetList.getJSONObject(0);
						String workstationId = String.valueOf(assetJSON.get("id"));
						String workstationName = assetJSON.getString("text");
						Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
						String osname = CommonAssetUtil.getInstance().getOSName(workstationID);
						workstationmap.put("workstationID", workstationId);
						workstationmap.put("workstationName", workstationName);
						workstationmap.put("osname", osname);
						citoWorkorderID.put(String.valueOf(workstationId), workstationmap);
						}}
					        // Filters AaaLogin rows by DOMAINNAME against "-" and by NAME against
					        // the requester's name, sorted by domain in ascending order. Each
					        // matching login is returned keyed by its LOGIN_ID.
					        SelectQueryImpl userQuery = new SelectQueryImpl(new Table("AaaLogin"));
							userQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
							Criteria domainCrit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "-", 1);
							Criteria searchCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), requesterName, 0, false);
							domainCrit = domainCrit.and(searchCrit);
							userQuery.setCriteria(domainCrit);
							userQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "DOMAINNAME"), true));
							DataObject userDO = DataAccessUtil.getInstance().get(userQuery);
							Iterator userIter = userDO.getRows("AaaLogin");
							JSONObject userNameJson = new JSONObject();
	                          while (userIter.hasNext()) {
	                        	  Row userNameRow = (Row) userIter.next();
	                        	  HashMap<String,String> usernameMap = new HashMap<String,String>();
	                        	 String userName = (String) userNameRow.get("NAME");
	                        	 Long userID = (Long) userNameRow.get("LOGIN_ID");
	                        	 usernameMap.put("userName", userName);
	                        	 usernameMap.put("userNameid", String.valueOf(userID));
	                        	 userNameJson.put(String.valueOf(userID), usernameMap);
	                          }        
	                     // The four result keys are set together at the end, so a failure anywhere
	                     // above leaves all of them absent.
	                     urljson.put("url", url);           
					 resultJson.put("workstationnames",citoWorkorderID);
					 resultJson.put("templates",resuljs);
					 resultJson.put("url",urljson);
					 resultJson.put("usernames", userNameJson);
				}
			}
			
			} catch (Exception e) {
				logger.log(Level.SEVERE,"Error while getting template list from desktop central"+e);
			}
		}
		return resultJson;
	}
	
/**
 * Posts OPERATION_NAME and fromSDP with the API key as the Authorization header. Despite the
 * declared exceptions, any failure is caught and logged, and null is returned.
 */
private JSONObject getResponseFromDC(String servlet, String operation, String apiKey) throws IOException, JSONException {
	try{
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("OPERATION_NAME", operation);
		parameters.put("fromSDP", "true");
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization",apiKey);
		headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		JSONObject response = (JSONObject) DCAPIChannel.getInstance().performHttpPost(servlet,headers,parameters,null);
		return response;
		}catch(Exception e){
			logger.log(Level.SEVERE,"Error while getting response from desktop central"+e);
			return null;
		}
	  }

	/**
	 * Asks for computers filtered by the domain in the query string and returns the response as
	 * JSON text, or null on any failure. A null domain is concatenated as the text "null".
	 */
	private String checkDomain(String domainName){
		try{
		String servletURL ="/api/"+DCAPIChannel.desktopCentralAPIVersion+"/som/computers?domainfilter="+domainName;
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("fromSDP", "true");
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization",DCBundlingUtil.getDCAPIKey());
		headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		JSONObject response = (JSONObject) DCAPIChannel.getInstance().performHttpPost(servletURL,headers,parameters,null);
		
		return response.toString();
		}catch (Exception ex) {
			logger.log(Level.SEVERE,"Error while getting response from desktop central"+ex);
			return null;
		}
	}

/**
 * Builds one unsaved name/value detail row for a task. The caller adds it to a data object and
 * saves it.
 */
public static Row addTaskDetails(Long taskId,String paramName,String paramValue) throws Exception{
	Row details = new Row("ExternalTaskDetails");
	details.set("TASKID", taskId);
	details.set("PARAMNAME", paramName);
	details.set("PARAMVALUE", paramValue);
	return details;
}

/**
 * Posts a deploytemplate request whose callback URL carries the task id. "os" is sent only for
 * computer targets, because user targets have no OS name. Returns the response as JSON text, or
 * null on any failure.
 */
private String deployConfig(Long taskId,String templateid,String osname,JSONArray targetJSONarray,String workstationNameforDC){
	String callbackurl ="api/v3/DcServlet?taskId="+taskId;
	String DCServlet="/api/"+DCAPIChannel.desktopCentralAPIVersion+"/configuration/deploytemplate/1/";
	String targerstring= targetJSONarray.toString();
	try {
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("OPERATION_NAME", "deploytemplate");
		parameters.put("config_name", "SDP_CONFIG");
		parameters.put("fromSDP", "true");
		parameters.put("templateid",templateid);
		if(workstationNameforDC!=null && !workstationNameforDC.equalsIgnoreCase("")){
		parameters.put("os", osname);
		}
		parameters.put("targets", targerstring);
		parameters.put("callbackurl", callbackurl);
		parameters.put("config_desc", "SDP Configuration template action");
		
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization",DCBundlingUtil.getDCAPIKey());
		headers.put("User-Agent", DCBundlingUtil.DC_USER_AGENT);
		JSONObject response = (JSONObject) DCAPIChannel.getInstance().performHttpPost(DCServlet,headers,parameters,null);
		return response.toString();
	} catch (Exception e) {
		logger.log(Level.SEVERE,"Error while getting response from desktop central"+e);
		return null;
	}
}

}
