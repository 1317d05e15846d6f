/*
 * Guards and runs API operations on a chat's pinned messages. isAuthorized adds channel rules and
 * chat membership on top of the base check. The select-query scope hides pins whose end time has
 * passed. delete reads the pin first so that, once removal succeeds, the chat can be told which
 * message was unpinned.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.ChannelUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class PinMessageHandler extends DefaultEntityHandler
	{
	public PinMessageHandler(Entity entity)
		{
		super(entity);
		}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
		{
		ChannelUtil channelutil = ChannelUtil.getInstance();
		// The channel and membership checks run only when the base check passes, and a false from
		// it is returned unchanged.
		boolean isAuthorized =super.isAuthorized(info,definedRoles,eob,apiRequest);
		if(isAuthorized)
			{
			// The parent id in the navigation path is the chat id.
			Long chatId = apiRequest.navigationInfo.getParentId();
			ChatUtil chatUtil= ChatUtil.getInstance(); 
			String entity_type = chatUtil.getChatEntityType(chatId);
			Long userId = apiRequest.userId;
			EntityOperation operation = apiRequest.operation;
			apiRequest.entity.getName();
		
			if("channel".equals(entity_type))
				{
				Long channelId = chatUtil.getChatEntityId(chatId);
				// A channel whose status is not Running allows only reads, and any other operation
				// fails with code 4002.
				if(operation != EntityOperation.GET && !"Running".equals(channelutil.getChannelStatus(channelId)))
					{
					throw new SDPAPIException("channel.operations.status.error", 4002);
					}
				// Deleting, adding or updating a pin in a channel needs the pin_message action
				// permission, and failing it raises 4020.
				if(operation == EntityOperation.DELETE && !channelutil.checkIfUserPermittedForAction(channelId, userId, "pin_message"))
					{
					throw new SDPAPIException("api.chat.operation.not.allowed", 4020);
					}
				if( (operation == EntityOperation.ADD || operation == EntityOperation.UPDATE) && !channelutil.checkIfUserPermittedForAction(channelId, userId,"pin_message"))
					{
					throw new SDPAPIException("api.chat.operation.not.allowed", 4020);
					}
				}
			// For a chat that exists, being an active member decides the result and overrides the
			// base check. For a null chat id or a missing chat, the base result stands.
			if(chatId!=null && chatUtil.isChatExists(chatId))
				{
				if(chatUtil.isActiveChatUser(chatId, userId))
					{
					isAuthorized =true;
					}
	
				else
					{
					isAuthorized =false;
					}
				}

			}
		return isAuthorized;
		}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery sq, APIRequest apiRequest)
		{
		Criteria crit = null;
		Long currenttime = System.currentTimeMillis();
		// pins that have not expired yet, or have no end time
		crit = new Criteria(new Column("CHAT_PIN_MESSAGES","END_TIME"),currenttime, 5);
		crit = crit.or(new Criteria(new Column("CHAT_PIN_MESSAGES","END_TIME"), null, 0));
		// Replaces any criteria already set on the query.
		sq.setCriteria(crit);
		}

	@Override
	public APIResult delete(APIRequest apiRequest)
		{
		Long pin_id = apiRequest.entityId;
		Long userId = apiRequest.userId;
		Long chatId = apiRequest.navigationInfo.getParentId();
		ChatUtil chatUtil = ChatUtil.getInstance();
		JSONObject msgObj = new JSONObject();
		
		try
			{
			// The pin is read before deletion because the message id is only reachable through the
			// pin record. A failed read is returned as the result, and nothing is deleted.
			APIResult apiResult = SDPAPIUtil.invokeGetAPI("pin_message", pin_id, "chats/"+chatId+"/pin_messages/"+pin_id, null, false, false, false, null).result;
			if(apiResult.er.getFinalStatus() != MessageType.SUCCESS)
				{
				return apiResult;
				}
			Long msgId = ((EntityBeanObject)apiResult.er.getData()).getJSONObject("message").getLong("id");
			
			msgObj.put("Id", chatId);
			APIResult res = super.delete(apiRequest);
			if(res.er.getFinalStatus() == MessageType.SUCCESS)
				{
				// The notification goes out only after a successful delete, with the chat id
				// carried in msgObj.
				chatUtil.intimateNewPinMessage(msgId, userId, chatId,msgObj);
				}
			return res;
			}
		catch(Exception e)
			{
			// Checked failures are rethrown unchecked, since this override declares no exceptions.
			throw new RuntimeException(e);
			}
		}
	}
