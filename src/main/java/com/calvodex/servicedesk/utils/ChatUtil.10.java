package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil
{
	/**
	 * Used without null checks by several methods, so it must be set before they run.
	 */
	private ServiceDeskUtil sdUtil = null;
	private static Logger logger = Logger.getLogger(ChatUtil.class.getName());

	/**
	 * Active chats by chat id; each entry's "users" list holds user ids as strings.
	 */
	private Map<Long, HashMap> activeChats;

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
                // Removes the user from every fluid_group_chat chat in each helpdesk; failures
                // inside the delete are only printed, so one portal's failure does not stop the
                // rest.
                delUserFromChatUsersTable(null, userId, loggedInUserId, "fluid_group_chat", true);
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
                        HashMap activeChatMap = (HashMap) activeChats.get(chatId);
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
                String loginName = (String) sdUtil.getLoginNameFor( userId );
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
            try
            {
                is_role_exists = sdUtil.isUserContainsRole(role, userId);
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
}
