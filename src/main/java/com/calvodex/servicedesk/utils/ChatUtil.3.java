package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class ChatUtil {

	private NotificationUtil notifUtil=null;
	private ServiceDeskUtil sdUtil=null;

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

								JSONObject techOb1 = (JSONObject) getChatUserObject(otherUserId, null, true);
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

							JSONObject requesterObj = (JSONObject) getChatUserObject(user_Id, null, is_tech_chat);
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

			activeChatId = (Long) chatObj.getRow("Chat").getLong("ID");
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
}
