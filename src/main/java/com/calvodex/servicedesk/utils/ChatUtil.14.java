package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil {

    private ResourcesUtil resutil = null;
    private ServiceDeskUtil sdUtil = null;
    private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
    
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
                msgObj.put("message", (Object) apiResult.er.getData());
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
		return (HashMap)chatOpsObj;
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

}
