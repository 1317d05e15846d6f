package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil {
	
	private NotificationUtil notifUtil = null;
	private ChannelUtil channelutil = null;
	private ServiceDeskUtil sdUtil = null;
	
	
	private Map<Long, HashMap> activeChats;
	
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
		Long modeId = (Long)SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().modeDefinition(null, false, "internal_name"), "Chat");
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
}
