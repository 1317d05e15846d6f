package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Channel;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil {

	private NotificationUtil notifUtil = null;

	private ServiceDeskUtil sdUtil = null;

	private TechnicianAvailabilityUtil techUtil = null;

	private static Logger logger = Logger.getLogger(ChatUtil.class.getName());

	private Map<Long, HashMap> activeChats;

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

}
