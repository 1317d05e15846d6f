/*
 * Adds chat link, membership and portal data to channel records in API responses. For list
 * requests initListRendering runs first: it queries chats and the caller's channel memberships for
 * all channels in one pass and stores the result in the request's transient CHAT_CHANNELS_DATA,
 * which transformEntityJSON then reads per channel. Single-channel fetches query chat id,
 * membership, subscriber count and role permissions directly. Every record gets its portal id and
 * status.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.ChannelUtil;
import com.calvodex.servicedesk.utils.ChatUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ChannelTransformer extends DefaultEntityTransformer {

	public ChannelTransformer(Entity entity) {
		super(entity);
	}
	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception{
		ChannelUtil channelUtil = ChannelUtil.getInstance();
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		EntityOperation operation = APIContext.getAPIRequest().operation;
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(EntityOperation.GET.equals(operation)){
			Long channelId = entityJson.getLong("id");
			Long userId = apiRequest.userId;
			// A list GET reads the map built in initListRendering, so that method must have stored
			// it on this request; a null map would throw at isEmpty.
			if(apiRequest.entityId == null){
				HashMap chatChannelsData = (HashMap) apiRequest.getTransientValue("CHAT_CHANNELS_DATA");
				HashMap chatData = new HashMap();
				// A channel with no chat row keeps an empty chatData, so chat.id is left out,
				// because org.json's put with a null value removes the key.
				if(!chatChannelsData.isEmpty() && chatChannelsData.containsKey(channelId)){
					chatData = (HashMap) chatChannelsData.get(channelId);
				}
				JSONObject chatObj = new JSONObject();
				chatObj.put("id" , chatData.get("chat_id"));
				entityJson.put("chat",chatObj);
				entityJson.put("is_active_member", chatData.get("is_active_member"));
			}
			else{
				JSONObject chatObj = new JSONObject();
				Long chatId = ChatUtil.getInstance().getChatIdForChannel(channelId);
				if(chatId != null) {
					chatObj.put("id", chatId);
				}
				entityJson.put("chat", chatObj);
				entityJson.put("is_active_member", channelUtil.isActiveChannelUser(channelId, userId));
				entityJson.put("subscribed_users" , channelUtil.getChannelUsersCount(channelId));
				String role = channelUtil.getUserRoleInChannel(channelId, userId);
				// allowed_channel_actions appears only when the user has a role in the channel.
				if(role != null) {
					ArrayList permissions = channelUtil.getChannelPermissionsForRole(channelId, role);
					entityJson.put("allowed_channel_actions", permissions);
				}
			}
		}
		// Runs for every operation, not just GET, mapping the channel's id to its portal and that
		// portal's status.
		long helpdeskId = MDHSettings.getInstance().getHelpdeskId(entityJson.getId());
		String portalStatus = MDHSettings.getInstance().getHelpdeskStatus(new Long(helpdeskId));
		entityJson.put("portalid", helpdeskId);
		entityJson.put("portal_status", portalStatus);
	}

	@Override
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception
	{
		super.initListRendering(apiRequest, resultObj);
		Set<Long> channelIdSet = new HashSet<>(resultObj.keySet());
		// A key of 0 is left out of the channel ids passed to the chat query.
		channelIdSet.remove(0L);
		Long[] channelIds = channelIdSet.toArray(new Long[0]);

		HashMap channeltochatMap = new HashMap();
		Criteria chatCriteria = new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), ChatUtil.getInstance().getChatEntityNumber("channel"), 0);
		chatCriteria = chatCriteria.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITYID"), channelIds, 8));
		DataObject dObj = ResourcesUtil.getInstance().get("Chat", chatCriteria);

		// All CHANNEL_USERS rows of the requesting user are fetched once and then searched in
		// memory for each chat row.
		Criteria userCriteria = new Criteria(Column.getColumn("CHANNEL_USERS", "USER_ID"), (Object) apiRequest.userId, 0);
		DataObject usersObj = ResourcesUtil.getInstance().get("CHANNEL_USERS", userCriteria);

		if (dObj.containsTable("Chat")) {
			Iterator itr = dObj.getRows("Chat");
			while (itr.hasNext()) {
				Row r = (Row)itr.next();
				Long channelId = r.getLong("CHAT_ENTITYID");
				Long chatId = r.getLong("ID");

				HashMap chatDetails = new HashMap();
				chatDetails.put("chat_id", chatId);

				// A membership row for this channel among the user's rows marks the user as
				// active; without one, is_active_member is false.
				Row row = usersObj.getRow("CHANNEL_USERS", new Criteria(Column.getColumn("CHANNEL_USERS", "CHANNEL_ID"), (Object) channelId, 0));
				Boolean is_active_member = Boolean.valueOf(false);
				if (row != null) {
					is_active_member = Boolean.valueOf(true);
				}
				chatDetails.put("is_active_member", is_active_member);
				channeltochatMap.put(channelId, chatDetails);
			}
		}

		apiRequest.setTransientValue("CHAT_CHANNELS_DATA", channeltochatMap);
	}
}
