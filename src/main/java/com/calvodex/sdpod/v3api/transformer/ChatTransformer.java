/*
 * Enriches chat records in one of two ways, chosen by the request operation. For GET it updates
 * the notification count on single-chat reads and adds the entity type string, sender and member
 * online statuses, messages and channel details. It also adds counterpart flags for one-to-one
 * chats, formatted times, a derived title, pickup timing for new requester chats and portal
 * details. For ADD it attaches the members with their statuses, a welcome message for new
 * requester chats and the integration service name. A non-null apiRequest.entityId marks a
 * single-chat GET as opposed to a list, and several blocks branch on it.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.ChannelUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatTransformer extends EntityTransformer {
	
	private static Logger logger = Logger.getLogger(ChatTransformer.class.getName());
	/**
	 * Set only in the GET branch, which is also the only branch that reads it.
	 */
	private ServiceDeskUtil sdUtil =null;

	
	public ChatTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception{
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		
		ChatUtil chatutil = ChatUtil.getInstance();
		ChannelUtil channelutil = ChannelUtil.getInstance();
		APIRequest apiRequest = APIContext.getAPIRequest();
		EntityOperation operation = APIContext.getAPIRequest().operation;
		if(EntityOperation.GET.equals(operation)){
		 sdUtil = ServiceDeskUtil.getInstance();

		long userId = apiRequest.userId;
		//Update the chat notification count when the user views a single chat
		if(apiRequest.entityId != null) {
			chatutil.updateChatNotificationCount(userId, apiRequest.entityId);
		}

		// The numeric entity code is mapped to a string such as "channel" or "requester_chat", and
		// that string drives every later branch.
		int chatEntity = entityJson.getInt("entity");
		String chatEntityString = chatutil.getChatEntityString(chatEntity);
		// This technician flag picks how the presence of the sender and members is looked up.
		boolean isTechChat = chatutil.isChatForTechniciansByEntity(chatEntityString);
		
		EntityBeanObject userEntity = entityJson.getEntityBeanObject("sender");
		userEntity.remove("profile_pic");//To reduce Payload
		userEntity.remove("is_vipuser");//not necessary for GET chat
		userEntity.remove("department");//not necessary for GET chat
		long senderId = userEntity.getLong("id");
		
		String SenderStatus = chatutil.getChatMemberOnlineStatus(isTechChat, senderId);
		userEntity.put("status", SenderStatus);
		
		entityJson.put("entity_str", chatEntityString);
		
		long chatId = entityJson.getLong("id");
		JSONArray membersJson = new JSONArray();
		// Channel chats skip the member fetch and keep an empty array, so the counterpart loop and
		// the title building below see no members.
		if(!"channel".equals(chatEntityString)) {
			membersJson = chatutil.getChatmembers(chatId);
			entityJson.put("members", membersJson);
		}
		
		// Messages and their list info are attached only when a single chat is read.
		if(apiRequest.entityId != null) {
			JSONObject messagesResultJson = chatutil.getChatMessages(chatId);
			JSONArray messagesJson = messagesResultJson.getJSONArray("messages");
			JSONObject listInfoJson = messagesResultJson.getJSONObject("list_info");
		
			entityJson.put("messages", messagesJson);
			entityJson.put("messages_list_info", listInfoJson);
		
			if("channel".equals(chatEntityString)) {
				Long channelId = entityJson.getLong("entity_id");
				
				JSONObject exFieldsJson = new JSONObject();
				JSONArray excludeFields = new JSONArray();
				excludeFields.put("users");
				exFieldsJson.put("exclude_fields", excludeFields);
				// Internal GET on the channel that leaves out its users list and runs as the
				// requesting user; if the final status is anything but SUCCESS, channel_info is
				// left out.
				APIResult apiResult = SDPAPIUtil.invokeGetAPI("channel", channelId, exFieldsJson, "/channels/" + channelId, userId,false,false,true,null).result;
				if(apiResult.er.getFinalStatus().equals(MessageType.SUCCESS)) {
					entityJson.put("channel_info", apiResult.getResultJSON(EntityOperation.GET).getJSONObject("channel"));
				}
			}
		}
		
		// Counterpart handling applies only to these three one-to-one kinds of chat.
		if("requester_chat".equals(chatEntityString) ||"technician_chat".equals(chatEntityString) || "tech_req_chat".equals(chatEntityString)) {
			
			// Starts as the sender. For technician_chat and tech_req_chat the loop swaps in any
			// member who is not the requesting user, so user 5 with members 5 and 9 gets 9. For
			// requester_chat it stays the sender.
			long otherUserId = entityJson.getJSONObject("sender").getLong("id");
			
			int membersJsonSize = membersJson.length();
			
			for (int index = 0; index < membersJsonSize; ++index) {

				JSONObject memberJson = membersJson.getJSONObject(index);
				JSONObject memberDetails = memberJson.getJSONObject("member");
				
				long memberId = memberDetails.getLong("id");
								
				if(!"requester_chat".equals(chatEntityString) && memberId != userId){
					otherUserId = memberId;
				}
				
				// In a requester chat every member other than the sender gets a status and is
				// written as technician; if there are several, the last one written stays.
				if(memberId != senderId && "requester_chat".equals(chatEntityString)){
					String status = chatutil.getChatMemberOnlineStatus(isTechChat, memberId);
					memberDetails.put("status", status);
					entityJson.put("technician", memberDetails);
				}
			}
			
			entityJson.put("is_user_converted", chatutil.isUserConverted(otherUserId,chatId));
			
			//Check whether the other technician has a login
			if("technician_chat".equals(chatEntityString)){
				
				// A null login name gives false, and any login name gives true.
				String loginName = sdUtil.getLoginNameFor(otherUserId);
				boolean is_tech_login_exists = false;
				if(loginName != null){
					is_tech_login_exists = true;
				}
				entityJson.put("is_tech_login_exists", is_tech_login_exists);
			}
		}
		
		// Stays empty when last_chat_mesg is null.
		String lastChatMsgString = "";
		if(!entityJson.isNull("last_chat_mesg")){
			String lastMsgObject = entityJson.getString("last_chat_mesg");
			lastChatMsgString = chatutil.getLastMesgString(lastMsgObject, userId, chatEntityString);
		}
		entityJson.put("last_chat_mesg_str", lastChatMsgString);
		
		if(!entityJson.isNull("last_mesg_time")){
			JSONObject timeObj = entityJson.getJSONObject("last_mesg_time");
			timeObj.put("formatted_value", sdUtil.getFormattedTimeValue(userId, timeObj.getLong("value")));
		}
		
		if(!entityJson.isNull("start_time")){
			JSONObject startTimeObj =  entityJson.getJSONObject("start_time");
			startTimeObj.put("formatted_value", sdUtil.getFormattedTimeValue(userId, startTimeObj.getLong("value")));
		}
		
		// optString with a null default gives null when the title is absent, which the empty check
		// below also covers.
		String chatTitle = entityJson.optString("title", null);
		if(!"support_group_chat".equals(chatEntityString)) {
			// An existing non-empty title is kept. Otherwise the names of members other than the
			// requesting user are joined with commas, so user 5 with members A(5), B(9) and C(12)
			// gets "B,C". A single member's name is used even when it is the requesting user.
			if(chatTitle == null || chatTitle.isEmpty()) {
				chatTitle = "";
				int len = membersJson.length();
				for(int i=0; i < len; i++) {
					JSONObject chatmember = membersJson.getJSONObject(i).getJSONObject("member");
					
					long memberId = chatmember.getLong("id");
					
					if(len == 1) {
						chatTitle = chatmember.getString("name");
					} else {
						if(memberId != userId) {
							if(!chatTitle.isEmpty()) {
								chatTitle = chatTitle + ",";
							}
							chatTitle = chatTitle + chatmember.getString("name");
						}
					}
				}
			}
		} else {
			String defaultChatName = chatTitle;
			Long channelId = entityJson.getLong("entity_id");
			// Support group chats build the title from the id in entity_id, with the stored title
			// passed as the default.
			chatTitle = chatutil.getChatTitleForSupportGroupChat(channelId,defaultChatName);
		}
		
		String chatStatus = entityJson.getJSONObject("status").getString("name");
		// Only requester chats still in the New status get pickup data.
		if("requester_chat".equals(chatEntityString) && "New".equals(chatStatus)){
			long  start_time = entityJson.getJSONObject("start_time").getLong("value");
			entityJson.put("server_current_time", new Long(System.currentTimeMillis()));//To calculate the expiry_time at server time
			// expiry_time is the start_time value plus the chat wait time, so a start of 1000 and
			// a wait of 300 give 1300.
			entityJson.put("expiry_time", start_time+chatutil.getChatWaitTime());
			entityJson.put("is_user_permitted", chatutil.checkIsUserPermitted(new Long(chatId), userId, "pickup"));
			entityJson.put("welcome_message", chatutil.getChatWelcomeMessage());
		}
		
		// The helpdesk id is resolved from the chat id, and its status from that helpdesk id.
		long helpdeskId = MDHSettings.getInstance().getHelpdeskId(new Long(chatId));
		String portalStatus = MDHSettings.getInstance().getHelpdeskStatus(new Long(helpdeskId));
		entityJson.put("portalid", helpdeskId);
		entityJson.put("portal_status", portalStatus);
		
		//Fetch Channel Icon,Type and Allowed Actions for Channel specific Chat
		if(entityJson.has("entity_id") && entityJson.get("entity_id") != JSONObject.NULL && "channel".equals(entityJson.getString("entity_str")) && apiRequest.entityId == null) {
			Long channelId = entityJson.getLong("entity_id");
			JSONObject channelInfoJson = new JSONObject();
			//Fetch role of the user in channel
			String role = channelutil.getUserRoleInChannel(channelId, userId);
			//Fetch permissions and put in channel_info object
			ArrayList channelPermissions = channelutil.getChannelPermissionsForRole(channelId, role);
			// The permissions come from the role the requesting user holds in the channel.
			channelInfoJson.put("allowed_channel_actions", channelPermissions);
			
			channelInfoJson.put("type",channelutil.getChannelType(channelId));
			
			Long mediaId = channelutil.getChannelIconMediaId(channelId);
			String channelName = channelutil.getChannelName(channelId);
			String channel_icon = null;
			JSONObject iconJson = new JSONObject();
			// With a media id the icon URL is built from both ids, so channel 4 and media 88 give
			// /api/v3/channels/4/images/88; without one the icon is an explicit JSON null.
			if(mediaId != null) {
				channel_icon = "/api/v3/channels/" + channelId + "/images/" + mediaId;
				iconJson.put("content-url", channel_icon);
				channelInfoJson.put("icon", iconJson);
			}
			else {
				channelInfoJson.put("icon", JSONObject.NULL);
			}
			if(channelName != null) {
				// A channel name overrides whatever title was derived above.
				chatTitle = channelName;
				channelInfoJson.put("name", channelName);
			}
			
			entityJson.put("channel_info", channelInfoJson);
		}
		
		// Always written in the GET branch, even when it is an empty string.
		entityJson.put("title", chatTitle);
	  }
		
		else if (EntityOperation.ADD.equals(operation)) {
			
			// The ADD branch reads members straight from ChatUtil, because the new record has no
			// member data of its own.
			long chatId = entityJson.getLong("id");
			
			int chatEntity = entityJson.getInt("entity");
			String chatEntityString = chatutil.getChatEntityString(chatEntity);
			
			JSONArray membersJson = chatutil.getChatmembers(chatId);
			
			boolean isTechChat = chatutil.isChatForTechniciansByEntity(chatEntityString);
			
			int memberslen = membersJson.length();
			
			for (int index = 0; index < memberslen; ++index) {

				JSONObject memberJson = membersJson.getJSONObject(index);
				JSONObject memberDetails = memberJson.getJSONObject("member");
				
				long memberId = memberDetails.getLong("id");
				String status = chatutil.getChatMemberOnlineStatus(isTechChat, memberId);
				// Here the status goes on the member entry itself, not inside its member object as
				// in the requester GET case.
				memberJson.put("status", status);
			}
			
			String chatStatus = entityJson.getJSONObject("status").getString("name");
			if("requester_chat".equals(chatEntityString) && "New".equals(chatStatus)){
				entityJson.put("welcome_message", chatutil.getChatWelcomeMessage());
			}
			
			entityJson.put("members", membersJson);
			
			// The service name is added only when service_id is not null.
			if(!entityJson.isNull("service_id")){
				entityJson.put("serviceName", IntegrationUtil.getInstance().getIntegrationServiceName(entityJson.getLong("service_id")));
			}
		}
	}

}
