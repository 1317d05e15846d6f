/*
 * Adds each chat member's online status after the parent transformation, taking the technician or
 * requester lookup from the chat whose id is the navigation parent.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.ChatUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ChatUserTransformer extends EntityTransformer {
	
	private static Logger logger = Logger.getLogger(ChatUserTransformer.class.getName());
	private ServiceDeskUtil sdUtil =null;

	
	public ChatUserTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception{
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		
		ChatUtil chatutil = ChatUtil.getInstance();

		JSONObject userDetailsJson = entityJson.getJSONObject("member");
		long userId = userDetailsJson.getLong("id");
		
		long chatid = navInfo.getParentId();
		
		// The technician flag is looked up per chat from the parent id, unlike channel members,
		// whose lookup always passes true.
		String userOnlinestatus = chatutil.getChatMemberOnlineStatus(chatutil.isChatForTechnicians(chatid), userId);
		entityJson.put("status", userOnlinestatus);
		
	}

}
