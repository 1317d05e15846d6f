/*
 * Validates messages posted into a chat, whose id is the parent id in the request path. For client
 * requests the chat must exist, and the user needs "new_message" permission unless they are an SD
 * admin in a "requester_chat". On ADD, channel chats also need a running channel, active
 * membership and "post_message" permission. Chat must then be enabled for the caller's user type,
 * the chat must be "New" or "Running", and the message type decides which of "text", "chat_note"
 * and "attachments" may appear. The parent validator runs last.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.ChannelUtil;
import com.calvodex.servicedesk.utils.ChatUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ChatMessageValidator extends DefaultEntityValidator 
{
    private static Logger logger = Logger.getLogger(ChatMessageValidator.class.getName());
    private ServiceDeskUtil sdUtil = null;
    /**
     * Both utility fields are reassigned at the start of every validate call.
     */
    private ChannelUtil channelutil = null;
    public ChatMessageValidator(Entity entity) 
    {
        super(entity);
    }
    
    public boolean validate( Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req ) throws Exception
    {
    	EntityOperation operation = req.operation;
    	sdUtil = ServiceDeskUtil.getInstance();
    	channelutil = ChannelUtil.getInstance();
        Long userId =req.userId;
        ChatUtil chatUtil = ChatUtil.getInstance();
        Long chatId = req.navigationInfo.getParentId();
        // The chat's entity type drives the permission exemption and the per-type enablement
        // checks below.
        String chat_entity_str=chatUtil.getChatEntityType(chatId);
        if (req.requestPolicy.fromClient) 
        {
            if (!chatUtil.isChatExists(chatId)) 
            {
                throw new SDPAPIException(4007);
            }
            else if ((!HdServiceDeskUtil.getInstance().isSDAdmin() || !"requester_chat".equals(chat_entity_str)) && !chatUtil.checkIsUserPermitted(chatId, userId, "new_message")) 
            {
                // The permission check is skipped only when the caller is an SD admin and the chat
                // is a "requester_chat"; every other combination needs "new_message".
                throw new SDPAPIException(4002); // NO I18N
            }
        }
        if (EntityOperation.ADD.equals(operation)) 
        {
        	String chat_entity = chatUtil.getChatEntityType(chatId);
        	if("channel".equals(chat_entity)){
        		// For channel chats the chat's entity id is the channel id, which the channel
        		// status, membership and action checks use.
        		Long channelId = chatUtil.getChatEntityId(chatId);
        		if(!channelutil.getChannelStatus(channelId).equals("Running")){
        			throw new SDPAPIException("api.chat.operation.not.allowed",4020);
        		}
        		if(!channelutil.isActiveChannelUser(channelId,userId)){
    				throw new SDPAPIException("channel.member.not.contributer",4002);
        		}
        		if (!channelutil.checkIfUserPermittedForAction(channelId,userId, "post_message")) {
    				throw new SDPAPIException("api.chat.operation.not.allowed",4002);
        	    }
        	}
            String userType = sdUtil.getUserType(userId);
            // The global chat switch is checked first, so when it is off no user type can post.
            Boolean isSDPChatEnabled = chatUtil.getIsSDPChatEnabled();
            if (!isSDPChatEnabled) 
            {
                throw new SDPAPIException("api.chat.disabled.message",4020);
            }
            else if ("Requester".equals(userType)  && !"channel".equals(chat_entity)) 
            {
                // A requester outside a channel chat needs requester chat enabled globally and
                // chat enabled for their user group.
                boolean isRequesterChatEnabled = chatUtil.isRequesterChatEnabled();
                if (!isRequesterChatEnabled) 
                {
                    throw new SDPAPIException("api.requester.chat.disabled.message",4020);
                }
                else 
                {
                    boolean isChatEnabledForRequester = chatUtil.isChatEnabledForUserGroup(userId);
                    if (!isChatEnabledForRequester) 
                    {
                        throw new SDPAPIException("api.chat.user.disabled.message",4020);
                    }
                }
            }
            else if ("Technician".equals(userType)  && !"requester_chat".equals(chat_entity_str) && !"tech_req_chat".equals(chat_entity_str) && !"channel".equals(chat_entity)) 
            {
                // A technician posting outside requester, technician-requester and channel chats
                // needs technician chat enabled.
                if(!chatUtil.isTechnicianChatEnabled()){
                	 throw new SDPAPIException("api.tech.chat.disabled.message",4020); // No i18N 
                }
            }
            // Like the earlier check, an SD admin in a requester_chat is exempt from needing
            // "new_message" on ADD from a client.
            if (req.requestPolicy.fromClient && (!HdServiceDeskUtil.getInstance().isSDAdmin() || !"requester_chat".equals(chat_entity_str)) && !chatUtil.checkIsUserPermitted(chatId, userId, "new_message")) 
            {
                throw new SDPAPIException(4002); // NO I18N
            }
            // Status is checked only when the chat exists; an existing chat in any status other
            // than "New" or "Running" refuses new messages.
            if (chatUtil.isChatExists(chatId))
            {
                String chatStatus = chatUtil.getChatStatus(chatId);
                if (!"New".equals(chatStatus) && !"Running".equals(chatStatus)) 
                {
                    throw new SDPAPIException("api.chat.send.message.warning",4020);
                }
            }
            
            JSONObject inputDataObject = currentBean;
            // "type" is required, since getString throws when it is missing; an unknown type
            // passes these content checks unchanged.
            String messageType = inputDataObject.getString("type");
            if ("text".equals(messageType)) 
			{
				// A text message must have "text" and neither a note nor attachments.
				if (!inputDataObject.has("text") || inputDataObject.has("chat_note") || inputDataObject.has("attachments")) 
				{
					throw new SDPAPIException(4001);
				}
			}
			else if ("note".equals(messageType)) 
			{
				// A note must carry only "chat_note", and only a technician may post it, only in a
				// "requester_chat".
				if (inputDataObject.has("text") || !inputDataObject.has("chat_note") || inputDataObject.has("attachments")) 
				{
					throw new SDPAPIException(4001);
				}
				else if (!"requester_chat".equals(chat_entity)) 
	            {
					throw new SDPAPIException(4001);
	            }
				else if (!"Technician".equals(userType)) 
				{
					throw new SDPAPIException(4001);
				}
			}
			else if ("attachment".equals(messageType)) 
			{
				// An attachment message must carry "attachments" and no text or note.
				if (inputDataObject.has("text") || inputDataObject.has("chat_note") || !inputDataObject.has("attachments")) 
				{
					throw new SDPAPIException(4001);
				}
			}
			
        }
        // Operation checks pass, so field-level validation from the parent class decides the
        // result.
        return super.validate( diff, currentBean, req);
    }
}
