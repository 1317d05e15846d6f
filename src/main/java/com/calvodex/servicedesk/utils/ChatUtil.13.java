package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat membership rows, chat API calls and real-time notification of technicians and requesters
 * for new chats, messages and transfers.
 */
public class ChatUtil {

	private NotificationUtil notifUtil=null;
	private ChannelUtil channelutil=null;
	private ServiceDeskUtil sdUtil = null;

	private static Logger logger = Logger.getLogger(ChatUtil.class.getName());	
	
	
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
    
}
