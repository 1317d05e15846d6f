/*
 * Connects a chat-bot integration (Microsoft Teams, or plugin handlers found through
 * PluginHandler) to service-desk work. It lists, searches and creates requests and opens chats
 * through the v3 API helpers, and runs custom-function commands. It also maps support groups to
 * conversations and caches bot command definitions per service. One lazily built instance holds
 * activeBotChats, a map from service name to user ID to ongoing chat ID, which
 * getIntegrationChatID fills, addBotChat and removeBotChat edit, and the chat methods read.
 * Several methods switch the MDHThreadLocal helpdesk to the default one to read integration data,
 * then put the caller's helpdesk back before doing portal-specific work.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.integrations.MicrosoftTeamsHandler;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.LRUMap;
import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SDPBotUtil {
	/**
	 * Built by the first getInstance call and reused afterwards.
	 */
	private static SDPBotUtil sdpBotUtil;
	/**
	 * Assigned in the constructor, so instance methods can rely on it once getInstance has run;
	 * the two static custom-command handlers do not use it.
	 */
	private static IntegrationUtil integrationUtil;
	private static Logger logger;
	/**
	 * Key is the integration service name (for example "msTeams"); value maps an SDP user ID to
	 * that user's ongoing chat ID for the service.
	 */
	private Map<String, Map> activeBotChats;

	/**
	 * The first call runs the constructor, which also sets the shared static integrationUtil and
	 * logger.
	 */
	public static SDPBotUtil getInstance() throws Exception {
		if (sdpBotUtil == null) {
			sdpBotUtil = new SDPBotUtil();
		}
		return sdpBotUtil;
	}
	
	private SDPBotUtil() throws Exception{
		integrationUtil = IntegrationUtil.getInstance();
		logger = Logger.getLogger(SDPBotUtil.class.getName());
		activeBotChats = new HashMap<String, Map>(new LRUMap(10));
	}
	
	/**
	 * Resolves the login name for the user and loads that user's technician credentials under it.
	 */
	public void loadCredential(Long userId) throws Exception {
		String loginName = String.valueOf(ServiceDeskUtil.getInstance().getLoginNameFor(userId));
		ServiceDeskUtil.getInstance().loadTechCredentials(userId, loginName);
	}

	/**
	 * Chooses the request list view by role: technicians get "All_User", everyone else
	 * "All_Requester". It then calls the list API and returns its GET result JSON.
	 */
	public JSONObject getAllRequests(Long userID) throws Exception {
		JSONObject listInfo;
		if(ServiceDeskUtil.getInstance().isTechnicianCheck(userID)){
			// org.json accepts the single-quoted keys and values in these literals.
			listInfo=new JSONObject("{'filter_by':{'name': 'All_User'}}");
		}
		else{
			listInfo=new JSONObject("{'filter_by':{'name': 'All_Requester'}}");
		}
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request", listInfo, null, null, true, false);
		return apiRequest.er.getResultJSON(EntityOperation.GET);
	}

	/**
	 * Same role split as getAllRequests, using the "Open_User" and "Open_Requester" views.
	 */
	public JSONObject getOpenRequests(Long userID) throws Exception {
		JSONObject listInfo;
		if(ServiceDeskUtil.getInstance().isTechnicianCheck(userID)){
			listInfo=new JSONObject("{'filter_by':{'name': 'Open_User'}}");
		}
		else{
			listInfo=new JSONObject("{'filter_by':{'name': 'Open_Requester'}}");
		}
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request", listInfo, null, null, true, false);
		return apiRequest.er.getResultJSON(EntityOperation.GET);
	}

	/**
	 * Technicians search the "All_Requests" view, not "All_User". For searchText "printer" the
	 * criteria become [{field: subject, condition: contains, values: "printer"}] on top of the
	 * chosen view.
	 */
	public JSONObject searchRequests(Long userID, String searchText) throws Exception {
		JSONObject listInfo;
		if(ServiceDeskUtil.getInstance().isTechnicianCheck(userID)){
			listInfo=new JSONObject("{'filter_by':{'name': 'All_Requests'}}");
		}
		else{
			listInfo=new JSONObject("{'filter_by':{'name': 'All_Requester'}}");
		}
		JSONArray searchCriteria = new JSONArray();
		searchCriteria.put(new JSONObject()
				.put("field", "subject")
				.put("condition", "contains")
				.put("values", searchText));
		listInfo.put("search_criteria", searchCriteria);
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request", listInfo, null, null, true, false);
		return apiRequest.er.getResultJSON(EntityOperation.GET);
	}

	/**
	 * Uses viewID as the view name itself, with no role check.
	 */
	public JSONObject getRequestsByFilter(Long userID, String viewID) throws Exception {
		JSONObject listInfo=new JSONObject().put("filter_by", new JSONObject().put("name", String.valueOf(viewID)));
		APIRequest apiRequest =SDPAPIUtil.invokeListAPICall("request", listInfo, null, null, true, false);
		return apiRequest.er.getResultJSON(EntityOperation.GET);
	}
	
	/**
	 * Delegates to the multi-level approval helper and returns its array unchanged.
	 */
	public JSONArray getPendingApprovals(Long userID) throws Exception {
		JSONArray appArray = MultiLevelApprovalUtil.getInstance().getPendingApprovalsForUser(userID);
		return appArray;
	}

	/**
	 * Builds a request from bot input. The createRequest command configuration supplies the base
	 * fields, the input keys override them, and the caller always becomes the requester. Any
	 * exception is printed and null is returned.
	 */
	public JSONObject quickCreateRequest(JSONObject valueObject, Long userID) throws Exception {
		JSONObject inputData = new JSONObject();
		// Captured so it can be restored right after the command lookup, and again in finally if
		// anything later throws.
		Long selectedPortalID = MDHThreadLocal.getHelpdesk();
		try {
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance()
					.getDefaultHelpdeskId());
			// Bot commands are read while the thread is on the default helpdesk.
			HashMap<String, JSONObject> commandMap = getBotCommands(integrationUtil.getIntegrationServiceID("msTeams"));
			MDHThreadLocal.setHelpdeskId(selectedPortalID);
			// remove both reads and deletes "action" from the caller's object, so it is not copied
			// into the request fields below.
			String command = (String)valueObject.remove("action");
			// If the action names no cached (enabled) command, get returns null and this line
			// throws, so the method returns null.
			if (commandMap.get(command).has("configuration")) {
				JSONObject commandConfig = commandMap.get("createRequest")
						.getJSONObject("configuration");
				if (commandConfig != null) {
					// Copy so the cached command configuration is not modified
					inputData = new JSONObject(commandConfig.toString());
				}
			}
			// Each remaining input key is written over any same-named configured default.
			Iterator<String> values = valueObject.keys();
			while (values.hasNext()) {
				String value = values.next();
				if ("description".equals(value)) {
					String description = valueObject.getString(value);
					// Escape first, then turn newlines into <br>; in the other order the inserted
					// tags would be escaped to &lt;br&gt;.
					description = StringEscapeUtils.escapeHtml(description);
					// Example: "a<b\nc" becomes "a&lt;b\nc" after escaping, then "a&lt;b<br>c".
					description = description.replace("\n", "<br>");
					valueObject.put(value, description);
				}
				inputData.put(value, valueObject.get(value));
			}
			// Set after the copy loop, so it replaces any requester from the configuration or the
			// input.
			inputData.put("requester", new JSONObject("{'id':" + userID + "}"));
			APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("request", null, inputData, userID, false, false, true,
					false, null, false, Boolean.valueOf(false));
			return apiRequest.er.getResultJSON(EntityOperation.ADD);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			MDHThreadLocal.setHelpdeskId(selectedPortalID);
		}
	}
	
	/**
	 * Finds the global custom function whose name equals valueObject's "name" and runs it with
	 * valueObject as "metadata", returning the script's "output". When nothing matches it returns
	 * a sendActivity message built from "dre.function.not.exists". Exceptions are printed and give
	 * null.
	 */
	public static JSONObject handleCustomCommandActions(JSONObject valueObject) {
		JSONObject customFunctionJson = new JSONObject();
		JSONObject criteria = RuleParser.getCriteriaObject("name", valueObject.getString("name"),
				0);
		// Both criteria must hold: same name and function_type "global"; " AND ".trim() passes
		// "AND".
		criteria = RuleParser.combine(criteria, RuleParser.getCriteriaObject("function_type",
				"global", 0), " AND ".trim());
		JSONObject listInfo = new JSONObject().put("search_criteria", criteria);
		APIRequest request = null;
		try {
			request = SDPAPIUtil.invokeListAPICall("custom_function", listInfo, null, null, true, false);
			if (SDPAPIUtil.isAPICallSuccessfull(request)) {
				JSONObject result = request.result.er.getResultJSON(EntityOperation.GET);
				// A result without "custom_functions" throws here and ends in the catch, so the
				// method returns null.
				JSONArray customFunctions = new JSONArray(result.get("custom_functions").toString());
				if (customFunctions.length() > 0) {
					// Only the first match is used when several functions share the name.
					customFunctionJson = (JSONObject) customFunctions.get(0);
				}
			}
			// Still empty when the list call failed or found nothing.
			if (customFunctionJson.isEmpty()) {
				SDResourceBundle bnd = new SDResourceBundle(valueObject.getLong("user_id"));
				JSONObject returnObj = new JSONObject();
				// The double asterisks mark the name as bold in the chat message; HTML escaping
				// leaves them unchanged.
				String functionName = "**" + (valueObject.getString("name")) + "**";
				functionName = StringEscapeUtils.escapeHtml(functionName);
				returnObj.put("action", "sendActivity");
				returnObj.put("type", "message");
				returnObj.put("text",
						bnd.getString("dre.function.not.exists", new Object[] { functionName }));
				return returnObj;
			}
			Long functionId = customFunctionJson.getLong("id");
			return CustomFunctionUtil
					.executeScript(functionId, new JSONObject().put("metadata", valueObject))
					.getJSONObject("output");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses a typed custom command and runs its configured custom function. Example: "weather
	 * 'Paris' 'today'" splits on quotes into ["weather ", "Paris", " ", "today"]. That gives key
	 * "weather_custom", argument1 "Paris" and argument2 "today"; the blank piece is skipped. It
	 * returns null when no such command is cached.
	 */
	public static JSONObject handleCustomCommand(String text, Long userID, HashMap<String, JSONObject> commandMap)
			throws Exception {
		String[] parts = text.split("'");
		String internalname = parts[0].trim() + "_custom";
		if (commandMap.containsKey(internalname)) {
			JSONObject value = new JSONObject();
			value.put("user_id", userID);
			if (parts.length > 1) {
				// count advances only for non-empty pieces, so argument numbers stay consecutive
				// however many blanks appear between quotes.
				int count = 1;
				for (int iterate = 1; iterate < parts.length; iterate++) {
					String argument = parts[iterate].trim();
					if (!argument.equals("")) {

						value.put("argument" + count, argument);
						count++;
					}
				}
			}
			// Throws if the cached command lacks configuration.custom_function.id; the exception
			// reaches the caller.
			Long functionId = commandMap.get(internalname)
					.getJSONObject("configuration").getJSONObject("custom_function").getLong("id");
			JSONObject responseObj = null;
			try {
				// A lookup failure is printed and treated like a missing function below.
				responseObj = CustomFunctionUtil.getCustomFunctionByID(functionId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (responseObj == null || responseObj.isEmpty()) {
				SDResourceBundle bnd = new SDResourceBundle(userID);
				JSONObject returnObj = new JSONObject();
				// The reported name comes from the command configuration, not from the function
				// lookup.
				String functionName = "**"
						+ (commandMap.get(internalname).getJSONObject("configuration")
								.getJSONObject("custom_function").getString("name"))
						+ "**";
				functionName = StringEscapeUtils.escapeHtml(functionName);
				returnObj.put("action", "sendActivity");
				returnObj.put("type", "message");
				returnObj.put("text",
						bnd.getString("dre.function.not.exists", new Object[] { functionName }));
				return returnObj;
			}

			// Exceptions from executeScript, or a result without "output", propagate to the
			// caller.
			return CustomFunctionUtil
					.executeScript(functionId, new JSONObject().put("metadata", value))
					.getJSONObject("output");
		}
		return null;
	}
	
	/**
	 * Applies the "supportGroupAction" entries from the integration configuration. "map" stores
	 * the channel JSON, with its resolved name added, as fields data under "support_group" keyed
	 * by group ID. "remove" deletes a fields-data row by its own ID, and other actions are
	 * ignored. The whole configuration object is then saved, but only when the array is present.
	 */
	public void mapSupportGroups(String serviceName, JSONObject integConfigObj) throws Exception {
		Long serviceID = integrationUtil.getIntegrationServiceID(serviceName);
		JSONArray supportGroupArray = integConfigObj.optJSONArray("supportGroupAction");
		if (supportGroupArray != null) {
			for (int i = 0; i < supportGroupArray.length(); i++) {
				JSONObject supportGroup = supportGroupArray.getJSONObject(i);
				if (supportGroup.getString("action").equals("map")) {
					Long supportGroupID = supportGroup.getLong("id");
					JSONObject channel = supportGroup.getJSONObject("channel");
					// Only msTeams resolves a real name; other services get an empty string, which
					// still passes the null check below.
					String channelName = getConversationName(channel.getString("channelID"), serviceName,
							integConfigObj);
					// Inactive groups, or channels whose name resolves to null, are skipped
					// without any error.
					if (QueueUtil.getInstance().isActiveGroup(supportGroupID) && channelName != null) {
						channel.put("name", channelName);
						integrationUtil.saveFieldsData(serviceID, "support_group", supportGroupID.toString(),
								channel.toString());
					}
				} else if (supportGroup.getString("action").equals("remove")) {
					Long fieldsDataID = supportGroup.getLong("fieldsDataID");
					integrationUtil.deleteFieldsData(fieldsDataID);
				}
			}
			integrationUtil.updateIntegrationServiceConfiguration(integConfigObj, serviceID);
		}
	}

	/**
	 * Deletes the support_group mapping for the group under this service only; nothing happens
	 * when serviceID is null.
	 */
	public void deleteSupportGroupMapping(Long supportGroupID, Long serviceID) {
		if (serviceID != null) {
			integrationUtil.deleteFieldsData(serviceID, "support_group", supportGroupID.toString());
		}
	}
	
	/**
	 * Same deletion keyed on the group ID, with -1L passed as the service argument.
	 */
	public void deleteSupportGroupMapping(Long supportGroupID) {
		integrationUtil.deleteFieldsData(-1L, "support_group", supportGroupID.toString());
	}
	
	/**
	 * Removes the service's fields-data entries whose key and value match.
	 */
	public void deleteSupportGroupMapping(String serviceName, String key, String value) {
		integrationUtil.deleteFieldsDataByValue(serviceName, key, value);
	}

	/**
	 * Only "msTeams" is resolved (through the Teams handler); every other service name yields "".
	 */
	public String getConversationName(String conversationID, String serviceName, JSONObject integConfigObj) throws Exception{
		switch (serviceName) {
		case "msTeams":
			return MicrosoftTeamsHandler.getInstance().getConversationName(conversationID, integConfigObj);
		}
		return "";
	}
	
	/**
	 * Reads the service's support_group fields data, which is keyed by group ID string. It skips
	 * groups whose queue name lookup returns null and adds supportGroupID and the site-qualified
	 * supportGroupName to each mapping object in place. It returns the mappings sorted by that
	 * name, or null when the service has no such data.
	 */
	public JSONArray getSupportGroupsMapping(String serviceName) throws Exception {
		JSONObject fieldsData = integrationUtil.getFieldsData(serviceName, "support_group");
		if (fieldsData != null) {
			ArrayList sortedList = new ArrayList();
			Iterator<String> groups = fieldsData.keys();
			while (groups.hasNext()) {
				String supportGroupID = groups.next();
				String groupName = QueueUtil.getInstance().getQueueName(new Long(supportGroupID));
				if (groupName != null) {
					Long siteID = QueueUtil.getInstance().getSiteIDForQueueID(new Long(supportGroupID));
					String queueName = QueueUtil.getInstance().getQueueNameWithSite(siteID, groupName, null);
					JSONObject mappingData = fieldsData.getJSONObject(supportGroupID);
					mappingData.put("supportGroupID", supportGroupID).put("supportGroupName",
							queueName);
					sortedList.add(mappingData);
				}
			}

			// Sorts with String.compareTo, so ordering is case-sensitive: "Zeta" comes before
			// "alpha". A failed read leaves the names at their "" defaults.
			Collections.sort(sortedList, (o1, o2) -> {
				String name1 = "";
				String name2 = "";
				String key = "supportGroupName";
				try {
					name1 = ((JSONObject) o1).getString(key);
					name2 = ((JSONObject) o2).getString(key);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return name1.compareTo(name2);
			});
			JSONArray groupsArray = new JSONArray(sortedList);
			return groupsArray;
		} else {
			return null;
		}
	}
	
	/**
	 * Fetches one request through the v3 GET API on behalf of userID.
	 */
	public JSONObject getRequest(Long requestID, Long userID) throws Exception{
		APIRequest apiRequest=SDPAPIUtil.invokeGetAPI("request", requestID, null, userID, false, false, false, null);
		return apiRequest.er.getResultJSON(EntityOperation.GET);
	}
	
	/**
	 * Forwards the event to the Teams handler only when an msTeams integration service exists;
	 * otherwise it does nothing.
	 */
	public void notifyUser(String module,Long moduleID, String event, Long userID) throws Exception {
		if(integrationUtil.getIntegrationService("msTeams")!=null) {
			MicrosoftTeamsHandler.getInstance().notifyUser(module,moduleID, event, userID);
		}
	}

	public void notifySupportGroup(String module, Long moduleID, String event, Long supportGroupID) throws Exception {
		if (integrationUtil.getIntegrationService("msTeams") != null) {
			MicrosoftTeamsHandler.getInstance().notifySupportGroup(module, moduleID, event, supportGroupID);
		}
	}

	/**
	 * Returns the enabled bot commands of a service, keyed by internal name. The cache entry
	 * "BOT_COMMANDS_MAP" maps service ID to that map and is stored with the table list
	 * ["BotCommands"]. A missing or empty map for the service triggers an API load, so a service
	 * with no enabled commands is reloaded on every call.
	 */
	public HashMap<String, JSONObject> getBotCommands(Long serviceID) throws Exception {
		HashMap<Long, HashMap> commandMap = (HashMap) CacheUtil.getFromCache("BOT_COMMANDS_MAP");
		ArrayList list = new ArrayList(1);
		list.add("BotCommands");
		// A missing or empty cache is replaced by a fresh map so the service map can be added to
		// it below.
		if (commandMap == null || commandMap.size() == 0) {
			commandMap = new HashMap<>();
			CacheUtil.addToCache("BOT_COMMANDS_MAP", commandMap, list);
		}
		HashMap<String, JSONObject> serviceCommandMap = commandMap.get(serviceID);
		if (serviceCommandMap == null || serviceCommandMap.size() == 0) {
			JSONObject searchCriteria = new JSONObject();
			searchCriteria.put("field", "service_id");
			searchCriteria.put("value", serviceID);
			searchCriteria.put("condition", "eq");
			// At most 100 commands are requested for the service.
			JSONObject listInfo = new JSONObject().put("row_count", 100).put("search_criteria",
					searchCriteria);

			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("bot_command", listInfo, null, null, Boolean.valueOf(true),
					Boolean.valueOf(false));
			JSONObject respJSON = apiRequest.er.getResultJSON(EntityOperation.GET);

			JSONArray botCommands = respJSON.getJSONArray("bot_commands");
			serviceCommandMap = new HashMap<>();

			Iterator iter = botCommands.iterator();
			while (iter.hasNext()) {
				JSONObject row = (JSONObject) iter.next();
				String command = row.getString("name");
				String internalName = row.getString("internal_name");
				String description = row.getString("description");
				Boolean isEnabled = row.getBoolean("is_enabled");
				String botCommandId = row.getString("id");
				String config = null;
				// A missing or JSON-null configuration leaves config null, and the command is
				// cached without "configuration".
				if (row.has("configuration")&&!row.isNull("configuration")) {
					config = row.getString("configuration");
				}
				// Disabled commands are left out of the map entirely.
				if (isEnabled) {
					JSONObject obj = new JSONObject()
									.put("command", command)
									.put("description", description)
									.put("internalName", internalName)
									.put("botcommandid", botCommandId);
					if ((config != null) && (!config.isEmpty())) {
						try {
							// For non-custom commands, backslashes are doubled before parsing. A
							// stored "\d" then reads back as the literal text "\d" rather than
							// failing as an invalid JSON escape. Custom command configurations are
							// parsed as stored.
							if(!internalName.contains("_custom"))
								config = config.replace("\\", "\\\\");
							// A parse failure is printed, and the command is still cached without
							// a configuration.
							obj.put("configuration", new JSONObject(config));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					serviceCommandMap.put(internalName, obj);
				}
			}
			// The cache map is read again before the service entry is inserted and the map is
			// stored back.
			commandMap = (HashMap) CacheUtil.getFromCache("BOT_COMMANDS_MAP");
			commandMap.put(serviceID, serviceCommandMap);
			CacheUtil.addToCache("BOT_COMMANDS_MAP", commandMap, list);
		}
		return serviceCommandMap;
	}
	
	/**
	 * Lists the service's commands sorted by command text for display. Technicians do not see
	 * "chat" or "endChat", and users without the CreateRequests role do not see "createRequest".
	 * Only command, description and internalName are returned, so configuration and botcommandid
	 * are left out.
	 */
	public JSONArray getBotCommandsArray(Long serviceID, Long userID) throws Exception {
		HashMap commandsMap = getBotCommands(serviceID);
		ArrayList sortedList = new ArrayList(commandsMap.values());
		Collections.sort(sortedList, (o1, o2) -> {
			String name1 = "";
			String name2 = "";
			try {
				name1 = ((JSONObject) o1).getString("command");
				name2 = ((JSONObject) o2).getString("command");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return name1.compareTo(name2);
		});
		JSONArray commandArray = new JSONArray();
		Iterator iter = sortedList.iterator();
		while (iter.hasNext()) {
			JSONObject commandObject = (JSONObject) iter.next();
			String internalName = commandObject.getString("internalName");
			if ((((ServiceDeskUtil.getInstance().isTechnicianCheck(userID))
					&& (internalName.equalsIgnoreCase("chat")
							|| internalName.equalsIgnoreCase("endChat")))
					|| ((!ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", userID)
							&& (internalName.equalsIgnoreCase("createRequest")))))) {
				continue;
			}
			commandArray.put(new JSONObject().put("command", commandObject.getString("command"))
					.put("description", commandObject.getString("description"))
					.put("internalName", internalName));
		}
		return commandArray;
	}

	/**
	 * Bulk-adds a service's default bot commands; only msTeams supplies defaults. A null serviceID
	 * does nothing, and an add failure is logged at SEVERE and swallowed.
	 */
	public void initBotCommands(Long serviceID) throws Exception{
		if(serviceID!=null) {
			String serviceName=integrationUtil.getIntegrationServiceName(serviceID);
			JSONArray commandArray=null;
			switch(serviceName) {
				case "msTeams":
					commandArray=MicrosoftTeamsHandler.getInstance().getDefaultCommands(serviceID);
					break;
			}
			if(commandArray!=null) {
				try {
					SDPAPIUtil.invokeBulkAddAPI("bot_command", null, commandArray, null,true,false,false,false,null, false,false);
				}catch(Exception e) {
					logger.log(Level.SEVERE, "Exception while adding bot command for service - {0} ", new Object[] {serviceName});
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Posts the message to the user's ongoing chat when one is cached or found. Otherwise it
	 * creates a chat: technicians link it to the given request, and other users send the first
	 * message with an optional group. It returns the added message JSON, a sendActivity or welcome
	 * reply, or null when a given request fails checkParentRequest.
	 */
	public JSONObject handleIntegrationChat(Long userID, JSONObject inputData, String serviceName) throws Exception{
		Long chatID=getIntegrationChatID(userID,serviceName);
		JSONObject chatObj=new JSONObject();
		if (chatID != null) {
			Long currentPortalID = MDHThreadLocal.getHelpdesk();
			// The user's selected portal is stored with the integration fields data, so it is read
			// on the default helpdesk; the caller's helpdesk is restored straight afterwards.
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			Long selectedPortalID = null;
			if (integrationUtil.getFieldsData(serviceName)!= null) {
				// Read from the user's entry at value.selectedPortalID, defaulting to -1 when
				// absent.
				selectedPortalID = integrationUtil.getFieldsData(serviceName, "user",
						userID.toString()).getJSONObject("value").optLong("selectedPortalID",
								-1L);
			} else {
				try {
					// Services without fields data ask the plugin handler for the portal instead;
					// a failure leaves selectedPortalID null.
					selectedPortalID = PluginHandler.getInstance().portalForPluginUserChat(serviceName, userID);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			MDHThreadLocal.setHelpdeskId(currentPortalID);
			Long chatPortalID = MDHSettings.getInstance().getHelpdeskId(chatID);
			// The message must be added on the portal that owns the chat; when that differs from
			// the selected portal, the thread switches there.
			if (!chatPortalID.equals(selectedPortalID)) {
				MDHThreadLocal.setHelpdeskId(chatPortalID);
			}

			JSONObject chatInfoObj = new JSONObject();
			chatInfoObj.put("type", "text");
			chatInfoObj.put("text", inputData.getString("message").trim());
			APIResult apiResult = SDPAPIUtil.invokeAddAPI("chat_info", "chats/" + chatID + "/messages",
					chatInfoObj, null, false, false, false, false, null, false, false).result;
			chatObj = apiResult.getResultJSON(EntityOperation.ADD);
			// After posting, the thread is set to selectedPortalID, not back to the helpdesk it
			// had on entry.
			if (!chatPortalID.equals(selectedPortalID)) {
				MDHThreadLocal.setHelpdeskId(selectedPortalID);
			}
		} else {
			if (inputData.has("request")) {
				if (WorkOrderUtil.getInstance().checkParentRequest(inputData.getLong("request")) == null) {
					return null;
				}
			}
			JSONObject inputObj = new JSONObject();
			inputObj.put("service_id", IntegrationUtil.getInstance().getServiceID(serviceName));

			// For technicians inputData must contain "request"; getLong throws otherwise.
			if ((ServiceDeskUtil.getInstance().getUserType()).equals("Technician")) {
				JSONObject reqObj = new JSONObject();
				reqObj.put("id", inputData.getLong("request"));
				JSONObject reqAssObj = new JSONObject();
				reqAssObj.put("request", reqObj);
				inputObj.put("request_chat_association", reqAssObj);
			} else {
				inputObj.put("message", inputData.getString("message"));
				if (inputData.has("group")) {
					JSONObject groupObj = new JSONObject();
					groupObj.put("id", inputData.getLong("group"));
					inputObj.put("group", groupObj);
				}
			}
			APIResult apiResult = SDPAPIUtil.invokeAddAPI("chat", "chats", inputObj, null, false, false,
					false, false, null, false, false).result;
			JSONObject result = apiResult.getResultJSON(EntityOperation.ADD);
			// On failure only the first response message is relayed back to the bot.
			if (!apiResult.er.getFinalStatus().equals(MessageType.SUCCESS)) {
				return new JSONObject().put("type", "message")
						.put("text", result.getJSONObject("response_status")
								.getJSONArray("messages").getJSONObject(0)
								.getString("message"))
						.put("action", "sendActivity");
			}
			chatID = (result.getJSONObject("chat")).getLong("id");
			// The new chat is cached for the user only if ChatUtil confirms it exists; otherwise
			// the method returns the empty chatObj.
			if (chatID != null && ChatUtil.getInstance().isChatExists(chatID)) {
				addBotChat(userID, chatID, serviceName);
				if ("msTeams".equals(serviceName)) {
					if ((ServiceDeskUtil.getInstance().getUserType()).equals("Technician")) {
						return new JSONObject().put("type", "message")
								.put("text",
										ResourcesUtil.getInstance().getLocalisedValue(userID, "api.chat.add.success"))
								.put("action", "sendActivity");
					} else {
						return new JSONObject().put("type", "message")
								.put("text", ChatUtil.getInstance().getChatWelcomeMessage())
								.put("action", "sendActivity");
					}
				} else {
					// Non-Teams services get a plain object holding only the welcome message.
					return new JSONObject().put("message",
							ChatUtil.getInstance().getChatWelcomeMessage());
				}
			}
		}
		return chatObj;
	}

	/**
	 * Returns the user's ongoing chat ID for the service, or null. The Chat table is queried only
	 * when the service has no entry in activeBotChats yet; then every ongoing chat of the service
	 * is cached by sender. Once a service has an entry, a user not in it is reported as having no
	 * chat without querying again.
	 */
	public Long getIntegrationChatID(Long userID, String serviceName) throws Exception{
		if (activeBotChats.containsKey(serviceName)) {
			if (activeBotChats.get(serviceName).containsKey(userID)) {
				return (Long) activeBotChats.get(serviceName).get(userID);
			}
		} else {
			Long serviceID = IntegrationUtil.getInstance().getIntegrationServiceID(serviceName);
			// An unknown service name gives a null ID, so nothing is loaded and the method returns
			// null.
			if (serviceID != null) {
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
				sql.addSelectColumn(Column.getColumn("Chat", "ID"));
				sql.addSelectColumn(Column.getColumn("Chat", "SERVICEID"));
				sql.addSelectColumn(Column.getColumn("Chat", "SENDERID"));
				Criteria chatCrit = new Criteria(new Column("Chat", "SERVICEID"), serviceID,
						0);
				chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "STATUS"),
						ChatUtil.getInstance().getChatStatusID("ongoing"), 0));
				sql.setCriteria(chatCrit);
				DataObject chatObj = ResourcesUtil.getInstance().get(sql);
				if (chatObj.containsTable("Chat")) {
					Iterator chatRows = chatObj.getRows("Chat");
					while (chatRows.hasNext()) {
						Row chatRow = (Row) chatRows.next();
						// Each sender keeps one chat ID; if a sender has several ongoing chats,
						// the last row read wins.
						addBotChat((Long) chatRow.get("SENDERID"), (Long) chatRow.get("ID"), serviceName);
					}
				}
			}
		}
		if (activeBotChats.containsKey(serviceName)) {
			if (activeBotChats.get(serviceName).containsKey(userID)) {
				return (Long) activeBotChats.get(serviceName).get(userID);
			}
		}
		return null;
	}
	
	/**
	 * Closes the user's cached chat through the "close" convenience operation, using the same
	 * portal selection as handleIntegrationChat. Errors are printed, and finally removes the cache
	 * entry whether or not the close succeeded. Users without a cached chat are ignored.
	 */
	public void endIntegrationChat(Long userID, String serviceName) {
		if ((this.activeBotChats.containsKey(serviceName)) && (this.activeBotChats.get(serviceName).containsKey(userID))) {
			Long chatID = (Long) this.activeBotChats.get(serviceName).get(userID);
			try {
				Long currentPortalID = MDHThreadLocal.getHelpdesk();
				MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
				Long selectedPortalID = null;
				if (integrationUtil.getFieldsData(serviceName) != null) {
					selectedPortalID = integrationUtil.getFieldsData(serviceName, "user",
							userID.toString()).getJSONObject("value").optLong("selectedPortalID",
									-1L);
				} else {
					try {
						selectedPortalID = PluginHandler.getInstance().portalForPluginUserChat(serviceName, userID);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				MDHThreadLocal.setHelpdeskId(currentPortalID);
				Long chatPortalID = MDHSettings.getInstance().getHelpdeskId(chatID);
				if (!chatPortalID.equals(selectedPortalID)) {
					MDHThreadLocal.setHelpdeskId(chatPortalID);
				}
				APIResult apiResult = SDPAPIUtil
						.invokeConvenienceOperation("chat", chatID, "chats/" + chatID + "/close", EntityOperation.UPDATE,
								null, userID, "close", null, Boolean.valueOf(true), Boolean.valueOf(true),
								Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.valueOf(false))
						.result;
				if (!chatPortalID.equals(selectedPortalID)) {
					MDHThreadLocal.setHelpdeskId(selectedPortalID);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				removeBotChat(userID,serviceName);
			}
		}
	}

	/**
	 * Records one chat per user and service; a later call for the same user replaces the earlier
	 * chat ID.
	 */
	private void addBotChat(Long sdpUserID, Long chatID, String serviceName) {
		if (this.activeBotChats.containsKey(serviceName)) {
			Map serviceChatMap = activeBotChats.get(serviceName);
			serviceChatMap.put(sdpUserID, chatID);
			activeBotChats.put(serviceName, serviceChatMap);
		} else {
			Map<Long, Long> serviceChatMap = new HashMap<>(new LRUMap(1000));
			serviceChatMap.put(sdpUserID, chatID);
			activeBotChats.put(serviceName, serviceChatMap);
		}
	}
	
	/**
	 * Nothing happens when the service has no chat map.
	 */
	public void removeBotChat(Long userID, String serviceName) {
		Map<Long, Long> serviceMap = this.activeBotChats.get(serviceName);
		if (serviceMap != null) {
			serviceMap.remove(userID);
			this.activeBotChats.put(serviceName, serviceMap);
		}
	}

	/**
	 * Delivers a chat message to whichever external application owns the chat. When the chat's
	 * service is missing or not enabled, every plugin handler with a "handler" class gets
	 * sendPluginChatMessage(Long, String, JSONObject) by reflection. Because the try wraps the
	 * loop, the first failure stops the rest. An enabled msTeams service sends through the Teams
	 * handler instead; other enabled services get nothing.
	 */
	public void sendMessageToExtApplication(Long userID, String message, Long chatID, JSONObject chatObj) throws Exception{
		HashMap chatMap = ChatUtil.getInstance().getServiceChatMap(chatID);
		String serviceName = null;
		if (chatMap != null) {
			serviceName = (String) chatMap.get("serviceName");
		}
		JSONObject serviceObject = integrationUtil.getIntegrationService(serviceName);
		if (serviceObject == null || serviceObject.optBoolean("isEnabled", false) != true) {
			try {
				JSONArray integrationArray = PluginHandler.getInstance().getAllHandlers();
				int arrayLen = integrationArray.length();
				for (int i = 0; i < arrayLen; i++) {
					JSONObject integrationObject = integrationArray.getJSONObject(i);
					if (integrationObject.has("handler")) {
						String className = integrationObject.getString("handler");
						String methodName = "sendPluginChatMessage";
						Class<?>[] chatParams = { Long.class, String.class, JSONObject.class };
						ActionForward forward = (ActionForward) PluginHandler.getInstance()
								.invokeMethodByClassName(className, methodName, chatParams, userID, message, chatObj);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if ("msTeams".equals(serviceName)) {
				MicrosoftTeamsHandler.getInstance().sendChatMessage(userID, message, chatObj);
			}
		}
	}
	
	/**
	 * Sets ISENABLED on the BotCommands row with this ID directly in the database.
	 */
	public void toggleBotCommand(Long botCommandID, boolean isEnabled) throws Exception {
		UpdateQueryImpl updateQuery = new UpdateQueryImpl("BotCommands");
		updateQuery.setCriteria(new Criteria(new Column("BotCommands","BOTCOMMANDID"), botCommandID, 0));
		updateQuery.setUpdateColumn("ISENABLED", isEnabled);
		ResourcesUtil.getInstance().update(updateQuery);
	}

}
