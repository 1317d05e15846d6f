package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class ChatUtil
{
	private NotificationUtil notifUtil = null;
	private ChannelUtil channelutil = null;
	private ServiceDeskUtil sdUtil = null;
	private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
	
	/**
	 * In-memory chat state keyed by chat id. Each map holds "status", "users" (user ids as
	 * strings), "chat_entity", "serviceName" and, for normal chats, "sender_id".
	 */
	private Map<Long,HashMap> activeChats;
	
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
			}else{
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
}
