package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.collections.LRUMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton holding chat settings helpers. Protected members let a subclass registered under
 * SDP_API_CHAT_UTIL replace the table list, queue map and site map.
 */
public class ChatUtil {
	private NotificationUtil notifUtil=null;
	private ResourcesUtil resutil=null;
	private ChannelUtil channelutil=null;
	private ServiceDeskUtil sdUtil=null;
	private TechnicianAvailabilityUtil techUtil=null;
	private static ChatUtil instance = null;
	private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
	private JSONObject displayObj = new JSONObject();
	private Map<Long,HashMap> activeChats; 
	
	protected ChatUtil() {
		try {
			// LRUMap drops the least recently used entry once 1000 chats are held. The
			// synchronized wrapper serialises access from concurrent callers.
			activeChats =  Collections.synchronizedMap(new LRUMap(1000));
			resutil=ResourcesUtil.getInstance();
			sdUtil=ServiceDeskUtil.getInstance();
			notifUtil=NotificationUtil.getInstance();
			channelutil=ChannelUtil.getInstance();
			techUtil=TechnicianAvailabilityUtil.getInstance();

			// Maps stored parameter names to their display keys
			displayObj.put("IS_CHAT_ENABLED", "is_enabled");
			displayObj.put("WELCOME_CHAT_MESSAGE", "welcome_message");
			displayObj.put("MISSED_CHAT_MESSAGE", "missed_message");
			displayObj.put("CHAT_WAIT_TIME", "wait_time");
			displayObj.put("TRANSFER_CHAT_MESSAGE", "transfer_message");
			displayObj.put("AUTO_REQUEST_CREATION","auto_req_creation" );	
			displayObj.put("NEW_REQ_CHAT_ENABLED","new_req_chat_enabled" );
			displayObj.put("IS_EXT_CHAT_ENABLED","is_ext_chat_enabled" );
			displayObj.put("CHAT_INC_EXC_CRIT","include_exclude_criteria" );	
			displayObj.put("IS_REQUESTER_CHAT_ENABLED","is_requester_chat_enabled" );	
			displayObj.put("ALLOW_NEW_REQ_CHAT", "allow_new_req_chat");
			displayObj.put("AUTO_TECH_ASSIGN", "auto_tech_assign");
			displayObj.put("MANDATE_SUPPORT_GROUP", "mandate_support_group");	
			displayObj.put("IS_TECH_CHAT_ENABLED","is_tech_chat_enabled" );				
			displayObj.put("IS_COLLABORATORS_CHAT_ENABLED", "is_collaborators_chat_enabled");
			displayObj.put("MISSED_CHAT_NOTIFICATION", "missed_chat_notification");
			
		}
		catch (Exception e) {
		}
	}

	/**
	 * A util class registered under SDP_API_CHAT_UTIL is preferred. Plain ChatUtil is used only
	 * when that lookup fails or yields null.
	 */
	public static ChatUtil getInstance() {
		if (ChatUtil.instance == null) {
			try {
				ServiceDeskUtil.getInstance();
				instance=(ChatUtil) ServiceDeskUtil.getUtilClassInstance("SDP_API_CHAT_UTIL", null);
			}
			catch (Exception e) {
				e.printStackTrace();

			}
			if(instance==null) {
				instance = new ChatUtil();
			}
		}
		return ChatUtil.instance;
	}
	
	/**
	 * Tables whose rows make up the cached settings object. They are passed to CacheUtil together
	 * with it.
	 */
	protected ArrayList getTablesList(){
		ArrayList list  = new ArrayList();
		list.add("Chat_Settings");
		list.add("Chat_Exclude_Groups");
		list.add("Chat_Exclude_Sites");
		list.add("Chat_Exclude_Techs");
		list.add("Chat_Exclude_UserGroups");
		return list;
    }
	
	/**
	 * Returns the cached settings, building and caching them on a miss. If the build failed, the
	 * object has no chat_settings key and is returned as is.
	 */
	public JSONObject getChatSettingsObj() throws Exception 
	{
				
		JSONObject chatSettingsObj =(JSONObject) CacheUtil.getFromCache("CHATSETTINGS_OBJECT");

		try
		{
			if(chatSettingsObj == null) 
			{

				chatSettingsObj=buildChatSettingsObj();
				ArrayList list =  getTablesList();
				CacheUtil.addToCache("CHATSETTINGS_OBJECT", chatSettingsObj, list);
			}

			// external_chat is recomputed on every call, cache hit or not, so the snippet never
			// comes from the cached copy.
			if ( chatSettingsObj.has("chat_settings") ) {
				JSONObject newChatObj = chatSettingsObj.getJSONObject("chat_settings");
				newChatObj.put("external_chat", getExternalChatSnippet());
				chatSettingsObj.put("chat_settings", newChatObj);
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		return chatSettingsObj;
	}

	/**
	 * Builds {"chat_settings": {...}} from Chat_Settings and the four exclude tables. Any
	 * exception stops the build and leaves the returned object empty.
	 */
	protected JSONObject buildChatSettingsObj() {
		
		JSONObject chatSettingsObj =new JSONObject();
		try {
			JSONObject chatObj = new JSONObject();
			DataObject dataObject=null;
			DataObject groupObject=null;
			DataObject techObject=null;
			DataObject userGroupObject=null;
			DataObject siteObject=null;
			Row row=null;
			Iterator iter=null;
			String parameter;
			String value;
			boolean is_default_site_added = false;
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat_Settings"));
			sql.addSelectColumn(Column.getColumn("Chat_Settings", "*"));
			dataObject = resutil.get(sql);
			iter=dataObject.getRows("Chat_Settings");
			while(iter.hasNext()){
				row=(Row)iter.next();
				parameter =(String)row.get("PARAMETER");
				value =(String)row.get("VALUE");				
				// This flag is kept out of chatObj. It is turned into a pseudo-site with id -1 in
				// exclude_include_sites below.
				if(("IS_DEFAULT_SITE_ADDED").equals(parameter)) {
					is_default_site_added = Boolean.parseBoolean(value);
				}
				else {
					chatObj.put(displayObj.getString(parameter), value);
				}
			}			
			// Same EXCLUDE default that addChatSettingsMissingFields stores when CHAT_INC_EXC_CRIT
			// is absent.
			if (!chatObj.has("include_exclude_criteria")) {
				chatObj.put("include_exclude_criteria", "EXCLUDE");
			}
			chatObj = addMissedParameters(chatObj);
			
			JSONArray groupArray = new JSONArray();
			SelectQueryImpl sql_group = new SelectQueryImpl(Table.getTable("Chat_Exclude_Groups"));
			sql_group.addSelectColumn(Column.getColumn("Chat_Exclude_Groups", "QUEUEID"));
			groupObject = resutil.get(sql_group);
			DataObject allQueuesDObj = ServiceDeskUtil.getInstance().getAllQueuesDOFromCache();
			Iterator group_iter= null;
			Row groupRow = null;
			Criteria groupCrit = null;
			if (groupObject.containsTable("Chat_Exclude_Groups")) {				
				HashMap hash = getAllQueueMap();
				group_iter = groupObject.getRows("Chat_Exclude_Groups");				
				while(group_iter.hasNext()) {
					row = (Row)group_iter.next();
					Long queueId = (Long)row.get("QUEUEID");
					JSONObject groupObj = new JSONObject();
					groupCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, 0);
					// Assumes every excluded queue still has a row in the cached QueueDefinition
					// data. groupRow is used without a null check.
					groupRow = allQueuesDObj.getRow("QueueDefinition", groupCrit);
					Long siteId = (Long) groupRow.get("SITEID");
					// A queue with no site gets siteid -1, the same id the default-site entry
					// uses. Example: queue 5 with SITEID null gives {"id":5,"siteid":-1}.
					if (siteId == null) {
						siteId = -1L;
					}
					groupObj.put("id", queueId);
					groupObj.put("siteid", siteId);
					// If the queue is missing from the map, put with a null value leaves the
					// "name" key out of this entry.
					groupObj.put("name", hash.get(queueId));
					groupArray.put(groupObj);
				}
			}
			
			chatObj.put("exclude_include_groups", groupArray);

			
			JSONArray sitesArray = new JSONArray();
			SelectQueryImpl sql_sites = new SelectQueryImpl(Table.getTable("Chat_Exclude_Sites"));
			sql_sites.addSelectColumn(Column.getColumn("Chat_Exclude_Sites", "SITEID"));
			sql_sites.addSelectColumn(Column.getColumn("Chat_Exclude_Sites", "ID"));
			siteObject = resutil.get(sql_sites);
			if (siteObject.containsTable("Chat_Exclude_Sites")) {
				Map allSitesMap = getAllSiteMap();
				Iterator sites_iter = siteObject.getRows("Chat_Exclude_Sites");				
				while(sites_iter.hasNext()) {
					row = (Row)sites_iter.next();
					Long siteId = (Long)row.get("SITEID");				
					JSONObject siteObj = new JSONObject();
					siteObj.put("id", siteId);
					siteObj.put("name", allSitesMap.get(siteId));
					sitesArray.put(siteObj);
				}
			}
			// The default site is appended after the stored sites. Its name is resolved in the
			// locale of the user who triggers the build.
			if (is_default_site_added) {
				JSONObject siteObj = new JSONObject();
				siteObj.put("id", -1L);
				Locale locale = ResourcesUtil.getInstance().getLocale(sdUtil.getUserId());
				SDResourceBundle bnd = new SDResourceBundle(locale);
				siteObj.put("name", bnd.getString("sdp.admin.technician.addtechnician.nosite"));
				sitesArray.put(siteObj);
			}
			chatObj.put("exclude_include_sites", sitesArray);
			
			JSONArray techArray = new JSONArray();
			SelectQueryImpl sql_techs = new SelectQueryImpl(Table.getTable("Chat_Exclude_Techs"));
			sql_techs.addSelectColumn(Column.getColumn("Chat_Exclude_Techs", "*"));
			techObject = resutil.get(sql_techs);
			if (techObject.containsTable("Chat_Exclude_Techs")) {
				Hashtable techTable = sdUtil.getAllTechnician();
				Iterator techs_iter = techObject.getRows("Chat_Exclude_Techs");				
				while(techs_iter.hasNext()) {
					row = (Row)techs_iter.next();
					Long userId = (Long)row.get("TECHNICIANID");					
					JSONObject techObj = new JSONObject();
					techObj.put("id", userId);
					techObj.put("name", techTable.get(userId));
					techArray.put(techObj);
				}
			}			
			chatObj.put("exclude_include_technicians", techArray);
			// Also set on every read by getChatSettingsObj, which replaces this value.
			chatObj.put("external_chat", getExternalChatSnippet());
			
			JSONArray userGroupArray = new JSONArray();
			SelectQueryImpl sql_user_group = new SelectQueryImpl(Table.getTable("Chat_Exclude_UserGroups"));
			sql_user_group.addSelectColumn(Column.getColumn("Chat_Exclude_UserGroups", "*"));
			userGroupObject = resutil.get(sql_user_group);
			if (userGroupObject.containsTable("Chat_Exclude_UserGroups")) {
				Iterator user_group_iter = userGroupObject.getRows("Chat_Exclude_UserGroups");				
				while(user_group_iter.hasNext()) {
					row = (Row)user_group_iter.next();
					Long userGroupid = (Long)row.get("USER_GROUPID");
					JSONObject userGroupObj = new JSONObject();					
					userGroupObj.put("id", userGroupid);
					userGroupObj.put("name", UserGroupUtil.getInstance().getUserGroupName(userGroupid));
					userGroupArray.put(userGroupObj);
				}
			}			
			chatObj.put("exclude_include_user_groups", userGroupArray);
			chatSettingsObj.put("chat_settings", chatObj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
				
		return chatSettingsObj;
	}
	
	protected HashMap getAllQueueMap() throws Exception {
		return QueueUtil.getInstance().getAllQueuesWithSite();
	}
	
	protected Map getAllSiteMap() throws Exception {
		return sdUtil.getAllSite(false);
	}
	
	/**
	 * Matches the 16 parameter entries in displayObj. Keep the two in step when a setting is
	 * added.
	 */
	public int getChatSettingTotalCount() {
		return 16;
	}
	
	/**
	 * Same queue data as the build, but the site id is nested as {"site":{"id":...}} instead of a
	 * flat "siteid". Queues without a site get -1.
	 */
	public JSONArray getChatSettingsGroups() {
		JSONArray groupArray = new JSONArray();
		try {
			SelectQueryImpl sql_group = new SelectQueryImpl(Table.getTable("Chat_Exclude_Groups"));
			sql_group.addSelectColumn(Column.getColumn("Chat_Exclude_Groups", "QUEUEID"));
			DataObject groupObject = resutil.get(sql_group);
			DataObject allQueuesDObj = ServiceDeskUtil.getInstance().getAllQueuesDOFromCache();
			Row row = null;
			if (groupObject.containsTable("Chat_Exclude_Groups")) {
				HashMap hash = QueueUtil.getInstance().getAllQueuesWithSite();
				Iterator group_iter = groupObject.getRows("Chat_Exclude_Groups");
				Row groupRow = null;
				Criteria groupCrit = null;
				while(group_iter.hasNext()) {
					row = (Row)group_iter.next();
					Long queueId = (Long)row.get("QUEUEID");
					JSONObject groupObj = new JSONObject();
					groupCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, 0);
					groupRow = allQueuesDObj.getRow("QueueDefinition", groupCrit);
					Long siteId = (Long) groupRow.get("SITEID");
					if (siteId == null) {
						siteId = -1L;
					}
					groupObj.put("id", queueId);
					groupObj.put("site", new JSONObject().put("id", siteId));
					groupObj.put("name", hash.get(queueId));
					groupArray.put(groupObj);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return groupArray;
	}
	
	public JSONArray getChatSettingsUserGroups() {
		JSONArray userGroupArray = new JSONArray();
		try {
			SelectQueryImpl sql_user_group = new SelectQueryImpl(Table.getTable("Chat_Exclude_UserGroups"));
			sql_user_group.addSelectColumn(Column.getColumn("Chat_Exclude_UserGroups", "ID"));
			sql_user_group.addSelectColumn(Column.getColumn("Chat_Exclude_UserGroups", "USER_GROUPID"));
			DataObject userGroupObject = resutil.get(sql_user_group);
			Row row = null;
			if (userGroupObject.containsTable("Chat_Exclude_UserGroups")) {
				Iterator user_group_iter = userGroupObject.getRows("Chat_Exclude_UserGroups");				
				while(user_group_iter.hasNext()) {
					row = (Row)user_group_iter.next();
					Long userGroupid = (Long)row.get("USER_GROUPID");
					JSONObject userGroupObj = new JSONObject();					
					userGroupObj.put("id", userGroupid);
					userGroupObj.put("name", UserGroupUtil.getInstance().getUserGroupName(userGroupid));
					userGroupArray.put(userGroupObj);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return userGroupArray;
	}
	
	public JSONArray getChatSettingsTechs() {
		JSONArray techArray = new JSONArray();
		try {
			SelectQueryImpl sql_techs = new SelectQueryImpl(Table.getTable("Chat_Exclude_Techs"));
			sql_techs.addSelectColumn(Column.getColumn("Chat_Exclude_Techs", "ID"));
			sql_techs.addSelectColumn(Column.getColumn("Chat_Exclude_Techs", "TECHNICIANID"));
			DataObject techObject = resutil.get(sql_techs);
			Row row = null;
			if (techObject.containsTable("Chat_Exclude_Techs")) {
				Hashtable techTable = sdUtil.getAllTechnician();
				Iterator techs_iter = techObject.getRows("Chat_Exclude_Techs");				
				while(techs_iter.hasNext()) {
					row = (Row)techs_iter.next();
					Long userId = (Long)row.get("TECHNICIANID");					
					JSONObject techObj = new JSONObject();
					techObj.put("id", userId);
					techObj.put("name", techTable.get(userId));
					techArray.put(techObj);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return techArray;
	}
	
	/**
	 * Only the exact string "true" adds the default-site entry (id -1). A null argument throws
	 * inside the try, so the stored sites gathered so far are returned.
	 */
	public JSONArray getChatSettingsSites(String is_default_site_added) {
		JSONArray sitesArray = new JSONArray();
		try {
			SelectQueryImpl sql_sites = new SelectQueryImpl(Table.getTable("Chat_Exclude_Sites"));
			sql_sites.addSelectColumn(Column.getColumn("Chat_Exclude_Sites", "SITEID"));
			sql_sites.addSelectColumn(Column.getColumn("Chat_Exclude_Sites", "ID"));
			DataObject siteObject = resutil.get(sql_sites);
			Row row = null;
			if (siteObject.containsTable("Chat_Exclude_Sites")) {
				Map allSitesMap = sdUtil.getAllSite(false);
				Iterator sites_iter = siteObject.getRows("Chat_Exclude_Sites");
				while(sites_iter.hasNext()) {
					row = (Row)sites_iter.next();
					Long siteId = (Long)row.get("SITEID");				
					JSONObject siteObj = new JSONObject();
					siteObj.put("id", siteId);
					siteObj.put("name", allSitesMap.get(siteId));
					sitesArray.put(siteObj);
				}
			}
			if (is_default_site_added.equals("true")) {
				JSONObject siteObj = new JSONObject();
				siteObj.put("id", -1L);
				Locale locale = ResourcesUtil.getInstance().getLocale(sdUtil.getUserId());
				SDResourceBundle bnd = new SDResourceBundle(locale);
				siteObj.put("name", bnd.getString("sdp.admin.technician.addtechnician.nosite"));
				sitesArray.put(siteObj);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return sitesArray;
	}
	
	public JSONArray getChatSettingsAccounts() throws Exception{
		return null;
	}
	
	/**
	 * data holds {parameter, value} pairs. A repeated parameter keeps its last value. Only
	 * parameters absent from data get a Chat_Settings row, and all new rows are stored in one add
	 * call.
	 */
	public void addChatSettingsMissingFields(JSONObject[] data) {
		JSONObject dataJson = new JSONObject();
		try {
			DataObject exclude_obj = null;
			Row row = null;
			for(JSONObject it:data){
				// getString throws if an element lacks parameter or value. In that case nothing is
				// added.
				dataJson.put(it.getString("parameter"), it.getString("value"));
			}
			exclude_obj = DataAccessUtil.getInstance().constructDataObject();
			// Requester, technician and collaborator chat default to the current IS_CHAT_ENABLED
			// value. If IS_CHAT_ENABLED is also absent, getString throws and no row is stored.
			if(!dataJson.has("IS_REQUESTER_CHAT_ENABLED")) {
				row = new Row("Chat_Settings");
				row.set("VALUE", dataJson.getString("IS_CHAT_ENABLED"));
				row.set("PARAMETER", "IS_REQUESTER_CHAT_ENABLED");
				row.set("DESCRIPTION", "Whether requester chat is enabled or not");
				exclude_obj.addRow(row);
			}
			if(!dataJson.has("AUTO_REQUEST_CREATION")) {
				row = new Row("Chat_Settings");
				row.set("VALUE", "false");
				row.set("PARAMETER", "AUTO_REQUEST_CREATION");
				row.set("DESCRIPTION", "Allowed auto request creation or not");
				exclude_obj.addRow(row);
			}
			if(!dataJson.has("AUTO_TECH_ASSIGN")) {
				row = new Row("Chat_Settings");
				row.set("VALUE", "false");
				row.set("PARAMETER", "AUTO_TECH_ASSIGN");
				row.set("DESCRIPTION", "Allowed auto tech assign or not");
				exclude_obj.addRow(row);
			}
			if(!dataJson.has("ALLOW_NEW_REQ_CHAT")) {
				row = new Row("Chat_Settings");
				row.set("VALUE", "true");
				row.set("DESCRIPTION", "Whether new request chat is enabled or not");
				row.set("PARAMETER", "ALLOW_NEW_REQ_CHAT");
				exclude_obj.addRow(row);
			}
			if(!dataJson.has("MANDATE_SUPPORT_GROUP")) {
				row = new Row("Chat_Settings");
				row.set("VALUE", "false");
				row.set("DESCRIPTION", "Mandate support group while intiating a new chat");
				row.set("PARAMETER", "MANDATE_SUPPORT_GROUP");
				exclude_obj.addRow(row);
			}
			if(!dataJson.has("IS_TECH_CHAT_ENABLED")) {
				row = new Row("Chat_Settings");
				row.set("VALUE", dataJson.getString("IS_CHAT_ENABLED"));
				row.set("DESCRIPTION", "Whether technician chat is enabled or not");
				row.set("PARAMETER", "IS_TECH_CHAT_ENABLED");
				exclude_obj.addRow(row);
			}
			if(!dataJson.has("IS_COLLABORATORS_CHAT_ENABLED")) {
				row = new Row("Chat_Settings");
				row.set("VALUE", dataJson.getString("IS_CHAT_ENABLED"));
				row.set("DESCRIPTION", "Whether collaborators chat is enabled or not");
				row.set("PARAMETER", "IS_COLLABORATORS_CHAT_ENABLED");
				exclude_obj.addRow(row);
			}
			if(!dataJson.has("CHAT_INC_EXC_CRIT")) {
				row = new Row("Chat_Settings");
				row.set("VALUE", "EXCLUDE");
				row.set("DESCRIPTION", "Whether to include or exclude chat");
				row.set("PARAMETER", "CHAT_INC_EXC_CRIT");
				exclude_obj.addRow(row);
			}
			if(!dataJson.has("IS_EXT_CHAT_ENABLED")) {
				row = new Row("Chat_Settings");
				row.set("VALUE", "false");
				row.set("DESCRIPTION", "Whether to load SDP chat as an external widget or not");
				row.set("PARAMETER", "IS_EXT_CHAT_ENABLED");
				exclude_obj.addRow(row);
			}
			if(!dataJson.has("IS_DEFAULT_SITE_ADDED")) {
				row = new Row("Chat_Settings");
				row.set("VALUE", false);
				row.set("DESCRIPTION", "Whether default site is selected or not");
				row.set("PARAMETER", "IS_DEFAULT_SITE_ADDED");
				exclude_obj.addRow(row);
			}
			if(!dataJson.has("MISSED_CHAT_NOTIFICATION")) {
				row = new Row("Chat_Settings");
				row.set("VALUE", false);
				row.set("DESCRIPTION", "Whether missed chat notification has to be sent or not");
				row.set("PARAMETER", "MISSED_CHAT_NOTIFICATION");
				exclude_obj.addRow(row);
			}
			resutil.add(exclude_obj);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes the current Chat_Settings rows along with the input to addExcludedDetails. The system
	 * log entry under userId is written only if that call returns normally. On an exception an
	 * empty object is returned.
	 */
	public JSONObject addChatSettings(JSONArray inputData,Long userId) throws Exception {
		JSONObject returnObj = new JSONObject();
		try {
			DataObject dataObject=null;
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat_Settings"));
			sql.addSelectColumn(Column.getColumn("Chat_Settings", "*"));
			dataObject=resutil.get(sql);
			returnObj = addExcludedDetails(inputData, dataObject);
			
			sdUtil.populateSystemLog("Chat","Chat Settings","Chat Settings Updated","",2,2,userId);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return returnObj;
	}
}
