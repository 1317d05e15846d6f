/*
 * Runs one directory-management operation per call, chosen by the "action" string in the
 * executor's HTML data JSON, through the AdmpIntegUtil singleton, and returns a JSONObject to the
 * caller. Before any action it resolves the user's domain name and an auth ticket; if either is
 * missing it returns at once with an "sdp_status" code. Several actions that change accounts or
 * folders then append a localized HTML summary note to the request named by
 * additionalDetails.reqId, when that id is present and not "0". Any exception is logged and
 * caught, and resultJson is returned as it stands at that point.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.AdmpIntegUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/** AdmpIntegration.java
 * Action plugin for the ADManager Plus integration. It reads the "action" field of the
 * HTML data passed to the executor and performs the matching ADManager Plus operation,
 * returning the result as a JSONObject.
 */
public class AdmpIntegration extends DefaultActionInterface{
	/**
	 * Class-wide logger, used only in the catch block of execute to record exceptions raised by
	 * any action.
	 */
	private static Logger logger = Logger.getLogger(AdmpIntegration.class.getName());
	
	/**
	 * Entry point called by the action executor. It reads the user id and HTML data, checks the
	 * domain and ticket, then walks an if/else chain on "action". An action string that matches no
	 * branch falls through and returns the empty resultJson.
	 */
	@Override
	public JSONObject execute(ExecutorData placeHolder) throws Exception {
		// Starts empty. Most branches add keys to it, but getUserList, getGroupList, getFolderList
		// and getGroupsWithPermissions replace it with the util's own return value.
		JSONObject resultJson = new JSONObject();
		try {
			//Get HashMap object of the additional properties
			HashMap additionalProps = placeHolder.getAdditionalProps(); 
			// The cast assumes USERID holds a Long. Any other type throws ClassCastException,
			// which the catch block turns into an empty result.
			Long userId = (Long)additionalProps.get("USERID"); //Get USER_ID
			// Bundle for this user, used only to localize the labels in the notes and history
			// written after actions.
			SDResourceBundle srb = new SDResourceBundle(userId);
			//Get the JSONObject passed as HTML data
			JSONObject dataJson = placeHolder.getHtmlDataJson();
			// getString throws if "action" is absent, so a request without it ends in the catch
			// block and returns an empty object.
			String action = dataJson.getString("action");
                        // The domain is resolved before any ticket work, so a user with no domain
                        // never triggers a remote token request.
                        String domainName=ServiceDeskUtil.getInstance().getDomainNameForUserId(userId);	
			
			// Both "" and "-" count as no domain and give {"sdp_status":"domain_not_configured"}.
			// A null domain would throw on equals and return an empty result through the catch
			// block.
			if (domainName.equals("") || domainName.equals("-")){
                            resultJson.put("sdp_status", "domain_not_configured");
                            return resultJson;
			}
			
			// Every remote operation below goes through this one helper instance.
			AdmpIntegUtil admpUtil = AdmpIntegUtil.getInstance();

			//Get the AuthTicket
			JSONObject authObject = IntegrationUtil.getInstance().getAuthToken(userId, "ADManager Plus");
			// authToken stays null only on the early-return paths, so every action branch below
			// receives a non-null ticket.
			String authToken = null;
			if(authObject!=null && authObject.has("AuthTicket")){
				authToken = authObject.getString("AuthTicket");
			}else{
				// A token object that carries STATUS_MESSAGE becomes auth_failed, with the whole
				// object echoed under "message". A null object, or one with neither key, becomes
				// server_down.
				if(authObject!=null && authObject.has("STATUS_MESSAGE")){
					resultJson.put("sdp_status", "auth_failed");
					resultJson.put("message", authObject);
				}
                                else{
				resultJson.put("sdp_status", "server_down");
                                }
				return resultJson;
			}
			
			// Optional; it stays null when absent and is passed as is to getAllowedDomains. The
			// "create_user".equalsIgnoreCase check in getConfigInfo tolerates null.
			String admpaction = null;

			Boolean deptListReq = false;
			if(dataJson.has("admp_action")){
			admpaction = dataJson.getString("admp_action");
			}

			// The value is compared in its string form, so both boolean true and the string "true"
			// enable the department list. Any other value leaves it false.
			if(dataJson.has("is_dept_list_req") && dataJson.get("is_dept_list_req").toString().equals("true")){
				deptListReq = true;
			}


			// Requests auth info with the "USER_CREATION_TEMPLATES" key and returns the allowed
			// domains, the create-user fields, the templates and, on request, the departments.
			if(action.equals("getCreateUserConfigurations")){
				JSONObject authInfoObject = admpUtil.getAuthInfo(authToken,userId,"USER_CREATION_TEMPLATES",deptListReq);
				// Same three-way check as for the ticket: null gives server_down, STATUS_MESSAGE
				// gives auth_failed, and anything else goes on to parsing.
				if(authInfoObject==null){
					resultJson.put("sdp_status", "server_down");
					return resultJson;
				}else if(authInfoObject.has("STATUS_MESSAGE")){
					resultJson.put("sdp_status", "auth_failed");
					resultJson.put("message", authInfoObject);
					return resultJson;
				}
				// AdmpAuthObject holds JSON as a string, so it is parsed into a second JSONObject
				// before its keys can be read.
				String authObjectString = authInfoObject.getString("AdmpAuthObject");
				JSONObject authInfo = new JSONObject(authObjectString);
				JSONArray allowedDomains = admpUtil.getAllowedDomains(authInfo, admpaction,additionalProps);
				JSONObject fieldConfigurations = admpUtil.getCreateUserFields();
				resultJson.put("domains", allowedDomains);
				resultJson.put("fields", fieldConfigurations);
				resultJson.put("templates", authInfo.getJSONObject("USER_CREATION_TEMPLATES"));
				if(deptListReq){
					// DEPARTMENT_LIST is read only when requested; if the flag is set and the key
					// is absent, getJSONArray throws and the already added keys are returned.
					resultJson.put("departments", authInfo.getJSONArray("DEPARTMENT_LIST"));
				}
			}else if(action.equals("getBulkActionConfigurations")){
				// Passing null instead of a template key means only domains, and departments when
				// asked for, are returned here.
				JSONObject authInfoObject = admpUtil.getAuthInfo(authToken,userId,null,deptListReq);
				if(authInfoObject==null){
					resultJson.put("sdp_status", "server_down");
					return resultJson;
				}else if(authInfoObject.has("STATUS_MESSAGE")){
					resultJson.put("sdp_status", "auth_failed");
					resultJson.put("message", authInfoObject);
					return resultJson;
				}
				String authObjectString = authInfoObject.getString("AdmpAuthObject");
				JSONObject authInfo = new JSONObject(authObjectString);
				JSONArray allowedDomains = admpUtil.getAllowedDomains(authInfo, admpaction,additionalProps);
				resultJson.put("domains", allowedDomains);
				if(deptListReq){
					resultJson.put("departments", authInfo.getJSONArray("DEPARTMENT_LIST"));
				}
			}else if(action.equals("getUserList")){
				// domain, searchText and startIndex are required. startIndex is read through
				// get().toString(), so a number and a numeric string are both accepted.
				String domain = dataJson.getString("domain");
				String searchText = dataJson.getString("searchText");
				String startIndex = dataJson.get("startIndex").toString();
				// Page size defaults to "50". An absent or empty searchRange keeps the default,
				// e.g. "" gives "50" and 100 gives "100".
				String searchRange = "50";
				if(dataJson.has("searchRange")){
					if(!dataJson.get("searchRange").toString().equals("")){
						searchRange = dataJson.get("searchRange").toString();
					}
				}
				// The util's result becomes the whole response, replacing the empty resultJson.
				resultJson = admpUtil.getADUsersList(authToken,domain,searchRange,"false",startIndex,searchText);
			}else if(action.equals("getGroupList")){
				String domain = dataJson.getString("domain");
				String searchText = dataJson.getString("searchText");
				String startIndex = dataJson.get("startIndex").toString();
				String searchRange = "50";
				if(dataJson.has("searchRange")){
					if(!dataJson.get("searchRange").toString().equals("")){
						searchRange = dataJson.get("searchRange").toString();
					}
				}
				// Same paging rules as getUserList, applied to groups. The default is again 50 and
				// the result again replaces resultJson.
				resultJson = admpUtil.getADGroupsList(authToken,domain,searchRange,"false",startIndex,searchText);
			}else if(action.equals("getNamingFormattedData")){
				String domain = dataJson.getString("domain");
				String templateName = dataJson.getString("templateName");
				JSONObject inputFormat = dataJson.getJSONObject("inputFormat");
				// The formatted values are nested under "formattedData" instead of replacing the
				// response.
				JSONObject formattedData = admpUtil.getNamingFormattedData(authToken,domain,templateName,inputFormat);
				resultJson.put("formattedData", formattedData);
			}else if(action.equals("unlockAdUsers")){
				String domain = dataJson.getString("domain");
				JSONArray usersList = dataJson.getJSONArray("users");
				// The per-user results go under "users". Unlock writes no note to the request.
				JSONArray response = admpUtil.unlockADUser(authToken,usersList,domain);
				resultJson.put("users", response);
			}else if(action.equals("deleteAdUsers")){
				String domain = dataJson.getString("domain");
				JSONArray usersList = dataJson.getJSONArray("users");
				JSONObject otherData = new JSONObject();
				if(dataJson.has("additionalDetails")){
					otherData = dataJson.getJSONObject("additionalDetails");
				}
				// otherData defaults to an empty object, so when additionalDetails is absent the
				// reqId check below finds no key and skips the note.
				JSONArray response = admpUtil.deleteADUser(authToken,usersList,domain,otherData);
				resultJson.put("users", response);
				// reqId is read through toString, so a numeric or a string id works. "0" is
				// treated the same as a missing id.
				String reqId = otherData.has("reqId") ? otherData.get("reqId").toString() : null;
				if(reqId!=null && !reqId.equals("0")){
					// MENUID is needed only for the note. If it is missing, the throw comes after
					// the deletion, and the result returned from the catch block still carries
					// "users".
					String menuName = RequestActionExecutionUtil.getInstance().getMenuDetails(dataJson.getLong("MENUID")).getString("NAME");
					String userName = "";
					int len = usersList.length();
					// Builds a comma-terminated list, e.g. users a and b give "a,b,". Every entry
					// must have sAMAccountName, or the loop throws.
					for(int i = 0; i < len ;i++){
						userName = userName+usersList.getJSONObject(i).getString("sAMAccountName")+",";
					}
					String status = "";
					// Status comes from the first element, so an empty response throws here. Two
					// error shapes are recognized: SEVERITY=SEVERE with STATUS_MESSAGE, and
					// status=SEVERE with statusMessage.
					JSONObject statusJson = response.getJSONObject(0);
					if(statusJson.has("SEVERITY") && statusJson.getString("SEVERITY").equals("SEVERE")){
						status = statusJson.getString("STATUS_MESSAGE");
					}else if(statusJson.has("status") && statusJson.getString("status").equals("SEVERE")){
						status = statusJson.getString("statusMessage");
					}else{
						int length = response.length();
						for(int i =0;i < length;i++){
						JSONObject userJson = response.getJSONObject(i);
						// Otherwise one line per user, "<div>name : message</div>". The name is
						// taken from sAMAccountName, else USER_NAME, else "". Each element must
						// carry statusMessage.
						status = status + "<div>" +(userJson.has("sAMAccountName") ? userJson.getString("sAMAccountName") : (userJson.has("USER_NAME") ? userJson.getString("USER_NAME") : "") )+ " : " + userJson.getString("statusMessage")+"</div>";
						}
					}
					// Labels come from the bundle; the menu name, domain, users and status each
					// pass through htmlEscape before being placed in the divs.
					String msg = "<div>"+srb.getString("common.action.name")+" : "+admpUtil.htmlEscape(menuName)+",</div><div>"+srb.getString("admp.domain")+" : "+admpUtil.htmlEscape(domain)+",</div><div>"+srb.getString("admp.users")+" : "+admpUtil.htmlEscape(userName)+ "</div><div>" +srb.getString("admp.status")+" : " + admpUtil.htmlEscape(status)+"</div>";
					// The note is attached to request reqId only after the remote action has
					// finished, so it records the actual outcome.
					admpUtil.addToNotes(reqId,msg);
				}
			}else if(action.equals("resetAdUserPassword")){
				String domain = dataJson.getString("domain");
				JSONArray usersList = dataJson.getJSONArray("users");
				String password = dataJson.getString("password");
				String mustChangePassword = dataJson.get("mustChangePassword").toString();
				// Build number from global config, defaulting to "0". A non-numeric value makes
				// parseInt throw, and the catch block returns an empty result.
				String admpBuildNumber = GlobalConfigUtil.getInstance().getGlobalConfigValue("BUILD_NUMBER", "ADMP_INTEGRATION", "0");
				Integer productVersion = Integer.parseInt(admpBuildNumber);
				// E.g. build "7300" gives true and the default "0" gives false. The flag is passed
				// to the reset call.
				boolean toEncrypt = productVersion >= 7210 ? true : false; 
				// The per-user results go under "users". Password resets write no note.
				JSONArray response = admpUtil.resetADUserPassword(authToken,usersList,password,mustChangePassword,domain,toEncrypt);
				resultJson.put("users", response);
			}else if(action.equals("createUser")){
				String domain = dataJson.getString("domain");
				JSONObject userData = dataJson.getJSONObject("userDetail");
				JSONObject otherData = new JSONObject();
				if(dataJson.has("additionalDetails")){
					otherData = dataJson.getJSONObject("additionalDetails");
				}
				// The create response goes under "user_data", not "users" as in the other user
				// actions.
				JSONArray response = admpUtil.createADUser(authToken,userData,domain,otherData);
				resultJson.put("user_data", response);
				String reqId = otherData.has("reqId") ? otherData.get("reqId").toString() : null;
				if(reqId!=null && !reqId.equals("0")){
					String menuName = RequestActionExecutionUtil.getInstance().getMenuDetails(dataJson.getLong("MENUID")).getString("NAME");
					// The name shown is sAMAccountName, else userPrincipalName, else "".
					String userName = userData.has("sAMAccountName") ? userData.getString("sAMAccountName") : (userData.has("userPrincipalName") ? userData.getString("userPrincipalName") : "");
					JSONObject statusJson = response.getJSONObject(0);
					// Only the first response element is read: statusMessage, else STATUS_MESSAGE,
					// else "". An empty response throws here, after the user was created.
					String status = statusJson.has("statusMessage") ? statusJson.getString("statusMessage") : (statusJson.has("STATUS_MESSAGE") ? statusJson.getString("STATUS_MESSAGE") : "");
					String msg = "<div>"+srb.getString("common.action.name")+" : "+admpUtil.htmlEscape(menuName)+",</div><div>"+srb.getString("admp.domain")+" : "+admpUtil.htmlEscape(domain)+",</div><div>"+srb.getString("admp.users")+" : "+admpUtil.htmlEscape(userName)+",</div><div>"+srb.getString("admp.status")+" : "+admpUtil.htmlEscape(status)+"</div>";
					admpUtil.addToNotes(reqId,msg);
				}
			}else if(action.equals("enableAdUsers")){
				// isEnable is passed in its string form, so boolean and string values both reach
				// enableDisableADUser as text.
				String isEnable = dataJson.get("isEnable").toString();
				String domain = dataJson.getString("domain");
				JSONArray usersList = dataJson.getJSONArray("users");
				JSONArray response = admpUtil.enableDisableADUser(authToken,usersList,isEnable,domain);
				resultJson.put("users", response);
			}else if(action.equals("modifyAdUsers")){
				String domain = dataJson.getString("domain");
				String modifyAction = dataJson.getString("modifyAction");
				// tempId may be numeric or a string; it is passed on as text.
				String tempId = dataJson.get("tempId").toString();
				JSONArray usersList = dataJson.getJSONArray("users");
				JSONObject modifyList = dataJson.getJSONObject("modifyList");
				JSONObject otherData = new JSONObject();
				if(dataJson.has("additionalDetails")){
					otherData = dataJson.getJSONObject("additionalDetails");
				}
				// The same modifyADUser call also serves modifyAccountExpires; only the note
				// content differs.
				JSONArray response = admpUtil.modifyADUser(authToken,domain,modifyAction,tempId,usersList,modifyList,otherData);
				resultJson.put("users", response);
				String reqId = otherData.has("reqId") ? otherData.get("reqId").toString() : null;
				if(reqId!=null && !reqId.equals("0")){
					String menuName = RequestActionExecutionUtil.getInstance().getMenuDetails(dataJson.getLong("MENUID")).getString("NAME");
					String userName = "";
					int len = usersList.length();
					for(int i = 0; i < len ;i++){
						userName = userName+usersList.getJSONObject(i).getString("sAMAccountName")+",";
					}
					// The status text comes from the util's own summary of the response. It is
					// added at the end of the note as returned.
					String status = admpUtil.getStatusFronResponse(response);
					String msg = "<div>"+srb.getString("common.action.name")+" : "+admpUtil.htmlEscape(menuName)+",</div><div>"+srb.getString("admp.domain")+" : "+admpUtil.htmlEscape(domain)+",</div><div>"+srb.getString("admp.users")+" : "+admpUtil.htmlEscape(userName)+ "</div>";
					// The extra line depends on modifyAction. Group actions list every groupName
					// comma-terminated, and the department and manager actions show that single
					// modifyList field. Any other action adds nothing.
					if(modifyAction.equals("addAdUsersToGroup") || modifyAction.equals("removeAdUsersFromGroup")){
						String grps = "";
						JSONArray groupList = modifyList.getJSONArray("groupList");
						int length = groupList.length();
						for(int i =0;i < length;i++){
							grps = grps+groupList.getJSONObject(i).getString("groupName")+",";
						}
						msg = msg+"<div>"+srb.getString("admp.groups")+" : "+admpUtil.htmlEscape(grps)+"</div>"; 
					}else if(modifyAction.equals("modifyAdUsersDept")){
						msg = msg+ "<div>"+srb.getString("admp.department")+" : "+admpUtil.htmlEscape(modifyList.getString("department"))+"</div>"; 
					}else if(modifyAction.equals("modifyAdUsersManager")){
						msg = msg+ "<div>"+srb.getString("admp.manager")+" : "+admpUtil.htmlEscape(modifyList.getString("manager"))+"</div>"; 
					}
					msg = msg +"<div>"+srb.getString("admp.status")+" : "+status+"</div>";
					admpUtil.addToNotes(reqId,msg);
				}
			}else if(action.equals("getFolderList")){
				String startIndex = dataJson.get("startIndex").toString();
				// Folder paging defaults to 25, unlike the 50 used for users and groups. An empty
				// searchRange keeps the default.
				String searchRange = "25";
				if(dataJson.has("searchRange")){
					if(!dataJson.get("searchRange").toString().equals("")){
						searchRange = dataJson.get("searchRange").toString();
					}
				}
				String searchText = dataJson.getString("searchText");
				String folderPath = dataJson.getString("folderPath");
				// The folder list replaces the whole response.
				resultJson = admpUtil.getFolders(authToken,startIndex,searchRange,"false",searchText,folderPath);
			}else if(action.equals("getGroupsWithPermissions")){
				String domain = dataJson.getString("domain");
				String folderPath = dataJson.getString("folderPath");
				String folderType = dataJson.getString("folderType");
				JSONArray permissions = dataJson.getJSONArray("permissions");
				// The util's result replaces the whole response.
				resultJson = admpUtil.getGroupsWithPermissions(authToken,domain,folderPath,folderType,permissions);
			}else if(action.equals("setFolderPermissions")){
				String domain = dataJson.getString("domain");
				String actionId = dataJson.get("actionId").toString();
				String actionValue = dataJson.getString("actionValue");
				String actionValueId = dataJson.get("actionValueId").toString();
				JSONObject folders = dataJson.getJSONObject("folders");
				// Copies the folder map, key to name, doubling each "%5C" in the key, e.g.
				// "C:%5Cshare" becomes "C:%5C%5Cshare". The names are not changed.
				JSONObject escapedFolders = new JSONObject();
				// After the loop, path holds the last key iterated, so the note below names only
				// that one folder.
				String path = "";
				Iterator it = folders.keys();
				while(it.hasNext()){
					path = (String)it.next();
					String name = folders.getString(path);
					path = path.replaceAll("%5C", "%5C%5C");
					escapedFolders.put(path,name);
				}
				JSONArray permissions = dataJson.getJSONArray("permissions");
				JSONObject revertDuration = dataJson.getJSONObject("revertDuration");
				JSONObject otherData = new JSONObject();
				if(dataJson.has("additionalDetails")){
					otherData = dataJson.getJSONObject("additionalDetails");
				}
				JSONArray response = admpUtil.setFolderPermissions(authToken,domain,actionId,actionValue,actionValueId,escapedFolders,permissions,revertDuration,otherData);
				resultJson.put("result", response);
				String reqId = otherData.has("reqId") ? otherData.get("reqId").toString() : null;
				if(reqId!=null && !reqId.equals("0")){
					// A note is written only when the first response element has statusMessage; an
					// empty response throws here.
					JSONObject res = response.getJSONObject(0);
					if(res.has("statusMessage")){
						// Turns the doubled sequence into one backslash for display, e.g.
						// "C:%5C%5Cshare" becomes "C:\share".
						path = path.replace("%5C%5C","\\");
						String menuName = RequestActionExecutionUtil.getInstance().getMenuDetails(dataJson.getLong("MENUID")).getString("NAME");
						String msg = "<div>"+srb.getString("common.action.name")+" : "+admpUtil.htmlEscape(menuName)+",</div><div>"+srb.getString("admp.domain")+" : "+admpUtil.htmlEscape(domain)+",</div><div>"+srb.getString("admp.folder")+" : "+admpUtil.htmlEscape(path)+",</div><div>"+srb.getString("admp.users")+" : ";
						// Only the first permission's account.user is used, and only the value of
						// its first key is shown, if there is one.
						JSONObject jsonObj = permissions.getJSONObject(0).getJSONObject("account").getJSONObject("user");
						it = jsonObj.keys();
						if(it.hasNext()){
							String key = (String)it.next();
							msg = msg+admpUtil.htmlEscape(jsonObj.getString(key));
						}
						msg = msg+",</div><div>"+srb.getString("admp.permissions")+" : ";
						// Every accessMask value of the first permission is listed,
						// comma-terminated.
						jsonObj = permissions.getJSONObject(0).getJSONObject("accessMask");
						it = jsonObj.keys();
						while(it.hasNext()){
							String key = (String)it.next();
							msg = msg+admpUtil.htmlEscape(jsonObj.getString(key))+",";
						}
						msg = msg+"</div><div>"+srb.getString("admp.status")+" : "+admpUtil.htmlEscape(res.getString("statusMessage"));
						// A requestId in the response is added as its own line when present.
						if(res.has("requestId")){
							msg = msg+"</div><div>"+srb.getString("admp.wf_reqid")+" : "+admpUtil.htmlEscape(res.get("requestId").toString());
						}
						msg = msg + "</div>";
						admpUtil.addToNotes(reqId,msg);
					}
				}
			}else if(action.equals("removeFolderPermissions")){
				// Same folder-key escaping, response check and note as setFolderPermissions, but
				// without actionId, actionValue or revertDuration.
				String domain = dataJson.getString("domain");
				JSONObject folders = dataJson.getJSONObject("folders");
				JSONObject escapedFolders = new JSONObject();
				String path = "";
				Iterator it = folders.keys();
				while(it.hasNext()){
					path = (String)it.next();
					String name = folders.getString(path);
					path = path.replaceAll("%5C","%5C%5C");
					escapedFolders.put(path,name);
				}
				JSONArray permissions = dataJson.getJSONArray("permissions");
				JSONObject otherData = new JSONObject();
				if(dataJson.has("additionalDetails")){
					otherData = dataJson.getJSONObject("additionalDetails");
				}
				// The response goes under "result", as in setFolderPermissions.
				JSONArray response = admpUtil.removeFolderPermissions(authToken,domain,escapedFolders,permissions,otherData);
				resultJson.put("result", response);
				String reqId = otherData.has("reqId") ? otherData.get("reqId").toString() : null;
				if(reqId!=null && !reqId.equals("0")){
					JSONObject res = response.getJSONObject(0);
					if(res.has("statusMessage")){
						// Converts the last key back to a single backslash for the note.
						path = path.replace("%5C%5C","\\");
						String menuName = RequestActionExecutionUtil.getInstance().getMenuDetails(dataJson.getLong("MENUID")).getString("NAME");
						String msg = "<div>"+srb.getString("common.action.name")+" : "+admpUtil.htmlEscape(menuName)+",</div><div>"+srb.getString("admp.domain")+" : "+admpUtil.htmlEscape(domain)+",</div><div>"+srb.getString("admp.folder")+" : "+admpUtil.htmlEscape(path)+",</div><div>"+srb.getString("admp.users")+" : ";
						JSONObject jsonObj = permissions.getJSONObject(0).getJSONObject("account").getJSONObject("user");
						it = jsonObj.keys();
						if(it.hasNext()){
							String key = (String)it.next();
							msg = msg+admpUtil.htmlEscape(jsonObj.getString(key));
						}
						msg = msg+",</div><div>"+srb.getString("admp.permissions")+" : ";
						jsonObj = permissions.getJSONObject(0).getJSONObject("accessMask");
						it = jsonObj.keys();
						while(it.hasNext()){
							String key = (String)it.next();
							msg = msg+admpUtil.htmlEscape(jsonObj.getString(key))+",";
						}
						msg = msg+"</div><div>"+srb.getString("admp.status")+" : "+admpUtil.htmlEscape(res.getString("statusMessage"));
						if(res.has("requestId")){
							msg = msg+"</div><div>"+srb.getString("admp.wf_reqid")+" : "+admpUtil.htmlEscape(res.get("requestId").toString());
						}
						msg = msg + "</div>";
						admpUtil.addToNotes(reqId,msg);
					}
				}
			}else if(action.equals("getConfigInfo")){
				// Unlike the other configuration actions, the errors here go under "errorMessage",
				// not sdp_status. Lowercase statusMessage is checked before STATUS_MESSAGE.
				JSONObject authInfoObject = admpUtil.getAuthInfo(authToken,userId,null,false);
				if(authInfoObject==null){
					resultJson.put("errorMessage", "server_down");
				}else if(authInfoObject.has("statusMessage")){
					resultJson.put("errorMessage", authInfoObject.getString("statusMessage"));
				}else if(!authInfoObject.has("STATUS_MESSAGE")){
					String admpBuildNumber = GlobalConfigUtil.getInstance().getGlobalConfigValue("BUILD_NUMBER", "ADMP_INTEGRATION", "0");
					Integer productVersion = Integer.parseInt(admpBuildNumber);
					// The parsed build number is always echoed back on the success path, whichever
					// of the two paths below is taken.
					resultJson.put("build_number", productVersion);
                                        // E.g. build "7230" takes the ticket path and "7229" takes
                                        // the domain/fields/templates path, which matches
                                        // getCreateUserConfigurations.
                                        if(productVersion != null && productVersion >= 7230){
                                             String ticket = UUID.randomUUID().toString();
                                             // The token is fetched again. If the second call
                                             // lacks AuthTicket, the token from the start of
                                             // execute is kept.
                                             JSONObject authObj = IntegrationUtil.getInstance().getAuthToken(userId, "ADManager Plus");
                		             if(authObj != null && authObj.has("AuthTicket")){
        				         authToken = authObj.getString("AuthTicket");
     				             }
                                             // The random UUID is mapped to the auth token in
                                             // ADMPTicketHandler, so the response carries the UUID
                                             // and not the token itself.
                                             ADMPTicketHandler.getInstance().setTicket(ticket, authToken);
                                             resultJson.put("admpURL", admpUtil.getAdmpURL());
                                             resultJson.put("auth_ticket", ticket);
                                             resultJson.put("productName", "CalvoDex ServiceDesk Plus");
                                             // Only a create_user request gets the access URL and,
                                             // given both ids, the mapped fields.
                                             if("create_user".equalsIgnoreCase(admpaction)) {
                                                  resultJson.put("access_url",  "RestAPI.do?methodToCall=createUser");
                                                  // Both ids go through Long.parseLong. A non-numeric
                                                  // value throws, and the keys already put are
                                                  // returned through the catch block.
                                                  Long reqId = dataJson.has("reqId") ? Long.parseLong(dataJson.getString("reqId").toString()) : null;
                                                  Long menuID = dataJson.has("MENUID") ? Long.parseLong(dataJson.getString("MENUID").toString()) : null;
                                                  // Both ids must be present and non-zero for mapping
                                                  // fields and history to be added.
                                                  if(reqId!=null && !reqId.equals(0L) && menuID!=null && !menuID.equals(0L)) {
                                                      resultJson.put("mappingFields",admpUtil.getMappedFields(menuID,reqId));
						      // The NEW_UI setting defaults to "true". The history entry is added
						      // only when it is exactly "true".
						      String value = GlobalConfigUtil.getInstance()
                                                                                             .getGlobalConfigValue("NEW_UI",
                                                                                                                       "ADMP_CREATE_USER_MENU",
                                                                                                                       "true");
						       if("true".equals(value)){
							         String menuName = RequestActionExecutionUtil.getInstance().getMenuDetails(menuID).getString("NAME");
							         // The menu name is HTML-encoded with XSSEncoder before it
							         // goes into the request's history.
							         String invokeMsg = "Menu Invoked is  :"+ "<b>"+ XSSEncoder.getInstance().encodeHTML(menuName)+"</b>";
							         WorkOrderUtil.getInstance().addWOHistory(userId, reqId, "ACTION RESULT", invokeMsg);
							         
						      }
                                                  }

                                             }
                                        }else{
					// Builds below 7230 get the same domains, fields, templates and optional
					// departments as getCreateUserConfigurations.
					String authObjectString = authInfoObject.getString("AdmpAuthObject");
					JSONObject authInfo = new JSONObject(authObjectString);
					JSONArray allowedDomains = admpUtil.getAllowedDomains(authInfo, admpaction,additionalProps);
					JSONObject fieldConfigurations = admpUtil.getCreateUserFields();
					resultJson.put("domains", allowedDomains);
					resultJson.put("fields", fieldConfigurations);
					resultJson.put("templates", authInfo.getJSONObject("USER_CREATION_TEMPLATES"));
					if(deptListReq){
						resultJson.put("departments", authInfo.getJSONArray("DEPARTMENT_LIST"));
					}
               			        }
                                }else{
					// Reached when the auth info carries STATUS_MESSAGE but not statusMessage.
					resultJson.put("errorMessage", authInfoObject.getString("STATUS_MESSAGE"));
				}
			}else if(action.equals("modifyAccountExpires")){
				// Reuses modifyADUser with the client's modifyAction; only the note adds an
				// account expiry line.
				String domain = dataJson.getString("domain");
				String modifyAction = dataJson.getString("modifyAction");
				String tempId = dataJson.get("tempId").toString();
				JSONArray usersList = dataJson.getJSONArray("users");
				JSONObject modifyList = dataJson.getJSONObject("modifyList");
				JSONObject otherData = new JSONObject();
				if(dataJson.has("additionalDetails")){
					otherData = dataJson.getJSONObject("additionalDetails");
				}
				JSONArray response = admpUtil.modifyADUser(authToken,domain,modifyAction,tempId,usersList,modifyList,otherData);
				resultJson.put("users", response);
				String reqId = otherData.has("reqId") ? otherData.get("reqId").toString() : null;
				if(reqId!=null && !reqId.equals("0")){
					String menuName = RequestActionExecutionUtil.getInstance().getMenuDetails(dataJson.getLong("MENUID")).getString("NAME");
					String userName = "";
					int len = usersList.length();
					for(int i = 0; i < len ;i++){
						userName = userName+usersList.getJSONObject(i).getString("sAMAccountName")+",";
					}
					String status = admpUtil.getStatusFronResponse(response);
					String msg = "<div>"+srb.getString("common.action.name")+" : "+admpUtil.htmlEscape(menuName)+",</div><div>"+srb.getString("admp.domain")+" : "+admpUtil.htmlEscape(domain)+",</div><div>"+srb.getString("admp.users")+" : "+admpUtil.htmlEscape(userName)+ "</div>";
					// modifyList must contain accountExpires here, or the note step throws after
					// the change was made.
					msg = msg+ "<div>"+srb.getString("admp.accountExpiryDate")+" : "+admpUtil.htmlEscape(modifyList.getString("accountExpires"))+"</div>"; 
					msg = msg +"<div>"+srb.getString("admp.status")+" : "+status+"</div>";
					admpUtil.addToNotes(reqId,msg);
				}
			}
		} catch (Exception e) {
			// Exceptions never leave execute. They are logged at SEVERE, then whatever resultJson
			// holds is returned, including keys put before the failure.
			logger.log(Level.SEVERE, "Exception caught::::{0}", e);
			e.printStackTrace();
		}
		// The single normal exit, shared by all action branches that did not return early.
		return resultJson;
	}
}
