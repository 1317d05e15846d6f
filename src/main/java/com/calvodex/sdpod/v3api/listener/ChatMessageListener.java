/*
 * After a chat message is stored, updates the parent chat's last-message time and preview in the
 * Chat table and then notifies members through ChatUtil. The chat ID comes from the API request's
 * navigation parent, not from the message object. The helpdesk ID found for that chat is put into
 * the message as portalid before the notification receives it. Exceptions are printed and not
 * rethrown.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.servicedesk.utils.ChatUtil;

import org.json.JSONObject;

public class ChatMessageListener implements EntityListener
{
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
			try 
			{
			long userId = event.request.userId;
			ChatUtil chatUtil = ChatUtil.getInstance();
			JSONObject newMessageObj = event.new_beanobj;
			long chatId = APIContext.getAPIRequest().navigationInfo.getParentId();
			long helpdeskId = MDHSettings.getInstance().getHelpdeskId(chatId);		
			newMessageObj.put("portalid", helpdeskId);
			
			// The preview stays empty for types other than text and note, or when the text or
			// chat_note key is absent.
			String message = "", messageType = newMessageObj.getString("type");
			if ("text".equals(messageType)) 
			{
				if(newMessageObj.has("text")) {
					message = newMessageObj.getString("text");
				} 			
			}
			else if ("note".equals(messageType) && newMessageObj.has("chat_note")) 
			{
				message = newMessageObj.getJSONObject("chat_note").getString("note");			
			} 			
			// Longer previews keep only their first 50 characters, so a 120-character text is
			// stored as 50.
			if(message.length() > 50) 
			{
				message = message.substring(0, 50);
			}
			// A message without time.value throws here, which skips both the Chat update and the
			// notification.
			long msgTime = newMessageObj.getJSONObject("time").getLong("value");	
			
			UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("Chat");
			updtQueryImpl.setCriteria(new Criteria(Column.getColumn("Chat", "ID"), chatId, 0));
			updtQueryImpl.setUpdateColumn("LAST_MESG_TIME", msgTime);
			updtQueryImpl.setUpdateColumn("LAST_MESG_INFO",chatUtil.getLastMesgInfoObject( userId, msgTime, message, messageType).toString());
			DataAccessUtil.getInstance().update(updtQueryImpl);	
			
			chatUtil.intimateNewChatMessage(newMessageObj.getLong("id"), userId, chatId, newMessageObj);
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}		
	}	
}
