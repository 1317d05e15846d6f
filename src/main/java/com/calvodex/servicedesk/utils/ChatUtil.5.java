package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil {

	private ChannelUtil channelutil = null;
	private ServiceDeskUtil sdUtil = null;
	private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
	
	private Map<Long, HashMap> activeChats;
	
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

		HashMap chatMap = (HashMap) this.activeChats.get(chatId);

		if (chatMap == null) {
			addChatMapInfo(chatId);
		}

		chatMap = (HashMap) this.activeChats.get(chatId);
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
			HashMap chatMap = (HashMap) this.activeChats.get(chatId);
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
			String lastMsgInfo = (String) row.getString("LAST_MESG_INFO");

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

	
	
}
