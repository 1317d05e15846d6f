/*
 * Runs after a chat entity is written and keeps membership, notifications and chat bookkeeping in
 * step with it. On ADD it chooses members by payload keys and chat type: named technicians, the
 * creator, the work order's requester, or the logged-in technicians of a queue. It then posts any
 * first message, alerts others when a requester created the chat, records the chat mapping and
 * marks an open technician chat. Separately, for any event whose request names a convenience
 * operation, it sends that operation (pickup, transfer, add_member, close, update_title,
 * remove_chat) to the matching ChatUtil method.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.utils.ChatUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatListener implements EntityListener
{	
	/**
	 * Both fields are reassigned from their singletons at the start of every afterDBEvent call, so
	 * they carry nothing from one event to the next, yet they are instance fields shared by all
	 * calls on the same listener object.
	 */
	private ServiceDeskUtil sdUtil=null;
	private NotificationUtil notifyUtil=null;
	
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		// An exception from any step is printed and not rethrown, so the remaining steps are
		// skipped and the caller sees no failure.
		try 
		{
			ChatUtil chatUtil = ChatUtil.getInstance();
			EntityBeanObject chatNewObj = event.new_beanobj;
			sdUtil = ServiceDeskUtil.getInstance();
			notifyUtil=NotificationUtil.getInstance();
			long userId = event.request.userId;
			String userType=sdUtil.getUserType();
			String convenienceOperationName = event.request.convenienceOperationName; 
			
			if(event.getType().equals(EventType.ADD)) 
			{
				JSONObject newJsonObj = event.new_beanobj;
				int chatEntity = newJsonObj.getInt("entity");
			
				long chatId = newJsonObj.getLong("id");
				if(newJsonObj.has("technician")) 
				{
					chatUtil.addMemberToChat(chatId, newJsonObj.getJSONObject("technician").getLong("id"));
					// The my_new_chat socket message goes to the user who made the request, not to
					// the added technician, and carries only the chat ID; the technician_list,
					// tech_req_chat and support_group_chat branches send the same message.
					Message mesg = new Message("", 5000, Long.toString(userId), "chat", "my_new_chat", Long.toString(chatId));
					NotificationServlet.sendUserMessage(Long.toString(userId), mesg);
				}
				if(newJsonObj.has("technician_list")) 
				{
					JSONArray techList=newJsonObj.getJSONArray("technician_list");
					Iterator<Object> iterator = techList.iterator();
					while(iterator.hasNext()) {
						JSONObject technicianJson = new JSONObject(iterator.next().toString());
						chatUtil.addMemberToChat(chatId, technicianJson.getLong("id"));
					}
					Message mesg = new Message("", 5000, Long.toString(userId), "chat", "my_new_chat", Long.toString(chatId));
					NotificationServlet.sendUserMessage(Long.toString(userId), mesg);
				}
				else if(chatEntity != chatUtil.getChatEntityNumber("support_group_chat"))
				{
					chatUtil.addMemberToChat(chatId, userId);
				}
				
				//to add the requester of the work order as member in a technician-requester chat
				if(chatEntity == chatUtil.getChatEntityNumber("tech_req_chat")) 
				{
					// For this chat type, entity_id is read as the work order ID whose requester
					// becomes a member.
					Long workorderId=newJsonObj.getLong("entity_id");
					long requesterId = WorkOrderUtil.getInstance().getWorkOrderRequesterID(workorderId);
					chatUtil.addMemberToChat(chatId, requesterId);
					Message mesg = new Message("", 5000, Long.toString(userId), "chat", "my_new_chat", Long.toString(chatId));
					NotificationServlet.sendUserMessage(Long.toString(userId), mesg);
				}
				
				//to include all team members in Team Chat
				if(chatEntity == chatUtil.getChatEntityNumber("support_group_chat") && newJsonObj.has("entity_id")) 
				{
					long entityId = newJsonObj.getLong("entity_id");
					Hashtable chatEntityTechs = HdServiceDeskUtil.getInstance().getQueueTechnicians(Long.toString(entityId));
					
					Iterator iter = chatEntityTechs.keySet().iterator();
					LinkedHashMap loginExistsTechMap= sdUtil.getLoginExistsTechnicians();
					while(iter.hasNext()) 
					{
						// Keys of the queue technician table are cast to Long, and a technician is
						// added only if the login-exists map holds that ID, so queue members
						// without that entry are left out.
						long techId = (Long) iter.next();
						if(loginExistsTechMap.containsKey(techId))
						{
							chatUtil.addMemberToChat(chatId, techId);
						}
					}
					Message mesg = new Message("", 5000, Long.toString(userId), "chat", "my_new_chat", Long.toString(chatId));
					NotificationServlet.sendUserMessage(Long.toString(userId), mesg);
					chatUtil.addChatAction("chat.action.add.chat", userId, chatId, null, null, null);
				}
				
				//to record the chat creation action in collab chat
				if(chatEntity == chatUtil.getChatEntityNumber("collaborators_chat"))
				{
					chatUtil.addChatAction("chat.action.add.chat", userId, chatId, null, null, null);
				}
				
				//to add message to chat if available, once its members are in
				if(newJsonObj.has("message")) 
				{
					chatUtil.sendMessageToChat(chatId, "text", newJsonObj.getString("message"));
				}
				
				//to notify other members if created by requester
				if("Requester".equals(userType)) 
				{
					chatUtil.intimateNewChatFromRequester(userId, chatId, newJsonObj);
				}
				
				//to update ChatMappingTable
				chatUtil.addChatMapInfo(chatId);
				
				// to update technician chats and online users
				if(chatUtil.isChatForTechnicians(chatId))
				{
					notifyUtil.addUserOpenedTechChat(Long.toString(userId), Long.toString(chatId));
				}
			}			
			// This block is separate from the ADD branch: it runs for any event type whose request
			// names a convenience operation, and a name not matched below does nothing.
			if(convenienceOperationName != null)
			{
				long chatId= chatNewObj.getLong("id");
				//to accept
				if(convenienceOperationName.equals("pickup")) 
				{
					chatUtil.intimateAcceptChat(userId, chatId);
				}
				//to transfer
				else if(convenienceOperationName.equals("transfer")) 
				{
					chatUtil.intimateTransferChat(userId,chatId, userId);
				}
				//to add-member
				else if(convenienceOperationName.equals("add_member")) 
				{
					int entity=chatNewObj.getInt("entity");
					// The chat map is refreshed with the chat's entity type as a string, with null
					// passed for the other two values.
					chatUtil.updateChatMap(chatId, null, null, chatUtil.getChatEntityString(entity));
				}
				//to close
				else if(convenienceOperationName.equals("close") || convenienceOperationName.equals("close_create_request")) 
				{
					// Closing runs four steps in this order: notify members, record the closed-by
					// action, move the chat details, then set the chat map status to Completed.
					chatUtil.intimateCloseChat(chatId, userId);
					chatUtil.addChatAction("chat.closed.by", userId, chatId, null, null, null);
					chatUtil.moveChatDetails(chatId, userId);
					chatUtil.updateChatMap(chatId, null, "Completed", null);
				}
				//to update title
				else if(convenienceOperationName.equals("update_title"))
				{
					String title=chatNewObj.getString("title");
					chatUtil.intimateUpdateTitle(chatId, userId, null, title);
				}
				// to remove chat
				else if(convenienceOperationName.equals("remove_chat")) 
				{
					chatUtil.intimateRemoveChat(chatId, userId);
				}			
			}
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}	
	}
	
}
