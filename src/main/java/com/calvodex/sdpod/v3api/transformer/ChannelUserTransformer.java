/*
 * Enriches each channel member record after the parent transformation. It adds the member's chat
 * online status and a flag telling whether that member created the channel, whose id is the
 * navigation parent.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.ChannelUtil;
import com.calvodex.servicedesk.utils.ChatUtil;

import java.util.Map;

import org.json.JSONObject;

public class ChannelUserTransformer extends EntityTransformer {
	
	public ChannelUserTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception{
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		
		ChatUtil chatutil = ChatUtil.getInstance();

		JSONObject userDetailsJson = entityJson.getJSONObject("member");
		// Kept as a boxed Long, so the creator check below compares values with equals rather than
		// references.
		Long userId = userDetailsJson.getLong("id");
		
		// The first argument is fixed to true, so every channel member's status is looked up the
		// technician way, whatever the channel.
		String userOnlinestatus = chatutil.getChatMemberOnlineStatus(true, userId);
		entityJson.put("status", userOnlinestatus);
		
		long channelId = navInfo.getParentId();
		
		Long channelCreatedUser = ChannelUtil.getInstance().getChannelCreatedUser(channelId);
		
		boolean isCreatedUser = false;
		// If the creator lookup returns null, Long.equals gives false and the flag stays false;
		// member 42 in a channel created by 42 gets true.
		if(userId.equals(channelCreatedUser))
		{
			isCreatedUser = true;
		}
		entityJson.put("is_created_user",isCreatedUser);
		
	}

}
