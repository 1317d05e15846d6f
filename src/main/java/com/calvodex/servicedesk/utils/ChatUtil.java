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
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Channel;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.sdpapi.notification.SDPAPIMobileDeviceUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpSession;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Singleton holding chat settings helpers. Protected members let a subclass registered under
 * SDP_API_CHAT_UTIL replace the table list, queue map and site map.
 */
@SuppressWarnings("unchecked")
public class ChatUtil {
	/**
	 * Both helpers start as null and must be assigned before any method that uses them runs.
	 */
	private NotificationUtil notifUtil=null;
	private ResourcesUtil resutil=null;
	private ChannelUtil channelutil=null;
	/**
	 * Used without null checks by several methods, so it must be set before they run.
	 */
	private ServiceDeskUtil sdUtil=null;
	private TechnicianAvailabilityUtil techUtil=null;
	private static ChatUtil instance = null;
	private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
	private JSONObject displayObj = new JSONObject();
	/**
	 * In-memory chat state keyed by chat id. Each map holds "status", "users" (user ids as
	 * strings), "chat_entity", "serviceName" and, for normal chats, "sender_id".
	 */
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

    
    
    /**
     * Entries are read last to first, so if one parameter appears twice the earlier entry is
     * applied last and its rows are kept. Parameters with other names are ignored. Each key in the
     * returned object appears only when at least one submitted id survived filtering.
     */
    protected JSONObject addExcludedDetails(JSONArray inputData,DataObject dataObject) throws Exception{
    	JSONObject returnObj = new JSONObject();
    	String method = "";
    	int i;
    	for(i=inputData.length()-1;i>-1;i--){
			method = inputData.getJSONObject(i).getString("parameter");
			if("EXCLUDE_INCLUDE_GROUPS".equals(method)){
				// The table is always cleared first. An empty value array therefore leaves no
				// exclusions for this parameter.
				deleteTableRows("Chat_Exclude_Groups","QUEUEID");
				JSONArray groupArray = new JSONArray(inputData.getJSONObject(i).getString("value"));
				int size = groupArray.length();
				if(size > 0){
					Hashtable groupTable = WorkOrderUtil.getInstance().groupDefinition();
					JSONArray newGroupArray = new JSONArray();
					JSONArray returnGroupArray = new JSONArray();
					for(int j=0;j<size;j++){
						JSONObject obj = groupArray.getJSONObject(j);
						Long groupId = obj.getLong("id");
						// Ids missing from the current group definitions are dropped. Neither the
						// stored rows nor the returned list include them.
						if(groupTable.containsKey(groupId)){
							newGroupArray.put(groupId);
							returnGroupArray.put(obj);
						}
					}
					size = newGroupArray.length();
					if(size > 0){
						addTableRows("Chat_Exclude_Groups","QUEUEID",newGroupArray,size);
						returnObj.put("GroupArray",returnGroupArray);
					}
				}
			}else if("EXCLUDE_INCLUDE_TECHNICIANS".equals(method)){
				deleteTableRows("Chat_Exclude_Techs","TECHNICIANID");
				JSONArray techArray = new JSONArray(inputData.getJSONObject(i).getString("value"));
				int size = techArray.length();
				ArrayList exclude_include_tech_list = new ArrayList();
				if(size > 0 )
				{
					// Only ids present in the full technician table are stored and echoed back.
					Hashtable allTechTable = sdUtil.getAllTechnician();
					JSONArray newTechArray = new JSONArray();
					JSONArray returnTechArray = new JSONArray();
					for(int j=0;j<size;j++){
						JSONObject obj = techArray.getJSONObject(j);
						Long techId = obj.getLong("id");
						if(allTechTable.containsKey(techId)){
							newTechArray.put(techId);
							exclude_include_tech_list.add(techId);
							returnTechArray.put(obj);
						}
					}
					size = newTechArray.length();
					if(size > 0){
						addTableRows("Chat_Exclude_Techs","TECHNICIANID",newTechArray,size);
						returnObj.put("Techs",returnTechArray);
					}
				}	
				
			}else if("EXCLUDE_INCLUDE_SITES".equals(method)){
				deleteTableRows("Chat_Exclude_Sites","SITEID");
				JSONArray siteArray = new JSONArray(inputData.getJSONObject(i).getString("value"));
				int size = siteArray.length();
				if(size > 0 )
				{
					JSONArray newSiteArray = new JSONArray();
					JSONArray returnSiteArray = new JSONArray();
					// Sites are checked against getAllSite(false). An id missing from that map is
					// dropped.
					Map allSitesMap = sdUtil.getAllSite(false);
					for(int j=0;j<size;j++){
						JSONObject obj = siteArray.getJSONObject(j);
						Long siteId = obj.getLong("id");
						if(allSitesMap.containsKey(siteId)){
							newSiteArray.put(siteId);
							returnSiteArray.put(obj);
						}
					}
					size = newSiteArray.length();
					if(size > 0){
						addTableRows("Chat_Exclude_Sites","SITEID",newSiteArray,size);
						returnObj.put("sites",returnSiteArray);
					}
				}	
				
			}else if("EXCLUDE_INCLUDE_USER_GROUPS".equals(method)){
				deleteTableRows("Chat_Exclude_UserGroups","USER_GROUPID");	
				JSONArray userGroupArray = new JSONArray(inputData.getJSONObject(i).getString("value"));
				int size = userGroupArray.length();
				if(size > 0 )
				{
					ArrayList userGroupList = UserGroupUtil.getInstance().getUserGroupList();
					JSONArray newUserGroupArray = new JSONArray();
					JSONArray returnUserGroupArry = new JSONArray();
					for(int j=0;j<size;j++){
						JSONObject obj = userGroupArray.getJSONObject(j);
						Long userGroupId = obj.getLong("id");
						// The ids come back as Long values, so the list must hold Long values for
						// contains to match.
						if(userGroupList.contains(userGroupId)){
							newUserGroupArray.put(userGroupId);
							returnUserGroupArry.put(obj);
						}
					}
					size = newUserGroupArray.length();
					if(size > 0){
						addTableRows("Chat_Exclude_UserGroups","USER_GROUPID",newUserGroupArray,size);
						returnObj.put("userGroup",returnUserGroupArry);
					}
				}	
				
			}
		}	
    	return returnObj;
    }

    
	/**
	 * A failed delete is only printed, so a caller's following addTableRows call still runs on a
	 * table that may keep old rows.
	 */
	protected void deleteTableRows(String tableName, String columnName) throws Exception{
		try{
			// comparison 1 against null matches every row with a value in the column
			Criteria del_crit =new Criteria(Column.getColumn(tableName,columnName),null,1);
			resutil.delete(del_crit);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	

	/**
	 * Only the first size entries of the array are read. A row that cannot be built is skipped
	 * silently, and the rest are still added in one call.
	 */
	protected void addTableRows(String tableName, String columnName,JSONArray array,int size) throws Exception {
		DataObject exclude_obj = DataAccessUtil.getInstance().constructDataObject();
		for(int i=0;i<size;i++){
			Long id = array.getLong(i);
			try{
				Row row = new Row(tableName);
				row.set(columnName, id);
				exclude_obj.addRow(row);
			}catch(Exception e){}
		}
		resutil.add(exclude_obj);	
	}

	
	
	public JSONObject getChatSummaryObj() throws Exception {
		JSONObject chatSummaryObj = new JSONObject();
		JSONObject chatObj = new JSONObject();
		// Each count is returned as a string. A failed lookup yields "0".
		chatObj.put("ongoing", (getChatStatusSize(getChatStatusID("ongoing"),"ongoing"))) ;
		chatObj.put("unpicked", (getChatStatusSize(getChatStatusID("unpicked"),"unpicked"))) ;
		chatObj.put("missed", (getChatStatusSize(getChatStatusID("missed"),"missed"))) ;
		chatSummaryObj.put("summary", chatObj);
		return chatSummaryObj;
	}

	
	private String getChatStatusSize(Long statusId,String chatType) throws Exception {
		int size=0;
		try{
			SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("Chat"));
			Criteria chatCrit = new Criteria(Column.getColumn("Chat","STATUS"),statusId, 0);
			// Only requester chats are counted.
			chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat","CHAT_ENTITY"), getChatEntityNumber("requester_chat"), 0));
			Column c = Column.getColumn("Chat","STATUS").count();
			c.setColumnName("STATUS");
			if("unpicked".equals(chatType)){
		    	// For unpicked chats, START is compared against a cutoff of now minus the wait
		    	// time. For example, 1,000,000 minus a 60,000 wait gives 940,000.
		    	long time = new Long(System.currentTimeMillis()) - getChatWaitTime();
		    	chatCrit = chatCrit.and(new Criteria(new Column("Chat", "START"), Long.valueOf(time), 5));
			}
			sqlImpl.setCriteria(chatCrit);
			sqlImpl.addSelectColumn(c);
			CVTableModelImpl model = SelectQueryUtil.getInstance().getTableModel(sqlImpl);
			if(model!=null){
				// The single selected column is the count aliased as STATUS, read from row 0.
				Object obj = model.getValueAt(0,0);
				size = ((Integer) obj);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return Integer.toString(size);
	}

	
	public Long getChatStatusID(String chatType) throws Exception {
		// The states table is cached under CHATSTATES_LIST, keyed to ChatStates, and loaded on a
		// miss. getChatStatusName(Long) shares this key, so both must load the same content.
		DataObject chatStatesObj = (DataObject) CacheUtil.getFromCache("CHATSTATES_LIST");
		if(chatStatesObj == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChatStates")); 
			sql.addSelectColumn(Column.getColumn("ChatStates", "*"));
			chatStatesObj = DataAccessUtil.getInstance().get(sql);
			ArrayList list = new ArrayList(1); 
		    list.add("ChatStates"); 
		    CacheUtil.addToCache("CHATSTATES_LIST", chatStatesObj, list);
		}
		if((chatStatesObj!=null) && chatStatesObj.containsTable("ChatStates")){
			// An unrecognised chatType maps to "Running", so it returns the Running id rather than
			// null.
			Criteria crit = new Criteria(new Column("ChatStates", "STATUS"), getChatStatusType(chatType), 2, false);
			Row row = chatStatesObj.getRow("ChatStates", crit);
			if(row!=null){
				Long statusId = (Long) row.get("ID");
				return statusId;
			}
		}
		// Null is returned when the states cannot be loaded or no row matches.
		return null;
	}

	
	private String getChatStatusName(Long statusId) throws Exception {
		DataObject chatStatesObj = (DataObject) CacheUtil.getFromCache("CHATSTATES_LIST");
		if(chatStatesObj == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChatStates")); 
			sql.addSelectColumn(Column.getColumn("ChatStates", "*"));
			chatStatesObj = DataAccessUtil.getInstance().get(sql);
			ArrayList list = new ArrayList(1); 
		    list.add("ChatStates"); 
		    CacheUtil.addToCache("CHATSTATES_LIST", chatStatesObj, list);
		}
		if((chatStatesObj!=null) && chatStatesObj.containsTable("ChatStates")){
			Criteria crit = new Criteria(new Column("ChatStates", "ID"), statusId, 0);
			Row row = chatStatesObj.getRow("ChatStates", crit);
			if(row!=null){
				String status = (String) row.get("STATUS");
				return status;
			}
		}
		return null;
	}

	
	/**
	 * Any other value, including null, returns "Running". This includes "Archived" and "Trashed".
	 */
	public String getChatStatusName(String chatType){
		if("Running".equals(chatType)){
            return "ongoing";
        }else if("New".equals(chatType)){
            return "unpicked";
        }else if("Dropped".equals(chatType)){
            return "missed";
        }else if("Completed".equals(chatType)){
        	return "completed";
        }
		return "Running";
	}

	
	private String getChatStatusType(String chatType){
		if("ongoing".equals(chatType)){
            return "Running";
        }else if("unpicked".equals(chatType)){
            return "New";
        }else if("missed".equals(chatType)){
            return "Dropped";
        }else if("completed".equals(chatType)){
        	return "Completed";
        }else if("archived".equals(chatType)){
        	return "Archived";
        }else if("trashed".equals(chatType)){
        	return "Trashed";
        }
		return "Running";
	}

	
	

	public Criteria getChatTimeCriteria(String chatType, String column) throws Exception{
		Criteria chatTimeCrit=null;
		// Returns null when no date range exists for chatType. Otherwise index 0 is the lower
		// bound and index 1 the upper bound.
		ArrayList dateList = ReportUtil.getInstance().getFromToDate(chatType);
		if(dateList!=null){
			chatTimeCrit = new Criteria(new Column("Chat", column), dateList.get(0), 4);
			chatTimeCrit = chatTimeCrit.and(new Criteria(new Column("Chat", column), dateList.get(1), 6));
		}
		return chatTimeCrit;
	}

	
	/**
	 * Returns the first chat user whose id differs from currentUserId. It returns null when there
	 * is none or on any error.
	 */
	private Long getChatOtherUserId (Long chatId, Long currentUserId) throws Exception {
		Long otherUserId = null;
		try{
			ArrayList chat_users = getChatUsers(chatId);
			int len = chat_users.size();
			for (int j=0; j<len; j++)
			{
				String techId = (String) chat_users.get(j);
				if(!techId.equals(currentUserId.toString())){
					otherUserId = new Long(techId);
					return otherUserId;
				}
			}	
		}catch(Exception e){e.printStackTrace();}
		return otherUserId;
	}

	/**
	 * Returns the active chats of the given user, depending on whether the user is a requester or a technician.
	 * */
	public JSONArray getUserActiveChats(Long userId, SDPAPIForm apiForm) throws Exception {
		JSONArray chatAray = new JSONArray();
		// The branch is chosen by the type sdUtil reports, not by userId. Any type other than
		// "Requester" or "Technician" returns an empty array.
		String sdp_user_type = sdUtil.getUserType();
		try {
			if ("Requester".equals(sdp_user_type)) {
				Table chatTable = new Table("Chat");

				SelectQuery selectQuery = new SelectQueryImpl(chatTable);
				Join chatWOJoin = new Join("Chat", "ChatRequestMap", new String[] { "ID" }, new String[] { "CHATID" },
						Join.LEFT_JOIN);
				Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[] { "ID" }, new String[] { "CHATID" },
						Join.LEFT_JOIN);
				selectQuery.addJoin(chatWOJoin);
				selectQuery.addJoin(chatUsersJoin);

				// Only chats where this user is still an active participant and the chat itself is
				// ongoing qualify.
				Criteria crit = new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", QueryConstants.EQUAL, false);
				crit = crit.and(new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, QueryConstants.EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), QueryConstants.EQUAL));
				Criteria chatTypeCrit = new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("requester_chat"), QueryConstants.EQUAL);
				chatTypeCrit = chatTypeCrit.or(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("tech_req_chat"), QueryConstants.EQUAL));
				crit = crit.and(chatTypeCrit);
				selectQuery.setCriteria(crit);
				selectQuery.addSelectColumn(new Column("Chat", "ID"));
				selectQuery.addSelectColumn(new Column("Chat", "SENDERID"));
				selectQuery.addSelectColumn(new Column("Chat", "CHAT_ENTITY"));
				selectQuery.addSelectColumn(new Column("Chat", "CHAT_ENTITYID"));
				selectQuery.addSelectColumn(new Column("Chat", "START"));
				selectQuery.addSelectColumn(new Column("Chat", "STATUS"));
				selectQuery.addSelectColumn(new Column("Chat", "SERVICEID"));
                selectQuery.addSelectColumn(new Column("Chat", "HELPDESKID"));
				selectQuery.addSelectColumn(new Column("ChatRequestMap", "*"));

				DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
				if (!chatObj.isEmpty()) {
					Iterator iter = chatObj.getRows("Chat");

					while (iter.hasNext()) {
						Row chatRow = (Row) iter.next();
						Long chat_Id = (Long) chatRow.get("ID");
						JSONObject chat_Obj = new JSONObject();
						chat_Obj.put("id", chat_Id);
						Long statusId = (Long) chatRow.get("STATUS");
						String status_name = getChatStatusName(statusId);
						// The numeric status is mapped to a name, then that name is mapped again.
						// The "ongoing" check below uses the second result.
						status_name = getChatStatusName(status_name);
						Integer chat_entity = (Integer) chatRow.get("CHAT_ENTITY");
						String chat_entity_str = getChatEntityString(chat_entity);
						chat_Obj.put("chat_entity", chat_entity_str);

						if ("ongoing".equals(status_name)) {

							Long otherUserId = getChatOtherUserId(chat_Id, userId);
							if (otherUserId != null) {

								JSONObject techOb1 = getChatUserObject(otherUserId, null, true);
								chat_Obj.put("other_user", techOb1);
							}
						}

						Long star_tTime = (Long) chatRow.get("START");
						if (star_tTime != null) {

							JSONObject timeObj = getTimeObject(star_tTime, userId);
							chat_Obj.put("start_time", timeObj);
						}

						// ChatRequestMap is left joined, so a chat without a linked request has no
						// row here and gets no request_id.
						Criteria wo_crit = new Criteria(Column.getColumn("ChatRequestMap", "CHATID"), chat_Id, QueryConstants.EQUAL);
						Row wo_row = chatObj.getRow("ChatRequestMap", wo_crit);
						if (wo_row != null) {

							chat_Obj.put("request_id", (Long) wo_row.get("REQUESTID"));
						}
						
						Long serviceID = (Long) chatRow.get("SERVICEID");
						if(serviceID!=null) {
						String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
						chat_Obj.put("serviceName", serviceName);
						}
						Long helpdeskId = (Long) chatRow.get("HELPDESKID");
						String portalStatus = MDHSettings.getInstance().getHelpdeskStatus(helpdeskId);
						chat_Obj.put("status", status_name);
						chat_Obj.put("portalid", helpdeskId);
						chat_Obj.put("portal_status", portalStatus);
						chatAray.put(chat_Obj);

					}
				}

				// Chats that are still waiting in memory and have not been picked up yet
				List<Message> chatMessageList = notifUtil.getRequesterChatMemoryMessages(userId.toString());
				for (Message chat_mesg : chatMessageList) {
					JSONObject chat_Obj = new JSONObject();
					String id = chat_mesg.getId();
					String chatMesg = chat_mesg.getMessage();
					// The message body must be a JSON object. optString leaves serviceName as an
					// empty string when the key is absent.
					JSONObject chatMesgObj = new JSONObject(chatMesg);
					if(chatMesgObj.has("workorder")) {
					chat_Obj.put("request_id", chatMesgObj.get("workorder"));
					}
					// The message id must be numeric. Otherwise the exception ends the loop, and
					// only the entries built so far are returned.
					chat_Obj.put("id", new Long(id));
					Long created_time = chat_mesg.getCreationTime();
					JSONObject timeObj = getTimeObject(created_time, userId);
					chat_Obj.put("start_time", timeObj);
					chat_Obj.put("status", "unpicked");
					chat_Obj.put("chat_entity", "requester_chat");
					chat_Obj.put("serviceName", chatMesgObj.optString("serviceName"));
					chatAray.put(chat_Obj);
				}

				return chatAray;
			} else if ("Technician".equals(sdp_user_type)) {
				SelectQuery selectQuery = getChatUsersSelectQuery();
				Join chatWOJoin = new Join("Chat", "ChatRequestMap", new String[] { "ID" }, new String[] { "CHATID" },
						Join.LEFT_JOIN);
				selectQuery.addJoin(chatWOJoin);
				selectQuery.addSelectColumn(new Column("Chat", "TITLE"));
				selectQuery.addSelectColumn(new Column("ChatRequestMap", "*"));
				Criteria chatUserCrit = new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", QueryConstants.LIKE);
				Criteria chatUserIdCrit = new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, QueryConstants.EQUAL);
				Criteria crit = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), QueryConstants.EQUAL);
				Criteria chatTypeCrit = new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("tech_req_chat"), QueryConstants.EQUAL);

				// With requester chat enabled, requester chats are listed alongside
				// technician-requester chats.
				if (isRequeterChatEnabledForTech(userId)) {
					chatTypeCrit = chatTypeCrit
							.or(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("requester_chat"), QueryConstants.EQUAL));

				} else {
					// Without requester chat only the technician chats kept in the session are listed
					crit = null;

					HttpSession session = apiForm.getHttpWrapper().getSession();
					ArrayList techToTechList = (ArrayList) session.getAttribute("USER_TECH_CHATS");
					int tech_len = 0;
					if (techToTechList != null) {
						tech_len = techToTechList.size();
					}
					// No session chats and no requester chat leaves nothing to query.
					if (tech_len == 0) {
						return chatAray;
					}

				}
				if (crit != null) {
					crit = crit.and(chatTypeCrit);
				}
				if (apiForm != null) {
					HttpSession session = apiForm.getHttpWrapper().getSession();
					ArrayList techToTechList = (ArrayList) session.getAttribute("USER_TECH_CHATS");
					if (techToTechList != null) {
						
						// Keep only the running chats the user is still active in
						ArrayList newTechToTechList = new ArrayList();
						int length = techToTechList.size();
						for (int i = 0; i < length; i++) {
							Long chatId = (Long) techToTechList.get(i);
							String chat_status = getChatStatus(chatId);
							if (isActiveChatUser(chatId, userId) && "Running".equals(chat_status)) {
								newTechToTechList.add(techToTechList.get(i));
							}
						}

						int new_length = newTechToTechList.size();
						// The session attribute is rewritten only when something was dropped.
						if (length != new_length) {
							session.setAttribute("USER_TECH_CHATS", newTechToTechList);

						}

						Criteria chatIdsCrit = new Criteria(Column.getColumn("Chat", "ID"), newTechToTechList.toArray(), QueryConstants.IN);
						if (crit != null) {
							// OR lets session chats match even when they fail the ongoing and chat
							// type filter.
							crit = crit.or(chatIdsCrit);
						} else {
							crit = chatIdsCrit;
						}

					}
				}

				// crit is non-null here. It is either the status and type filter, or, when
				// requester chat is off, the session id list, since an empty list returned
				// earlier.
				selectQuery.setCriteria(chatUserCrit.and(chatUserIdCrit).and(crit));
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));

				DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
				if (!chatObj.isEmpty()) {

					Iterator iter = chatObj.getRows("Chat");
					while (iter.hasNext()) {
						Row chatRow = (Row) iter.next();
						Long chat_Id = (Long) chatRow.get("ID");
						Integer chat_entity = (Integer) chatRow.get("CHAT_ENTITY");

						String chat_entity_str = getChatEntityString(chat_entity);
						
						JSONObject chat_Obj = new JSONObject();
						chat_Obj.put("id", chat_Id);
						String title = (String) chatRow.get("TITLE");
						Long star_tTime = (Long) chatRow.get("START");
						Long user_Id = (Long) chatRow.get("SENDERID");
						Long chat_entityId = (Long) chatRow.get("CHAT_ENTITYID");
						Long helpdeskId = (Long) chatRow.get("HELPDESKID");
						String portalStatus = MDHSettings.getInstance().getHelpdeskStatus(helpdeskId);
						Long serviceID = (Long) chatRow.get("SERVICEID");
						// For chats between two users, the counterpart replaces SENDERID. This id
						// drives both the start time and the user object below.
						if ("technician_chat".equals(chat_entity_str) || "tech_req_chat".equals(chat_entity_str)) {
							user_Id = getChatOtherUserId(chat_Id, userId);
						}
						
						chat_Obj.put("chat_entity", chat_entity_str);
						chat_Obj.put("chat_entityId", chat_entityId);
						Boolean is_tech_chat = isChatForTechnicians(chat_entity);
						chat_Obj.put("is_tech_chat", is_tech_chat);
						chat_Obj.put("portalid", helpdeskId);
						chat_Obj.put("portal_status", portalStatus);
						if ("support_group_chat".equals(chat_entity_str)) {
							title = getChatTitleForSupportGroupChat(chat_entityId, title);
						}

						if (title != null) {
							chat_Obj.put("title", title);
						}

						if (star_tTime != null) {

							// The time object is built for the other user here, whereas the
							// requester branch uses the caller's own id.
							JSONObject timeObj = getTimeObject(star_tTime, user_Id);

							chat_Obj.put("start_time", timeObj);
						}

						if (user_Id != null) {

							JSONObject requesterObj = getChatUserObject(user_Id, null, is_tech_chat);
							chat_Obj.put("requester", requesterObj);
							// The same object is exposed under both keys.
							chat_Obj.put("other_user", requesterObj);
						}
						
						if(serviceID!=null) {
							String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
						chat_Obj.put("serviceName", serviceName);
						}

						Long statusId = (Long) chatRow.get("STATUS");
						String status_name = getChatStatusName(statusId);

						chat_Obj.put("status", getChatStatusName(status_name));
						
						Criteria wo_crit = new Criteria(Column.getColumn("ChatRequestMap", "CHATID"), chat_Id, QueryConstants.EQUAL);
						Row wo_row = chatObj.getRow("ChatRequestMap", wo_crit);
						if (wo_row != null) {

							chat_Obj.put("request_id", (Long) wo_row.get("REQUESTID"));
						}

						chatAray.put(chat_Obj);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return chatAray;
	}

	
	/**
	 * Returns the id of an ongoing requester chat in which the user is still active, or null when
	 * none matches. If several match, the first row is taken.
	 */
	public Long getRequesterActiveChatId(Long userId) throws Exception {
		Long activeChatId = null;
		Table chatTable = new Table("Chat");

		SelectQuery selectQuery = new SelectQueryImpl(chatTable);
		selectQuery.addSelectColumn(new Column("Chat", "ID"));
		Criteria crit = new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("requester_chat"), QueryConstants.EQUAL));
		selectQuery.setCriteria(crit);
		// The filter is on ChatUsers columns, so the join must be present for the query to resolve
		// them.
		Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[] { "ID" }, new String[] { "CHATID" },
				Join.INNER_JOIN);
		selectQuery.addJoin(chatUsersJoin);
		DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
		if (!chatObj.isEmpty()) {

			activeChatId = chatObj.getRow("Chat").getLong("ID");
		}
		return activeChatId;

	}

	/**
	 * Returns at most one entry, holding the chat id and chat info id of the user's ongoing chat
	 * of the Zia entity type.
	 */
	public JSONArray getUserActiveZiaChats(Long userId){
		JSONArray chatAray = new JSONArray();
		try {
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Chat"));
			    selectQuery.addSelectColumn(Column.getColumn("Chat", "ID"));
			    selectQuery.addSelectColumn(Column.getColumn("Chat_Info", "CHAT_INFOID"));
			    selectQuery.addSelectColumn(Column.getColumn("Chat_Info", "CHATID"));
			    selectQuery.addSelectColumn(Column.getColumn("ChatUsers", "ID"));
			    Join chatUsersJoin =	new Join("Chat","ChatUsers", new String[] {"ID"}, new String[] {"CHATID"}, Join.LEFT_JOIN);
			    selectQuery.addJoin(chatUsersJoin);
			    Join chatinfoJoin = new Join("Chat","Chat_Info", new String[] {"ID"}, new String[] {"CHATID"}, Join.LEFT_JOIN);
			    selectQuery.addJoin(chatinfoJoin);
			    Criteria chatUserCrit = new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", QueryConstants.EQUAL, false);
			    Criteria chatUserIdCrit = new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, QueryConstants.EQUAL);
			    Criteria crit = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), QueryConstants.EQUAL);
			    crit = crit.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getZiaChatEntity(), QueryConstants.EQUAL));
			    selectQuery.setCriteria(chatUserCrit.and(chatUserIdCrit).and(crit));
			    // Only the latest chat info entry
			    selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info", "CHAT_INFOID"), false));
			    selectQuery.setRange(new Range(0, 1));
			    DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
			    if (!chatObj.isEmpty()) {
			    	JSONObject chat_Obj = new JSONObject();
			    	// The chat id is read from Chat_Info rather than Chat, so it is the chat that
			    	// owns the newest info entry.
			    	Row chatrow = chatObj.getFirstRow("Chat_Info");
			    	Long chat_id = (Long) chatrow.get("CHATID");
			    	Long chat_infoid = (Long) chatrow.get("CHAT_INFOID");
			    	chat_Obj.put("chat_id", chat_id).put("chat_infoid", chat_infoid);
			    	chatAray.put(chat_Obj);
			    	
				}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return chatAray;
	}

	private JSONObject getChatInformation(int start, int rowCount, String chatId, String sortType, Long userId, SDPAPIForm apiForm) throws Exception
	{
		Long activeTechId = null;

		JSONObject obj = new JSONObject();

		try
		{

			JSONArray messages = new JSONArray();


			SelectQuery selectQuery = getChatInfoSelectQuery(chatId);
			// Ascending join order matters to getChatUsersJSON, which keeps the last qualifying
			// user as the active technician.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers","TIME"), true));
			DataObject chatObj= DataAccessUtil.getInstance().get(selectQuery);


			Row chatRow = chatObj.getRow("Chat");
			String chatTitle = (String) chatRow.get("TITLE");
			Integer chat_entity = (Integer) chatRow.get("CHAT_ENTITY");
			Long chat_entityid = (Long) chatRow.get("CHAT_ENTITYID");
			Boolean is_tech_chat =isChatForTechnicians(chat_entity);
			Long last_mesg_time = (Long)chatRow.get("LAST_MESG_TIME");
			String last_mesg_json= (String) chatRow.get("LAST_MESG_INFO");
			Long serviceID = (Long) chatRow.get("SERVICEID");

			String last_chat_mesg ="-";

			if(chatTitle ==null)
			{
				chatTitle ="";
			}
			Long requesterId =(Long) chatRow.get("SENDERID");
			Long status =(Long) chatRow.get("STATUS");

			Long helpdeskId =(Long) chatRow.get("HELPDESKID");

			String portalStatus = MDHSettings.getInstance().getHelpdeskStatus(helpdeskId);

			JSONObject chatUsersObj = getChatUsersJSON(chatObj,requesterId);

			JSONObject allUsersObj = chatUsersObj.getJSONObject("allUsers");

			Long workorderId = null;

			Long otherUserId = null;

			// A chat not linked to a request has no ChatRequestMap row, and request_id is then
			// null.
			if(chatObj.containsTable("ChatRequestMap"))
			{
				Row mappingRow = chatObj.getRow("ChatRequestMap");
				workorderId = (Long) mappingRow.get("REQUESTID");
			}

			String chatStatus = getChatStatusName(status);
			// Finished chats are read from the stored transcript JSON rather than from Chat_Info
			// rows. Paging arguments only take effect for ongoing chats.
			if("Completed".equals(chatStatus) || "Dropped".equals(chatStatus))
			{

				messages = getChatMsgsForCompletedChats(start,rowCount,sortType,chatId,allUsersObj);
			}
			else
			{

				messages = getChatMsgsForOngoingChats(start,rowCount,sortType, chatId, allUsersObj,null);

			}


			// The key exists only when getChatUsersJSON found a non-null active technician.
			if(chatUsersObj.has("activeTechnician"))
			{
				activeTechId = chatUsersObj.getLong("activeTechnician");

			}


			String chat_status_name = getChatStatusName(chatStatus);
			String chat_entity_string = getChatEntityString(chat_entity);

			if("support_group_chat".equals(chat_entity_string))
			{
				chatTitle = getChatTitleForSupportGroupChat(chat_entityid, chatTitle);
			}



			obj.put("messages",messages);
			obj.put("request_id",workorderId);
			obj.put("title",chatTitle);
			obj.put("id", chatId);
			obj.put("status",chat_status_name);
			obj.put("is_tech_chat",is_tech_chat);
			obj.put("chat_entity",chat_entity_string);
			obj.put("chat_entityId",chat_entityid);
			obj.put("portalid",helpdeskId);
			obj.put("portal_status", portalStatus);

			if(serviceID!=null)
			{
				String serviceName= IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
				obj.put("serviceName",serviceName);
			}

			if(last_mesg_time !=null)
			{
				JSONObject timeObj = getTimeObject(last_mesg_time,userId);
				obj.put("last_mesg_time",timeObj);

			}

			if(last_mesg_json!=null)
			{
				last_chat_mesg= getLastMesgString(last_mesg_json,userId,chat_entity_string);

			}

			obj.put("last_chat_mesg", last_chat_mesg);

			if("unpicked".equals(chat_status_name))
			{
				Long start_time =(Long) chatRow.get("START");
				obj.put("server_current_time",new Long(System.currentTimeMillis()));
				// Expiry is START plus the wait time, in START's units; e.g. START 1000000 with a
				// wait of 300000 gives 1300000. The server's current time is sent alongside so the
				// client can count down against the server clock.
				obj.put("expiry_time",start_time+ getChatWaitTime());
				obj.put("is_user_permitted",checkIsUserPermitted(new Long(chatId), userId,"pickup"));
			}

			if((is_tech_chat && "technician_chat".equals(chat_entity_string)) ||   "tech_req_chat".equals(chat_entity_string))
			{


				// Comparator 1 picks the ChatUsers row of this chat whose USERID differs from the
				// viewer. Both requesterId and otherUserId take that user, so "requester" below
				// describes the other participant.
				Criteria ChatUserCrit = new Criteria(new Column("ChatUsers","CHATID"),new Long(chatId),0);
				ChatUserCrit = ChatUserCrit.and(new Criteria(new Column("ChatUsers","USERID"),userId,1));
				Row chatUserRow = chatObj.getRow("ChatUsers",ChatUserCrit);
				requesterId = (Long) chatUserRow.get("USERID");
				otherUserId = (Long) chatUserRow.get("USERID");

			}

			if(otherUserId!=null)
			{
				obj.put("other_user", getChatUserObject(otherUserId,allUsersObj,is_tech_chat.booleanValue()));
			}

			obj.put("requester",getChatUserObject(requesterId,allUsersObj,is_tech_chat.booleanValue()));


			if(activeTechId!=null)
			{
				obj.put("technician",getChatUserObject(activeTechId,allUsersObj,is_tech_chat.booleanValue()));

			}
			obj.put("is_user_converted",isUserConverted(requesterId,new Long(chatId)));

			// The count is updated before it is read, so MISSED_CHAT_COUNT already reflects this
			// chat being opened.
			updateChatNotificationCount(userId,new Long(chatId));

			JSONObject chatCountObj = TechnicianSpaceUtil.getInstance().getChatNotificationCount(userId);
			Integer chatCount= chatCountObj.getInt("count");
			obj.put("MISSED_CHAT_COUNT",chatCount);

			if(is_tech_chat && userId !=null)
			{
				String action = apiForm.getSophisticatedOperation();

				// Chats opened from history are not added to the session.
				if(is_tech_chat && !"from_history".equals(action))
				{
					addTechChatsIntoSession(apiForm,new Long(chatId));
				}

				if("technician_chat".equals(chat_entity_string))
				{
					String loginName = ServiceDeskUtil.getInstance().getLoginNameFor(requesterId);

					boolean is_tech_login_exists = false;
					if(loginName!=null)
					{
						is_tech_login_exists = true;
					}

					obj.put("is_tech_login_exists",is_tech_login_exists);
				}

			}

			// One-to-one chats get no member list; every other entity lists all ChatUsers rows.
			if(("technician_chat".equals(chat_entity_string)) || ("requester_chat".equals(chat_entity_string)))
			{
			}
			else
			{
				JSONArray groupUsersArray = new JSONArray();
				Iterator userIter = chatObj.getRows("ChatUsers");
				while(userIter.hasNext())
				{
					Row chatUserRow = (Row)userIter.next();					
					Long groupUserId = (Long) chatUserRow.get("USERID");
					// Group members are always resolved as in a technician chat, whatever
					// is_tech_chat is.
					groupUsersArray.put(getChatUserObject(groupUserId,allUsersObj,true));
				}
				obj.put("group_users",groupUsersArray);

			}

		}
		catch(Exception e)
		{
			// Any failure leaves obj holding only the keys put before it.
			e.printStackTrace();
		}
		return obj;

	}

	/**
	 * Passing time_crit switches off the start/rowCount range. sortType other than "A" or "D" adds
	 * no ordering.
	 */
	private JSONArray getChatMsgsForOngoingChats(int start,int rowCount,String sortType,String chatId,JSONObject allUsersObj,Criteria time_crit)
	{
		SelectQuery selectQuery =null;
		JSONArray messages = new JSONArray();

		try
		{

			selectQuery = getChatInfoMesgsSelectQuery(chatId);

			String sdp_user_type = sdUtil.getUserType();
			Criteria crit =new Criteria(new Column("Chat_Info","CHATID"),new Long(chatId),0);

			// Requesters see only text, attachments and notes whose SHARE is 1. JSON entries and
			// unshared notes are filtered out in the query, so they never reach the JSON builder.
			if("Requester".equalsIgnoreCase(sdp_user_type))
			{
				Criteria chat_Info_Type_Crit = new Criteria(new Column("Chat_Info","TYPE"),"text",0);
				chat_Info_Type_Crit = chat_Info_Type_Crit.or(new Criteria(new Column("Chat_Info","TYPE"),"attachment",0));
				Criteria note_crit = new Criteria(new Column("Chat_Info","TYPE"),"note",0);
				note_crit = note_crit.and(new Criteria(new Column("ChatNotes","SHARE"),Integer.valueOf(1),0));
				chat_Info_Type_Crit = chat_Info_Type_Crit.or(note_crit);

				crit= crit.and(chat_Info_Type_Crit);
			}

			if(time_crit!=null)
			{
				crit = crit.and(time_crit);
			}




			selectQuery.setCriteria(crit);

			if("A".equals(sortType))
			{
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info","TIME"), true));
			}
			else if("D".equals(sortType))
			{
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info","TIME"), false));

			}


			if(time_crit==null)
			{
				// Asks for one row more than rowCount, e.g. start 40 and rowCount 20 return up to
				// 21 messages from offset 40. Paging is applied only when no time criteria is
				// given; with a time criteria every matching message comes back.
				Range limit = new Range(start, rowCount+1);
				selectQuery.setRange(limit);

			}


			DataObject chatObj= DataAccessUtil.getInstance().get(selectQuery);

			messages = getChatInfoMesgsJSON(chatObj,allUsersObj,chatId);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return messages;
	}

	private JSONArray getChatMsgsForCompletedChats(int start_index,int rowCount,String sortType,String chatId,JSONObject chatUsersObj)
	{		

		JSONArray chatjson_arr = new JSONArray();
		try
		{        	
			SelectQuery sql = new SelectQueryImpl(Table.getTable("Chat_Transcript"));
			sql.addSelectColumn(Column.getColumn("Chat_Transcript", "CHATID"));
			sql.addSelectColumn(Column.getColumn("Chat_Transcript", "CHAT_JSON"));
			Criteria crit = new Criteria(Column.getColumn("Chat_Transcript", "CHATID"), chatId,0);
			sql.setCriteria(crit);

			DataObject chatObj= DataAccessUtil.getInstance().get(sql);

			Row chatRow = chatObj.getRow("Chat_Transcript");

			String chatjson = (String) chatRow.get("CHAT_JSON");            
			chatjson_arr = new JSONArray(chatjson);

			int size = chatjson_arr.length();

			if("D".equals(sortType))
			{
				JSONArray msgs = new JSONArray();
				// The transcript is stored oldest first; "D" rebuilds it newest first. Any other
				// sortType keeps stored order.
				for(int i= size-1; i>=0; i--)
				{
					msgs.put(chatjson_arr.get(i));
				}
				chatjson_arr = msgs;
			}

			Long userId =sdUtil.getUserId();


			// Messages from the Zia bot user get a fixed name rather than a lookup.
			long ziaUserId = sdUtil.getZiaBotUser();

			JSONObject ziaUserObj = new JSONObject();
			ziaUserObj.put("name","Zia");
			ziaUserObj.put("id",ziaUserId);

			// Each transcript entry is rewritten in place: "from" becomes an {id, name} object and
			// "time" a time object. An entry without a numeric "from" or "time" throws, and the
			// array is returned partly rewritten.
			for(int i=0;i<size;i++)
			{
				JSONObject mesgObj = chatjson_arr.getJSONObject(i);				

				Long chatUserId = mesgObj.getLong("from");
				JSONObject userObj = new JSONObject();
				if(chatUserId.equals(ziaUserId))
				{
					userObj = ziaUserObj;
				}
				else
				{
					userObj.put("id",chatUserId);

					// Senders no longer in ChatUsers keep only their id, with no name.
					if(chatUsersObj.has(chatUserId.toString()))
					{
						userObj.put("name", chatUsersObj.getString(chatUserId.toString()));
					}
				}
				mesgObj.put("from",userObj);


				Long time = mesgObj.getLong("time");
				JSONObject timeObj = getTimeObject(time,userId);
				mesgObj.put("time",timeObj);

			}
		}
		catch(Exception e)
		{e.printStackTrace();}
		return chatjson_arr;

	}

	/**
	 * Builds {"allUsers": {userId: name}, "activeTechnician": id}. activeTechnician is a
	 * participant other than requesterId whose status is "active" or "transfer_inactive".
	 */
	public JSONObject getChatUsersJSON(DataObject dob,Long requesterId) throws Exception
	{
		Iterator chatUsersItr = dob.getRows("ChatUsers");
		Row chatUsersRow = null;

		JSONObject usersObj = new JSONObject();

		JSONObject chatusersList = new JSONObject();

		Long activeTechId =null;

		while(chatUsersItr.hasNext())
		{
			chatUsersRow =(Row)chatUsersItr.next();
			Long uid =(Long)chatUsersRow.get("USERID");
			String status =(String)chatUsersRow.get("STATUS");

			// If several users qualify, the last row iterated wins. The caller sorts ChatUsers by
			// TIME ascending, so that is the most recently joined one. requesterId must not be
			// null here.
			if(uid.longValue()!=requesterId.longValue() && ("active".equals(status) || "transfer_inactive".equals(status)))
			{
				activeTechId =  uid;
			}
			usersObj.put(uid.toString(),sdUtil.getUserName(uid));

		}

		chatusersList.put("allUsers",usersObj);
		// With no active technician this puts null, which org.json treats as removing the key.
		// Callers therefore test has("activeTechnician"), not the value.
		chatusersList.put("activeTechnician",activeTechId);
		return chatusersList;

	}

	private SelectQuery getChatUsersSelectQuery() throws Exception
	{

		Table chatTable = new Table("Chat");

		SelectQuery selectQuery = new SelectQueryImpl(chatTable);
		Join chatUsersJoin = new Join ("Chat", "ChatUsers", new String[] {"ID"}, new String[] {"CHATID"}, 1);
		selectQuery.addJoin(chatUsersJoin);

		selectQuery.addSelectColumn(new Column("Chat","ID"));
		selectQuery.addSelectColumn(new Column("Chat","SENDERID"));
		selectQuery.addSelectColumn(new Column("Chat","START"));
		selectQuery.addSelectColumn(new Column("Chat","STATUS"));
		selectQuery.addSelectColumn(new Column("Chat","CHAT_ENTITY"));
		selectQuery.addSelectColumn(new Column("Chat","CHAT_ENTITYID"));
        selectQuery.addSelectColumn(new Column("Chat","HELPDESKID"));
        selectQuery.addSelectColumn(new Column("Chat","LAST_MESG_TIME"));
		selectQuery.addSelectColumn(new Column("Chat","LAST_MESG_INFO"));
        selectQuery.addSelectColumn(new Column("Chat","TITLE"));
		selectQuery.addSelectColumn(new Column("Chat","SERVICEID"));
        selectQuery.addSelectColumn(new Column("ChatUsers","*"));

		return selectQuery;

	}

	/**
	 * Loads the chat with all its ChatUsers rows and any ChatRequestMap row for one chat id.
	 */
	public SelectQuery getChatInfoSelectQuery(String chatId) throws Exception
	{


		Table chatTable = new Table("Chat");

		SelectQuery selectQuery = new SelectQueryImpl(chatTable);
		Join chatUsersJoin = new Join ("Chat", "ChatUsers", new String[] {"ID"}, new String[] {"CHATID"}, 1);
		selectQuery.addJoin(chatUsersJoin);


		Join chatWOJoin = new Join ("Chat", "ChatRequestMap", new String[] {"ID"}, new String[] {"CHATID"}, 1);
		selectQuery.addJoin(chatWOJoin);


		selectQuery.addSelectColumn(new Column("Chat","*"));
		selectQuery.addSelectColumn(new Column("ChatUsers","*"));
		selectQuery.addSelectColumn(new Column("ChatRequestMap","*"));


		Criteria crit=  new Criteria(new Column("Chat","ID"),chatId,0);

		selectQuery.setCriteria(crit);

		return selectQuery;

	}

	/**
	 * Turns Chat_Info rows into message objects. Content comes from the table matching TYPE:
	 * ChatMessages, ChatJson, ChatNotes or ChatAttachments.
	 */
	private JSONArray getChatInfoMesgsJSON(DataObject dob,JSONObject chatUsersObj,String chatId) throws Exception
	{

	        	
		Row chatInfoRow = null;
		Row chatMsgRow = null;
		Row chatNotesRow =null;
		Row attachmentRow = null;

		String msg ="";
		String attlink="";
		Long attid=null;

		Long chatInfoId = null;
		Long attach_size =null;
		Criteria crit =null;
		Criteria attachCrit =null;
		JSONArray messages = new JSONArray();

		// Attachment links carry the portal the chat belongs to, not the viewer's current portal.
		Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(new Long(chatId));

		Iterator iter = dob.getRows("Chat_Info");


		Long userId =sdUtil.getUserId();

		while(iter.hasNext())
		{
			chatInfoRow = (Row) iter.next();

			String type =(String) chatInfoRow.get("TYPE");
			chatInfoId=(Long) chatInfoRow.get("CHAT_INFOID");

			if("text".equals(type))
			{
				crit = new Criteria(new Column("ChatMessages","CHAT_INFOID"),chatInfoId,0);
				chatMsgRow = dob.getRow("ChatMessages",crit);
				msg = (String) chatMsgRow.get("MESSAGE");
			}
			else if("json".equals(type))
			{

				crit = new Criteria(new Column("ChatJson","CHAT_INFOID"),chatInfoId,0);
				chatMsgRow = dob.getRow("ChatJson",crit);
				msg = (String) chatMsgRow.get("JSON");

			}
			else if("note".equals(type))
			{
				
				crit = new Criteria(new Column("ChatNotes","CHAT_INFOID"),chatInfoId,0);
				chatNotesRow= dob.getRow("ChatNotes",crit);
				msg = (String) chatNotesRow.get("NOTE");
			}
			else if("attachment".equals(type))
			{
				crit = new Criteria(new Column("ChatAttachments","CHAT_INFOID"),chatInfoId,0);
				attachmentRow = dob.getRow("ChatAttachments",crit);
				attid =(Long)attachmentRow.get("ATTACHMENTID");
				attlink = "/api/v3/attachment/"+attid+"?format=json&PORTALID="+rangePortalId;

                // Name and size are fetched through the attachment API per attachment row, so each
                // attachment message costs one extra lookup.
                APIResult apiResult = SDPAPIUtil.invokeGetAPI("attachment",attid,null,null,false,false,false,null).result;
                JSONObject attachmentDetails = (JSONObject) apiResult.er.getData();
                msg= attachmentDetails.getString("name");
                attach_size= attachmentDetails.getJSONObject("size").getLong("value");

			}

			JSONObject userObj = new JSONObject();
			Long chatUserId = (Long) chatInfoRow.get("FROMUSER");
			userObj.put("id",chatUserId);

			// Senders missing from the map, e.g. users who have left the chat, are looked up once
			// and added. Later messages from them reuse the name, and the caller's map is changed
			// too.
			if(chatUsersObj!=null && !chatUsersObj.has(chatUserId.toString()))
			{
				chatUsersObj.put(chatUserId.toString(),sdUtil.getUserName(chatUserId));
			}

			if( chatUsersObj !=null && chatUsersObj.has(chatUserId.toString()))
			{
				userObj.put("name", chatUsersObj.getString(chatUserId.toString()));
			}

			Long time = (Long) chatInfoRow.get("TIME");
			JSONObject timeObj = getTimeObject(time,userId);

			JSONObject ob = new JSONObject().put("content",msg).put("from",userObj).put("type",type).put("chat_infoid",chatInfoId).put("time",timeObj);

			if("attachment".equals(type))
			{
				ob.put("content_url",attlink);
				ob.put("attach_size",attach_size);
			}
			messages = messages.put(ob);

		}
		return messages;

	}

	/**
	 * The content tables are joined on CHAT_INFOID, so one query returns each message's text,
	 * JSON, note, action or attachment row.
	 */
	private SelectQuery getChatInfoMesgsSelectQuery(String chatId) throws Exception
	{

		Table chatInfoTable = new Table("Chat_Info");



		sdUtil.getUserType();

		SelectQuery selectQuery = new SelectQueryImpl(chatInfoTable);


		Join chatMsgsJoin = new Join ("Chat_Info", "ChatMessages", new String[] {"CHAT_INFOID"}, new String[] {"CHAT_INFOID"}, 1);
		selectQuery.addJoin(chatMsgsJoin);

		Join chatActionsJoin = new Join ("Chat_Info", "CHAT_ACTIONS", new String[] {"CHAT_INFOID"}, new String[] {"CHAT_INFO_ID"}, 1);
		selectQuery.addJoin(chatActionsJoin);

		Join chatJsonJoin = new Join ("Chat_Info", "ChatJson", new String[] {"CHAT_INFOID"}, new String[] {"CHAT_INFOID"}, 1);
		selectQuery.addJoin(chatJsonJoin);

		Join chatNotesJoin = new Join ("Chat_Info", "ChatNotes", new String[] {"CHAT_INFOID"}, new String[] {"CHAT_INFOID"}, 1);
		selectQuery.addJoin(chatNotesJoin);

		selectQuery.addSelectColumn(new Column("ChatNotes","*"));
		selectQuery.addSelectColumn(new Column("ChatMessages","*"));
		selectQuery.addSelectColumn(new Column("CHAT_ACTIONS","ID"));
		selectQuery.addSelectColumn(new Column("CHAT_ACTIONS","OPERATION_ID"));
		selectQuery.addSelectColumn(new Column("CHAT_ACTIONS","ACTION_BY"));
		selectQuery.addSelectColumn(new Column("CHAT_ACTIONS","ACTION_INFO"));
		selectQuery.addSelectColumn(new Column("CHAT_ACTIONS","CHAT_INFO_ID"));
		selectQuery.addSelectColumn(new Column("ChatJson","*"));
		selectQuery.addSelectColumn(new Column("Chat_Info","*"));

		selectQuery.addSelectColumn(new Column("ChatAttachments","*"));


		Join chatAttachmentsJoin = new Join ("Chat_Info", "ChatAttachments", new String[] {"CHAT_INFOID"}, new String[] {"CHAT_INFOID"}, 1);
		selectQuery.addJoin(chatAttachmentsJoin);


		return selectQuery;
	}

	/**
	 * The name comes from the supplied map when present, otherwise from a lookup. is_tech_chat
	 * does not affect the result.
	 */
	private JSONObject getChatUserObject(Long id,JSONObject allUsersObj,boolean is_tech_chat) throws Exception
	{
		JSONObject userObj = new JSONObject();
		userObj.put("id",id);

		if(allUsersObj !=null && allUsersObj.has(id.toString()))
		{
			userObj.put("name",allUsersObj.getString(id.toString()));
		}
		else
		{
			userObj.put("name",sdUtil.getUserName(id));
		}

		String userType =ServiceDeskUtil.getInstance().getUserType(id);

		String status = "offline";
		// A technician counts as online only when marked available and holding a live session. A
		// requester needs just the session, and any other user type is always offline.
		if("Technician".equals(userType) && techUtil.isTechnicianOnline(id,userType) && notifUtil.isUserLoggedIn(id.toString()))
		{
			status = "online";
		}
		if("Requester".equals(userType) && notifUtil.isUserLoggedIn(id.toString()))
		{
			status ="online";
		}


		userObj.put("status",status);

		return userObj;
	}

	
	public void addChatMapInfo(Long chatId) {
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));

			Join joinChatUser = new Join("Chat", "ChatUsers", new String[] { "ID" }, new String[] { "CHATID" },
					2);

			sql.addJoin(joinChatUser);
			sql.addSelectColumn(Column.getColumn("Chat", "ID"));
			sql.addSelectColumn(Column.getColumn("Chat", "STATUS"));
			sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITY"));
			sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITYID"));
			sql.addSelectColumn(Column.getColumn("Chat", "GROUPID"));
			sql.addSelectColumn(Column.getColumn("Chat", "SERVICEID"));
			sql.addSelectColumn(Column.getColumn("Chat", "SENDERID"));
			
			sql.addSelectColumn(Column.getColumn("ChatUsers", "ID"));
			sql.addSelectColumn(Column.getColumn("ChatUsers", "CHATID"));
			sql.addSelectColumn(Column.getColumn("ChatUsers", "USERID"));
			sql.addSelectColumn(Column.getColumn("ChatUsers", "STATUS"));
			sql.addSelectColumn(Column.getColumn("ChatUsers", "TIME"));

			// Criteria: the given chat id, and member STATUS equal to "active" with case ignored.
			// Members are ordered by join TIME, earliest first.
			sql.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));
			Criteria chatCrit = new Criteria(new Column("Chat", "ID"), chatId, 0);
			chatCrit = chatCrit
					.and(new Criteria(new Column("ChatUsers", "STATUS"), "active", 0, false));
			sql.setCriteria(chatCrit);

			DataObject chatObj = DataAccessUtil.getInstance().get(sql);

			if (chatObj.containsTable("Chat")) {
				HashMap chatMap = new HashMap();
								
				Row chatRow = chatObj.getRow("Chat");
				
				Integer chatEntity = (Integer) chatRow.get("CHAT_ENTITY");
				
				// Entity 8 caches only status, entity and entity id, with no "users" list.
				// isActiveChatUser checks membership of a channel entity through channelutil
				// before it reads "users".
				if(chatEntity==8) {
					Long stautsId = (Long) chatRow.get("STATUS");
					Long chatEntityId = (Long) chatRow.get("CHAT_ENTITYID");
					chatMap.put("status", getChatStatusName(stautsId));
					chatMap.put("chat_entity", getChatEntityString(chatEntity));
					chatMap.put("chat_entityid", chatEntityId);
					this.activeChats.put(chatId, chatMap);
					channelutil.isChannelExists(chatEntityId);
					}
				else {
				
					Long stautsId = (Long) chatRow.get("STATUS");
					Long senderId = (Long) chatRow.get("SENDERID");
					chatMap.put("status", getChatStatusName(stautsId));
					chatMap.put("sender_id", senderId);
					
					Integer chat_entity = (Integer) chatRow.get("CHAT_ENTITY");
					Long chat_entityId = (Long) chatRow.get("CHAT_ENTITYID");
					Long chat_groupid = (Long) chatRow.get("GROUPID");
					Long serviceID = (Long) chatRow.get("SERVICEID");
					chatMap.put("chat_entity", getChatEntityString(chat_entity));
					// Only one of entity id or group id is cached, and the entity id takes
					// precedence.
					if(chat_entityId != null) {
						chatMap.put("chat_entityid", chat_entityId);
					} else if(chat_groupid != null) {
						chatMap.put("chat_groupid", chat_groupid);
					}
					if(serviceID != null) {
						String serviceName=IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
						chatMap.put("serviceName", serviceName);
					}	
					
					ArrayList usersList = new ArrayList();
					Row chatUserRow = null;
		
					Iterator chatUsersItr = chatObj.getRows("ChatUsers");

					while (chatUsersItr.hasNext()) {
						chatUserRow = (Row) chatUsersItr.next();
						Long userId = (Long) chatUserRow.get("USERID");
						// User ids are stored as strings, so membership checks must compare
						// userId.toString().
						usersList.add(userId.toString());
					}

					chatMap.put("users", usersList);
					
					this.activeChats.put(chatId, chatMap);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * On a cache miss the chat is loaded once from the database. A chat that still isn't cached
	 * gives false, and it is queried again on every later call.
	 */
	public boolean isChatExists(Long chatId) {
		if (this.activeChats.containsKey(chatId)) {
			return true;
		} else { // adding things to chat map if it is newly created record
			addChatMapInfo(chatId);
			if (this.activeChats.containsKey(chatId)) {
				return true;
			} else {
				return false;
			}
		}
	}

	
	public boolean isActiveChatUser(Long chatId, Long userId) throws Exception {
		
		String entityType = getChatEntityType(chatId);
		if("channel".equalsIgnoreCase(entityType)){
			return channelutil.isActiveChannelUser(getChatEntityId(chatId), userId); //to chk whether the chat is part of channel or not if so check whether the user is in the channel
		}

		HashMap chatMap = this.activeChats.get(chatId);

		if (chatMap == null) {
			addChatMapInfo(chatId);
		}

		chatMap = this.activeChats.get(chatId);
		if (chatMap == null) {
			return false;
		}

		ArrayList activeUsers = (ArrayList) chatMap.get("users");
		
		// checking whether chat already closed
			String chatStatus = getChatStatus(chatId);

			// A system admin counts as a member of a Dropped chat, whatever the users list holds.
			if ("Dropped".equals(chatStatus) && HdServiceDeskUtil.getInstance().isSDAdmin()) {
				return true;
			}
		
		return activeUsers.contains(userId.toString());
	}

	
	public String getChatStatus(Long chatId) {

		if (isChatExists(chatId)) {
			HashMap chatMap = this.activeChats.get(chatId);
			return (String) chatMap.get("status");
		}
		return null;
	}

	
	private JSONArray getMesgTransJSON(Long chatId) throws Exception {
		
		JSONArray messagesArray = new JSONArray();

		SelectQuery selectQuery = getChatInfoMesgsSelectQuery(chatId.toString());
		Criteria criteria = new Criteria(new Column("Chat_Info", "CHATID"), chatId, 0);
		criteria = criteria.and(new Column("Chat_Info", "TYPE"), "action", 1);
		selectQuery.setCriteria(criteria);
		// Entries are sorted by TIME, oldest first, so the transcript keeps the order they were
		// sent in.
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info", "TIME"), true));
		
		DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
		Iterator iter = chatObj.getRows("Chat_Info");
		
		String mesg = null;
		String type = null;
		String attlink=null;
		
		Criteria crit = null;
		Criteria attachCrit = null;
		
		Row chatInfoRow = null;
		Row chatMsgRow = null;
		Row chatNotesRow = null;
		Row attachmentRow = null;
		Row chatActionRow = null;
		
		Long chatInfoId = null;
		Long chatUserId = null;
		Long time = null;
		Long attach_size = null;

		Long op_id = null;
		Long action_by = null;
		String action_info = null;
		
		while(iter.hasNext()) {
			chatInfoRow = (Row) iter.next();
			 type = (String) chatInfoRow.get("TYPE");
			 chatInfoId = (Long) chatInfoRow.get("CHAT_INFOID");
			 chatUserId = (Long) chatInfoRow.get("FROMUSER");
			 time = (Long) chatInfoRow.get("TIME");
			
			if("text".equals(type)) {
				 crit = new Criteria(new Column("ChatMessages", "CHAT_INFOID"), chatInfoId, 0);
				 chatMsgRow = chatObj.getRow("ChatMessages", crit);
				 mesg = (String) chatMsgRow.get("MESSAGE");
			}else if("json".equals(type)) {
				 crit = new Criteria(new Column("ChatJson", "CHAT_INFOID"), chatInfoId, 0);
				 chatMsgRow = chatObj.getRow("ChatJson", crit);
				 mesg = (String) chatMsgRow.get("JSON");
			}else if( "note".equals(type)) {
				 crit = new Criteria(new Column("ChatNotes", "CHAT_INFOID"), chatInfoId, 0);
				 chatNotesRow = chatObj.getRow("ChatNotes", crit);
				 mesg = (String) chatNotesRow.get("NOTE");
			}else if("attachment".equals(type)) {
				 crit = new Criteria(new Column("ChatAttachments", "CHAT_INFOID"), chatInfoId, 0);
				 attachmentRow = chatObj.getRow("ChatAttachments", crit);
				 Long attid = (Long) attachmentRow.get("ATTACHMENTID");
				 
				 // Example: attachment id 42 gives "/api/v3/attachment/42?format=json". The
				 // content becomes the file name, and the size comes from the v3 attachment API.
				 attlink="/api/v3/attachment/"+attid+"?format=json";

				 APIResult apiResult = SDPAPIUtil.invokeGetAPI("attachment", attid, null, null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null).result;

				 JSONObject attachmentDetails = (JSONObject)apiResult.er.getData();
				 mesg = attachmentDetails.getString("name");
				 JSONObject sizeObject = attachmentDetails.getJSONObject("size");
				 attach_size = sizeObject.getLong("value");
			}
			
			// time is epoch millis and from is the sender's user id. getWODescriptionContent reads
			// these with getLong when is_closed_chat is false.
			JSONObject ob = new JSONObject().put("content", mesg).put("from", chatUserId).put("type", type).put("time", time);
			
			if("attachment".equals(type)) {
				ob.put("content_url", attlink);
				ob.put("attach_size", attach_size);
			}
			messagesArray.put(ob);
		}
		
		return messagesArray;
	}

	
	
	private void addChatTranScriptEntries(Long chatId,JSONArray mesgArray)throws Exception{
		
		DataObject obj = DataAccessUtil.getInstance().constructDataObject();
		Row chatTranscriptRow = new Row("Chat_Transcript");
		chatTranscriptRow.set("CHATID", chatId);
		// The whole message array is stored as one JSON string in a single transcript row.
		chatTranscriptRow.set("CHAT_JSON", mesgArray.toString());
		obj.addRow(chatTranscriptRow);
		DataAccessUtil.getInstance().add(obj);
		
	}

	
	private void deleteChatInfoRows(Long chatId) throws Exception{
		try {
			Criteria chatCrit = new Criteria(new Column("Chat_Info", "CHATID"), chatId, 0);
			chatCrit = chatCrit.and(new Criteria(new Column("Chat_Info", "TYPE"), "attachment", 1));
			ResourcesUtil.getInstance().delete(chatCrit);
			
		}catch(Exception e) {
			logger.log(Level.SEVERE, "Exception on deleting chat_info rows", e);
		}
	}

	
	public void moveChatDetails(Long chatId, Long userId) throws Exception{
		
			// Messages are read before anything is deleted, because the transcript is built from
			// the Chat_Info rows.
			JSONArray messages = getMesgTransJSON(chatId);
			Long reqId = getChatRequestID(chatId);
		
			SelectQuery selectQuery = new SelectQueryImpl(new Table("Chat"));
			selectQuery.addSelectColumn(new Column("Chat", "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("Chat", "ID"), chatId, 0));
			DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
			Row row = chatObj.getFirstRow("Chat");
			String lastMsgInfo = row.getString("LAST_MESG_INFO");

			DataObject woObj = DataAccessUtil.getInstance().constructDataObject();

			
			// A note and a history row are written only when the chat has a last-message preview
			// and a linked request. startNewChat sets the preview only when the first payload had
			// a message.
			if (lastMsgInfo!=null && reqId!=null) {
				Long requesterId = null;
				String requesterIdStr = getChatRequesterID(chatId);
				if (requesterIdStr != null) {
					requesterId = new Long(requesterIdStr);
				}
				addChatToNotificationsUsingAPI(null, requesterId, "Chat Conversation", getWODescriptionContent(messages,false,userId), "request",Boolean.FALSE, reqId,chatId);
				
				Row historyRow = new Row("WorkOrderHistory");
				historyRow.set("WORKORDERID", reqId);
				historyRow.set("OPERATIONOWNERID", sdUtil.getSystemUser());
				historyRow.set("OPERATION", "CHAT_CONVERSATION");
				historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
				woObj.addRow(historyRow);
				DataAccessUtil.getInstance().add(woObj);
			}
			
			// The transcript is stored before the info rows are deleted, so the messages already
			// exist in Chat_Transcript when their source rows go.
			addChatTranScriptEntries(chatId,messages);
			
			// removing chat_info rows, keeping only the attachment rows
			deleteChatInfoRows(chatId);
	}

	
	public JSONArray getAttachmentsFromMessages(JSONArray messages){
		JSONArray attach = new JSONArray();
		// Every element must be a JSONObject, or the cast throws. Elements without an "attachment"
		// key are skipped.
		for (Object msg : messages) {
			if(((JSONObject)msg).has("attachment")){
				attach.put(((JSONObject)msg).getJSONObject("attachment"));
			}
		}
		return attach;		
	}

	
	private String getWODescriptionContent(JSONArray messages,boolean is_closed_chat,Long userId) throws Exception{
		
		StringBuffer strbuf = new StringBuffer(
				"<div style='width: 100%; border: 1px solid #EEE; font-size: 13px;'>");
		
		int len = messages.length();
		Locale locale = ResourcesUtil.getInstance().getLocale(userId);
		SDResourceBundle bnd = new SDResourceBundle(locale);

		Long fromUserId = null;
		Long time = null;
		String timeSent = null;
		String username = null;
		String type = null;
		
		for(int i=0;i<len;i++) {
			
			type = messages.getJSONObject(i).getString("type"); 
			String message= messages.getJSONObject(i).getString("content");
			// Escaping has to happen before the link rewrite: it neutralises markup in the
			// message, and the anchors added next are left unescaped. An "&" in a URL is already
			// "&amp;" by then, and the pattern accepts "&" and ";", so the link stays whole.
			message = StringEscapeUtils.escapeHtml4(message);
			String regex = "((?:https?|ssh|ftp|file|notes|ewb|Notes|mailto)://[-a-z-A-Z0-9+&@#/%?=~_|!:,.;]*[-a-z-A-Z0-9+&@#/%=~_|])";
			message = message.replaceAll(regex,"<a  href='$1' target='_blank' class='text-wrap'>$1</a>");
			// Each line becomes its own paragraph or line break. split drops trailing empty lines.
			String[] msgs = message.split("\n");
			
			// Two input shapes are accepted. Closed-chat messages carry time as {value} and from
			// as {id, name}. Messages built by getMesgTransJSON carry time in millis and from as a
			// bare user id, so the name is looked up.
			if(is_closed_chat) {
				time = messages.getJSONObject(i).getJSONObject("time").getLong("value");
				timeSent = ServiceDeskUtil.getTimeAsString(userId, time, "-");
				fromUserId=messages.getJSONObject(i).getJSONObject("from").getLong("id");
				username = messages.getJSONObject(i).getJSONObject("from").getString("name");
			}else {
				time = messages.getJSONObject(i).getLong("time");
				timeSent = ServiceDeskUtil.getTimeAsString(userId, time, "-");
				fromUserId=messages.getJSONObject(i).getLong("from");
				username = sdUtil.getUserName(fromUserId);
			}
			if(username!=null)
			{
				// User names are HTML-encoded because they are concatenated straight into the
				// markup.
				username = IAMEncoder.encodeHTML(username);
			}

			// Only text, note and attachment entries produce a block. Any other type is left out
			// of the description.
			if("text".equals(type)) {
				
				strbuf.append(
						"<div style='padding: 10px; border-bottom: 1px solid #EEE;'><div style='width: 49%; display: inline-table;'><p style='margin: 0px;'><b>"
								+ username + "</b></p></div><div style='display: inline-table; width: 49%;'>"
								+ "<span style='color: #868686; font-size: 12px;'>" + timeSent
								+ "</span></div><div style='display: inline-table; width: 100%; margin-top: 10px;'>");
				
				int mesg_len = msgs.length;
				
				for(int lines=0;lines<mesg_len;lines++) {
					strbuf.append("<p style='margin: 0px;'>"+msgs[lines]+"</p>");	
				}

				strbuf.append("</div></div>");
					
			}
			
			if("note".equals(type)) {
				strbuf.append(
						"<div style='padding: 10px; border-bottom: 1px solid #EEE;'><div style='width: 49%; display: inline-table;'><p style='margin: 0px;'><b>"+username+"</b></p></div><div style='display: inline-table; width: 49%;'><span style='color: #868686; font-size: 12px;'>"+timeSent+"</span></div><div> <img src='../images/added-notes.png' style='height: 14px; width: 14px; padding: 0 5px; vertical-align: sub'> <span style='display:inline-table;'>");
	
				int note_len = msgs.length;
				
				for(int lines=0;lines<note_len;lines++) {
					strbuf.append(msgs[lines]+"<br>");
				}
				
				strbuf.append(
						"</div></div>");
			}
			
			if("attachment".equals(type)) {
				messages.getJSONObject(i).getString("content_url");

				strbuf
				.append("<div style='padding: 10px; border-bottom: 1px solid #EEE;'><div style='width: 49%; display: inline-table;'><p style='margin: 0px;'><b>"+username+"</b></p></div><div style='display: inline-table; width: 49%;'><span style='color: #868686; font-size: 12px;'>"+timeSent+"</span></div>"
						+ "<div style='display: inline-table; width: 100%; margin-top: 10px;'><p>"+bnd.getString("sdp.project.historyattribute.attachmentname")+" : "+message+"</p>");
				strbuf.append("</div></div>");
			}
		}
				
		strbuf.append("</div>");

		return strbuf.toString();
	}

	public Long getChatRequestID(Long chatId) {

		Long reqID = null;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChatRequestMap"));
			sql.addSelectColumn(Column.getColumn("ChatRequestMap", "*"));

			Criteria crit = new Criteria(Column.getColumn("ChatRequestMap", "CHATID"), chatId, 0);
			sql.setCriteria(crit);

			DataObject chatObj = DataAccessUtil.getInstance().get(sql);

			// Returns the REQUESTID of the first mapping row. It returns null when there is no
			// mapping or the query fails.
			if (chatObj.containsTable("ChatRequestMap")) {
				Row chatRow = chatObj.getFirstRow("ChatRequestMap");
				reqID = (Long) chatRow.get("REQUESTID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return reqID;
	}

	
	public JSONObject startNewChat(JSONObject obj, Long siteId, Long userId, String sessionId, SDPAPIForm apiForm, Long serviceID)
			throws Exception {
		try {
			
			boolean isZiaBot = false;
			// New chats start as "unpicked". A zia_bot chat starts as "ongoing" because the bot
			// answers it at once.
			Long chat_statusid = this.getChatStatusID("unpicked");
			if("zia_bot".equalsIgnoreCase(obj.optString("from"))) {
				isZiaBot = true;
				chat_statusid = this.getChatStatusID("ongoing");
			}
			
			long currentTime = new Long(System.currentTimeMillis());

			DataObject chatObj = DataAccessUtil.getInstance().constructDataObject();

			Row chatRow = new Row("Chat");
			chatRow.set("START", currentTime);
			chatRow.set("STATUS", chat_statusid);
			chatRow.set("TITLE", "");
			chatRow.set("SENDERID", userId);
			chatRow.set("LAST_MESG_TIME", currentTime);
			if (serviceID != null) {
				chatRow.set("SERVICEID", serviceID);
			}
			if (isZiaBot) {
				chatRow.set("CHAT_ENTITY",getZiaChatEntity());
			} 
			if (obj.has("message")) {
				// The preview is the message with HTML removed, trimmed to 50 characters.
				String trimmed_str = StringUtil.getInstance().getUnHTMLTrimmedString(obj.getString("message"), 50);
				 chatRow.set("LAST_MESG_INFO", this.getLastMesgInfoObject(userId, currentTime, trimmed_str, null).toString());
			}
			// A siteId of -1 is treated the same as no site.
			if (siteId != null && siteId != -1) {
				chatRow.set("SITEID", siteId);
			}
			chatObj.addRow(chatRow);

			Row userStatus = new Row("ChatUsers");
			userStatus.set("USERID", userId);
			userStatus.set("STATUS", "active");
			// The Chat row's ID is read before the single add() below and used as the foreign key
			// in every related row. All rows are inserted together in that one add() call.
			userStatus.set("CHATID", chatRow.get("ID"));
			userStatus.set("TIME", currentTime);
			chatObj.addRow(userStatus);

			if (obj.has("message")) {
				// For a zia_bot chat, the first payload is stored whole as JSON under type "json"
				// rather than as a text message. The bot user is also added as a second active
				// member.
				if (isZiaBot) {
					Row chat_Info = new Row("Chat_Info");
					chat_Info.set("CHATID", chatRow.get("ID"));
					chat_Info.set("FROMUSER", userId);
					chat_Info.set("TIME", currentTime);
					chat_Info.set("TYPE", "json");
					chatObj.addRow(chat_Info);
					Row chat_messages = new Row("ChatJson");
					chat_messages.set("CHAT_INFOID", chat_Info.get("CHAT_INFOID"));
					chat_messages.set("JSON", obj.toString());
					chatObj.addRow(chat_messages);

					// for adding zia bot to chat entry
					userStatus = new Row("ChatUsers");
					userStatus.set("USERID", ServiceDeskUtil.getInstance().getZiaBotUser());
					userStatus.set("STATUS", "active");
					userStatus.set("CHATID", chatRow.get("ID"));
					userStatus.set("TIME", currentTime);
					chatObj.addRow(userStatus);

				} else {
					Row chat_Info = new Row("Chat_Info");
					chat_Info.set("CHATID", chatRow.get("ID"));
					chat_Info.set("FROMUSER", userId);
					chat_Info.set("TIME", currentTime);
					chat_Info.set("TYPE", "text");
					chatObj.addRow(chat_Info);
					Row chat_messages = new Row("ChatMessages");
					chat_messages.set("CHAT_INFOID", chat_Info.get("CHAT_INFOID"));
					chat_messages.set("MESSAGE", obj.getString("message"));
					chatObj.addRow(chat_messages);
				}
			}

			// A request link takes precedence. The group is set only when no request is given.
			if (obj.has("request")) {
				Row map = new Row("ChatRequestMap");
				map.set("CHATID", chatRow.get("ID"));
				map.set("REQUESTID", obj.getLong("request"));
				chatObj.addRow(map);
			} else if (obj.has("group")) {
				chatRow.set("GROUPID", obj.getLong("group"));
			}

			DataAccessUtil.getInstance().add(chatObj);

			Long chatid = (Long) chatRow.get("ID");
			Integer chat_entity = (Integer) chatRow.get("CHAT_ENTITY");

			if (!isZiaBot) {
				this.addChatMap(userId, chatid, getChatEntityString(chat_entity),IntegrationUtil.getInstance().getIntegrationServiceName(serviceID));
				this.intimateNewChat(userId, chatid, chatObj, sessionId, apiForm);
			} else {
				this.addZiaChatMap(userId, chatid, getChatEntityString(chat_entity),IntegrationUtil.getInstance().getIntegrationServiceName(serviceID),ServiceDeskUtil.getInstance().getZiaBotUser());
			}

			// server_time is taken after the insert, so it can be later than the chat's START.
			Long current_time = new Long(System.currentTimeMillis());
			JSONObject timeObj = getTimeObject(current_time, userId);
			JSONObject chat_json = new JSONObject().put("id", chatid.toString()).put("server_time", timeObj).put("welcome_message", this.getChatWelcomeMessage());
			if (obj.has("request")) {
				chat_json.put("request_id", obj.getLong("request"));
			}
			return chat_json;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "", e);
		}
		return null;
	}

	
	public void updateChatStatus(Long chatId, String status) throws Exception
	{
		try
		{
			long currentTime=new Long(System.currentTimeMillis());
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
	      	sql.addSelectColumn(Column.getColumn("Chat","ID"));
	      	sql.addSelectColumn(Column.getColumn("Chat","STATUS"));
	      	sql.addSelectColumn(Column.getColumn("Chat","FINISH"));
	      	Criteria crit = new Criteria(new Column("Chat","ID"),(Object)chatId,0);
	      	sql.setCriteria(crit);
			DataObject chatDO = DataAccessUtil.getInstance().get(sql);
			
			// An unknown chat id is ignored without error.
			if(chatDO.isEmpty())
	        	return;					   		
			
			Row row = chatDO.getRow("Chat");
			row.set("STATUS",getChatStatusID(status));
			// FINISH is stamped only for the lowercase status "completed".
			if(status.equals("completed"))
				row.set("FINISH",currentTime);
			
			chatDO.updateRow(row);					
			DataAccessUtil.getInstance().update(chatDO);
		}
		catch(Exception e)
		{
			// Failures are logged and swallowed, so callers never see an exception from here.
			logger.log(Level.SEVERE, "", e);
		}
	}

	
	private void addChatUser(Long userId, Long chatId, String status) throws Exception
	{
		Row userStatus = new Row("ChatUsers");
		userStatus.set("USERID",userId);
		userStatus.set("STATUS",status);
		userStatus.set("CHATID", chatId);
		userStatus.set("TIME", new Long(System.currentTimeMillis()));
		
		DataObject obj= DataAccessUtil.getInstance().constructDataObject();
		obj.addRow(userStatus);
		DataAccessUtil.getInstance().add(obj);
	}

	
	public void makeUserInactive(Long userId, Long chatId) throws Exception
	{
		UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("ChatUsers");
		// Only rows of this user in this chat that match the "active" status criterion become
		// inactive.
		Criteria crit = new Criteria(Column.getColumn("ChatUsers", "USERID"),userId,0);
		crit = crit.and(new Criteria(Column.getColumn("ChatUsers", "CHATID"),chatId,0));
		crit = crit.and(new Criteria(Column.getColumn("ChatUsers", "STATUS"),"active",2));
		updtQueryImpl.setCriteria(crit);
		updtQueryImpl.setUpdateColumn("STATUS", "inactive");
		ResourcesUtil.getInstance().update(updtQueryImpl);
	}

	
	private void addChatUsers(Long chatId, Long firstUserId, String firstStatus, Long secondUserId, String secondStatus) throws Exception
	{
		DataObject obj= DataAccessUtil.getInstance().constructDataObject();
		
		Row userStatus = new Row("ChatUsers");
		userStatus.set("USERID",firstUserId);
		userStatus.set("STATUS",firstStatus);
		userStatus.set("CHATID", chatId);
		userStatus.set("TIME",new Long(System.currentTimeMillis()));		
		obj.addRow(userStatus);
		
		Row userStatus1 = new Row("ChatUsers");
		userStatus1.set("USERID",secondUserId);
		userStatus1.set("STATUS",secondStatus);
		userStatus1.set("CHATID", chatId);
		// Adding 1 ms keeps the second row strictly later than the first even when both clock
		// reads return the same value, so ordering by TIME lists the first user before the second.
		userStatus1.set("TIME",new Long(System.currentTimeMillis())+1);
		obj.addRow(userStatus1);
		
		DataAccessUtil.getInstance().add(obj);
	}

	
	private Long addNewMessage(JSONObject mesgObj, Long userId, Long chatId, SDPAPIForm apiForm, Long server_current_time, String trimmed_str, String chat_message_time) throws Exception
	{	
		try{
		
		boolean isPublicNote = false;	
		boolean intimateTech = true; 
		String mesgType = mesgObj.getString("type");
		
		DataObject dataObj=DataAccessUtil.getInstance().constructDataObject();
		Row chatInfoRow=new Row("Chat_Info");
    	chatInfoRow.set("CHATID",chatId);
    	chatInfoRow.set("TIME",server_current_time);
    	chatInfoRow.set("FROMUSER",userId);
    	chatInfoRow.set("TYPE",mesgType);		    	
		
		// getString throws when "message" is absent, even for json messages. The catch below then
		// makes the method return null.
		String message = mesgObj.getString("message");
		
		dataObj.addRow(chatInfoRow);
		
    	if(mesgType.equals("text")){
			Row mess=new Row("ChatMessages");
			mess.set("CHAT_INFOID",chatInfoRow.get("CHAT_INFOID"));
			mess.set("MESSAGE",message);			
			dataObj.addRow(mess);
    	}
    	
    	if(mesgType.equals("json")){
			Row mess=new Row("ChatJson");
			mess.set("CHAT_INFOID",chatInfoRow.get("CHAT_INFOID"));
			JSONObject json = mesgObj.getJSONObject("json");			
			mess.set("JSON",json.toString());
			dataObj.addRow(mess);
			// JSON messages are stored and update the chat's last message, but no technician is
			// notified.
			intimateTech = false;
    	}
    	else if("note".equals(mesgType)){
			Row notes=new Row("ChatNotes");
			notes.set("CHAT_INFOID",chatInfoRow.get("CHAT_INFOID"));
			notes.set("NOTE",message);
			if(mesgObj.has("public"))
				isPublicNote = mesgObj.getBoolean("public");
			// SHARE is stored as "1" only for an explicit public=true; a missing "public" key
			// means "0".
			notes.set("SHARE",isPublicNote ==false?"0":"1");			
			dataObj.addRow(notes);
    	}
		
		DataAccessUtil.getInstance().add(dataObj);
		
		UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("Chat");		
		updtQueryImpl.setCriteria(new Criteria(Column.getColumn("Chat", "ID"),chatId,0));
		updtQueryImpl.setUpdateColumn("LAST_MESG_TIME", server_current_time);
		updtQueryImpl.setUpdateColumn("LAST_MESG_INFO", getLastMesgInfoObject(userId, server_current_time, trimmed_str, null).toString());
		DataAccessUtil.getInstance().update(updtQueryImpl);		
		
		Long chat_infoId = (Long)chatInfoRow.get("CHAT_INFOID");
		
		if(intimateTech){		
			intimateChatMessage(chat_infoId, userId, chatId, message, mesgObj.getString("type"), isPublicNote, apiForm, null, null, server_current_time, trimmed_str, chat_message_time);			
		}
		
		return ((Long)chatInfoRow.get("CHAT_INFOID"));
		
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	
	public boolean checkIsUserPermitted(Long chatId, Long userId, String action) throws Exception
	{		
		// Being in the pending request's technician list allows pickup or drop. Drop also falls
		// back to active-user membership; pickup otherwise ends up false.
		if(("pickup".equals(action)) || ("drop".equals(action))){
				Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_chat_request");
				if(msg != null){
					ArrayList techList = msg.getTechList();
					if(techList.contains(userId.toString()))
						return true;
				}
				if(("drop".equals(action))){
					return isActiveChatUser(chatId, userId);
				}
		}
		else if(("new_message".equals(action)) || ("chat_access".equals(action)))
		{
			boolean isActviveUser = false;
			boolean isChannelUserPermitted = false;
			String chat_entity = getChatEntityType(chatId);
			String userType = sdUtil.getUserType(userId);
			if("technician_chat".equals(chat_entity) || "collaborators_chat".equals(chat_entity) || "fluid_group_chat".equals(chat_entity))
			{
				isActviveUser = isActiveChatUser(chatId, userId);
				if(!"Technician".equals(sdUtil.getUserType(userId)))
				{
					isActviveUser = false;
				}
			}
			if("channel".equals(chat_entity)){
				Long channelId = getChatEntityId(chatId);
				isChannelUserPermitted = channelutil.checkIfUserPermittedForAction(channelId,userId,"post_message");
				isActviveUser = isChannelUserPermitted;			
			}else if(!("technician_chat".equals(chat_entity) || "collaborators_chat".equals(chat_entity) || "fluid_group_chat".equals(chat_entity))){
				isActviveUser = isActiveChatUser(chatId, userId);
			}
			String chatStatus = getChatStatus(chatId);			
			// Only a status of exactly "Completed" counts here; for chat_access, completed
			// collaborator, tech_req and requester chats stay readable.
			boolean chatAccessCheck = "Completed".equals(chatStatus);
			if("chat_access".equals(action))
			{
				chatAccessCheck = chatAccessCheck && !"collaborators_chat".equals(chat_entity) && !"tech_req_chat".equals(chat_entity) && !"requester_chat".equals(chat_entity);
			}
			else if("requester_chat".equals(chat_entity) || "technician_chat".equals(chat_entity) ||
					"tech_req_chat".equals(chat_entity))
			{
				Long otherUserId = getChatSenderId(chatId);
				ArrayList activeUsers = getChatUsers(chatId);
				
				if(!"requester_chat".equals(chat_entity)){
					// When several other users are listed, the last one that differs from userId
					// wins.
					for(int i = 0 ; i < activeUsers.size() ; i++){
						Long memId = Long.valueOf(activeUsers.get(i).toString());
						if(!userId.equals(memId)){
							otherUserId = memId;
						}
					}
				}
				// If the other party has been converted, no new messages are allowed in this chat.
				if(isUserConverted(otherUserId,chatId)){
					isActviveUser = false;
				}
			}
			if(chatAccessCheck || "Dropped".equals(chatStatus)){
				isActviveUser = false;
			}
			// Ziabot chats skip the per-user chat-enabled check; every other chat type is denied
			// when chat is off for this user.
			if(!"ziabot_chat".equals(chat_entity)){
				if(!isChatEnabled(userId, userType)){
					isActviveUser = false;
				}
			}
			// For channel chats the result is only the channel posting permission, so the status,
			// conversion and chat-enabled checks above never deny a channel user.
			isActviveUser = "channel".equals(chat_entity)?isChannelUserPermitted : isActviveUser;			
			return isActviveUser;
		}
		else if("transfer".equals(action))
		{
			// The user type here comes from HdServiceDeskUtil's own getUserType(), not from
			// userId. Non-technicians may transfer only Zia chats they are active in.
			String userType = HdServiceDeskUtil.getInstance().getUserType();
			if(isActiveChatUser(chatId, userId))
			{
				if("Technician".equals(userType)){
					return true;
				}
				else{
					Criteria cri = new Criteria(Column.getColumn("Chat","ID"),chatId,0);
					cri = cri.and(new Criteria(Column.getColumn("Chat","CHAT_ENTITY"),getZiaChatEntity(),0));
					DataObject dobj = ResourcesUtil.getInstance().get("Chat", cri);
					if(!dobj.isEmpty())
						return true;						
					else
						return false;
				}
			}
		}
		else if("update_title".equals(action))
		{				
			String userType = HdServiceDeskUtil.getInstance().getUserType();
			if("Technician".equals(userType) && isActiveChatUser(chatId, userId))
			{
				return true;
			}
		}
		else if("close".equals(action))
		{
			return isActiveChatUser(chatId, userId);
		}
		else if("create_request".equals(action))
		{
			// SD admins may always create requests; others must be active technicians holding the
			// CreateRequests role.
			if(HdServiceDeskUtil.getInstance().isSDAdmin())
				return true;
			else if(isActiveChatUser(chatId, userId) && "Technician".equals(HdServiceDeskUtil.getInstance().getUserType()) && sdUtil.isUserContainsRole("CreateRequests", userId))
			{
				return true;
			}
		}
		else if("close_create_request".equals(action))
		{
			if(isActiveChatUser(chatId, userId) && "Technician".equals(HdServiceDeskUtil.getInstance().getUserType()) && sdUtil.isUserContainsRole("CreateRequests", userId))
			{
				return true;
			}
		}
		return false;
	}

	
	private void addChatMap(Long userId, Long chatId, String chat_entity, String serviceName)
	{
		HashMap chatMap = new HashMap();
		// New chats start as "New" with only the sender in the users list.
		chatMap.put("status","New");	
		ArrayList chatUsers = new ArrayList();
		chatUsers.add(userId.toString());
		chatMap.put("users",chatUsers);	
		chatMap.put("chat_entity",chat_entity);
		chatMap.put("serviceName",serviceName);
		chatMap.put("sender_id",userId);
		
		activeChats.put(chatId,chatMap);
	}

	
	private void addZiaChatMap(Long userId, Long chatId, String chat_entity, String serviceName, Long ziaUser)
	{
		HashMap chatMap = new HashMap();
		// Zia chats start as "Running" with both the user and the Zia user listed, and carry no
		// sender_id.
		chatMap.put("status","Running");	
		ArrayList chatUsers = new ArrayList();
		chatUsers.add(userId.toString());
		chatUsers.add(ziaUser.toString());
		chatMap.put("users",chatUsers);	
		chatMap.put("chat_entity",chat_entity);
		chatMap.put("serviceName",serviceName);		
		
		activeChats.put(chatId,chatMap);
	}

	
	public void updateChatMap(Long chatId, Long userId, String status, String chat_entity)
	{		
		if(isChatExists(chatId)){
			HashMap activeChatMap = activeChats.get(chatId);
			// Null arguments leave the matching field unchanged. A user id is added only once,
			// stored as a string.
			if(userId != null){
				ArrayList activeChatUsers = (ArrayList)activeChatMap.get("users"); 
				if(!activeChatUsers.contains(userId.toString())){					
					activeChatUsers.add(userId.toString());
				}
			}
			if(status != null){
				activeChatMap.put("status",status);
			}
			if(chat_entity != null){
				activeChatMap.put("chat_entity",chat_entity);
			}
		}				
	}

	
	public void dropNewChat(Long chatId, Long userId, Boolean fromRequester) throws Exception
	{
		try
		{			
			// The database row is marked "missed" while the in-memory map records "Dropped"; the
			// two vocabularies differ. A null fromRequester throws on unboxing and only the stack
			// trace is printed.
			updateChatStatus(chatId, "missed");
			updateChatMap(chatId, null, "Dropped", null);	
			moveChatDetails(chatId, userId);
			if(fromRequester){
				intimateCloseChat(chatId, userId);
			}
			else{
				intimateDropChat(chatId);
			}
			
			Long chatSenderId = Long.parseLong(getChatRequesterID(chatId));
			SendMissedChatNotification(chatSenderId, chatId);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

		
	
	public void closeChat(Long chatId, Long userId, SDPAPIForm apiForm) throws Exception
	{
		try
		{
			updateChatStatus(chatId, "completed");
			moveChatDetails(chatId, userId);
			updateChatMap(chatId, null, "Completed", null);
			
			intimateCloseChat(chatId, userId);
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	
	
	public void dropTransferChat(Long chatId, Long userId) throws Exception
	{
		try
		{			
			String techId = getChatTechnicianID(chatId);	
			// The technician's active rows are first set inactive and then re-added as a fresh
			// active row. The dropping user is recorded as transfer_dropped in the same insert.
			makeUserInactive(new Long(techId), chatId);
			addChatUsers(chatId, userId, "transfer_dropped", new Long(techId), "active");
			
			intimateDropTransfer(techId, chatId, userId);
			addChatAction("chat.action.drop.transfer", new Long(techId), chatId, userId, null, null);	
		}catch(Exception e)
		{
			e.printStackTrace();
		}		
	}

	
	
	public boolean isChatEnabled(Long userId, String userType) throws Exception
	{
		// ESM directories disable chat for everyone, whatever the stored settings. User types
		// other than Requester and Technician get the global flag as is.
		boolean isChatEnabled = MDHThreadLocal.isESMDirectory() ? false : getIsSDPChatEnabled();
		if("Requester".equals(userType) && isChatEnabled)
		{
			boolean isRequesterChatEnabled = isRequesterChatEnabled();
			if(isRequesterChatEnabled){
				// A requester needs requester chat enabled, then their user group, then their
				// site; any failing step returns false.
				isChatEnabled = isChatEnabledForUserGroup(userId);
				if(isChatEnabled){
					Long siteId = sdUtil.getRequesterSite(userId);
					isChatEnabled = isChatEnabledForTheSite(siteId);
				}
				else{
					isChatEnabled = false;
				}
			}
			else{
				isChatEnabled = false;
			}
		}
		else if("Technician".equals(userType) && isChatEnabled)
		{
			boolean isTechChatEnabled = isTechnicianChatEnabled();
			if(isTechChatEnabled){
				return true;
			}
			else{
				boolean isRequesterChatEnabled = isRequesterChatEnabled();
				if(!isRequesterChatEnabled){
					return false;
				}
				else{
					// With technician chat off, a technician may still chat only through requester
					// chat, checked per technician.
					isChatEnabled = isRequeterChatEnabledForTech(userId);
				}
			}		
		}
		return isChatEnabled;
	}

	
	public boolean isChatEnabledForTheSite(Long siteId) throws Exception
	{
		boolean isEnabled = false;
		String crit = getChatCriteria();
		ArrayList excludeOrIncludeSitesList = getExcludeOrIncludeSitesList();	
		
		// Under EXCLUDE a site is allowed unless listed. Under INCLUDE it is allowed if sites are
		// disabled or it is listed. Any other criteria value returns false.
		if("EXCLUDE".equals(crit) && (!excludeOrIncludeSitesList.contains(siteId))){
			isEnabled = true;
		}
		else if("INCLUDE".equals(crit))
		{
			boolean is_site_enabled = sdUtil.isSiteEnabled();
			if(!is_site_enabled){
				isEnabled = true;
			}
			else if(excludeOrIncludeSitesList.contains(siteId)){
				isEnabled = true;
			}
		}
		
		return isEnabled;
	}

	
	public boolean isChatEnabledForTheGroup(Long groupId) throws Exception
	{
		boolean isEnabled = false;
		if(groupId != null){
			String crit = getChatCriteria();
			ArrayList excludeOrIncludeGroupList = getExcludeOrIncludeGroupsList();
			
			if("EXCLUDE".equals(crit) && (!excludeOrIncludeGroupList.contains(groupId))){
				isEnabled = true;
			}
			else if("INCLUDE".equals(crit))
			{
				if(excludeOrIncludeGroupList.contains(groupId)){
					isEnabled = true;
				}
			}
		}else{
			// A null group is always allowed, whatever the criteria.
			isEnabled = true;
		}
		return isEnabled;
	}

	
	public boolean isChatEnabledForTheUser(Long userId) throws Exception
	{
		ArrayList exclude_include_techlist = getExcludeOrIncludeTechsList();
		boolean isEnabled = false;
		String crit = getChatCriteria();
		if("EXCLUDE".equals(crit) && (!exclude_include_techlist.contains(userId))){
			isEnabled = true;
		}
		else if("INCLUDE".equals(crit))
		{
			if(exclude_include_techlist.contains(userId)){
				isEnabled = true;
			}
		}
		return isEnabled;
	}

	
	public boolean isRequesterAllowedInGroup(Long siteId, Long groupId) throws Exception
	{
		TreeMap siteGroupsMap = new TreeMap();
		// A null or -1 site looks up groups with no site. A referred site is replaced by the site
		// it refers to, or by null when the refer model has no entry.
		if(siteId != null && siteId.longValue() != -1)
		{			
			Set refSites = sdUtil.getPureReferedSites(4).keySet();
			if(refSites.contains(siteId)){  
				JSONObject siteReferObj = SiteUtil.getInstance().getSiteReferModel();
				if(siteReferObj.has(siteId.toString())){
					siteId = new Long(siteReferObj.getString(siteId.toString()));
				}
				else{
					siteId = null;
				}
			}	
			siteGroupsMap = QueueUtil.getInstance().getSiteGroupsAsTree(siteId);
		}
		else{
			siteGroupsMap = QueueUtil.getInstance().getSiteGroupsAsTree(null);
		}
		Set set = siteGroupsMap.keySet();
		boolean returnVal = false;
		for(Iterator it = set.iterator(); it.hasNext();) {
			Long key = (Long)it.next();
			// Keys are compared as strings, so the match is by numeric value. A null groupId
			// throws here.
			if(key.toString().equals(groupId.toString())){
				returnVal = true; 
				break;
			}
		}
		return returnVal;
	}

	
	public boolean getIsSDPChatEnabled() throws Exception
	{
		JSONObject chatSettingsObj = getChatSettingsObj();
		// getJSONObject throws when the settings have no "chat_settings" object.
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if(chatObj.has("is_enabled")){
			// Boolean.parseBoolean yields true only for "true" in any case; any other text is
			// false.
			String value = chatObj.getString("is_enabled");
			return Boolean.parseBoolean(value);
		}	
		return false;
	}

	
	public boolean getIsAutoReqCreateEnabled() throws Exception
	{
		JSONObject chatSettingsObj = getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if(chatObj.has("auto_req_creation")){
			String value = chatObj.getString("auto_req_creation");
			return Boolean.parseBoolean(value);
		}	
		return false;
	}

	
	public boolean getIsNewReqChatEnabled() throws Exception
	{
		JSONObject chatSettingsObj = getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if(chatObj.has("allow_new_req_chat")){
			return Boolean.parseBoolean(chatObj.getString("allow_new_req_chat"));
		}	
		// Unlike the other flags, this one defaults to true when the key is absent.
		return true;
	}

	
	public Long getChatWaitTime() throws Exception
	{
		JSONObject chatSettingsObj = getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if(chatObj.has("wait_time")){
			// The setting is in seconds and is returned in milliseconds, e.g. 30 becomes 30000.
			// Returns null when unset.
			return 1000*chatObj.getLong("wait_time");
		}	
		return null;
	}

	
	public String getChatWelcomeMessage() throws Exception
	{
		JSONObject chatSettingsObj = getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if(chatObj.has("welcome_message")){
			return chatObj.getString("welcome_message");
		}	
		return "";
	}

	
	private String getDropChatMessage() throws Exception
	{
		JSONObject chatSettingsObj = getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if(chatObj.has("missed_message")){
			return chatObj.getString("missed_message");
		}	
		return "";
	}

	
	private String getTransferChatMessage() throws Exception
	{
		JSONObject chatSettingsObj = getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if(chatObj.has("transfer_message")){
			return chatObj.getString("transfer_message");
		}	
		return "";
	}

	
	public boolean getIsExtChatEnabled() throws Exception
	{
		JSONObject chatSettingsObj = getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if(chatObj.has("is_ext_chat_enabled")){
			String value = chatObj.getString("is_ext_chat_enabled");
			return Boolean.parseBoolean(value);
		}	
		return false;
	}

	
	
	private int getAllowedMaxChatsForRequester()
	{
		// Always one chat per requester.
		return 1;
	}

	
	private Object[] getMemoryChats()
	{
		// Returns a snapshot array of chat ids; later map changes do not alter it.
		return activeChats.keySet().toArray();
	}

    /**
     * Counts the requester's New or Running chats for the named service, first in memory and then
     * in the Chat table, against the allowed maximum.
     */
    public boolean isRequesterAllowedToInitChat(Long userId, String serviceName) throws Exception {
        try{
            int max_count = getAllowedMaxChatsForRequester();
            int count = 0;
            Object[] memoryChats = getMemoryChats();
            for (Object c : memoryChats) {
                Long chatId = (Long) c;
                if (!isChatForTechnicians(chatId)) {
                    String chatStatus = getChatStatus(chatId);
                    String chatServiceName = null;
                    HashMap serviceChatMap = getServiceChatMap(chatId);
                    if(serviceChatMap != null){
                        chatServiceName = (String) serviceChatMap.get("serviceName");
                    }
                    if (("Running".equals(chatStatus) || "New".equals(chatStatus)) && (serviceName != null && serviceName.equals(chatServiceName))) {
                        String chat_requesterId = getChatRequesterID(chatId);
                        if(chat_requesterId != null && chat_requesterId.equals(userId.toString())){//counting open chats started by this requester
                            count++;
                        }
                        // Checked inside the status and service match, so the loop returns false
                        // as soon as the in-memory count reaches the limit.
                        if (max_count == count) {
                            return false;
                        }
                    }
                }
            }
            // The stored count replaces the in-memory count rather than adding to it. The
            // requester is allowed only while this count stays below max_count.
            count = getRequesterChatsCount(userId,IntegrationUtil.getInstance().getServiceID(serviceName));
            if (count < max_count) {
                return true;
            }
            return false;
        }
        catch(Exception e)
        {
            // Any failure while counting falls through to the return below, which allows the chat.
            e.printStackTrace();
        }
        return true;
    }

    private int getRequesterChatsCount(Long userId,Long serviceID) throws Exception {

        int size = 0;
        try {
            SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("Chat"));
            // Comparator 0 is an equality match. The two status criteria are joined by or before
            // the sender, entity and optional service conditions are added with and.
            Criteria chatCrit = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), 0);
            chatCrit = chatCrit.or(new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("unpicked"), 0));
            chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "SENDERID"), userId, 0));
            chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("requester_chat"), 0));
            // With no service id, open chats across all services are counted.
            if(serviceID != null)
            {
                chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "SERVICEID"), serviceID, 0));
            }
            Column c = Column.getColumn("Chat", "STATUS").count();
            // The count column is renamed so that the single result sits at row 0, column 0 as an
            // Integer.
            c.setColumnName("STATUS");
            sqlImpl.setCriteria(chatCrit);
            sqlImpl.addSelectColumn(c);
            CVTableModelImpl model = SelectQueryUtil.getInstance().getTableModel(sqlImpl);
            if (model != null) {
                Object obj = model.getValueAt(0, 0);
                size = (Integer) obj;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Returns 0 when the model is null or the query fails.
        return size;
    }

    public boolean isUserAllowedForWorkOrder(Long userId, Long workorderId) throws Exception {
        Long requesterId = null;
        try {
            // A failed requester lookup is swallowed, and the check moves on to the on-behalf-of
            // user. A failure in that second lookup propagates to the caller.
            requesterId = WorkOrderUtil.getInstance().getWorkOrderRequesterID(workorderId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Ids are compared by their string forms.
        if (requesterId != null && requesterId.toString().equals(userId.toString())) {
            return true;
        } else {
            Long oboId = WorkOrderUtil.getInstance().getWorkOrderOBOID(workorderId);
            if (oboId != null && oboId.toString().equals(userId.toString())) {
                return true;
            }
            return false;
        }
    }

    /**
     * Marks every unpicked chat as missed and moves its details, one batch at a time.
     */
    public void dropUnpickedChats() throws Exception {

        ArrayList chatList = new ArrayList();
        try {
            Long systemId = null;
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
            sql.addSelectColumn(Column.getColumn("Chat", "ID"));
            sql.addSelectColumn(Column.getColumn("Chat", "STATUS"));
            // Unpicked chats are handled in batches of at most 100 rows per fetch.
            Range range = new Range(0, 100);
            sql.setRange(range);

            Criteria crit = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("unpicked"), 0);
            sql.setCriteria(crit);
            DataObject chatObj = DataAccessUtil.getInstance().get(sql);
            if (!chatObj.isEmpty()) {
                // The system user is looked up only when there is at least one unpicked chat, and
                // the same id is passed to moveChatDetails for every batch.
                systemId = sdUtil.getSystemUser();
            }
            while (chatObj != null && !chatObj.isEmpty()) {
                Long statusId = getChatStatusID("missed");
                for (Iterator iter = chatObj.getRows("Chat"); iter.hasNext();) {
                    Row row = (Row) iter.next();
                    Long chatId = (Long) row.get("ID");
                    chatList.add(row);
                    row.set("STATUS", statusId);
                    chatObj.updateRow(row);
                    moveChatDetails(chatId, systemId);
                }
                DataAccessUtil.getInstance().update(chatObj);
                // The range restarts at 0 on every pass because the rows just updated to "missed"
                // no longer match the unpicked criteria, so the next fetch returns the next
                // unpicked rows. The loop ends only when no unpicked chat is left.
                range = new Range(0, 100);
                sql.setRange(range);
                chatObj = DataAccessUtil.getInstance().get(sql);
            }
            if (chatObj == null || chatObj.isEmpty()) {
                logger.log(Level.INFO, "dropping new chats during sdp start up ends");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * For ongoing requester chats whose last transfer was left idle, hands the chat back to the
     * previous user.
     */
    public void dropTransferedChats() throws Exception {

        ArrayList chatList = new ArrayList();
        try {
            SelectQuery selectQuery = getChatUsersSelectQuery();
            // ChatUsers rows are sorted by TIME ascending, and the walk below relies on getRows
            // returning them in that order, so that the last row is the latest entry for the chat.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));

            Criteria statusCrit = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), 0);
            Criteria chatCrit = new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("requester_chat"), 0);
            selectQuery.setCriteria(statusCrit.and(chatCrit));
            DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
            if (chatObj != null && !chatObj.isEmpty()) {
                Row chatRow = null;
                Iterator iter = chatObj.getRows("Chat");
                while (iter.hasNext()) {
                    chatRow = (Row) iter.next();
                    Long chat_Id = (Long) chatRow.get("ID");
                    Criteria crit = new Criteria(new Column("ChatUsers", "CHATID"), chat_Id, 0);
                    Iterator it1 = chatObj.getRows("ChatUsers", crit);
                    Row row = null;
                    Row beforeRow = null;
                    // Leaves row as the last ChatUsers entry and beforeRow as the one before it.
                    // With a single entry both point to the same row.
                    while (it1.hasNext()) {
                        beforeRow = row;
                        row = (Row) it1.next();
                        if (beforeRow == null) {
                            beforeRow = row;
                        }
                    }
                    String lastRowStatus = (String) row.get("STATUS");
                    // Only a chat whose latest entry is still "transfer_idle" is changed. The user
                    // of the entry before it is made inactive and passed as "active", and the idle
                    // user is passed as "transfer_dropped".
                    if ("transfer_idle".equals(lastRowStatus)) {
                        chatList.add(chat_Id);
                        Long userId = (Long) row.get("USERID");
                        Long activeUserId = (Long) beforeRow.get("USERID");
                        makeUserInactive(activeUserId, chat_Id);
                        addChatUsers(chat_Id, userId, "transfer_dropped", activeUserId, "active");
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the new-chat payload and chooses the technicians to notify, widening from owner to
     * group, then site, then all logged-in technicians until someone is found.
     */
    private void intimateNewChat(Long userId, Long chatId, DataObject chatObj,String sessionId,SDPAPIForm apiForm) throws Exception {
        try {
            JSONObject obj = null;
            String message = "";
            if (chatObj.containsTable("ChatMessages")) {
                message = (String) chatObj.getRow("ChatMessages").get("MESSAGE");
            }
            Long groupId = (Long) chatObj.getRow("Chat").get("GROUPID");
            Long siteId = (Long) chatObj.getRow("Chat").get("SITEID");
            Long serviceID = (Long) chatObj.getRow("Chat").get("SERVICEID");
            Long workorderId = null;
            Long ownerId = null;
            if (chatObj.containsTable("ChatRequestMap")) {//for chats which are converted as workorder
                workorderId = (Long) chatObj.getRow("ChatRequestMap").get("REQUESTID");
            }
            obj = new JSONObject();
            obj.put("desc", message);
            JSONObject userObj = new JSONObject();
            userObj.put("id", userId);
            userObj.put("name", sdUtil.getUserName(userId));
            obj.put("sender", userObj);
            obj.put("time", new Long(System.currentTimeMillis()));
            obj.put("is_tech_chat", false);
            obj.put("message", message);
            obj.put("portalid", MDHSettings.getInstance().getHelpdeskId(chatId));
            if(serviceID != null)
            {
                String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
                obj.put("serviceName", serviceName);
            }
            // A group or site id of 0 is treated like null and left out of the payload.
            if (groupId != null && groupId != 0L) {
                Hashtable groupTable = WorkOrderUtil.getInstance().groupDefinition();
                obj.put("group_name", groupTable.get(groupId));
                obj.put("group_id", groupId);
            }
            if (siteId != null && siteId != 0L) {
                obj.put("site_name", sdUtil.getSiteName(siteId));
                obj.put("site_id", siteId);
            }
            if (workorderId != null) {
                JSONObject woObj = getOwnerAndGroupID(workorderId);
                if (woObj.has("ownerId")) {
                    ownerId = woObj.getLong("ownerId");
                }
                if (woObj.has("groupId")) {
                    // The workorder's queue replaces the chat's own group for technician
                    // selection. The payload above already holds the chat's group.
                    groupId = woObj.getLong("groupId");
                }
                obj.put("workorder", workorderId);
            }
            ArrayList mobile_registered_techs_list = getMobileRegisteredTechList();
            ArrayList intimate_tech_list = new ArrayList();
            ArrayList mobile_tech_list = new ArrayList();
            ArrayList web_tech_list = new ArrayList();
            // A chat converted to a workorder goes first to the workorder owner, on web if logged
            // in and on mobile if registered. The wider steps run only when the owner gets
            // nothing.
            if (ownerId != null && isChatEnabledForTheUser(ownerId)) {
                if (notifUtil.isUserLoggedIn(ownerId.toString())) {
                    web_tech_list.add(ownerId.toString());
                    intimate_tech_list.add(ownerId.toString());
                }
                if (mobile_registered_techs_list.contains(ownerId.toString())) {
                    mobile_tech_list.add(ownerId.toString());
                    if (!intimate_tech_list.contains(ownerId.toString())) {
                        intimate_tech_list.add(ownerId.toString());
                    }
                }
            }
            int size = intimate_tech_list.size();
            // size is counted again before the site step and before the final fallback to all
            // logged-in technicians, so each wider step runs only when the earlier steps found
            // no one.
            if (groupId != null && size == 0) {//minimum one technician to intimate the chat
                web_tech_list = notifUtil.getLogginedInGroupTechs(groupId);
                web_tech_list = filterExcludeOrIncludeGroupTechs(web_tech_list, groupId);
                web_tech_list = filterOfflineTechs(web_tech_list);
                web_tech_list = getTechListAfterExcludingOrIncluding(web_tech_list);
                int web_tech_list_size = web_tech_list.size();
                for (int i = 0; i < web_tech_list_size; i++) {
                    String technicianId = (String) web_tech_list.get(i);
                    if (!intimate_tech_list.contains(technicianId)) {
                        intimate_tech_list.add(technicianId);
                    }
                }
                mobile_tech_list = getRegisteredUsersGroupTechs(groupId, mobile_registered_techs_list);
                mobile_tech_list = filterExcludeOrIncludeGroupTechs(mobile_tech_list, groupId);
                mobile_tech_list = getTechListAfterExcludingOrIncluding(mobile_tech_list);
                int mobile_users_list_size = mobile_tech_list.size();
                for (int i = 0; i < mobile_users_list_size; i++) {
                    String technicianId = (String) mobile_tech_list.get(i);
                    if (!intimate_tech_list.contains(technicianId)) {
                        intimate_tech_list.add(technicianId);
                    }
                }
            }
            // Unlike the group step, the site lists are not passed through
            // filterExcludeOrIncludeGroupTechs.
            size = intimate_tech_list.size();
            if (siteId != null && size == 0) {
                web_tech_list = notifUtil.getLogginedInSiteTechs(siteId);
                web_tech_list = filterOfflineTechs(web_tech_list);
                web_tech_list = getTechListAfterExcludingOrIncluding(web_tech_list);
                int web_users_list_size = web_tech_list.size();
                for (int i = 0; i < web_users_list_size; i++) {
                    String technicianId = (String) web_tech_list.get(i);
                    if (!intimate_tech_list.contains(technicianId)) {
                        intimate_tech_list.add(technicianId);
                    }
                }

                mobile_tech_list = getRegisteredUsersSiteTechs(siteId, mobile_registered_techs_list);
                mobile_tech_list = getTechListAfterExcludingOrIncluding(mobile_tech_list);
                int mobile_users_list_size = mobile_tech_list.size();
                for (int i = 0; i < mobile_users_list_size; i++) {
                    String technicianId = (String) mobile_tech_list.get(i);
                    if (!intimate_tech_list.contains(technicianId)) {
                        intimate_tech_list.add(technicianId);
                    }
                }
            }
            size = intimate_tech_list.size();
            if (size == 0) {
                web_tech_list = notifUtil.getLoggedInTechinicans();
                web_tech_list = filterOfflineTechs(web_tech_list);
                web_tech_list = getTechListAfterExcludingOrIncluding(web_tech_list);
                int web_users_list_size = web_tech_list.size();
                for (int i = 0; i < web_users_list_size; i++) {
                    String technicianId = (String) web_tech_list.get(i);
                    if (!intimate_tech_list.contains(technicianId)) {
                        intimate_tech_list.add(technicianId);
                    }
                }

                mobile_tech_list = mobile_registered_techs_list;
                mobile_tech_list = getTechListAfterExcludingOrIncluding(mobile_tech_list);
                int mobile_users_list_size = mobile_tech_list.size();
                for (int i = 0; i < mobile_users_list_size; i++) {
                    String technicianId = (String) mobile_tech_list.get(i);
                    if (!intimate_tech_list.contains(technicianId)) {
                        intimate_tech_list.add(technicianId);
                    }
                }
            }

            logger.log(Level.FINE, "Intimating tehcList for the chat id::::{0} & tech list is:::::: {1}", new Object[]{chatId, intimate_tech_list});
            logger.log(Level.FINE, "Web users tehcList for the chat id::::{0} & tech list is:::::: {1}", new Object[]{chatId, web_tech_list});
            logger.log(Level.FINE, "Mobile users tehcList for the chat id::::{0} & tech list is:::::: {1}", new Object[]{chatId, mobile_tech_list});
            Message newChat = new Message(obj.toString(), getChatWaitTime(), userId.toString(), "chat", "new_chat_request", chatId.toString());
            newChat.setTechList(intimate_tech_list);

            NotificationServlet.sendUserMessage(web_tech_list, newChat);
            Message mesg = new Message(getChatWelcomeMessage(), 5000L, userId.toString(), "chat", "my_new_chat", chatId.toString());
            NotificationServlet.sendUserMessage(userId.toString(), mesg);
            // The chat type is set after the web send and before the mobile send and the memory
            // store.
            newChat.setChatType("requester_chat");
            NotificationServlet.sendUserMessage(mobile_tech_list, newChat,"");
            // The stored copy keeps intimate_tech_list, which intimateAcceptChat reads back to
            // tell the other technicians that the chat was taken.
            notifUtil.addChatMemoryMessage(newChat);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    
    private ArrayList getTechListAfterExcludingOrIncluding(ArrayList intimate_tech_list) throws Exception
    {
        ArrayList newTechList = new ArrayList();
        int size = intimate_tech_list.size();
        ArrayList exclude_include_techlist = getExcludeOrIncludeTechsList();
        String crit = getChatCriteria();
        for(int i=0; i<size; i++)
        {
            String techId = (String) intimate_tech_list.get(i);
            // With "EXCLUDE", the listed technicians are dropped. With "INCLUDE", only listed
            // technicians are kept. Any other criteria value drops everyone. Ids are compared as
            // Long, so a non-numeric id throws NumberFormatException.
            if(!exclude_include_techlist.contains(new Long(techId)) && crit.equals("EXCLUDE"))
            {
                newTechList.add(techId);
            }
            else if(exclude_include_techlist.contains(new Long(techId)) && crit.equals("INCLUDE"))
            {
                 newTechList.add(techId);
            }
        }
        return newTechList;
    }

    private JSONObject getOwnerAndGroupID(Long workorderID) throws Exception {
        JSONObject obj = new JSONObject();
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join join = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sqi.addJoin(join);
        Join join1 = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sqi.addJoin(join1);
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderID, 0);
        sqi.setCriteria(criteria);
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
        DataObject woDO = DataAccessUtil.getInstance().get(sqi);
        // Either key is left out when its joined table has no row or the column is null. Callers
        // must check with has() before reading.
        if (woDO.containsTable("WorkOrderStates")) {
            Row row = woDO.getRow("WorkOrderStates");
            Long ownerId = (Long) row.get("OWNERID");
            if (ownerId != null) {
                obj.put("ownerId", ownerId);
            }
        }
        if (woDO.containsTable("WorkOrder_Queue")) {
            Row row = woDO.getRow("WorkOrder_Queue");
            Long groupId = (Long) row.get("QUEUEID");
            if (groupId != null) {
                obj.put("groupId", groupId);
            }
        }
        return obj;
    }

    public void intimateTransferChat(Long from_userId, Long chatId, Long to_userId) throws Exception {
        try {
            JSONObject obj = new JSONObject();
            String requesterId = getChatRequesterID(chatId);
            if (requesterId != null) {
                obj.put("requester", sdUtil.getUserName(new Long(requesterId)));
                obj.put("requester_id", requesterId);
                Long workorderId = getChatRequestID(chatId);
                if (workorderId != null) {
                    obj.put("request_id", workorderId);
                }
            }
            obj.put("from_user", sdUtil.getUserName(from_userId));
            obj.put("portalid", MDHSettings.getInstance().getHelpdeskId(chatId));
            Message transfer_chat = new Message(obj.toString(), getChatWaitTime(), from_userId.toString(), "chat", "new_transfer_chat", chatId.toString());
            transfer_chat.setToUserId(to_userId.toString());
            NotificationServlet.sendUserMessage(to_userId.toString(), transfer_chat);
            // A converted requester gets no in-app transfer notice, but the external application
            // message below is still sent whenever there is a requester.
            if (requesterId != null && !isUserConverted(new Long(requesterId), chatId)) {
                Message mesg = new Message(getTransferChatMessage(), 5000L, requesterId, "chat", "my_chat_transfer_msg", chatId.toString());
                NotificationServlet.sendUserMessage(requesterId, mesg);
            }
            Message transfer_chat_mesg = new Message(obj.toString(), getChatWaitTime(), from_userId.toString(), "chat", "my_new_transfer_chat", chatId.toString());
            NotificationServlet.sendUserMessage(from_userId.toString(), transfer_chat_mesg);
            if (requesterId != null) {
                SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), getTransferChatMessage(), chatId, null);
            }
            notifUtil.addChatMemoryMessage(transfer_chat);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void intimateAcceptChat(Long from_userId, Long chatId) throws Exception {
        try {
            Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_chat_request");
            // The other technicians are notified only while the new-chat request is still held in
            // memory.
            if (msg != null) {
                ArrayList techList = msg.getTechList();
                Message accept_chat_mesg = new Message(sdUtil.getUserName(from_userId), 5000L, from_userId.toString(), "chat", "chat_accepted", chatId.toString());
                NotificationServlet.sendUserMessage(techList, accept_chat_mesg, from_userId.toString());
                long helpdeskId = MDHSettings.getInstance().getHelpdeskId(new Long(chatId.longValue()));
                JSONObject msgObj = new JSONObject();
                msgObj.put("portalid", helpdeskId);
                Message mesg = new Message(msgObj.toString(), 5000L, from_userId.toString(), "chat", "my_new_req_chat", chatId.toString());
                NotificationServlet.sendUserMessage(from_userId.toString(), mesg);
            }
            String requesterId = getChatRequesterID(chatId);
            // As with transfers, the in-app acceptance goes to the requester only when the
            // requester is not converted.
            if (requesterId != null && !isUserConverted(new Long(requesterId), chatId)) {
                Message chatMsg = new Message(sdUtil.getUserName(from_userId), 5000L, from_userId.toString(), "chat", "chat_accepted", chatId.toString());
                NotificationServlet.sendUserMessage(requesterId, chatMsg);
            }

            // Removing the stored request after notifying means a later accept of the same chat
            // finds no message and skips the technician broadcast.
            notifUtil.removeChatMemoryMessage(chatId.toString(), "new_chat_request");
            SDResourceBundle bnd = new SDResourceBundle(new Long(requesterId));
            SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), bnd.getString("chat.accepted.by",new Object[]{SDUtil.getUserName(from_userId,"technician")}), chatId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	
	private void intimateChatMessage(Long chat_infoId, Long from_userId, Long chatId, String message, String type, boolean isPublicNote, SDPAPIForm apiForm, Long attachmentId, Long attach_size, Long server_time, String trimmed_message, String chat_message_time) throws Exception {
		try {
			ArrayList chat_users = getChatUsers(chatId);
			// Filtering works on a copy because getChatUsers hands back the list stored in
			// activeChats for non-channel chats, and removing users there would drop them from the
			// chat itself.
			ArrayList chatUsersClonse = (ArrayList) chat_users.clone();
			boolean isTechChat = isChatForTechnicians(chatId);
			if(isTechChat) {
				chatUsersClonse = filterConvertedUsers(isTechChat, chatUsersClonse, chatId);
			} else if(!"tech_req_chat".equals(getChatEntityType(chatId))) {
				chatUsersClonse = filterReqTechChatConvertedUsers(chatId, chatUsersClonse);
			}
			String sessionId = "";
			if(apiForm != null) {
				HttpSession session = apiForm.getHttpWrapper().getSession();
				sessionId = session.getId();
			}
			Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(chatId);
			
			JSONObject obj = new JSONObject();
			obj.put("message", message);
			obj.put("trimmed_message", trimmed_message);
			obj.put("type", type);
			obj.put("from_user", sdUtil.getUserName(from_userId));
			obj.put("from_userid", from_userId);
			obj.put("is_tech_chat",isChatForTechnicians(chatId));
			obj.put("portalid", rangePortalId);
			obj.put("chat_type", getChatEntityType(chatId));
			if(chat_message_time != null) {
				obj.put("chat_message_time", chat_message_time);
			}
			if("attachment".equals(type)) {
				// The link uses the chat's portal id rather than the thread's, so the attachment
				// resolves in the portal the chat belongs to.
				String attlink = "/api/v3/attachment/"+attachmentId+"?format=json&PORTALID="+ rangePortalId;
				obj.put("content_url", attlink);
				obj.put("attach_size", attach_size);
			}
			Message new_chat_mesg = new Message(obj.toString(), 5000L, from_userId.toString(), "chat", "new_chat_message", chatId.toString());
			if(server_time != null) {
				new_chat_mesg.setCreationTime(server_time);
			}
			new_chat_mesg.setChatInfoId(chat_infoId);
			String chat_entity = getChatEntityType(chatId);
			new_chat_mesg.setChatType(chat_entity);
			// Only text, attachments and public notes reach the other participants; private notes
			// and any other type go back to the sender alone.
			if("text".equals(type) || "attachment".equals(type) || ("note".equals(type) && isPublicNote == true)) {
				NotificationServlet.sendUserMessage(chatUsersClonse, new_chat_mesg, from_userId.toString());
			}
			
			// The sender always gets an echo, even for a private note, so the sender's own view
			// shows every message.
			NotificationServlet.sendUserMessage(from_userId.toString(), new_chat_mesg);
			
			String requesterId = getChatRequesterID(chatId);
			// The external application is told only when the requester did not send the message,
			// so the requester's own messages are not sent back to them.
			if(requesterId != null && !requesterId.equals(from_userId.toString())){
				// isPublicNote is added after the Message payload was serialised, so only the
				// external application's copy carries it.
				obj.put("isPublicNote", isPublicNote);
				SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), message, chatId, obj);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	
	public void intimateDropTransfer(String old_techId, Long chatId, Long new_techId) throws Exception {
		try {
			Message chatMsg = new Message(sdUtil.getUserName(new_techId), 5000L, new_techId.toString(), "chat", "transfer_chat_dropped", chatId.toString());
			NotificationServlet.sendUserMessage(old_techId, chatMsg);
			notifUtil.removeChatMemoryMessage(chatId.toString(), "new_transfer_chat");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	
	public void intimateDropChat(Long chatId) throws Exception {
		try {
			String requesterId = getChatRequesterID(chatId);
			// The requester is told of the drop only when isUserConverted reports false for this
			// chat.
			if(requesterId != null  && !isUserConverted(new Long(requesterId), chatId)) {
				Message chatMsg = new Message(getDropChatMessage(), 5000L, requesterId, "chat", "chat_dropped", chatId.toString());
				NotificationServlet.sendUserMessage(requesterId, chatMsg);
			}
			// The pending request entry is cleared even when no requester was found.
			notifUtil.removeChatMemoryMessage(chatId.toString(), "new_chat_request");
			HashMap serviceChatMap = getServiceChatMap(chatId);
			if(requesterId != null && serviceChatMap != null){
				SDPBotUtil.getInstance().endIntegrationChat(new Long(requesterId), serviceChatMap.get("serviceName").toString());
				SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), getDropChatMessage(), chatId, null);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	
	public void intimateCloseChat(Long chatId, Long from_userId) throws Exception {
		try {
			ArrayList chat_users = getChatUsers(chatId);
			ArrayList chatUsersClonse = (ArrayList) chat_users.clone();
			chatUsersClonse = filterReqTechChatConvertedUsers(chatId, chatUsersClonse);
			String user_name = sdUtil.getUserName(from_userId);
			Message close_chat_mesg = new Message(user_name, 5000L, from_userId.toString(), "chat", "chat_closed", chatId.toString());
			NotificationServlet.sendUserMessage(chatUsersClonse, close_chat_mesg, from_userId.toString());
			
			Message mesg = new Message("You", 5000L, from_userId.toString(), "chat", "my_chat_closed", chatId.toString());
			NotificationServlet.sendUserMessage(from_userId.toString(), mesg);
			
			// A transfer still waiting for acceptance is cancelled: the target technician is told
			// and the entry removed.
			Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_transfer_chat");
			if(msg != null) {
				String toUserId = msg.getToUserId();
				if(toUserId != null) {
					Message transfer_close_mesg = new Message(user_name, 5000L, from_userId.toString(), "chat", "transfer_chat_closed", chatId.toString());
					NotificationServlet.sendUserMessage(toUserId, transfer_close_mesg);
					notifUtil.removeChatMemoryMessage(chatId.toString(), "new_transfer_chat");
				}
			}
			// Technicians who were offered the request and never answered are told it closed.
			msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_chat_request");
			if(msg != null) {
				ArrayList techList = msg.getTechList();
				Message closed_chat_mesg = new Message(sdUtil.getUserName(from_userId), 5000L, from_userId.toString(), "chat", "chat_closed", chatId.toString());
				NotificationServlet.sendUserMessage(techList, closed_chat_mesg, from_userId.toString());
				notifUtil.removeChatMemoryMessage(chatId.toString(), "new_chat_request");
			}
			
			String requesterId = getChatRequesterID(chatId);
			String chat_entity = getChatEntityType(chatId);
			// For requester_chat, the chat's sender id replaces the requester found among the
			// users.
			if("requester_chat".equals(chat_entity)){
				Long senderId = getChatSenderId(chatId);
				if(senderId != null){
					requesterId = senderId.toString();
				}
			}
			if(requesterId != null){
				SDResourceBundle bnd = new SDResourceBundle(new Long(requesterId));
				HashMap serviceChatMap = getServiceChatMap(chatId);
				if(serviceChatMap != null){
					SDPBotUtil.getInstance().removeBotChat(new Long(requesterId), serviceChatMap.get("serviceName").toString());
					// The closing text names "you" when the requester closed the chat, otherwise
					// the technician's name.
					if(requesterId.equals(from_userId.toString())){
						SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), bnd.getString("chat.closed.by", new Object[]{bnd.getString("sdp.common.you")}), chatId, null);
					} else{
						SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), bnd.getString("chat.closed.by", new Object[]{SDUtil.getUserName(from_userId, "technician")}), chatId, null);
					}
				} else {
					// With no service map the service is unknown, so the bot chat is removed under
					// every registered handler's name.
					try{
						JSONArray integrationArray = PluginHandler.getInstance().getAllHandlers();
						int arrayLen = integrationArray.length();
						for(int i=0; i<arrayLen; i++){
							JSONObject integrationObject = integrationArray.getJSONObject(i);
							String serviceName = integrationObject.optString("name");
							SDPBotUtil.getInstance().removeBotChat(new Long(requesterId), serviceName);
						}
						if(requesterId.equals(from_userId.toString())){
							SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), bnd.getString("chat.closed.by", new Object[]{bnd.getString("sdp.common.you")}), chatId, null);
						} else{
							SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), bnd.getString("chat.closed.by", new Object[]{SDUtil.getUserName(from_userId, "technician")}), chatId, null);
						}
					} catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void intimateUpdateTitle(Long chatId, Long from_userId, SDPAPIForm apiForm, String title) throws Exception {
		try {
			JSONObject titleObj = new JSONObject();
			titleObj.put("title", title);
			titleObj.put("userid", from_userId);
			titleObj.put("name", sdUtil.getUserName(from_userId));
			Message mesg = new Message(titleObj.toString(), 5000L, from_userId.toString(), "chat", "update_title", chatId.toString());
			NotificationServlet.sendUserMessage(from_userId.toString(), mesg);
			String chat_entity = getChatEntityType(chatId);
			// The sender always gets the new title; the others get it only for chat types other
			// than requester_chat and technician_chat.
			if(!"requester_chat".equals(chat_entity) && !"technician_chat".equals(chat_entity)){
				titleObj.put("user", sdUtil.getUserName(from_userId));
				ArrayList chatUsers = getChatUsers(chatId);
				Message update_mesg = new Message(titleObj.toString(), 5000L, from_userId.toString(), "chat", "update_title", chatId.toString());
				NotificationServlet.sendUserMessage(chatUsers, update_mesg, from_userId.toString());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Returns null when the chat is not active. Non-channel chats return the live stored list, so
	 * callers that change the result change the chat; channel chats take their users from
	 * ChannelUtil.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getChatUsers(Long chatId) {
		HashMap chatMap = null;
		if(isChatExists(chatId))
		{
			chatMap = activeChats.get(chatId);
		}
		ArrayList users=null;
		if(chatMap == null) {
			return null;
		}
		if("channel".equals(chatMap.get("chat_entity"))) {
			users = channelutil.getChanneluserslist((Long)chatMap.get("chat_entityid")); 
		} else {
			users = (ArrayList)chatMap.get("users");
		}
		return users;
	}

	
	public String getChatRequesterID(Long chatId) throws Exception {
		
		String chat_entity = getChatEntityType (chatId);
		if("tech_req_chat".equals(chat_entity)) {
			// For tech_req_chat the requester is the SENDERID of the Chat row, not a member of the
			// user list.
			Long senderId = (Long) DBUtilities.getInstance().getResultObject("Chat", new Criteria(Column.getColumn("Chat", "ID"), chatId, 0), "SENDERID");
			return senderId.toString();
		}
		ArrayList chat_users = getChatUsers(chatId);
		// User ids are held as Strings; the first user of type Requester wins, and null means none
		// was found.
		int size = chat_users.size();
		for(int i=0; i<size; i++) {
			String userId = (String)chat_users.get(i);
			if("Requester".equals(sdUtil.getUserType(new Long(userId)))) {
				return userId;
			}
		}
		return null;
	}

	
	public String getChatTechnicianID(Long chatId) throws Exception {
		ArrayList chat_users = getChatUsers(chatId);
		int size = chat_users.size();
		for(int i=0; i<size; i++) {
			String userId = (String)chat_users.get(i);
			if("Technician".equals(sdUtil.getUserType(new Long(userId)))) {
				return userId;
			}
		}
		return null;
	}

	
	/**
	 * Changes the live user list, so the removal persists for the active chat.
	 */
	public void removeChatUser(String techId, Long chatId) {
		ArrayList chatUsers = getChatUsers(chatId);
		if(chatUsers != null && chatUsers.contains(techId)) {
			chatUsers.remove(techId);
		}
	}

	
	/**
	 * True only if a pending transfer for this chat targets this user.
	 */
	public boolean checkTransferChatAccept(Long userId, Long chatId) throws Exception {
		Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_transfer_chat");
		if(msg != null) {
			String toUserId = msg.getToUserId();
			if(toUserId != null && toUserId.equals(userId.toString())) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Expiry 0 means the entry never expires. Only entries whose chat maps to the current thread's
	 * portal are handled, so other portals' entries stay for their own sweep. Drops run as the
	 * system user. Expired entries are collected and removed after the loop, so the list is not
	 * changed while it is read. Returns how many were removed.
	 */
	public int removeExpiredChatMemoryMessages(Long currentTime) throws Exception {
		int count = 0;
		try {
			List<Message> removed = new ArrayList<Message>();
			ArrayList<Message> chatMesgList = notifUtil.getChatMemoryMessages();
			int size = chatMesgList.size();
			Long userId = sdUtil.getSystemUser();
			Long threadPortalId = MDHThreadLocal.getHelpdesk();
			for(int i=0; i<size; i++) {
				Message mesg = chatMesgList.get(i);
				if(mesg.getExpiry() != 0 && currentTime > mesg.getExpiry()) {
					String chatId = mesg.getId();
					Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(new Long(chatId));
					if(rangePortalId != null && rangePortalId.equals(threadPortalId)) {
						String type = mesg.getType();
						if("new_chat_request".equals(type)) {
							dropNewChat(new Long(chatId), userId, false);
						}
						else if("new_transfer_chat".equals(type)) {
							String toUserId = mesg.getToUserId();
							// A transfer entry without a target is still removed, just without a
							// drop.
							if(toUserId != null) {
								dropTransferChat(new Long(chatId), new Long(toUserId));
							}
						}
						removed.add(mesg);
						count++;
					}
				}
			}
			if(removed.size() > 0) {
				notifUtil.removeChatMemoryMessages(removed);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	
//	Get Logged in technicians list
	public JSONArray getLoggedInTechinicans(Long userId) throws Exception {
		return getLoggedInTechinicans(userId, null);
	}

	
	/**
	 * The caller is left out. Under INCLUDE only listed technicians are returned, under EXCLUDE
	 * all but the listed ones; any other criteria value gives an empty array. Settings hold ids as
	 * Long while the list holds Strings, hence the conversion before contains.
	 */
	public JSONArray getLoggedInTechinicans(Long userId, Long chatID) throws Exception {
		JSONArray techArray = new JSONArray();
		try {
			String user_id = userId.toString();
			ArrayList techList = getModifiedTechList(chatID);
			techList = filterOfflineTechs(techList);
			techList.remove(user_id);
			int size = techList.size();
			ArrayList include_exclude_techlist = getExcludeOrIncludeTechsList();
			String crit = getChatCriteria();
			for(int i=0; i<size; i++) {
				String techId = (String)techList.get(i);
				if(!techId.equals(user_id)) {
					if(crit.equals("INCLUDE") && include_exclude_techlist.contains(new Long(techId))) {
						JSONObject techObj = new JSONObject()
								.put("id", techId)
								.put("name",sdUtil.getUserName(new Long(techId)));
						techArray.put(techObj);
					}
					else if(crit.equals("EXCLUDE") && !include_exclude_techlist.contains(new Long(techId))) {
						JSONObject techObj = new JSONObject()
							.put("id", techId)
							.put("name",sdUtil.getUserName(new Long(techId)));
						techArray.put(techObj);
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return techArray;
	}

	
	/**
	 * Override point: this version ignores chatID and returns every logged-in technician.
	 */
	protected ArrayList getModifiedTechList(Long chatID) throws Exception {
		return notifUtil.getLoggedInTechinicans();
	}

	
	
	/**
	 * A missing key gives an empty list; every element must carry a numeric "id" or a
	 * JSONException is thrown.
	 */
	protected ArrayList getExcludeOrIncludeSitesList() throws Exception {
		ArrayList siteList = new ArrayList();
		JSONObject chatSettingsObj = getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if(chatObj.has("exclude_include_sites")) {
			JSONArray sitesArray = chatObj.getJSONArray("exclude_include_sites");
			int len = sitesArray.length();
			for(int i=0; i<len; i++) {
				JSONObject siteObj = sitesArray.getJSONObject(i);
				siteList.add(new Long(siteObj.getLong("id")));
			}
		}
		return siteList;
	}

	
	private ArrayList getExcludeOrIncludeGroupsList() throws Exception {
		ArrayList groupList = new ArrayList();
		JSONObject chatSettingsObj = getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if(chatObj.has("exclude_include_groups")) {
			JSONArray groupsArray = chatObj.getJSONArray("exclude_include_groups");
			int len = groupsArray.length();
			for(int i=0; i<len; i++) {
				JSONObject groupObj = groupsArray.getJSONObject(i);
				groupList.add(new Long(groupObj.getLong("id")));
			}
		}
		return groupList;
	}

	
	private ArrayList getExcludeOrIncludeTechsList() throws Exception {
		ArrayList techList = new ArrayList();
		JSONObject chatSettingsObj = getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if(chatObj.has("exclude_include_technicians")) {
			JSONArray techsArray = chatObj.getJSONArray("exclude_include_technicians");
			int len = techsArray.length();
			for(int i=0; i<len; i++) {
				JSONObject techObj = techsArray.getJSONObject(i);
				techList.add(new Long(techObj.getLong("id")));
			}
		}
		return techList;
	}

	
	/**
	 * Each stored message must be JSON; the first one that is not stops the loop, and only the
	 * chats built so far are returned.
	 */
	public JSONArray getUserMemoryChats(Long userId) throws Exception {
		JSONArray chatAray = new JSONArray();
		try {
			List<Message> chatMessageList = notifUtil.getUserChatMemoryMessages(userId.toString());
			for (Message chat_mesg : chatMessageList) {
				JSONObject chatObj = new JSONObject();
				String chat_type = chat_mesg.getType();
				chatObj.put("id", chat_mesg.getId());
				chatObj.put("expiry_time", chat_mesg.getExpiry());
				chatObj.put("chat_type", chat_type);
				chatObj.put("from", chat_mesg.getFrom());
				Long server_current_time = new Long(System.currentTimeMillis());
	            chatObj.put("server_current_time",server_current_time);
				String message = chat_mesg.getMessage();
				// Parsed only to check that the stored message is valid JSON
				new JSONObject(message);
				chatObj.put("message", message);
				Long start_time = chat_mesg.getCreationTime();
				JSONObject timeObj = getTimeObject(start_time, userId);
				chatObj.put("start_time", timeObj);
				chatObj.put("time_str",timeObj.getString("formatted_value"));
				chatAray.put(chatObj);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return chatAray;
	}

	
	/**
	 * Closed chats (Completed or Dropped) are read from stored chat information, where the time
	 * sits under time.value; active chats use the in-memory transcript with a flat time. The first
	 * message gives the creation time, so a chat with no messages throws.
	 */
	protected WorkOrder getPropertiesForCreateRequest(Long chatId, Long userId) throws Exception{
		JSONArray messages = new JSONArray();
		String chatStatus = getChatStatus(chatId);
		boolean is_closed_chat = false;
		Long created_time = null;
		if("Completed".equals(chatStatus) || "Dropped".equals(chatStatus)) {
			JSONObject chatObj = getChatInformation(0, 0, chatId.toString(), "A", null, null);
			messages = chatObj.getJSONArray("messages");
			is_closed_chat = true;
			created_time = messages.getJSONObject(0).getJSONObject("time").getLong("value");
		}
		else{
			messages = getMesgTransJSON(chatId);
			created_time = messages.getJSONObject(0).getLong("time");
		}
		String chat_requesterId = getChatRequesterID(chatId);
		String woDesc = getWODescriptionContent(messages, is_closed_chat, userId);
		WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
		String userName ="";
		if(chat_requesterId!= null){
			woBean.setRequesterID(Long.parseLong(chat_requesterId));
			userName = sdUtil.getUserName(new Long(chat_requesterId));
		}
		// With no requester the name stays empty, e.g. chat 42 gives "Chat #42 from ".
		woBean.setSubject("Chat #"+chatId+" from "+userName);
		woBean.setDescription(woDesc);
		Long modeId = SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().modeDefinition(null, false, "internal_name"), "Chat");
		if(modeId!=null) {
			woBean.setModeID(modeId);
		}
		// Chat type 1 marks a dropped chat and 2 any other status.
		int chat_status = 2;
		if("Dropped".equals(chatStatus)) {
			chat_status = 1;
		}
		woBean.setChatType(chat_status);
		// The caller becomes the technician only when auto-assign is on.
		if(isAutoTechAssign()) {
			woBean.setTechnicianID(userId);
		}
		if(created_time != null) {
			woBean.setCreatedTime(created_time.longValue());
		}
		woBean.setCopiedFromModuleId(chatId);
		woBean.setCopiedFromModule("chat");
		return woBean;
	}

	
	/**
	 * Returns null unless the add call answered 201; on success a ChatRequestMap row links the
	 * chat to the new request id.
	 */
	public Long createNewChatRequest(Long chatId, Long userId) throws Exception{
		WorkOrder woBean = getPropertiesForCreateRequest(chatId, userId);
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.ADD, woBean, null, Boolean.valueOf(true), null);
		Long workorderId = null;
		if(apiRequest.result.getFinalHttpStatusCode(EntityOperation.ADD) != 201) {
			return workorderId;
		}
		JSONObject requestObj = apiRequest.result.getResultJSON(EntityOperation.ADD).getJSONObject("request");
		if(requestObj != null) {
			workorderId = requestObj.getLong("id");
			DataObject chatObj = DataAccessUtil.getInstance().constructDataObject();
			Row map = new Row("ChatRequestMap");
			map.set("CHATID", chatId);
			map.set("REQUESTID", workorderId);
			chatObj.addRow(map);
			DataAccessUtil.getInstance().add(chatObj);
		}
		return workorderId;
	}

	public void updateChatNotifCount(Long fromUserId, Long toUserId, Long chatId) throws Exception {
		JSONObject chatJSON = null;
		try {
			HashMap chatNotifMap = (HashMap) CacheUtil.getFromCache("USER_CHAT_NOTIFICATION_COUNT");
			if (chatNotifMap != null) {
				chatJSON = (JSONObject) chatNotifMap.get(toUserId);
			}
			if (chatJSON == null) {
				TechnicianSpaceUtil.getInstance().getChatNotificationCount(toUserId);
				chatNotifMap = (HashMap) CacheUtil.getFromCache("USER_CHAT_NOTIFICATION_COUNT");
				chatJSON = (JSONObject) chatNotifMap.get(toUserId);

			}
			JSONArray chatArray = (JSONArray) chatJSON.get("chat_array");
			if (!isChatIdExists(chatId, chatArray)) {
				addChatNotification(fromUserId, toUserId, chatId);
				Integer count = (Integer) chatJSON.get("count");
				count = count + 1;
				chatArray.put(chatId);
				chatJSON.put("count", count);
				chatJSON.put("chat_array", chatArray);
				chatNotifMap.put(toUserId, chatJSON);
				ArrayList list = new ArrayList(1);
				list.add("Chat_Notifications");
				CacheUtil.addToCache("USER_CHAT_NOTIFICATION_COUNT", chatNotifMap, list);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private boolean isChatIdExists(Long chatId, JSONArray chatArray) throws Exception {
		boolean value = false;
		int len = chatArray.length();
		for (int i = 0; i < len; i++) {
			Long id = (Long) chatArray.get(i);
			if (chatId.toString().equals(id.toString())) {
				value = true;
				break;
			}
		}
		return value;
	}

	private void addChatNotification(Long fromUserId, Long toUserId, Long chatId) throws Exception {
		try {
			DataObject chatObj = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("Chat_Notifications");
			row.set("CHATID", chatId);
			row.set("FROM_USER", fromUserId);
			row.set("TO_USER", toUserId);
			chatObj.addRow(row);
			ResourcesUtil.getInstance().add(chatObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateChatNotificationCount(Long userId, Long chatId) throws Exception {
		try {
			HashMap chatNotifUserMap = (HashMap) CacheUtil.getFromCache("USER_CHAT_NOTIFICATION_COUNT");
			JSONObject chatNotifJSON = null;
			if (chatNotifUserMap != null) {
				chatNotifJSON = (JSONObject) chatNotifUserMap.get(userId);
			}
			if (chatNotifJSON == null) {
				TechnicianSpaceUtil.getInstance().getChatNotificationCount(userId);
				chatNotifUserMap = (HashMap) CacheUtil.getFromCache("USER_CHAT_NOTIFICATION_COUNT");
				chatNotifJSON = (JSONObject) chatNotifUserMap.get(userId);
			}
			if (chatNotifJSON == null || !chatNotifJSON.has("count") || !chatNotifJSON.has("chat_array")) {
				return;
			}
			JSONArray chatArray = (JSONArray) chatNotifJSON.get("chat_array");
			int len = chatArray.length();
			for (int i = 0; i < len; i++) {
				Long arrayChatId = (Long) chatArray.get(i);
				if (chatId.toString().equals(arrayChatId.toString())) {
					Integer chatCount = chatNotifJSON.getInt("count");
					if (chatCount > 0) {
						chatCount = chatCount - 1;
					}
					chatNotifJSON.put("count", chatCount);
					chatNotifJSON.put("chat_array", chatArray);
					chatNotifUserMap.put(userId, chatNotifJSON);
					ArrayList list = new ArrayList(1);
					list.add("Chat_Notifications");
					CacheUtil.addToCache("USER_CHAT_NOTIFICATION_COUNT", chatNotifUserMap, list);
					deleteChatNotifRows(chatId, userId);
					JSONObject chatObj = new JSONObject();
					chatObj.put("chatcount", Integer.toString(chatCount));
					chatObj.put("chatid", chatId);
					chatObj.put("portalid", MDHThreadLocal.getHelpdesk());
					Message chatCountMesg = new Message(chatObj.toString(), 0L, "chat", "chat", "chat_notification",
							userId.toString());
					NotificationServlet.sendUserMessage(userId.toString(), chatCountMesg);
					break;
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception when updating user chat notification count", e);
		}
	}

	private void deleteChatNotifRows(Long chatId, Long toUserId) throws Exception {
		try {
			Criteria del_crit = new Criteria(Column.getColumn("Chat_Notifications", "CHATID"), chatId, 0);
			del_crit = del_crit.and(new Criteria(Column.getColumn("Chat_Notifications", "TO_USER"), toUserId, 0));
			ResourcesUtil.getInstance().delete(del_crit);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while deleting chatNotifications Rows");
		}
	}

	private void addTechChatsIntoSession(SDPAPIForm apiForm, Long chatId) throws Exception {
		HttpSession session = apiForm.getHttpWrapper().getSession();
		ArrayList chatList = (ArrayList) session.getAttribute("USER_TECH_CHATS");
		if (chatList == null) {
			chatList = new ArrayList();
			chatList.add(chatId);
		} else if (!chatList.contains(chatId)) {
			chatList.add(chatId);
		}
		session.setAttribute("USER_TECH_CHATS", chatList);
	}

	private ArrayList filterOfflineTechs(ArrayList techList) throws Exception {
		ArrayList newTechList = new ArrayList();
		try {
			int len = techList.size();
			for (int j = 0; j < len; j++) {
				String techId = (String) techList.get(j);
				if (techUtil.isTechnicianOnline(new Long(techId), "Technician")) {
					newTechList.add(techId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newTechList;
	}

	private ArrayList filterExcludeOrIncludeGroupTechs(ArrayList techList, Long groupId) throws Exception {
		try {
			ArrayList excludeOrIncludeGroupList = getExcludeOrIncludeGroupsList();
			String crit = getChatCriteria();
			if (excludeOrIncludeGroupList.contains(groupId) && crit.equals("EXCLUDE")) {
				int len = techList.size();
				// walk backwards so removals do not shift entries not yet visited
				for (int j = len - 1; j >= 0; j--) {
					String techId = (String) techList.get(j);
					ArrayList techGroupList = sdUtil.getGroupsForTechnician(new Long(techId));
					if (techGroupList.contains(groupId)) {
						techList.remove(techId);
					}
				}
			}
			if (!excludeOrIncludeGroupList.contains(groupId) && crit.equals("INCLUDE")) {
				int len = techList.size();
				for (int j = len - 1; j >= 0; j--) {
					String techId = (String) techList.get(j);
					ArrayList techGroupList = sdUtil.getGroupsForTechnician(new Long(techId));
					if (techGroupList.contains(groupId)
							) {
						techList.remove(techId);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return techList;
	}

	public JSONObject getLastMesgInfoObject(Long userId, Long currentTime, String trimmed_content, String type)
			throws Exception {
		JSONObject obj = new JSONObject();
		obj.put("sender", userId).put("time", currentTime).put("msg", trimmed_content);
		if (type != null) {
                    obj.put("type", type);
                }
		return obj;
	}

	public String getLastMesgString(String last_mesg_json, Long userId, String chat_entity_str) throws Exception {
		JSONObject last_mesg_obj = new JSONObject(last_mesg_json);
		String last_chat_mesg = "";
		Long lastChatUserId = last_mesg_obj.getLong("sender");
		Locale locale = ResourcesUtil.getInstance().getLocale(userId);
		SDResourceBundle bnd = new SDResourceBundle(locale);
		if (last_mesg_obj.has("type") && last_mesg_obj.getString("type").equals("attachment")) {
			if (userId.toString().equals(lastChatUserId.toString())) {
				last_chat_mesg = bnd.getString("chat.attachment.added.by.me");
			} else {
				last_chat_mesg = MessageFormat.format(bnd.getString("chat.attachment.added.by.user"),
						sdUtil.getUserName(lastChatUserId));
			}
			return last_chat_mesg;
		} else {
			last_chat_mesg = last_mesg_obj.getString("msg");
		}
		if (("requester_chat".equals(chat_entity_str) || "technician_chat".equals(chat_entity_str))
				&& !(userId.toString().equals(lastChatUserId.toString()))) {
			return last_chat_mesg;
		}
		String userName = bnd.getString("sdp.common.you");
		if (!userId.toString().equals(lastChatUserId.toString())) {
			userName = sdUtil.getUserName(lastChatUserId);
		}
		last_chat_mesg = userName + " :" + last_chat_mesg;
		return last_chat_mesg;
	}

	public Integer getChatEntityNumber(String entity) {
		Integer value = -1;
		if ("requester_chat".equals(entity)) {
			value = 0;
		} else if ("technician_chat".equals(entity)) {
			value = 1;
		} else if ("support_group_chat".equals(entity)) {
			value = 2;
		} else if ("collaborators_chat".equals(entity)) {
			value = 4;
		} else if ("fluid_group_chat".equals(entity)) {
			value = 5;
		} else if ("ziabot_chat".equalsIgnoreCase(entity)) {
			value = 6;
		} else if ("tech_req_chat".equals(entity)) {
			value = 7;
		} else if ("channel".equals(entity)) {
			value = 8;
		}
		return value;
	}

	public Integer getZiaChatEntity() {
		return getChatEntityNumber("ziabot_chat");
	}

	public String getChatEntityString(Integer valueId) {
		String entity_name = null;
		if (valueId == 0) {
			entity_name = "requester_chat";
		} else if (valueId == 1) {
			entity_name = "technician_chat";
		} else if (valueId == 2) {
			entity_name = "support_group_chat";
		} else if (valueId == 4) {
			entity_name = "collaborators_chat";
		} else if (valueId == 5) {
			entity_name = "fluid_group_chat";
		} else if (valueId == 6) {
			entity_name = "ziabot_chat";
		} else if (valueId == 7) {
			entity_name = "tech_req_chat";
		} else if (valueId == 8) {
			entity_name = "channel";
		}
		return entity_name;
	}

	public String getChatTitleForSupportGroupChat(Long groupId, String title) throws Exception {
		try {
			DataObject queueObj = sdUtil.getAllQueuesDOFromCache();
			Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, 0);
			Row queueRow = queueObj.getRow("QueueDefinition", crit);
			if (queueRow != null) {
				title = (String) queueRow.get("QUEUENAME");
				Long siteId = (Long) queueRow.get("SITEID");
				if (siteId != null) {
					title = title + ", " + sdUtil.getSiteName(siteId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return title;
	}

	public String getChatEntityType(Long chatId) {
		String entity_type = null;
		if (isChatExists(chatId)) {
			HashMap chatMap = activeChats.get(chatId);
			if (chatMap.containsKey("chat_entity")) {
				entity_type = (String) chatMap.get("chat_entity");
			}
		}
		return entity_type;
	}

	public Long getChatSenderId(Long chatId) {
		Long chatSenderId = null;
		if (isChatExists(chatId)) {
			HashMap chatMap = activeChats.get(chatId);
			if (chatMap.containsKey("sender_id")) {
				chatSenderId = (Long) chatMap.get("sender_id");
			}
		}
		return chatSenderId;
	}

	public Long getChatEntityId(Long chatId) {
		Long chat_entityId = null;
		if (isChatExists(chatId)) {
			HashMap chatMap = activeChats.get(chatId);
			if (chatMap.containsKey("chat_entityid")) {
				chat_entityId = (Long) chatMap.get("chat_entityid");
			}
		}
		return chat_entityId;
	}

	private boolean isChatForTechnicians(Integer chat_entity) {
		if (chat_entity > 0 && chat_entity != 6 && chat_entity != 7) {
			return true;
		}
		return false;
	}

	public boolean isChatForTechnicians(Long chatId) {
		isChatExists(chatId);
		HashMap chatMap = activeChats.get(chatId);
		String chat_entity = (String) chatMap.get("chat_entity");
		if ("technician_chat".equals(chat_entity)
				|| "support_group_chat".equals(chat_entity) || "collaborators_chat".equals(chat_entity) || "fluid_group_chat".equals(chat_entity)
						|| "channel".equals(chat_entity)) {
			return true;
		}
		return false;
	}

	public boolean isUserPermittedInEntity(String entity, Long userId, Long entityId) throws Exception {
		ArrayList userEntityList = new ArrayList();
		if ("support_group_chat".equals(entity)) {
			userEntityList = sdUtil.getGroupsForTechnician(userId);
		} else if ("collaborators_chat".equals(entity)) {
			Hashtable collaborators = getCollaboratorsList(entityId);
			int size = collaborators.size();
			if (size > 1) {
				return collaborators.containsKey(userId);
			}
		} else if ("fluid_group_chat".equals(entity)) {
			ArrayList chatUsersList = getChatUsers(entityId);
			return chatUsersList.contains(userId.toString());
		}
		return userEntityList.contains(entityId);
	}

	public Hashtable getCollaboratorsList(Long woId) throws Exception {
		Hashtable collaborators = new Hashtable();
		Channel channel = notifUtil.getChannel("request##" + woId.toString());
		if (channel != null) {
			Object[] channelListeners = channel.getUsers();
			for (Object user : channelListeners) {
				String userId = (String) user;
				collaborators.put(new Long(userId), userId);
			}
		}
		return collaborators;
	}

	private DataObject getChatEntityDataObject(String entity, Long entityId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
		Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[] { "ID" }, new String[] { "CHATID" },
				1);
		sql.addJoin(chatUsersJoin);
		sql.addSelectColumn(Column.getColumn("Chat", "*"));
		sql.addSelectColumn(Column.getColumn("ChatUsers", "*"));
		Integer entityNumber = getChatEntityNumber(entity);
		Criteria chatTypeCrit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, 0);
		Criteria entityCrit = new Criteria(new Column("Chat", "CHAT_ENTITYID"), entityId, 0);
		Criteria finishCrit = new Criteria(new Column("Chat", "FINISH"), null, 0);
		sql.setCriteria(chatTypeCrit.and(entityCrit));
		sql.setCriteria(chatTypeCrit.and(entityCrit).and(finishCrit));
		DataObject chatEntityObj = DataAccessUtil.getInstance().get(sql);
		return chatEntityObj;
	}

	public void addUserToSupportGroupChats(Long userId, Long loggedInUserId, ArrayList userGroupList) throws Exception {
		addUserToChatUsersTable(userGroupList, "support_group_chat", userId, loggedInUserId);
	}

	public void addUserToSupportGroupChatsInAllPortals(Long userId, Long loggedInUserId) throws Exception {
		ArrayList userGroupList = null;
		Long currentHelpdeskId = null;
		Long helpdeskId = null;
		currentHelpdeskId = MDHThreadLocal.getHelpdesk();
		try {
			Map helpdesks = MDHSettings.getInstance().getHelpdeskDetails();
			Iterator it = helpdesks.keySet().iterator();
			while (it.hasNext()) {
				helpdeskId = (Long) it.next();
				MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
				userGroupList = sdUtil.getGroupsForTechnician(userId);
				addUserToChatUsersTable(userGroupList, "support_group_chat", userId, loggedInUserId);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while deleting user from support group chats from all portals", e);
		} finally {
			MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
		}
	}

	private void addUserToChatUsersTable(ArrayList entityList, String chat_entity, Long userId, Long loggedInUserId)
			throws Exception {
		int len = entityList.size();
		if (len > 0) {
			try {
				Integer entityNumber = getChatEntityNumber(chat_entity);
				SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("Chat"));
				sql1.addSelectColumn(Column.getColumn("Chat", "*"));
				Criteria crit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, 0);
				Criteria crit1 = new Criteria(new Column("Chat", "CHAT_ENTITYID"), entityList.toArray(),
						8);
				sql1.setCriteria(crit.and(crit1));
				DataObject chatObj = DataAccessUtil.getInstance().get(sql1);
				Iterator itr = chatObj.getRows("Chat");
				Row row = null;
				Long chatId = null;
				while (itr.hasNext()) {
					row = (Row) itr.next();
					chatId = (Long) row.get("ID");
					Row userStatus = new Row("ChatUsers");
					userStatus.set("USERID", userId);
					userStatus.set("STATUS", "active");
					userStatus.set("CHATID", chatId);
					userStatus.set("TIME", new Long(System.currentTimeMillis()));
					chatObj.addRow(userStatus);
					if (activeChats.containsKey(chatId)) {
						updateChatMap(chatId, userId, null, null);
                    }
					intimateAddRemoveMember(chatId, loggedInUserId, userId, "new_member_added");
				}
				DataAccessUtil.getInstance().update(chatObj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void delUserFromSupportGroupChats(Long userId, Long loggedInUserId, ArrayList userGroupList) throws Exception {
		delUserFromChatUsersTable(userGroupList, userId, loggedInUserId, "support_group_chat", false);
	}

	public void delUserFromSupportGroupChatsInAllPortals(Long userId, Long loggedInUserId) throws Exception {
		ArrayList userGroupList = null;
		Long currentHelpdeskId = null;
		Long helpdeskId = null;
		currentHelpdeskId = MDHThreadLocal.getHelpdesk();
		try {
			Map helpdesks = MDHSettings.getInstance().getHelpdeskDetails();
			Iterator it = helpdesks.keySet().iterator();
			while (it.hasNext()) {
				helpdeskId = (Long) it.next();
				MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
				userGroupList = sdUtil.getGroupsForTechnician(userId);
				delUserFromChatUsersTable(userGroupList, userId, loggedInUserId, "support_group_chat", false);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while deleting user from support group chats from all portals", e);
		} finally {
			MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
		}
	}

	public void delUserFromFluidGroupChats(Long userId, Long loggedInUserId) throws Exception {
		delUserFromChatUsersTable(null, userId, loggedInUserId, "fluid_group_chat", true);
	}

	public void delUserFromCollaboratorsChat(Long userId, Long loggedInUserId) throws Exception {
		delUserFromChatUsersTable(null, userId, loggedInUserId, "collaborators_chat", true);
	}

	public void delUserFromFluidGroupChatsInAllPortals(Long userId, Long loggedInUserId) throws Exception {
		Long currentHelpdeskId = null;
		Long helpdeskId = null;
		currentHelpdeskId = MDHThreadLocal.getHelpdesk();
		try {
			Map helpdesks = MDHSettings.getInstance().getHelpdeskDetails();
			Iterator it = helpdesks.keySet().iterator();
			while (it.hasNext()) {
				helpdeskId = (Long) it.next();
				MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
				delUserFromChatUsersTable(null, userId, loggedInUserId, "fluid_group_chat", true);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while deleting user from fluid_group_chat chats from all portals", e);
		} finally {
			MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
		}
	}

	public void delUserFromCollaboratorsChatsInAllPortals(Long userId, Long loggedInUserId) throws Exception
    {
        // The thread-local helpdesk is switched per portal, so the caller's helpdesk is saved here
        // and restored in finally, even after an error.
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        try
        {
            Map helpdesks = MDHSettings.getInstance().getHelpdeskDetails();
            Iterator it = helpdesks.keySet().iterator();
            while (it.hasNext())
            {
                MDHThreadLocal.loadHelpdeskDetails((Long)it.next());
                // Removes the user from every collaborators_chat chat in each helpdesk; failures
                // inside the delete are only printed, so one portal's failure does not stop the
                // rest.
                delUserFromChatUsersTable(null, userId, loggedInUserId, "collaborators_chat", true);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Error while deleting user from fluid_group_chat chats from all portals",e);
        }
        finally
        {
            MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
        }
    }

    
	// When is_for_user_del is set, the user is removed from every chat of the given entity type;
	// otherwise only from the chats whose entity ids are in entityList.
	private void delUserFromChatUsersTable(ArrayList entityList, Long userId, Long loggedInUserId, String chat_entity, boolean is_for_user_del) throws Exception
    {
        int len = 0;
        if(entityList != null)
        {
            len = entityList.size();
        }
        // An empty or null entityList is a no-op unless every chat of the type is targeted.
        if(len > 0 || is_for_user_del)
        {
            try
            {
            	Integer entityNumber =  getChatEntityNumber(chat_entity);
               
                SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("Chat"));
                Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[] {"ID"}, new String[] {"CHATID"}, 2);
                sql1.addJoin(chatUsersJoin);
                sql1.addSelectColumn(Column.getColumn("ChatUsers", "*"));
                sql1.addSelectColumn(Column.getColumn("Chat","*"));

                Criteria crit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, 0);
                if(!is_for_user_del)
                {
                    crit = crit.and(new Criteria(new Column("Chat", "CHAT_ENTITYID"), entityList.toArray(), 8));
                }
                crit = crit.and(new Criteria(new Column("ChatUsers", "USERID"), userId, 0));
                sql1.setCriteria(crit);
                DataObject chatObj = DataAccessUtil.getInstance().get(sql1);

                Iterator itr = chatObj.getRows("Chat");
                Row row = null;
                Long chatId = null;
                while(itr.hasNext())
                {
                    row = (Row)itr.next();
                    chatId = (Long) row.get("ID");

                    if(activeChats.containsKey(chatId))
                    {
                        HashMap activeChatMap = activeChats.get(chatId);
                        ArrayList activeChatUsers = (ArrayList) activeChatMap.get("users");
                        // Active chat user lists hold ids as strings, so the Long is converted
                        // before lookup and removal.
                        if(activeChatUsers.contains(userId.toString()))
                        {
                            activeChatUsers.remove(userId.toString());
                        }
                    }
                    // The in-memory list is updated and members are notified per chat before any
                    // row is deleted; the rows are written once after the loop, so if that write
                    // fails, the notifications have already gone out.
                    intimateAddRemoveMember(chatId, loggedInUserId, userId, "member_removed");
                }
                Criteria userCrit = new Criteria(new Column("ChatUsers", "USERID"), userId, 0);
                // The query was already limited to this user, so this only drops their own
                // ChatUsers rows.
                chatObj.deleteRows("ChatUsers", userCrit);
                DataAccessUtil.getInstance().update(chatObj);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

	public void updateUserSupportGroupChats(Long userId, Long loggedInUserId, ArrayList oldUserGroupList, ArrayList newUserGroupList) throws Exception
    {
        try
        {
            // Set difference in both directions, e.g. old [1, 2, 3] and new [2, 3, 4] give
            // delGroupList [1] and addedGroupList [4]; unchanged groups are not touched.
            ArrayList delGroupList = new ArrayList();
            ArrayList addedGroupList = new ArrayList();
            int old_group_len = oldUserGroupList.size();
            for(int i=0;i<old_group_len;i++)
            {
                Long old_groupId = (Long) oldUserGroupList.get(i);
                if(!newUserGroupList.contains(old_groupId))
                {
                    delGroupList.add(old_groupId);
                }
            }
            int new_group_len = newUserGroupList.size();
            for(int j=0;j<new_group_len;j++)
            {
                Long new_groupId = (Long) newUserGroupList.get(j);
                if(!oldUserGroupList.contains(new_groupId))
                {
                    addedGroupList.add(new_groupId);
                }
            }
            delUserFromChatUsersTable(delGroupList, userId, loggedInUserId, "support_group_chat", false);

            addUserToChatUsersTable(addedGroupList, "support_group_chat", userId, loggedInUserId);

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

	public void updateUsersForGroupChat(Long groupId, Long loggedInUserId, Hashtable oldUsersTable, Hashtable newUsersTable) throws Exception
    {
        try
        {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
            Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[]{"CHATID"}, 1);
            sql.addJoin(chatUsersJoin);
            sql.addSelectColumn(Column.getColumn("Chat", "*"));
            sql.addSelectColumn(Column.getColumn("ChatUsers", "*"));
            Integer entityNumber = getChatEntityNumber("support_group_chat");
            Criteria chatTypeCrit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, 0);
            Criteria groupCrit = new Criteria(new Column("Chat", "CHAT_ENTITYID"), groupId, 0);
            sql.setCriteria(chatTypeCrit.and(groupCrit));
            DataObject chatEntityObj = DataAccessUtil.getInstance().get(sql);
            // Nothing happens unless a support_group_chat already exists for this group; only the
            // first Chat row is used.
            if(!chatEntityObj.isEmpty() && chatEntityObj.containsTable("Chat"))
            {
                ArrayList delUserList = new ArrayList();
                ArrayList addedUserList = new ArrayList();
				int old_users_size = oldUsersTable.size();
				if(old_users_size > 0)
				{
				    Set<Long> delTechIds = oldUsersTable.keySet();
				    for (Long old_userId : delTechIds) 
						{
							Criteria userCrit = new Criteria(new Column("ChatUsers", "USERID"), old_userId, 0);
							Row chatUserRow = chatEntityObj.getRow("ChatUsers", userCrit);
							if(chatUserRow != null && !newUsersTable.containsKey((old_userId)))
							{
								delUserList.add(old_userId.toString());
							}
						}
				}
				int new_users_size = newUsersTable.size();
				if(new_users_size > 0)
				{
				    LinkedHashMap loginExistsUsersMap = sdUtil.getLoginExistsTechnicians();
				    Set<Long> addedTechIds = newUsersTable.keySet();
				    for (Long new_userId : addedTechIds) 
					{
						// A new user is added only if a login exists for them; the rest are
						// skipped silently.
						if(!oldUsersTable.containsKey(new_userId) && loginExistsUsersMap.containsKey(new_userId)) {
							addedUserList.add(new_userId.toString());
						}
					}
				}
                Row chatRow = chatEntityObj.getRow("Chat");
                Long chatId = (Long)chatRow.get("ID");

				
                // Only users who already had a ChatUsers row in this chat and are missing from
                // newUsersTable are removed; ids are kept as strings for the notification lists
                // and parsed back to Long for the rows.
                Criteria userCrit = new Criteria(new Column("ChatUsers", "USERID"), delUserList.toArray(), 8);
                chatEntityObj.deleteRows("ChatUsers", userCrit);
                int len = addedUserList.size();
                for(int i=0;i<len;i++)
                {
					Row userStatus = new Row("ChatUsers");
					userStatus.set("USERID", Long.parseLong( (String)addedUserList.get(i)) );
					userStatus.set("STATUS","active");
					userStatus.set("CHATID",chatId);
					userStatus.set("TIME", new Long(System.currentTimeMillis()));
					chatEntityObj.addRow(userStatus);
				}
                DataAccessUtil.getInstance().update(chatEntityObj);
				
				if ( delUserList.size() > 0 )
				{
					intimateAddRemoveMembers(chatId, loggedInUserId, delUserList, "member_removed");
				}
				if ( addedUserList.size() > 0 )
				{
					intimateAddRemoveMembers(chatId, loggedInUserId, addedUserList, "new_member_added");
				}
				// Notifications go out before the cached entry is rebuilt from the stored
				// membership; removed members are dropped from the broadcast list explicitly, and
				// added members get their own iam_added message.
				if ( activeChats.containsKey(chatId) )
				{
				    activeChats.remove(chatId);
					addChatMapInfo(chatId);
				}
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

	
	public String leaveChatGroup(Long chatId, Long leavingMemberId) throws Exception
	{
	    String result = "failure";
	    try
	    {
			// The chat type is read before the membership row is deleted.
			String chat_entity = getChatEntityType(chatId);
	        Criteria chatIdCrit =  new Criteria(Column.getColumn("ChatUsers", "CHATID"), chatId, 0);
			Criteria userIdCrit =  new Criteria(Column.getColumn("ChatUsers", "USERID"), leavingMemberId, 0);
			chatIdCrit = chatIdCrit.and(userIdCrit);  
			DataAccessUtil.getInstance().delete(chatIdCrit);
			
			// Channels skip the in-memory membership handling; their rows are still deleted.
			if(activeChats.containsKey(chatId) && !"channel".equals(chat_entity))
			{
			    removeChatUser(leavingMemberId.toString(), chatId);
				ArrayList activeChatUsers = getChatUsers(chatId);
				// When the last active member leaves a collaborators_chat, the work order's chat
				// is ended and every collaborator, not only chat members, is told that all users
				// left.
				if(activeChatUsers.size() == 0 && "collaborators_chat".equals(chat_entity))
				{
				    Long woId = getChatEntityId(chatId);
					endCollaboratorsChat(woId);

					ArrayList userIds = new ArrayList();
					Hashtable collaborators = getCollaboratorsList(woId);
					Iterator itr = collaborators.keySet().iterator();
					while(itr.hasNext()) {
					     userIds.add(collaborators.get(itr.next()));
					}
					
					Message allUsersLeftMessage = new Message(woId.toString(), 5000L, "", "chat", "all_users_left", chatId.toString());
					NotificationServlet.sendUserMessage(userIds, allUsersLeftMessage);
				}
				// Any active chat left with no users has its details deleted, whatever its type.
				if(activeChatUsers.size() == 0)
				{
					deleteChatDetails(chatId);
				}
			}
			// "success" is returned whether or not the chat was active; "failure" only when an
			// exception was thrown.
			result = "success";
	    }
	    catch(Exception ex)
	    {
	        ex.printStackTrace();
	    }
		return result;
	}

	public void intimateRemoveChat(Long chatId, Long userId) throws Exception
    {
        try
        {
            Message remove_chat_mesg = new Message("", 5000L, userId.toString(), "chat", "my_chat_closed", chatId.toString());
            NotificationServlet.sendUserMessage(userId.toString(), remove_chat_mesg);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

	
	/**
	 * Applies only to requester_chat, technician_chat and tech_req_chat; any other type, or an
	 * error, gives false. A user with no login name counts as converted, and so does a Requester
	 * in a technician_chat or a Technician in a requester_chat.
	 */
	public boolean isUserConverted(Long userId, Long chatId) throws Exception
    {
        boolean isConverted = false;
        try
        {
            String chatEntity = getChatEntityType(chatId);
            if("requester_chat".equals(chatEntity) || "technician_chat".equals(chatEntity) || "tech_req_chat".equals(chatEntity))
            {
                String loginName = sdUtil.getLoginNameFor( userId );
                if(loginName == null)
                {
                    isConverted = true;
                }
				else
				{
					String user_type = sdUtil.getUserType(userId);
					if("technician_chat".equals(chatEntity) && "Requester".equals(user_type))
					{
						isConverted = true;
					}
					else if("requester_chat".equals(chatEntity) && "Technician".equals(user_type))
					{
						isConverted = true;
					}
				}
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return isConverted;
    }

    
    /**
     * Ids must be numeric strings; a bad id stops the loop and returns the users collected so far.
     */
    private ArrayList filterConvertedUsers(boolean is_tech_chat, ArrayList usersList, Long chatId) throws Exception
    {
        ArrayList newUsersList = new ArrayList();
        try
        {
            int len = usersList.size();
            for(int i=0;i<len;i++)
            {
                String userId = (String) usersList.get(i);
                boolean is_user_converted = isUserConverted(new Long(userId), chatId);
                if(!is_user_converted)
                {
                    newUsersList.add(userId);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return newUsersList;
    }

    
    /**
     * Modifies and returns the passed list; ids are removed by their string value.
     */
    private ArrayList filterReqTechChatConvertedUsers(Long chatId, ArrayList usersList) throws Exception
    {
        try
        {
            String chat_requesterId = getChatRequesterID(chatId);
            if(chat_requesterId != null)
            {
                boolean chat_requester_converted = isUserConverted(new Long(chat_requesterId), chatId);
                if(chat_requester_converted)
                {
                    usersList.remove(chat_requesterId);
                }
            }
            String chat_techId = getChatTechnicianID(chatId);
            if(chat_techId != null)
            {
                boolean chat_tech_converted = isUserConverted(new Long(chat_techId), chatId);
                if(chat_tech_converted)
                {
                    usersList.remove(chat_techId);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return usersList;
    }

    
    public JSONObject getRequestTemplates(Long chatId, Long userId) throws Exception
    {
        JSONObject templateObj = new JSONObject();
        Long helpdeskId = getChatPortalId(chatId);
        if(helpdeskId != null)
        {
            try
            {
                // The chat's helpdesk is loaded into the thread-local and cleared afterwards, not
                // restored to any previous value.
                MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
                templateObj = ServiceCatalogUtil.getInstance().getUserTemplatesJSON(null,userId);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                MDHThreadLocal.remove();
            }
        }
        // An empty object is returned when the chat has no helpdesk id or the template lookup
        // fails.
        return  templateObj;
    }

    
    /**
     * Returns null when the chat does not exist or the query fails.
     */
    private Long getChatPortalId(Long chatId) throws Exception
    {
        Long portalId = null;
        try
        {   
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
            sql.addSelectColumn(Column.getColumn("Chat","ID"));
            sql.addSelectColumn(Column.getColumn("Chat","HELPDESKID"));
            Criteria crit = new Criteria(Column.getColumn("Chat", "ID"), chatId, 0);
            sql.setCriteria(crit);
            DataObject chatObj = DataAccessUtil.getInstance().get(sql);
            if(chatObj.containsTable("Chat"))
            {
                Row chatRow = chatObj.getFirstRow("Chat");
                portalId = (Long) chatRow.get("HELPDESKID");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return portalId;
    }

    
    /**
     * Returns false when the chat has no helpdesk id or the role check throws.
     */
    public boolean checkRoleExistsForUserInPortal(Long chatId, Long userId, String role) throws Exception
    {
        boolean is_role_exists = false;
        Long helpdeskId = getChatPortalId(chatId);
        if(helpdeskId != null)
        {
            Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
            try
            {
                MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
                is_role_exists = sdUtil.isUserContainsRole(role, userId);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
            }
        }
            return is_role_exists;
    }

    
    public String getExternalChatSnippet() throws Exception
    {
    	String sdp_source = ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/scripts/initialize-external-sdpchat.js";
    	// The generated script loads the external chat script with defer and inserts it before the
    	// first script tag on the page.
    	String str = "<script type='text/javascript'> \n var d=document;s=d.createElement('script');s.type='text/javascript';\n";
    	str = str + "s.defer=true;s.src='"+sdp_source+"';\n";
    	str = str + "t=d.getElementsByTagName('script')[0];t.parentNode.insertBefore(s,t);\n</script>";
    	return str;
    }

    
    /**
     * Returns technicians with a login who are not yet in the chat; chat user ids may be any type,
     * since they are converted through toString to Long to match the map keys.
     */
    public JSONArray getMembersToAdd(Long chatId) throws Exception
	{
	    JSONArray membersArray = new JSONArray();
	    try
	    {
	        LinkedHashMap usersMap = sdUtil.getLoginExistsTechnicians();
	        ArrayList chat_users = getChatUsers(chatId);
	        int size = chat_users.size();
	        for(int i=0;i<size;i++)
	        {
	            String userId = chat_users.get(i).toString();
	            usersMap.remove(new Long(userId));
	        }
	        membersArray = new JSONArray(usersMap.values());
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	    }
	    return membersArray;
	}

	
	public void intimateAddRemoveMember(Long chatId, Long userId, Long newMemberId, String type) throws Exception
	{
	    // Does nothing unless the chat is active. Channels take their member list from ChannelUtil
	    // instead of the chat users.
	    if(activeChats.containsKey(chatId))
	    {
			ArrayList chatUsers;
			if("channel".equals(getChatEntityType(chatId))){
				chatUsers = ChannelUtil.getInstance().getChanneluserslist(getChatEntityId(chatId));
			} else{
				chatUsers = getChatUsers(chatId);
			}
	        // The copy is made with every id as a string so the affected member can be removed by
	        // string value without changing the source list.
	        ArrayList clonearr = (ArrayList) chatUsers.clone();
	        try
	        {
					int len = clonearr.toArray().length;
	                ArrayList chatUsersClonse=new ArrayList();
					for(int i=0;i<len;i++){ 
						chatUsersClonse.add(String.valueOf(clonearr.get(i)));
					}
	                
	            chatUsersClonse.remove(newMemberId.toString());
	            JSONObject userObj = new JSONObject();
	            JSONObject byUserObj = new JSONObject();
	            byUserObj.put("id",userId);
	            byUserObj.put("name",sdUtil.getUserName(userId));

	            JSONArray newMembersArray = new JSONArray();
	            JSONObject newMemberObj = new JSONObject();
	            newMemberObj.put("id",newMemberId);
	            newMemberObj.put("name",sdUtil.getUserName(newMemberId));
	            newMembersArray.put(newMemberObj);

	            userObj.put("by_user",byUserObj);
	            userObj.put("members_array", newMembersArray);

	            Message mesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", type, chatId.toString());

	            NotificationServlet.sendUserMessage(chatUsersClonse, mesg, newMemberId.toString()); 

	            // The removed or leaving member gets a separate message without members_array; a
	            // new member gets no extra message here.
	            if("member_removed".equals(type))
	            {
	                userObj.remove("members_array");
	                Message remove_mesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", "iam_removed", chatId.toString());
	                NotificationServlet.sendUserMessage(newMemberId.toString(), remove_mesg); 
	            }
	            else if("member_left".equals(type))
	            {
	                userObj.remove("members_array");
	                Message remove_mesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", "i_left", chatId.toString());
	                NotificationServlet.sendUserMessage(newMemberId.toString(), remove_mesg); 
	            }
	        }
	        catch(Exception e)
	        {
	            e.printStackTrace();
	        }
	    }
	}

	
	private void intimateAddRemoveMembers(Long chatId, Long userId, ArrayList membersList, String type) throws Exception
	{
	    if(activeChats.containsKey(chatId))
	    {
	        ArrayList chatUsers = getChatUsers(chatId);
	        try
	        {
	            // Members in membersList must be String ids, since they are cast and parsed below.
	            ArrayList chatUsersClonse = (ArrayList) chatUsers.clone();
	            if("member_removed".equals(type))
	            {
	                // Removed members are taken out of the broadcast so they get only iam_removed;
	                // added members stay in it and also receive iam_added.
	                int len = membersList.size();
	                for(int i=0;i<len;i++)
			                {
	    	                    chatUsersClonse.remove(membersList.get(i).toString());
			                }
	            }
	            
		            JSONObject userObj = new JSONObject();
		            JSONArray newMembersArray = new JSONArray();
		            String techId = null;
		            int len = membersList.size();
		            for(int i=0;i<len;i++)
		            {
		                techId = (String)membersList.get(i);
			            JSONObject newMemberObj = new JSONObject();
			            newMemberObj.put("id",new Long(techId));
			            newMemberObj.put("name",sdUtil.getUserName( new Long(techId) ));
			            newMembersArray.put(newMemberObj);
		            }
		            JSONObject byUserObj = new JSONObject();
		            byUserObj.put("id",userId);
		            byUserObj.put("name",sdUtil.getUserName(userId));
		
		            userObj.put("by_user",byUserObj);
		            userObj.put("members_array", newMembersArray);
		
		            Message mesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", type, chatId.toString());
		            NotificationServlet.sendUserMessage(chatUsersClonse, mesg);

	                if("member_removed".equals(type))
	                {
	                    userObj.remove("members_array");
	                    Message remove_mesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", "iam_removed", chatId.toString());
	                    NotificationServlet.sendUserMessage(membersList, remove_mesg); 
	                }
	                else if("new_member_added".equals(type))
	                {
	                    userObj.remove("members_array");
	                    Message added_mesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", "iam_added", chatId.toString());
	                    NotificationServlet.sendUserMessage(membersList, added_mesg); 
	                }
	            }
	            catch(Exception e)
	            {
	                e.printStackTrace();
	            }
	    }
	}

	
	/**
	 * value holds the raw milliseconds as a string; the other two are formatted for the given
	 * user.
	 */
	private JSONObject getTimeObject(Long time, Long userId) throws Exception
    {
        JSONObject timeObj = new JSONObject(); 
        timeObj.put("value",time.toString());
        timeObj.put("display_value", ServiceDeskUtil.getTimeAsString( userId, time, "-" ) );
        timeObj.put("formatted_value", sdUtil.getFormattedTimeValue( userId, time ) );
        return timeObj;
    }

	
	public void deleteChatEntity(Long entityId, String entity, Long userId) throws Exception
	{
	    try
	    {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
		sql.addSelectColumn(Column.getColumn("Chat", "ID"));
		sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITYID"));
		sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITY"));

		Criteria chatCrit = new Criteria(new Column("Chat", "CHAT_ENTITYID"), entityId, 0);
		chatCrit = chatCrit.and( new Criteria(new Column("Chat", "CHAT_ENTITY"), getChatEntityNumber(entity), 0 ));
		sql.setCriteria(chatCrit);
		DataObject chatObj = DataAccessUtil.getInstance().get(sql);
		if(chatObj.containsTable("Chat"))
		{
		    Row chatRow = chatObj.getRow("Chat");
		    Long chatId = (Long) chatRow.get("ID");
		    // Members are notified before the chat details are deleted, and the cached entry is
		    // dropped last.
		    intimateDeleteChatEntity(userId, chatId);
			deleteChatDetails(chatId);
			if(activeChats.containsKey(chatId))
			{
			    activeChats.remove(chatId);
			}
		}
	    }
	    catch(Exception e)
	    {
	        logger.log(Level.SEVERE,"Exception on deleting chat for the entity", e);
	    }
	}

	
    private void intimateDeleteChatEntity(Long userId, Long chatId) throws Exception
    {
        JSONObject userObj = new JSONObject();
        JSONObject byUserObj = new JSONObject();
        byUserObj.put("id",userId);
        byUserObj.put("name",sdUtil.getUserName(userId));
        userObj.put("by_user", byUserObj);
        // Every chat user is notified, including the user who deleted the entity.
        ArrayList chatUsers = getChatUsers(chatId);
        Message mesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", "chat_entity_deleted", chatId.toString());
        NotificationServlet.sendUserMessage(chatUsers, mesg);
    }

        
		/**
         * remove the user associated particular support-group chats
         * @param userId
         * @param loggedInUserId
         * @throws Exception
         */
        public void deleteUserAssociatedChats(Long userId,Long loggedInUserId) throws Exception
        {
            try {
                SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("Chat"));
                Join chatUsersJoin = new Join("Chat","ChatUsers",new String[]{"ID"},new String[]{"CHATID"},2);
                sql1.addJoin(chatUsersJoin);
                sql1.addSelectColumn(Column.getColumn("Chat","ID"));
                sql1.addSelectColumn(Column.getColumn("Chat","CHAT_ENTITY"));
                sql1.addSelectColumn(Column.getColumn("ChatUsers", "*"));
                Integer entityNumber = getChatEntityNumber("support_group_chat");
                Criteria crit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, 0);
                Criteria userCrit = new Criteria(new Column("ChatUsers", "USERID"), userId, 0);
                sql1.setCriteria(crit.and(userCrit));
                DataObject chatObj = DataAccessUtil.getInstance().get(sql1);
                Iterator itr = chatObj.getRows("Chat");
                Row row = null;
                Long chatId = null;
                while(itr.hasNext())
                {
                    row = (Row)itr.next();
                    chatId = (Long)row.get("ID");
                    // activeChats keeps user ids as strings, so the removal uses
                    // userId.toString(); removing the Long would match nothing.
                    if(activeChats.containsKey(chatId)){
                        HashMap activeChatMap = activeChats.get(chatId);
                        ArrayList activeChatUsers = (ArrayList)activeChatMap.get("users");
                        if(activeChatUsers.contains(userId.toString())){
                            activeChatUsers.remove(userId.toString());
                        }
                    }
                    // Every remaining member hears about the removal from each support-group chat
                    // before the membership rows are deleted.
                    intimateAddRemoveMember(chatId,loggedInUserId,userId,"member_removed");
                }
                // Only the ChatUsers rows for this user are dropped from the loaded object; the
                // update then persists that deletion.
                chatObj.deleteRows("ChatUsers",userCrit);
                DataAccessUtil.getInstance().update(chatObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        
        /**
         * end the collaborators chat and add its conversation to the request
         * @param workOrderId
         * @throws Exception
         */
        public void endCollaboratorsChat(Long workOrderId) throws Exception
        {
           try {
               DataObject chatEntityObj = getChatEntityDataObject("collaborators_chat",workOrderId);
               if(chatEntityObj.containsTable("Chat"))
               {
                   Row chatRow = chatEntityObj.getRow("Chat");
                   Long chatId = (Long)chatRow.get("ID");
                   String lastMsgInfo = chatRow.getString("LAST_MESG_INFO");
                   // FINISH and the completed status are saved before the transcript moves, so the
                   // chat is closed even when that later step fails.
                   chatRow.set("FINISH",new Long(System.currentTimeMillis()));
                   chatRow.set("STATUS",getChatStatusID("completed"));
                   chatEntityObj.updateRow(chatRow);
                   DataAccessUtil.getInstance().update(chatEntityObj);
                   if (lastMsgInfo != null) {
                       Long systemId = sdUtil.getSystemUser();
                       moveCollaboratorsChatDetails(chatId, workOrderId, systemId);
                   }
                   // The in-memory chat map and the connected users are updated only after the
                   // database changes.
                   updateChatMap(chatId,null,"Completed",null);
                   ArrayList chatUsers = getChatUsers(chatId);
                   Message close_mesg = new Message("",5000l,"","chat","collaborators_chat_closed",chatId.toString());
                   NotificationServlet.sendUserMessage(chatUsers,close_mesg);
               }
           } catch (Exception e) {
               e.printStackTrace();
           }
        }

            private Long addChatToNotificationsUsingAPI(Long toUserID, Long fromUserId, String title, String description, String module, Boolean isPublic, Long moduleId, Long chatID) throws Exception 
    {
        NotificationBean notifyBean = (NotificationBean) EntityBeanObject.getNewBeanObject(Entity.getByName("request_notification"));
        notifyBean.setSubject(title);
        notifyBean.setDescription(description);
        notifyBean.setNotificationType("chat_conversation");
        notifyBean.setIsPublic(isPublic);
        JSONArray messages = getChatMessages(chatID).getJSONArray("messages");
        JSONArray attachments = this.getAttachmentsFromMessages(messages);
        // Attachments found in the messages are carried over with a copied_from reference to the
        // chat; without attachments no copied_from is added.
        if (attachments != null && attachments.length() > 0) {
            notifyBean.setAttachments(attachments);
            JSONObject copiedFrom = new JSONObject();
            copiedFrom.put("module", "chat");
            copiedFrom.put("id", chatID);
            notifyBean.put("copied_from", copiedFrom);
        }

        NotificationTransientObject notifyTrans = new NotificationTransientObject();
        notifyTrans.setIsTriggerCanBeInvoked(Boolean.FALSE);
        notifyTrans.setSkipReplaceNotificationTypes(Boolean.FALSE);
        notifyTrans.setIsModuleHistoryNeeded(Boolean.FALSE);
        notifyTrans.setModule(module);
        notifyTrans.setModuleId(moduleId);
        if (fromUserId != null) {
            notifyTrans.setFromUserId(fromUserId);
        }
        notifyTrans.setCanSkipNotifyBaseValidation(Boolean.TRUE);
        // The notification only records the chat on the request. Sending, recipient details and
        // base validation are skipped, and triggers are not invoked.
        notifyTrans.setSkipSendNotification(Boolean.TRUE);
        notifyTrans.setSkipAddRecipientDetails(Boolean.TRUE);
        HashMap transientMap = new HashMap();
        transientMap.put("notification_transient_object", notifyTrans);
        // The from_req_chat flag is set only around the add-notification call and is cleared right
        // after it.
        MDHThreadLocal.setAdditionalInfo("from_req_chat", true);
        InternalAPICallDetail.InternalAPICallResult internalAPICallResult = ((InternalAPICallDetail.CRUDAPICallBuilder) ((InternalAPICallDetail.CRUDAPICallBuilder) ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request_notification"), notifyBean).setAPIURL("/requests/" + moduleId + "/notifications")).setTransientObj(transientMap)).setUserId(ServiceDeskUtil.getInstance().getSystemUser())).buildAndInvoke();
        MDHThreadLocal.removeAdditionalInfo("from_req_chat");
        if (internalAPICallResult.isAPICallSuccessfull()) {
            JSONObject resultJson = internalAPICallResult.getResultJSON();
            JSONObject reqResponseJSON = resultJson.optJSONObject("notification");
            if (reqResponseJSON != null && reqResponseJSON.has("id")) {
                return reqResponseJSON.optLong("id");
            }
        } else {
            logger.log(Level.SEVERE, "Error while converting chat conversations to notification using API call");
        }

        // Returns null when the API call fails or its response has no notification id.
        return null;
    }

        
        /**
         * move the chat details to the request history and add the chat as a notification to the request
         * @param chatId
         * @param workorderId
         * @throws Exception
         */
        private void moveCollaboratorsChatDetails(Long chatId,Long workorderId,Long systemID) throws Exception
        {
            // Messages are read before anything else because deleteChatInfoRows at the end removes
            // the chat data they come from.
            JSONArray messages = getMesgTransJSON(chatId);
            // The conversation becomes a request notification, then a CHAT_CONVERSATION history
            // row, then transcript entries. Only after that is the chat info deleted.
            this.addChatToNotificationsUsingAPI(null, null, "Chat Conversation", this.getWODescriptionContent(messages, false, systemID), "request", false, workorderId, chatId);
            DataObject woObj = DataAccessUtil.getInstance().constructDataObject();
            Row historyRow = new Row("WorkOrderHistory");
            historyRow.set("WORKORDERID", workorderId);
            historyRow.set("OPERATIONOWNERID", sdUtil.getSystemUser());
            historyRow.set("OPERATION", "CHAT_CONVERSATION");
            historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
            woObj.addRow(historyRow);
            DataAccessUtil.getInstance().add(woObj);
            addChatTranScriptEntries(chatId, messages);
            deleteChatInfoRows(chatId);
        }

        
        /**
         * finish the collaborators chat during startup
         * @throws Exception
         */
        public void finishCollaboratorsChats() throws Exception
        {
            ArrayList chatList = new ArrayList();
            try
            {
                Long systemId = null;
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
                sql.addSelectColumn(Column.getColumn("Chat", "*"));
                Integer entityNumber = getChatEntityNumber("collaborators_chat");
                Range range = new Range(0, 100);
                sql.setRange(range);
                Criteria crit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, 0);
                Criteria finishCrit = new Criteria(new Column("Chat", "FINISH"), null, 0);
                sql.setCriteria(crit.and(finishCrit));
                DataObject chatObj = DataAccessUtil.getInstance().get(sql);
                // The system user is looked up once, and only when there is at least one chat to
                // finish.
                if (!chatObj.isEmpty()) {
                    systemId = sdUtil.getSystemUser();
                }
                Iterator iter;
                // Each pass takes the first 100 open collaborators chats, sets FINISH on them and
                // saves them, then asks again from offset 0. The loop ends only because saved rows
                // no longer match the FINISH criterion; if FINISH stopped being set, the same rows
                // would come back forever.
                while (chatObj != null && !chatObj.isEmpty()) {
                    iter = chatObj.getRows("Chat");
                    while (iter.hasNext()) {
                        Row row = (Row) iter.next();
                        Long chatId = (Long) row.get("ID");
                        Long workorderId = (Long) row.get("CHAT_ENTITYID");
                        chatList.add(row);
                        row.set("FINISH", new Long(System.currentTimeMillis()));
                        row.set("STATUS", getChatStatusID("completed"));
                        chatObj.updateRow(row);
                        String lastMsgInfo = row.getString("LAST_MESG_INFO");
                        // Chats with no LAST_MESG_INFO are closed without a notification, history
                        // entry or transcript.
                        if (lastMsgInfo != null) {
                            moveCollaboratorsChatDetails(chatId, workorderId, systemId);
                        }
                    }

                    DataAccessUtil.getInstance().update(chatObj);
                    range = new Range(0, 100);
                    sql.setRange(range);
                    chatObj = DataAccessUtil.getInstance().get(sql);
                }

                if (chatObj == null || chatObj.isEmpty()) {
                    logger.log(Level.INFO, "finishing collaborators chats during sdp start up ends");
                }

            }catch(Exception e)
            {
                e.printStackTrace();
            }
            
            
        }

        
       /**
        * Turns the listing options into start, rowCount and sort settings. Defaults are start 0,
        * 25 rows and sort "D"; a null argument yields just these defaults.
        */
       private JSONObject getRangeObject(JSONObject listInfoJson) throws Exception
        {
            String sortBy = "D";
            boolean sort_type = false;
            int start = 0;
            int rowCount = 25;
            if((listInfoJson != null) && listInfoJson.has("start_index")){
                start = listInfoJson.getInt("start_index");
            }
            if((listInfoJson != null) && listInfoJson.has("row_count")){
                // row_count wins over end_index when both are given. A value above 100 falls back
                // to 25, not to 100.
                rowCount = listInfoJson.getInt("row_count");
                if(rowCount > 100){
                    rowCount = 25;
                }
            }
            else if((listInfoJson != null) && listInfoJson.has("end_index")){
                int end = listInfoJson.getInt("end_index");
                // end_index is inclusive, so start_index 10 and end_index 19 give 10 rows. This
                // path has no upper cap.
                rowCount = (end - start) + 1;
            }
            if((listInfoJson != null) && listInfoJson.has("sort_order")){
                sortBy = listInfoJson.getString("sort_order");
                // Only "A" sets sort_type to true; any other sort_order leaves it false but is
                // still returned as sortBy.
                if("A".equals(sortBy)){
                    sort_type = true;
                }
            }
            JSONObject obj = new JSONObject();
            obj.put("sort_type", sort_type);
            obj.put("rowCount", rowCount);
            obj.put("start", start);
            obj.put("sortBy", sortBy);
            return obj;
            
        }

       
        /**
         * A per-feature flag overrides the global SDP chat switch. Values are stored as strings,
         * so anything other than "true" (any case) reads as false.
         */
        public boolean isRequesterChatEnabled() throws Exception {
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if(chatObj.has("is_requester_chat_enabled"))
            return Boolean.parseBoolean(chatObj.getString("is_requester_chat_enabled"));
        else
            return getIsSDPChatEnabled();
    }

        
        public boolean isTechnicianChatEnabled() throws Exception {
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if(chatObj.has("is_tech_chat_enabled"))
            return Boolean.parseBoolean(chatObj.getString("is_tech_chat_enabled"));
        else
            return getIsSDPChatEnabled();
    }

        
        public boolean isCollaboratorsChatEnabled() throws Exception {
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if(chatObj.has("is_collaborators_chat_enabled"))
            return Boolean.parseBoolean(chatObj.getString("is_collaborators_chat_enabled"));
        else
            return getIsSDPChatEnabled();
    }

        
        /**
         * Defaults to false when the setting is absent.
         */
        public boolean isSupportGroupMandate() throws Exception {
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if(chatObj.has("mandate_support_group"))
            return Boolean.parseBoolean(chatObj.getString("mandate_support_group"));
        else
            return false;
    }

        
        public boolean isAutoTechAssign() throws Exception {
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if(chatObj.has("auto_tech_assign"))
            return Boolean.parseBoolean(chatObj.getString("auto_tech_assign"));
        else
            return false;
    }

        
        /**
         * Collects the "id" of each configured user group. The list is empty when the setting is
         * absent.
         */
        private ArrayList getExcludeOrIncludeUserGroupList() throws Exception {
        ArrayList userGroupList = new ArrayList();
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if (chatObj.has("exclude_include_user_groups")) {
            JSONArray userGroupArray = chatObj.getJSONArray("exclude_include_user_groups");
            int size = userGroupArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject obj = userGroupArray.getJSONObject(i);
                Long userGroupId = obj.getLong("id");
                userGroupList.add(userGroupId);
            }
        }
        return userGroupList;
    }

        
        /**
         * The global requester-chat switch gates the per-user check; when it is off the user is
         * never checked.
         */
        public boolean isRequeterChatEnabledForTech(Long userId) throws Exception {
        boolean isRequesterChatEnabled = isRequesterChatEnabled();
        if (isRequesterChatEnabled) {
            return isChatEnabledForTheUser(userId);
        }
        return false;
    }

        
        public boolean isChatEnabledForUserGroup(Long userId) throws Exception {
        ArrayList excludeOrIncludeUserGroupList = getExcludeOrIncludeUserGroupList();
        String crit = getChatCriteria();
        // For MSP/SCP an empty EXCLUDE list enables chat for everyone without loading the user's
        // groups.
        if (ServiceDeskUtil.isMSPOrSCP() && excludeOrIncludeUserGroupList.size() == 0 && "EXCLUDE".equals(crit)) {
            return true;
        }
        boolean excludeSuperUG = false;
        if (ServiceDeskUtil.isMSPOrSCP()) {
            excludeSuperUG = true;
        }
        // For MSP/SCP the super user group is left out of the user's groups.
        ArrayList userGroupsList = UserGroupUtil.getInstance().getUserGroupsForUser(userId, excludeSuperUG);
        int len = userGroupsList.size();
        // Under EXCLUDE a user with no groups is enabled. Under INCLUDE, or any other criterion,
        // such a user is not.
        if (len == 0 & "EXCLUDE".equals(crit)) {
            return true;
        }
        for (int i = 0; i < len; i++) {
            Long userGroupId = (Long) userGroupsList.get(i);
            // EXCLUDE needs just one group outside the list. Groups {1,2} with list {1} give true
            // because 2 is not excluded; INCLUDE needs just one group inside it.
            if ("EXCLUDE".equals(crit) && !excludeOrIncludeUserGroupList.contains(userGroupId)) {
                return true;
            }
            if ("INCLUDE".equals(crit) && excludeOrIncludeUserGroupList.contains(userGroupId)) {
                return true;
            }
        }
        return false;
    }

        
        /**
         * Fills missing settings in place and returns the same object. The three enable flags
         * inherit "is_enabled", so getString throws if that key is also missing.
         */
        private JSONObject addMissedParameters(JSONObject chatObj) throws Exception
        {
            if(!chatObj.has("is_requester_chat_enabled"))
                chatObj.put("is_requester_chat_enabled", chatObj.getString("is_enabled"));
            if(!chatObj.has("auto_req_creation"))
                chatObj.put("auto_req_creation", "false");
            if(!chatObj.has("auto_tech_assign"))
                chatObj.put("auto_tech_assign", "false");
            if(!chatObj.has("allow_new_req_chat"))
                chatObj.put("allow_new_req_chat", "true");
            if(!chatObj.has("mandate_support_group"))
                chatObj.put("mandate_support_group", "false");
            if(!chatObj.has("is_tech_chat_enabled"))
                chatObj.put("is_tech_chat_enabled", chatObj.getString("is_enabled"));
            if(!chatObj.has("is_collaborators_chat_enabled"))
                chatObj.put("is_collaborators_chat_enabled", chatObj.getString("is_enabled"));
            if(!chatObj.has("is_default_site_added"))
                chatObj.put("is_default_site_added", "false");
            
            return chatObj;
            
        }

        
        public void intimateUserJoinedMessage(Long chatId,Long userId) throws Exception
        {
            try 
            {
                JSONObject userObj = new JSONObject();
                JSONObject byUserObj = new JSONObject();
                byUserObj.put("id", userId);
                byUserObj.put("name", sdUtil.getUserName(userId));
                userObj.put("by_user", byUserObj);
                
                ArrayList chatUsers ;
                // Channel member ids are turned into strings so they match getChatUsers and the
                // userId.toString() removal below. The clone-then-clear keeps the list's runtime
                // type.
                if("channel".equals(getChatEntityType(chatId))){
                	ArrayList users=ChannelUtil.getInstance().getChanneluserslist(getChatEntityId(chatId));
        		    chatUsers = (ArrayList) users.clone();
        		      chatUsers.clear();
        		    for(int i=0; i< users.size(); i++) {
        		        Long s = (Long) users.get(i);
        		        String v = String.valueOf(users.get(i));
        		        chatUsers.add(v);
        		    }         
                }else{
                	chatUsers = getChatUsers(chatId);
                }
                // Works on a copy so the joining user is left out of the recipients without
                // changing the source list.
                ArrayList chatUsersClonse =(ArrayList) chatUsers.clone();
                chatUsersClonse.remove(userId.toString());
                Message joinedMesg = new Message(userObj.toString(),5000l,userId.toString(),"chat","user_joined",chatId.toString());
                NotificationServlet.sendUserMessage(chatUsersClonse,joinedMesg,userId.toString());
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Returns an empty object when the entity has no chat or the lookup fails; users holds
         * Long ids.
         */
        public JSONObject getEntityChatJSON(Long entityId,String entity) throws Exception
        {
            JSONObject chatObj = new JSONObject();
            
            try 
            {
                DataObject chatEntityObj = getChatEntityDataObject(entity,entityId);
                if(chatEntityObj.containsTable("Chat"))
                {
                    Row chatRow = chatEntityObj.getRow("Chat");
                    Long chatId = (Long)chatRow.get("ID");
                    chatObj.put("id", chatId);
                    JSONArray usersArray = new JSONArray();
                    Iterator it = chatEntityObj.getRows("ChatUsers");
                    while(it.hasNext())
                    {
                        Row chatUserRow = (Row)it.next();
                        usersArray.put((Long)chatUserRow.get("USERID"));
                    }
                    chatObj.put("users", usersArray);
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            return chatObj;
            
        }

        
        /**
         * Throws if include_exclude_criteria is not set. isChatEnabledForUserGroup only acts on
         * "INCLUDE" and "EXCLUDE".
         */
        public String getChatCriteria() throws Exception {
        JSONObject settings = getChatSettingsObj();
        JSONObject setObj = settings.getJSONObject("chat_settings");
        return setObj.getString("include_exclude_criteria");
    }

    /**
     * Called after a user add, update or delete. userBeanObj may hold UserBean objects under
     * "oldBean" and "newBean". ADD needs newBean, UPDATE needs both, and DELETE needs oldBean. Any
     * exception, including a missing bean, is printed and swallowed, so callers never see a
     * failure.
     */
    public void addOrRemoveUserFromChats(JSONObject userBeanObj, APIRequest apiRequest, String entity_name) throws Exception{

        try {
            UserBean oldBean = null;
            UserBean newBean = null;
            if(userBeanObj.has("oldBean"))
            {
                oldBean = (UserBean) userBeanObj.get("oldBean");
            }
            if(userBeanObj.has("newBean"))
            {
                newBean = (UserBean) userBeanObj.get("newBean");
            }

            Long loggedInUserId = apiRequest.userId;
            boolean isMDHSetup = MDHSettings.getInstance().isMDHSetup();

            // Group IDs come from the "id" of each "support_group" entry. A bean without that key
            // gives an empty list.
            ArrayList groupList = new ArrayList();
            ArrayList oldGroupList = new ArrayList();
            if(newBean !=null && newBean.has("support_group")){
                JSONArray new_support_group_array = newBean.getJSONArray("support_group");
                int len = new_support_group_array.length();
                for (int i = 0; i < len; i++) {
                    JSONObject new_support_group_obj = new_support_group_array.getJSONObject(i);
                    Long new_support_group_id = new_support_group_obj.getLong("id");
                    groupList.add(new_support_group_id);
                }
            }
            if(oldBean !=null && oldBean.has("support_group")) {
                JSONArray old_support_group_array = oldBean.getJSONArray("support_group");
                int len = old_support_group_array.length();
                for (int i = 0; i < len; i++) {
                    JSONObject old_support_group_obj = old_support_group_array.getJSONObject(i);
                    Long old_support_group_id = old_support_group_obj.getLong("id");
                    oldGroupList.add(old_support_group_id);
                }
            }
            // Only the empty string counts as "no login". A null login name fails the "".equals
            // check, so it is treated as a login that exists.
            if(apiRequest.operation == EntityOperation.ADD){
                String login_name = newBean.getLoginName();

                //Adding the user to the respective chats
                if(!isMDHSetup && "technician".equals(entity_name) && !"".equals(login_name)){
                    addUserToSupportGroupChats(newBean.getId(), loggedInUserId, groupList);
                }
            }
            else if(apiRequest.operation == EntityOperation.UPDATE){
                String old_login_name = oldBean.getLoginName();
                String new_login_name = newBean.getLoginName();

                // Without MDH, the login transition decides the action. A login added joins group
                // chats, a login removed leaves them, and a login kept on both sides syncs the old
                // and new groups. No login on either side does nothing.
                if(!isMDHSetup && "technician".equals(entity_name)) {
                    if ("".equals(old_login_name) && !"".equals(new_login_name)) {
                        logger.log(Level.FINE, "Earlier no login exist, now login provided so add the user to the existing support group chats for the user::: {0}", new Object[]{newBean.getId()});
                        addUserToSupportGroupChats(newBean.getId(), loggedInUserId, groupList);
                    } else if (!"".equals(old_login_name) && "".equals(new_login_name)) {
                        logger.log(Level.FINE, "Earlier login exist, now login removed so remove the user from the existing support group chats for the user::: {0}", new Object[]{newBean.getId()});
                        delUserFromSupportGroupChats(newBean.getId(), loggedInUserId, groupList);
                        IntegrationUtil.getInstance().deleteFieldsData("ADManager Plus", "user", newBean.getId().toString());
                    } else if (!"".equals(old_login_name) && !"".equals(new_login_name)) {
                        logger.log(Level.FINE, "Earlier login exist and now also login exist there may be a chance of support group changes so doing the changes accordingly for the user:::{0}", new Object[]{newBean.getId()});
                        updateUserSupportGroupChats(newBean.getId(), loggedInUserId, oldGroupList, groupList);
                    }
                }
                else if(isMDHSetup && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && "technician".equals(entity_name)){
                    if (!"".equals(old_login_name) && !"".equals(new_login_name)) {
                        logger.log(Level.FINE, "Earlier login exist and now also login exist there may be a chance of support group changes so doing the changes accordingly for the user::: {0}", new Object[]{newBean.getId()});
                        updateUserSupportGroupChats(newBean.getId(), loggedInUserId, oldGroupList, groupList);
                        channelutil.updateROChannelsToActive(newBean.getId());
                    }
                }
                else if(isMDHSetup && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && "orguser".equals(entity_name)){

                    if (!"".equals(old_login_name) && "".equals(new_login_name)) {
                        logger.log(Level.FINE, "Earlier login exist, now login removed so remove the user from the existing support group chats for the user::: {0}", new Object[]{newBean.getId()});
                        delUserFromSupportGroupChatsInAllPortals(newBean.getId(), loggedInUserId);
                        IntegrationUtil.getInstance().deleteFieldsData("ADManager Plus", "user", newBean.getId().toString());
                    } else if ("".equals(old_login_name) && !"".equals(new_login_name)) {
                        logger.log(Level.FINE, "Earlier no login exist, now login provided so add the user to the existing support group chats for the user::: {0}", new Object[]{newBean.getId()});
                        addUserToSupportGroupChatsInAllPortals(newBean.getId(), loggedInUserId);
                    }
                }

                // This runs for every update, whatever the entity or role branch above. A change
                // to job title, department or sites drops the user from channels they joined.
                Map<String,FieldDiff> diff =  EntityBeanUtil.getDiff(oldBean, newBean);

                if( diff.containsKey("jobtitle") ||
                        diff.containsKey("department") || diff.containsKey("associated_sites")){
                    if(isMDHSetup){
                        channelutil.removeUserFromParticipatedChannelsInAllPortals(newBean.getId(),"user_update");
                    }
                    else {
                        channelutil.removeUserFromParticipatedChannels(newBean.getId(),"user_update");
                    }
                }
            }
            else if(apiRequest.operation == EntityOperation.DELETE){

                // Unboxed to long, so a bean without an id throws here and the swallow catch ends
                // the delete.
                long userId = oldBean.getId();
                // Without MDH, support group, fluid group and collaborator cleanup is for
                // technicians only. Channel and requester chat cleanup runs for every entity.
                if(!isMDHSetup ) {

                    if("technician".equals(entity_name)) {
                        delUserFromSupportGroupChats(userId, loggedInUserId, oldGroupList);
                        delUserFromFluidGroupChats(userId, loggedInUserId);
                        delUserFromCollaboratorsChat(userId, loggedInUserId);
                    }
                    channelutil.removeUserFromParticipatedChannels(userId,"user_delete");
                    channelutil.changeUsercreatedChannelsToROStatus(userId);
                    closeRequesterChatsforTheUser(userId);
                }
                else if (isMDHSetup && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && "orguser".equals(entity_name)) {

                    delUserFromSupportGroupChatsInAllPortals(oldBean.getId(), loggedInUserId);
                    delUserFromFluidGroupChatsInAllPortals(oldBean.getId(), loggedInUserId);
                    delUserFromCollaboratorsChatsInAllPortals(oldBean.getId(), loggedInUserId);
                    closeRequesterChatsforTheUserInAllPortals(oldBean.getId());
                    channelutil.removeUserFromParticipatedChannelsInAllPortals(userId,"user_delete");
                    channelutil.changeUsercreatedChannelsToROStatusInAllPortals(userId);
                }

                // Runs on every delete, in every branch.
                IntegrationUtil.getInstance().deleteFieldsData("ADManager Plus", "user", oldBean.getId().toString());
            }

        }catch(Exception e){
                e.printStackTrace();
        }
    }

    /**
     * Returns the map only for service chats, meaning it has a "serviceName" key. Returns null for
     * an unknown chat ID too.
     */
    public HashMap getServiceChatMap(Long chatID){
        HashMap chatMap = activeChats.get(chatID);
        if(chatMap != null && chatMap.containsKey("serviceName")){
            return chatMap;
        }else{
            return null;
        }
    }

    public String getServicename(Long chatID){
        String serviceName = null;
        HashMap chatMap = activeChats.get(chatID);
        if(chatMap != null && chatMap.containsKey("serviceName")){
            serviceName = (String)chatMap.get("serviceName");
        }
        return serviceName;
    }

    /**
     * Apple-registered technician IDs, as strings with no duplicates. An error returns whatever
     * was collected so far.
     */
    private ArrayList getMobileRegisteredTechList() throws Exception{

        ArrayList techList = new ArrayList();
        try {

            String isProduction = GlobalConfigUtil.getInstance().getGlobalConfigValue("APPLE_MODE", "PUSH_NOTIFICATION");
            // Boolean.parseBoolean gives false for null or any text other than "true", ignoring
            // case.
            boolean isProductionMode = Boolean.parseBoolean(isProduction);
            Map<String, ArrayList<String>> mobile_registered_users = SDPAPIMobileDeviceUtil.getInstance().mobileRegisteredUsers(isProductionMode);

            // Keys look like "<userId>####----####<deviceType>". For example,
            // "101####----####apple" splits into "101" and "apple". Neither '#' nor '-' is special
            // in split's regex, so the separator matches literally.
            String separator = "####----####";
            for( String userIdSeparator : mobile_registered_users.keySet()){
                String userId = userIdSeparator.split(separator)[0];
                String deviceType = userIdSeparator.split(separator)[1];

                if(!techList.contains(userId) && SDPAPIMobileDeviceUtil.DeviceType.apple.toString().equals(deviceType) && "Technician".equals(ServiceDeskUtil.getInstance().getUserType(new Long(userId)))){
                    techList.add(userId);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return techList;
    }

    /**
     * techList holds IDs as strings, so each Long is compared via toString(). Returns the group
     * members found in techList, also as strings. Reads the cached Queue_Technician data, not the
     * database.
     */
    public ArrayList getRegisteredUsersGroupTechs(Long groupId, ArrayList techList) throws Exception{

        ArrayList groupTechList = new ArrayList();
        DataObject techGroupDO = ServiceDeskUtil.getInstance().getQueueTechnicianCache();
        Criteria crit = new Criteria(new Column("Queue_Technician", "QUEUEID"), groupId, QueryConstants.EQUAL);
        Iterator grpIter = techGroupDO.getRows("Queue_Technician", crit);
        while(grpIter.hasNext()){
            Row groupRow = (Row) grpIter.next();
            Long techId = (Long) groupRow.get("TECHNICIANID");
            if(techList.contains(techId.toString())){
                groupTechList.add(techId.toString());
            }
        }
        return groupTechList;
    }

    /**
     * Same string-matching rule as for groups, keyed by the technicians of the given site.
     */
    public ArrayList getRegisteredUsersSiteTechs(Long siteId, ArrayList techList) throws Exception {

        ArrayList siteTechList = new ArrayList();

        Hashtable techTable = ServiceDeskUtil.getInstance().getAllTechnician(siteId);
        Set<Long> keys = techTable.keySet();
        Iterator<Long> itr = keys.iterator();
        while(itr.hasNext()){
            Long techId = itr.next();
            if(techList.contains(techId.toString())){
                siteTechList.add(techId.toString());
            }
        }

        return siteTechList;
    }

    /**
     * Builds the transcript payload. The technician is added only for "Completed" chats. If a step
     * fails, the keys filled so far are still returned.
     */
    public JSONObject getTranscriptObj(Long userId, Long chatId){
        JSONObject resultObj = new JSONObject();

        try {
            String chat_status = getChatStatus(chatId);
            resultObj.put("is_tech_auto_assign", isAutoTechAssign());
            resultObj.put("status", chat_status);
            JSONObject requester = getChatUserObject(Long.valueOf(getChatRequesterID(chatId)), null, isChatForTechnicians(chatId));
            resultObj.put("requester", requester);

            if ("Completed".equals(chat_status)) {
                JSONObject technician = getChatUserObject((Long.valueOf(getChatTechnicianID(chatId))), null, isChatForTechnicians(chatId));
                resultObj.put("technician", technician);
            }

            resultObj.put("request_id", getChatRequestID(chatId));
            SelectQuery selectQuery = getChatInfoSelectQuery(String.valueOf(chatId));
            // Sorted by ChatUsers TIME ascending, so participants are listed in join order.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));
            DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
            JSONObject userObj = getChatUsersJSON(chatObj, Long.valueOf(getChatRequesterID(chatId))).getJSONObject("allUsers");
            JSONArray messages = getChatMsgsForCompletedChats(0, 0, "A", String.valueOf(chatId), userObj);
            String transcript = getWODescriptionContent(messages, true, userId);
            resultObj.put("transcript", transcript);
        }catch(Exception e){
            e.printStackTrace();
        }
        return resultObj;
    }

    /**
     * True only when all of these hold: the chat exists, it is a requester chat, it is not yet
     * mapped to a request, and its status is missed or completed. The user must also be an
     * SDAdmin, or a technician who is an active user of the chat. Errors give false.
     */
    public boolean checkIsChatIdValidForReqMapping(Long chatId, Long userId) throws Exception{

	  try {
		  SelectQuery query = new SelectQueryImpl(Table.getTable("Chat"));
          query.addSelectColumn(new Column("Chat", "ID"));
          query.addSelectColumn(new Column("Chat", "CHAT_ENTITY"));
          query.addSelectColumn(new Column("Chat", "STATUS"));
          query.addSelectColumn(new Column("ChatRequestMap", "*"));

          Criteria criteria = new Criteria(Column.getColumn("Chat", "ID"), chatId, QueryConstants.EQUAL);
          criteria = criteria.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("requester_chat"), QueryConstants.EQUAL));
          query.setCriteria(criteria);

          query.addJoin(new Join("Chat", "ChatRequestMap",
                        new String[]{"ID"},
                        new String[]{"CHATID"}, Join.LEFT_JOIN));
          DataObject chatObj = ResourcesUtil.getInstance().get(query);

          // No Chat rows means the ID and requester-chat criteria matched nothing.
          if(!chatObj.containsTable("Chat")){
              return false;
          }
          else if(chatObj.containsTable("ChatRequestMap")){
              return false;
          }
          else{
              Criteria crit = new Criteria(Column.getColumn("Chat", "STATUS"), new Long[]{getChatStatusID("missed"), getChatStatusID("completed")}, QueryConstants.IN);
              Row chatRow = chatObj.getRow("Chat", crit);
              if (chatRow == null) {
                  return false;
              }
              if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)){
                  return true;
              }

              if("Technician".equals(sdUtil.getUserType(userId)) && isActiveChatUser(chatId, userId)){
                  return true;
              }
              else{
                  return false;
              }
          }
      }catch(Exception e){
          e.printStackTrace();
      }
     return false;
    }

    /**
     * 1 for "Dropped", 2 for "Completed", and 0 for any other status, including none.
     */
    public int getReqChatTypeForChatId(Long chatId){
        int chatType = 0;
        String chat_status = getChatStatus(chatId);
        if("Dropped".equals(chat_status)){
            chatType = 1;
        }
        else if("Completed".equals(chat_status)){
            chatType = 2;
        }
        return chatType;
    }

    /**
     * Keys depend on the user type. Types other than Technician and Requester get only
     * IS_SDP_CHAT_ENABLED. On failure the keys filled so far are returned.
     */
    public JSONObject getChatConfigJsonForMobileApp(Long userId, String userType) throws Exception{

        JSONObject chatObj = new JSONObject();
        try {
            chatObj.put("IS_SDP_CHAT_ENABLED", getIsSDPChatEnabled());

            if ("Technician".equals(userType)) {
                chatObj.put("IS_TECH_CHAT_ENABLED", isTechnicianChatEnabled());
                chatObj.put("IS_REQUESTER_CHAT_ENABLED_FOR_USER",isRequeterChatEnabledForTech(userId));
                chatObj.put("IS_COLLABORATORS_CHAT_ENABLED", isCollaboratorsChatEnabled());
            }
            if ("Requester".equals(userType)) {
                chatObj.put("IS_CHAT_ENABLED_FOR_USER", isChatEnabled(userId, userType));
                chatObj.put("IS_NEW_REQ_CHAT_ENABLED", getIsNewReqChatEnabled());
                chatObj.put("IS_SUPPORT_GROUP_MANDATE", isSupportGroupMandate());
                chatObj.put("IS_SDP_EXT_CHAT_ENABLED", getIsExtChatEnabled());
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return chatObj;
    }

    /**
     * Attachment IDs are read before the Chat row is deleted. The lookup joins from Chat, so it
     * would find nothing afterwards. Attachments are bulk-deleted as the system user, and only if
     * any were found.
     */
    public void deleteChatDetails(Long chatId) throws Exception{

        try{
            DataObject chatAttachmentsObj = getChatAttachmentsDataObj(chatId);
            ArrayList<Long> attachmentsList = new ArrayList();
            if(chatAttachmentsObj!=null && chatAttachmentsObj.containsTable("ChatAttachments")){
                Iterator iter = chatAttachmentsObj.getRows("ChatAttachments");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    Long attachmentId = row.getLong("ATTACHMENTID");
                    attachmentsList.add(attachmentId);
                }
            }

            Criteria del_crit = new Criteria(Column.getColumn("Chat", "ID"), chatId, QueryConstants.EQUAL);
            resutil.delete(del_crit);
            if(attachmentsList.size() >0){
                Long[] idsArray = attachmentsList.toArray(new Long[attachmentsList.size()]);
                SDPAPIUtil.invokeBulkDelete("attachment", idsArray, null, sdUtil.getSystemUser(), true, true,false,null,Boolean.FALSE);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Inner joins mean a chat with no attachment-bearing messages yields no ChatAttachments table.
     * Returns null on error, which the caller checks.
     */
    private DataObject getChatAttachmentsDataObj(Long chatId) throws Exception{

        DataObject chatObj = null;
        try {
            Table chatTable = new Table("Chat");
            SelectQuery selectQuery = new SelectQueryImpl(chatTable);

            Join join1 = new Join("Chat", "Chat_Info", new String[]{"ID"}, new String[]{"CHATID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join1);

            Join join2 = new Join("Chat_Info", "ChatAttachments", new String[]{"CHAT_INFOID"}, new String[]{"CHAT_INFOID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join2);

            selectQuery.addSelectColumn(new Column("Chat", "ID"));
            selectQuery.addSelectColumn(new Column("Chat_Info", "*"));
            selectQuery.addSelectColumn(new Column("ChatAttachments", "*"));
            Criteria crit = new Criteria(new Column("Chat", "ID"), chatId, QueryConstants.EQUAL);
            selectQuery.setCriteria(crit);

            chatObj = resutil.get(selectQuery);
        }catch(Exception e){
            e.printStackTrace();
        }
        return chatObj;
    }

    /**
     * Only memberships with status "active" are returned.
     */
    public ArrayList<Long> getChatIdsForTheUser(Long userId) throws Exception{

        ArrayList<Long> chatIds = new ArrayList();
        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("ChatUsers"));
        sqImpl.addSelectColumn(Column.getColumn("ChatUsers", "ID"));
        sqImpl.addSelectColumn(Column.getColumn("ChatUsers", "USERID"));
        sqImpl.addSelectColumn(Column.getColumn("ChatUsers", "CHATID"));
        sqImpl.addSelectColumn(Column.getColumn("ChatUsers", "STATUS"));
        sqImpl.setCriteria(new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", QueryConstants.EQUAL)));
        DataObject chatUsersDo = DataAccessUtil.getInstance().get(sqImpl);
        Iterator iter = chatUsersDo.getRows("ChatUsers");
        while (iter.hasNext()) {
            Row chatusersRow = (Row) iter.next();
            chatIds.add(chatusersRow.getLong("CHATID"));
        }
        return chatIds;
    }

    /**
     * Records a single generic "Updated" audit entry for a chat setting edit. Failures are
     * rethrown to the caller.
     */
    private void addHistory(Long entityId) throws Exception{
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
        paramMap.put("entityId", entityId);
        paramMap.put("module", "chat_setting");
        paramMap.put("operation", "edit");
        fieldDiffArrayList.add(new FieldDiff("value", null, "Updated"));
        if(fieldDiffArrayList.size()>0){
            try{
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
            }
            catch (Exception ex){
                throw ex;
            }
        }
    }

    /**
     * Members are sorted by start time, earliest first. An error gives an empty array.
     */
    public JSONArray getChatmembers(Long chatId) throws Exception{
        JSONArray chatMembers  = new JSONArray();
        try{
            JSONObject listInfo = new JSONObject();
            listInfo.put("sort_field", "start_time");
            listInfo.put("sort_order", "asc");
            APIResult apiResult= SDPAPIUtil.invokeListAPICall("chat_user",listInfo,"chats/"+chatId+"/members",null,Boolean.valueOf(false),Boolean.valueOf(false)).result;
            chatMembers = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("members");
        }catch(Exception e){
            e.printStackTrace();
        }
        return chatMembers;
    }

    /**
     * The latest 25 messages, newest first, as the raw list response. An error gives an empty
     * object.
     */
    public JSONObject getChatMessages(Long chatId) throws Exception{
        JSONObject chatMessages  = new JSONObject();
        try{
            JSONObject listInfo = new JSONObject();
            listInfo.put("row_count",25);
            listInfo.put("sort_field", "time");
            listInfo.put("sort_order", "desc");
            APIResult apiResult= SDPAPIUtil.invokeListAPICall("chat_info",listInfo,"chats/"+chatId+"/messages",null,Boolean.valueOf(false),Boolean.valueOf(false)).result;
            chatMessages = apiResult.getResultJSON(EntityOperation.GET);
        }catch(Exception e){
            e.printStackTrace();
        }
        return chatMessages;
    }

    /**
     * Only these four entity names count as technician chats. Anything else, including null, is
     * false.
     */
    public boolean isChatForTechniciansByEntity(String entityStr) {

        boolean isTechChat = false;
        if("technician_chat".equals(entityStr)||"support_group_chat".equals(entityStr)||"collaborators_chat".equals(entityStr)||"fluid_group_chat".equals(entityStr)){
            isTechChat = true;
        }
        return isTechChat;
    }

    /**
     * In technician chats, "online" needs both technician availability and an active notification
     * login. In other chats, the login alone is enough.
     */
    public String getChatMemberOnlineStatus(boolean is_tech_chat,Long id) throws Exception{
        String status ="offline";
        if(is_tech_chat){
            if(techUtil.isTechnicianOnline(id,"Technician") && notifUtil.isUserLoggedIn(id.toString())) {
                status = "online";
            }
        }
        else{
            if(notifUtil.isUserLoggedIn(id.toString())){
                status = "online";
            }
        }
        return status;
    }

	
	
	
	public void addMemberToChat(Long chatId,Long userId) throws Exception{
		addMemberToChat(chatId,userId,null);
	}

	
	/**
	 * A null status stores "active". If chatId or userId is null no row is built, but the empty
	 * DataObject is still passed to add.
	 */
	public void addMemberToChat(Long chatId,Long userId,String status) throws Exception{
		DataObject chatObj=DataAccessUtil.getInstance().constructDataObject();
		if(chatId != null && userId != null){
			Row userStatus = new Row("ChatUsers");
			userStatus.set("USERID", userId);
			String chatUserStatus = "active";
			if(status != null){
				chatUserStatus = status;
			}
			userStatus.set("STATUS",chatUserStatus);
			userStatus.set("CHATID",chatId);
			long currentTime = new Long(System.currentTimeMillis());
			userStatus.set("TIME",currentTime);
			chatObj.addRow(userStatus);
		}
		DataAccessUtil.getInstance().add(chatObj);
	}

	
	/**
	 * All member rows go to the database in one add call, and each row gets its own timestamp.
	 * Every element of users must be a Long, or the cast throws. When chatId is null every row is
	 * skipped.
	 */
	public void addBulkMembersToChat(Long chatId,JSONArray users) throws Exception{
		DataObject chatObj=DataAccessUtil.getInstance().constructDataObject();
		for(Object user : users){
			Long userId = (Long)user;
			if(chatId != null && userId != null){
				Row chatUserRow = new Row("ChatUsers");
				chatUserRow.set("USERID", userId);
				String chatUserStatus = "active";
				chatUserRow.set("STATUS",chatUserStatus);
				chatUserRow.set("CHATID",chatId);
				long currentTime = new Long(System.currentTimeMillis());
				chatUserRow.set("TIME",currentTime);
				chatObj.addRow(chatUserRow);
			}
		}
		DataAccessUtil.getInstance().add(chatObj);
	}

	
	/**
	 * Updates the member through the chats/{chatId}/members API, keyed by userId. A null status is
	 * sent as "active". Nothing happens when either id is null.
	 */
	public void updateChatMember(Long chatId, Long userId, String status) throws Exception{
		if(chatId != null && userId != null){
			JSONObject chatUserObj = new JSONObject();
			String chatUserStatus = "active";
			if(status != null){
				chatUserStatus = status;
			}
			chatUserObj.put("status",chatUserStatus);
			JSONObject response = new JSONObject();
			APIResult result = SDPAPIUtil.invokeUpdateAPI("chat_user",userId,"chats/"+chatId+"/members",chatUserObj,null,false,false,false,false,null,false, false).result;
		}
	}

	/**
	 * Posts to chats/{chatId}/messages. With org.json a null message removes the "text" key, so
	 * the request has no text field.
	 */
	public void sendMessageToChat(Long chatId, String msgType,String message) throws Exception{
		if(chatId != null && msgType != null){
			JSONObject chatInfoObj = new JSONObject();
			chatInfoObj.put("type",msgType);
			chatInfoObj.put("text",message);
			
			APIResult result = SDPAPIUtil.invokeAddAPI("chat_info", "chats/"+chatId+"/messages", chatInfoObj, null, false, false, false, false, null, false, false).result;
		}
	}

	
	/**
	 * Alerts technicians about a new requester chat in stages: the request owner, then the group,
	 * then the requester's site, then every logged-in technician. Each later stage runs only while
	 * the alert list is still empty. Exceptions are printed and never rethrown.
	 */
	public void intimateNewChatFromRequester(Long userId,Long chatId, JSONObject chatObj) throws Exception{
			try{  
			    String message  = "";
			    Long groupId = null;
			    Long workorderId = null;
			    Long serviceID = null;
			    Long siteId = sdUtil.getRequesterSite(userId);
			    Long ownerId = null;
			    if(chatObj.has("request_chat_association") && !chatObj.isNull("request_chat_association")){
			    	workorderId = chatObj.getJSONObject("request_chat_association").getJSONObject("request").getLong("id");
			    }
			    if(chatObj.has("group") && !chatObj.isNull("group")){
			    	groupId = chatObj.getJSONObject("group").getLong("id");
			    }
			    if(chatObj.has("serviceID") && !chatObj.isNull("serviceID")){
			    	serviceID = chatObj.getLong("serviceID");
			    }
			    chatObj.put("portalid", MDHSettings.getInstance().getHelpdeskId(chatId));
			    // When the chat is linked to a request, that request's owner and group replace any
			    // group given in chatObj.
			    if(workorderId != null){
			    	JSONObject woObj = getOwnerAndGroupID(workorderId);
			    	if(woObj.has("ownerId")){
			    		ownerId = woObj.getLong("ownerId");
			    	}
			    	if(woObj.has("groupId")){
			    		groupId = woObj.getLong("groupId");
			    	}
			    }
			    ArrayList mobile_registered_techs_list = getMobileRegisteredTechList();
			    ArrayList intimate_tech_list = new ArrayList();
			    ArrayList mobile_tech_list = new ArrayList();
			    ArrayList web_tech_list = new ArrayList();
			    	// The owner counts only if chat is enabled for them. They go to the web list
			    	// if logged in and to the mobile list if registered, and appear once in the
			    	// alert list.
			    	if(ownerId != null && isChatEnabledForTheUser(ownerId)){
				    	if(notifUtil.isUserLoggedIn(ownerId.toString())){
				    		web_tech_list.add(ownerId.toString());
				    		intimate_tech_list.add(ownerId.toString());
				    	}
				    	if(mobile_registered_techs_list.contains(ownerId.toString())){
				    		mobile_tech_list.add(ownerId.toString());
				    		if(!intimate_tech_list.contains(ownerId.toString())){
				    			intimate_tech_list.add(ownerId.toString());
				    		}
				    	}
			    	}
			    	int size= intimate_tech_list.size();
			    	// Web group technicians pass four filters in this order: logged in, the
			    	// group's include/exclude rule, online status, then the global
			    	// include/exclude. Mobile technicians skip the online filter.
			    	if( groupId != null && size==0){
		    			web_tech_list = notifUtil.getLogginedInGroupTechs(groupId);
				    	web_tech_list = filterExcludeOrIncludeGroupTechs(web_tech_list,groupId);
		    			web_tech_list = filterOfflineTechs(web_tech_list);
			    		web_tech_list = getTechListAfterExcludingOrIncluding(web_tech_list);
			    		int web_tech_list_size = web_tech_list.size();
				    	for(int i=0;i<web_tech_list_size;i++){
				    		String technicianId =  (String)web_tech_list.get(i);
				    		if(!intimate_tech_list.contains(technicianId)){
				    			intimate_tech_list.add(technicianId);
				    		}
				    	}
			    		mobile_tech_list = getRegisteredUsersGroupTechs(groupId,mobile_registered_techs_list);
			    		mobile_tech_list = filterExcludeOrIncludeGroupTechs(mobile_tech_list,groupId);
			    		mobile_tech_list = getTechListAfterExcludingOrIncluding(mobile_tech_list);
			    		int mobile_users_list_size = mobile_tech_list.size();
				    	for(int i=0;i<mobile_users_list_size;i++){
				    		String technicianId =  (String)mobile_tech_list.get(i);
				    		if(!intimate_tech_list.contains(technicianId)){
				    			intimate_tech_list.add(technicianId);
				    		}
				    	}
			    	}
			    	size= intimate_tech_list.size();
			    	// At site level there is no group filter, only the online filter (web) and the
			    	// global include/exclude.
			    	if( siteId != null && size == 0){
			    		web_tech_list = notifUtil.getLogginedInSiteTechs(siteId);
			    		web_tech_list = filterOfflineTechs(web_tech_list);
			    		web_tech_list = getTechListAfterExcludingOrIncluding(web_tech_list);
			    		int web_users_list_size = web_tech_list.size();
				    	for(int i=0;i<web_users_list_size;i++){
				    		String technicianId =  (String)web_tech_list.get(i);
				    		if(!intimate_tech_list.contains(technicianId)){
				    			intimate_tech_list.add(technicianId);
				    		}
				    	}
				    	mobile_tech_list = getRegisteredUsersSiteTechs(siteId,mobile_registered_techs_list);
				    	mobile_tech_list = getTechListAfterExcludingOrIncluding(mobile_tech_list);
			    		int mobile_users_list_size = mobile_tech_list.size();
				    	for(int i=0;i<mobile_users_list_size;i++){
				    		String technicianId =  (String)mobile_tech_list.get(i);
				    		if(!intimate_tech_list.contains(technicianId)){
				    			intimate_tech_list.add(technicianId);
				    		}
				    	}
			    	}
	    		size = intimate_tech_list.size();
	    		// This is the last fallback: all logged-in technicians and all mobile-registered
	    		// technicians, after the same global filtering.
	    		if(size == 0){
				    web_tech_list = notifUtil.getLoggedInTechinicans();
				    web_tech_list = filterOfflineTechs(web_tech_list);
		    		web_tech_list = getTechListAfterExcludingOrIncluding(web_tech_list);
		    		int web_users_list_size = web_tech_list.size();
			    	for(int i=0;i<web_users_list_size;i++){
			    		String technicianId =  (String)web_tech_list.get(i);
			    		if(!intimate_tech_list.contains(technicianId)){
			    			intimate_tech_list.add(technicianId);
			    		}
			    	}
				    mobile_tech_list = mobile_registered_techs_list;
				    mobile_tech_list = getTechListAfterExcludingOrIncluding(mobile_tech_list);
			    	int mobile_users_list_size = mobile_tech_list.size();
			    	for(int i=0;i<mobile_users_list_size;i++){
			    		String technicianId =  (String)mobile_tech_list.get(i);
			    		if(!intimate_tech_list.contains(technicianId)){
			    			intimate_tech_list.add(technicianId);
			    		}
			    	}
	    		}
			    logger.log(Level.FINE, "Intimating tehcList for the chat id::::{0} & tech list is:::::: {1}", new Object[]{chatId, intimate_tech_list});
			    logger.log(Level.FINE, "Web users tehcList for the chat id::::{0} & tech list is:::::: {1}", new Object[]{chatId, web_tech_list});
			    logger.log(Level.FINE, "Mobile users tehcList for the chat id::::{0} & tech list is:::::: {1}", new Object[]{chatId, mobile_tech_list});
			    // The combined alert list is attached to the single Message that both web and
			    // mobile receivers get.
			    Message newChat = new Message(chatObj.toString(),getChatWaitTime(),userId.toString(),"chat","new_chat_request",chatId.toString());
			    newChat.setTechList(intimate_tech_list);
			    NotificationServlet.sendUserMessage(web_tech_list,newChat);
			    
			    //notifying user
			    Message mesg = new Message(getChatWelcomeMessage(), 5000L, userId.toString(), "chat", "my_new_chat", chatId.toString());
			    NotificationServlet.sendUserMessage(userId.toString(), mesg);
			    
			    
			    // The chat type is set after the web send and before the mobile send. The copy
			    // kept in memory therefore carries "requester_chat".
			    newChat.setChatType("requester_chat"); // No I18N
			    NotificationServlet.sendUserMessage(mobile_tech_list,newChat,"");
			    
			    notifUtil.addChatMemoryMessage(newChat);
			}
			catch(Exception e){e.printStackTrace();}
	}

	public void intimateNewChatMessage(Long chat_infoId,Long from_userId,Long chatId,JSONObject msgObj) throws Exception{
			try{
				ArrayList chat_users = new ArrayList();
				ArrayList chatUsersClonse = new ArrayList();
				boolean isTechChat = Boolean.FALSE;
				// Channel members come from the channel, and every channel counts as a technician
				// chat. Other chats use their ChatUsers members.
				boolean isChannel = "channel".equals(getChatEntityType(chatId));				
				if(isChannel) {
					chat_users = channelutil.getChanneluserslist(getChatEntityId(chatId));
					chatUsersClonse = (ArrayList) chat_users.clone();
					isTechChat = Boolean.TRUE;
				}
			 else {
					chat_users = getChatUsers(chatId);
					chatUsersClonse = (ArrayList) chat_users.clone();
					isTechChat = isChatForTechnicians(chatId);
				}
				// Channel member ids are Longs and are turned into Strings so they match the
				// String ids used everywhere else. Any non-Long element fails the cast.
				if(isChannel) {
					chatUsersClonse.clear();
					for(int i=0;i<chat_users.size();i++){
					Long s= (Long) chat_users.get(i);
					String v = String.valueOf(chat_users.get(i));
					chatUsersClonse.add(v);
					}
				}
				 // Only non-channel technician chats use the converted-user filter. Channels and
				 // requester chats go through the requester-technician filter.
				 if(isTechChat && !isChannel){
				    	chatUsersClonse = filterConvertedUsers(isTechChat, chatUsersClonse, chatId);
				    }
				    else{
				    	chatUsersClonse = filterReqTechChatConvertedUsers(chatId, chatUsersClonse);
				    }
				boolean isPublicNote = false;
				// A note is public only when chat_note.is_shared is exactly 1.
				if(!msgObj.isNull("chat_note") && !msgObj.getJSONObject("chat_note").isNull("is_shared")){
					int isPublic = msgObj.getJSONObject("chat_note").getInt("is_shared");
					if(isPublic == 1) {
						isPublicNote = true;
					}
				}

				Message new_chat_mesg = new Message(msgObj.toString(),5000L,from_userId.toString(),"chat","new_chat_message",chatId.toString());
				new_chat_mesg.setChatInfoId(chat_infoId);
				String chat_entity = getChatEntityType(chatId);
				new_chat_mesg.setChatType(chat_entity);
				// msgObj must contain time.value, or a JSONException ends the method through the
				// catch.
				new_chat_mesg.setCreationTime(msgObj.getJSONObject("time").getLong("value"));
				String message = "";
				String trimmedMsg = "";
				String messageType = msgObj.getString("type");
				if("text".equals(messageType)){
					message = msgObj.getString("text");
				}
				else if("note".equals(messageType)) {
					message = msgObj.getJSONObject("chat_note").getString("note");
				}
				// The text for the external application is capped at 50 characters. An
				// 80-character message sends its first 50. Attachments send an empty string.
				if(message.length() > 50){
					trimmedMsg = message.substring(0,50);
				}
				else{
					trimmedMsg = message;
				}
				// Text, attachments and shared notes reach the other members. Unshared notes go
				// only back to the sender.
				if("text".equals(messageType) || "attachment".equals(messageType) || ("note".equals(messageType) && isPublicNote)) {
					// For channels with 50 or more members, delivery is queued as a one-time job
					// when the scheduler is running. The job gets the raw msgObj and the user
					// list, not the built Message.
					if("channel".equals(getChatEntityType(chatId)) && channelutil.getChannelUsersCount(getChatEntityId(chatId)) >= 50 && JobScheduler.isJobSchedulerRunning()) {
						logger.info("Jobscheduler inputs");
						JSONObject jobInputJson = new JSONObject();
						jobInputJson.put("EXECUTORTYPE", "chat_message_notifications");
						jobInputJson.put("users", chatUsersClonse);
						jobInputJson.put("msgObj", msgObj);
						jobInputJson.put("from_user", from_userId);
						jobInputJson.put("chatId",chatId);
						jobInputJson.put("chat_infoid",chat_infoId);
						jobInputJson.put("chat_type",chat_entity);
						JobInput jobInput = new JobInput(jobInputJson);
						JobQueue.addOneTimeJobToQueue(jobInput, null, JobExecutorEnum.CHAT_MESSAGE_NOTIFICATION_JOB);
					} else {
						NotificationServlet.sendUserMessage(chatUsersClonse,new_chat_mesg,from_userId.toString());
					}
				}
				// The sender always receives their own message, whatever its type.
				NotificationServlet.sendUserMessage(from_userId.toString(),new_chat_mesg);
				String requesterId = getChatRequesterID(chatId);
				// The trimmed text is forwarded to the requester for every message type, unless
				// the requester sent it.
				if(requesterId != null && !(requesterId.equals(from_userId.toString()))){
					SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), trimmedMsg, chatId, msgObj);
				}
			}
			catch(Exception e){e.printStackTrace();}
	}

    
    /**
     * Notifies the old technician, the new technician (with the portal id), and the requester
     * unless the requester is converted. It then messages the external application, and finally
     * drops the pending transfer from memory. If an earlier step throws, the pending transfer
     * stays in memory.
     */
    public void intimateAcceptTransferNew(String old_techId,Long chatId,Long new_techId) throws Exception{
    		try{
    			Message chatMsg = new Message(sdUtil.getUserName(new_techId),5000L,new_techId.toString(),"chat","transfer_chat_accepted",chatId.toString());
    			NotificationServlet.sendUserMessage(old_techId, chatMsg);
				    
    			JSONObject msgJson = new JSONObject();
    			msgJson.put("from_name", sdUtil.getUserName(new Long(old_techId))); //No I18N
    			long helpdeskId = MDHSettings.getInstance().getHelpdeskId(new Long(chatId));
    			msgJson.put("portalid", helpdeskId); //No I18N
			    Message accept_chat_mesg = new Message(msgJson.toString(),5000L,new_techId.toString(),"chat","transfer_accepted",chatId.toString());
			    NotificationServlet.sendUserMessage(new_techId.toString(), accept_chat_mesg);
			    
			    //notifying requester
			    String requesterId = getChatRequesterID(chatId);
			    if(requesterId != null && !isUserConverted(new Long(requesterId), chatId)){
				    Message mesg = new Message(sdUtil.getUserName(new_techId), 5000L, requesterId, "chat", "my_chat_transfered", chatId.toString());
				    NotificationServlet.sendUserMessage(requesterId, mesg);
			    }
			    // The bundle uses the requester's id, so the transfer text is in the requester's
			    // language.
			    SDResourceBundle bnd = new SDResourceBundle(new Long(requesterId));
				SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), bnd.getString("chat.transfered.to", new Object[]{sdUtil.getUserName(new_techId)}), chatId, null); //No I18N
				//handling new transfer request in memory
    			notifUtil.removeChatMemoryMessage(chatId.toString(), "new_transfer_chat"); //No I18N
    		}catch(Exception e){e.printStackTrace();}
    }

    
    /**
     * A rejection reaches only the two technicians. The requester is not told.
     */
    public void intimateRejectTransferNew(String old_techId,Long chatId,Long new_techId) throws Exception{
    	try{
			Message chatMsg = new Message(sdUtil.getUserName(new_techId),5000L,new_techId.toString(),"chat","transfer_chat_rejected",chatId.toString());
			NotificationServlet.sendUserMessage(old_techId, chatMsg);
			//Notifying to new tech
			Message accept_chat_mesg = new Message(new_techId.toString(),5000L,new_techId.toString(),"chat","transfer_rejected",chatId.toString());
			NotificationServlet.sendUserMessage(new_techId.toString(), accept_chat_mesg);
			//handling new transfer request in memory
			notifUtil.removeChatMemoryMessage(chatId.toString(), "new_transfer_chat"); //No I18N
    	}catch(Exception e){e.printStackTrace();}
    }

    
    /**
     * Returns the first technician chat whose member rows include both ids, or null when none is
     * found or the query fails. If tech1 equals tech2, any technician chat of that user matches.
     */
    public Long getTechChatForUsers(Long tech1, Long tech2){
    	Long existingchatId = null;
    	ArrayList techList = new ArrayList();
    	techList.add(tech1);
    	techList.add(tech2);
    	try{
    		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
    		
    		Join joinChatUser = new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[]{"CHATID"}, 2); 
    		sql.addJoin(joinChatUser);
    		
    		sql.addSelectColumn(Column.getColumn("Chat", "ID"));
    		sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITY"));
    		sql.addSelectColumn(Column.getColumn("ChatUsers","ID"));
    		sql.addSelectColumn(Column.getColumn("ChatUsers","USERID"));
    		sql.addSelectColumn(Column.getColumn("ChatUsers","CHATID"));
    		
    		Criteria chatCrit = new Criteria(new Column("Chat", "CHAT_ENTITY"), getChatEntityNumber("technician_chat"), 0);
    		// Rows are fetched for either technician, and the loop below checks that both are
    		// present in the same chat.
    		Criteria userCrit = new Criteria(Column.getColumn("ChatUsers", "USERID"), techList.toArray(), 8);
    		
    		sql.setCriteria(chatCrit.and(userCrit));
    		
    		DataObject chatObj = DataAccessUtil.getInstance().get(sql);
    		
    		if(chatObj.containsTable("Chat")){
    			Iterator chatItr = chatObj.getRows("Chat");
    			while(chatItr.hasNext()){
    				Row chatRow = (Row)chatItr.next();
    				Long chatId = (Long)chatRow.get("ID");
    				Criteria crit = new Criteria(new Column("ChatUsers","CHATID"),chatId,0);
    				Iterator chatUsersItr = chatObj.getRows("ChatUsers", crit);
    				ArrayList list = new ArrayList();
    				while(chatUsersItr.hasNext()){
    					Row chatUserRow = (Row)chatUsersItr.next();
    					// Each stored id becomes a Long again when added, so contains can compare
    					// it with the Long arguments.
    					long techId = (Long)chatUserRow.get("USERID");
    					list.add(techId);
    				}
    				if(list.contains(tech1) && list.contains(tech2)){
    					existingchatId = chatId;
    					break;
    				}
    			}
    		}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	return existingchatId;
    }

    
    /**
     * Finds the open chat (FINISH is null) for the given entity type and id. Only the first
     * matching row is read. Returns null when none is found or on error.
     */
    public Long getEntityChatId(String entity, Long entityId){
    	Long existingchatId = null;
    	try{
    		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
    		
    		
    		sql.addSelectColumn(Column.getColumn("Chat", "ID"));
    		sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITY"));
    		sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITYID"));
    		sql.addSelectColumn(Column.getColumn("Chat", "FINISH"));
    		int entityNumber = getChatEntityNumber(entity);
    		Criteria chatTypeCrit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, 0);
    		Criteria entityCrit = new Criteria(new Column("Chat", "CHAT_ENTITYID"), entityId, 0);
    		Criteria finishCrit = new Criteria(new Column("Chat", "FINISH"), null, 0);

    		
    		sql.setCriteria(chatTypeCrit.and(entityCrit).and(finishCrit));
    		DataObject chatEntityObj = DataAccessUtil.getInstance().get(sql);
    	
    		if(chatEntityObj != null && chatEntityObj.containsTable("Chat")){
    			Row chatRow = chatEntityObj.getRow("Chat");
    			existingchatId = (Long)chatRow.get("ID");
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return existingchatId;
    }

    
	 public JSONArray getChatMsgsForCompletedChatsNew(Long chatId)
	        {
	        JSONArray chatjson_arr = new JSONArray();
	        try {
	            SelectQuery sql = new SelectQueryImpl(Table.getTable("Chat_Transcript"));
	            sql.addSelectColumn(Column.getColumn("Chat_Transcript", "CHATID"));
	            sql.addSelectColumn(Column.getColumn("Chat_Transcript", "CHAT_JSON"));
	            Criteria crit = new Criteria(Column.getColumn("Chat_Transcript", "CHATID"), chatId, 0);
	            sql.setCriteria(crit);
	            DataObject chatObj = DataAccessUtil.getInstance().get(sql);
	            
	            // All attachment rows of the chat are loaded once here, so the loop matches them
	            // in memory instead of running one query per message.
	            SelectQuery chatInfoSelQuery = new SelectQueryImpl(Table.getTable("Chat_Info"));
	            chatInfoSelQuery.addSelectColumn(Column.getColumn("Chat_Info", "CHAT_INFOID")); 
	            chatInfoSelQuery.addSelectColumn(Column.getColumn("Chat_Info", "TIME")); 
	            chatInfoSelQuery.addSelectColumn(Column.getColumn("Chat_Info", "TYPE")); 
	            Criteria chatInfoSelCrit = new Criteria(Column.getColumn("Chat_Info", "CHATID"), chatId, 0); 
	            chatInfoSelCrit = chatInfoSelCrit.and(Column.getColumn("Chat_Info", "TYPE"), "attachment", 0);
	            chatInfoSelQuery.setCriteria(chatInfoSelCrit);
	            
	            
	            DataObject chatInfoObj = DataAccessUtil.getInstance().get(chatInfoSelQuery); 
	            Row chatRow = chatObj.getRow("Chat_Transcript");
	            String chatjson = (String) chatRow.get("CHAT_JSON");
	            JSONArray messagesJson = new JSONArray(chatjson);
	            int size = messagesJson.length();
	            long userId = sdUtil.getUserId();
	            JSONArray membersJson = getAllMembersForChat(chatId);
	            long ziaUserId = sdUtil.getZiaBotUser();
	            JSONObject ziaUserObj = new JSONObject();
	            ziaUserObj.put("name", "Zia");
	            ziaUserObj.put("id", ziaUserId);
	            for (int i = 0; i < size; i++) {
	                JSONObject mesgObj = messagesJson.getJSONObject(i);
	                JSONObject newmsgObj = new JSONObject();
	                newmsgObj.put("type", mesgObj.getString("type"));
	                long time = Long.valueOf(mesgObj.getLong("time"));
	                if("attachment".equals(mesgObj.getString("type"))) {
	                	// Attachment messages in the transcript are matched to their Chat_Info row
	                	// by exact TIME. If two attachment rows share the same millisecond, the
	                	// first matching row wins. If no row matches, the message goes out with no
	                	// attachment field.
	                	Criteria chatInfoTimeCrit = new Criteria(Column.getColumn("Chat_Info", "TIME"), Long.valueOf(time), 0); 
	                	Row chatInfoRow = chatInfoObj.getRow("Chat_Info", chatInfoTimeCrit);
	                	if(chatInfoRow != null) {
		                	Long chatInfoId = chatInfoRow.getLong("CHAT_INFOID");  
		                 	JSONObject newListInfo = new JSONObject();
		                    APIResult apiResult = SDPAPIUtil.invokeListAPICall("attachment", newListInfo, "chats/" + chatId + "/messages/" + chatInfoId + "/attachments", null, false, false).result; 
		                    // Only the first attachment returned for the message is attached.
		                    JSONObject attachmentJson = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("attachments").getJSONObject(0);
		                    newmsgObj.put("attachment", attachmentJson);
	                	}
	                }
	                JSONObject timeObj = getTimeObject(time, userId);
	                newmsgObj.put("time", timeObj);
	                newmsgObj.put("text", mesgObj.getString("content"));
	                JSONObject noteObj = new JSONObject();
	                Boolean is_shared = null;
	                String note = null;
	                if("note".equals(mesgObj.getString("type"))) {
		                note = mesgObj.getString("content");
		                noteObj.put("note", note);
	                }
	                if(mesgObj.has("is_shared")) {
	                is_shared =	mesgObj.getBoolean("is_shared");
	                }
	                // chat_note is always present. is_shared stays null when the message lacks the
	                // flag, and "note" is set only for messages of type note.
	                noteObj.put("is_shared",is_shared);
	                newmsgObj.put("chat_note", noteObj);
	                
	                // A transcript entry without "from" is attributed to the current user.
	                Long fromUserId = userId;
	                if (mesgObj.has("from")) {
	                    fromUserId = mesgObj.getLong("from");
	                }
	                JSONObject fromUserObj = new JSONObject();
	                boolean isUserExistsInMembers = false;
	                if (fromUserId.equals(ziaUserId)) {
	                    fromUserObj = ziaUserObj;
	                    isUserExistsInMembers = true;
	                } else {
	                    int len = membersJson.length();
	                    for (int userIndex = 0; userIndex < len; userIndex++) {
	                        JSONObject userObj = membersJson.getJSONObject(userIndex);
	                        if (fromUserId.equals(userObj.getLong("id"))) {
	                            fromUserObj = userObj;
	                            isUserExistsInMembers = true;
	                        }
	                    }
	                }
	                // A sender not found among the members is looked up by name once and appended
	                // to membersJson, so later messages from the same sender reuse that entry.
	                if (!isUserExistsInMembers) {
	                    JSONObject newUserObj = new JSONObject();
	                    newUserObj.put("id", fromUserId);
	                    newUserObj.put("name", sdUtil.getUserName(fromUserId));
	                    fromUserObj = newUserObj;
	                    membersJson.put(newUserObj);
	                }
	                newmsgObj.put("user", fromUserObj);
	                chatjson_arr.put(newmsgObj);
	            }
	        } catch (Exception e) {
	            logger.log(Level.SEVERE, "Exception while getting message content for completed chats", e);
	        }
	        
	        return chatjson_arr;
	    }

	public Long getChatIdForTheRequest(Long techId, Long workorderId) throws Exception {
		Long chatId = null;
		try {
			long requesterId = WorkOrderUtil.getInstance().getWorkOrderRequesterID(workorderId);
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
			Join chatUsersJoin =  new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[]{"CHATID"}, 1);
	        Join requestJoin = new Join("Chat", "ChatRequestMap", new String[]{"ID"}, new String[]{"CHATID"}, 1);
			sql.addJoin(chatUsersJoin);
			sql.addJoin(requestJoin);
	        sql.addSelectColumn(Column.getColumn("Chat", "ID"));
	        sql.addSelectColumn(Column.getColumn("Chat", "STATUS"));
	        sql.addSelectColumn(Column.getColumn("Chat", "FINISH"));
	        sql.addSelectColumn(Column.getColumn("ChatUsers", "ID"));
	        sql.addSelectColumn(Column.getColumn("ChatUsers", "USERID"));
	        sql.addSelectColumn(Column.getColumn("ChatUsers", "STATUS"));
	        ArrayList chatUsers = new ArrayList();
	        chatUsers.add(techId);
	        chatUsers.add(requesterId);
	        ArrayList chatStatus = new ArrayList();
	        chatStatus.add(getChatStatusID("ongoing").toString());
	        chatStatus.add(getChatStatusID("unpicked").toString());
	        // Only chats mapped to this request are considered. They must still be ongoing or
	        // unpicked, have no FINISH value, and have the requester as an active member.
	        Criteria entityCrit = new Criteria(new Column("ChatRequestMap", "REQUESTID"), workorderId, 0);
	        Criteria statusCrit = new Criteria(Column.getColumn("Chat", "STATUS"), chatStatus.toArray(), 8);
	        Criteria finishCrit = new Criteria(new Column("Chat", "FINISH"), null, 0);
	        Criteria userCrit= new Criteria(new Column("ChatUsers", "USERID"), requesterId, 0);
	        userCrit = userCrit.and(new Criteria(new Column("ChatUsers", "STATUS"), "active", 0));
	        sql.setCriteria(entityCrit.and(statusCrit).and(finishCrit).and(userCrit));
	        DataObject chatEntityObj = DataAccessUtil.getInstance().get(sql);
	        if(chatEntityObj!=null && chatEntityObj.containsTable("Chat")) {
	        	Row chatRow = chatEntityObj.getRow("Chat");
	        	// When several chats qualify, the first row's id is returned. The result is null
	        	// when none qualify or when any step fails, including the requester lookup.
	        	chatId =  (Long)chatRow.get("ID");
	        }
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting chat for request", e);
		}
		return chatId;
	}

	public Criteria getChatGroupCriteriaForUser(Long userId) throws Exception {
		String userType = sdUtil.getUserType(userId);
		Criteria criteria = new Criteria();
		Criteria siteCrit = null;
		Long siteId  = sdUtil.getRequesterSite(userId);
		// Requesters are limited by site and by the configured queue list. Any other user type is
		// limited to the technician's own groups.
		if("Requester".equals(userType)){
			if(siteId!= null && siteId != -1 ){
				Set refSites = sdUtil.getPureReferedSites(4).keySet();
				// A referred site is replaced by the site it refers to in the site refer model. If
				// the model has no entry for it, siteId becomes null and the criterion matches
				// queues with no site.
				if(refSites.contains(siteId)){
					JSONObject siteReferObj = SiteUtil.getInstance().getSiteReferModel();
					if(siteReferObj.has(siteId.toString())){
						siteId = new Long(siteReferObj.getString(siteId.toString()));
					}else{
						siteId = null;
					}
				}
				siteCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, 0);
			}else{
				siteCrit = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, 0);
			}
			String crit = getChatCriteria();
			ArrayList excludeOrIncludeSitesList =  getExcludeOrIncludeGroupsList();
			    // "EXCLUDE" hides the listed queues. Any other setting shows only the listed
			    // queues.
			    if("EXCLUDE".equals(crit)){
			            criteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), excludeOrIncludeSitesList.toArray(), 9);
			    }else{
			        criteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), excludeOrIncludeSitesList.toArray(), 8);
			    }
			    if(siteCrit != null){
			       criteria = criteria.and(siteCrit);
			    }
		}else{
			 ArrayList support_groups = sdUtil.getGroupsForTechnician(userId);
			 criteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), support_groups.toArray(), 8);
		}
		return criteria;
	}

    public JSONObject addZiaMessage(Long chatId, Long userId, JSONObject inputObj) throws Exception {
        JSONObject returnObj = new JSONObject();
        String result = "error";
        String operationMesg = null;
        String chat_status = getChatStatus(chatId);
        // Completed and Dropped chats refuse new messages before any permission check.
        if ((!"Completed".equals(chat_status)) && (!"Dropped".equals(chat_status))) {
            if (checkIsUserPermitted(chatId, userId, "new_message")) {
                String message = inputObj.getString("message").trim();
                String chat_message_time = null;
                if (inputObj.has("chat_message_time")) {
                    chat_message_time = inputObj.get("chat_message_time").toString();
                }
                int len = message.length();
                if (len > 0) {
                    // Messages of 1 to 2000 characters after trimming are accepted, and anything
                    // over 50 is cut to its first 50. For example, a 120-character message is
                    // stored as its first 50 characters, a 2001-character one is rejected, and a
                    // blank one is rejected as empty.
                    if (len <= 2000) {
                        if(len>50){
                            message = message.substring(0, 50);
                        }
                        long server_current_time = new Long(System.currentTimeMillis());
                        Long chatInfoId = addNewMessage(inputObj, userId, chatId, null, server_current_time, message, null);
                        if (chatInfoId != null) {
                            result = "success";
                            operationMesg = "api.chat.send.message.success";
                            // chat_message_time is echoed back, together with the new chat_infoid,
                            // only on success, so the caller can pair its own copy of the message
                            // with the stored row.
                            if (chat_message_time != null) {
                                returnObj.put("chat_message_time", chat_message_time);
                                returnObj.put("chat_infoid", chatInfoId);
                            }
                        }
                    } else {
                        operationMesg = "api.chat.send.message.length.warning.message";
                    }
                } else {
                    operationMesg = "chat.msg.empty.error";
                }
            } else {
                operationMesg = "api.chat.operation.not.allowed";
            }
        } else {
            operationMesg = "api.chat.send.message.warning";
        }
        returnObj.put("result", result);
        returnObj.put("operation_message", operationMesg);
        return returnObj;
    }

    
    public void intimateNewPinMessage(Long chat_infoId, Long from_userId, Long chatId, JSONObject msgObj) throws Exception {
        try {
            ArrayList chat_users = getChatUsers(chatId);
            ArrayList clonearr = (ArrayList) chat_users.clone();
            isChatForTechnicians(chatId);
            // User ids are turned into strings because sendUserMessage receives them in that form.
            int len = clonearr.toArray().length;
            ArrayList chatUsersClonse = new ArrayList();
            for (int i = 0; i < len; i++) {
                chatUsersClonse.add(String.valueOf(clonearr.get(i)));
            }
            // The "action" field carries the sender's display name.
            msgObj.put("action", sdUtil.getUserName(from_userId));
            Message new_chat_mesg;
            // Outside a DELETE request, the message is re-read through the GET API so the pushed
            // payload has the same shape as an API response. A delete only needs the id, under the
            // lower-case key.
            if (!(APIContext.getAPIRequest().operation.equals(EntityOperation.DELETE))) {
                APIResult apiResult = SDPAPIUtil.invokeGetAPI("chat_info", chat_infoId, "chats/" + chatId + "/messages", null, false, false, false, null).result;
                msgObj.remove("message");
                msgObj.put("message", apiResult.er.getData());
                new_chat_mesg = new Message(msgObj.toString(), 5000L, from_userId.toString(), "chat", "new_pin_message", chatId.toString());
            } else {
                msgObj.remove("Id");
                msgObj.put("id", chat_infoId);
                new_chat_mesg = new Message(msgObj.toString(), 5000L, from_userId.toString(), "chat", "deleted_pin_message", chatId.toString());
            }
            String chat_entity = getChatEntityType(chatId);
            new_chat_mesg.setChatType(chat_entity);
            NotificationServlet.sendUserMessage(chatUsersClonse, new_chat_mesg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void CleanUpExpiredPinMessages() throws Exception {
		
		Criteria crit= null;
		// The current time is read once, so every row is compared against the same instant.
		Long currenttime = System.currentTimeMillis();
		crit = new Criteria(new Column("CHAT_PIN_MESSAGES", "END_TIME"),currenttime,6);
		crit = crit.and(new Criteria(new Column("CHAT_PIN_MESSAGES","END_TIME"), null,1));
		DataAccessUtil.getInstance().delete(crit);
		ServiceDeskUtil.getInstance().populateSystemLog("Chat", "", "Cleaning up Expired pinned Chat Messages .....", "", 2, 2);
		
	}

/**
 * Maps CHAT_OPERATIONS ID to NAME. It is built from the table on a cache miss and cached under
 * CHATOPERATIONS_LIST, registered against that table.
 */
private HashMap getChatOperationsDOFromCache() throws Exception
    {
    	HashMap chatOpsObj= (HashMap)CacheUtil.getFromCache("CHATOPERATIONS_LIST");
		if(chatOpsObj==null){
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CHAT_OPERATIONS"));
				sql.addSelectColumn(Column.getColumn("CHAT_OPERATIONS", "ID"));
				sql.addSelectColumn(Column.getColumn("CHAT_OPERATIONS", "NAME"));
				DataObject chatOpsDo = DataAccessUtil.getInstance().get(sql);
				Iterator itr = chatOpsDo.getRows("CHAT_OPERATIONS"); 
				chatOpsObj =new HashMap();
				while(itr.hasNext()){
					Row oprsRow = (Row)itr.next();
					chatOpsObj.put(oprsRow . getLong("ID"),oprsRow . getString("NAME"));
				}
				ArrayList list = new ArrayList(1);
				list.add("CHAT_OPERATIONS");
				CacheUtil.addToCache("CHATOPERATIONS_LIST", chatOpsObj, list);
			}
		return chatOpsObj;
    }

/**
 * Reverse lookup by name over the cached map. It returns null when no operation has that name. If
 * names repeat, which id comes back depends on HashMap iteration order.
 */
public Long getChatOperationId(String action) throws Exception
	{
		HashMap<Long,String> chatOpsObj = getChatOperationsDOFromCache();
		for(Map.Entry<Long,String> entry : chatOpsObj.entrySet()){
			if(entry . getValue().equals(action))
				return entry . getKey();
		}
		return null;
	}

	
	/**
	 * Returns a one-element array whose key depends on type: chat id, new title, the other
	 * member's id, or a list of added users. An unrecognised type yields an empty array.
	 */
	private JSONArray getActioninfo(String type,Long userId, Long chatId, Long newMemId,String newTitle,JSONArray newusers)
	{
		JSONArray actionInfo = new JSONArray();
		String user = "${"+userId+"}";
		JSONObject temp = new JSONObject();
		switch (type) {

			case "chat.action.add.chat":
				temp.put("chat",chatId);
				actionInfo.put(temp);		
				break;
			
			case "chat.action.picked.chat":
				temp.put("chat",chatId);
				actionInfo.put(temp);
				break;

			case "chat.action.rename.chat":
				temp.put("title",newTitle);
				actionInfo.put(temp);
				break;

			case "chat.action.pin.message":
				temp.put("chat",chatId);
				actionInfo.put(temp);
				break;

			case "chat.new.member.joined":
				temp.put("chat",chatId);
				actionInfo.put(temp);
				break;

			case "chat.new.member.leftgroup":
				temp.put("chat",chatId);
				actionInfo.put(temp);
				break;

			case "chat.closed.by":
				temp.put("chat",chatId);
				actionInfo.put(temp);
				break;

			case "chat.transfer.accepted.by":
				temp.put("newuser",newMemId);
				actionInfo.put(temp);
				break;
			
			case "chat.transfer.requested.rejected":
				temp.put("newuser",userId);
				actionInfo.put(temp);
				break;
			
			case "chat.new.member.added.by":
				
				// A single added member is stored as addeduser. Otherwise the whole newusers array
				// is stored as addedusers.
				if(newMemId!=null){
					temp.put("addeduser",newMemId);
				} else{
					temp.put("addedusers",newusers);
				}	
				actionInfo.put(temp);
				break;
			
			case "chat.new.member.removed.by":
				temp.put("removeduser",newMemId);
				actionInfo.put(temp);
				break;
			
			case "chat.action.drop.transfer":
				temp.put("newuser",newMemId);
				actionInfo.put(temp);
				break;
			
			case "chat.transfered.to":
				temp.put("newuser",newMemId);
				actionInfo.put(temp);
				break;

			case "chat.action.permissions.updated":
				temp.put("chat",chatId);
				actionInfo.put(temp);
				break;

			case "chat.action.info.edited":
				temp.put("chat",chatId);
				actionInfo.put(temp);
				break;

			case "chat.action.channel.archive":
				temp.put("chat",chatId);
				actionInfo.put(temp);
				break;

			case "chat.action.channel.unarchive":
				temp.put("chat",chatId);
				actionInfo.put(temp);
				break;

			case "chat.action.channel.trash":
				temp.put("chat",chatId);
				actionInfo.put(temp);
				break;

			case "chat.action.channel.restore":
				temp.put("chat",chatId);
				actionInfo.put(temp);
				break;

		}
		return actionInfo;
	}

 
	
	public void addChatAction(String type,Long userId, Long chatId, Long newMemId,String newTitle,JSONArray newusers) throws Exception
	{
		Long opId  = getChatOperationId(type);
		JSONArray actioninfo = getActioninfo(type,userId, chatId, newMemId, newTitle, newusers);

			DataObject actionObj = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("Chat_Info");
			row.set("CHATID",chatId);
			row.set("FROMUSER",userId);
			row.set("TIME",Long.valueOf(System.currentTimeMillis()));
			row.set("TYPE","action");
			actionObj.addRow( row );

			Row row2 = new Row("CHAT_ACTIONS");
			// opId is null when type has no matching CHAT_OPERATIONS name.
			row2.set("OPERATION_ID",opId);
			// CHAT_ACTIONS refers to the Chat_Info row through the value read from the
			// still-unsaved row, so both rows must stay in the same DataObject and be added in one
			// call.
			row2.set("CHAT_INFO_ID",row.get("CHAT_INFOID"));
			row2.set("ACTION_BY",userId);
			row2.set("ACTION_INFO",actioninfo);
			actionObj.addRow( row2 );
			resutil.add(actionObj);

		/*
		* Intimate Action to the Chat channel
		*/
		if("chat.action.info.edited".equals(type)){
			intimateNewChatAction("edited_channel",userId,chatId,actioninfo);
		}
	}

	/**
	 * Returns the first chat bound to the channel, or null when there is none.
	 */
	public Long getChatIdForChannel(Long channelId) throws Exception
	{
		Long chatId = null;
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("Chat"));// No I18N
		selectQuery.addSelectColumn(Column.getColumn("Chat","ID")); // No I18N
		selectQuery.addSelectColumn(Column.getColumn("Chat","CHAT_ENTITY")); // No I18N
		selectQuery.addSelectColumn(Column.getColumn("Chat","CHAT_ENTITYID")); // No I18N
		Criteria cri = new Criteria(Column.getColumn("Chat","CHAT_ENTITY"),getChatEntityNumber("channel"), 0); // No I18N
		cri = cri.and(new Criteria(Column.getColumn("Chat","CHAT_ENTITYID"),channelId, 0)); // No I18N
		selectQuery.setCriteria(cri);

		DataObject chatDo = ResourcesUtil.getInstance().get(selectQuery);// No I18N
        if(chatDo.containsTable("Chat")){// No I18N
			Row chatRow = chatDo.getFirstRow("Chat");// No I18N
			chatId = chatRow.getLong("ID");// No I18N
		}
		return chatId;
	}

	
	public void removeUserFromChat(Long chatId, Long userId, Long loggedInUserId) {
		try {
			// A null chatId makes this a no-op. The membership row is deleted first, the removal
			// is then announced, and then the user is dropped from the chat. A failure at any step
			// is logged and skips the later steps.
			if(chatId!=null){
					Criteria chatCrit = new Criteria(Column.getColumn("ChatUsers", "CHATID"), chatId, 0);
					Criteria userCrit = new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, 0);
					chatCrit = chatCrit.and(userCrit);
					DataAccessUtil.getInstance().delete(chatCrit);

					intimateAddRemoveMember(chatId, loggedInUserId, userId, "member_removed");


					removeChatUser(userId.toString(), chatId);
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception Occured while removing user from channel chat:", e);
		}
	}

	/**
	 * Returns null for an unknown operation id.
	 */
	public String getChatOperationName(Long op_id) throws Exception
	{
		HashMap chatOpsObj = getChatOperationsDOFromCache();
		return (String)chatOpsObj.get(op_id);
	}

    public String generateProfilelink(Long userId, Long sessionUser) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(sessionUser);
        String URL = null;
        String userName = null;
        // A user viewing their own action sees the localized "you" text instead of a name or link.
        if (sessionUser.equals(userId)) {
            userName = bnd.getString("sdp.common.you");
            return userName;
        }
        else {
            userName = ServiceDeskUtil.getInstance().getUserName(userId);
            // Requesters and the system user get the plain encoded name without the user-details
            // popup link.
            if ("Requester".equals(sdUtil.getUserType(sessionUser)) || sdUtil.getSystemUser().equals(userId)) {
                URL = IAMEncoder.encodeHTML(userName);
            } else {
                // The name is HTML-encoded inside the link, so it is rendered as text and not as
                // markup.
                URL = "<a onclick=\"NewWindow(&quot;/setup/UsersPopup.jsp?isUser=true&amp;viewType=mydetails&amp;userId=" + userId + "&quot;, &quot;showuserdetails&quot;, &quot;450&quot;, &quot;500&quot;, &quot;yes&quot;, &quot;center&quot;);\" href=\"javascript:void(0)\"><span class=\"text-link\">" + IAMEncoder.encodeHTML(userName) + "</span></a>";
            }
        }
        return URL;
    }

    public String getActionMessage(Long sessionUser, JSONObject actionObj) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(sessionUser);
        Long actionBy = actionObj.getJSONObject("action_by").getLong("id");
        String actionInfo = actionObj.getString("action_info");
        JSONArray arr = new JSONArray(actionInfo);
        Long operationId = actionObj.getJSONObject("operation").getLong("id");
        String operationName = getChatOperationName(operationId);
        String byParam = null;
        String actionMessage = null;
        byParam = generateProfilelink(actionBy, sessionUser);
        // Only single-element action arrays produce a message. Any other length, or an element
        // with none of the keys below, returns null.
        if (arr.length() == 1) // Consider the action array has only one element.
        {
            JSONObject action = arr.getJSONObject(0);
            if(action.has("chat"))
            {
                // Chat-level actions need only the actor as a bundle argument.
                actionMessage = bnd.getString(operationName, new Object[] {byParam});
            }
            else if (action.has("title"))
            {
                actionMessage = bnd.getString(operationName, new Object[] {byParam, IAMEncoder.encodeHTML(action.getString("title"))});

            }
            else if (action.has("newuser"))
            {
                Long user1 = action.getLong("newuser");
                String param2 = null;
                param2 = generateProfilelink(user1, sessionUser);
                actionMessage = bnd.getString(operationName, new Object[] {param2});
            }
            else if(action.has("addeduser"))
            {
                Long user1 = action.getLong("addeduser");
                String param2 = null;
                param2 = generateProfilelink(user1, sessionUser);
                actionMessage = bnd.getString(operationName, new Object[] {byParam, param2});
            }
            else if(action.has("removeduser"))
            {
                Long user1 = action.getLong("removeduser");
                String param2 = null;
                param2 = generateProfilelink(user1, sessionUser);
                actionMessage = bnd.getString(operationName, new Object[] {byParam, param2});
            }
            else if(action.has("addedusers")) // actioninfo holds an array of user ids under "addedusers"
            {
                // The ids are collected first so that all users are read in one query before any
                // links are built.
                JSONArray users = action.getJSONArray("addedusers");
                ArrayList usersList = new ArrayList<>();
                int len = users.length();
                String param2 = ""; // the string param2 to store all the added members
                for(int i=0;i<len;i++)
                {
                    usersList.add(users.getLong(i));
                }
                DataObject usersDo = getUsersDoForActionMessage(usersList); // fetch all users at once so each profile link needs no separate DB call
                ArrayList usersListWithProfileLink = new ArrayList<>();
                for(int index=0;index<len;index++)
                {
                    usersListWithProfileLink.add(generateProfilelinkFromUserDo(users.getLong(index), sessionUser, usersDo)); // using the function to get profile link of a user from usersDo to avoid multiple DB calls
                }
                String usersString = usersListWithProfileLink.toString();
                // ArrayList.toString gives "[a, b]"; cutting the first and last characters leaves
                // "a, b". An empty list gives "[]", which becomes "".
                param2 = usersString.substring(1,usersString.length()-1);
                actionMessage = bnd.getString(operationName, new Object[] {byParam, param2});
            }
        }
        return actionMessage;
    }

    public void intimateNewChatAction(String type, Long from_userId, Long chatId, JSONArray actioninfo)throws Exception{
        // Notifications go out only for chats held in activeChats. Actions on other chats are
        // silently ignored.
        if(activeChats.containsKey(chatId)){
            Long channelId = getChatEntityId(chatId);
            ArrayList chatUsers = new ArrayList();
            chatUsers = ChannelUtil.getInstance().getChanneluserslist(channelId);
            try {
                    // Cloning and then clearing gives an empty list of the same type, which is
                    // filled with the user ids as strings.
                    ArrayList chatUsersClone = (ArrayList) chatUsers.clone();
                    chatUsersClone.clear();
                    String s;
                    int users_len = chatUsers.size();

                    for(int i=0; i< users_len ; i++) {
                        Long l = (Long) chatUsers.get(i); // get element
                        s = l + ""; // Convert to String
                        chatUsersClone.add(s); // add to new list
                    }
                    JSONObject userObj = new JSONObject();
                    JSONObject byUserObj = new JSONObject();
                    byUserObj.put("id",from_userId);
                    byUserObj.put("name",sdUtil.getUserName(from_userId));
                    JSONArray paramArray = new JSONArray();
                    userObj.put("by_user", byUserObj);
                    userObj.put("action_info", actioninfo);
                    Message mesg = new Message(userObj.toString(), 5000l, from_userId.toString(), "chat", type, chatId.toString());
                    NotificationServlet.sendUserMessage(chatUsersClone, mesg);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    public JSONObject performChatOperation(String action, JSONObject inputObj, Long userId, Long chatId, SDPAPIForm apiForm) throws Exception {
        JSONObject returnObj = new JSONObject();
        // The result stays "error" unless a transfer completes. Any action other than "transfer"
        // returns "error" with a null operation_message.
        String result = "error";
        String operationMesg = null;
        if ("transfer".equals(action)) {
            String chat_status = getChatStatus(chatId);
            // Transfers are allowed only for running chats that are neither technician-only nor
            // tech_req_chat.
            if ("Running".equals(chat_status)&&!isChatForTechnicians(chatId)&&!"tech_req_chat".equals(getChatEntityType(chatId))) { // if chat is running
                Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_transfer_chat");
                // A pending "new_transfer_chat" memory message blocks a second transfer of the
                // same chat until it is cleared.
                if (msg != null) // if a transfer message is already pending
                {
                    operationMesg = "api.chat.tranfer.chat.warning.message";
                } else {
                    if (checkIsUserPermitted(chatId, userId, action)) {
                        long toUserId = inputObj.getLong("technician");
                        if (isChatEnabledForTheUser(toUserId)) {
                            // The target must be a technician who is logged in and marked online;
                            // otherwise the chat stays where it is.
                            if ("Technician".equals(sdUtil.getUserType(Long.valueOf(toUserId))) && notifUtil.isUserLoggedIn(Long.toString(toUserId)) && techUtil.isTechnicianOnline(Long.valueOf(toUserId), "Technician")) {
                                transferChat(chatId, userId, toUserId);
                                operationMesg = "api.chat.transfer.chat.success";
                                result = "success";
                            } else {
                                operationMesg = "api.chat.user.transfer.warning.message";
                            }
                        } else {
                            operationMesg = "api.chat.user.chat.disabled.message";
                        }
                    } else {
                        operationMesg = "api.chat.operation.not.allowed";
                    }
                }
            } else {
                operationMesg = "api.chat.transfer.chat.warning";
            }
        }
        returnObj.put("result",result);
        returnObj.put("operation_message",operationMesg);
        return returnObj;
    }

    private void transferChat(Long chatId, Long fromUserId, Long toUserId) throws Exception{
        try {
            // The sender is set to "transfer_inactive" and the receiver to "transfer_idle" before
            // the receiver is told about the transfer.
            addChatUsers(chatId, fromUserId, "transfer_inactive", toUserId, "transfer_idle");
            intimateTransferChat(fromUserId, chatId,toUserId);
        }catch(Exception e){
            e.printStackTrace();
        }
        return;
    }

    private JSONArray getAllMembersForChat(Long chatId) throws Exception{
        JSONArray usersJsonArray = new JSONArray();
        SelectQueryImpl usersQuery = new SelectQueryImpl(Table.getTable("ChatUsers"));
        Column chatUsersIdCol = Column.getColumn("ChatUsers","ID");
        Column userIdCol = Column.getColumn("ChatUsers","USERID");
        // USERID is selected as distinct, so a user listed more than once in the chat should
        // appear only once.
        userIdCol.distinct();
        usersQuery.addSelectColumn(chatUsersIdCol);
        usersQuery.addSelectColumn(userIdCol);
        Criteria chatCrit = new Criteria(Column.getColumn("ChatUsers","CHATID"),chatId,0);
        usersQuery.setCriteria(chatCrit);
        // Every row becomes {id, name}. An empty chat gives an empty array.
        DataObject dataObject = resutil.get(usersQuery);
        Iterator iter = dataObject.getRows("ChatUsers");
        while(iter.hasNext()){
            Row row = (Row)iter.next();
            Long userId = row.getLong("USERID");
            JSONObject newUserObj = new JSONObject();
            newUserObj.put("id",userId);
            newUserObj.put("name",sdUtil.getUserName(userId));
            usersJsonArray.put(newUserObj);
        }
        return usersJsonArray;
    }

    public void closeRequesterChatsforTheUser (Long userId) throws Exception {
        Table chatTable = new Table("Chat");
        SelectQuery selectQuery = new SelectQueryImpl(chatTable);
        Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[]{"CHATID"}, 1);
        Join channelsJoin = new Join("Chat", "CHANNEL", new String[]{"CHAT_ENTITYID"},new String[]{"ID"}, 1);
        selectQuery.addJoin(chatUsersJoin);
        selectQuery.addJoin(channelsJoin);
        Criteria crit = new Criteria(Column.getColumn("ChatUsers","STATUS"),"active",2);
        crit=crit.and(new Criteria(Column.getColumn("ChatUsers","USERID"),userId,0));
        // Only ongoing chats in which this user is still an active participant are picked up.
        crit=crit.and(new Criteria(Column.getColumn("Chat","STATUS"),getChatStatusID("ongoing"),0));
        long[] requesterChats = {getChatEntityNumber("requester_chat"), getChatEntityNumber("tech_req_chat"), getChatEntityNumber("channel")};
        // Only requester chats, technician-requester chats and channels are considered. Other chat
        // types are left open.
        Criteria chatTypeCrit = new Criteria(Column.getColumn("Chat","CHAT_ENTITY"),requesterChats,8);
        crit = crit.and(chatTypeCrit);
        selectQuery.setCriteria(crit);
        selectQuery.addSelectColumn(new Column("Chat","ID"));
        selectQuery.addSelectColumn(new Column("Chat","CHAT_ENTITY"));
        selectQuery.addSelectColumn(new Column("Chat","CHAT_ENTITYID"));
        selectQuery.addSelectColumn(new Column("CHANNEL","ID"));
        selectQuery.addSelectColumn(new Column("CHANNEL","TYPE"));
        DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
        if(!chatObj.isEmpty()){
            Iterator iter = chatObj.getRows("Chat");
            while(iter.hasNext()){
                Row chatRow = (Row) iter.next();
                Long chatId = (Long) chatRow.get("ID");
                Integer chatEntity = chatRow.getInt("CHAT_ENTITY");
                // Channel chats are not closed. The user is removed as a member by the system user
                // only when a matching channel row is found and its criteria exist and are no
                // longer met. Other chat types are closed on the user's behalf.
                if(getChatEntityNumber("channel").equals(chatEntity)) {
                    Long chatEntityId = chatRow.getLong("CHAT_ENTITYID");
                    Criteria channelCrit = new Criteria(Column.getColumn("CHANNEL","ID"),chatEntityId,0);
                    channelCrit = channelCrit.and(new Criteria(Column.getColumn("CHANNEL","CREATED_BY"),userId,1));
                    // The channel row is read from the joined result rather than queried again. A
                    // null here means no matching channel row, and the chat is skipped.
                    Row channelRow = chatObj.getRow("CHANNEL",channelCrit);
                    if(channelRow != null) {
                        channelutil = ChannelUtil.getInstance();
                        Long channelId = channelRow.getLong("ID");
                        JSONArray criteria = channelutil.getChannelCriteria(channelId);
                        if ((criteria != null) && (!channelutil.isChannelCriteriaSatisfied(userId, criteria))) {
                            JSONObject inputdata = new JSONObject();
                            JSONObject userObj = new JSONObject();
                            userObj.put("user",new JSONObject().put("id",userId));
                            inputdata.put("chat",userObj);
                            APIResult result = SDPAPIUtil.invokeConvenienceOperation("chat",
                                    chatId,null, EntityOperation.UPDATE,inputdata, sdUtil.getSystemUser(),
                                    "remove_member",null,
                                    true, false, false, false, null,false).result;
                        }
                    }
                } else {
                    APIResult result = SDPAPIUtil.invokeConvenienceOperation("chat",
                            chatId,"chats/"+chatId+"/close", EntityOperation.UPDATE,null, userId,
                            "close",null,
                            true, true, false, false, null,false).result;
                }
            }
        }
    }

    public void closeRequesterChatsforTheUserInAllPortals(Long userId) throws Exception {
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        try {
            Map helpdesks = MDHSettings.getInstance().getHelpdeskDetails();
            Iterator it = helpdesks.keySet().iterator();
            while (it.hasNext()) {
                // Each portal's helpdesk is loaded into the thread-local before the call, so the
                // queries in closeRequesterChatsforTheUser run against that portal's data.
                MDHThreadLocal.loadHelpdeskDetails((Long) it.next());
                closeRequesterChatsforTheUser(userId);
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Error while deleting user from fluid_group_chat chats from all portals", e);
        }
        finally {
            // Always put the caller's helpdesk back, even after a failure, so the thread-local
            // context is not left pointing at the last portal in the loop.
            MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
        }
    }

    public void intimateChannelStatus(String type, Long from_userId, Long chatId, JSONObject msgObj) throws Exception{
        try {
            ArrayList chat_users = getChatUsers(chatId);
            ArrayList clonearr = (ArrayList) chat_users.clone();
            String chat_entity = getChatEntityType(chatId);
            Message new_chat_mesg = null;
            Long channelId = getChatEntityId(chatId);
            // Recipients are passed to sendUserMessage as strings, so each user id is converted
            // first.
            int len = clonearr.toArray().length;
            ArrayList chatUsersClonse = new ArrayList();
            for (int i=0; i<len; i++){
                chatUsersClonse.add(String.valueOf(clonearr.get(i)));
            }
            msgObj.put("channel_id",channelId);
            msgObj.put("channel_type",channelutil.getChannelType(channelId));
            msgObj.put("by",sdUtil.getUserName(from_userId));
            // The portal id is looked up from the chat id, so clients can tell which portal the
            // channel belongs to.
            msgObj.put("portalid",MDHSettings.getInstance().getHelpdeskId(new Long(chatId)));
            switch (type) {
                case "archived":
                    new_chat_mesg = new Message(msgObj.toString(), 5000l, from_userId.toString(), "chat", "archived_channel", chatId.toString());
                    break;
                case "restored":
                    new_chat_mesg = new Message(msgObj.toString(), 5000l, from_userId.toString(), "chat", "restored_channel", chatId.toString());
                    break;
                case "trashed":
                    new_chat_mesg = new Message(msgObj.toString(), 5000l, from_userId.toString(), "chat", "trashed_channel", chatId.toString());
                    break;
                case "ro_mode":
                    new_chat_mesg = new Message(msgObj.toString(), 5000l, from_userId.toString(), "chat", "ro_mode", chatId.toString());
                    break;
                case "bulk_add_members":
                    new_chat_mesg = new Message(msgObj.toString(), 5000l, from_userId.toString(), "chat", "bulk_add_members", chatId.toString());
                    break;
                case "new_channel":
                    new_chat_mesg = new Message(msgObj.toString(), 5000l, from_userId.toString(), "chat", "new_channel", chatId.toString());
                    break;
                case "role_change":
                    new_chat_mesg = new Message(msgObj.toString(), 5000l, from_userId.toString(), "chat", "channel_role_change", chatId.toString());
                    break;
            }
            // These types skip the broadcast to every chat user and are handled per recipient
            // below.
            ArrayList needshandling = new ArrayList<>(Arrays.asList("role_change", "edited", "user_added"));
            if (!needshandling.contains(type)) {
                new_chat_mesg.setChatType(chat_entity);
                NotificationServlet.sendUserMessage(chatUsersClonse, new_chat_mesg);
            }
            if (needshandling.contains(type)) {
                switch (type) {
                    case "role_change":
                        new_chat_mesg.setChatType(chat_entity);
                        // A role change is sent only to the acting user, not to the whole channel.
                        ArrayList mems = new ArrayList<>(Arrays.asList(from_userId.toString()));
                        NotificationServlet.sendUserMessage(mems, new_chat_mesg);
                        break;
                    case "edited":
                        ArrayList adm = channelutil.getChannelAdmins(channelId);
                        int admlen = adm.toArray().length;
                        ArrayList admins = new ArrayList();
                        for (int i=0; i<admlen; i++){
                            admins.add(String.valueOf(adm.get(i)));
                        }
                        ArrayList mod = channelutil.getChannelModerators(channelId);
                        int modlen = mod.toArray().length;
                        ArrayList moderators = new ArrayList();
                        for (int i=0; i<modlen; i++){
                            moderators.add(String.valueOf(mod.get(i)));
                        }
                        ArrayList mem = channelutil.getChannelMembers(channelId);
                        int memlen = mem.toArray().length;
                        ArrayList members = new ArrayList();
                        for (int i=0; i<memlen; i++){
                            members.add(String.valueOf(mem.get(i)));
                        }
                        msgObj.put("id",chatId);
                        msgObj.put("channel_name",channelutil.getChannelName(channelId));
                        // Each role gets its own copy of msgObj, so one role's
                        // allowed_channelactions never ends up in another role's message.
                        JSONObject adminObj = new JSONObject(msgObj.toMap());
                        adminObj.put("allowed_channelactions",channelutil.getChannelPermissionsForRole(channelId,"Admin"));
                        JSONObject moderatorObj = new JSONObject(msgObj.toMap());
                        moderatorObj.put("allowed_channelactions",channelutil.getChannelPermissionsForRole(channelId,"Moderator"));
                        JSONObject memberObj = new JSONObject(msgObj.toMap());
                        memberObj.put("allowed_channelactions",channelutil.getChannelPermissionsForRole(channelId,"Member"));
                        // This case is reached only for "edited", so msg_type is always
                        // "edited_channel_info" here.
                        String msg_type = "edited".equals(type) ? "edited_channel_info" : "channel_role_change";
                        Message adminsmsg = new Message(adminObj.toString(), 5000l, from_userId.toString(), "chat", msg_type, chatId.toString());
                        Message modsmsg = new Message(moderatorObj.toString(), 5000l, from_userId.toString(), "chat", msg_type, chatId.toString());
                        Message memsmsg = new Message(memberObj.toString(), 5000l, from_userId.toString(), "chat", msg_type, chatId.toString());
                        adminsmsg.setChatType(chat_entity);
                        modsmsg.setChatType(chat_entity);
                        memsmsg.setChatType(chat_entity);
                        NotificationServlet.sendUserMessage(admins, adminsmsg);
                        NotificationServlet.sendUserMessage(moderators, modsmsg);
                        NotificationServlet.sendUserMessage(members, memsmsg);
                        break;
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return;
    }

    public void reloadChatCache(Long chatId){
        if(activeChats.containsKey(chatId)){
            // Only cached chats are rebuilt. A chat that is not cached stays uncached.
            activeChats.remove(chatId);
            addChatMapInfo(chatId);
        }
    }

    public Long getChatGroupId(Long chatId)
    {
        Long chat_groupId = null;
        HashMap chatMap = activeChats.get(chatId);
        // chatId must already be in activeChats. Otherwise get returns null and this line throws.
        // A cached chat without "chat_groupid" returns null.
        if(chatMap.containsKey("chat_groupid"))
        {
            chat_groupId = (Long) chatMap.get("chat_groupid");
        }
        return chat_groupId;
    }

    /**
     * The steps run in this order: check that the notification is enabled and that outgoing mail
     * is set up, load the template, fill the placeholders, resolve To and CC recipients, then
     * send. Attachments are added only when the content template contains ${transcript}.
     */
    private void SendMissedChatNotification(Long user_ID, Long chatid) throws Exception {

        if (IsMissedChatNotificationEnabled()) {
            if (sdUtil.isOutgoingMailConfigured()) {


                //-------------------Get The Notification Template ID For Missed Chat-----------------------------
                JSONObject list = new JSONObject();
                JSONArray arr = new JSONArray();
                list.put("start_index", 1);
                list.put("sort_field", "name");

                JSONObject crit = new JSONObject();
                crit.put("field", "type");
                crit.put("condition", "contains"); //No I18N
                crit.put("value", "missedchatnotification"); //No I18N
                arr.put(crit);

                list.put("search_criteria", arr);
                APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("notification_template", list, null, null, false, false);
                // Only the first template whose type contains the search value is used. An empty
                // result list makes getJSONObject(0) throw, and the exception leaves this method.
                Long temp_id = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONArray("notification_templates").getJSONObject(0).getLong("id");
                APIResult apiResult = SDPAPIUtil.invokeGetAPI("notification_template", temp_id, null, null, false, false, false, null).result;
                NotificationTemplateBean templateBean = (NotificationTemplateBean) apiResult.er.getData();
                String subject = "";
                String content = "";
                if (templateBean.has("subject") && templateBean.has("content")) {
                    if (templateBean.get("subject") != JSONObject.NULL) {
                        subject = (String) templateBean.get("subject");
                    }
                    if (templateBean.get("content") != JSONObject.NULL) {
                        content = (String) templateBean.get("content");
                    }

                }
                String replacedSubject = (String) ReplaceDollarVars(subject, user_ID, chatid, "subject").get("subject");
                HashMap contentreplaced = ReplaceDollarVars(content, user_ID, chatid, "content");
                // ReplaceDollarVars always returns the text under the "subject" key, even when the
                // field is content.
                String replacedContent = (String) contentreplaced.get("subject");
                Boolean hasAttachments = (Boolean) contentreplaced.get("hasAttachments");

                // ------------------ Get the roles ---------

                WFNotificationBean notificationBean = getToandCC();

                // ----------To and CC Addresses

                HashMap toroles = FetchRoles("To", user_ID, chatid, notificationBean);
                HashMap ccroles = FetchRoles("CC", user_ID, chatid, notificationBean);
                String tomails = FetchEmailIds(toroles);

                String ccmails = FetchEmailIds(ccroles);

                ArrayList attachments = null;
                // This unboxing cannot hit null, because ReplaceDollarVars always stores a Boolean
                // under "hasAttachments".
                if (hasAttachments) {
                    attachments = getChatAttachmentIDs(chatid);
                }

                // A send failure is logged and swallowed, so the caller never sees it.
                try {
                    OutgoingMailBuilder builder = new OutgoingMailBuilder();
                    OutgoingMail outgoingMail = builder.setSender(null).setToAddress(tomails).setTitle(replacedSubject).setDescription(replacedContent).setCcAddress(ccmails).setBccAddress(null).
                            setAttachmentIds(attachments).setUserId(MDHThreadLocal.getUserId()).setSystemNotification(false).build();
                    String messageID = NotificationFactory.getInstance().sendMail(outgoingMail);

                    // A row is recorded in the notification table only when the mail layer
                    // returned a message id.
                    if (messageID != null) {
                        NotificationFactory.getInstance().populateNotificationTable(null, null, replacedSubject, replacedContent, "missed_chat_notification", messageID, tomails, ccmails, null,
                                null, "chat");
                        logger.log(Level.INFO, "Missed chat notification mail(s) have been sent");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    logger.log(Level.SEVERE, "Error while sending the mail");
                }
            } else {
                logger.log(Level.SEVERE, "Outgoing Server not configured");
            }
        } else {
            // When the notification is disabled, the outgoing-mail check only picks the log
            // message and its level.
            if (sdUtil.isOutgoingMailConfigured()) {
                logger.log(Level.INFO, "missedChatNotification not configured"); //No I18N
            } else {
                logger.log(Level.SEVERE, "Outgoing Server not configured"); //No I18N
            }
        }
    }

    /**
     * Returns the attachment ids of the chat. Any failure is printed and an empty list is
     * returned, never null.
     */
    public ArrayList getChatAttachmentIDs(Long chatid) {
        ArrayList ids = new ArrayList<>();
        try {

            SelectQuery sql = null;
            sql = new SelectQueryImpl(Table.getTable("Chat_Info")); //No I18N
            sql.addJoin(new Join("Chat_Info", "ChatAttachments", //No I18N
                    new String[]{"CHAT_INFOID"}, new String[]{"CHAT_INFOID"}, 2)); //No I18N

            sql.addSelectColumn(Column.getColumn("Chat_Info", "CHAT_INFOID")); //No I18N
            sql.addSelectColumn(Column.getColumn("Chat_Info", "CHATID")); //No I18N
            sql.addSelectColumn(Column.getColumn("Chat_Info", "TYPE")); //No I18N

            sql.addSelectColumn(Column.getColumn("ChatAttachments", "CHAT_INFOID")); //No I18N
            sql.addSelectColumn(Column.getColumn("ChatAttachments", "ATTACHMENTID")); //No I18N
            Criteria crit = new Criteria(Column.getColumn("Chat_Info", "CHATID"), (Object) chatid, 0);
            sql.setCriteria(crit);

            DataObject idsDO = DataAccessUtil.getInstance().get(sql);

            if (idsDO.containsTable("ChatAttachments")) { //No I18N
                Iterator iter = idsDO.getRows("ChatAttachments"); //No I18N
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    ids.add(row.getLong("ATTACHMENTID"));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * An absent key gives false. Any value other than "true" in any letter case also parses to
     * false. A settings object without "chat_settings" throws.
     */
    private boolean IsMissedChatNotificationEnabled() throws Exception {
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if (chatObj.has("missed_chat_notification")) {
            String value = chatObj.getString("missed_chat_notification");
            return Boolean.parseBoolean(value);
        } else {
            return false;
        }
    }

    /**
     * Returns a map from role id to the user holding that role for this chat's user. Roles that
     * resolve to no user are left out.
     */
    public HashMap SetOrgRolesAddress(List roleids, String type, Long userId, Long chatId, Long action_id) throws Exception {
        APIResult apiResult = SDPAPIUtil.invokeGetAPI("chat_notifications", action_id, null, null, false, false, false, null).result; //No I18N
        ((EntityBeanObject) apiResult.er.getData()).getJSONObject("notification_action").getJSONObject("notify_to"); //No I18N
        HashMap roleUserMap = new HashMap();
        Long siteId = -1L;
        for (int i = 0; i < roleids.size(); i++) {
            // Without an MSP license the subclass hooks are never consulted, so every role is
            // processed.
            if (!ServiceDeskUtil.isMSPLicense() || isSupportedOrgRole((Long) roleids.get(i))) {
                // The cast operand is unboxed against the int literal, so this compares values,
                // not references. Role ids 1 and 2 resolve through the user's department head and
                // reporting manager. Every other id is looked up as an org role.
                if ((Long) roleids.get(i) == 1) {
                    Long roleUserID = UserAdminUtil.getInstance().getUserDepartmentHead(userId);
                    if (roleUserID != null) {
                        roleUserMap.put(roleids.get(i), roleUserID);
                    }
                } else if ((Long) roleids.get(i) == 2) {
                    Long roleUserID = UserAdminUtil.getInstance().getReportingTo(userId);
                    if (roleUserID != null) {
                        roleUserMap.put(roleids.get(i), roleUserID);
                    }
                } else {
                    JSONObject orgRole = RoleUtils.getInstance().getOrgRoleDetails((Long) roleids.get(i));
                    String entityType = orgRole.getString("associated_entity");

                    JSONArray roleArray = new JSONArray();
                    if (!ServiceDeskUtil.isMSPLicense() || isSupportedOrgRoleType(entityType)) {
                        switch (entityType) {
                            case "ORG":
                                roleArray = getOrgTypeAssociations(orgRole.getLong("id"), null); //No I18N
                                break;
                            case "SITE":
                                roleArray = RoleUtils.getInstance().getAssociationDetails(sdUtil.getRequesterSite(userId), orgRole.getLong("id"), null); //No I18N
                                break;
                            case "REGION":
                                // siteId is only assigned here, for region roles. The region is
                                // derived from the requester's site.
                                siteId = sdUtil.getRequesterSite(userId);
                                roleArray = RoleUtils.getInstance().getAssociationDetails(RoleUtils.getInstance().getRegionIdFromSite(siteId), orgRole.getLong("id"), null); //No I18N
                                break;
                            case "DEPARTMENT":
                                roleArray = RoleUtils.getInstance().getAssociationDetails(sdUtil.getUserDeptID(userId), orgRole.getLong("id"), null); //No I18N
                                break;
                            case "GROUP":
                                // Group roles apply only when the chat has a group.
                                if (getChatGroupId(chatId) != null) {
                                    roleArray = RoleUtils.getInstance().getAssociationDetails(getChatGroupId(chatId), orgRole.getLong("id"), null); //No I18N
                                }
                                break;
                            default:
                                break;
                        }
                        // Only the first association of a role is used. The map key is the org
                        // role id and the value is a user id. FetchEmailIds reads only the values.
                        if (roleArray != null && roleArray.length() > 0) {
                            JSONObject roleObj = roleArray.getJSONObject(0);
                            JSONObject userJSON = roleObj.getJSONObject("user");
                            roleUserMap.put(orgRole.getLong("id"), userJSON.getLong("id"));
                        }
                    }
                }
            }
        }
        return roleUserMap;
    }

    protected JSONArray getOrgTypeAssociations(Long orgRoleId, Long entityId) throws Exception {
        return RoleUtils.getInstance().getAssociationDetails(entityId, orgRoleId, null);
    }

    /**
     * This is a hook for subclasses. The base class accepts every entity type.
     */
    protected boolean isSupportedOrgRoleType(String entityType) {
        return true;
    }

    /**
     * This is a hook for subclasses. The base class accepts every role id.
     */
    protected boolean isSupportedOrgRole(Long roleId) {
        return true;
    }

    public WFNotificationBean getToandCC() throws Exception {
        JSONObject list = new JSONObject();
        JSONArray arr = new JSONArray();

        list.put("start_index", 1); //No I18N
        list.put("sort_field", "name"); //No I18N

        JSONObject crit = new JSONObject();
        crit.put("field", "name"); //No I18N
        crit.put("condition", "contains"); //No I18N
        crit.put("value", "Missed Chat"); //No I18N
        arr.put(crit);

        list.put("search_criteria", arr); //No I18N
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("chat_notifications", list, null, null, false, false); //No I18N
        // Only the first chat notification whose name contains "Missed Chat" is used. If none
        // match, getJSONObject(0) throws.
        WFNotificationBean notificationBean = (WFNotificationBean) (Object) apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONArray("chat_notifications").getJSONObject(0)
                .getJSONObject("notification_action");
        return notificationBean;
    }

    /**
     * The type is compared without regard to case. The method returns null when the type is
     * neither To nor CC, or when the bean has no matching section. FetchEmailIds accepts that null
     * and returns an empty string.
     */
    public HashMap FetchRoles(String type, Long userId, Long chatId, WFNotificationBean notificationBean) throws Exception {

        Long action_id = notificationBean.getJSONObject("action_id").getLong("id");
        if (type.equalsIgnoreCase("to") && notificationBean.has("notify_to")) {

            JSONObject toobj = notificationBean.getJSONObject("notify_to");
            HashMap tomap = new HashMap();
            if (toobj.has("notify_org_roles")) {
                JSONArray toroles = toobj.getJSONArray("notify_org_roles");
                ArrayList<Long> toarr = new ArrayList();
                int toroleslen = toroles.length();
                for (int i = 0; i < toroleslen; i++) {
                    JSONObject temp = toroles.getJSONObject(i);
                    toarr.add(temp.getLong("id"));
                }

                tomap = SetOrgRolesAddress(toarr, "To", userId, chatId, action_id);
            }
            if (toobj.has("notify_users")) {
                JSONArray tousers = toobj.getJSONArray("notify_users");
                int touserslen = tousers.length();
                for (int i = 0; i < touserslen; i++) {
                    JSONObject temp = tousers.getJSONObject(i);
                    // A directly listed user is stored with its own id as both key and value.
                    tomap.put(temp.getLong("id"), temp.getLong("id"));
                }
            }

            return tomap;

        } else if (type.equalsIgnoreCase("cc") && notificationBean.has("notify_cc")) {

            JSONObject ccobj = notificationBean.getJSONObject("notify_cc");
            HashMap ccmap = new HashMap();
            if (ccobj.has("notify_org_roles")) {
                JSONArray ccroles = ccobj.getJSONArray("notify_org_roles");
                ArrayList<Long> ccarr = new ArrayList();
                for (int i = 0; i < ccroles.length(); i++) {
                    JSONObject temp = ccroles.getJSONObject(i);
                    ccarr.add(temp.getLong("id"));
                }

                ccmap = SetOrgRolesAddress(ccarr, "CC", userId, chatId, action_id);
            }
            if (ccobj.has("notify_users")) {
                JSONArray ccusers = ccobj.getJSONArray("notify_users");
                for (int i = 0; i < ccusers.length(); i++) {
                    JSONObject temp = ccusers.getJSONObject(i);
                    ccmap.put(temp.getLong("id"), temp.getLong("id"));
                }
            }

            return ccmap;

        }
        return null;
    }

    /**
     * Builds a comma-separated list of addresses from the map values. Users without an email are
     * skipped and repeated addresses are added once. For example, ids 5, 7 and 9 with emails a, b
     * and a give "a,b". An empty or null map gives "".
     */
    public String FetchEmailIds(HashMap roles) throws Exception {
        String address = "";
        ArrayList<String> mails = new ArrayList();
        if (roles != null) {
            Iterator rolesiter = roles.values().iterator();
            while (rolesiter.hasNext()) {
                Long id = (Long) rolesiter.next();
                String temp = sdUtil.getUserEMailID(id);
                if (temp != null) {
                    if (address.trim().equals("")) {
                        mails.add(temp);
                        address = temp;
                    } else {
                        if (!mails.contains(temp)) {
                            address = address + "," + temp;
                            mails.add(temp);
                        }
                    }
                }
            }
        }
        return address;
    }

    public HashMap ReplaceDollarVars(String sub, Long user_id, Long chatid, String field) throws Exception {
        Boolean hasAttachments = false;
        HashMap replaced = new HashMap();
        // The non-greedy pattern makes each placeholder a separate match. For example, "${id} and
        // ${site.name}" gives two matches, not one match running from the first "${" to the last
        // "}".
        Pattern pattern = Pattern.compile("\\$\\{.*?\\}");
        Matcher matcher = pattern.matcher(sub);
        HashMap dollarVars = new HashMap();
        String replacedsub = sub;

        // Any other field leaves the map empty unless the MSP hook fills it, and then the text
        // comes back unchanged.
        if (field.equalsIgnoreCase("subject") || field.equalsIgnoreCase("content")) {
            Long group_id = getChatGroupId(chatid);
            if (group_id != null) {
                dollarVars.put("${group.name}", SDUtil.getGroupName(group_id, " "));
            } else {
                dollarVars.put("${group.name}", " ");
            }

            Long req_id = getChatRequestID(chatid);
            if (req_id != null) {
                dollarVars.put("${request_chat_association.request.id}", String.valueOf(req_id));
            } else {
                dollarVars.put("${request_chat_association.request.id}", " ");
            }

            Long site_id = sdUtil.getRequesterSite(user_id);
            // A site id of -1 means the requester has no site. Group, request and site fall back
            // to a single space, so the placeholder disappears from the text instead of staying
            // literal.
            if (site_id != -1) {
                dollarVars.put("${site.name}", SDUtil.getSiteName(site_id, null)); //No I18N
            } else {
                dollarVars.put("${site.name}", " ");
            }
            dollarVars.put("${sender.name}", sdUtil.getUserName(user_id));//No I18N
            dollarVars.put("${id}", String.valueOf(chatid));//No I18N
        }

        if (field.equalsIgnoreCase("content")) {
            dollarVars.put("${transcript}", getTranscriptObj(user_id, chatid).getString("transcript"));
        }

        if (ServiceDeskUtil.isMSPOrSCP()) {
            modifyDollarVars(dollarVars, user_id, chatid, field);
        }
        // The matcher scans the original text while replacements go into a copy.
        // StringUtils.replace swaps every occurrence, so a placeholder that repeats is already
        // filled when its later matches come up, and replacing it again changes nothing.
        // Placeholders with no entry or a null value are left in the text as they are.
        while (matcher.find()) {
            if (dollarVars.containsKey(matcher.group(0)) && dollarVars.get(matcher.group(0)) != null
                    && !"${transcript}".equals(matcher.group(0))) {
                replacedsub = StringUtils.replace(replacedsub, matcher.group(0), (String) dollarVars.get(matcher.group(0)));
            } else if ("${transcript}".equals(matcher.group(0)) && field.equalsIgnoreCase("content")) {
                // a transcript in the content means the chat attachments are sent along
                replacedsub = StringUtils.replace(replacedsub, matcher.group(0), (String) dollarVars.get(matcher.group(0)));
                hasAttachments = true;
            }
        }

        replaced.put("subject", replacedsub);
        replaced.put("hasAttachments", hasAttachments);
        return replaced;
    }

    
    /**
     * This runs after the default placeholders are filled, so an override can replace or add
     * entries. It is only called for MSP or SCP setups.
     */
    protected void modifyDollarVars(HashMap dollarVars, Long user_id, Long chatid, String field) throws Exception {
    }

    /**
     * Only USER_ID and FIRST_NAME are loaded. This is enough for getUserNameFromDo.
     */
    public DataObject getUsersDoForActionMessage(ArrayList usersList) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaUser")); //No I18N
        selectQuery.addSelectColumn(new Column("AaaUser", "USER_ID")); //No I18N
        selectQuery.addSelectColumn(new Column("AaaUser", "FIRST_NAME")); //No I18N
        selectQuery.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), usersList.toArray(), 8)); //No I18N
        DataObject usersDO = DataAccessUtil.getInstance().get(selectQuery);

        return usersDO;
    }

    /**
     * Returns null when the data object is null or has no row for the user.
     */
    public String getUserNameFromDo(DataObject usersDo, Long loggedInUser) throws Exception {
        String username = null;
        if (usersDo != null) {
            Criteria userCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), (Object) loggedInUser, 0); //No I18N
            Row userRow = usersDo.getRow("AaaUser", userCrit); //No I18N
            if (userRow != null) {
                username = userRow.getString("FIRST_NAME");
            }
        }
        return username;
    }

    /**
     * The Requester check is made on the session user, the viewer, not on the user shown.
     * Requesters get plain text and everyone else gets a popup link. The viewer's own entry shows
     * the localized "you" text.
     */
    public String generateProfilelinkFromUserDo(Long userId, Long sessionUser, DataObject usersDO) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(sessionUser);
        String URL = null;
        if (sessionUser.equals(userId)) {
            String userName = null;
            userName = bnd.getString("sdp.common.you"); //No I18N
            if ("Requester".equals(sdUtil.getUserType(sessionUser))) {
                return userName;
            }
            // userId is a Long, so only digits go into the onclick attribute. The display name is
            // HTML-encoded.
            URL = "<a onclick=\"NewWindow(&quot;/setup/UsersPopup.jsp?isUser=true&amp;viewType=mydetails&amp;userId=" + userId + "&quot;, &quot;showuserdetails&quot;, &quot;450&quot;, &quot;500&quot;, &quot;yes&quot;, &quot;center&quot;);\" href=\"javascript:void(0)\"><span class=\"text-link\">" + IAMEncoder.encodeHTML(userName) + "</span></a>";
            return URL;
        }
        String userName = getUserNameFromDo(usersDO, userId);
        if ("Requester".equals(sdUtil.getUserType(sessionUser))) {
            return IAMEncoder.encodeHTML(userName);
        }
        URL = "<a onclick=\"NewWindow(&quot;/setup/UsersPopup.jsp?isUser=true&amp;viewType=mydetails&amp;userId=" + userId + "&quot;, &quot;showuserdetails&quot;, &quot;450&quot;, &quot;500&quot;, &quot;yes&quot;, &quot;center&quot;);\" href=\"javascript:void(0)\"><span class=\"text-link\">" + IAMEncoder.encodeHTML(userName) + "</span></a>";
        return URL;
    }
}
